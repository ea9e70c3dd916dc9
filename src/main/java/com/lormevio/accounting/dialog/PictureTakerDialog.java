/*
 * Bottom sheet dialog that closes on a touch outside it and keeps the activity it was built with,
 * returned by getActivity.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;

/**
 * 拍照 / 从相册选图的底部对话框，内容布局与按钮由调用方设置。
 */
public class PictureTakerDialog extends BaseBottomSheetDialog {

    private final Activity activity;

    public PictureTakerDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setCanceledOnTouchOutside(true);
    }

    public Activity getActivity() {
        return activity;
    }
}
