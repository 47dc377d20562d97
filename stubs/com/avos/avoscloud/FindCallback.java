// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: result of a
// background query, called on the main thread; on an error the list is null.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> objects, AVException e);
}
