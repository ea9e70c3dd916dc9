/*
 * Splash and routing screen at app launch: it chooses a background, records any deep link, starts
 * a sync, and then sends the user to the intro guide, the lock screen, data import or
 * MainActivity. The background is tried in this order: a cached text image, a cached Lottie
 * animation, a cached bitmap, and finally the bundled drawable. Each cached source that fails
 * clears its preference key and retries, so the chain always ends at the bundled image. Navigation
 * runs from a timer posted on a main-thread Handler, which waits until a current user exists. When
 * a user is already loaded at creation, it navigates right away.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.airbnb.lottie.Cancellable;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.net.data.StartupResponse;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.google.gson.Gson;
import com.youyu.yystat.StatHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StartActivity extends BaseActivity {

    /**
     * This is the minimum time the splash stays visible; a longer Lottie animation extends it.
     */
    private static final long SPLASH_DELAY_MS = 2200;
    /**
     * An empty value under this key means the intro guide has not yet been completed.
     */
    public static final String INTRO_VERSION_KEY = "INTRO_VERSION_08";
    private Handler handler = new Handler(Looper.getMainLooper());
    private LottieAnimationView bgView;
    /**
     * This is kept so onDestroy can cancel an animation load that is still running.
     */
    private Cancellable lottieLoader;

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        bgView = (LottieAnimationView) findViewById(R.id.bg_start);
        // With a user already present, no background is loaded and onUserReady(true) navigates at
        // once.
        boolean hasUser = JZApp.getCurrentUser() != null;
        boolean hasIntroduced = false;
        if (!hasUser) {
            hasIntroduced = !TextUtils.isEmpty(Utility2.getString(asContext(), INTRO_VERSION_KEY));
            if (hasIntroduced) {
                loadSplashBackground();
            } else {
                // On a first run without a user, the intro is shown straight away, and the lock
                // state is read from the freshly loaded user.
                final User user = JZApp.loadCurrentUser();
                final UserExtra userExtra = user.getUserExtra();
                boolean gestureLock = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(asContext());
                showIntroGuide(gestureLock);
            }
        }
        Uri uri = getIntent().getData();
        if (uri != null) {
            // A share-book join link is rewritten into an internal jump URI for
            // JoinShareBooksActivity that carries the code as PARAM_CODE. Any other URI is stored
            // unchanged.
            if ("/joinShareBook".equals(uri.getPath())) {
                String code = uri.getQueryParameter("code");
                Map<String, String> extras = new HashMap<>(1);
                extras.put("PARAM_CODE", code);
                uri = Utility2.buildJumpUri(JoinShareBooksActivity.class, extras);
            }
            JZApp.setDeepLinkUri(uri);
        }
        // The sync runs on every launch. Without a user, the screen waits for the
        // UserSelectionState event that the subscription below listens for.
        SyncService.startSync(getApplicationContext(), true, null);
        SkinHelper.updateSkinsOnVersionChange();
        if (hasUser) {
            onUserReady(true);
        } else {
            // onUserReady(false) only navigates when a deep link is pending; otherwise the splash
            // timer handles navigation.
            addDisposable(JZApp.getSettings().observe(UserSelectionState.class).subscribe(new Consumer<UserSelectionState>() {
                @Override
                public void accept(UserSelectionState userSelectionState) {
                    onUserReady(false);
                }
            }));
        }
    }

    /**
     * The start screen loads the user itself: on a first run before the intro, otherwise through
     * SyncService's UserSelectionState.
     */
    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    private void playLottie(LottieComposition composition, ImageAssetDelegate assetDelegate) {
        bgView.setComposition(composition);
        bgView.setImageAssetDelegate(assetDelegate);
        bgView.playAnimation();
        // The wait is the longer of the two: a 1500 ms animation waits 2200 ms, and a 3000 ms
        // animation waits 3000 ms.
        scheduleNavigation(Math.max(composition.getDuration(), SPLASH_DELAY_MS));
    }

    private void loadSplashBackground() {
        // Clear cached start resources saved by older versions
        if (835 > Utility2.getInt(this, "SP_START_VERSION", 0)) {
            Utility2.saveString(this, "SP_START_BG1", "");
            Utility2.saveString(this, "SP_START_LOTTIE", "");
            Utility2.saveString(this, "SP_START_TEXTIMG", "");
            Utility2.saveInt(this, "SP_START_VERSION", 835);
        }
        // All three keys are read here, but only the first non-empty source in priority order is
        // used.
        final String bgFile = Utility2.getString(this, "SP_START_BG1");
        String lottieFile = Utility2.getString(this, "SP_START_LOTTIE");
        if (!TextUtils.isEmpty(Utility2.getString(this, "SP_START_TEXTIMG"))) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(getFilesDir(), "textimg.json"));
                Gson gson = new Gson();
                StartupResponse.StartupParameter.TextImage textImage = gson.fromJson(new InputStreamReader
                        (inputStream), StartupResponse.StartupParameter.TextImage.class);
                loadTextImage(bgFile, textImage);
            } catch (Exception e) {
                Utility2.saveString(this, "SP_START_TEXTIMG", "");
                logger.d("loadBgDrawable textimg failed ", e);
                // Clearing the key before the retry makes the next call skip this branch, so the
                // recursion cannot loop on the same source.
                loadSplashBackground();
            } finally {
                Utility2.closeQuietly(inputStream);
            }
        } else if (!TextUtils.isEmpty(lottieFile)) {
            final File lottieJSON = new File(lottieFile);
            InputStream is;
            File assetDir = null;
            try {
                // Throwing here sends a missing file to the same catch as any other failure,
                // including a parent folder that cannot be listed.
                if (!lottieJSON.exists()) {
                    throw new NullPointerException();
                }
                is = new FileInputStream(lottieJSON);
                // The image assets live in a folder next to the animation json
                String[] images = lottieJSON.getParentFile().list();
                // The first subdirectory found is used as the image folder. If there is none,
                // assetDir stays null.
                for (String image : images) {
                    File imgFile = new File(lottieJSON.getParentFile(), image);
                    if (imgFile.isDirectory()) {
                        assetDir = imgFile;
                        break;
                    }
                }
            } catch (Exception e) {
                Utility2.saveString(this, "SP_START_LOTTIE", "");
                loadSplashBackground();
                return;
            }
            // A final copy is needed for the anonymous delegate below.
            final File finalAssetDir = assetDir;
            lottieLoader = LottieComposition.Factory.fromInputStream(getApplicationContext(), is, new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(@Nullable LottieComposition composition) {
                    // A null composition means the JSON could not be parsed, so the Lottie key is
                    // dropped and the next source is tried.
                    if (composition == null) {
                        Utility2.saveString(StartActivity.this, "SP_START_LOTTIE", "");
                        loadSplashBackground();
                        return;
                    }
                    playLottie(composition, new ImageAssetDelegate() {
                        @Override
                        public Bitmap fetchBitmap(LottieImageAsset asset) {
                            // An image that cannot be opened is logged and returned as null, while
                            // the animation keeps playing.
                            File img = new File(finalAssetDir, asset.getFileName());
                            Bitmap bmp = null;
                            try {
                                bmp = decodeBitmap(new FileInputStream(img));
                            } catch (FileNotFoundException e) {
                                logger.d("Unable read lottie image->" + img.getAbsolutePath());
                            }
                            return bmp;
                        }
                    });
                }
            });
        } else if (!TextUtils.isEmpty(bgFile)) {
            try {
                Bitmap bitmap = decodeBitmap(new FileInputStream(bgFile));
                // Converting a null decode into an exception sends it to the catch, which clears
                // the key and falls back.
                if (bitmap == null) {
                    throw new NullPointerException();
                }
                bgView.setImageBitmap(bitmap);
                scheduleNavigation(SPLASH_DELAY_MS);
            } catch (Exception e) {
                Utility2.saveString(this, "SP_START_BG1", "");
                loadSplashBackground();
            }
        } else {
            // This bundled image is the last step of the chain and needs no stored key.
            bgView.setImageResource(R.drawable.bg_start);
            scheduleNavigation(SPLASH_DELAY_MS);
        }
    }

    /**
     * Shows a random text item over the background file, or over white when there is none.
     * Navigation is scheduled by the finally block, even on the path that returns early; when the
     * text image is dropped, the fallback through loadSplashBackground schedules it instead.
     */
    private void loadTextImage(String bgFile, StartupResponse.StartupParameter.TextImage textImage) {
        boolean fellBack = false;
        try {
            findViewById(R.id.rl_texts).setVisibility(View.VISIBLE);
            // Tapping next skips the rest of the timer and goes to the main route at once,
            // checking the lock state first.
            findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final User user = JZApp.loadCurrentUser();
                    final UserExtra userExtra = user.getUserExtra();
                    boolean gestureLock = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(asContext());
                    navigateToMain(gestureLock, false);
                }
            });
            List<StartupResponse.StartupParameter.TextImage.TextItem> list = textImage.getTexts();
            // An empty list makes nextInt throw IllegalArgumentException, which goes to the
            // generic catch and falls back; a null list throws NullPointerException, which keeps
            // the white background.
            int number = new Random().nextInt(list.size());
            ((TextView) findViewById(R.id.text)).setText(list.get(number).getText());
            ((TextView) findViewById(R.id.editor)).setText(list.get(number).getEditor());
            ((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.app_name));

            // When a background file is set but fails to decode, the NullPointerException branch
            // keeps the text on white and only clears the bitmap key.
            if (!TextUtils.isEmpty(bgFile)) {
                Bitmap bitmap = decodeBitmap(new FileInputStream(bgFile));
                if (bitmap == null) {
                    throw new NullPointerException();
                }
                bgView.setImageBitmap(bitmap);
            } else {
                bgView.setBackgroundColor(ContextCompat.getColor(StartActivity
                        .this, R.color.white));
            }
        } catch (NullPointerException nullPointerException) {
            logger.d("load txtimg failed..", nullPointerException);
            Utility2.saveString(StartActivity.this, "SP_START_BG1", "");
            bgView.setBackgroundColor(ContextCompat.getColor(StartActivity
                    .this, R.color.white));
            return;
        } catch (Exception e) {
            findViewById(R.id.rl_texts).setVisibility(View.GONE);
            Utility2.saveString(StartActivity.this, "SP_START_TEXTIMG", "");
            Utility2.saveString(StartActivity.this, "SP_START_BG1", "");
            // Setting -1 makes the next call to loadSplashBackground reset all start keys again.
            Utility2.saveInt(StartActivity.this, "SP_START_VERSION", -1);
            fellBack = true;
            loadSplashBackground();
            return;
        } finally {
            if (!fellBack) {
                scheduleNavigation(SPLASH_DELAY_MS);
            }
        }
    }

    /**
     * The stream is always closed, even when decoding throws. A stream that cannot be decoded
     * returns null, which the callers treat as a failure.
     */
    private Bitmap decodeBitmap(InputStream is) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inDensity = 160;
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            Utility2.closeQuietly(is);
        }
    }

    /**
     * This expects a loaded user by the time it runs; it is reached directly when a user exists,
     * or after a UserSelectionState event.
     */
    private void onUserReady(boolean justLaunched) {
        User user = JZApp.loadCurrentUser();
        if (user == null) {
            throw new RuntimeException("onUserInit but user still null!");
        }
        StatHelper.init((Context) this);
        // On a later user-ready event without a deep link, nothing happens here and the scheduled
        // timer navigates instead.
        if (justLaunched || JZApp.getDeepLinkUri() != null) {
            final UserExtra userExtra = user.getUserExtra();
            boolean gestureLock = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(this);
            navigateToMain(gestureLock, false);
        }
    }

    private void scheduleNavigation(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer keeps re-posting itself every 10 ms until a current user exists, so
                // navigation waits for the user however long that takes.
                if (JZApp.getCurrentUser() == null) {
                    handler.postDelayed(this, 10);
                } else {
                    final User user = JZApp.loadCurrentUser();
                    final UserExtra userExtra = user.getUserExtra();
                    boolean gestureLock = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(asContext());
                    // The intro is still shown here if it was never completed, for example when a
                    // splash was visible on a run that had no user.
                    if (TextUtils.isEmpty(Utility2.getString(asContext(), INTRO_VERSION_KEY))) {
                        showIntroGuide(gestureLock);
                    } else {
                        navigateToMain(gestureLock, false);
                    }
                }
            }
        }, delayMs);
    }

    private void showIntroGuide(final boolean needsUnlock) {
        Analytics.trackEvent(asContext(), "start_new_guide", "新手引导");
        final IntroFragment introFragment = new IntroFragment();
        // State loss is allowed, so the commit does not throw if the activity has already saved
        // its state.
        getSupportFragmentManager().beginTransaction().add(R.id.rootView, introFragment).commitAllowingStateLoss();
        introFragment.setListener(new IntroFragment.OnIntroActionListener() {
            @Override
            public void onActionChosen(boolean needsImport) {
                navigateToMain(needsUnlock, needsImport);
            }
        });
        // The splash animation is stopped and covered with white behind the intro fragment.
        LottieAnimationView view = (LottieAnimationView) findViewById(R.id.bg_start);
        view.cancelAnimation();
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
    }

    /**
     * A lock takes precedence over import: a user with a lock who chose import is sent to
     * LockPwdActivity, which wraps the MainActivity intent.
     */
    private void navigateToMain(boolean needsUnlock, boolean needsImport) {
        if (needsUnlock) {
            startActivity(LockPwdActivity.getStartIntent(this, new Intent(this, MainActivity.class)));
        } else if (needsImport) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(DataInportActivity.getStartIntent(asContext(), intent));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // The start screen always finishes, so back navigation never returns to it.
        finish();
    }

    /**
     * Left empty; unlocking is handled by navigateToMain's route through LockPwdActivity.
     */
    @Override
    protected void checkGestureLock() {
    }

    @Override
    protected void onDestroy() {
        // Removing pending runnables stops the polling timer from navigating after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // The Lottie load is cancelled so its callback cannot set a composition on a destroyed
        // view.
        if (lottieLoader != null) {
            lottieLoader.cancel();
        }
        super.onDestroy();
        // The views are detached from the window decor after the base teardown has run.
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.removeAllViews();
    }

    /**
     * Left empty on this screen.
     */
    @Override
    protected void postUserActivity() {
    }
}
