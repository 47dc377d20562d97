/*
 * Static wrapper around one OSSClient, a Handler on the main looper and a pool of three worker
 * threads. initOssClient creates all three and must run before any other method. uploadFile,
 * downloadFile and deleteObject hand the work to the pool and post every progress, success or
 * failure callback through the Handler, so listeners run on the main thread. syncUploadFile and
 * syncDeleteObject call the client directly and throw to their caller.
 */
package com.velvivo.net;

import android.content.Context;
import android.os.Handler;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.OSSException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Object storage for avatars ("avatar/"), post images ("babyshow/") and chat images ("chat/").
 * The sync methods block the calling thread; the others run in the background and call their
 * listener on the main thread.
 */
public class AliyunOssClientService {

	private static OSSClient ossClient;
	private static Handler mainHandler;
	private static ExecutorService executor;

	public static void initOssClient(Context context) {
		ossClient = new OSSClient(OSSClient.getDefaultStorageDir());
		mainHandler = new Handler(context.getMainLooper());
		// At most three transfers run at once; further calls wait in the pool's queue.
		executor = Executors.newFixedThreadPool(3);
	}

	public static void syncUploadFile(String localPath, String objectKey)
			throws FileNotFoundException, OSSException {
		// null means no progress callbacks for this upload.
		ossClient.putObject(objectKey, new File(localPath), null);
	}

	public static void uploadFile(final String localPath, final String objectKey,
			final UploadFileListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ossClient.putObject(objectKey, new File(localPath), new OSSClient.ProgressListener() {
						@Override
						public void onProgress(final int current, final int total) {
							// Progress arrives on the worker thread; each update is posted
							// separately, so the listener sees every step in order on the main
							// thread.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onProgress(objectKey, current, total);
								}
							});
						}
					});
					// Posted only after putObject returns, so onSuccess is queued after the last
					// progress update.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(objectKey);
						}
					});
				} catch (FileNotFoundException e) {
					// A missing local file is wrapped in an OSSException naming the path, so the
					// listener has a single failure type.
					postUploadFailure(listener, objectKey, new OSSException("file not found: " + localPath, e));
				} catch (OSSException e) {
					postUploadFailure(listener, objectKey, e);
				}
			}
		});
	}

	public static void downloadFile(final String localPath, final String objectKey,
			final GetFileListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ossClient.getObject(objectKey, new File(localPath), new OSSClient.ProgressListener() {
						@Override
						public void onProgress(final int current, final int total) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onProgress(objectKey, current, total);
								}
							});
						}
					});
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// localPath is passed back with the key, so one listener can tell
							// several downloads apart.
							listener.onSuccess(objectKey, localPath);
						}
					});
				} catch (final OSSException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFailure(objectKey, e);
						}
					});
				}
			}
		});
	}

	/**
	 * Failures reach the listener; the declared OSSException is what callers catch around it.
	 */
	public static void deleteObject(final String objectKey, final AbstractDeleteListener listener)
			throws OSSException {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ossClient.deleteObject(objectKey);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(objectKey);
						}
					});
				} catch (final OSSException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFailure(objectKey, e);
						}
					});
				}
			}
		});
	}

	public static void syncDeleteObject(String objectKey) throws OSSException {
		ossClient.deleteObject(objectKey);
	}

	/**
	 * Shared by both catch branches of uploadFile, so either failure reaches the listener on the
	 * main thread.
	 */
	private static void postUploadFailure(final UploadFileListener listener, final String objectKey,
			final OSSException e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(objectKey, e);
			}
		});
	}
}
