/*
 * A titleless dialog built from layout dialog_custom. The Builder collects a subtitle, two button
 * labels as resource ids, and two click listeners; onCreate, run when the dialog is first shown,
 * copies them into the views. Each button click passes the dialog itself to its listener, and a
 * click does not close the dialog on its own, so the listener has to dismiss it.
 */
package com.teltarix.vkm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltarix.vkm.R;

/**
 * A dialog with a subtitle and a left and a right button, each set up through the Builder.
 */
public class CustomAlertDialog extends Dialog {

    public interface OnCustomClickListener {
        void onClick(DialogInterface dialog);
    }

    private final Builder mBuilder;

    public CustomAlertDialog(Context context, Builder builder) {
        super(context);
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        ((TextView) findViewById(R.id.dialog_subtitle)).setText(mBuilder.mSubTitle);
        setButton(R.id.dialog_left, mBuilder.mLeftText, mBuilder.mLeftListener);
        setButton(R.id.dialog_right, mBuilder.mRightText, mBuilder.mRightListener);
    }

    /**
     * Both the text and the listener of each button must be set on the Builder: an unset text
     * stays 0, which is no resource id, and an unset listener is null yet is still called on
     * click.
     */
    private void setButton(int id, int text, final OnCustomClickListener listener) {
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CustomAlertDialog.this);
            }
        });
    }

    /**
     * The dialog keeps the Builder and reads its fields in onCreate, so changes made before the
     * dialog is first shown still take effect.
     */
    public static class Builder {
        private int mSubTitle;
        private int mLeftText;
        private int mRightText;
        private OnCustomClickListener mLeftListener;
        private OnCustomClickListener mRightListener;

        /**
         * The context argument is not used.
         */
        public Builder(Context context) {
        }

        public Builder setLeftButton(int text, OnCustomClickListener listener) {
            mLeftText = text;
            mLeftListener = listener;
            return this;
        }

        public Builder setRightButton(int text, OnCustomClickListener listener) {
            mRightText = text;
            mRightListener = listener;
            return this;
        }

        public Builder setSubTitle(int subTitle) {
            mSubTitle = subTitle;
            return this;
        }
    }
}
