/*
 * Reads the "app_panel" asset line by line and turns each comma-separated line into a panel item
 * whose image is a drawable found by the first field without its extension. preInitAppPanel is the
 * entry point: getAppPanelFile returns the raw lines, parseData fills the shared static map and
 * item list, and getData cuts that list into fixed pages of six. All state is static and filled at
 * most once, since parseData skips work once any page exists.
 */
package com.velvivo.util;

import android.content.Context;

import com.velvivo.bean.AppPanelItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPanelUtil {

    private AppPanelUtil() {
    }

    /**
     * Lazily created instance; the data lives in static fields, so every instance sees the same
     * pages.
     */
    private static AppPanelUtil appPanelUtil;

    private static final int pageSize = 6;

    /**
     * Pages of exactly pageSize items each, built by parseData and read by callers after
     * preInitAppPanel.
     */
    public static List<List<AppPanelItem>> appPanelItemLists = new ArrayList<List<AppPanelItem>>();

    /**
     * Maps each line's second field to its file name without extension, including lines whose
     * drawable was not found.
     */
    private static Map<String, String> appPanelMap = new HashMap<String, String>();

    private static List<AppPanelItem> appPanelItems = new ArrayList<AppPanelItem>();

    /**
     * 单例模式创建实例
     *
     * @return AppPanelUtil
     */
    public static AppPanelUtil getInstance() {
        if (appPanelUtil == null) {
            appPanelUtil = new AppPanelUtil();
        }
        return appPanelUtil;
    }

    /**
     * 预读取AppPanel文件，并解析到内存
     *
     * @param context 上下文
     */
    public void preInitAppPanel(Context context) {
        parseData(getAppPanelFile(context), context);
    }

    private void parseData(List<String> data, Context context) {
        // A null list means the asset could not be read, and a non-empty page list means parsing
        // already ran, so both skip.
        if (data != null && !data.isEmpty() && appPanelItemLists.size() <= 0) {
            for (int i = 0; i < data.size(); i++) {
                // Each line needs at least three fields. For example, "smile.png,[smile],f" gives
                // fileName "smile", key "[smile]" and type "f". A first field with no dot makes
                // lastIndexOf return -1, and substring then throws.
                String[] text = data.get(i).split(",");
                String fileName = text[0].substring(0, text[0].lastIndexOf("."));
                appPanelMap.put(text[1], fileName);
                int res = context.getResources().getIdentifier(fileName,
                        "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable of that name exists, so such lines
                // never reach a page.
                if (res != 0) {
                    AppPanelItem item = new AppPanelItem();
                    item.setId(res);
                    item.setFaceName(fileName);
                    item.setType(text[2]);
                    item.setCharacter(text[1]);
                    appPanelItems.add(item);
                }
            }

            // Rounds up so a partly filled last page is kept. 13 items give 3 pages; 12 items
            // give 2.
            int pageCount = (appPanelItems.size() + pageSize - 1)
                    / pageSize;

            for (int i = 0; i < pageCount; i++) {
                appPanelItemLists.add(getData(i));
            }
        }
    }

    private List<String> getAppPanelFile(Context context) {
        List<String> list = null;
        InputStream in = null;
        BufferedReader br = null;
        try {
            list = new ArrayList<String>();
            in = context.getResources().getAssets()
                    .open("app_panel");
            br = new BufferedReader(new InputStreamReader(in,
                    "UTF-8"));
            String str = null;
            while ((str = br.readLine()) != null) {
                list.add(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Null, rather than a partial list, tells parseData that reading failed.
            list = null;
        } finally {
            try {
                // Closing the reader also closes the asset stream it wraps, so the stream is
                // closed on its own only when the reader was never built.
                if (br != null) {
                    br.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * With 13 items, page 2 starts at 12, its end of 18 is clamped to 13, and the single real item
     * is followed by five empty AppPanelItem objects, so every page holds six entries.
     */
    private List<AppPanelItem> getData(int page) {
        int startIndex = page * pageSize;
        int endIndex = startIndex + pageSize;

        if (endIndex > appPanelItems.size()) {
            endIndex = appPanelItems.size();
        }
        List<AppPanelItem> list = new ArrayList<AppPanelItem>();
        list.addAll(appPanelItems.subList(startIndex, endIndex));
        if (list.size() < pageSize) {
            for (int i = list.size(); i < pageSize; i++) {
                AppPanelItem object = new AppPanelItem();
                list.add(i, object);
            }
        }
        return list;
    }


}
