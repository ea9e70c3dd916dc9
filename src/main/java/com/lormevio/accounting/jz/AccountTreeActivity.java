/*
 * Shows the user's account tree screen, made of a still tree image and an animated GIF that are
 * downloaded from URLs on the current user's extra record and loaded from local files once they
 * exist. onCreate must find rootView first, then loads both trees, starting a download and a
 * loading dialog for any missing file. It also reads the music setting, watches system settings
 * and subscribes to the app-wide settings event stream, where download results and settings
 * refreshes come back in. While resumed, a strong enough accelerometer shake waters the tree once
 * per day. Watering plays the GIF and, optionally, a rain sound, then shows a result dialog that
 * saves today's watering flag.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.model.DataChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Utility2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AccountTreeActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {
    private XGifView gifTreeView;
    /**
     * Gives today's date as a "yyyy-MM-dd" string, which onResume compares as plain text with the
     * stored tree time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
    private SensorManager sensorManager;
    /**
     * Main-thread handler that runs every delayed step here: the shake cooldown reset, stopping
     * the sound, ending the animation and dismissing the dialog. onDestroy clears all of its
     * pending callbacks.
     */
    private Handler handler = new Handler();
    private SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load, used later for play and stop on the same pool.
     */
    private int rainSoundId;
    /**
     * Set for five seconds after an accepted shake, so repeated shakes in that window do nothing
     * beyond the analytics call.
     */
    private boolean waterCoolingDown;
    /**
     * Effective music flag: the stored "isMusic" preference, forced off when the media volume was
     * 0 at the last update; the music button also toggles it.
     */
    private boolean musicEnabled;
    private View rootView;
    private ContentObserver settingsObserver;
    /**
     * Media stream volume read in updateMusicState; 0 makes shakes animate without sound and stops
     * the music button from turning sound on.
     */
    private int musicVolume;

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the loaders and updateMusicState, because it sets rootView,
        // which every findViewCached call below relies on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        initViews();
        loadNormalTree();
        loadGifTree();
        updateMusicState();
        registerSettingsObserver();
        initSoundPool();
        subscribeTreeEvents();
    }

    /**
     * Recomputes the music flag and its button icon; it runs once on create and again on every
     * RefreshEvent. Example: the preference is true but the media volume is 0, so musicEnabled
     * becomes false and the off icon is shown.
     */
    private void updateMusicState() {
        musicEnabled = Utility2.getBooleanOrTrue(getApplicationContext(), "isMusic");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (musicEnabled)
            musicEnabled = musicVolume > 0;
        if (!musicEnabled)
            ((ImageView) ViewFinder.findViewCached(rootView, R.id.water_music)).setImageResource(R.drawable.ic_music_off);
        else
            ((ImageView) ViewFinder.findViewCached(rootView, R.id.water_music)).setImageResource(R.drawable.ic_music_on);
    }

    /**
     * Builds absolute tree URLs the same way getTreeFile does, so they can be compared with the
     * URL of a download task. It then reacts to three event types from the shared settings stream
     * for as long as the disposable lives.
     */
    private void subscribeTreeEvents() {
        User user = JZApp.loadCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        String treeUrl = userExtra.getTreeUrl();
        String gifTreeUrl = userExtra.getTreeGifUrl();
        // A relative URL gets the HTTP domain prefixed; a null URL stays null, so the equals
        // checks below just fail for it.
        if (treeUrl != null && !treeUrl.startsWith("http")) {
            treeUrl = AppConfig.getHttpDomain() + treeUrl;
        }
        if (gifTreeUrl != null && !gifTreeUrl.startsWith("http")) {
            gifTreeUrl = AppConfig.getHttpDomain() + gifTreeUrl;
        }
        final String treeUrl1 = treeUrl;
        final String gifTreeUrl1 = gifTreeUrl;
        // The URLs are captured once here, so a later change to the user's tree URLs is not seen
        // by this subscription.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                // A data change means the downloads finished: the real tree replaces the default
                // picture and both files are loaded again from disk.
                if (event instanceof DataChangedEvent) {
                    dismissLoadingDialog();
                    ViewFinder.findViewCached(rootView, R.id.fl_account_tree).setVisibility(View.VISIBLE);
                    ViewFinder.findViewCached(rootView, R.id.default_account_tree).setVisibility(View.GONE);
                    loadNormalTree();
                    loadGifTree();
                } else if (event instanceof DownloadService.DownloadProgress) {
                    DownloadService.DownloadProgress progress = (DownloadService.DownloadProgress) event;
                    String previewTreeKey = progress.task.getUrl();
                    // Only progress events in state 2 whose task URL is one of this user's two
                    // tree URLs switch back to the default picture and show the network toast;
                    // other downloads are ignored.
                    if (progress.state == 2 &&
                            (previewTreeKey.equals(treeUrl1) || previewTreeKey.equals(gifTreeUrl1))) {
                        dismissLoadingDialog();
                        ViewFinder.findViewCached(rootView, R.id.fl_account_tree).setVisibility(View.GONE);
                        ViewFinder.findViewCached(rootView, R.id.default_account_tree).setVisibility(View.VISIBLE);
                        showToast("网络状态不佳，请稍后重试。");
                    }
                } else if (event instanceof RefreshEvent) {
                    // Posted by SettingsObserver after system settings change, so the volume and
                    // icon are read again.
                    updateMusicState();
                }
            }
        }));
    }

    /**
     * Loads the GIF paused, so it only plays when a shake triggers playWaterAnimation. A missing
     * file starts a download when online and closes the screen when offline. An empty URL yields a
     * null file, and then nothing happens.
     */
    private void loadGifTree() {
        gifTreeView = (XGifView) findViewById(R.id.picture_gif_tree);
        File treeGifFile = getTreeFile(true);
        if (treeGifFile != null) {
            if (treeGifFile.exists()) {
                gifTreeView.setMovieFile(treeGifFile.getAbsolutePath());
                // Kept paused until playWaterAnimation rewinds it and starts it.
                gifTreeView.setPaused(true);
            } else {
                if (!Utility2.isNetworkAvailable(this)) {
                    finish();
                    showToast("未连接到网络");
                    return;
                }
                String gifTreeUrl = JZApp.loadCurrentUser().getUserExtra().getTreeGifUrl();
                if (!TextUtils.isEmpty(gifTreeUrl)) {
                    // The finished download comes back as a DataChangedEvent, which calls this
                    // method again, and the file then exists.
                    SignatureService.downloadTreeImage(this, true, JZApp.loadCurrentUser().getUserExtra().getTreeGifUrl());
                    showLoadingDialog();
                }
            }
        }
    }

    /**
     * Maps the current user's still or GIF tree URL to its expected local file, in the account
     * tree folder, named by DownloadService.buildFileName from the absolute URL. Returns null only
     * when the URL is empty; the file may not exist yet.
     */
    private File getTreeFile(boolean gif) {
        User user = JZApp.loadCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        String treeUrl = gif ? userExtra.getTreeGifUrl() : userExtra.getTreeUrl();
        File treeFile = null;
        if (!TextUtils.isEmpty(treeUrl)) {
            if (!treeUrl.startsWith("http"))
                treeUrl = AppConfig.getHttpDomain() + treeUrl;
            String treeName = DownloadService.buildFileName(treeUrl);
            treeFile = new File(SignatureService.getAccountTreeFile(this), treeName);
        }
        return treeFile;
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed first, so no delayed step touches the released pool or
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        unregisterSettingsObserver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so shakes are detected only while the screen
        // is in the foreground.
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
        String nowDate = dateFormat.format(Calendar.getInstance().getTime());
        String treeTime = userExtra.getTreeTime();
        // When the stored tree date differs from today, signature is started and the growth note
        // is not refreshed here; only when it matches is updateTreeNote called.
        if (!nowDate.equals(treeTime)) {
            SignatureService.startSignature(this);
        } else {
            updateTreeNote();
        }
        if (sensorManager != null)
            sensorManager.registerListener(this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Sets rootView and the click listeners, then picks the default or the real tree picture. If
     * either URL is empty, the default picture is shown; when online, a loading dialog and toast
     * appear too. When offline it returns early, which skips the text background and the shake
     * text.
     */
    private void initViews() {
        rootView = findViewById(R.id.account_tree_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ViewFinder.findViewCached(rootView, R.id.tree_guide).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.water_music).setOnClickListener(this);
        User user = JZApp.loadCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        String treeUrl = userExtra.getTreeUrl();
        String treeGifUrl = userExtra.getTreeGifUrl();
        if (TextUtils.isEmpty(treeUrl) || TextUtils.isEmpty(treeGifUrl)) { //用默认的图片，后期图片下载好了再换
            if (Utility2.isNetworkAvailable(this)) {
                ViewFinder.findViewCached(rootView, R.id.fl_account_tree).setVisibility(View.GONE);
                ViewFinder.findViewCached(rootView, R.id.default_account_tree).setVisibility(View.VISIBLE);
                showLoadingDialog();
                showToast("正在加载图片...");
            } else {
                ViewFinder.findViewCached(rootView, R.id.default_account_tree).setVisibility(View.VISIBLE);
                ViewFinder.findViewCached(rootView, R.id.fl_account_tree).setVisibility(View.GONE);
                return;
            }
        } else {
            ViewFinder.findViewCached(rootView, R.id.fl_account_tree).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.default_account_tree).setVisibility(View.GONE);
        }
        setupTreeTextBackground();
        TextView shakeTxt = (TextView) ViewFinder.findViewCached(rootView, R.id.shake_text);
        //今天是否有浇水
        if (userExtra.getTodayHasWater()) {
            shakeTxt.setText("主人，您今天已经浇过水啦。");
        } else {
            shakeTxt.setText("签到摇一摇，来浇浇水吧。");
        }
    }

    //摇一摇文字的背景：图片放大两倍后横向平铺
    protected void setupTreeTextBackground() {
        Resources res = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_yaoyiyao_bg);
        Bitmap mBitmap = Bitmap.createBitmap(bitmap.getWidth() * 2, bitmap.getHeight() * 2, bitmap.getConfig());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(mBitmap);
        Matrix mMatrix = new Matrix();
        mMatrix.setScale(2, 2);
        canvas.drawBitmap(bitmap, mMatrix, paint);
        ImageView tree_text = (ImageView) ViewFinder.findViewCached(rootView, R.id.iv_tree_text);
        BitmapDrawable trueDrawable = new BitmapDrawable(getResources(), mBitmap);
        trueDrawable.setTileModeX(Shader.TileMode.REPEAT);
        trueDrawable.setDither(true);
        tree_text.setImageDrawable(trueDrawable);
        tree_text.setScaleType(ImageView.ScaleType.FIT_XY);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Picks a growth message from stage ceilings 7, 30, 50, 100, 180, 300, 450 and 599. Inside a
     * range, the days left are the ceiling minus treeDays. Example: 25 days falls in 8..30, so it
     * shows 5 days remaining; 30 days gives 0 and the "tomorrow" message instead. A negative count
     * matches no branch and leaves the note unchanged.
     */
    private void updateTreeNote() {
        User user = JZApp.loadCurrentUser();
        int treeDays = user.getUserExtra().getTreeDays();
        // A missing real name gives an empty greeting name; otherwise stripInvalidChars cleans the
        // name.
        String userName = TextUtils.isEmpty(user.getRealName()) ? "" : Utility2.stripInvalidChars(user.getRealName());
        TextView note = (TextView) ViewFinder.findViewCached(rootView, R.id.account_tree_note);
        String unfinished = null;
        String finished = null;
        if (treeDays >= 0 && treeDays <= 7) {
            int remainDays = 7 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "树苗");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "树苗");
            }
        } else if (treeDays >= 8 && treeDays <= 30) {
            int remainDays = 30 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "小树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "小树");
            }
        } else if (treeDays >= 31 && treeDays <= 50) {
            int remainDays = 50 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "壮树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "壮树");
            }
        } else if (treeDays >= 51 && treeDays <= 100) {
            int remainDays = 100 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "大树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "大树");
            }
        } else if (treeDays >= 101 && treeDays <= 180) {
            int remainDays = 180 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "银树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "银树");
            }
        } else if (treeDays >= 181 && treeDays <= 300) {
            int remainDays = 300 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "金树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "金树");
            }
        } else if (treeDays >= 301 && treeDays <= 450) {
            int remainDays = 450 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "钻石树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "钻石树");
            }
        } else if (treeDays >= 451 && treeDays <= 599) {
            int remainDays = 599 - treeDays;
            if (remainDays > 0) {
                unfinished = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。",
                        userName, treeDays, remainDays, "皇冠树");
            } else {
                finished = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。",
                        userName, treeDays, "皇冠树");
            }
        }
        // At most one of unfinished and finished is set, since each range assigns only one of
        // them.
        if (unfinished != null) {
            note.setTextSize(15);
            note.setText(unfinished);
        }
        if (finished != null) {
            note.setTextSize(15);
            note.setText(finished);
        }
        // The ranges stop at 599, so from 600 on neither string is set and only this message
        // applies.
        if (treeDays >= 600) {
            note.setText(String.format("Hi,%s\n你已记账%s天了,\n恭喜您长成皇冠树啦!",
                    userName, treeDays));
        }
    }

    /**
     * Same flow as loadGifTree for the still image, except that an existing file is decoded down
     * to screen size before display. A null decode leaves the ImageView unchanged.
     */
    private void loadNormalTree() {
        File normalFile = getTreeFile(false);
        if (normalFile != null) {
            if (normalFile.exists()) {
                Bitmap bitmap;
                ImageView imageView = (ImageView) ViewFinder.findViewCached(rootView, R.id.picture_normal_tree);
                if ((bitmap = decodeSampledBitmap(normalFile.getAbsolutePath())) != null)
                    imageView.setImageBitmap(bitmap);
            } else {
                if (!Utility2.isNetworkAvailable(this)) {
                    finish();
                    showToast("未连接到网络");
                    return;
                }
                String overviewUrl = JZApp.loadCurrentUser().getUserExtra().getTreeUrl();
                if (!TextUtils.isEmpty(overviewUrl)) {
                    SignatureService.downloadTreeImage(this, false, overviewUrl);
                    showLoadingDialog();
                }
            }
        }
    }

    /**
     * Reads only the bounds first. If the image is larger than the screen in either dimension, it
     * doubles inSampleSize while both reduced sides are still at least the screen sides. Example:
     * a 1500x2500 image on a 1080x1920 screen goes from 1 to 2, then stops because 750 < 1080, so
     * it decodes at 750x1250. Otherwise it does a full decode without options.
     */
    private Bitmap decodeSampledBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int reqWidth = metrics.widthPixels;
        int reqHeight = metrics.heightPixels;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight) {
            while (width / inSampleSize >= reqWidth && height / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filePath, options);
        }
        return BitmapFactory.decodeFile(filePath);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Counts as a shake when X and Y both exceed 5 m/s², or when any axis exceeds 12. The
            // higher single-axis limit stays above the roughly 9.8 of gravity seen at rest.
            if ((Math.abs(values[0]) > 5 && Math.abs(values[1]) > 5) ||
                    Math.abs(values[0]) > 12 || Math.abs(values[1]) > 12 || Math.abs(values[2]) > 12) {
                Analytics.trackEvent(getApplicationContext(), "account_tree_shake", "摇一摇");
                // The cooldown only starts when both tree files exist, so shakes during a download
                // have no effect.
                if (!waterCoolingDown) { //等图片加载完再摇
                    File normalFile = getTreeFile(false);
                    File gifFile = getTreeFile(true);
                    if (normalFile != null && gifFile != null && normalFile.exists() && gifFile.exists()) {
                        waterCoolingDown = true;
                        handler.postDelayed(new Runnable() { //五秒内不能再次摇
                            @Override
                            public void run() {
                                waterCoolingDown = false;
                            }
                        }, 5000);
                        UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
                        // An already-watered day shows only the result dialog, with no animation
                        // or sound.
                        if (userExtra.getTodayHasWater()) { //今日已经签到
                            showWaterResultDialog();
                        } else {
                            Analytics.trackEvent(getApplicationContext(), "account_tree_sign", "摇一摇签到");
                            if (musicVolume == 0) { //如果系统音量关了，直接播放摇一摇动画，并不播放声音
                                playWaterAnimation();
                            } else {
                                if (musicEnabled)
                                    playRainSound();
                                playWaterAnimation();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void initSoundPool() {
        // On Lollipop and later the builder is used; older versions use the legacy constructor
        // with one stream on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //android 5.0+
            SoundPool.Builder builder = new SoundPool.Builder();
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // Loading runs asynchronously; the returned id is what playRainSound uses.
        rainSoundId = soundPool.load(this, R.raw.rain_sound, 1);
    }

    private void playRainSound() {
        if (soundPool != null) {
            // Full left and right volume, priority 0, no loop, normal rate.
            soundPool.play(rainSoundId, 1, 1, 0, 0, 1);
            // After three seconds the sound is stopped and the pool is released and nulled, so
            // later calls find null and play nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.stop(rainSoundId);
                    soundPool.release();
                    soundPool = null;
                }
            }, 3000);
        }
    }

    /**
     * Hides the main layout and plays the GIF from the start for three seconds. It then restores
     * the layout, sets the success text and shows the result dialog half a second later. Because
     * the watered flag is still false then, that dialog records the watering. A missing GIF shows
     * the dialog at once; exceptions are only printed.
     */
    private void playWaterAnimation() {
        try {
            final View rootLayout = ViewFinder.findViewCached(rootView, R.id.rl_account_tree);
            File treeGifFile = getTreeFile(true);
            if (treeGifFile != null) {
                if (!treeGifFile.exists()) {
                    showWaterResultDialog();
                } else {
                    rootLayout.setVisibility(View.INVISIBLE);
                    gifTreeView.setVisibility(View.VISIBLE);
                    // Rewinds only when paused, so a GIF that is already playing continues from
                    // where it is.
                    if (gifTreeView.isPaused()) { //从头开始播放动画
                        gifTreeView.setMovieTime(0);
                        gifTreeView.setPaused(false);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gifTreeView.setPaused(true);
                            gifTreeView.setVisibility(View.INVISIBLE);
                            rootLayout.setVisibility(View.VISIBLE);
                            TextView shakeTxt = (TextView) ViewFinder.findViewCached(rootView, R.id.shake_text);
                            shakeTxt.setText("Yeah,浇水成功啦。");
                            //延迟半秒再去显示弹窗
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showWaterResultDialog();
                                }
                            }, 500);
                        }
                    }, 3000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the success or already-watered image from today's flag and saves the flag on the
     * success path. The dialog closes itself after 2.1 seconds through the shared handler.
     */
    private void showWaterResultDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_water_whether_dialog);
        ImageView img = (ImageView) dialog.findViewById(R.id.watering_picture);
        if (!JZApp.loadCurrentUser().getUserExtra().getTodayHasWater()) {
            img.setImageResource(R.drawable.bg_water_succeed);
            recordWatering(); //写入数据库,修改是否浇水标志
        } else {
            img.setImageResource(R.drawable.bg_water_already);
        }
        dialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2100);
    }

    /**
     * Sets the watered flag on the loaded user extra, then saves the current user's extra through
     * the DAO. The save runs through the app's single transformer and is subscribed without result
     * or error handlers.
     */
    private void recordWatering() {
        User user = JZApp.loadCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        userExtra.setTodayHasWater(true);
        DaoManager2.getInstance().getUserExtraService()
                .saveUserExtra(asContext(), JZApp.loadCurrentUser().getUserExtra())
                .compose(JZApp.getSingleTransformer())
                .subscribe();
    }

    /**
     * The guide opens the help screen. The music button toggles the flag and its icon and saves
     * the choice under "isMusic", which updateMusicState reads. Turning it on is refused with a
     * toast while the media volume is 0.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tree_guide:
                Intent intent = new Intent(this, AccountTreeHelpActivity.class);
                startActivity(intent);
                break;
            case R.id.water_music:
                if (!musicEnabled) {
                    if (musicVolume != 0) {
                        musicEnabled = true;
                        ((ImageView) ViewFinder.findViewCached(rootView, R.id.water_music)).setImageResource(R.drawable.ic_music_on);
                        Utility2.saveBoolean(AccountTreeActivity.this, "isMusic", true);
                    } else {
                        showToast("请打开媒体音量");
                    }
                } else {
                    musicEnabled = false;
                    ((ImageView) ViewFinder.findViewCached(rootView, R.id.water_music)).setImageResource(R.drawable.ic_music_off);
                    Utility2.saveBoolean(AccountTreeActivity.this, "isMusic", false);
                }
                break;
        }
    }

    /**
     * Marker event posted by SettingsObserver onto the settings stream and handled in
     * subscribeTreeEvents.
     */
    private static class RefreshEvent {
    }

    private void registerSettingsObserver() {
        // Watches every change under Settings.System, including descendant URIs, on the app's main
        // handler.
        settingsObserver = new SettingsObserver(JZApp.getMainHandler());
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    /**
     * Errors while unregistering are ignored, and the field is nulled so a second call does
     * nothing.
     */
    private void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(settingsObserver);
            } catch (Exception e) {

            }
            settingsObserver = null;
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity; it reaches the screen only
     * through the shared settings stream.
     */
    private static class SettingsObserver extends ContentObserver {

        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                JZApp.getSettings().post(new RefreshEvent());
            }
        };
        private Handler handler;

        public SettingsObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returns the superclass value unchanged.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 500);
        }
    }
}
