package com.velvivo.adapter.photoview;

import java.io.Serializable;

/**
 * One image shown by the full-screen pagers. url is a full address, a local path or, for chat, the
 * object name under "chat/"; postTime is the display time shown by the chat pager.
 */
public class ImageDetailBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String postTime;

	public ImageDetailBean() {
	}

	public ImageDetailBean(String url) {
		this.url = url;
	}

	public ImageDetailBean(String url, String postTime) {
		this.url = url;
		this.postTime = postTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	/**
	 * Two beans are the same image when url and postTime match, so indexOf finds the tapped chat
	 * image in the list loaded from the database.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ImageDetailBean)) {
			return false;
		}
		ImageDetailBean other = (ImageDetailBean) o;
		return (url == null ? other.url == null : url.equals(other.url))
				&& (postTime == null ? other.postTime == null : postTime.equals(other.postTime));
	}

	@Override
	public int hashCode() {
		int result = url == null ? 0 : url.hashCode();
		result = 31 * result + (postTime == null ? 0 : postTime.hashCode());
		return result;
	}
}
