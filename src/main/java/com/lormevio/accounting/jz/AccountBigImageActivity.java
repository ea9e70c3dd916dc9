/*
 * Full-screen view of one attached image, loaded with Picasso from the Uri that ImageUtils builds
 * for the stored image name. Tapping the image closes the screen without a result. The delete
 * button asks for confirmation before returning. With no image name the screen finishes right
 * away.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.util.ImageUtils;
import com.squareup.picasso.Picasso;

/**
 * 记一笔时查看所附图片的大图，可以删除图片。删除后以 RESULT_OK 返回空的 RESULT_IMAGE_NAME，
 * AddRecordActivity 据此清掉图片。
 */
public class AccountBigImageActivity extends BaseActivity implements View.OnClickListener {

    public static final String RESULT_IMAGE_NAME = "RESULT_IMAGE_NAME";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_IMAGE_NAME = "PARAM_IMAGE_NAME";

    private String imageName;

    /**
     * Packs the charge id and the image name under this class's private extra keys, so callers
     * have to start the screen through this method.
     */
    public static Intent newAutoAccountIntent(Context context, String chargeId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_IMAGE_NAME, imageName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_big_image);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("图片");
        imageName = getIntent().getStringExtra(EXTRA_IMAGE_NAME);
        findViewById(R.id.btn_delete_image).setOnClickListener(this);
        findViewById(R.id.big_image).setOnClickListener(this);
        // A null or empty name means there is nothing to load, so the screen shows a toast and
        // finishes before Picasso is called. The listeners set above are never used in that case.
        if (TextUtils.isEmpty(imageName)) {
            showToastDebounced("图片不存在");
            finish();
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.big_image);
        Uri uri = ImageUtils.getImageUri(getApplicationContext(), imageName);
        Picasso.with(this).load(uri).into(imageView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_image:
                new CommonAlertDialog(this)
                        .setMessage("确定删除这张图片吗？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // An empty string, rather than a missing extra, signals deletion.
                                // This lets the caller tell a deletion from a back press, which
                                // leaves the result canceled.
                                Intent data = new Intent();
                                data.putExtra(RESULT_IMAGE_NAME, "");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            // Tapping the image closes the screen without setting a result, the same as going
            // back.
            case R.id.big_image:
                finish();
                break;
        }
    }
}
