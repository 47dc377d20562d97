package com.velvivo.bean.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * The cloud record of a class group's chat. The app only registers it.
 */
@AVClassName("ClassChatGroup")
public class AVClassChatGroup extends AVObject {
}
