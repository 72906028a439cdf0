// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs.MaterialDialog): the served 0.9.6.0
// needs the old support libraries (appcompat-v7, recyclerview-v7 27.x), which aren't served, so it can't
// run here. A small working dialog on android.app.AlertDialog (so it is a Dialog, and an AlertDialog) with
// the Builder calls the app makes: content, button texts and colours, content and background colours,
// and the positive/negative callbacks, which run when their button is clicked; the dialog then closes,
// as the library's default autoDismiss does.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final Builder builder;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setMessage(builder.content);
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    public void show() {
        super.show();
        if (builder.backgroundColor != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        }
        TextView message = findViewById(android.R.id.message);
        if (message != null && builder.contentColor != null) {
            message.setTextColor(builder.contentColor);
        }
        bindButton(BUTTON_POSITIVE, DialogAction.POSITIVE, builder.positiveColor, builder.onPositive);
        bindButton(BUTTON_NEGATIVE, DialogAction.NEGATIVE, builder.negativeColor, builder.onNegative);
    }

    // the callback runs on the click itself, then the dialog closes
    private void bindButton(int which, DialogAction action, Integer color, SingleButtonCallback callback) {
        Button button = getButton(which);
        if (button == null) {
            return;
        }
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick(this, action);
            }
            dismiss();
        });
    }

    /**
     * Only the calls the app makes; the library's Builder also has title, build and many more.
     */
    public static class Builder {

        protected final Context context;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected Integer positiveColor;
        protected Integer negativeColor;
        protected Integer contentColor;
        protected Integer backgroundColor;
        protected SingleButtonCallback onPositive;
        protected SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
