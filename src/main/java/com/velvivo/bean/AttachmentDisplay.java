/*
 * Turns show attachments and notice attachments into one display object holding the full, preview
 * and thumbnail URLs, so both kinds can be shown the same way. The static converters copy the
 * three URLs field by field and keep the input order.
 */
package com.velvivo.bean;

import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.ShowAttachment;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDisplay {

	private String url, previewUrl, thumbnailUrl;

	public AttachmentDisplay() {
		super();
	}

	public AttachmentDisplay(String url, String previewUrl, String thumbnailUrl) {
		super();
		this.url = url;
		this.previewUrl = previewUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * Builds a new list with one entry per attachment, in input order. A null element gives a null
	 * entry rather than being skipped.
	 */
	public static List<AttachmentDisplay> convertBabyshows(List<ShowAttachment> sas) {
		List<AttachmentDisplay> list = new ArrayList<AttachmentDisplay>();
		for (int i = 0; i < sas.size(); i++) {
			list.add(convertBabyshow(sas.get(i)));
		}
		return list;
	}

	public static List<AttachmentDisplay> convertNotices(List<NoticeAttachment> nas) {
		// Stays null when the input list is null, so callers get null instead of an empty list.
		List<AttachmentDisplay> list = null;
		if (nas != null) {
			list = new ArrayList<AttachmentDisplay>();
			for (int i = 0; i < nas.size(); i++) {
				list.add(convertNotice(nas.get(i)));
			}
		}
		return list;
	}

	public static AttachmentDisplay convertBabyshow(ShowAttachment sa) {
		return sa == null ? null : new AttachmentDisplay(sa.getUrl(), sa.getPreviewUrl(), sa.getThumbnailUrl());
	}

	public static AttachmentDisplay convertNotice(NoticeAttachment na) {
		return na == null ? null : new AttachmentDisplay(na.getUrl(), na.getPreviewUrl(), na.getThumbnailUrl());
	}

}
