/*
 * Hosts the home screen: a four-tab ViewPager plus a left drawer that lists personal and shared
 * account books, the income/expense totals and an optional banner. onCreate must run initViews
 * first, because nearly every later step reads the pager, the drawer or the two AccountBookAdapter
 * fields it creates. Data then arrives through Rx chains (books, totals, banner) whose results are
 * pushed into those adapters and views on the main thread. Other screens talk back through the
 * JZApp.getSettings() event stream handled in subscribeEvents, and through onActivityResult. A
 * small set of preference keys throttles the login, praise and invitation prompts.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subscribers.DisposableSubscriber;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.adapter.BookItemAnimator;
import com.lormevio.accounting.adapter.CustomBgAdapter;
import com.lormevio.accounting.adapter.FragmentTabPagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.model.BannerRefreshEvent;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.LoadingStartEvent;
import com.lormevio.accounting.model.Marker;
import com.lormevio.accounting.model.ModeHolder;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.UserItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.BannersData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.service.CheckTinkerPatchService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.MessageCache;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.youyu.yystat.StatHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for AddBookTypeActivity (0x10 = 16); onActivityResult reads the created or
     * edited book from the paramBookType extra.
     */
    private static final int requestAddBook = 0x10;
    /**
     * Request code for SyncLoadingActivity (0x12 = 18); an OK result shows the wait dialog and
     * posts LoadingStartEvent.
     */
    private static final int requestSyncLoading = 0x12;
    private static final String paramBookType = "PARAM_BOOK_TYPE";
    private static final int defaultCode = 0;
    /**
     * Window for the double-back-to-exit check in onBackPressed.
     */
    private static final int backPressIntervalMs = 1500;
    /**
     * Name of the banner cache file under getFilesDir(); readCachedBanner reads it and cacheBanner
     * overwrites it.
     */
    private static final String bannerCacheFile = "jz_banner.json";

    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private RecyclerView accountBooksList;
    private RecyclerView shareBooksList;
    private TextView manageButton;
    private PopupWindow popupWindow;

    /**
     * Root of the tab bar; applyTabSkin and updateTabColors look up the four icon/text pairs under
     * it through ViewFinder.
     */
    private View pagerTitles;
    /**
     * Kept so applyTabSkin can remove the previous listener before adding a new one; without it
     * every skin change would stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Cached so showImageSelector adds the horizontal spacing only once, however many times the
     * selector is shown.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    private CustomBgAdapter bgAdapter;
    private CustomSkinBgHelper bgHelper;
    private AccountBookAdapter bookAdapter;
    private AccountBookAdapter shareBookAdapter;
    private FragmentTabPagerAdapter pagerAdapter;
    /**
     * Latest banner payload, null until a cached or network response with data arrives.
     */
    private BannersData bannerData;
    private CommonAlertDialog waitDialog;
    /**
     * Drawer banner entry taken from bannerData; null means there is nothing to restore in
     * resetBookManager and nothing to open on click.
     */
    private BannersData.BooksBanner bannerInfo;
    /**
     * Set when the user taps close or when no banner can be shown, so later mode changes never
     * bring the banner back.
     */
    private boolean bannerClosed = false;
    /**
     * Time of the previous back press that showed the exit toast, compared against
     * backPressIntervalMs.
     */
    private long lastBackPressTime;

    /**
     * Returns the latest banner data. It is set before BannerRefreshEvent is posted, so a listener
     * calling this on that event sees the new value.
     */
    public BannersData getBannerData() {
        return bannerData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come first: handleIntent, loadBooks, loadTotals and the banner code all dereference
        // views and adapters that initViews assigns.
        initViews();
        checkLoginHint();
        DownloadService.startUpdateCheck(this);
        startService(new Intent(this, CheckTinkerPatchService.class));
        SignatureService.startSignature(this);
        // Only on recreation, where the pager may come back on a different page than the one
        // initViews coloured.
        if (savedInstanceState != null) {
            // Posted rather than run inline so the tab colours are read after the restored view
            // state, including the pager's current item, has been applied.
            JZApp.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTabColors();
                }
            });
        }
        loadBooks();
        loadTotals();
        loadBannerData();
        registerBus();
        checkPraisePrompt();
        subscribeEvents();
        // A null bundle means a fresh start rather than a recreation; only then may the invitation
        // popup appear.
        final boolean isFirstLaunch = savedInstanceState == null;
        // Runs two seconds later on the network scheduler, so this startup work does not compete
        // with the first layout.
        addDisposable(Observable.timer(2L, TimeUnit.SECONDS, JZApp.getNetworkScheduler())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o_) throws Exception {
                        Long timer = (Long) o_;
                        SignatureService.startSignature(JZApp.getAppContext());
                        SkinHelper.autoCheckAndUpdateDownloadedSkins();
                        if (isFirstLaunch) {
                            // The popup touches views and windows, so it is sent back to the UI
                            // thread from the scheduler thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInvitationPopup();
                                }
                            });
                        }
                    }
                }));
        // Applies any tab or selector request carried by the launching intent; onNewIntent repeats
        // this for later intents.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Reads the "fragment" extra as the class name of the tab to show. AccountFragment selects
     * page 0 and FundFragment page 2; any other value, or a missing extra, leaves the pager
     * unchanged. applyTabSkin is called again because setCurrentItem without smooth scroll does
     * not run the scroll-driven colour blending.
     */
    private void handleIntent(Intent intent) {
        String value = intent.getStringExtra("fragment");
        if (!TextUtils.isEmpty(value)) {
            if (value.equals(AccountFragment.class.getName())) {
                viewPager.setCurrentItem(0, false);
                applyTabSkin();
                // The boolean extra keyed by LoginsActivity's class name marks a return from
                // login; then the sync loading screen opens only if SyncService reports a syncing
                // user id, and the background selector is not touched.
                if (intent.getBooleanExtra(LoginsActivity.class.getName(), false))
                {
                    if (!TextUtils.isEmpty(SyncService.getSyncingUserId()))
                        startActivityForResult(new Intent(this, SyncLoadingActivity.class), requestSyncLoading);
                } else {
                    showImageSelector(intent);
                }
            } else if (value.equals(FundFragment.class.getName())) {
                viewPager.setCurrentItem(2, false);
                applyTabSkin();
            }
        }
    }

    /**
     * Shows or hides the custom-background strip. A null intent or a missing "show_image_selector"
     * extra hides it. When shown, the RecyclerView, decoration, helper and adapter are built once
     * and reused; later calls only refresh the selection and the two text-colour dots.
     */
    private void showImageSelector(Intent intent) {
        boolean showImageSelector = intent == null ? false : intent.getBooleanExtra("show_image_selector", false);
        final View imgContainer = findViewById(R.id.image_container);
        if (showImageSelector) {
            imgContainer.setVisibility(View.VISIBLE);
            RecyclerView selector = (RecyclerView) ViewFinder.findViewCached(imgContainer, R.id.image_selector);
            selector.setHasFixedSize(true);
            selector.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            selector.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // 6 dp of space is added left and right of every thumbnail, with none above or below.
            final int margin = Utility2.dpToPx(this, 6f);
            if (itemDecoration == null) {
                itemDecoration = new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.left = margin;
                        outRect.top = 0;
                        outRect.right = margin;
                        outRect.bottom = 0;
                    }
                };
                selector.addItemDecoration(itemDecoration);
            }
            if (bgHelper == null) bgHelper = new CustomSkinBgHelper(this);
            // A new adapter works out its own selection; a reused one is re-synced here, because
            // the skin may have changed while the strip was hidden.
            if (bgAdapter == null) bgAdapter = new CustomBgAdapter(this, bgHelper);
            else {
                if (CustomSkinBgHelper.isDefaultSkin(SkinManager.getInstance().getSkinPackageName())) {
                    bgAdapter.setSelectedIndex(bgAdapter.findSelectedIndex(this));
                } else {
                    // -1 clears the selection: with a non-default skin package active, none of the
                    // custom backgrounds is current.
                    bgAdapter.setSelectedIndex(-1);
                }
            }
            selector.setAdapter(bgAdapter);
            updateTextColorDots();
            final ImageView textLight = (ImageView) findViewById(R.id.text_color_light);
            final ImageView textDark = (ImageView) findViewById(R.id.text_color_dark);
            textLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no saved custom background URI yet, choosing light text also applies a
                    // bundled image and selects it; mode 0 goes with light text here and 1 with
                    // dark.
                    String lastUri = Utility2.getString(asContext(), "SP_CUSTOM_BG_URI");
                    if (TextUtils.isEmpty(lastUri)) {
                        Uri selectedUri = CustomSkinBgHelper.getResourceUri(asContext(), R.drawable.custombg_morenbig_three);
                        bgHelper.changeToCustomBackground(selectedUri, 0);
                        bgAdapter.selectUri(selectedUri);
                    } else {
                        // A null URI keeps the existing background and changes only the text mode;
                        // the saved URI is selected again if the adapter has lost its selection.
                        bgHelper.changeToCustomBackground(null, 0);
                        if (bgAdapter.getSelectedIndex() == -1) {
                            String uri = Utility2.getString(asContext(), "SP_CUSTOM_BG_URI");
                            if (!TextUtils.isEmpty(uri)) {
                                bgAdapter.selectUri(Uri.parse(uri));
                            }
                        }
                    }
                }
            });
            textDark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the light dot, but with a different bundled image and mode 1.
                    String lastUri = Utility2.getString(asContext(), "SP_CUSTOM_BG_URI");
                    if (TextUtils.isEmpty(lastUri)) {
                        Uri selectedUri = CustomSkinBgHelper.getResourceUri(asContext(), R.drawable.custombg_morenbig_one);
                        bgHelper.changeToCustomBackground(selectedUri, 1);
                        bgAdapter.selectUri(selectedUri);
                    } else {
                        bgHelper.changeToCustomBackground(null, 1);
                        if (bgAdapter.getSelectedIndex() == -1) {
                            String uri = Utility2.getString(asContext(), "SP_CUSTOM_BG_URI");
                            if (!TextUtils.isEmpty(uri)) {
                                bgAdapter.selectUri(Uri.parse(uri));
                            }
                        }
                    }
                }
            });
        } else {
            imgContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Marks which text-colour dot is active from the skin package name. The package ending in
     * skinDark marks the light-text dot and the one ending in skinLight marks the dark-text dot;
     * any other skin leaves both unselected.
     */
    public void updateTextColorDots() {
        final ImageView textLight = (ImageView) findViewById(R.id.text_color_light);
        final ImageView textDark = (ImageView) findViewById(R.id.text_color_dark);
        String name = SkinManager.getInstance().getSkinPackageName();
        if ("com.lormevio.jz.skinDark".equals(name)) {
            textLight.setImageResource(R.drawable.bg_dot_text_light_sel);
            textDark.setImageResource(R.drawable.bg_dot_text_dark_nor);
        } else if ("com.lormevio.jz.skinLight".equals(name)) {
            textLight.setImageResource(R.drawable.bg_dot_text_light_nor);
            textDark.setImageResource(R.drawable.bg_dot_text_dark_sel);
        } else {
            textLight.setImageResource(R.drawable.bg_dot_text_light_nor);
            textDark.setImageResource(R.drawable.bg_dot_text_dark_nor);
        }
    }

    /**
     * Concatenates the cached banner with the network one, so the subscriber runs up to twice:
     * first with the file contents for a fast display, then with the fresh response. Neither
     * source signals an error, because both fall back to a response built with the no-arg
     * constructor, so the network step always runs after the cache step.
     */
    private void loadBannerData() {
        Single.concat(readCachedBanner(), fetchBannerFromNet())
                .compose(JZApp.getFlowableIoTransformer())
                .subscribe(new Consumer<ApiResponse<BannersData>>() {
                    @Override
                    public void accept(ApiResponse<BannersData> bannersDataApiResponse) throws Exception {
                        // Fallback responses and responses without a payload stop here, leaving
                        // any banner from the earlier emission in place.
                        if (bannersDataApiResponse == null || bannersDataApiResponse.getData() == null)
                            return;
                        bannerData = bannersDataApiResponse.getData();
                        if (bannerData != null) {
                            JZApp.getSettings().post(new BannerRefreshEvent());
                            bannerInfo = bannerData.getBooksBanner();
                        }
                        // The banner is shown only with a non-empty image and a hide flag other
                        // than "0"; otherwise its frame is hidden and bannerClosed is set so later
                        // mode changes do not reveal it.
                        if (bannerInfo != null && !TextUtils.isEmpty(bannerInfo.getImage()) && !"0".equals(bannerInfo.getHide())) {
                            showBannerImage(bannerInfo);
                        } else {
                            ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                            bannerClosed = true;
                        }
                    }
                });
    }

    /**
     * Downloads the bitmap synchronously with Picasso inside a Single and sizes the ImageView to
     * the bitmap's aspect ratio once the view has a measured width. A download failure is logged
     * and the banner frame is hidden.
     */
    private void showBannerImage(final BannersData.BooksBanner banner) {
        addDisposable(Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> e) throws Exception {
                try {
                    // get() blocks; the call is run through JZApp.getSingleTransformer(), which
                    // these chains use to keep blocking work off the UI thread.
                    e.onSuccess(Picasso
                            .with(getApplicationContext())
                            .load(banner.getImage())
                            .get());
                } catch (IOException ex) {
                    e.onError(ex);
                }
            }
        }).compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o_) throws Exception {
                        final Bitmap bitmap = (Bitmap) o_;
                        ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
                        final ImageView imageView = (ImageView) findViewById(R.id.main_iv_banner);
                        if (imageView != null) {
                            // The frame has only just been made visible, so the width is not
                            // measured yet; waiting for the next layout pass provides it.
                            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removed at once so resizing the view, which triggers another
                                    // layout, does not call this again.
                                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                    // Height keeps the bitmap's aspect ratio at the view's width.
                                    // For example, a 750x150 bitmap in a 1080 px wide view gives
                                    // 150 * 1080 / 750 = 216 px.
                                    params.height = (int) ((float) bitmap.getHeight() * imageView.getMeasuredWidth() / bitmap.getWidth());
                                    // A banner taller than 60 dp would cover the last rows of the
                                    // book grid, so the grid gets a matching bottom padding and
                                    // can scroll them clear.
                                    if (params.height > Utility2.dpToPx(MainActivity.this, 60f)) {
                                        RecyclerView.LayoutManager layoutManager = accountBooksList.getLayoutManager();
                                        accountBooksList.setPadding(0, layoutManager.getPaddingTop(), 0, params.height);
                                    }
                                    imageView.setLayoutParams(params);
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("show main banner image failed!", throwable);
                        ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                })
        );
    }

    /**
     * Never signals an error: a missing file, a read or parse failure, or a null parse result all
     * emit an empty ApiResponse, so the concatenated stream in loadBannerData moves on to the
     * network call.
     */
    private Single<ApiResponse<BannersData>> readCachedBanner() {
        return Single.create(new SingleOnSubscribe<ApiResponse<BannersData>>() {
            @Override
            public void subscribe(SingleEmitter<ApiResponse<BannersData>> e) throws Exception {
                FileReader reader = null;
                try {
                    File file = new File(getFilesDir(), bannerCacheFile);
                    if (file.exists() && file.isFile()) {
                        // The TypeToken subclass keeps the generic type ApiResponse<BannersData>
                        // so Gson can rebuild the nested payload.
                        Type type = new TypeToken<ApiResponse<BannersData>>() {
                        }.getType();
                        reader = new FileReader(file);
                        ApiResponse<BannersData> cached = new Gson().fromJson(reader, type);
                        e.onSuccess(cached != null ? cached : new ApiResponse<BannersData>());
                    } else {
                        e.onSuccess(new ApiResponse<BannersData>());
                    }
                } catch (Exception ex) {
                    logger.d("read cached banner failed!", ex);
                    e.onSuccess(new ApiResponse<BannersData>());
                } finally {
                    // Closes the reader on every path; it is still null when the file does not
                    // exist.
                    Utility2.closeQuietly(reader);
                }
            }
        });
    }

    /**
     * Serialises the whole response to the cache file with Gson, replacing the previous contents.
     * Failures are only logged, so a broken cache never interrupts the network result.
     */
    private void cacheBanner(ApiResponse<BannersData> response) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(getFilesDir(), bannerCacheFile));
            try {
                Type type = new TypeToken<ApiResponse<BannersData>>() {
                }.getType();
                new Gson().toJson(response, type, writer);
            } catch (Exception e) {
                logger.d("cacheBanner failed !", e);
            }
        } catch (Exception e) {
            logger.d("cacheBanner failed !", e);
        } finally {
            Utility2.closeQuietly(writer);
        }
    }

    /**
     * Wraps the banner API call. A successful response is cached and all its images are prefetched
     * into Picasso's cache, so later loads can be served from there. Any error is logged and
     * replaced by an empty response, so this Single always succeeds.
     */
    private Single<ApiResponse<BannersData>> fetchBannerFromNet() {
        return JZApp.getApiService().getBanners()
                .doOnSuccess(new Consumer<ApiResponse<BannersData>>() {
                    @Override
                    public void accept(ApiResponse<BannersData> response) throws Exception {
                        // Failed responses are neither cached nor prefetched, so the last good
                        // cache file survives.
                        if (response != null && response.isSuccess()) {
                            cacheBanner(response);
                            BannersData data = response.getData();
                            if (data.getBooksBanner() != null) {
                                Picasso.with(JZApp.getAppContext())
                                        .load(Uri.decode(Utility2.toApiUrl(data.getBooksBanner().getImage())))
                                        .fetch();
                            }
                            if (data.getLoopBanners().size() > 0) {
                                for (BannersData.LoopBanner banner : data.getLoopBanners()) {
                                    if (!TextUtils.isEmpty(banner.getImage())) {
                                        Picasso.with(JZApp.getAppContext())
                                                .load(Uri.decode(Utility2.toApiUrl(banner.getImage())))
                                                .fetch();
                                    }
                                }
                            }
                            if (data.getPinnedBanners().size() > 0) {
                                for (BannersData.PinnedBanner banner : data.getPinnedBanners()) {
                                    if (!TextUtils.isEmpty(banner.getSimg())) {
                                        Picasso.with(JZApp.getAppContext())
                                                .load(Uri.decode(Utility2.toApiUrl(banner.getSimg())))
                                                .fetch();
                                    }
                                }
                            }
                        }
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("readBannerFromNet failed" + throwable.getMessage());
                    }
                }).onErrorResumeNext(Single.create(new SingleOnSubscribe<ApiResponse<BannersData>>() {
                    @Override
                    public void subscribe(SingleEmitter<ApiResponse<BannersData>> e) throws Exception {
                        e.onSuccess(new ApiResponse<BannersData>());
                    }
                }));
    }

    /**
     * Loads the message list: offline it is read from MessageCache's stored copy, online it is
     * refreshed.
     */
    private void registerBus() {
        MessageCache cache = MessageCache.getInstance();
        if (!Utility2.isNetworkAvailable(this)) {
            cache.loadCachedMessages(this);
        } else {
            cache.refreshMessages(this);
        }
    }

    /**
     * Single dispatcher for events posted to the JZApp.getSettings() stream, tied to the activity
     * through addDisposable. Each event type is matched with instanceof; an unknown type is
     * ignored.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof BooksChangedEvent) {
                            BooksChangedEvent booksEvent = (BooksChangedEvent) event;
                            handleBookAction(booksEvent);
                        } else if (event instanceof Marker) {
                            // A Marker event only opens the book drawer.
                            drawerLayout.openDrawer(Gravity.START);
                        } else if (event instanceof UserEntry) {
                            UserEntry entry = (UserEntry) event;
                            // Only events flagged mine trigger a reload. Any sync wait dialog is
                            // dismissed first, and waitDialog is cleared so a later event does not
                            // dismiss it twice.
                            if (entry.mine) {
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.dismiss();
                                }
                                waitDialog = null;
                                loadBooks();
                                loadTotals();
                            }
                        } else if (event instanceof UserItem) {
                            UserItem item = (UserItem) event;
                            // Only the current user's item with position -5555 leads here: sync
                            // stops, a toast says the account info has expired, and the phone
                            // login opens pre-filled with the stored mobile number.
                            if (item.mine && item.position == -5555) {
                                SyncService.stopSync(asContext());
                                Toast.makeText(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();
                                startActivity(LoginsActivity.createPhoneIntent(asContext(),
                                        JZApp.loadCurrentUser().getMobileNo(), 0));
                            }
                        } else if (event instanceof ChargeSelection) {
                            loadTotals();
                        } else if (event instanceof ModeHolder) {
                            // Mode 0 starts the gallery flow through the storage permission check;
                            // any other mode only refreshes the text-colour dots.
                            if (((ModeHolder) event).mode == 0) {
                                requestStoragePermission();
                            } else {
                                updateTextColorDots();
                            }
                        } else if (event instanceof TypeLabel) {
                            handleBooksChanged((TypeLabel) event);
                        }
                    }
                }));
    }


    /**
     * TypeLabel carries a books id in label and an action in type. Type 1 reselects the user's
     * default book if the affected book was the current one, leaves edit mode and posts UserEntry
     * so the lists and totals reload; type 0 joins the shared book with that id. Any other type is
     * ignored.
     */
    private void handleBooksChanged(TypeLabel event) {
        String booksId = event.label;
        User currentUser = JZApp.loadCurrentUser();
        if (event.type == 1) {
            if (!TextUtils.isEmpty(booksId)) {
                // The default book is the one whose id equals the user id (deleteBook treats that
                // book as undeletable); if it cannot be found, position 0 is selected.
                if (booksId.equals(currentUser.getUserExtra().getAccountBook().getBooksId())) {
                    if (!bookAdapter.selectBookById(currentUser.getUserId()))
                        bookAdapter.setCurrentBook(0);
                }
                resetBookManager();
            }
            JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
        } else if (event.type == 0) {
            joinShareBook(booksId, currentUser);
        }
    }

    /**
     * Reloads the user's shared books and, if one has the given id, makes it the current book,
     * adds it to the share list and persists the choice. A blank id does nothing. The drawer
     * refresh event and the success dialog are posted even when no book matched.
     */
    private void joinShareBook(final String booksId, User currentUser) {
        if (!TextUtils.isEmpty(booksId)) {
            addDisposable(DaoManager2.getInstance()
                    .getShareBooksDao()
                    .getShareBooks(this, currentUser)
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o_) throws Exception {
                            List<ShareBooks> shareBooks = (List<ShareBooks>) o_;
                            for (ShareBooks book : shareBooks) {
                                if (booksId.equals(book.getBooksId())) {
                                    UserExtra extra = JZApp.loadCurrentUser().getUserExtra();
                                    extra.setAccountBook(book);
                                    // Both adapters are told before current changes, so the old
                                    // current book loses its highlight whichever list it is in.
                                    shareBookAdapter.notifyCurrentChanged();
                                    bookAdapter.notifyCurrentChanged();
                                    shareBookAdapter.addBook(book);
                                    saveAccountBook(extra);
                                    break;
                                }
                            }
                            // Delayed by one second, presumably so the saved change lands before
                            // listeners reload on this event.
                            JZApp.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    JZApp.getSettings().post(new BooksChangedEvent(null, 2, true, true));
                                }
                            }, 1000);
                            showJoinSuccessDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("increase sharebooks failed ", throwable);
                        }
                    })
            );
        }
    }

    /**
     * Rebinds the tab icons and text colours from the active SkinConfig and replaces the pager
     * listener that cross-fades them while swiping. Each icon has two layers: the normal drawable
     * as background and the selected drawable as image. Only the current tab shows the selected
     * layer (image alpha 255, background 0). Missing skin entries fall back to the bundled
     * drawables of the same name.
     */
    private void applyTabSkin() {
        final SkinConfig config = SkinManager.getInstance().getSkinConfig();
        int currTab = viewPager.getCurrentItem();
        JZImageView accountImage = (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.accounting_img);
        Drawable disabledAccountDrawable = config.getDrawable("skin_tab_account_nor");
        Drawable enabledAccountDrawable = config.getDrawable("skin_tab_account_sel");
        accountImage.setBackgroundDrawable(disabledAccountDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_account_nor) :
                disabledAccountDrawable);
        accountImage.setImageDrawable(enabledAccountDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_account_sel) : enabledAccountDrawable);
        JZImageView formImage = (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.forms_img);

        Drawable disabledFormDrawable = config.getDrawable("skin_tab_form_nor");
        Drawable enabledFormDrawable = config.getDrawable("skin_tab_form_sel");
        formImage.setBackgroundDrawable(disabledFormDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_form_nor) :
                disabledFormDrawable);
        formImage.setImageDrawable(enabledFormDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_form_sel) : enabledFormDrawable);

        JZImageView fundImage = (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.fund_img);

        Drawable disabledFundDrawable = config.getDrawable("skin_tab_funds_nor");
        Drawable enabledFundDrawable = config.getDrawable("skin_tab_funds_sel");
        fundImage.setBackgroundDrawable(disabledFundDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_funds_nor) :
                disabledFundDrawable);
        fundImage.setImageDrawable(enabledFundDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_funds_sel) : enabledFundDrawable);

        JZImageView meImage = (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.me_img);

        Drawable disabledMeDrawable = config.getDrawable("skin_tab_mine_nor");
        Drawable enabledMeDrawable = config.getDrawable("skin_tab_mine_sel");
        meImage.setBackgroundDrawable(disabledMeDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_mine_nor) :
                disabledMeDrawable);
        meImage.setImageDrawable(enabledMeDrawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_tab_mine_sel) : enabledMeDrawable);

        // Both arrays follow pager order: account, forms, fund, me. The listener below indexes
        // them by page position.
        final TextView[] textViews = new TextView[]{
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.accounting_text),
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.forms_text),
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.fund_text),
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.me_text)
        };

        final JZImageView[] imageViews = new JZImageView[]{accountImage, formImage, fundImage, meImage};
        final int normalTextColor = config.getColor("skin_color_home_tab_normal");
        final int activeTextColor = config.getColor("skin_color_home_tab_active");
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(i == currTab ? activeTextColor : normalTextColor);
            JZImageView imageView = imageViews[i];
            imageView.getDrawable().setAlpha(i == currTab ? 255 : 0);
            imageView.getBackground().setAlpha(i == currTab ? 0 : 255);
        }
        if (pageChangeListener != null)
            viewPager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerAdapter.notifySelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The last tab has no right neighbour, so nothing is blended there; the adapter's
                // handleScroll is still called.
                if (position < textViews.length - 1) {
                    int next = Utility2.blendColors(activeTextColor, normalTextColor, positionOffset);
                    int curr = Utility2.blendColors(normalTextColor, activeTextColor, positionOffset);
                    textViews[position].setTextColor(next);
                    textViews[position + 1].setTextColor(curr);
                    // Alpha moves linearly with the swipe. At positionOffset 0.25 nextColor is
                    // 191: the current tab's selected layer is at 191 and its normal layer at 64,
                    // while the next tab shows the opposite. The two layers of each icon always
                    // add up to 255.
                    int nextColor = (int) (255f * (1f - positionOffset));
                    imageViews[position].getDrawable().setAlpha(nextColor);
                    imageViews[position].getBackground().setAlpha(255 - nextColor);

                    imageViews[position + 1].getDrawable().setAlpha(255 - nextColor);
                    imageViews[position + 1].getBackground().setAlpha(nextColor);
                }
                pagerAdapter.handleScroll(position, positionOffset);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Posted so the adapter is told about the selected page after the pager has handled its
        // pending changes; notifySelected also runs from onPageSelected on later swipes.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifySelected(currTab);
            }
        });
    }

    /**
     * Builds the pager over the four fragment classes, wires the tab buttons, the drawer and both
     * book grids, and starts with the banner hidden. Other methods assume that every field it
     * assigns is set.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerTitles = findViewById(R.id.pager_titles);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        String[] fragmentNames = new String[]{
                AccountFragment.class.getName(),
                FormsFragment.class.getName(),
                FundFragment.class.getName(),
                MineFragment.class.getName()
        };
        pagerAdapter = new FragmentTabPagerAdapter(this, getSupportFragmentManager(),
                fragmentNames);
        applyCardSkin();
        findViewById(R.id.all_books_type).setOnClickListener(this);
        findViewById(R.id.image_container).setOnClickListener(this);
        findViewById(R.id.accounting_layout).setOnClickListener(this);
        findViewById(R.id.forms_layout).setOnClickListener(this);
        findViewById(R.id.fund_layout).setOnClickListener(this);
        findViewById(R.id.me_layout).setOnClickListener(this);

        manageButton = (TextView) findViewById(R.id.books_manager);
        manageButton.setOnClickListener(this);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all four pages alive, so switching tabs never recreates a fragment.
        viewPager.setOffscreenPageLimit(3);
        applyTabSkin();

        // Passing no toolbar and zero description strings leaves only the drawer listener role;
        // syncState aligns it with the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0, 0);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);
        loadDrawerBg();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Analytics.trackEvent(getApplicationContext(), "main_account_book", "账本首页");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer always leaves edit mode, so the grids never stay in edit mode
                // unseen.
                resetBookManager();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        accountBooksList = (RecyclerView) findViewById(R.id.account_books);
        setupBookList(accountBooksList, false);
        shareBooksList = (RecyclerView) findViewById(R.id.account_books_share);
        setupBookList(shareBooksList, true);
        // Stays hidden until loadBannerData decides there is a banner to show.
        ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
        findViewById(R.id.main_banner_close).setOnClickListener(this);
        findViewById(R.id.main_iv_banner).setOnClickListener(this);
        applyDrawerPadding();
    }

    /**
     * With an external skin, the card colour comes from the skin config; -1 is treated as missing
     * and falls back to card_1. Built-in skins always use the white background colour.
     */
    private void applyCardSkin() {
        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        CardView card = (CardView) findViewById(R.id.card_total);
        if (SkinManager.getInstance().isExternalSkin()) {
            int color = config.getColor("skin_color_bg_fund_account_detail");
            card.setCardBackgroundColor(color == -1 ? ContextCompat.getColor(this, R.color.card_1) : color);
        } else {
            card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.skin_color_bg_white));
        }
        findViewById(R.id.all_books_type).setBackgroundDrawable(Utility2.createCornerRoundRect(this, R.color.skin_color_text_third, Utility2.dpToPx(this, 25f), 19));
    }

    /**
     * Creates a three-column grid with 10 dp of space on every side of each cell and one
     * AccountBookAdapter. isShare decides both which field receives the adapter and which
     * analytics events and edit intents the callbacks use.
     */
    private void setupBookList(RecyclerView list, final boolean isShare) {
        // Nested scrolling is turned off, so the grid does not take part in nested scrolling with
        // its parent.
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setItemAnimator(new BookItemAnimator());
        final int margin = Utility2.dpToPx(this, 10f);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = margin;
                outRect.top = margin;
                outRect.right = margin;
                outRect.bottom = margin;
            }
        });

        AccountBookAdapter adapter = new AccountBookAdapter(list, this, isShare);
        adapter.setListener(new AccountBookAdapter.OnBookActionListener() {
            @Override
            public void onEditBook(AccountBook book) {
                startActivityForResult(AddBookTypeActivity.createIntent(asContext(), book, isShare), requestAddBook);
                // Edit and move leave edit mode straight away; delete keeps it, because a
                // shared-book delete waits for a confirmation dialog.
                resetBookManager();
                if (!isShare) {
                    Analytics.trackEvent(JZApp.getAppContext(), "accountbook_edit", "账本-编辑");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_edit_share_books", "共享记账-账本页-点击编辑账本");
                }
            }

            @Override
            public void onDeleteBook(AccountBook book) {
                confirmDeleteBook(book, isShare);
                if (!isShare) {
                    Analytics.trackEvent(JZApp.getAppContext(), "accountbook_delete", "账本-删除");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_delete_share_books", "共享记账-账本页-删除共享账本");
                }
            }

            @Override
            public void onMoveBook(AccountBook book) {
                startActivity(MigrateBookActivity.createIntent(asContext(), book));
                resetBookManager();
            }
        });
        if (isShare) shareBookAdapter = adapter;
        else bookAdapter = adapter;
        list.setAdapter(isShare ? shareBookAdapter : bookAdapter);
    }

    /**
     * When the status bar is tinted, the drawer draws under it, so the title gets top padding
     * equal to the status bar height; otherwise the padding is cleared.
     */
    private void applyDrawerPadding() {
        View titleLayout = ViewFinder.findViewCached(drawerLayout, R.id.drawer_title);
        if (isStatusBarTinted()) {
            titleLayout.setPadding(0, Utility2.getStatusBarHeight(asContext()), 0, 0);
        } else {
            titleLayout.setPadding(0, 0, 0, 0);
        }
    }

    // Adapter mode 1 is the edit mode, 0 the normal one
    private void handleBookAction(BooksChangedEvent event) {
        // Action 1 reselects the default book. Action 2 closes the drawer unless keepDrawerOpen is
        // set, then posts UserEntry to trigger a reload. Action 3 adds a book. Action 4 copies
        // edit mode from one list to the other. Any other action only closes the drawer, under the
        // same flag.
        switch (event.action) {
            case 1:
                if (!bookAdapter.selectBookById(JZApp.loadCurrentUser().getUserId())) {
                    bookAdapter.setCurrentBook(0);
                }
                break;
            case 2:
                if (!event.keepDrawerOpen && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
                break;
            case 3:
                // Adding a shared book needs a registered user and a choice between creating and
                // joining, so it goes through the dialog instead of AddBookTypeActivity.
                if (event.isShare) {
                    showShareBookDialog();
                    break;
                }
                startActivityForResult(AddBookTypeActivity.createIntent(this, event.isShare), requestAddBook);
                if (bookAdapter.getMode() == 1 || shareBookAdapter.getMode() == 1) {
                    resetBookManager();
                }
                break;
            case 4:
                // Action 4 does nothing unless at least one list is already in edit mode; it then
                // switches the other list, so both grids agree.
                if (bookAdapter.getMode() != 1 && shareBookAdapter.getMode() != 1) {
                    break;
                }
                if (event.isShare) {
                    bookAdapter.setMode(1);
                } else {
                    shareBookAdapter.setMode(1);
                }
                if (!bannerClosed) {
                    ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                }
                manageButton.setText("完成");
                break;
            default:
                if (!event.keepDrawerOpen && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
        }
    }

    /**
     * Unregistered users are sent to phone login. Otherwise a dialog offers creating a shared
     * book, handled as an ordinary add-book request, or joining one through
     * JoinShareBooksActivity.
     */
    private void showShareBookDialog() {
        User user = JZApp.loadCurrentUser();
        if (!user.isUserRegistered()) {
            startActivity(LoginsActivity.createPhoneIntent(this, null, 0));
        } else {
            final Dialog shareBookDialog = new Dialog(this, R.style.dialog2);
            shareBookDialog.setContentView(R.layout.dialog_enter_or_add_share_book);
            shareBookDialog.findViewById(R.id.ll_new_sharebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = AddBookTypeActivity.createIntent(MainActivity.this, true);
                    startActivityForResult(intent, requestAddBook);
                    if (bookAdapter.getMode() == 1 || shareBookAdapter.getMode() == 1) {
                        resetBookManager();
                    }
                    shareBookDialog.dismiss();
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_create_share_book", " 共享记账-选择新建账本");
                }
            });
            shareBookDialog.findViewById(R.id.ll_secret_sharebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(JoinShareBooksActivity.newIntent(asContext()));
                    shareBookDialog.dismiss();
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_join_share_book", " 共享记账-选择暗号加入");
                }
            });
            shareBookDialog.show();
        }
    }

    /**
     * The skin's activity background wins. Otherwise the saved custom background URI is loaded,
     * and the bundled drawable is used only when that load fails. With neither a skin drawable nor
     * a saved URI, the view is left unchanged.
     */
    private void loadDrawerBg() {
        ImageView bgView = (ImageView) ViewFinder.findViewCached(drawerLayout, R.id.drawer_bg);
        Drawable drawable = SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_activity");
        if (drawable == null) {
            String str = Utility2.getString(this, "SP_CUSTOM_BG_URI");
            if (TextUtils.isEmpty(str)) {
                logger.d("set up customBg, but sp not found uri!");
                return;
            } else {
                drawable = CustomSkinBgHelper.loadDrawable(this, Uri.parse(str));
                if (drawable == null) drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
            }
        }
        bgView.setImageDrawable(drawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shared between the gallery branch, which writes the crop output here, and the crop
        // branch, which copies it into app storage.
        final File cropedFile = new File(Environment.getExternalStorageDirectory(), "custombg_croped.jpg");
        if (requestCode == requestAddBook && resultCode == RESULT_OK) {
            final AccountBook book = (AccountBook) data.getParcelableExtra(paramBookType);
            if (book != null) {
                final boolean isShareBook = book instanceof ShareBooks;
                // Operation type 0 marks a newly created book, which becomes the current book and
                // is saved to UserExtra; any other value replaces the edited book in place in its
                // list.
                if (book.getOperationType() == 0) {
                    UserExtra extra = JZApp.loadCurrentUser().getUserExtra();
                    extra.setAccountBook(book);
                    shareBookAdapter.notifyCurrentChanged();
                    bookAdapter.notifyCurrentChanged();
                    // Which list gets the book follows its runtime class: ShareBooks instances go
                    // to the share grid.
                    if (isShareBook) shareBookAdapter.addBook(book);
                    else bookAdapter.addBook(book);
                    saveAccountBook(extra);
                } else {
                    if (isShareBook) shareBookAdapter.replaceBook(book);
                    else bookAdapter.replaceBook(book);
                }
                String bookId = book.getBooksId();
                String userBookId = JZApp.loadCurrentUser().getUserExtra().getAccountBook().getBooksId();
                // Only when the returned book is the current one, the stored current book is
                // refreshed one second later and the drawer refresh event is posted.
                if (bookId.equals(userBookId)) {
                    JZApp.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JZApp.loadCurrentUser().getUserExtra().setAccountBook(book);
                            JZApp.getSettings().post(new BooksChangedEvent(null, 2, isShareBook, true));
                        }
                    }, 1000);
                }
            }
        } else if (requestCode == requestSyncLoading && resultCode == RESULT_OK) {
            showDataLoadingHint();
            JZApp.getSettings().post(new LoadingStartEvent());
        } else if (requestCode == 529 && resultCode == RESULT_OK) {
            ImageUtils.handleGalleryResult(this,requestCode,resultCode,data)
                    .compose(JZApp.getObservableTransformer())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o_)
                                throws Exception {
                            OptionalValue<String> value = (OptionalValue<String>) o_;
                            String path;
                            if (value.isPresent()) {
                                path = value.get();
                            } else {
                                // An absent OptionalValue becomes an empty path, which the isEmpty
                                // check below skips.
                                path = "";
                            }
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                String name = file.getName();
                                if (name.toLowerCase().endsWith("gif")) {
                                    showToastDebounced("背景不能选择gif图片哦");
                                } else {
                                    String albumPath = getExternalCacheDir() + File.separator +
                                            "camera/copyalbumimg.jpg";
                                    Utility2.copyFile(path, albumPath);
                                    int w = getWindow().getDecorView().getWidth();
                                    int h = getWindow().getDecorView().getHeight();
                                    ImageUtils.cropImage(MainActivity.this, ImageUtils.createFileUri(asContext(),
                                            new File(albumPath)), ImageUtils.createFileUri(asContext(), cropedFile), w, h);
                                }
                            }
                        }
                    });
        } else if (requestCode == 530 && resultCode == RESULT_OK) {
            // Copies the cropped image into getFilesDir()/custombg.jpg, refreshes the adapter,
            // selects index 1 and applies the copied file as the background with mode -1. A null
            // result intent only shows a crop-error toast.
            if (data != null) {
                File targetFile = new File(getFilesDir(), "custombg.jpg");
                Utility2.copyFile(cropedFile.getAbsolutePath(), targetFile.getAbsolutePath());
                bgAdapter.refreshCustomBg();
                bgAdapter.setSelectedIndex(1);
                bgHelper.changeToCustomBackground(Uri.fromFile(targetFile), -1);
            } else showToastDebounced("裁剪出错,请重试");
        }
    }

    /**
     * Persists the current-book choice in UserExtra. The result is not observed; the subscription
     * is kept only so it is disposed with the activity.
     */
    private void saveAccountBook(UserExtra extra) {
        addDisposable(DaoManager2.getInstance()
                .getUserExtraService()
                .updateUserExtra(this, extra)
                .compose(JZApp.getSingleTransformer()).subscribe());
    }

    /**
     * On API 23 and above without read permission, asks for read and write storage access under
     * request code 0, first showing the rationale dialog if Android says one is due. With
     * permission already granted, or on older versions, the gallery opens at once.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new CommonAlertDialog(this).setMessage("请授予读取存储卡权限，不然无法读取相册图片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        } else {
            ImageUtils.openGallery(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the storage request above. A grant opens the gallery; a denial runs
        // the check again, which may show the rationale dialog or request again.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtils.openGallery(this);
            } else {
                requestStoragePermission();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Kept in waitDialog so the UserEntry handler in subscribeEvents can close it once the synced
     * user data arrives.
     */
    private void showDataLoadingHint() {
        waitDialog = new CommonAlertDialog(this)
                .setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        waitDialog.show();
    }

    /**
     * A skin switch goes back to tab 0 and re-applies every skinned part of this screen; fragments
     * extending BaseFragment reload through onLazyLoad.
     */
    @Override
    public void onSkinChanged(boolean hasCustomSkin) {
        super.onSkinChanged(hasCustomSkin);
        viewPager.setCurrentItem(0, false);
        updateTabColors();
        loadDrawerBg();
        applyCardSkin();
        applyTabSkin();
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onLazyLoad();
            }
        }
        applyDrawerPadding();
        updateTextColorDots();
    }

    private void emptyHook() {
    }

    /**
     * Sets text colours and icon layer alphas for the current tab without rebinding drawables or
     * the pager listener; the tab buttons call it after a jump without scrolling, which never
     * fires onPageScrolled.
     */
    private void updateTabColors() {
        int currTab = viewPager.getCurrentItem();
        TextView[] textViews = new TextView[]{
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.accounting_text),
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.forms_text),
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.fund_text),
                (TextView) ViewFinder.findViewCached(pagerTitles, R.id.me_text),
        };
        JZImageView[] ivs = new JZImageView[]{
                (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.accounting_img),
                (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.forms_img),
                (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.fund_img),
                (JZImageView) ViewFinder.findViewCached(pagerTitles, R.id.me_img)
        };
        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        int normalTextColor = config.getColor("skin_color_home_tab_normal");
        int activeTextColor = config.getColor("skin_color_home_tab_active");
        for (int i = 0; i < textViews.length; i++) {
            TextView textView = textViews[i];
            JZImageView imageView = ivs[i];
            textView.setTextColor(i == currTab ? activeTextColor : normalTextColor);
            imageView.getDrawable().setAlpha(i == currTab ? 255 : 0);
            imageView.getBackground().setAlpha(i == currTab ? 0 : 255);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels Picasso loads tagged "CustomBgAdapter", the tag this call expects on the
        // selector thumbnail loads.
        Picasso.with(this).cancelTag((Object) "CustomBgAdapter");
        // A PopupWindow still showing when the activity is destroyed would leak its window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_layout:
                Analytics.trackEvent(this, "tab_more", "首页-更多");
                viewPager.setCurrentItem(3, false);
                updateTabColors();
                break;
            case R.id.fund_layout:
                Analytics.trackEvent(this, "tab_fund", "首页-资金");
                viewPager.setCurrentItem(2, false);
                updateTabColors();
                break;
            case R.id.forms_layout:
                Analytics.trackEvent(this, "tab_form", "首页-报表");
                viewPager.setCurrentItem(1, false);
                updateTabColors();
                break;
            case R.id.accounting_layout:
                Analytics.trackEvent(this, "tab_account", "首页-记账");
                viewPager.setCurrentItem(0, false);
                updateTabColors();
                break;
            // Toggles edit mode for both grids together, keyed on the personal grid's mode.
            // Entering edit mode hides a visible banner; resetBookManager brings it back.
            case R.id.books_manager:
                if (bookAdapter.getMode() == 0) {
                    manageButton.setText("完成");
                    bookAdapter.setMode(1);
                    shareBookAdapter.setMode(1);
                    if (!bannerClosed) {
                        ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                    Analytics.trackEvent(JZApp.getAppContext(), "accountbook_manage", "账本-管理");
                } else {
                    resetBookManager();
                }
                break;
            case R.id.all_books_type:
                Analytics.trackEvent(JZApp.getAppContext(), "account_all_booksType", "总账本");
                startActivity(new Intent(this, AllBooksTypeActivity.class));
                break;
            case R.id.main_banner_close:
                bannerClosed = true;
                ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                Analytics.trackEvent(JZApp.getAppContext(), "main_banner_close", "关闭广告");
                break;
            // Opens the banner URL, run through toApiUrl, in WebActivity with an empty title; a
            // tap before bannerInfo is set does nothing.
            case R.id.main_iv_banner:
                if (bannerInfo != null) {
                    Analytics.trackEvent(JZApp.getAppContext(), "main_banner_value", "账本广告", "url", bannerInfo.getUrl());
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("WEBPAGE_URL", Utility2.toApiUrl(bannerInfo.getUrl()));
                    intent.putExtra("WEBPAGE_TITLE", "");
                    startActivity(intent);
                }
                break;
            case R.id.image_container:
                LinearLayout imgContainer = (LinearLayout) findViewById(R.id.image_container);
                if (imgContainer.getVisibility() == View.VISIBLE) {
                    imgContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Leaves edit mode on both grids and shows the banner again only if it was loaded and not
     * closed by the user.
     */
    private void resetBookManager() {
        manageButton.setText("管理");
        if (!bannerClosed && bannerInfo != null) {
            ViewFinder.findViewCached(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
        }
        bookAdapter.setMode(0);
        shareBookAdapter.setMode(0);
    }

    /**
     * Shared books need confirmation through CodeVerifyDialog; personal books are deleted without
     * a prompt.
     */
    private void confirmDeleteBook(final AccountBook book, final boolean isShare) {
        if (isShare) {
            new CodeVerifyDialog(this)
                    .setMessageRes(isShare ? R.string.dialog_delete_share_book : R.string.dialog_delete_personal_book)
                    .setDeleteButton(isShare ? "确认" : "删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteBook(book, isShare);
                        }
                    }).show();
        } else {
            deleteBook(book, isShare);
        }
    }

    /**
     * The book whose id equals the user id is the default daily book and is refused. Shared books
     * are left through ShareBooksMbListActivity.quitShareBooks; personal books go through the
     * books-type DAO.
     */
    private void deleteBook(final AccountBook book, final boolean isShare) {
        final User user = JZApp.loadCurrentUser();
        if (book.getBooksId().equals(user.getUserId())) {
            showToastDebounced("日常账本不可删除");
        } else {
            if (isShare) {
                Analytics.trackEvent(JZApp.getAppContext(), "delete_share_books", "删除共享账本");
                ShareBooksMbListActivity.quitShareBooks(this, book.getBooksId());
            } else {
                addDisposable(DaoManager2.getInstance()
                        .getBooksTypeDao()
                        .deleteBooksType(this, user, (BooksType) book)
                        .compose(JZApp.getSingleTransformer())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o_) throws Exception {
                                Integer result = (Integer) o_;
                                // A result of 0 means the DAO refused the delete, reported to the
                                // user as having to keep at least one book.
                                if (result == 0) {
                                    showToastDebounced("必须至少保留一个账本！");
                                } else {
                                    bookAdapter.removeBook(book);
                                    UserExtra extra = user.getUserExtra();
                                    String currBook = extra.getAccountBook().getBooksId();
                                    // If the deleted book was current, the default book is
                                    // selected again, or position 0 when it is not in the list.
                                    if (currBook.equals(book.getBooksId())) {
                                        if (!bookAdapter.selectBookById(user.getUserId())) {
                                            bookAdapter.setCurrentBook(0);
                                        }
                                    }
                                    showToastDebounced("删除成功！");
                                    JZApp.scheduleSync();
                                    JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
                                    resetBookManager();
                                }
                                // Always true on this personal-book path, so the recycle bin tip
                                // follows the result either way.
                                if (!isShare) {
                                    new RecycleBinTipDialog(asContext(), 1).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToastDebounced("删除账本失败！");
                                logger.d("deleteBooks failed ->", throwable);
                            }
                        }));
            }
        }
    }

    /**
     * If isLoggedIn reports false, the login hint is throttled by the time stored under
     * SP_KEY_LOGIN_HINT_TIME: the first time only stamps it, and later the hint appears once two
     * calendar days have passed. If it reports true, an unregistered user flagged by
     * SP_LAST_LOGOUT sees a one-off notice, and the flag is cleared first so it shows only once.
     */
    private void checkLoginHint() {
        addDisposable(DaoManager2.getInstance().getUserService()
                .isLoggedIn(getApplicationContext())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o_) throws Exception {
                        Boolean isDaily = (Boolean) o_;
                        if (!isDaily) {
                            String hintTime = Utility2.getString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME");
                            if (TextUtils.isEmpty(hintTime)) {
                                Utility2.saveString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME",
                                        String.valueOf(System.currentTimeMillis()));
                            } else {
                                long lastTime = Long.valueOf(hintTime);
                                Calendar calendar = Calendar.getInstance();
                                // Both instants are reduced to midnight before comparing. A hint
                                // stamped Monday 15:00 becomes Monday 00:00, plus two days is
                                // Wednesday 00:00, so the hint shows from Wednesday on.
                                Utility2.clearTime(calendar);
                                long today = calendar.getTimeInMillis();
                                calendar.setTimeInMillis(lastTime);
                                Utility2.clearTime(calendar);
                                calendar.add(Calendar.DAY_OF_MONTH, 2);
                                if (today >= calendar.getTimeInMillis()) {
                                    showLoginHintDialog();
                                }
                            }
                        } else if (!JZApp.loadCurrentUser().isUserRegistered() && Utility2.getBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false)) {
                            Utility2.saveBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false);
                            showKnownHintDialog();
                        }
                    }
                }));
    }

    /**
     * Every button restamps the hint time, so dismissing the dialog in any way restarts the
     * two-day wait. Cancelling by touching outside does not restamp, so the hint can return on the
     * next launch.
     */
    private void showLoginHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        final Context ctxt = this;
        dialog.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginsActivity.createPhoneIntent(ctxt, null, 0));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginsActivity.createPhoneIntent(ctxt, null, 0));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        ((TextView) dialog.findViewById(R.id.hint_msg))
                .setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses the login hint layout with the register button relabelled as an acknowledgement. It
     * does not touch the hint timestamp.
     */
    private void showKnownHintDialog() {
        final Dialog shareBookDialog = new Dialog(this, R.style.dialog2);
        shareBookDialog.setContentView(R.layout.view_login_hint);
        shareBookDialog.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBookDialog.dismiss();
            }
        });
        final Context ctxt = this;
        ((TextView) shareBookDialog.findViewById(R.id.btn_reg)).setText("知道了");
        shareBookDialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginsActivity.createPhoneIntent(ctxt, null, 0));
                shareBookDialog.dismiss();
            }
        });
        shareBookDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBookDialog.dismiss();
            }
        });
        ((TextView) shareBookDialog.findViewById(R.id.hint_msg))
                .setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
        shareBookDialog.setCanceledOnTouchOutside(true);
        shareBookDialog.show();
    }

    private void saveLoginHintTime() {
        Utility2.saveString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME",
                String.valueOf(System.currentTimeMillis()));

    }

    /**
     * Fetches the totals with mode 3 and the current user for the drawer card: index 0 is income
     * and index 1 is expense. A null result is replaced with zeros, so both fields always get a
     * value.
     */
    private void loadTotals() {
        addDisposable(DaoManager2.getInstance().getStatisticsDao().
                getInOutTotal(this, null, 3, JZApp.loadCurrentUser(), null, null)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o_) throws Exception {
                        double[] data = (double[]) o_;
                        if (data == null) data = new double[2];
                        final TextView inTextView = (TextView) ViewFinder.findViewCached(drawerLayout, R.id.total_in);
                        final TextView outTextView = (TextView) ViewFinder.findViewCached(drawerLayout, R.id.total_out);
                        inTextView.setText(Utility2.formatMoney(data[0], false, false));
                        outTextView.setText(Utility2.formatMoney(data[1], false, false));
                    }
                }));
    }

    /**
     * Chains three DAO reads: personal book types, then shared books, then one member count per
     * shared book. The lists are filled as side effects inside the chain, and the adapters are
     * updated once, in onComplete. With no shared books the count step emits nothing and
     * onComplete still runs with an empty map. On error the adapters keep their old contents.
     */
    private void loadBooks() {
        final List<BooksType> booksTypes = new ArrayList<>();
        final List<ShareBooks> shareBooks = new ArrayList<>();
        final Map<ShareBooks, Integer> memberCounts = new HashMap<>();
        // Counts the onNext calls so each member count can be paired with the shared book at the
        // same index.
        final AtomicInteger atomicInteger = new AtomicInteger(0);
        addDisposable((Disposable) DaoManager2.getInstance()
                .getBooksTypeDao()
                .getBooksTypes(this, JZApp.loadCurrentUser())
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o_) throws Exception {
                        List<BooksType> source = (List<BooksType>) o_;
                        return loadShareBooks(source);
                    }

                    public Single<List<ShareBooks>> loadShareBooks(List<BooksType> source) {
                        // The book-type list is captured here because the chain switches to the
                        // shared-book Single and the list would not otherwise reach the
                        // subscriber.
                        booksTypes.addAll(source);
                        return DaoManager2.getInstance()
                                .getShareBooksDao()
                                .getShareBooks(getApplicationContext(), JZApp.loadCurrentUser());
                    }
                }).toFlowable()
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o_) throws Exception {
                        List<ShareBooks> source = (List<ShareBooks>) o_;
                        return collectShareBooks(source);
                    }

                    public Flowable<ShareBooks> collectShareBooks(List<ShareBooks> source) {
                        shareBooks.addAll(source);
                        // Emits each shared book on its own so the next step can start one count
                        // query per book.
                        return Flowable.fromIterable(source);
                    }
                })
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o_) throws Exception {
                        ShareBooks shareBook = (ShareBooks) o_;
                        return loadMemberCount(shareBook);
                    }

                    public Flowable<Integer> loadMemberCount(ShareBooks shareBook) {
                        return DaoManager2.getInstance()
                                .getShareBooksMemberDao()
                                .getShareMemberCount(getApplicationContext(), shareBook.getBooksId())
                                .toFlowable();
                    }
                })
                .subscribeOn(JZApp.getNetworkScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.getNetworkScheduler())
                .subscribeWith(new DisposableSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer count) {
                        // The i-th count received is stored under shareBooks.get(i); for example,
                        // the third count goes to the third shared book loaded.
                        memberCounts.put(shareBooks.get(atomicInteger.getAndAdd(1)), count);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.d("load accountbook failed! ", throwable);
                    }

                    @Override
                    public void onComplete() {
                        bookAdapter.setItems(booksTypes, false);
                        shareBookAdapter.updateBooks(shareBooks, memberCounts, false);
                    }
                })
        );
    }

    /**
     * Shown one second after joining; the dialog width is set to 80% of the display width. The
     * message reads the current shared book's name from UserExtra at show time.
     */
    private void showJoinSuccessDialog() {
        JZApp.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(MainActivity.this, R.style.dialog2);
                dialog.setContentView(R.layout.dialog_event_success);
                final Display d = getWindowManager().getDefaultDisplay();
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = (int) (d.getWidth() * 0.8);
                    window.setAttributes(lp);
                }
                ((TextView) dialog.findViewById(R.id.text)).setText(String.format("你已成功加入共享账本【%s】，" +
                                "今后，将和ta一起，共同记账，祝你们记账愉快～",
                        JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getName()));
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }, 1000);
    }

    /**
     * When the forceUpdate flag is set and the stored minimum version is newer than the hardcoded
     * current version name, shows an update dialog. It cannot be dismissed by touching outside,
     * and any dismissal, through either button, finishes every activity. Returns whether the
     * dialog was shown.
     */
    private boolean checkForceUpdate() {
        boolean isNeedUpdate = false;
        if (Utility2.getBoolean(MainActivity.this, "forceUpdate", false)) {
            String forceUpdateVer = Utility2.getString(getApplicationContext(), "forceUpdateVer");
            String currentVerName = "2.8.2";
            if (!TextUtils.isEmpty(forceUpdateVer) && compareVersion(currentVerName, forceUpdateVer) < 0) {
                isNeedUpdate = true;
                final String updateUrl = Utility2.getString(getApplicationContext(), "forceUpdateUrl");
                String msg = Utility2.getString(getApplicationContext(), "forceUpdateMsg");
                CommonAlertDialog updateDialog = new CommonAlertDialog(MainActivity.this)
                        .setMessage(msg)
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(updateUrl)));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishEveryActivity();
                    }
                });
                updateDialog.show();
            }
        }
        return isNeedUpdate;
    }

    /**
     * Compares dot-separated versions segment by segment, padding the shorter one with "0". For
     * example "2.8.2" against "2.10" gives 8 < 10, so the result is negative, and "2.8" against
     * "2.8.0" gives 0. A segment that is not an integer is compared as a string. The sign follows
     * Integer.compare and String.compareTo.
     */
    static int compareVersion(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForceUpdate();
        // A pending deep link is handled here on every resume and cleared once used, so it is not
        // started twice.
        Uri uri = JZApp.getDeepLinkUri();
        if (uri != null) {
            // Joining a shared book needs an account, so an unregistered user is sent to login
            // with the URI to resume afterwards.
            if (!JZApp.loadCurrentUser().isUserRegistered()
                    && ("/" + JoinShareBooksActivity.class.getCanonicalName()).equals(JZApp.getDeepLinkUri().getPath())) {
                Intent intent = LoginsActivity.createUriIntent(this, uri);
                startActivity(intent);
                JZApp.setDeepLinkUri(null);
            } else {
                Intent intent = Utility2.parseJumpIntent(this, JZApp.getDeepLinkUri());
                // When parseJumpIntent returns null, the URI is not cleared and is looked at again
                // on the next resume.
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.d("can't find activity for Uri->%s", JZApp.getDeepLinkUri());
                    }
                    JZApp.setDeepLinkUri(null);
                }
            }
        }
    }

    /**
     * SP_GOOD_PRISE_LEFT acts as a counter first and a time later. Values 1 to 9 count launches
     * down from the default 9; 0 shows the praise dialog on every launch until a button is chosen;
     * values above 9 are a time in milliseconds, and the dialog shows once it has passed; negative
     * values turn the prompt off.
     */
    private void checkPraisePrompt() {
        long prise = Utility2.getLong(this, "SP_GOOD_PRISE_LEFT", 9);
        if (prise >= 0) {
            if (prise <= 9) {
                if (prise > 0) {
                    Utility2.saveLong(this, "SP_GOOD_PRISE_LEFT", prise - 1);
                } else if (prise == 0) {
                    showGoodPraiseDialog();
                }
            } else if (new Date().getTime() >= prise) {
                showGoodPraiseDialog();
            }
        }
    }

    private void showGoodPraiseDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_good_prise);
        TextView complain = (TextView) dialog.findViewById(R.id.complain);
        TextView next = (TextView) dialog.findViewById(R.id.next);
        GradientDrawable bg = Utility2.createStrokeRoundRect(this, R.color.skin_color_divider, 8, 0.5f);
        complain.setBackgroundDrawable(bg);
        next.setBackgroundDrawable(bg);
        complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(asContext(), SuggestActivity.class));
                dialog.dismiss();
                Utility2.saveLong(asContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Pushes the next prompt 30 days ahead: 30 * 24 * 3600 = 2,592,000 fits in an int,
                // and the 1000L factor makes the product, 2,592,000,000 ms, a long.
                long time = new Date().getTime() + 30 * 24 * 3600 * 1000L;
                Utility2.saveLong(asContext(), "SP_GOOD_PRISE_LEFT", time);
            }
        });
        dialog.findViewById(R.id.good_prise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.geren.jz"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(asContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                    long time = new Date().getTime() + 30 * 24 * 3600 * 1000L;
                    Utility2.saveLong(asContext(), "SP_GOOD_PRISE_LEFT", time);
                }
                dialog.dismiss();
                Utility2.saveLong(asContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        // Cancelling with back or outside touch counts as "later" and also waits 30 days.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                long time = new Date().getTime() + 30 * 24 * 3600 * 1000L;
                Utility2.saveLong(asContext(), "SP_GOOD_PRISE_LEFT", time);
            }
        });
        dialog.show();
    }


    /**
     * Back closes the open drawer first, then hides the background selector, and only then applies
     * the double-press exit. A press at t = 0 shows the toast; another at 1200 ms exits; at 1600
     * ms it only shows the toast again and restarts the window.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            LinearLayout imgContainer = (LinearLayout) findViewById(R.id.image_container);
            if (imgContainer.getVisibility() == View.VISIBLE) {
                imgContainer.setVisibility(View.GONE);
            } else {
                long now = System.currentTimeMillis();
                if (now - lastBackPressTime < backPressIntervalMs) {
                    super.onBackPressed();
                    StatHelper.onAppExit((Context) this);
                } else {
                    showToastDebounced("再按一次退出");
                    lastBackPressTime = now;
                }
            }
        }
    }

    /**
     * Shows a full-screen invitation popup at most once per calendar day, and only when the user
     * has a mobile number, SP_INVITATION_STATE is "1" and a download URL is stored. The show time
     * is saved before the popup appears, so the check on the next day passes even if it is closed
     * at once.
     */
    private void showInvitationPopup() {
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        User user = JZApp.loadCurrentUser();
        String state = Utility2.getString(asContext(), "SP_INVITATION_STATE");
        String time = Utility2.getString(asContext(), "SP_INVITATION_SHOW_TIME");
        final String invitationUrl = Utility2.getString(getApplicationContext(), "SP_INVITATION_URL");
        if (!TextUtils.isEmpty(user.getMobileNo())
                && "1".equals(state)
                && !TextUtils.isEmpty(invitationUrl)) {
            if (!TextUtils.isEmpty(time)) {
                Date lastDate = new Date(Long.valueOf(time));
                Date curDate = new Date();
                int day = Utility2.daysBetweenDayStart(lastDate, curDate);
                // daysBetweenDayStart counts whole days between the two day starts; 0 means it was
                // already shown today.
                if (day < 1) {
                    return;
                }
            }
            Utility2.saveString(getApplicationContext(), "SP_INVITATION_SHOW_TIME", String.valueOf(new Date().getTime()));
            View popupWindowLayout = getLayoutInflater().inflate(R.layout.view_update_later, null);
            popupWindow = new PopupWindow(popupWindowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final ImageView letterIv = (ImageView) popupWindowLayout.findViewById(R.id.letter_content);
            final View closeBtn = popupWindowLayout.findViewById(R.id.latter_state_close_btn);
            final View downloadBtn = popupWindowLayout.findViewById(R.id.latter_state_open_btn);
            // The first button only swaps the image and reveals the download button; the download
            // starts on the second tap.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    letterIv.setImageResource(R.drawable.bg_letter_open);
                    closeBtn.setVisibility(View.GONE);
                    downloadBtn.setVisibility(View.VISIBLE);
                }
            });
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloads into the external cache "apk" folder with a notification and
                    // passes the file to the installer when it is ready; the popup closes right
                    // after the download is queued.
                    DownloadService.DownloadTask task = new DownloadService.DownloadTask(invitationUrl)
                            .setShowNotification(true)
                            .setDestDir(new File(getExternalCacheDir(), "apk"))
                            .setCallback(new DownloadService.FileCallback() {
                                @Override
                                public void onFileReady(File file) {
                                    Utility2.installApk(asContext(), file);
                                }
                            });
                    DownloadService.enqueueDownload(getApplicationContext(), task);
                    showToastDebounced("已开始下载，稍后请点击安装！");
                    popupWindow.dismiss();
                }
            });
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
