/*
 * Shows one image for a ledger charge in one of two modes chosen in onCreate. When the intent
 * carries a list of image URLs, it shows the entry at the given position with an optional title,
 * and loads nothing else. Otherwise it reads a charge id, loads that record through the ledger
 * DAO, and then shows the record's thumbnail followed by its full image. In that mode it also
 * listens to the app-wide settings event stream, which can reload the record or close the screen.
 * The `charge` field set by showCharge is what onChargeEvent compares incoming events against.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.model.TapEvent;
import com.lormevio.accounting.model.TextValue;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.OptionalValue;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChargeImageActivity extends BaseActivity {

    /**
     * Carries only the charge id, so the screen always reloads the record from the database rather
     * than receiving it in the intent.
     */
    private static final String CHARGE_ID_KEY = "PARAM_CHARGE_ID";

    /**
     * Passes the id taken from the list item; the URL extras stay absent, which makes onCreate
     * take the database path.
     */
    public static Intent createIntent(Context context, ChargeItemData charge) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(CHARGE_ID_KEY, charge.getChargeId());
        return intent;
    }

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(CHARGE_ID_KEY, chargeId);
        return intent;
    }

    private static final String IMAGE_URLS_KEY = "PARAM_IMAGE_URLS";
    private static final String IMAGE_POSITION_KEY = "PARAM_IMAGE_POSITION";
    private static final String IMAGE_TITLE_KEY = "PARAM_IMAGE_TITLE";

    /**
     * Builds exactly the same intent as createIntent(context, charge).
     */
    public static Intent getStartIntent(Context context, ChargeItemData charge) {
        return createIntent(context, charge);
    }

    /**
     * 报销流水的图片：显示 images 中第 position 张，标题为类别和金额
     */
    public static Intent newIntent(Context context, List<UserImages> images, int position, ExpenseCharge charge,
                                   double extraMoney, String typeName) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        // A null images list yields an empty URL list. The extra is still present, so onCreate
        // takes the URL path and showImages finishes the screen at once.
        ArrayList<String> urls = new ArrayList<>();
        if (images != null) {
            for (UserImages image : images) {
                urls.add(image.getImageUrl());
            }
        }
        intent.putStringArrayListExtra(IMAGE_URLS_KEY, urls);
        intent.putExtra(IMAGE_POSITION_KEY, position);
        // Example: typeName "Food", money 10.0 and extraMoney 2.5 give "Food " followed by
        // AppUtils' formatting of 12.5. A null typeName leaves a leading space that trim()
        // removes.
        String title = typeName == null ? "" : typeName;
        if (charge != null) {
            title = title + " " + AppUtils.formatMoney(charge.getMoney() + extraMoney);
        }
        // With no type name and no charge the title is empty, and showImages then keeps the
        // default title.
        intent.putExtra(IMAGE_TITLE_KEY, title.trim());
        return intent;
    }

    /**
     * Root view that the image view is looked up under in both display modes.
     */
    private View chargeImageRoot;
    private String chargeId;
    /**
     * Last record shown by showCharge; stays null until the first successful load.
     */
    private UserCharge charge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_image);
        // Read before the mode choice, so it is null when the screen was opened with image URLs.
        chargeId = getIntent().getStringExtra(CHARGE_ID_KEY);
        chargeImageRoot = findViewById(R.id.rl_charge_image);
        // A missing extra returns null and selects the database path. An empty list still counts
        // as present.
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra(IMAGE_URLS_KEY);
        if (imageUrls != null) {
            // Expense images are given by name, there is no ledger record to load.
            showImages(imageUrls, getIntent().getIntExtra(IMAGE_POSITION_KEY, 0));
            return;
        }
        // The record load starts before the event subscription is registered.
        loadCharge();
        // TextValue events may reload the image, UserEntry events reload only when `mine` is set,
        // and TapEvent closes the screen; any other event type is ignored.
        addDisposable(JZApp.getSettings().events()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object data) {
                        if (data instanceof TextValue)
                            onChargeEvent((TextValue) data);
                        else if (data instanceof UserEntry) {
                            if (((UserEntry) data).mine)
                                loadCharge();
                        } else if (data instanceof TapEvent)
                            onBackPressed();
                    }
                }));
    }

    private void showImages(List<String> imageUrls, int position) {
        if (imageUrls.isEmpty()) {
            finish();
            return;
        }
        // Clamps the position into range. With 3 URLs, position 5 becomes min(5, 2) = 2, and
        // position -1 becomes max(0, -1) = 0.
        int index = Math.max(0, Math.min(position, imageUrls.size() - 1));
        String title = getIntent().getStringExtra(IMAGE_TITLE_KEY);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        ImageView view = ViewFinder.findView(chargeImageRoot, R.id.charge_image);
        // Picasso fetches and decodes asynchronously and sets the bitmap on the view when it
        // arrives.
        Picasso.with(this).load(ImageUtils.getImageUri(getApplicationContext(), imageUrls.get(index))).into(view);
    }

    private void showCharge(UserCharge charge) {
        // Stored so that later TextValue events can be matched against this record's image URL.
        ChargeImageActivity.this.charge = charge;
        final ImageView view = ViewFinder.findView(chargeImageRoot, R.id.charge_image);
        final Uri imageUrl = ImageUtils.getImageUri(getApplicationContext(), charge.getImgUrl());
        final Uri thumbUrl = ImageUtils.getImageUri(getApplicationContext(), charge.getImgThumbUrl());
        // loadCharge dismisses the dialog as soon as this method returns, so the dialog does not
        // wait for the bitmaps below.
        showProgressDialog();
        final Context context = getApplicationContext();
        // emits the thumbnail first, then the full image
        addDisposable(Observable
                .create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> e) {
                        // Picasso's get() loads synchronously and blocks the subscribing thread. A
                        // thumbnail failure is swallowed so that the full image is still
                        // attempted.
                        try {
                            Bitmap thumb = Picasso.with(context)
                                    .load(thumbUrl)
                                    .get();
                            e.onNext(thumb);
                        } catch (IOException e1) {
                            // ignore
                        }
                        try {
                            Bitmap image = Picasso.with(context)
                                    .load(imageUrl)
                                    .get();
                            // A full-image failure ends the stream with an error that is only
                            // logged; a thumbnail already shown stays on screen.
                            e.onNext(image);
                            e.onComplete();
                        } catch (IOException err) {
                            e.onError(err);
                        }
                    }
                })
                .compose(JZApp.<Bitmap>getObservableTransformer())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // Each emission replaces the previous bitmap, so the thumbnail shows until
                        // the full image arrives.
                        showBitmap(bitmap);
                    }

                    public void showBitmap(Bitmap bitmap) {
                        view.setImageBitmap(bitmap);
                        view.requestLayout();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load charge image failed!", throwable);
                    }
                }));
    }

    private void loadCharge() {
        showProgressDialog();
        addDisposable(DaoManager2.getInstance()
                .getLedgerDao()
                .getChargeRecordById(this, chargeId)
                .compose(JZApp.<OptionalValue<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<UserCharge>>() {
                    @Override
                    public void accept(OptionalValue<UserCharge> charge) throws Exception {
                        handleChargeResult(charge);
                    }

                    public void handleChargeResult(OptionalValue<UserCharge> charge) throws Exception {
                        // A record that is not found shows a toast and closes the screen instead
                        // of leaving an empty image.
                        if (charge.isPresent()) {
                            showCharge(charge.get());
                            dismissProgressDialog();
                        } else {
                            showToastDebounced("数据读取失败！");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    // On a query error the screen stays open with no image and only the dialog is
                    // dismissed.
                    public void handleError(Throwable err) throws Exception {
                        logger.d("getChargeRecordById failed!", err);
                        dismissProgressDialog();
                    }
                }));
    }

    /**
     * Reloads when no record is loaded yet. Otherwise it strips the last extension and reloads
     * only if the record's image URL contains what remains. Example: "abc.jpg" becomes "abc",
     * which matches ".../abc.jpg"; a value with no dot is compared whole.
     */
    private void onChargeEvent(TextValue e) {
        String value = e.value;
        if (!TextUtils.isEmpty(value)) {
            if (charge == null)
                loadCharge();
            else {
                int idx = value.lastIndexOf(".");
                if (idx != -1)
                    value = value.substring(0, idx);
                if (charge.getImgUrl().contains(value))
                    loadCharge();
            }
        }
    }
}
