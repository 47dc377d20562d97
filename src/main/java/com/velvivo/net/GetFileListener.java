package com.velvivo.net;

import com.aliyun.mbaas.oss.model.OSSException;

/**
 * Callbacks of AliyunOssClientService.downloadFile, all on the main thread. onSuccess comes only
 * once the local file is complete and gets (objectKey, localPath).
 */
public interface GetFileListener {

	void onSuccess(String objectKey, String localPath);

	void onFailure(String objectKey, OSSException exception);

	void onProgress(String objectKey, int current, int total);
}
