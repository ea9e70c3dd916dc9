/*
 * Shows one charge, looked up by the id in its intent: category, amount, date, fund account,
 * members, memo and image, with delete, modify and image actions. loadCharge stores the result in
 * the charge field, starts the shared-books and books-type lookups, then calls showCharge; each
 * lookup fills its own views whenever it answers. Events from JZApp.getSettings() can reload or
 * redraw the screen, and a ChargeSelection with position 2 for this charge closes it. Transfer
 * halves (bill id "3" or "4") are paired into fundTransferData, which modify opens. Type-6
 * (shared-books) charges get their edit buttons from ownership and memberRole.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.TextValue;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * When the edit screen returns RESULT_OK under this code, onActivityResult closes this screen.
     */
    private static final int REQUEST_CODE_MODIFY = 0x101;

    /**
     * Null until the first load arrives and replaced on each reload. The event handlers check it
     * for null, but the click handlers assume it is loaded.
     */
    private UserCharge charge;
    /**
     * Set only when showCharge finds the counterpart of a transfer charge. While it is null,
     * modify does nothing for transfers.
     */
    private FundTransferMergeData fundTransferData;

    private View rootView;
    /**
     * A value of -1 means no role has been fetched yet. It is only fetched for type-6 charges
     * written by the current user. updateEditButtons treats 0 as editable and any other value as
     * having left the books.
     */
    private int memberRole = -1;
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Only the id goes into the intent. loadCharge reads it back on every run, so each reload
     * queries the same charge.
     */
    public static Intent createIntent(Context context, @NonNull String chargeId) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    public static Intent getStartIntent(Context context, @NonNull String chargeId) {
        return createIntent(context, chargeId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // This activity handles clicks for all three views, and onClick tells them apart by view
        // id.
        ViewFinder.findViewCached(rootView, R.id.delete).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.modify).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.charge_image).setOnClickListener(this);
        // Loads the charge by id and, once it arrives, fills the screen. It runs again whenever the
        // charge changes.
        loadCharge();
        observeChargeEvents();
    }

    /**
     * A UserEntry with mine set reloads the charge, and a ChargeSelection is passed to
     * onChargeChanged. A TextValue redraws only when its value is null or equals this charge's
     * image URL, so image updates for other charges are ignored. Any other event type does
     * nothing.
     */
    private void observeChargeEvents() {
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof UserEntry) {
                    if (((UserEntry) event).mine) {
                        ChargeDetailActivity.this.loadCharge();
                    }
                } else if (event instanceof ChargeSelection) {
                    onChargeChanged((ChargeSelection) event);
                } else if (event instanceof TextValue) {
                    // TextValue events that arrive before the first load are dropped, because
                    // showCharge reads the charge field.
                    if (charge != null) {
                        TextValue textValue = (TextValue) event;
                        if (textValue.value == null || textValue.value.equals(charge.getImgUrl())) {
							showCharge();
                        }
                    }
                }
            }
        }));
    }

    private void loadCharge() {
        // An empty result and an error both log the id and close the screen, so nothing is ever
        // drawn without a charge.
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        addDisposable(DaoManager2.getInstance().getLedgerDao().getChargeById(getApplicationContext(), chargeId)
                .compose(JZApp.<OptionalValue<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<UserCharge>>() {
                    @Override
                    public void accept(OptionalValue<UserCharge> userChargeOptionalValue) {
                        // getOrNull turns an absent row into null, which the next check treats as
                        // not found.
                        charge = userChargeOptionalValue.getOrNull();
                        if (charge == null) {
                            new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId);
                            finish();
                        } else {
                            // Both lookups start before showCharge and run independently.
                            // updateEditButtons can therefore run from showCharge first and again
                            // once memberRole arrives.
                            loadShareBooksInfo();
                            loadBooksType();
                            showCharge();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId, throwable);
                        finish();
                    }
                }));
    }

	private void loadBooksType(){
		// Only non-shared charges (type other than 6) whose bill id has at least four characters
		// look up their books type. Bill id "3", for example, is skipped and its row is left as it
		// is. An absent books type hides the whole books-type row.
		if (charge.getType() != 6 && charge.getBillId().length() >= 4) {
			addDisposable(DaoManager2.getInstance().getBooksTypeDao().queryBooksTypeById(getApplicationContext(), charge.getBooksId())
					.compose(JZApp.<OptionalValue<BooksType>>getSingleTransformer())
					.subscribe(new Consumer<OptionalValue<BooksType>>() {
						@Override
						public void accept(OptionalValue<BooksType> books) throws Exception {
							if (!books.isPresent()) {
								ViewFinder.findViewCached(rootView, R.id.ll_books_type).setVisibility(View.GONE);
							} else {
								TextView books_type = (TextView) ViewFinder.findViewCached(rootView, R.id.books_type);
								books_type.setText(books.get().getName());
							}
						}
					})
			);
		}
	}

    private void loadShareBooksInfo() {
        // Only type-6 charges reach this. Three queries fill the shared books' name, the writer's
        // display name and, for the user's own charges, the member role.
        if (charge != null && charge.getType() == 6) {
            addDisposable(DaoManager2.getInstance().getShareBooksDao().getChargeShareBooks(this, charge.getChargeId())
                    .compose(JZApp.<ShareBooks>getSingleTransformer()).subscribe(new Consumer<ShareBooks>() {
                        @Override
                        public void accept(ShareBooks shareBooks) {
                            // A null result is only logged, and the books name is not changed.
                            if (shareBooks == null) {
                                logger.d("getChargeShareBooks, ShareBooks get null!");
                            } else {
                                TextView books_type = (TextView) ViewFinder.findViewCached(rootView, R.id.books_type);
												// The shared books' name is shown with a suffix that
												// marks it as shared.
												books_type.setText(shareBooks.getName() + "(共享账本)");
                            }
                        }
                    }));

            addDisposable(DaoManager2.getInstance().getShareBooksFriendsMarkDao().getChargeMemberName(this, JZApp.loadCurrentUser().getUserId(), charge.getUser().getUserId(), charge.getTypeId())
                    .compose(JZApp.<String>getSingleTransformer()).subscribe(new Consumer<String>() {
                        public void accept(String charge2Writer) {
                            TextView member = (TextView) ViewFinder.findViewCached(rootView, R.id.member);
                            // This writer name and the "我" text from showCharge both write into
                            // the member view, so whichever sets it last is what shows.
                            member.setText(charge2Writer);
                        }
                    }));

            // The role is fetched only for the current user's own charges. For anyone else's
            // charge, updateEditButtons hides the buttons whatever memberRole holds.
            if (charge.getUser().getUserId().equals(JZApp.loadCurrentUser().getUserId())) {
                addDisposable(DaoManager2.getInstance().getShareBooksMemberDao().getMemberState(this, charge.getBooksId(), charge.getUser().getUserId())
                        .compose(JZApp.<Integer>getSingleTransformer()).subscribe(new Consumer<Integer>() {
                            public void accept(Integer role) {
                                memberRole = role;
                                updateEditButtons();
                            }
                        }));
            }
        }
    }

    private void updateEditButtons() {
        // The order of checks matters. Someone else's charge shows the no-modify tip first. An own
        // charge with role -1 hides both buttons and the tip until the role arrives. A nonzero
        // role shows the exit tip. Only role 0 shows modify and delete.
        if (charge.getType() == 6) {
            TextView modify = (TextView) ViewFinder.findViewCached(rootView, R.id.modify);
            View delete = ViewFinder.findViewCached(rootView, R.id.delete);
            TextView statusTip = (TextView) ViewFinder.findViewCached(rootView, R.id.status_tip);
            if (!TextUtils.equals(charge.getUser().getUserId(), JZApp.loadCurrentUser().getUserId())) { /* 不允许编辑别人的流水 */
                delete.setVisibility(View.GONE);
                modify.setVisibility(View.GONE);
                statusTip.setVisibility(View.VISIBLE);
                statusTip.setText(R.string.tipNoModifyOthersCharge);
            } else if (memberRole == -1) {
                modify.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                statusTip.setVisibility(View.GONE);
            } else if (memberRole != 0) {
                delete.setVisibility(View.GONE);
                modify.setVisibility(View.GONE);
                statusTip.setVisibility(View.VISIBLE);
                statusTip.setText(R.string.tipNoModifyExitCharge);
            } else {
                modify.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                statusTip.setVisibility(View.GONE);
            }
        }
    }

    private void showCharge() {
        // The field is copied into a local so the transfer lookup's callbacks and the rest of this
        // pass use the charge as it was when drawing began, even if a reload replaces the field.
        final UserCharge charge = this.charge;
        final JZImageView typeIcon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.type_icon);
        final TextView typeName = (TextView) ViewFinder.findViewCached(rootView, R.id.type_name);
        final TextView money = (TextView) ViewFinder.findViewCached(rootView, R.id.money);
        final TextView time = (TextView) ViewFinder.findViewCached(rootView, R.id.time);
        final TextView detailTime = (TextView) ViewFinder.findViewCached(rootView, R.id.detail_time);
        final TextView fundType = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_type);
        final TextView memberView = (TextView) ViewFinder.findViewCached(rootView, R.id.member);
        final View memoContainer = ViewFinder.findViewCached(rootView, R.id.memo_container);
        final TextView memo = (TextView) ViewFinder.findViewCached(rootView, R.id.memo);
        final ImageView chargeImage = (ImageView) ViewFinder.findViewCached(rootView, R.id.charge_image);

        // Type 6 marks a shared-books charge. It changes the fund row, the member text and the
        // button setup below.
        boolean charge2Book = this.charge.getType() == 6;

        UserBillType billType = charge.getUserBillType();
        if (billType != null) {
            typeIcon.setImageName(billType.getIcon(), billType.getColor());
        }

        final String billId = charge.getBillId();
        // Bill ids "3" and "4" are the two halves of a transfer. If the fetched counterpart has
        // bill id "3" it becomes the target and this charge the source; otherwise this charge is
        // the target. For example, with this charge "4" and its pair "3", the name reads this
        // account, then 转至, then the pair's account. If no counterpart is found, the name and
        // fundTransferData stay as they were.
        if ("3".equals(billId) || "4".equals(billId)) {
            addDisposable(DaoManager2.getInstance().getLedgerDao()
                    .getTransferCharge(asContext(), charge.getChargeId())
                    .compose(JZApp.<OptionalValue<UserCharge>>getSingleTransformer())
                    .map(new Function<OptionalValue<UserCharge>, OptionalValue<FundTransferMergeData>>() {
                        @Override
                        public OptionalValue<FundTransferMergeData> apply(OptionalValue<UserCharge> pairCharge) {
                            if (!pairCharge.isPresent()) {
                                return OptionalValue.empty();
                            } else {
                                UserCharge pair = pairCharge.get();
                                FundTransferMergeData mergeData = new FundTransferMergeData();
                                if (pair.getBillId().equals("3")) {
                                    mergeData.setTargetCharge(pair);
                                    mergeData.setSourceCharge(charge);
                                } else {
                                    mergeData.setTargetCharge(charge);
                                    mergeData.setSourceCharge(pair);
                                }
                                return OptionalValue.of(mergeData);
                            }
                        }
                    })
                    .subscribe(new Consumer<OptionalValue<FundTransferMergeData>>() {
                        @Override
                        public void accept(OptionalValue<FundTransferMergeData> mergeData) throws Exception {
                            if (mergeData.isPresent()) {
                                FundTransferMergeData value = mergeData.get();
                                String accInOut = value.getSourceCharge().getFundAccount().getAccountName() + "转至"
                                        + value.getTargetCharge().getFundAccount().getAccountName();
                                typeName.setText(accInOut);
                                fundTransferData = value;
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure the name keeps its earlier text and fundTransferData
                            // stays null, so modify does nothing for this transfer.
                            showToastDebounced(throwable.getMessage());
                            logger.d("find pair fund transform UserCharge failed!", throwable);
                        }
                    }));
        } else {
            // A charge with no bill type clears the name; the icon was left unchanged above.
            typeName.setText(billType == null ? null : billType.getName());
        }

        // The amount always shows two decimals, so 12.5 becomes 12.50 and 3 becomes 3.00.
        money.setText(new DecimalFormat("0.00").format(charge.getMoney()));
        time.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(charge.getDate()));
        detailTime.setText(charge.getDetailTime());

        // A shared-books charge written by someone else hides the fund row. Every other charge
        // shows its account name, which requires getFundAccount to be non-null.
        if (charge2Book && !JZApp.loadCurrentUser().getUserId().equals(this.charge.getUser().getUserId())) {
            ViewFinder.findViewCached(rootView, R.id.fund_type_container).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(rootView, R.id.fund_type_container).setVisibility(View.VISIBLE);
            fundType.setText(charge.getFundAccount().getAccountName());
        }

        // Special-type charges hide the member row altogether.
        if (charge.isSpecialTypeCharge()) {
            ViewFinder.findViewCached(rootView, R.id.member_container).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(rootView, R.id.member_container).setVisibility(View.VISIBLE);
            StringBuilder members = new StringBuilder();
            // A shared-books charge adds "我" only when the current user wrote it; otherwise the
            // builder stays empty. An ordinary charge with no member charges also shows "我". With
            // members, the names are joined by commas, and the trailing comma is removed, so
            // members A and B give "A,B".
            if (charge2Book) {
                if (JZApp.loadCurrentUser().getUserId().equals(this.charge.getUser().getUserId())) {
                    members.append("我");
                }
            } else if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
                members.append("我");
            } else {
                for (MemberCharge member : charge.getMemberCharges()) {
                    members.append(member.getMember().getName()).append(",");
                }
                members.deleteCharAt(members.length() - 1);
            }
            // An empty builder leaves whatever the member view already holds, such as the writer
            // name from loadShareBooksInfo.
            if (members.length() > 0) {
                memberView.setText(members);
            }
        }

        if (TextUtils.isEmpty(charge.getMemo())) {
            memoContainer.setVisibility(View.GONE);
        } else {
            memoContainer.setVisibility(View.VISIBLE);
            memo.setText(charge.getMemo());
        }

        if (TextUtils.isEmpty(charge.getImgUrl())) {
            chargeImage.setVisibility(View.GONE);
        } else {
            chargeImage.setVisibility(View.VISIBLE);
            //取图片加载缩略图，需要获得measure,在onMeasure之前无measure，故需要设置如下一个监听器
            chargeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so later layout passes do not start
                    // another image load.
                    chargeImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    loadChargeImage();
                }
            });
        }
        // A special charge with bill id "1" or "2" can only be deleted, and its books-type row is
        // hidden. A special transfer ("3" or "4") closes this screen. Shared-books charges defer
        // to updateEditButtons, and every other charge shows both buttons.
        if (charge.isSpecialTypeCharge() && ("1".equals(billId) || "2".equals(billId))) {
            ViewFinder.findViewCached(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.modify).setVisibility(View.GONE);
			ViewFinder.findViewCached(rootView, R.id.ll_books_type).setVisibility(View.GONE);
        } else if (charge.isSpecialTypeCharge() && ("3".equals(billId) || "4".equals(billId))) {
            finish();
        } else if (charge2Book) {
            updateEditButtons();
        } else {
            ViewFinder.findViewCached(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.modify).setVisibility(View.VISIBLE);
        }

    }

    private void loadChargeImage() {
        final ImageView chargeImage = (ImageView) ViewFinder.findViewCached(rootView, R.id.charge_image);
        final Context context = getApplicationContext();
        // The measured size is only valid after layout, which is why showCharge calls this method
        // from a layout listener. Both bitmaps are scaled to this size.
        final int width = chargeImage.getMeasuredWidth();
        final int height = chargeImage.getMeasuredHeight();
        //异步加载图片
        addDisposable(Observable.create(new ObservableOnSubscribe<OptionalValue<Bitmap>>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<OptionalValue<Bitmap>> emitter) {
                // Picasso's get() loads synchronously inside the Observable. The thumbnail is
                // emitted first, and a failure to load it is skipped. The full image follows and
                // replaces it, then the stream completes. A failure on the full image ends the
                // stream with an error, which is only logged.
                PicassoTransformations.ScaleTransformation scaleTransformation = new PicassoTransformations.ScaleTransformation(width, height);
                try {
                    Uri thumbUri = ImageUtils.getImageUri(context, charge.getImgThumbUrl());
                    emitter.onNext(OptionalValue.ofNullable(Picasso.with(context).load(thumbUri).transform(scaleTransformation).get()));
                } catch (IOException ignored) {
                }
                try {
                    Uri contentUri = ImageUtils.getImageUri(context, charge.getImgUrl());
                    emitter.onNext(OptionalValue.ofNullable(Picasso.with(context).load(contentUri).transform(scaleTransformation).get()));
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.getObservableTransformer()).subscribe(new Consumer<OptionalValue<Bitmap>>() {
            @Override
            public void accept(OptionalValue<Bitmap> optionalBitmap) throws Exception {
                if (optionalBitmap.isPresent()) {
                    chargeImage.setImageBitmap(optionalBitmap.get());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load charge image failed!", throwable);
            }
        }));
    }

    private void onChargeChanged(ChargeSelection selection) {
        // Selections for other charges, or ones that arrive before the first load, are ignored.
        // Position 2 is what deleteCharge posts after a successful delete, so it closes the
        // screen; any other position reloads the charge.
        if (charge != null && selection.charge != null && selection.charge.getChargeId().equals(charge.getChargeId())) {
            if (selection.position == 2) {
                finish();
            } else {
                loadCharge();
            }
        }
    }

    private void confirmDelete() {
        // Deletion runs only from the positive button; the negative button just dismisses the
        // dialog.
        new CommonAlertDialog(this)
                .setMessage("是否确定要删除该项记录？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCharge();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deleteCharge() {
        // A result above zero shows a toast, posts a ChargeSelection with position 2 so other
        // listeners learn of the deletion, and closes the screen. Zero or an error only shows a
        // failure toast.
        addDisposable(DaoManager2.getInstance().getLedgerDao().deleteChargeById(getApplicationContext(), charge.getChargeId())
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer deleted) {
                        if (deleted > 0) {
                            showToastDebounced("已删除");
                            JZApp.getSettings().post(new ChargeSelection(charge, 2));
                            finish();
                        } else {
                            showToastDebounced("删除失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("删除失败！");
                    }
                }));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.modify:
                // Transfers open the transfer detail using the pair built in showCharge, and do
                // nothing until it exists. Special-type charges only log. Every other charge opens
                // the edit screen for a result.
                if ("3".equals(charge.getBillId()) || "4".equals(charge.getBillId())) {
                    if (fundTransferData != null) {
                        startActivity(FundTransferDetailActivity.newIntent(asContext(), fundTransferData));
                    }
                } else {
                    if (charge.isSpecialTypeCharge()) {
                        logger.d("open special userCharge detail!");
                    } else {
                        startActivityForResult(AddRecordActivity.newIntentForCharge(this, charge.getChargeId()), REQUEST_CODE_MODIFY);
                    }
                }
                break;
            case R.id.charge_image:
                // The image view is only visible when the charge has an image URL, so this runs
                // only for charges that have one.
                startActivity(ChargeImageActivity.createIntent(this, charge.getChargeId()));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edit results are handled here without calling super. RESULT_OK closes this screen; any
        // other result keeps it open.
        if (requestCode == REQUEST_CODE_MODIFY) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
