package com.velvivo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.velvivo.R;
import com.velvivo.bean.ChatFace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji of the chat and reply inputs. The "emoji" asset lists one face per line as
 * "drawable file name,text code", e.g. "emoji_1.png,[微笑]". A message carries the text code;
 * getExpressionString shows each known code as its picture. The panel pages (emojiLists) hold
 * pageSize faces, padded with blank keys, followed by the delete key.
 */
public class FaceUtil {

	private FaceUtil() {
	}

	private static FaceUtil faceUtil;

	private static final int pageSize = 20;

	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\]]+\\]");

	public static List<List<ChatFace>> emojiLists = new ArrayList<List<ChatFace>>();

	/** Text code to drawable id. Replaced as a whole once the asset is read. */
	private static volatile Map<String, Integer> emojiMap = new HashMap<String, Integer>();

	private static List<ChatFace> emojis = new ArrayList<ChatFace>();

	public static FaceUtil getInstance() {
		if (faceUtil == null) {
			faceUtil = new FaceUtil();
		}
		return faceUtil;
	}

	/**
	 * Reads the emoji asset once and builds the panel pages. Later calls do nothing.
	 */
	public synchronized void preInitEmoji(Context context) {
		if (emojiLists.size() > 0) {
			return;
		}
		List<String> data = getEmojiFile(context);
		if (data == null || data.isEmpty()) {
			return;
		}
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String line : data) {
			String[] text = line.split(",");
			if (text.length < 2 || text[0].lastIndexOf(".") <= 0) {
				continue;
			}
			String fileName = text[0].substring(0, text[0].lastIndexOf("."));
			int res = context.getResources().getIdentifier(fileName, "drawable",
					context.getPackageName());
			// 0 means no drawable has that name; such lines get no face.
			if (res != 0) {
				map.put(text[1], res);
				ChatFace face = new ChatFace();
				face.setId(res);
				face.setCharacter(text[1]);
				face.setFaceName(fileName);
				emojis.add(face);
			}
		}
		int pageCount = (emojis.size() + pageSize - 1) / pageSize;
		List<List<ChatFace>> pages = new ArrayList<List<ChatFace>>();
		for (int i = 0; i < pageCount; i++) {
			pages.add(getData(i));
		}
		emojiLists.addAll(pages);
		emojiMap = map;
	}

	private List<String> getEmojiFile(Context context) {
		List<String> list = new ArrayList<String>();
		try {
			InputStream in = context.getResources().getAssets().open("emoji");
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String str;
				while ((str = br.readLine()) != null) {
					if (str.trim().length() > 0) {
						list.add(str.trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * One page: its faces, blank keys up to pageSize, then the delete key.
	 */
	private List<ChatFace> getData(int page) {
		int startIndex = page * pageSize;
		int endIndex = Math.min(startIndex + pageSize, emojis.size());
		List<ChatFace> list = new ArrayList<ChatFace>();
		list.addAll(emojis.subList(startIndex, endIndex));
		while (list.size() < pageSize) {
			list.add(new ChatFace());
		}
		ChatFace delete = new ChatFace();
		delete.setId(R.drawable.face_del_icon);
		list.add(delete);
		return list;
	}

	/**
	 * The text with every known "[code]" drawn as its emoji picture. Unknown codes stay text.
	 * Null gives an empty string.
	 */
	public SpannableString getExpressionString(Context context, String str) {
		if (str == null) {
			str = "";
		}
		if (emojiMap.isEmpty()) {
			preInitEmoji(context);
		}
		Map<String, Integer> map = emojiMap;
		SpannableString spannableString = new SpannableString(str);
		Matcher matcher = FACE_PATTERN.matcher(str);
		while (matcher.find()) {
			Integer resId = map.get(matcher.group());
			if (resId == null) {
				continue;
			}
			Bitmap bitmap = EmojiBitmapCache.getEmoji(context, resId);
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
			spannableString.setSpan(imageSpan, matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/**
	 * The code of one face, drawn as its picture, for appending to an input.
	 */
	public SpannableString addFace(Context context, int imgId, String spannableString) {
		SpannableString spannable = new SpannableString(spannableString);
		Bitmap bitmap = EmojiBitmapCache.getEmoji(context, imgId);
		ImageSpan imageSpan = new ImageSpan(context, bitmap);
		spannable.setSpan(imageSpan, 0, spannableString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
}
