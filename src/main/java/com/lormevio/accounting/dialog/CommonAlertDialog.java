/*
 * A confirmation dialog with a message and up to two buttons. The text and button setters each
 * return the dialog, so calls can be chained. show() works out which buttons appear and how their
 * corners are rounded, based on the button texts set so far. Each button runs its listener, if
 * there is one, and then closes the dialog. Titles are not supported.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.ui.RoundCornerTextView;

public class CommonAlertDialog extends Dialog {
    private TextView messageView;
    private RoundCornerTextView negativeButton;
    private RoundCornerTextView positiveButton;
    /**
     * Set once in the constructor as 12 dp converted to pixels, and used as the rounded-corner
     * radius of the buttons.
     */
    private final float cornerRadius;

    public CommonAlertDialog(Context context) {
        super(context, R.style.dialog2);
        // The layout must be set before the findViewById lookups below, or they would find
        // nothing.
        setContentView(R.layout.view_alert_dialog);
        cornerRadius = Utility2.dpToPx(context, 12.0F);
        messageView = (TextView) findViewById(R.id.dialog_message);
        negativeButton = (RoundCornerTextView) findViewById(R.id.btn_negative);
        positiveButton = (RoundCornerTextView) findViewById(R.id.btn_positive);
    }

    public CommonAlertDialog setPositiveButton(CharSequence title, final DialogInterface.OnClickListener listener) {
        positiveButton.setText(title);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the click then only closes the dialog.
                if (listener != null) {
                    listener.onClick(CommonAlertDialog.this, Dialog.BUTTON_POSITIVE);
                }
                // The dialog is dismissed after the listener returns, so every positive click
                // closes it.
                dismiss();
            }
        });
        return this;
    }

    public CommonAlertDialog setPositiveButton(@StringRes int titleRes, final DialogInterface.OnClickListener listener) {
        // Same as the CharSequence overload, but the title comes from a string resource.
        positiveButton.setText(titleRes);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CommonAlertDialog.this, Dialog.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        return this;
    }

    public CommonAlertDialog setNegativeButton(CharSequence title, final DialogInterface.OnClickListener listener) {
        negativeButton.setText(title);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CommonAlertDialog.this, Dialog.BUTTON_NEGATIVE);
                }
                // As with the positive button, the dialog closes after the listener runs, even
                // when no listener was given.
                dismiss();
            }
        });
        return this;
    }

    public CommonAlertDialog setNegativeButton(@StringRes int titleRes, final DialogInterface.OnClickListener listener) {
        negativeButton.setText(titleRes);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CommonAlertDialog.this, Dialog.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
        return this;
    }

    public CommonAlertDialog setOnDismissCallback(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    public CommonAlertDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both title overloads throw, so only the message text can be set. Callers must use
        // setMessage.
        throw new IllegalArgumentException("not support!");
    }

    @Override
    public void setTitle(int titleId) {
        throw new IllegalArgumentException("not support!");
    }

    private void updateButtonCorners() {
        // A button counts as present only when its text is non-empty. A button whose setter was
        // never called, or was given an empty title, is hidden.
        boolean hasNegativeButton = negativeButton.getText().length() != 0;
        boolean hasPositiveButton = positiveButton.getText().length() != 0;
        // This applies only below API 18. On later versions the layer type of the buttons is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            negativeButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            positiveButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (!hasNegativeButton && !hasPositiveButton) {
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
        } else if (hasNegativeButton && hasPositiveButton) {
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setCorner(0, 0, 0, cornerRadius);
            positiveButton.setCorner(0, 0, cornerRadius, 0);
        } else if (hasNegativeButton) {
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.GONE);
            negativeButton.setCorner(0, 0, cornerRadius, cornerRadius);
        } else {
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setCorner(0, 0, cornerRadius, cornerRadius);
        }
    }

    @Override
    public void show() {
        // Visibility and corners are set before the dialog appears. Button texts changed after
        // show() take effect only at the next show().
        updateButtonCorners();
        super.show();
    }
}
