// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: result of a
// background fetch or get, called on the main thread; on an error the object is null.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
