/*
 * Caches emoji bitmaps per drawable resource id in a static map of soft references. A resource is
 * decoded and scaled to a 20dp square only when its entry is absent or its bitmap has been
 * reclaimed.
 */
package com.velvivo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class EmojiBitmapCache {

	@SuppressLint("UseSparseArrays")
	private static Map<Integer, SoftReference<Bitmap>> imageMap = new HashMap<Integer, SoftReference<Bitmap>>();

	public EmojiBitmapCache() {
	}

	public static Bitmap getEmoji(Context context, int id) {
		Bitmap bit;
		SoftReference<Bitmap> softBit = imageMap.get(id);
		// The garbage collector may clear a soft reference under memory pressure, so both a
		// missing entry and an emptied reference trigger a fresh decode.
		if (softBit == null || softBit.get() == null) {
			bit = BitmapFactory.decodeResource(context.getResources(), id);
			bit = Bitmap.createScaledBitmap(bit, DensityUtil.dip2px(context, 20.0F), DensityUtil.dip2px(context, 20.0F), true);
			imageMap.put(id, new SoftReference<Bitmap>(bit));
		} else {
			bit = softBit.get();
		}
		return bit;
	}
}
