package com.velvivo.bean;

/**
 * A picture of a remind's subject. previewUrl is the object key of its preview, shown after the
 * image host.
 */
public class Attachment {

	private String previewUrl;

	public Attachment() {
	}

	public Attachment(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
}
