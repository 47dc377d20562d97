/*
 * Given a contact, rewrites the display name and avatar copied into locally stored baby shows,
 * index shows, notices, replies and likes from that user. Only rows belonging to the current user
 * are touched. The name comes from the contact's relationShow, which ParseUserAliasAsyncTask fills
 * with the alias, and the avatar from its picture. Each table is updated in its own transaction,
 * and nothing happens on the UI thread afterwards.
 */
package com.velvivo.task;

import android.os.AsyncTask;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class UpdateUserInfoTask extends AsyncTask<Contacts, Void, Void> {

    /**
     * The DAOs are looked up when the task object is created, not when it runs.
     */
    final BabyshowDao babyshowDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
    final NoticeDao noticeDao = VelvivoApp.getInstance().getDaoSession().getNoticeDao();
    final IndexShowDao indexshowDao = VelvivoApp.getInstance().getDaoSession().getIndexShowDao();
    final ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
    final LikesDao likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();

    @Override
    protected Void doInBackground(Contacts... params) {
        // Only the first contact passed to execute is used.
        Contacts c = params[0];
        // The unique id is unboxed into a long here, so a contact without one throws.
        long userid = c.getUniqueId();
        List<Babyshow> babyshows = babyshowDao.queryBuilder().where(BabyshowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), BabyshowDao.Properties.PostUserid.eq(userid)).list();

        List<IndexShow> indexshows = indexshowDao.queryBuilder().where(IndexShowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), IndexShowDao.Properties.PostUserid.eq(userid)).list();

        List<Notice> notices = noticeDao.queryBuilder().where(NoticeDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), NoticeDao.Properties.PostUserid.eq(userid)).list();

        QueryBuilder<Reply> qb = replyDao.queryBuilder();
        // Replies are selected when the user either wrote the reply or is the one replied to.
        List<Reply> replys = qb.where(ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), qb.or(ReplyDao.Properties.ReplyUserid.eq(userid), ReplyDao.Properties.AtUserid.eq(userid))).list();

        List<Likes> likes = likesDao.queryBuilder().where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), LikesDao.Properties.LikeUserid.eq(userid)).list();

        String name = c.getRelationShow();
        String avatar = c.getPicture();
        if (babyshows != null && babyshows.size() > 0) {
            for (Babyshow bs : babyshows) {
                bs.setPostUsername(name);
                bs.setPostUsericon(avatar);
            }
            babyshowDao.updateInTx(babyshows);
        }
        if (indexshows != null && indexshows.size() > 0) {
            for (IndexShow is : indexshows) {
                is.setPostUsername(name);
                is.setPostUsericon(avatar);
            }
            indexshowDao.updateInTx(indexshows);
        }
        if (notices != null && notices.size() > 0) {
            for (Notice n : notices) {
                n.setPostUsername(name);
                n.setPostUsericon(avatar);
            }
            noticeDao.updateInTx(notices);
        }
        if (replys != null && replys.size() > 0) {
            for (Reply r : replys) {
                // Each name field changes only on its matching side; a reply both written by and
                // aimed at the user gets both names.
                if (r.getReplyUserid().intValue() == userid) {
                    r.setReplyUsername(name);
                }
                if (r.getAtUserid().intValue() == userid)
                    r.setAtUsername(name);
            }
            replyDao.updateInTx(replys);
        }
        if (likes != null && likes.size() > 0) {
            for (Likes l : likes) {
                // Likes store only a name, so the avatar is not written here.
                l.setLikeUsername(name);
            }
            likesDao.updateInTx(likes);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

}
