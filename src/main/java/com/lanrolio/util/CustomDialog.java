/*
 * Builds a themed dialog with one message and two buttons from the dialog layout. Callers set the
 * typeface, the message, and each button's text and listener on the Builder, then call create.
 * create inflates the layout, fills in the message and both buttons, and installs the layout as
 * the content view. The chosen typeface applies to the message and to both buttons.
 */
package com.lanrolio.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrolio.R;

/**
 * 自定义对话框：一段消息，确定和取消两个按钮
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Collects the settings that create needs and checks nothing before create runs. Each call to
     * create inflates a fresh view and returns a new dialog.
     */
    public static class Builder {
        private Context context;
        private Typeface typeface;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Both button setters should be called before create, because each click passes the dialog
         * and its BUTTON_POSITIVE or BUTTON_NEGATIVE code straight to the stored listener.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            messageView.setText(message);
            messageView.setTypeface(typeface);
            setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        private void setButton(final CustomDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            button.setText(text);
            button.setTypeface(typeface);
            // The click does not dismiss the dialog; closing it is left to the listener, which
            // receives this dialog and the which code, for example BUTTON_NEGATIVE for the cancel
            // button.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
