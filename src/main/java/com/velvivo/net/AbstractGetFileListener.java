package com.velvivo.net;

import com.aliyun.mbaas.oss.model.OSSException;

/**
 * GetFileListener with empty callbacks, so a subclass overrides only what it needs.
 */
public abstract class AbstractGetFileListener implements GetFileListener {

	@Override
	public void onSuccess(String objectKey, String localPath) {
	}

	@Override
	public void onFailure(String objectKey, OSSException exception) {
	}

	@Override
	public void onProgress(String objectKey, int current, int total) {
	}
}
