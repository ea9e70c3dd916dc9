/*
 * Shows one activity's spending analysis. onCreateView requires an activity id argument and binds
 * the current user's header. It then binds the cached result, or, when none is cached yet, fetches
 * it through the network API and binds again once the result arrives. The result is split into
 * three category cards (kewu, xindong, biyao), each with a level label chosen from its share of
 * outgoing money, a rounded percentage, a peer comparison switched by three tabs, and a
 * suggestion. The root view and the fetched result are kept in fields, so a recreated view reuses
 * both without fetching again. Sharing draws parts of the view into a bitmap, stores it as a JPEG
 * in the cache directory and opens the comment-publishing screen with it.
 */
package com.lormevio.accounting.jz.analyse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.AnalyseResult;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.PublishCommentActivity;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.ui.AnalyseCompareProgressView;
import com.lormevio.accounting.ui.AnalyseMoneyProgressView;
import com.lormevio.accounting.ui.AnalyseTypeProgressView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FragmentAnalyseResult extends BaseFragment {
    /**
     * Inflated once and returned again by later onCreateView calls, so bound state and listeners
     * live as long as the fragment.
     */
    private View rootView;
    /**
     * Read again from the arguments on every onCreateView; used for the fetch and passed on when
     * sharing.
     */
    private String activityId;
    /**
     * Null until the first successful fetch; once set, bindResult fills the views directly instead
     * of loading.
     */
    private AnalyseResult analyseResult;

    /**
     * Stores the id under the "activityId" argument key, which onCreateView requires to be present
     * and non-empty.
     */
    public static FragmentAnalyseResult newInstance(String activityId) {
        FragmentAnalyseResult fragment = new FragmentAnalyseResult();
        Bundle args = new Bundle();
        args.putString("activityId", activityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails fast when the argument is missing or empty. A view kept from an earlier call is first
     * detached from its old parent, since Android refuses to add a view that already has one.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() == null || TextUtils.isEmpty((activityId = getArguments().getString("activityId")))) {
            throw new RuntimeException("no arg found!, please use getInstance() method to create fragment");
        }
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_analyse_result, container, false);
        }
        // Both binders run on each view creation; bindResult either binds cached data or starts
        // the load that binds later.
        bindUserInfo();
        bindResult();
        // Replaces any listener set on the reused view by an earlier onCreateView call.
        ViewFinder.findView(rootView, R.id.share_to_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResult();
            }
        });
        return rootView;
    }

    private void bindResult() {
        // loadData calls back into this method after a successful response, so this branch is
        // taken only while the field is still unset.
        if (analyseResult == null) {
            loadData();
            return;
        }
        TextView totalOutMoney = ViewFinder.findView(rootView, R.id.total_out_money);
        TextView totalInMoney = ViewFinder.findView(rootView, R.id.total_in_money);
        TextView totalLeftMoney = ViewFinder.findView(rootView, R.id.total_left_money);
        AnalyseMoneyProgressView totalChart = ViewFinder.findView(rootView, R.id.total_status_chart);
        TextView totalHint1 = ViewFinder.findView(rootView, R.id.type_progress_hint);
        TextView totalHint2 = ViewFinder.findView(rootView, R.id.analyse_record);

        totalOutMoney.setText(AppUtils.formatMoney(analyseResult.getTotalOutMoney()));
        totalInMoney.setText(AppUtils.formatMoney(analyseResult.getTotalInMoney()));
        // The remaining amount is income minus spending and may be negative.
        totalLeftMoney.setText(AppUtils.formatMoney(analyseResult.getTotalInMoney() - analyseResult.getTotalOutMoney()));
        totalChart.setProgress(analyseResult.getRecordRate());
        totalHint1.setText(analyseResult.getProgressHint());
        // Truncates rather than rounds: a record rate of 0.876 shows 87.
        totalHint2.setText(String.valueOf((int) (analyseResult.getRecordRate() * 100)));

        View kewuItem = ViewFinder.findView(rootView, R.id.item_result_kewu);
        View xindongItem = ViewFinder.findView(rootView, R.id.item_result_xindong);
        View biyaoItem = ViewFinder.findView(rootView, R.id.item_result_biyao);
        // The integer selects the style, the label text and the data getters in bindTypeSection: 0
        // is kewu, 1 is xindong, and any other value is biyao.
        bindTypeSection(kewuItem, 0);
        bindTypeSection(xindongItem, 1);
        bindTypeSection(biyaoItem, 2);
    }

    /**
     * Binds one category card: the header toggles the detail panel, the category's share of total
     * outgoing money is computed, and the three peer-comparison tabs are wired. Requires
     * analyseResult to be set.
     */
    private void bindTypeSection(View itemView, int type) {
        Context context = itemView.getContext();
        final View headerContainer = ViewFinder.findView(itemView, R.id.type_item_header_container);
        final View detailContainer = ViewFinder.findView(itemView, R.id.type_item_detail_container);
        final View expandArrow = ViewFinder.findView(itemView, R.id.expand_arrow);
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsed and expanded states are told apart only by the detail panel's
                // visibility; the arrow rotation follows it.
                if (detailContainer.getVisibility() == View.VISIBLE) {
                    detailContainer.setVisibility(View.GONE);
                    expandArrow.animate().rotation(0).start();
                } else {
                    detailContainer.setVisibility(View.VISIBLE);
                    expandArrow.animate().rotation(180).start();
                }
            }
        });
        float percent;
        float reportPercent;
        // Slots hold the peer percentages for same age, same sex and same location, in that order;
        // the three tab listeners read them.
        float[] percentToSameGenSexLoc = new float[3];
        String message;
        String suggest;
        ChartStyle style;
        if (type == 0) {
            style = ChartStyle.createKewuStyle(context);
            message = "可有可无的消费：";
            // With zero total outgoing money, this double division gives NaN or infinity; no
            // threshold comparison then succeeds, so the last level label is shown.
            percent = (float) (analyseResult.getKewuMoney() / analyseResult.getTotalOutMoney());
            reportPercent = roundPercent(percent);
            percentToSameGenSexLoc[0] = analyseResult.getKewuSameAgePercent();
            percentToSameGenSexLoc[1] = analyseResult.getKewuSameSexPercent();
            percentToSameGenSexLoc[2] = analyseResult.getKewuSameLocPercent();
            suggest = analyseResult.getKewuSuggest();
        } else if (type == 1) {
            style = ChartStyle.createXindongStyle(context);
            message = "心动消费：";
            percent =  (float) (analyseResult.getXindongMoney() / analyseResult.getTotalOutMoney());
            reportPercent = roundPercent(percent);
            percentToSameGenSexLoc[0] = analyseResult.getXindongSameAgePercent();
            percentToSameGenSexLoc[1] = analyseResult.getXindongSameSexPercent();
            percentToSameGenSexLoc[2] = analyseResult.getXindongSameLocPercent();
            suggest = analyseResult.getXindongSuggest();
        } else {
            style = ChartStyle.createBiyaoStyle(context);
            message = "必要消费：";
            float v1 = roundPercent((float) (analyseResult.getKewuMoney() / analyseResult.getTotalOutMoney()));
            float v2 = roundPercent((float) (analyseResult.getXindongMoney() / analyseResult.getTotalOutMoney()));
            // The progress bar uses the exact remainder, while the shown number comes from the
            // rounded shares. Example: kewu and xindong each a third of spending round to 0.33, so
            // 1 - 0.33 - 0.33 rounds to 0.34 and the cards show 33, 33 and 34.
            percent = (float) (1.0 - (analyseResult.getKewuMoney() + analyseResult.getXindongMoney()) / analyseResult.getTotalOutMoney());
            // the displayed share is derived from the rounded values so that the three shares add up to 100%
            reportPercent = roundPercent(1 - v1 - v2);
            percentToSameGenSexLoc[0] = analyseResult.getBiyaoSameAgePercent();
            percentToSameGenSexLoc[1] = analyseResult.getBiyaoSameSexPercent();
            percentToSameGenSexLoc[2] = analyseResult.getBiyaoSameLocPercent();
            suggest = analyseResult.getBiyaoSuggest();
        }
        AnalyseTypeProgressView percentProgress = ViewFinder.findView(itemView, R.id.type_percent_progress);
        final TextView percentLevel = ViewFinder.findView(itemView, R.id.percent_level);
        TextView percentDesc = ViewFinder.findView(itemView, R.id.percent_desc);
        TextView percentVal = ViewFinder.findView(itemView, R.id.percent_val);
        View analysePercentPgHint = ViewFinder.findView(itemView, R.id.analyse_biyao_pg_hint);

        final AnalyseCompareProgressView compareProgress = ViewFinder.findView(itemView, R.id.compare_percent_progress);
        final TextView compareAge = ViewFinder.findView(itemView, R.id.compare_to_same_age);
        final TextView compareSex = ViewFinder.findView(itemView, R.id.compare_to_same_sex);
        final TextView compareLoc = ViewFinder.findView(itemView, R.id.compare_to_same_loc);
        final View compareArrow = ViewFinder.findView(itemView, R.id.compare_arrow);

        // Anonymous listeners may capture only final locals, so the array is bound to a final
        // name; all three listeners share this one array.
        final float[] percentToSameGenSexLocFinal = percentToSameGenSexLoc;
        TextView suggestMessage = ViewFinder.findView(itemView, R.id.suggest_message);

        TextView analysePercentHint = ViewFinder.findView(itemView, R.id.analyse_percent_hint);
        // Only the biyao card shows the extra hint view and right-aligns the progress view's first
        // text.
        if (type == 2) {
            analysePercentHint.setText("百分比");
            analysePercentPgHint.setVisibility(View.VISIBLE);
            percentProgress.setFirstTextGravityRight(true);
        } else {
            analysePercentHint.setText("占比");
            analysePercentPgHint.setVisibility(View.GONE);
            percentProgress.setFirstTextGravityRight(false);
        }
        // On each bind, a fresh shape with 4dp corners in the style's color becomes the level
        // label's background.
        GradientDrawable levelBg = new GradientDrawable();
        levelBg.setCornerRadius(AppUtils.dpToPx(context, 4));
        levelBg.setColor(style.backgroundColor);
        percentLevel.setBackgroundDrawable(levelBg);
        percentDesc.setText(message);
        // For a percent of at least 0, findLevelIndex never returns 0, so subtracting one maps
        // onto the three labels. With {0, 0.2, 0.7, 1.0}, a share of 0.5 stops at 0.7 (index 2)
        // and gets the second label; 0.1 gets the first; 0.9 or 1.0 gets the third.
        percentLevel.setText(style.levelLabels[findLevelIndex(percent, style.thresholds) - 1]);
        // Truncates the already rounded value, so 0.34 shows 34%.
        percentVal.setText((int) (reportPercent * 100) + "%");
        percentProgress.setProgress(percent);
        // All three styles supply four thresholds and four gradient colors, but only three faces
        // and three labels.
        percentProgress.setProgressStyle(style.thresholds, style.gradientColors, style.faceIcons, style.levelLabels);

        final int textPrimaryColor = context.getResources().getColor(R.color.skin_color_text_primary);
        final int textSecondColor = context.getResources().getColor(R.color.skin_color_text_second);
        // Each tab slides the arrow to its own x position, shows its percentage as a rounded whole
        // number, highlights itself and dims the other two.
        compareAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compareArrow.animate().x(compareAge.getX()).start();
                // Adding 0.5 before the int cast rounds: 0.876 becomes 88.
                String msg = String.format(Locale.getDefault(), "超过%d%%的同龄人", (int) (percentToSameGenSexLocFinal[0] * 100 + 0.5f));
                compareProgress.setProgress(percentToSameGenSexLocFinal[0], msg);
                compareAge.setTextColor(textPrimaryColor);
                compareSex.setTextColor(textSecondColor);
                compareLoc.setTextColor(textSecondColor);
            }
        });
        compareSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compareArrow.animate().x(compareSex.getX()).start();
                String msg = String.format(Locale.getDefault(), "超过%d%%的同性别人", (int) (percentToSameGenSexLocFinal[1] * 100 + 0.5f));
                compareProgress.setProgress(percentToSameGenSexLocFinal[1], msg);
                compareAge.setTextColor(textSecondColor);
                compareSex.setTextColor(textPrimaryColor);
                compareLoc.setTextColor(textSecondColor);
            }
        });
        compareLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compareArrow.animate().x(compareLoc.getX()).start();
                String msg = String.format(Locale.getDefault(), "超过%d%%的同地区人", (int) (percentToSameGenSexLocFinal[2] * 100 + 0.5f));
                compareProgress.setProgress(percentToSameGenSexLocFinal[2], msg);
                compareAge.setTextColor(textSecondColor);
                compareSex.setTextColor(textSecondColor);
                compareLoc.setTextColor(textPrimaryColor);
            }
        });
        // Selects the same-age tab at the start, so the comparison bar and its text are filled on
        // bind.
        compareAge.performClick();
        suggestMessage.setText(suggest);
    }

    /**
     * Returns the index of the first threshold above the given percent, or the last index if none is.
     */
    private int findLevelIndex(float percent, float[] thresholds) {
        // Example: with thresholds {0, 0.2, 0.7, 1.0}, a percent of 0.25 returns 2. A percent not
        // below any threshold, such as 1.0 or NaN, falls through to the last index.
        for (int i = 0; i < thresholds.length; i++) {
            float threshold = thresholds[i];
            if (percent < threshold) {
                return i;
            }
        }
        // Returns 3 for a four-entry array, which the caller reduces to the last label.
        return thresholds.length - 1;
    }

    /**
     * Visual settings for one category card. The three factories share the same thresholds and
     * differ only in colors, face drawables and label texts.
     */
    private static class ChartStyle {
        /**
         * Ascending share boundaries; the progress view and findLevelIndex read the same array.
         */
        float[] thresholds;
        int[] gradientColors;
        String[] levelLabels;
        Drawable[] faceIcons;
        int backgroundColor;

        static ChartStyle createKewuStyle(Context context) {
            ChartStyle style = new ChartStyle();
            style.backgroundColor = 0xffffa51d;
            style.thresholds = new float[]{0.0f, 0.2f, 0.7f, 1.0f};
            int color1 = 0xffffe956;
            int color2 = 0xffff9900;
            // The two inner colors are blended between the end colors, using the second and third
            // thresholds as ratios, so each color lines up with its threshold.
            style.gradientColors = new int[]{
                    color1,
                    AppUtils.blendColor(color1, color2, style.thresholds[1]),
                    AppUtils.blendColor(color1, color2, style.thresholds[2]),
                    color2
            };
            // Drawables are loaded from resources on every factory call, one per label.
            style.faceIcons = new Drawable[]{
                    context.getResources().getDrawable(R.drawable.ic_face_kewu1),
                    context.getResources().getDrawable(R.drawable.ic_face_kewu2),
                    context.getResources().getDrawable(R.drawable.ic_face_kewu3)};
            style.levelLabels = new String[]{
                    "注意",
                    "警惕",
                    "高度警惕"
            };
            return style;
        }

        static ChartStyle createXindongStyle(Context context) {
            ChartStyle style = new ChartStyle();
            style.backgroundColor = 0xffff4c5e;
            style.thresholds = new float[]{0.0f, 0.2f, 0.7f, 1.0f};
            int color1 = 0xffff7583;
            int color2 = 0xffff132a;
            style.gradientColors = new int[]{
                    color1,
                    AppUtils.blendColor(color1, color2, style.thresholds[1]),
                    AppUtils.blendColor(color1, color2, style.thresholds[2]),
                    color2
            };
            style.faceIcons = new Drawable[]{
                    context.getResources().getDrawable(R.drawable.ic_face_xindong1),
                    context.getResources().getDrawable(R.drawable.ic_face_xindong2),
                    context.getResources().getDrawable(R.drawable.ic_face_xindong3)};
            style.levelLabels = new String[]{
                    "不足",
                    "心动",
                    "怦然心动"
            };
            return style;
        }

        static ChartStyle createBiyaoStyle(Context context) {
            ChartStyle style = new ChartStyle();
            style.backgroundColor = 0xff47d9d2;
            style.thresholds = new float[]{0.0f, 0.2f, 0.7f, 1.0f};
            int color1 = 0xff69f3ec;
            int color2 = 0xff00d4e2;
            style.gradientColors = new int[]{
                    color1,
                    AppUtils.blendColor(color1, color2, style.thresholds[1]),
                    AppUtils.blendColor(color1, color2, style.thresholds[2]),
                    color2
            };
            style.faceIcons = new Drawable[]{
                    context.getResources().getDrawable(R.drawable.ic_face_biyao1),
                    context.getResources().getDrawable(R.drawable.ic_face_biyao2),
                    context.getResources().getDrawable(R.drawable.ic_face_biyao3)};
            style.levelLabels = new String[]{
                    "低",
                    "标准",
                    "高"
            };
            return style;
        }
    }

    /**
     * Fills the shared header from the current user. The header's background is a
     * RoundedBackgroundDrawable, which rounds its bottom corners.
     */
    private void bindUserInfo() {
        View shareHeader = ViewFinder.findView(rootView, R.id.share_header);
        shareHeader.setBackgroundDrawable(new RoundedBackgroundDrawable(getResources().getColor(R.color.color_def_bg)));

        User user = JZApp.getCurrentUser();
        JZImageView userImage = ViewFinder.findView(rootView, R.id.user_image);
        // An empty icon shows the default avatar. Otherwise Picasso loads the resolved URL cropped
        // to a circle, showing the default avatar while loading and on error.
        if (TextUtils.isEmpty(user.getIcon())) {
            userImage.setImageResource(R.drawable.ic_touxiang);
        } else {
            String userIconUrl = AppUtils.getImageUrl(user.getIcon());
            Picasso.with(getContext())
                    .load(userIconUrl)
                    .placeholder(R.drawable.ic_touxiang)
                    .error(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .into(userImage);
        }
        String userMobile = user.getMobileNo();
        TextView userName = ViewFinder.findView(rootView, R.id.user_name);
        TextView selfSignature = ViewFinder.findView(rootView, R.id.self_signature);
        TextView accountRank = ViewFinder.findView(rootView, R.id.account_tree_rank);
        String userNameShowed;
        // Unregistered users get a placeholder name and no signature or rank.
        if (!user.isUserRegistered()) {
            userNameShowed = "待君登录";
            selfSignature.setVisibility(View.GONE);
            accountRank.setVisibility(View.GONE);
        } else {
            // Registered users without a real name are shown by their formatted mobile number.
            if (TextUtils.isEmpty(user.getRealName())) {
                userNameShowed = AppUtils.formatMobileNo(userMobile);
            } else {
                userNameShowed = user.getRealName();
            }
            selfSignature.setVisibility(View.VISIBLE);
            // An empty signature falls back to a fixed default text.
            String signatureShowed = TextUtils.isEmpty(user.getUserSignature()) ? "啥也不留" : user.getUserSignature();
            selfSignature.setText(signatureShowed);

            UserExtra userExtra = user.getUserExtra();
            // The rank badge appears only when extra data exists with a nonzero level; for
            // example, level 3 shows "V3".
            if (userExtra != null && userExtra.getUserLevel() != 0) {
                accountRank.setVisibility(View.VISIBLE);
                accountRank.setText("V" + userExtra.getUserLevel());
            } else {
                accountRank.setVisibility(View.GONE);
            }
        }
        userName.setText(userNameShowed);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending avatar load so Picasso does not write into the detached image view;
        // rootView itself is kept for reuse.
        JZImageView userImage = ViewFinder.findView(rootView, R.id.user_image);
        Picasso.with(userImage.getContext()).cancelRequest(userImage);
        super.onDestroyView();
    }

    /**
     * Fills its bounds with a solid color, with arcs drawn at both ends.
     */
    private static class RoundedBackgroundDrawable extends Drawable {
        /**
         * Everything is drawn with this one fill paint; setAlpha and setColorFilter leave it
         * unchanged.
         */
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF arcRect = new RectF();

        RoundedBackgroundDrawable(int bgColor) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(bgColor);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The bounds height h is used as the radius of both end arcs.
            int width = bounds.height();
            // This square is 2h wide and spans from h above the top down to the bottom. The sweep
            // from 90° to 270° therefore fills a half disc of radius h, centred on the top edge h
            // in from the left; inside the bounds only its lower-left quarter appears.
            arcRect.set(bounds.left, bounds.top - width, bounds.left + 2 * width, bounds.bottom);
            canvas.drawArc(arcRect, 90, 180, true, fillPaint);
            arcRect.set(bounds.right - 2 * width, bounds.top - width, bounds.right, bounds.bottom);
            // The mirrored square on the right, with a 0° to 90° sweep, fills the lower-right
            // quarter disc. Example: bounds 0,0 to 600,100 give quarter discs centred at (100,0)
            // and (500,0).
            canvas.drawArc(arcRect, 0, 90, true, fillPaint);
            // Fills the band from x = h to right - h between the arcs; the example bounds give 100
            // to 500.
            canvas.drawRect(width, bounds.top, bounds.right - width, bounds.bottom, fillPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the areas outside the rounded corners stay unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Shows the loading view, requests the result for activityId and hands the subscription to the
     * fragment through addDisposable.
     */
    private void loadData() {
        showLoading();
        addDisposable(JZApp.getJzNetApi()
                .getAnalyseResult(activityId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse<AnalyseResult>>() {
                    @Override
                    public void accept(NetResponse<AnalyseResult> response) throws Exception {
                        hideLoading();
                        // On success the data is cached and bindResult runs again, this time
                        // taking the binding branch. On a failed response a toast shows the code
                        // and description, and the field stays null, so the next view creation
                        // fetches again.
                        if (response.isSuccess()) {
                            analyseResult = response.getData();
                            bindResult();
                        } else {
                            String msg = "读取结果失败！code=" + response.getCode() + ", desc=" + response.getDesc();
                            ToastUtils.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Any error signalled by the stream shows a generic toast, hides the loading
                    // view and is logged.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.makeText(getContext(), "读取结果失败！", Toast.LENGTH_SHORT).show();
                        hideLoading();
                        log.d("loadData failed!", throwable);
                    }
                }));
    }

    /**
     * Renders the share image, stores it and hands it to the publishing screen; any exception
     * along the way is logged and reported with a toast.
     */
    private void shareResult() {
        try {
            Bitmap bitmap = captureShareBitmap();
            // The file name is fixed in the cache directory, so each share overwrites the previous
            // image.
            File shareImg = new File(getContext().getCacheDir(), "analyse_share.jpg");
            FileOutputStream fos = new FileOutputStream(shareImg);
            // Written as JPEG at quality 100; the bitmap is recycled once written, as only the
            // file is used afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
            ArrayList<Uri> imgList = new ArrayList<>(1);
            imgList.add(Uri.fromFile(new File(shareImg.getAbsolutePath())));
            // The publishing screen receives the activity id, a title text, the single image Uri
            // and false.
            startActivity(PublishCommentActivity.createIntent(getContext(), activityId, "发表动态", imgList, false));
        } catch (Exception e) {
            log.d("do share failed!", e);
            ToastUtils.makeText(getContext(), "发布失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the header, the chart, the three type headers and the tail into one bitmap,
     * at least as tall as the screen, with the tail at the bottom.
     */
    Bitmap captureShareBitmap() {
        // Sizes come from getWidth and getHeight, so all these views must already be laid out.
        View shareHeader = ViewFinder.findView(rootView, R.id.share_header);
        View shareTail = ViewFinder.findView(rootView, R.id.share_tail);
        View chartContainer = ViewFinder.findView(rootView, R.id.chart_container);
        View kewuItem = ViewFinder.findView(rootView, R.id.item_result_kewu);
        View xindongItem = ViewFinder.findView(rootView, R.id.item_result_xindong);
        View biyaoItem = ViewFinder.findView(rootView, R.id.item_result_biyao);
        View kewuHeader = ViewFinder.findView(kewuItem, R.id.type_item_header_container);
        View xindongHeader = ViewFinder.findView(xindongItem, R.id.type_item_header_container);
        View biyaoHeader = ViewFinder.findView(biyaoItem, R.id.type_item_header_container);
        // Hides the expand arrows so they do not appear in the image; they are made visible again
        // at the end.
        ViewFinder.findView(kewuItem, R.id.expand_arrow).setAlpha(0);
        ViewFinder.findView(xindongItem, R.id.expand_arrow).setAlpha(0);
        ViewFinder.findView(biyaoItem, R.id.expand_arrow).setAlpha(0);
        int headerHeight = kewuHeader.getHeight();
        int width = kewuHeader.getWidth();
        // The total counts the kewu header height three times. Example: a chart of 800, a header
        // of 200, a tail of 150 and headers of 120 give 1510. On a 1920-pixel screen the bitmap is
        // raised to 1920 and the tail lands at 1770.
        int height = chartContainer.getHeight() + shareHeader.getHeight() + shareTail.getHeight() + 3 * headerHeight;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (height < screenHeight) {
            height = screenHeight;
        }
        // The bitmap width is taken from the kewu header width.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffffffff);
        // Saves the untranslated state so the tail can later be positioned from the bitmap's top.
        canvas.save();
        shareHeader.draw(canvas);
        ViewGroup.MarginLayoutParams chartLp = (ViewGroup.MarginLayoutParams) chartContainer.getLayoutParams();
        // Shifts the chart by its left margin and places it below the header.
        canvas.translate(chartLp.leftMargin, shareHeader.getHeight());
        chartContainer.draw(canvas);

        // Undoes the margin shift and moves below the chart. The headers are drawn in the order
        // xindong, kewu, biyao, each one below the previous.
        canvas.translate(-chartLp.leftMargin, chartContainer.getHeight());
        xindongHeader.draw(canvas);
        canvas.translate(0, xindongHeader.getHeight());
        kewuHeader.draw(canvas);
        canvas.translate(0, kewuHeader.getHeight());
        biyaoHeader.draw(canvas);
        canvas.translate(0, biyaoHeader.getHeight());
        // Back at the origin, so the tail offset is absolute. The tail sits flush with the
        // bitmap's bottom, leaving white space above it when the screen height was used.
        canvas.restore();
        canvas.translate(0, height - shareTail.getHeight());
        shareTail.draw(canvas);
        ViewFinder.findView(kewuItem, R.id.expand_arrow).setAlpha(1);
        ViewFinder.findView(xindongItem, R.id.expand_arrow).setAlpha(1);
        ViewFinder.findView(biyaoItem, R.id.expand_arrow).setAlpha(1);
        return bitmap;
    }

    /**
     * Used by loadData and its callbacks; this and hideLoading toggle the single loading view.
     */
    private void showLoading() {
        ViewFinder.findView(rootView, R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        ViewFinder.findView(rootView, R.id.loading).setVisibility(View.GONE);
    }

    /**
     * 保留两位小数
     */
    private float roundPercent(float percent) {
        // Example: 0.456 gives 45.6 + 0.5 = 46.1, cast to 46 and returned as 0.46. The cast
        // truncates toward zero, so this rounds half up only for non-negative input.
        int percentTmp = (int) (percent * 100 + 0.5f);
        return percentTmp / 100f;
    }
}
