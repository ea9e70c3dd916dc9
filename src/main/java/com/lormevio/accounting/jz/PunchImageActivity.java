/*
 * Shows one image, taken from a Uri extra, on a transparent window and closes itself two seconds
 * later through the base class's back handling. The Picasso load is tagged with the activity so
 * onDestroy can cancel it if the screen is destroyed first.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.squareup.picasso.Picasso;

/**
 * 图片弹出页面
 */
public class PunchImageActivity extends BaseActivity {

    private static String EXTRA_URI = "PARAM_URI";

    public static Intent createIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, PunchImageActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        return intent;
    }

    @Override
    protected boolean canSwipeBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_image);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        // Without a Uri there is nothing to show, so the screen closes at once.
        if (uri == null) {
            finish();
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.iv_punch);
        Picasso.with(this).load(uri)
                .tag(this)
                .into(imageView);
        // After 2000 ms this calls BaseActivity's onBackPressed directly to close the screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PunchImageActivity.super.onBackPressed();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        Picasso.with(this).cancelTag((Object) this);
        super.onDestroy();
    }
}
