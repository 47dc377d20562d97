/*
 * Describes one gallery image by its id and its thumbnail and full paths, with a selection flag
 * that starts false.
 */
package com.velvivo.bean;

import java.io.Serializable;

/**
 * 图片的Item类
 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
