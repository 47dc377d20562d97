/*
 * Shows a confirm prompt without a title, with done and cancel buttons. The labels and body text
 * replace the layout's text only when they are non-empty. Either button notifies ConfirmListener
 * if one is set and always dismisses the dialog. setContent must be called before the first show,
 * because onCreate reads the content once.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.util.StringUtil;

/**
 *
 * 确认提示框（无title）
 */
public class NotitleConfimDialog extends Dialog {
    private ConfirmListener listener;
    private TextView done;
    private TextView cancel;
    private String doneStr;
    private String cancelStr;
    private String content;

    public NotitleConfimDialog(Context context) {
        super(context);
    }

    /**
     * Leaves doneStr and cancelStr null, so the layout's own button labels show.
     */
    public NotitleConfimDialog(Context context, int theme, ConfirmListener listener) {
        super(context, theme);
        this.listener = listener;
    }

    public NotitleConfimDialog(Context context, int theme, ConfirmListener listener, String done, String cancel) {
        super(context, theme);
        this.listener = listener;
        this.doneStr = done;
        this.cancelStr = cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notitle_confim);
        done = (TextView) findViewById(R.id.tv_done);
        cancel = (TextView) findViewById(R.id.tv_cancel);
        if (!StringUtil.isEmptyOrCharNull(doneStr)) {
            done.setText(doneStr);
        }
        if (!StringUtil.isEmptyOrCharNull(cancelStr)) {
            cancel.setText(cancelStr);
        }
        findViewById(R.id.rl_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onConfirm(v.getContentDescription());
                dismiss();
            }
        });
        findViewById(R.id.rl_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancle();
                dismiss();
            }
        });
        TextView contentTv = (TextView) findViewById(R.id.tv_dialog_content);
        // Empty or missing content keeps the layout's default body text.
        if (!StringUtil.isEmpty(content)) {
            contentTv.setText(content);
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public interface ConfirmListener {
        public void onConfirm(Object object);

        public void onCancle();
    }
}
