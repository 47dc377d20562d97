package com.velvivo.util;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class ImageFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		System.out.println(imageUri);
		// The name depends only on imageUri, so the same URI always gets the same file name.
		return String.valueOf(imageUri.hashCode());
	}

}
