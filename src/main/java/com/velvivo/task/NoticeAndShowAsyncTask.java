/*
 * Publishes one post, either a notice or a show, from a background thread. Its images are
 * thumbnailed, and each file and a generated preview are uploaded to object storage with retries.
 * The resulting object keys are then posted with the post's fields to the server. The reply
 * supplies the new id, which handler() writes back to the locally stored draft rows found by
 * poster id and sameFlag, moving their attachments and share rows to it. A failed upload, a failed
 * post or a thrown error marks those rows with status 2 instead. onPostExecute then reloads the
 * stored record on the UI thread and hands it to whichever list screen is open.
 */
package com.velvivo.task;

import android.os.AsyncTask;

import com.loopj.android.http.highversion.AsyncHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.Constants;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.activity.WorkActivity;
import com.velvivo.bean.BabyshowSubject;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShareDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowAttachment;
import com.velvivo.dao.IndexShowAttachmentDao;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.NoticeAttachmentDao;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.dao.ShowAttachment;
import com.velvivo.dao.ShowAttachmentDao;
import com.velvivo.fragment.show.CookbookListFragment;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.fragment.show.WorkListFragment;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DebugUtil;
import com.velvivo.util.ThumbnailImageUtil;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Fields hold the state of a single run and only params[0] is read. urls and previewUrls are
 * filled during the uploads and read later by handler(), so handler() sees only the keys of files
 * that uploaded.
 */
public class NoticeAndShowAsyncTask extends AsyncTask<BabyshowSubject, Void, Boolean> {

	/**
	 * A synchronous client issues the request on the calling thread, which is the worker thread
	 * here, and its callbacks have finished by the time post() returns.
	 */
	private SyncHttpClient syncHttpClient = AsyncHttpClientFactory
			.createSyncHttpClient();
	/**
	 * Object keys of uploaded originals and of their previews; both lists are appended together,
	 * so index i of each belongs to the same file.
	 */
	private final List<String> urls = new ArrayList<String>();
	private final List<String> previewUrls = new ArrayList<String>();
	private BabyshowSubject subject;
	/**
	 * Set only when doInBackground catches a throwable; the finally block checks it to decide
	 * whether to report the error and fail.
	 */
	private Throwable ex;

	/**
	 * Passed to BitMapUtil.resizeBitmap as its two size arguments, 500 first and then 300, when
	 * the preview image is made.
	 */
	private static int STAND_SHORTER = 300;
	private static int STAND_LONGER = 500;

	@Override
	protected Boolean doInBackground(BabyshowSubject... params) {
		try {
			final List<String> existUrls=new ArrayList<String>();
			subject = params[0];
			List<String> files = subject.getFiles();
			// The uploads use the paths returned here, and the subject is updated to hold them
			// too.
			files=ThumbnailImageUtil.thumbnailImagesAndSave(files);
			subject.setFiles(files);
			syncHttpClient.setTimeout(60000);
			// These retries are inside the HTTP client and are separate from the three-attempt
			// loop around each file upload.
			syncHttpClient.setMaxRetriesAndTimeout(3, 2000);
			for (int i = 0; i < subject.getFiles().size(); i++) {
				String url = subject.getFiles().get(i);
				// A name like N.jpg yields the preview name N_preview.jpg. Both files share the
				// date-based prefix, so the two keys differ only in their suffix.
				String filename = System.currentTimeMillis() + ".jpg";
				String pFilename = filename.substring(0,
						filename.lastIndexOf("."))
						+ "_preview.jpg";
				String prefix = "babyshow/"
						+ DateUtils.getDateFilePath();
				String objectKey = prefix + filename;
				String pObjectKey = prefix + pFilename;
				// Local path where the preview is written just before each upload attempt and from
				// which it is uploaded.
				String pUrl = Constants.getThumbnailImageDir() + pFilename;

				// up to three upload attempts, two seconds apart
				for (int resend = 3; resend > 0; resend--) {
					BitMapUtil.resizeBitmap(url,Constants.getThumbnailImageDir() + pFilename, STAND_LONGER,STAND_SHORTER, true);
					try {
						AliyunOssClientService.syncUploadFile(url, objectKey);
						AliyunOssClientService.syncUploadFile(pUrl, pObjectKey);
						// Keys are recorded only after both uploads succeed. If the preview upload
						// fails, the next attempt uploads both again and no half pair is stored.
						urls.add(objectKey);
						previewUrls.add(pObjectKey);
						break;
					} catch (Exception e) {
						// resend > 1 means attempts remain. On the third failure, when resend is
						// 1, the path is recorded and the loop ends as resend reaches 0.
						if (resend > 1) {
							Thread.sleep(2000);
							continue;
						} else {
							existUrls.add(url);
						}
					}
				}
			}
			// A single file that failed all attempts aborts the whole post: no request is sent,
			// the stored rows are marked with status 2 and the task reports false.
			if(existUrls.size()>0){
				subject.setStatus(2);
				handler();
				return false;
			}
			int postUserid = (int) VelvivoApp.getCurrentUserId();
			String postUsername = ContactsCache.get(postUserid)
					.getRelationShow();
			RequestParams param = new RequestParams();
			param.add("postUsername", postUsername);
			param.add("title", subject.getTitle());
			param.add("content", subject.getContent());
			param.add("groupids", subject.getGroupids());
			param.add("type", String.valueOf(subject.getType()));
			if (subject.getShare() != null) {
				param.add("share.url", subject.getShare().getUrl());
				param.add("share.title", subject.getShare().getTitle());
			}
			param.add("mainBabyshowId", String.valueOf(subject.getMainBabyshowId()));
			// Sends indexed pairs such as atts[0].url and atts[0].previewUrl, one pair per
			// uploaded file, in upload order.
			for (int i = 0; i < urls.size(); i++) {
				param.add("atts[" + i + "].url", urls.get(i));
				param.add("atts[" + i + "].previewUrl", previewUrls.get(i));
			}
			param.add("sameFlag", subject.getSameFlag());
			syncHttpClient.post("http://m.app.example/support/"
					+ subject.getUrl(), param, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String sid;
					// types 0 and 1 answer "id,mainBabyshowId"
					if (subject.getType() == 1 || subject.getType() == 0) {
						// For a reply of 123,45 the post id becomes 123 and mainBabyshowId becomes
						// 45; for other types a reply of 123 is the id alone.
						sid = new String(responseBody).split(",")[0];
						subject.setMainBabyshowId(Integer.parseInt(new String(responseBody).split(",")[1]));
					} else {
						sid = new String(responseBody);
					}
					subject.setId(Long.parseLong(sid));
					subject.setStatus(0);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					subject.setStatus(2);
				}
			});

			// Runs after the synchronous post, so it sees status 0 from onSuccess or status 2 from
			// onFailure.
			handler();

		} catch (Exception e) {
			// Returning here still runs the finally block. Because ex is now set, the error is
			// reported and false is returned from there.
			ex = e;
			return false;
		} catch (OutOfMemoryError err) {
			// Errors are caught too. The method returns false from the finally block, because
			// these branches do not return.
			ex = err;
		} catch (Error err) {
			ex = err;
		} finally {
			if (ex != null) {
				// Frees cached images before the report is written, which matters most after an
				// OutOfMemoryError.
				ImageLoader.getInstance().clearMemoryCache();
				subject.setStatus(2);//如果被意外终止,将状态设置为失败
				// Saves a report of the throwable to storage and uploads the returned file as a
				// multipart field named file. If the file cannot be opened, only the stack trace
				// is printed and the rows are still marked.
				String filePath = DebugUtil.savaInfoToSD(
						VelvivoApp.getInstance(), ex);
				RequestParams p = new RequestParams();
				try {
					p.put("file", new File(filePath));
					syncHttpClient.post("http://m.app.example/support/debug", p,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									System.out.println(statusCode);
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									System.out.println(statusCode);
								}
							});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				handler();
				// A return inside finally replaces any value or pending return from the try or
				// catch blocks.
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			DaoSession daoSession = VelvivoApp.getInstance().getDaoSession();
			ShareDao shareDao = daoSession.getShareDao();
			int postUserid = (int) VelvivoApp.getCurrentUserId();
			NoticeDao noticeDao = daoSession.getNoticeDao();
			// Notices are found by poster id and sameFlag. Their Share is looked up by the row's
			// id, which handler() has already moved to the server id on success.
			if (subject.isNotice()) {
				QueryBuilder<Notice> qbNotice = noticeDao.queryBuilder();
				qbNotice.where(NoticeDao.Properties.PostUserid.eq(postUserid),
						NoticeDao.Properties.SameFlag.eq(subject.getSameFlag()));
				Notice notice = qbNotice.unique();
				if (notice != null) {
					Share s = shareDao
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(notice
									.getId()),
									ShareDao.Properties.Type.eq(subject
											.getType())).unique();
					if (s != null)
						notice.setShare(s);
					// Type 2 goes to the notice list and type 3 to the cookbook list, each only
					// while that screen exists.
					if (NoticeListFragment.getInstance() != null && subject.getType() == 2) {
						NoticeListFragment.getInstance().notifyDataChange(
								notice);
					} else if (CookbookListFragment.getInstance() != null  && subject.getType() == 3) {
						CookbookListFragment.getInstance().notifyDataChange(
								notice);
					}
				}
			} else {
				IndexShowDao indexShowDao = daoSession.getIndexShowDao();
				QueryBuilder<IndexShow> qbIndexShow = indexShowDao.queryBuilder();
				// Looked up by mainBabyshowId, which onSuccess sets from the reply for types 0 and
				// 1.
				qbIndexShow.where(IndexShowDao.Properties.MainBabyshowId.eq(subject.getMainBabyshowId()));
				IndexShow is = qbIndexShow.unique();
				if (is != null) {
					IndexShare indexShare = daoSession.getIndexShareDao().queryBuilder().where(IndexShareDao.Properties.IndexId.eq(is.getId())).unique();
					if (indexShare != null) {
						is.setIndexShare(indexShare);
					}
					Contacts c = ContactsCache.get(is.getPostUserid().intValue());
					if (c != null) {
						is.setPostUsername(c.getRelationShow());
						is.setPostUsericon(c.getPicture());
					}
					
					if (ShowListFragment.getInstance() != null && subject.getType() == 0) {
						ShowListFragment.getInstance().notifyDataChange(is);
					}else if (WorkListFragment.getInstance() != null && subject.getType() == 1) {
						WorkListFragment.getInstance().notifyDataChange(is);
					}else if(WorkActivity.getInstance() != null && subject.getType() == 1){
						WorkActivity.getInstance().notifyDataChange(is);
					}
					// Notified with the subject's id for any show type, in addition to the list
					// screens above.
					if (ShowSubjectListActivity.getInstance() != null) {
						ShowSubjectListActivity.getInstance().notifyDataChange(subject.getId());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the outcome of the post into the local database, choosing the branch by subject
	 * status. Status 0 re-keys the stored draft rows and their children to the server id; any
	 * other status only marks them with a failure status.
	 */
	private void handler(){
		DaoSession daoSession = VelvivoApp.getInstance().getDaoSession();
		int postUserid = (int) VelvivoApp.getCurrentUserId();
		IndexShowDao isDao = daoSession.getIndexShowDao();
		BabyshowDao showDao = daoSession.getBabyshowDao();
		NoticeDao noticeDao = daoSession.getNoticeDao();
		if(subject.getStatus()==0){
			if (subject.isNotice()) {
				QueryBuilder<Notice> qbNotice = noticeDao.queryBuilder();
				qbNotice.where(NoticeDao.Properties.PostUserid.eq(postUserid),
						NoticeDao.Properties.SameFlag.eq(subject.getSameFlag()));
				Notice notice = qbNotice.unique();
				if (notice != null) {
					//储存附件信息
					long oldId=notice.getId();
					// The row is deleted under its old id before its id is changed and it is
					// inserted again. Without this, insertOrReplace would leave the old-id row
					// beside the new one.
					notice.delete();
					notice.setStatus(subject.getStatus());
					notice.setId(subject.getId());
					noticeDao.insertOrReplace(notice);
					NoticeAttachmentDao noticeAttachmentDao = daoSession.getNoticeAttachmentDao();
					List<NoticeAttachment> nas=noticeAttachmentDao.queryBuilder().where(NoticeAttachmentDao.Properties.NoticeId.eq(oldId),
							NoticeAttachmentDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
					// Attachments are moved only when their count equals the number of uploaded
					// files, and they are paired by list position. Both url and thumbnailUrl
					// receive the original's object key.
					if(nas!=null && nas.size()>0 && nas.size()==urls.size()){
						for(int i=0;i<nas.size();i++){
							NoticeAttachment na=nas.get(i);
							na.setNoticeId(subject.getId());
							na.setUrl(urls.get(i));
							na.setThumbnailUrl(urls.get(i));
							na.setPreviewUrl(previewUrls.get(i));
							na.update();
						}
					}
					
					Share share = daoSession
							.getShareDao()
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(oldId),
									ShareDao.Properties.Type.eq(subject
											.getType())).unique();
					// Moves the share row from the old notice id to the new one, matching on the
					// subject's type.
					if (share != null) {
						share.setRelationId(subject.getId());
						daoSession.getShareDao().insertOrReplace(share);
					}
				}
			} else {
				QueryBuilder<IndexShow> qbIndexShow = isDao.queryBuilder();
				qbIndexShow.where(IndexShowDao.Properties.PostUserid.eq(postUserid),
						IndexShowDao.Properties.SameFlag.eq(subject
										.getSameFlag()));
				IndexShow is = qbIndexShow.unique();
				if (is != null) {
					//储存附件信息
					long oldId=is.getId();
					is.delete();
					is.setStatus(subject.getStatus());
					is.setId(subject.getId());
					is.setMainBabyshowId(subject.getMainBabyshowId());
					isDao.insertOrReplace(is);
					
					IndexShowAttachmentDao indexShowAttDao = daoSession.getIndexShowAttachmentDao();
					List<IndexShowAttachment> nas=indexShowAttDao.queryBuilder()
							.where(IndexShowAttachmentDao.Properties.IndexId.eq(oldId),
							IndexShowAttachmentDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()))
							.list();
					if(nas!=null && nas.size()>0 && nas.size()==urls.size()){
						for(int i=0;i<nas.size();i++){
							IndexShowAttachment na=nas.get(i);
							na.setIndexId(subject.getId());
							na.setUrl(urls.get(i));
							na.setThumbnailUrl(urls.get(i));
							na.setPreviewUrl(previewUrls.get(i));
							na.update();
						}
					}
										
					IndexShare indexShare = daoSession.getIndexShareDao().queryBuilder().where(IndexShareDao.Properties.IndexId.eq(oldId)).unique();
					if (indexShare != null) {
						QueryBuilder<IndexShare> isqb = daoSession.getIndexShareDao().queryBuilder();
						// Removes every IndexShare row that points at the old index id. The loaded
						// indexShare object is then re-pointed to the new id and saved.
						DeleteQuery<IndexShare> isDeleteDq = isqb.where(IndexShareDao.Properties.IndexId.eq(oldId)).buildDelete();
						isDeleteDq.executeDeleteWithoutDetachingEntities();

						indexShare.setIndexId(subject.getId());
						daoSession.getIndexShareDao().insertOrReplace(indexShare);
					}
				}
				
				// A show keeps a Babyshow row as well as its IndexShow row, and both are re-keyed
				// the same way with matching attachment and share handling.
				QueryBuilder<Babyshow> qbBabyshow = showDao.queryBuilder();
				qbBabyshow.where(BabyshowDao.Properties.PostUserid.eq(postUserid),
						BabyshowDao.Properties.SameFlag.eq(subject.getSameFlag()));
				Babyshow bs = qbBabyshow.unique();
				if (bs != null) {
					//储存附件信息
					long oldId=bs.getId();
					bs.delete();
					bs.setStatus(subject.getStatus());
					bs.setId(subject.getId());
					bs.setMainBabyshowId(subject.getMainBabyshowId());
					showDao.insertOrReplace(bs);
					ShowAttachmentDao showAttDao = daoSession.getShowAttachmentDao();
					List<ShowAttachment> nas=showAttDao.queryBuilder().where(ShowAttachmentDao.Properties.ShowId.eq(oldId),
							ShowAttachmentDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
					if(nas!=null && nas.size()>0 && nas.size()==urls.size()){
						for(int i=0;i<nas.size();i++){
							ShowAttachment na=nas.get(i);
							na.setShowId(subject.getId());
							na.setUrl(urls.get(i));
							na.setThumbnailUrl(urls.get(i));
							na.setPreviewUrl(previewUrls.get(i));
							na.update();
						}
					}
					
					Share share = daoSession
							.getShareDao()
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(oldId),
									ShareDao.Properties.Type.eq(subject
											.getType())).unique();
					if (share != null) {
						share.setRelationId(subject.getId());
						daoSession.getShareDao().insertOrReplace(share);
					}
				} 
			}
		}else{
			if (subject.isNotice()) {
				QueryBuilder<Notice> qbNotice = noticeDao.queryBuilder();
				qbNotice.where(NoticeDao.Properties.PostUserid.eq(postUserid),
						NoticeDao.Properties.SameFlag.eq(subject.getSameFlag()));
				Notice notice = qbNotice.unique();
				if (notice != null) {
					//如果被意外终止,将状态设置为失败
					notice.setStatus(2);
					notice.update();
				}
			} else {
				QueryBuilder<IndexShow> qbIndexShow = isDao.queryBuilder();
				qbIndexShow.where(IndexShowDao.Properties.PostUserid.eq(postUserid),
						IndexShowDao.Properties.SameFlag.eq(subject.getSameFlag()));
				IndexShow is = qbIndexShow.unique();
				if (is != null) {
					//如果被意外终止,将状态设置为失败
					is.setStatus(subject.getStatus());
					isDao.update(is);
				}
				QueryBuilder<Babyshow> qbBabyshow = showDao.queryBuilder();
				qbBabyshow.where(BabyshowDao.Properties.PostUserid.eq(postUserid),
						BabyshowDao.Properties.SameFlag.eq(subject.getSameFlag()));
				Babyshow bs = qbBabyshow.unique();
				if (bs != null) {
					//如果被意外终止,将状态设置为失败
					bs.setStatus(2);
					bs.update();
				}
			}
		}
	}
}
