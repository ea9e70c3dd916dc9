/*
 * Topic detail screen. It reads a topic id from the intent, loads the topic, and binds its
 * background, title, content and participant count. It hosts two TopicListFragment tabs (types 1
 * and 2) in a NoScrollViewPager. In onCreate, handleIntent must run before initViews, because
 * setupPager passes topicId into both fragments. Follow state can be toggled from a toolbar button
 * or a floating button, and onOffsetChanged shows only one of them depending on how far the app
 * bar has collapsed. Publishing a comment opens the comment screen for a result. A RefreshEvent on
 * the app event bus reloads the topic.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TabFragmentAdapter;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.TabChangeEvent;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.data.AttentionResult;
import com.lormevio.accounting.data.TopicDetailData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.ScreenUtils;
import com.lormevio.accounting.utils.ToastUtils;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.NoScrollViewPager;
import com.squareup.picasso.Picasso;
import com.youyu.yysharelib.ShareSdk;

import java.lang.reflect.Field;

public class TopicDetailActivity extends BaseActivity implements
        AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener
{

    /**
     * Used both as the request code and as the result code that onActivityResult expects back from
     * the publish screen.
     */
    public static final int REQUEST_PUBLISH = 1000;

    private static final String EXTRA_TOPIC_ID = "topicId";

    public static Intent createIntent(Context context, String topicId) {
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        return intent;
    }

    private String topicId;
    /**
     * Null until the first successful load; showShareDialog checks for it before building a
     * dialog.
     */
    private TopicDetailData.TopicInfo topicInfo;

    private Toolbar toolbar;
    private TextView titleView;
    private TextView detailView;
    private TextView partNumView;

    private JZImageView shareButton;    // 顶部
    private ImageView attentionButton;  // 顶部
    /**
     * Shows the same follow state as attentionButton. onOffsetChanged makes exactly one of the two
     * visible.
     */
    private FloatingActionButton attentionFab;

    private NoScrollViewPager viewPager;

    private ImageView bgImage;

    /**
     * Kept in a field so that onActivityResult can dismiss the dialog after a share result.
     */
    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_topic);

        handleIntent(getIntent());
        initViews();
        loadTopic();
        subscribeEvents();
    }

    /**
     * A null intent leaves topicId null, and that null then reaches the fragments and the network
     * calls.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        topicId = intent.getStringExtra(EXTRA_TOPIC_ID);
    }

    private void initViews() {
        // The status bar is made translucent, so the toolbar is pushed down by the status bar
        // height as a top margin. The cast requires the toolbar's parent to be a FrameLayout.
        ScreenUtils.setTranslucentStatusBar(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        lp.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(lp);

        findViewById(R.id.tv_publish).setOnClickListener(this);

        shareButton = (JZImageView) findViewById(R.id.iv_topic_share);
        shareButton.setOnClickListener(this);

        attentionButton = (ImageView) findViewById(R.id.iv_topic_attention);
        attentionButton.setOnClickListener(this);

        attentionFab = (FloatingActionButton) findViewById(R.id.fab);
        attentionFab.setOnClickListener(this);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        bgImage = (ImageView) findViewById(R.id.iv_topic_bg);

        titleView = (TextView) findViewById(R.id.tv_topic_title);
        detailView = (TextView) findViewById(R.id.tv_topic_detail);
        partNumView = (TextView) findViewById(R.id.tv_part_num);

        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        viewPager.setNoScroll(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager position 0 or 1 is posted as tab 1 or 2, matching the type numbers given
                // to TopicListFragment.newInstance.
                JZApp.getEBus().post(new TabChangeEvent(position + 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setupPager(viewPager);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.addTab(tabLayout.newTab().setText("最热"));
        tabLayout.addTab(tabLayout.newTab().setText("最新"));
        fixTabPadding(tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.tv_publish).setOnClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void fixTabPadding(TabLayout tabLayout){
        try {
            Field fieldTabStrip = tabLayout.getClass().getDeclaredField("mTabStrip");
            fieldTabStrip.setAccessible(true);
            LinearLayout tabStrip = (LinearLayout) fieldTabStrip.get(tabLayout);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                tabView.setPadding(AppUtils.dip2px(this,20),0,AppUtils.dip2px(this,20),0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
                tabView.setLayoutParams(layoutParams);
                tabView.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The fragments are added in tab order, hottest (type 1) then newest (type 2), and both
     * receive the same topicId.
     */
    private void setupPager(NoScrollViewPager viewPager) {
        TabFragmentAdapter pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(TopicListFragment.newInstance(1, topicId), "最热");
        pagerAdapter.addFragment(TopicListFragment.newInstance(2, topicId), "最新");
        viewPager.setAdapter(pagerAdapter);
    }

    private void loadTopic() {
        // With no network, only a toast is shown: no loading dialog opens and no request is made.
        if (!AppUtils.isNetConnected(getContext())) {
            showToast("您的网络未连接，连接后再试^_^");
            return;
        }
        showLoadingDialog();
        addDisposable(JZApp.getJzNetApi().getTopicDetail(topicId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse<TopicDetailData>>() {
                    @Override
                    public void accept(NetResponse<TopicDetailData> topicResponse) throws Exception {
                        // Both the success and error callbacks dismiss the loading dialog. A
                        // response that is not successful leaves topicInfo and the views
                        // unchanged.
                        dismissLoadingDialog();
                        if (topicResponse.isSuccess()){
                            topicInfo = topicResponse.getResult().getTopic();
                            bindTopic(topicInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoadingDialog();
                    }
                })
        );
    }

    @SuppressLint("SetTextI18n")
    private void bindTopic(TopicDetailData.TopicInfo topicInfo) {
        // The background is loaded only when the topic has an image URL; otherwise bgImage keeps
        // what it had.
        if (topicInfo.getImageUrl() != null) {
            Picasso.with(this)
                    .load(topicInfo.getImageUrl())
                    .into(bgImage);
        }

        // Uses the same drawable pairs as toggleAttention, so loading a topic and toggling follow
        // both keep the two buttons consistent.
        if (topicInfo.isAttended()) {
            attentionButton.setImageResource(R.drawable.btn_no_attention);
            attentionFab.setImageResource(R.drawable.ic_no_attention);
        } else {
            attentionButton.setImageResource(R.drawable.btn_attention);
            attentionFab.setImageResource(R.drawable.ic_attention);
        }

        titleView.setText(topicInfo.getTitle());
        detailView.setText(topicInfo.getContent());
        // Turns literal backslash-n sequences in the content into real line breaks.
        detailView.setText(topicInfo.getContent().replace("\\n", "\n"));
        partNumView.setText(topicInfo.getPartNum() + "人参与");
    }

    @Override
    public void onClick(View v) {
        // Every action except share needs a registered user; otherwise the login screen opens and
        // the handler returns without acting.
        switch (v.getId()) {
            case R.id.iv_topic_share:
                showShareDialog();
                break;
            case R.id.iv_topic_attention:
                if (!JZApp.getCurrentUser().isUserRegistered()){
                    startActivity(LoginsActivity.createIntent(this, 0, false));
                    return;
                }
                toggleAttention();
                break;
            case R.id.fab:
                if (!JZApp.getCurrentUser().isUserRegistered()){
                    startActivity(LoginsActivity.createIntent(this, 0, false));
                    return;
                }
                toggleAttention();
                break;
            case R.id.tv_publish:
                if (!JZApp.getCurrentUser().isUserRegistered()){
                    startActivity(LoginsActivity.createIntent(this, 0, false));
                    return;
                }
                startActivityForResult(PublishCommentActivity.createIntent(this, topicId), REQUEST_PUBLISH);
                break;
        }
    }

    /**
     * Both follow buttons are disabled until the request succeeds or fails, which prevents
     * overlapping toggles. The icons follow the server's returned state, not a local flip.
     */
    private void toggleAttention(){
        attentionButton.setClickable(false);
        attentionFab.setClickable(false);
        JZApp.getJzNetApi().attentionTopic(topicId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<NetResponse<AttentionResult>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(NetResponse<AttentionResult> booleanNetResponse) {
                        attentionButton.setClickable(true);
                        attentionFab.setClickable(true);
                        if (booleanNetResponse.isSuccess()) {
                            if (booleanNetResponse.getResult().isAttended()) {
                                attentionButton.setImageResource(R.drawable.btn_no_attention);
                                attentionFab.setImageResource(R.drawable.ic_no_attention);
                                showToast("关注成功");
                            } else {
                                attentionButton.setImageResource(R.drawable.btn_attention);
                                attentionFab.setImageResource(R.drawable.ic_attention);
                                showToast("取消关注");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        attentionButton.setClickable(true);
                        attentionFab.setClickable(true);
                    }
                });
    }

    /**
     * The share report is sent to the server on every tap, even when topicInfo has not loaded and
     * no dialog will open. Its result is only logged.
     */
    private void showShareDialog() {
        addDisposable(JZApp.getJzNetApi().shareTopic(topicId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse>() {
            @Override
            public void accept(NetResponse netResponse) throws Exception {
                if (netResponse.isSuccess()) {
                    Log.i("TopicDetailActivity", netResponse.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("TopicDetailActivity", "share report failed", throwable);
            }
        }));
        // 话题信息尚未加载时无法分享
        if (topicInfo == null) {
            return;
        }
        shareDialog = new ShareDialog(this, topicInfo.getTitle(), topicInfo.getShareDesc(), topicInfo.getShareUrl(), null);
        shareDialog.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the preview screen, this activity stays open after a share result; it only shows
        // a toast and closes the share dialog.
        ShareSdk.handleActivityResult(requestCode, resultCode, data, new ShareSdk.ShareCallback() {
            @Override
            public void onShareResult(int channel, int status) {

                if (status == 0) {
                    ToastUtils.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (status == 2) {
                    ToastUtils.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (status == 1) {
                    ToastUtils.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }

                // shareDialog is null if no dialog has been shown yet, so it is only dismissed
                // when present.
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
            }
        });

        // Both codes must equal 1000. The pager then moves to index 1, the newest tab, so a
        // freshly published comment can be seen.
        if (requestCode == REQUEST_PUBLISH && resultCode == REQUEST_PUBLISH) {
            viewPager.setCurrentItem(1);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean canSwipeBack() {
        return false;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int defaultHeight = 150;
        int statusBarHeight = AppUtils.px2dip(this, ScreenUtils.getStatusBarHeight(this));
        int toolbarOffset = AppUtils.px2dip(this, toolbar.getHeight() / 2);
        defaultHeight = defaultHeight - statusBarHeight - toolbarOffset;

        if (Math.abs(verticalOffset) >= 0 &&
                AppUtils.px2dip(this, Math.abs(verticalOffset)) < defaultHeight) {
            // Below the threshold, the fab follows the scroll upward and drifts left by 45 *
            // offset / threshold pixels, using integer division. For example, an offset of -100
            // with a threshold of 98 gives -4500 / 98 = -45.
            attentionFab.setTranslationY(verticalOffset);
            attentionFab.setTranslationX((45) * verticalOffset / defaultHeight);
        }

        // Runs on every offset change. Past the threshold, the share icon turns grey, the status
        // bar goes dark and the toolbar follow button replaces the fab; below it, everything
        // reverts.
        if (AppUtils.px2dip(this, Math.abs(verticalOffset)) >= defaultHeight) {
            shareButton.setImageColor(ContextCompat.getColor(this, R.color.text_third));
            setDarkStatusBar();
            attentionButton.setVisibility(View.VISIBLE);
            attentionFab.setVisibility(View.GONE);
        } else {
            shareButton.setImageColor(ContextCompat.getColor(this, R.color.white));
            ScreenUtils.setTranslucentStatusBar(this);
            attentionButton.setVisibility(View.GONE);
            attentionFab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only RefreshEvent reloads the topic, and each reload opens the loading dialog again. Other
     * bus events are ignored here.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof RefreshEvent) {
                    loadTopic();
                }
            }
        }));
    }
}
