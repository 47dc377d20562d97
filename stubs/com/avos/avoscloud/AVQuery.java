// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: a query on the
// in-process object store (see AVObject). Background calls run later on the main thread and call
// back there.
package com.avos.avoscloud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    private final String className;
    private final Class<T> type;
    private final Map<String, Object> equal = new LinkedHashMap<String, Object>();
    private int limit = 0;

    public AVQuery(String className) {
        this(className, null);
    }

    private AVQuery(String className, Class<T> type) {
        this.className = className;
        this.type = type;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> type) {
        return new AVQuery<T>(AVObject.classNameOf(type), type);
    }

    /**
     * On a list field, matches objects whose list contains the value; "objectId" matches the id.
     */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        equal.put(key, value);
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<T> find() throws AVException {
        return AVObject.select(className, type, equal, limit);
    }

    public void findInBackground(final FindCallback<T> callback) {
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                List<T> found;
                try {
                    found = find();
                } catch (AVException e) {
                    callback.done(null, e);
                    return;
                }
                callback.done(found, null);
            }
        });
    }
}
