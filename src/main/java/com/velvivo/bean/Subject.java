package com.velvivo.bean;

import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShowAttachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a remind is about (a post or notice), as the remind JSON's "subject" carries it or as
 * built from the local Babyshow/Notice row: its text, poster, time, status, link and pictures.
 */
public class Subject {

	private String title;
	private String content;
	private Integer postUserid;
	private String postUsername;
	private Date postTime;
	private Integer status;
	private Share share;
	private List<Attachment> attachments;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getPostUserid() {
		return postUserid;
	}

	public void setPostUserid(Integer postUserid) {
		this.postUserid = postUserid;
	}

	public String getPostUsername() {
		return postUsername;
	}

	public void setPostUsername(String postUsername) {
		this.postUsername = postUsername;
	}

	public Date getPostTime() {
		return postTime;
	}

	public void setPostTime(Date postTime) {
		this.postTime = postTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Share getShare() {
		return share;
	}

	public void setShare(Share share) {
		this.share = share;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * The pictures of a post, as attachments with their preview keys.
	 */
	public void setShowAttachments(List<ShowAttachment> showAttachments) {
		if (showAttachments == null) {
			attachments = null;
			return;
		}
		attachments = new ArrayList<Attachment>();
		for (ShowAttachment sa : showAttachments) {
			attachments.add(new Attachment(sa.getPreviewUrl()));
		}
	}

	/**
	 * The pictures of a notice, as attachments with their preview keys.
	 */
	public void setNoticeAttachments(List<NoticeAttachment> noticeAttachments) {
		if (noticeAttachments == null) {
			attachments = null;
			return;
		}
		attachments = new ArrayList<Attachment>();
		for (NoticeAttachment na : noticeAttachments) {
			attachments.add(new Attachment(na.getPreviewUrl()));
		}
	}
}
