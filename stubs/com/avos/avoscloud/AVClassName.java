// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: names the cloud
// class an AVObject subclass is stored under (without it, the subclass's simple name is used).
package com.avos.avoscloud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AVClassName {
    String value();
}
