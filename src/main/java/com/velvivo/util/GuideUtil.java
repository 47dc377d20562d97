/*
 * Reads the guide asset as UTF-8 lines and fills a static SparseArray that maps integer keys to
 * drawable resource ids. The array is shared through the lazily created singleton. initGuide must
 * run before getGuidPictureResource returns any entries.
 */
package com.velvivo.util;

import android.content.Context;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GuideUtil {

	private static GuideUtil instance = null;
	private static SparseArray<Integer> guidPictures = new SparseArray<Integer>();

	public SparseArray<Integer> getGuidPictureResource() {
		return guidPictures;
	}

	private GuideUtil() {

	}

	public static GuideUtil getInstance() {
		if (instance == null) {
			instance = new GuideUtil();
		}
		return instance;
	}

	public void initGuide(Context context) {
		ParseData(getGuideFile(context), context);
	}

	/**
	 * Reads the lines of the "guide" asset, or returns null on a read error.
	 */
	private List<String> getGuideFile(Context context) {
		try {
			List<String> list = new ArrayList<String>();
			InputStream in = context.getResources().getAssets().open("guide");
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String str = null;
				while ((str = br.readLine()) != null) {
					list.add(str);
				}
			} finally {
				in.close();
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps the key in the second column of each line to the drawable named by the first column.
	 */
	private void ParseData(List<String> data, Context context) {
		// The size check turns later calls into no-ops once any entry exists; a null list from a
		// read error skips parsing entirely.
		if (data != null && guidPictures.size() <= 0)
			try {
				for (String str : data) {
					String[] text = str.split(",");
					// A line such as welcome.png,2 maps key 2 to the id of drawable welcome, and
					// getIdentifier gives 0 when no such drawable exists. An exception on a
					// malformed line ends the loop but keeps the entries already added.
					String fileName = text[0].substring(0, text[0].lastIndexOf("."));
					int resID = context.getResources().getIdentifier( fileName, "drawable", context.getPackageName());
					guidPictures.put(Integer.parseInt(text[1]), resID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
