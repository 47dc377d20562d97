/*
 * Callback pair telling whether a message send succeeded or failed.
 */
package com.velvivo.message;

public interface MessageSendListener {
    void onSuccess(com.velvivo.dao.Message message);
    void onFaile(com.velvivo.dao.Message message);
}
