package com.velvivo.net;

import com.aliyun.mbaas.oss.model.OSSException;

/**
 * UploadFileListener with empty callbacks, so a subclass overrides only what it needs.
 */
public abstract class AbstractUploadFileListener implements UploadFileListener {

	@Override
	public void onSuccess(String objectKey) {
	}

	@Override
	public void onFailure(String objectKey, OSSException exception) {
	}

	@Override
	public void onProgress(String objectKey, int current, int total) {
	}
}
