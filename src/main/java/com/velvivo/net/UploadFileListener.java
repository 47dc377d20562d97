package com.velvivo.net;

import com.aliyun.mbaas.oss.model.OSSException;

/**
 * Callbacks of AliyunOssClientService.uploadFile, all on the main thread. onSuccess gets back the
 * object key the upload was given; onProgress always has total above 0.
 */
public interface UploadFileListener {

	void onSuccess(String objectKey);

	void onFailure(String objectKey, OSSException exception);

	void onProgress(String objectKey, int current, int total);
}
