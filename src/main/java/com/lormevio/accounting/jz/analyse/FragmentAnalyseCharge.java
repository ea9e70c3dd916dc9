/*
 * Drives a card-swiping screen where each charge in a date range is sorted into one of three
 * organize types, or reviewed read-only once sorting can no longer be changed. Charges are loaded
 * into the card adapter, and each swipe result updates the per-type tallies in counts, saves the
 * new type to storage, and refreshes the progress and per-type texts. When no unsorted card
 * remains, the finish page replaces the pager and, in modify mode, the user message screen is
 * opened. The list is reloaded after an account book change event or a successful return from a
 * per-type charge list.
 */
package com.lormevio.accounting.jz.analyse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCardAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.ToastUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.AnalyseCardPager;

import java.util.List;
import java.util.Locale;

public class FragmentAnalyseCharge extends BaseFragment implements View.OnClickListener {

    /**
     * Request code used by openChargeList, so onActivityResult reloads only for results from that
     * list.
     */
    private static final int REQUEST_CODE_CHARGE_LIST = 0x33;

    /**
     * Tally of charges per organize type, indexed by the type itself: index 0 counts
     * still-unsorted cards and 1 to 3 count each sorted type. It is replaced as a whole on every
     * load and adjusted by one on each confirm or dismiss. An organize type outside 0..3 would
     * overflow this array.
     */
    private int[] counts = new int[4];

    private ChargeCardAdapter cardAdapter;
    /**
     * Chooses between sorting mode (swipe callbacks, back button and progress shown) and read-only
     * mode (finish hint shown, no callbacks); read from the fragment arguments.
     */
    private boolean canModify;
    private String activityName;
    private String startDate;
    private String endDate;
    private String activityId;
    private View rootView;

    /**
     * Packs all values into the argument bundle so onCreateView can read them back; onCreateView
     * throws if the fragment is created without arguments.
     */
    public static FragmentAnalyseCharge newInstance(String activityName, String startDate, String endDate, String activityId, boolean canModify) {
        FragmentAnalyseCharge fragmentAnalyseWithdraw = new FragmentAnalyseCharge();
        Bundle arguments = new Bundle();
        arguments.putString("activityName", activityName);
        arguments.putString("startDate", startDate);
        arguments.putString("endDate", endDate);
        arguments.putBoolean("canModify", canModify);
        arguments.putString("activityId", activityId);
        fragmentAnalyseWithdraw.setArguments(arguments);
        return fragmentAnalyseWithdraw;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view must be inflated before initViews and loadCharges, since both look up
        // child views from it.
        rootView = inflater.inflate(R.layout.fragment_analyse_charge, container, false);
        if (getArguments() == null)
            throw new RuntimeException("no arg found!, please use getInstance() method to create fragment");
        activityName = getArguments().getString("activityName");
        startDate = getArguments().getString("startDate");
        endDate = getArguments().getString("endDate");
        activityId = getArguments().getString("activityId");
        // canModify defaults to false, so a bundle without this key opens read-only.
        canModify = getArguments().getBoolean("canModify", false);
        initViews();
        loadCharges();
        // Reloads the whole list whenever an account book change event arrives, so counts and
        // cards follow the new data; the subscription is handed to addDisposable.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountBookChangedEvent)
                    loadCharges();
            }
        }));
        return rootView;
    }

    private void initViews() {
        ImageView withdrawView = ViewFinder.find(rootView, R.id.analyse_withdraw_icon);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // Builds an oval background in code rather than from a resource, colored from the skin's
        // secondary text color.
        drawable.setColor(getResources().getColor(R.color.skin_color_text_second));
        withdrawView.setBackgroundDrawable(drawable);

        AnalyseCardPager pager = ViewFinder.find(rootView, R.id.analyse_card_pager);
        cardAdapter = new ChargeCardAdapter(getContext());
        pager.setAdapter(cardAdapter);

        TextView finishedHint = ViewFinder.find(rootView, R.id.finish_hint);

        // In read-only mode the ok view has its listener cleared, so tapping it no longer reaches
        // showFinishPage.
        if (canModify) {
            finishedHint.setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.analyse_ok_view).setOnClickListener(this);
        } else {
            finishedHint.setVisibility(View.VISIBLE);
            finishedHint.setText("整理结果已提交，无法再修改哦");

            ViewFinder.find(rootView, R.id.analyse_ok_view).setOnClickListener(null);
        }

        TextView analyseProgress = ViewFinder.find(rootView, R.id.analyse_progress);
        if (!canModify) {
            analyseProgress.setVisibility(View.GONE);
        }

        if (canModify) {
            // Swipe callbacks are installed only in sorting mode, so in read-only mode swipes
            // never change counts or stored types.
            pager.setCallBack(new AnalyseCardPager.CardCallback() {

                @Override
                public void onCardRestore(@AnalyseCardPager.CardPosition int position, AnalyseCardPager.AnalyseCard card) {
                    // The pager reports a side position; toOrganizeType maps it to the type that
                    // the adapter restores the card under.
                    int organizeType = toOrganizeType(position);
                    cardAdapter.restoreCard(card, organizeType);
                }

                @Override
                public void onCardSelected(AnalyseCardPager.AnalyseCard card, int position) {
                    cardAdapter.bindCard(card, position);
                }

                @Override
                public void onCardConfirmed(@AnalyseCardPager.CardPosition int position, int cardId) {
                    int organizeType = toOrganizeType(position);
                    // Moves one card from the unsorted tally to the chosen type, then saves the
                    // type on the item and in storage before refreshing the texts.
                    counts[0]--;
                    counts[organizeType]++;
                    ChargeItemData chargeItemData = cardAdapter.getItem(cardId);
                    if (chargeItemData != null) {
                        chargeItemData.setOrganizeType(organizeType);
                        saveOrganizeType(organizeType, chargeItemData.getChargeId());
                    }
                    updateProgress();
                    updateViewState();
                    int cardCount = cardAdapter.getCount();
                    // Confirming the last card opens the finish page; for example with 5 cards,
                    // confirming cardId 4 gives 4 >= 4.
                    if ((cardId) >= (cardCount - 1)) {
                        showFinishPage();
                    }
                }

                @Override
                public void onCardDismissed(@AnalyseCardPager.CardPosition int position, int cardId) {
                    int organizeType = toOrganizeType(position);
                    // Reverses a confirm: the card goes back to the unsorted tally and its stored
                    // type is reset to 0.
                    counts[0]++;
                    counts[organizeType]--;
                    ChargeItemData chargeItemData = cardAdapter.getItem(cardId);
                    if (chargeItemData != null) {
                        chargeItemData.setOrganizeType(0);
                        saveOrganizeType(0, chargeItemData.getChargeId());
                    }
                    updateProgress();
                    updateViewState();
                }
            });
        } else {
            ViewFinder.find(rootView, R.id.analyse_ok_view).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.analyse_withdraw_click).setOnClickListener(this);
        rootView.findViewById(R.id.analyse_kewu_click).setOnClickListener(this);
        rootView.findViewById(R.id.analyse_xindong_click).setOnClickListener(this);
        rootView.findViewById(R.id.analyse_biyao_click).setOnClickListener(this);
    }

    /**
     * Hides the pager and shows the ok view. The user message screen opens only in sorting mode,
     * while the fragment is visible and the activity exists and is not destroyed; a call from
     * loadCharges before the fragment is visible only swaps the views.
     */
    private void showFinishPage() {
        ViewFinder.find(rootView, R.id.analyse_card_pager).setVisibility(View.INVISIBLE);
        ViewFinder.find(rootView, R.id.analyse_ok_view).setVisibility(View.VISIBLE);

        // The cast assumes the host activity is a BaseActivity.
        if (canModify && isVisible() && getActivity() != null) {
            if (!((BaseActivity) getActivity()).isActivityDestroyed()) {
                Intent userMsg = AnalyseUserMsgActivity.createIntent(getActivity(), activityName, startDate, endDate, activityId);
                startActivity(userMsg);
            }
        }
    }

    /**
     * Undoes the previous card by pulling it back from the side its stored type came from. It does
     * nothing in read-only mode or on the first card.
     */
    private void goToPreviousCard() {
        AnalyseCardPager pager = ViewFinder.find(rootView, R.id.analyse_card_pager);
        int preIndex = pager.getCurrentItem();

        if (!canModify || preIndex == 0)
            return;

        // The pager is shown again and the ok view hidden before the switch, so that a withdrawn
        // card is visible even when the finish page was showing.
        pager.setVisibility(View.VISIBLE);
        ViewFinder.find(rootView, R.id.analyse_ok_view).setVisibility(View.GONE);

        ChargeItemData chargeItemData = cardAdapter.getItem(preIndex - 1);
        int cardType = chargeItemData.getOrganizeType();
        // bring the previous card back from the side matching its organize type
        switch (cardType) {
            // A previous card that is still unsorted is not withdrawn, although the view swap
            // above has already happened.
            case 0:
                return;
            case 1:
                pager.withdrawCard(1);
                break;
            case 3:
                pager.withdrawCard(3);
                break;
            // Type 2, or any type other than 0, 1 and 3, withdraws from side 2.
            default:
                pager.withdrawCard(2);
                break;
        }
    }

    /**
     * Fetches the charges for the current user and date range, then rebuilds the cards, the
     * tallies and the pager position from the result; the last argument is passed as the inverse
     * of canModify.
     */
    private void loadCharges() {
        addDisposable(DataManager.getInstance().getChargeItemService().getAnalyseCharges(getContext(), JZApp.getCurrentUserId(), startDate, endDate, !canModify)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onChargesLoaded((List<ChargeItemData>) o);
                    }

                    public void onChargesLoaded(List<ChargeItemData> chargeItemDatas) throws Exception {
                        // Recounts the tallies from scratch and finds the index of the first
                        // unsorted card, so stale counts from earlier swipes are discarded.
                        int[] newCounts = new int[4];

                        int position = -1;
                        for (int i = 0, size = chargeItemDatas.size(); i < size; i++) {
                            int organizeType = chargeItemDatas.get(i).getOrganizeType();
                            newCounts[organizeType]++;
                            if (position == -1 && organizeType == 0) {
                                position = i;
                            }
                        }
                        // With no unsorted card, including an empty list, the position moves past
                        // the end (size) and the finish page is shown; updateViewState then keeps
                        // the pager hidden because the current item is at or beyond the count.
                        if (position == -1) {
                            position = chargeItemDatas.size();
                            showFinishPage();
                        }
                        cardAdapter.setData(chargeItemDatas);
                        AnalyseCardPager pager = ViewFinder.find(rootView, R.id.analyse_card_pager);
                        //如果仍然有需要整理的，则定位到第一条需要整理的账单位置
                        pager.setCurrentItem(position);

                        // The tallies are swapped in only after the adapter and pager are set, so
                        // both refreshes below read the new data.
                        counts = newCounts;
                        updateViewState();
                        updateProgress();
                    }
                }));
    }

    /**
     * Shows the ok view instead of the pager once the current item has moved past the last card.
     * The back button is shown only in sorting mode and from the second card onward.
     */
    private void updateViewState() {
        AnalyseCardPager pager = ViewFinder.find(rootView, R.id.analyse_card_pager);
        View goPre = ViewFinder.find(rootView, R.id.analyse_withdraw_click);
        if (pager.getCurrentItem() >= cardAdapter.getCount()) {
            ViewFinder.find(rootView, R.id.analyse_ok_view).setVisibility(View.VISIBLE);
            pager.setVisibility(View.INVISIBLE);
        } else {
            ViewFinder.find(rootView, R.id.analyse_ok_view).setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
        }

        if (canModify) {
            if (pager.getCurrentItem() < 1) {
                goPre.setVisibility(View.GONE);
            } else {
                goPre.setVisibility(View.VISIBLE);
            }
        } else {
            goPre.setVisibility(View.GONE);
        }
    }

    private void updateProgress() {
        // Progress is the number of sorted cards over the adapter count; for example counts {2, 1,
        // 0, 3} with 6 cards gives 4/6.
        final int progress = counts[3] + counts[2] + counts[1];
        String progressDesc = String.format(Locale.getDefault(), "已梳理账单（%d/%d）", progress, cardAdapter.getCount());
        ((TextView) ViewFinder.find(rootView, R.id.analyse_progress)).setText(progressDesc);

        TextView xindongTextView = ViewFinder.find(rootView, R.id.analyse_xindong_text);
        TextView kewuTextView = ViewFinder.find(rootView, R.id.analyse_kewu_text);
        TextView biyaoTextView = ViewFinder.find(rootView, R.id.analyse_biyao_text);

        int color = getResources().getColor(R.color.skin_color_text_third);
        int xindong = counts[1];
        // Each type label shows the swipe hint while its tally is zero, and otherwise a count with
        // the number colored.
        if (xindong == 0) {
            xindongTextView.setText("上滑为心动消费");
        } else {
            xindongTextView.setText(buildCountText(xindong, "条心动消费", color));
        }
        int kewu = counts[2];
        if (kewu == 0) {
            kewuTextView.setText("左滑为可有可无消费");
        } else {
            kewuTextView.setText(buildCountText(kewu, "条可有可无消费", color));
        }
        int biyao = counts[3];
        if (biyao == 0) {
            biyaoTextView.setText("右滑为必要消费");
        } else {
            biyaoTextView.setText(buildCountText(biyao, "条必要消费", color));
        }
    }

    /**
     * Colors only the leading digits; for count 12 the span covers characters 0 to 2 and the
     * description stays in its normal color.
     */
    private SpannableString buildCountText(int count, String desc, int color) {
        String text = String.valueOf(count);
        SpannableString spannableString = new SpannableString(text + desc);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableString.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @SuppressLint("CheckResult")
    private void saveOrganizeType(int organizeType, String cId) {
        // Writes the type to storage through a subscription that is not kept; a result of 0 is
        // only logged, so the in-memory counts and item keep the new type either way.
        DataManager.getInstance().getUserChargeService().updateOrganizeType(getContext(), cId, organizeType)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveResult((Integer) o);
                    }

                    public void onSaveResult(Integer integer) throws Exception {
                        if (integer == 0)
                            log.d("saveOrganizeType failed!, charge not found or deleted->" + cId);
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // A delayed sync is requested on every stop while sorting is allowed, so swipe results
        // saved locally are sent later.
        if (canModify) {//只有在进行整理的时候才触发同步
            JZApp.doDelaySync();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The three type areas open the list for types 2, 1 and 3 respectively; the ok view
        // reopens the finish page.
        switch (id) {
            case R.id.analyse_withdraw_click:
                goToPreviousCard();
                break;
            case R.id.analyse_ok_view:
                showFinishPage();
                break;
            case R.id.analyse_kewu_click:
                openChargeList(2);
                break;
            case R.id.analyse_xindong_click:
                openChargeList(1);
                break;
            case R.id.analyse_biyao_click:
                openChargeList(3);
                break;
        }
    }

    private void openChargeList(int organizeType) {
        // An empty tally shows a toast instead of opening an empty list.
        if (counts[organizeType] == 0) {
            ToastUtils.makeText(getContext(), "无数据", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent chargeList = AnalyseChargeListActivity.createIntent(getContext(), startDate, endDate, canModify, organizeType);
        startActivityForResult(chargeList, REQUEST_CODE_CHARGE_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result reloads everything, because the list screen may have changed
        // organize types; other results go to the superclass.
        if (requestCode == REQUEST_CODE_CHARGE_LIST && resultCode == Activity.RESULT_OK) {
            loadCharges();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @UserCharge.ORGANIZE_TYPE
    private int toOrganizeType(@AnalyseCardPager.CardPosition int position) {
        int organizeType = 0;
        switch (position) {
            case 1:
                organizeType = 1;
                break;
            case 2:
                organizeType = 2;
                break;
            case 3:
                organizeType = 3;
                break;
        }
        return organizeType;
    }

}
