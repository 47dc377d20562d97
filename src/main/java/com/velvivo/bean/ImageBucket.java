/*
 * Holds one folder's images: its name, the image list and a count field.
 */
package com.velvivo.bean;

import java.util.List;

/**
 * 相册图片按所在文件夹分组后的对象
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
