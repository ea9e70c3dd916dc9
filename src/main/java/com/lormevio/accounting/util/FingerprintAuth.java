/*
 * Reports whether fingerprint checks can be used and runs one check at a time. Each instance owns
 * at most one CancellationSignal; authenticate cancels any earlier check before starting a new
 * one, and release cancels the current one.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * 指纹验证。状态: -1 设备不支持, 0 支持但没有录入指纹, 1 可以使用。
 */
public class FingerprintAuth {

    public static final int STATE_UNSUPPORTED = -1;
    public static final int STATE_NO_FINGERPRINT = 0;
    public static final int STATE_READY = 1;

    private CancellationSignal cancellationSignal;

    public static int getFingerprintState(Context context) {
        // Any RuntimeException from the fingerprint service is reported as unsupported rather than
        // propagated.
        try {
            FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
            if (!manager.isHardwareDetected()) {
                return STATE_UNSUPPORTED;
            }
            return manager.hasEnrolledFingerprints() ? STATE_READY : STATE_NO_FINGERPRINT;
        } catch (RuntimeException e) {
            return STATE_UNSUPPORTED;
        }
    }

    /**
     * Returns the same three-state int, not a boolean.
     */
    public static int isSupported(Context context) {
        return getFingerprintState(context);
    }

    /** 开始验证: 识别成功执行 onSuccess, 失败次数过多或出错执行 onFail。 */
    public void authenticate(Context context, final Runnable onSuccess, final Runnable onFail) {
        // Cancels a previous check so two never run on the same instance.
        release();
        cancellationSignal = new CancellationSignal();
        // No crypto object, flags 0 and a null handler. Single unrecognized touches are not
        // handled, so only success or a terminal error reaches the callbacks.
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        if (onFail != null) {
                            onFail.run();
                        }
                    }
                }, null);
    }

    /** 取消正在进行的验证。 */
    public void release() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
