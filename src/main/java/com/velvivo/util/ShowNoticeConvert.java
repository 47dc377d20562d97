/*
 * Copies feed-item entities into notice entities. showToNotice fills a Notice field by field and
 * passes the attachment list to iaToNa and the share to indexShareToShare. Each converter returns
 * null for null input, so a show without attachments or without a share gives a notice whose list
 * or share is null.
 */
package com.velvivo.util;

import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowAttachment;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.Share;

import java.util.ArrayList;
import java.util.List;

public class ShowNoticeConvert {

    public static Notice showToNotice(IndexShow s) {
        Notice n = null;
        if (s == null) {
            return null;
        }
        n = new Notice();
        n.setId(s.getId());
        n.setPostUsericon(s.getPostUsericon());
        n.setPostUserid(s.getPostUserid());
        n.setPostUsername(s.getPostUsername());
        n.setContent(s.getContent());
        n.setGroups(s.getInitiateGroups());
        n.setGroupIds(s.getInitiateGroupIds());
        n.setGroupNames(s.getInitiateGroupNames());
        n.setLikeCount(s.getLikeCount());
        n.setReplyCount(s.getReplyCount());
        // sameFlag is text on the show but a long on the notice; Long.parseLong throws
        // NumberFormatException when the text is null or not a plain decimal number.
        n.setSameFlag(Long.parseLong(s.getSameFlag()));
        n.setNoticeAttachmentList(iaToNa(s.getIndexShowAttachments()));
        n.setShare(indexShareToShare(s.getIndexShare()));
        n.setStatus(s.getStatus());
        n.setTitle(s.getTitle());
        // Every converted notice gets type 1, whatever the source show held.
        n.setType(1);
        n.setPostTime(s.getPostTime());
        return n;
    }

    public static List<NoticeAttachment> iaToNa(List<IndexShowAttachment> isa) {
        List<NoticeAttachment> nas = null;
        if (isa == null) {
            return nas;
        }
        nas = new ArrayList<NoticeAttachment>();
        // Order is kept, with one NoticeAttachment made per element, and an empty list gives an
        // empty list rather than null. The show attachment's indexId becomes the notice id.
        for (IndexShowAttachment sa : isa) {
            NoticeAttachment na = new NoticeAttachment();
            na.setId(sa.getId());
            na.setIsPic(sa.getIsPic());
            na.setMemberOf(sa.getMemberOf());
            na.setNoticeId(sa.getIndexId());
            na.setPreviewUrl(sa.getPreviewUrl());
            na.setThumbnailUrl(sa.getThumbnailUrl());
            na.setUrl(sa.getUrl());
            nas.add(na);
        }

        return nas;
    }

    public static Share indexShareToShare(IndexShare indexShare) {
        Share s = null;
        if (indexShare == null) {
            return s;
        }
        s = new Share();
        // The share keeps the show id as relationId and, like notices, always gets type 1.
        s.setRelationId(indexShare.getIndexId());
        s.setAuthor(indexShare.getAuthor());
        s.setBriefContent(indexShare.getBriefContent());
        s.setCoverImage(indexShare.getCoverImage());
        s.setCraeteTime(indexShare.getCraeteTime());
        s.setId(indexShare.getId());
        s.setTitle(indexShare.getTitle());
        s.setUrl(indexShare.getUrl());
        s.setType(1);
        return s;
    }

}
