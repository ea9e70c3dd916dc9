/*
 * A modal showing an animated image on a rounded, coloured panel. The frame animation starts when
 * the dialog shows and stops when it is dismissed.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;

/**
 * 加载动画对话框
 */

public class LoadingDialog extends Dialog {
    ImageView loadingImage;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.view_main_sync_dialog);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Utility2.dpToPx(context, 10.0F));
        // The panel has an opaque ARGB fill and a 10 dp corner radius, built in code rather than
        // taken from the layout.
        gradientDrawable.setColor(0xFFFF8080);
        findViewById(R.id.content).setBackgroundDrawable(gradientDrawable);
        loadingImage = (ImageView) findViewById(R.id.loading_img);
    }

    @Override
    public void show() {
        super.show();
        // The image's background must be an AnimationDrawable, or this cast throws. The animation
        // starts after super.show(), so the view is attached.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
        animationDrawable.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
        // The animation is stopped on dismiss so it does not keep running while the dialog is
        // hidden.
        animationDrawable.stop();
    }
}
