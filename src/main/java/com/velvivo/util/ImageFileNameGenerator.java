package com.velvivo.util;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class ImageFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		System.out.println(imageUri);
		// The name depends only on the clock, not on imageUri, so the same URI gets a new file
		// name on every call.
		return String.valueOf(System.currentTimeMillis());
	}

}
