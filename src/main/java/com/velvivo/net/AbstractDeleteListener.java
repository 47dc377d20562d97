package com.velvivo.net;

import com.aliyun.mbaas.oss.model.OSSException;

/**
 * Callbacks of AliyunOssClientService.deleteObject, on the main thread. Both are empty, so
 * callers that do not care pass new AbstractDeleteListener(){}.
 */
public abstract class AbstractDeleteListener {

	public void onSuccess(String objectKey) {
	}

	public void onFailure(String objectKey, OSSException exception) {
	}
}
