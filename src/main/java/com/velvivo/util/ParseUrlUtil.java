/*
 * Downloads a page with Jsoup and returns a map with its "title" and the absolute URL of the first
 * img element that has a src, or a null "image" when there is none. Network errors reach the
 * caller as IOException.
 */
package com.velvivo.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseUrlUtil {
	public static Map<String, String> parseHtml(String url) throws IOException{
		Map<String, String> result = new HashMap<String, String>();
		String title;
		String imagePath = null;
		Document doc=Jsoup.connect(url).get();
		title=doc.title();
		result.put("title", title);
		Elements media=doc.select("[src]");
		for(Element src : media){     
			if(src.tagName().equals("img")){
				// "abs:src" resolves a relative src against the page URL. The loop stops at the
				// first img, so later images are ignored.
				imagePath = src.attr("abs:src");
				break;
			}
		}
		result.put("image", imagePath);
		return result;
	}
}
