// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: a cloud object,
// kept in an in-process object store by class name and object id, so what one caller saves the next
// one finds. Background calls run later on the main thread and call back there.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVObject {

    /** A saved object as the store holds it. */
    static final class Record {
        final String objectId;
        Date updatedAt;
        final Map<String, Object> data = new LinkedHashMap<String, Object>();

        Record(String objectId) {
            this.objectId = objectId;
        }
    }

    /** class name -> object id -> record, in the order saved */
    private static final Map<String, Map<String, Record>> store = new HashMap<String, Map<String, Record>>();
    private static final Map<String, Class<? extends AVObject>> subclasses = new HashMap<String, Class<? extends AVObject>>();
    private static long lastUpdate = 0;

    private final String className;
    private String objectId;
    private Date updatedAt;
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    public AVObject() {
        this.className = classNameOf(getClass());
    }

    public AVObject(String className) {
        this.className = className;
    }

    /**
     * Query results of the subclass's class name are made as instances of it.
     */
    public static <T extends AVObject> void registerSubclass(Class<T> subclass) {
        synchronized (store) {
            subclasses.put(classNameOf(subclass), subclass);
        }
    }

    static String classNameOf(Class<?> type) {
        AVClassName name = type.getAnnotation(AVClassName.class);
        return name != null ? name.value() : type.getSimpleName();
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = data.get(key);
        return v instanceof Date ? (Date) v : null;
    }

    /**
     * A copy of the list stored under the key, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List<T>) copy(v) : null;
    }

    /**
     * A copy of the map stored under the key, or null.
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getMap(String key) {
        Object v = data.get(key);
        return v instanceof Map ? (Map<String, V>) copy(v) : null;
    }

    /**
     * Writes the fields put on this object into the store (creating the object, with a new id, when
     * it has none or its id is not stored yet) and moves updatedAt forward.
     */
    public void save() throws AVException {
        synchronized (store) {
            Map<String, Record> objects = store.get(className);
            if (objects == null) {
                objects = new LinkedHashMap<String, Record>();
                store.put(className, objects);
            }
            if (objectId == null) {
                objectId = AVUtils.newId();
            }
            Date now = nextUpdate();
            Record r = objects.get(objectId);
            if (r == null) {
                r = new Record(objectId);
                objects.put(objectId, r);
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                r.data.put(e.getKey(), copy(e.getValue()));
            }
            r.updatedAt = now;
            updatedAt = r.updatedAt;
        }
    }

    public void saveInBackground() {
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    save();
                } catch (AVException e) {
                    LogUtil.avlog.d("save failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces this object's fields with the stored ones.
     */
    public AVObject fetch() throws AVException {
        synchronized (store) {
            Record r = record(className, objectId);
            if (r == null) {
                throw new AVException("no " + className + " object with id " + objectId);
            }
            load(r);
        }
        return this;
    }

    public <T extends AVObject> void fetchInBackground(final GetCallback<T> callback) {
        AVOSCloud.runOnMain(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    fetch();
                } catch (AVException e) {
                    callback.done(null, e);
                    return;
                }
                callback.done((T) AVObject.this, null);
            }
        });
    }

    // ---- store access

    private static Record record(String className, String objectId) {
        Map<String, Record> objects = store.get(className);
        return objects == null || objectId == null ? null : objects.get(objectId);
    }

    /**
     * The stored objects of a class whose fields equal the given values (a list field matches a
     * value it contains; the key "objectId" matches the id), as instances of the given type or of
     * the registered subclass.
     */
    @SuppressWarnings("unchecked")
    static <T extends AVObject> List<T> select(String className, Class<T> type, Map<String, Object> equal, int limit)
            throws AVException {
        List<T> found = new ArrayList<T>();
        synchronized (store) {
            Map<String, Record> objects = store.get(className);
            if (objects == null) {
                return found;
            }
            Class<? extends AVObject> made = type != null ? type : subclasses.get(className);
            for (Record r : objects.values()) {
                if (!matches(r, equal)) {
                    continue;
                }
                AVObject o;
                if (made == null) {
                    o = new AVObject(className);
                } else {
                    try {
                        o = made.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new AVException("cannot make " + made.getName() + ": " + e);
                    }
                }
                o.objectId = r.objectId;
                o.load(r);
                found.add((T) o);
                if (limit > 0 && found.size() >= limit) {
                    break;
                }
            }
        }
        return found;
    }

    private static boolean matches(Record r, Map<String, Object> equal) {
        for (Map.Entry<String, Object> e : equal.entrySet()) {
            Object want = e.getValue();
            Object have = "objectId".equals(e.getKey()) ? r.objectId : r.data.get(e.getKey());
            if (have instanceof List && !(want instanceof List)) {
                if (!((List<?>) have).contains(want)) {
                    return false;
                }
            } else if (have == null ? want != null : !have.equals(want)) {
                return false;
            }
        }
        return true;
    }

    private void load(Record r) {
        data.clear();
        for (Map.Entry<String, Object> e : r.data.entrySet()) {
            data.put(e.getKey(), copy(e.getValue()));
        }
        updatedAt = r.updatedAt;
    }

    private static Date nextUpdate() {
        long now = System.currentTimeMillis();
        lastUpdate = now > lastUpdate ? now : lastUpdate + 1;
        return new Date(lastUpdate);
    }

    /** Lists, maps and dates are copied so stored values change only through save. */
    private static Object copy(Object v) {
        if (v instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object o : (List<?>) v) {
                l.add(copy(o));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), copy(e.getValue()));
            }
            return m;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
