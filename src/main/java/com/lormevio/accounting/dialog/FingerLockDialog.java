/*
 * A modal dialog that runs fingerprint authentication while it is on screen. The success and fail
 * callbacks are wrapped so that each also closes the dialog. Every dismissal releases the
 * authentication helper. A success listener must be set before show(), which starts
 * authentication.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.FingerprintAuth;

public class FingerLockDialog extends Dialog {

    private FingerprintAuth fingerprintAuth;
    private Runnable successCallback;
    private Runnable failCallback;
    private TextView titleView;

    public FingerLockDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        // The constructor throws unless the support check returns 1, so callers must check support
        // before creating the dialog.
        if (FingerprintAuth.isSupported(context) != 1) {
            throw new RuntimeException("finger not support!");
        }
        setContentView(R.layout.view_finger_lock);
        setCanceledOnTouchOutside(false);
        // These null calls install the default wrappers: a dismiss listener that only releases the
        // helper, and a fail callback that only dismisses.
        setOnDismissListener(null);
        setOnFailListener(null);
        fingerprintAuth = new FingerprintAuth();
        titleView = (TextView) findViewById(R.id.finger_title);
        findViewById(R.id.finger_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public FingerLockDialog setTitleText(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public FingerLockDialog setOnSuccessListener(final Runnable listener) {
        if (listener != null) {
            successCallback = new Runnable() {
                @Override
                public void run() {
                    // The caller's code runs first, then the dialog closes.
                    listener.run();
                    dismiss();
                }
            };
        } else {
            // A null success listener is rejected at once rather than at show().
            throw new IllegalArgumentException("Success callback can't be null!");
        }
        return this;
    }

    public FingerLockDialog setOnFailListener(final Runnable callback) {
        failCallback = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.run();
                }
                dismiss();
            }
        };
        return this;
    }

    @Override
    public void show() {
        // The dialog is put on screen before the callback check and before authentication starts.
        super.show();
        if (successCallback == null) {
            throw new RuntimeException("setOnCheckSuccessListener not call!");
        } else {
            fingerprintAuth.authenticate(getContext(), successCallback, failCallback);
        }
    }

    @Override
    public void setOnDismissListener(@Nullable final OnDismissListener listener) {
        // Every listener is wrapped, so the helper is released on each dismissal: cancel, success,
        // failure, or an outside call to dismiss.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fingerprintAuth.release();
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }


}
