/*
 * Application subclass that builds the process-wide singletons the rest of the app reads through
 * static getters. Only in the app's main process, onCreate creates a background thread pool and
 * its scheduler, installs a global RxJava error handler, starts several SDK setups on that pool,
 * builds the shared OkHttpClient and Picasso instance, and schedules a delayed domain update. The
 * Retrofit services and the current user are created lazily on first access, under double-checked
 * locking on JZApp.class. One RxBus serves every bus getter, and scheduleSync debounces sync
 * requests through the main Handler. ThreadTransformer and the scheduler helpers move work to
 * background threads and deliver results on the main thread, for RxJava 2 and RxJava 1 alike.
 */
package com.lormevio.accounting.jz;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.DebugTools;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.net.CommonParamsInterceptor;
import com.lormevio.accounting.net.JzNetApi;

import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.NamedThreadFactory;
import com.lormevio.accounting.util.PixelUtil;
import com.lormevio.accounting.util.RxBus;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.ViewAttributes;
import com.lormevio.push.LormevioPushManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.skin.core.SkinManager;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.youyu.yysharelib.ShareConfig;
import com.youyu.yystat.StatHelper;
import com.youyu.yystat.config.StatConfig;

import org.reactivestreams.Publisher;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class JZApp extends Application {
    /**
     * 域名更新延迟
     */
    private static final long DOMAIN_UPDATE_DELAY_MS = 30 * 1000;
    /**
     * 60 MiB (62,914,560 bytes), the maximum size handed to the OkHttp response cache.
     */
    private static final int CACHE_SIZE_BYTES = 60 * 1024 * 1024;
    private static final int CACHE_TTL_MS = 5 * 60 * 1000;

    private static RefWatcher refWatcher;
    /**
     * Volatile so the double-checked locking in loadCurrentUser publishes a fully assigned user to
     * other threads.
     */
    private static volatile User currentUser;

    /**
     * A single instance returned by getSettings, getEBus, getEventBus and getSkinChangeObservable,
     * so a post through any of them reaches subscribers of all four.
     */
    private static RxBus settings = new RxBus();

    /**
     * Assigned only in the main process's onCreate; in any other process it stays null, as do
     * networkScheduler, networkExecutor and refWatcher.
     */
    private static Application appContext;
    /**
     * Created in attachBaseContext, before onCreate, so scheduleDomainUpdate can use the field
     * directly; getMainHandler recreates it if it is still null.
     */
    private static Handler mainHandler;
    private static Scheduler networkScheduler;
    private static Executor networkExecutor;
    private static rx.Scheduler networkSchedulerV1;
    private static rx.Scheduler mainSchedulerV1;

    private Logger logger = new Logger();

    /**
     * These three are volatile to support the double-checked lazy creation in getApiService and
     * getJzNetApi.
     */
    private static volatile OkHttpClient httpClient;
    private static volatile ApiService apiService;
    private static volatile JzNetApi jzNetApi;

    /**
     * One shared Runnable instance, so removeCallbacks in scheduleSync can cancel the copy that is
     * already pending.
     */
    private static Runnable syncRunnable;

    private static Uri deepLinkUri;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(base);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public Application getJzApp() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android creates an Application object in every process of the app; this guard keeps
        // SDKs, pools and clients from being set up a second time in secondary processes.
        if (isMainProcess(getJzApp())) {
            appContext = getJzApp();
            refWatcher = LeakCanary.install(getJzApp());
            int corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
            // Core size is 2 and the variable corePoolSize (processor count plus one) is passed as
            // the maximum pool size; threads above the core size expire after 20 ms idle.
            networkExecutor = new ThreadPoolExecutor(2, corePoolSize, 20, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                    new NamedThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));
            networkScheduler = Schedulers.from(networkExecutor);
            //RxJava2默认不支持无错误处理的Consumer了，这里指定一个，只打印异常。根据需要，可支持其他策略
            RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e("JZAPP", "get rx UncaughtException ->", throwable);
                }
            });
            // initAppConfig, initPush and initMeiqia only start background work and return at
            // once; initOkHttp runs synchronously and must come before any getApiService call,
            // because initRetrofit reads httpClient.
            initAppConfig();
            initOkHttp();
            initPush();
            StatHelper.init(this);
            ForegroundTracker.register(getJzApp());
            initTracker();
            if ("dev".equals(""))
                DebugTools.init(getJzApp());
            scheduleDomainUpdate();
            initMeiqia();
            ShareConfig.init("", "", "",
                    "", "");
        }
    }

    /**
     * Runs the chat SDK setup on the network pool. The emitter completes as soon as MQConfig.init
     * returns, not when its callback fires, and the callback's result is only logged.
     */
    private void initMeiqia() {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                MQConfig.init(getAppContext(), "", new OnInitCallback() {
                    @Override
                    public void onSuccess(String s) {
                        logger.info("meiqia init success");
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        logger.info("meiqia init failure");
                    }
                });
                MQConfig.isShowClientAvatar = true;
                com.meiqia.core.MQManager.setDebugMode(false);
                emitter.onComplete();
            }
        }).subscribeOn(getNetworkScheduler()).subscribe();
    }

    /**
     * Reads the source info and starts the analytics agent with its app key and channel, on the
     * network pool so the main thread is not held up.
     */
    private void initAppConfig() {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                Utility2.UmengSourceInfo sourceInfo = Utility2.getUmengSourceInfo(getAppContext());
                MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(
                        getAppContext(),
                        sourceInfo.getUmengAppKey(),
                        sourceInfo.getUmengChannel())
                );
                emitter.onComplete();
            }
        }).subscribeOn(getNetworkScheduler())
                .subscribe();
    }

    /**
     * Builds the stats configuration from the source info and the current user's id. It is called
     * from setCurrentUser after currentUser has been assigned, so loadCurrentUser returns at once
     * here and does not block or recurse.
     */
    private static void reportAppStat() {
        Utility2.UmengSourceInfo sourceInfo = Utility2.getUmengSourceInfo(appContext);
        StatConfig stat = new StatConfig.Builder()
                .setAppKey("")
                .setAppName(appContext.getResources().getString(R.string.app_name))
                .setSource(Utility2.getSource(appContext))
                .setVersion("2.8.2").setSourceId("" + sourceInfo.getSource())
                .setChannel(sourceInfo.getUmengChannel())
                .setUserId(loadCurrentUser().getUserId())
                .build(appContext);
        StatHelper.setConfig(appContext, stat);
    }

    /**
     * A second call only logs a stack trace and keeps the existing client. The cache goes in an
     * "httpCache" folder under the internal cache directory, or under the external one if the
     * internal is null; if both are null the client runs with no cache.
     */
    private void initOkHttp() {
        if (httpClient != null) {
            Log.e("initOkHttp twice ???", "", new RuntimeException(""));
        } else {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(3, TimeUnit.MINUTES)
                    .writeTimeout(3, TimeUnit.MINUTES)
                    .addNetworkInterceptor(new CommonParamsInterceptor())
                    .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(BuildFlags.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE));
            File cacheDir = getAppContext().getCacheDir();
            if (cacheDir == null)
                cacheDir = getAppContext().getExternalCacheDir();
            if (cacheDir != null)
                cacheDir = new File(cacheDir, "httpCache");
            builder.cache(cacheDir == null ? null : new Cache(cacheDir, CACHE_SIZE_BYTES));
            // Built before configureSsl changes the shared builder, so Picasso's client keeps the
            // default TLS trust while httpClient gets the custom socket factory; build() takes a
            // snapshot of the builder's current state.
            final OkHttpClient clientForPicasso = builder.build();
            httpClient = configureSsl(builder).build();
            Picasso.setSingletonInstance(new Picasso.Builder(getJzApp())
                    .downloader(new OkHttp3Downloader(clientForPicasso))
                    .build());
        }
    }

    /**
     * Both services come from one Retrofit, so a call made through either lazy getter fills both
     * fields. The base URL is read from AppConfig each time this runs; services built earlier keep
     * the domain that was current when they were built.
     */
    public static void initRetrofit() {
        Gson gson = new GsonBuilder()
                .setDateFormat("")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.getDomain())
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apiService = retrofit.create(ApiService.class);
        jzNetApi = retrofit.create(JzNetApi.class);
    }

    /**
     * Configures and starts the push manager on the network pool; init() is called last, after
     * enabled state, credentials and long-tail package are set.
     */
    private void initPush() {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                LormevioPushManager.getInstance(getAppContext()).setEnabled(BuildFlags.DEBUG);
                LormevioPushManager.getInstance(getAppContext()).setPushCredentials("", "");
                LormevioPushManager.getInstance(getAppContext()).setLongTailPackage(BuildFlags.LONG_TAIL_PACKAGE);
                LormevioPushManager.getInstance(getAppContext()).init();
                emitter.onComplete();
            }
        }).subscribeOn(getNetworkScheduler())
                .subscribe();
    }

    /**
     * Double-checked: the unlocked read skips the lock once the service exists, and the second
     * check inside the lock stops two threads from both calling initRetrofit.
     */
    public static ApiService getApiService() {
        if (apiService == null) {
            synchronized (JZApp.class) {
                if (apiService == null) {
                    initRetrofit();
                }
            }
        }
        return apiService;
    }

    public static ApiService getApi() {
        return getApiService();
    }

    public static JzNetApi getJzNetApi() {
        if (jzNetApi == null) {
            synchronized (JZApp.class) {
                if (jzNetApi == null) {
                    initRetrofit();
                }
            }
        }
        return jzNetApi;
    }

    /**
     * Sets up SkinManager and registers the view attribute handlers it applies when a skin
     * changes.
     */
    private void initTracker() {
        SkinManager manager = SkinManager.getInstance();
        manager.init(getJzApp());
        manager.getAttrHandlers().putAll(ViewAttributes.createAttributeHandlers());
    }

	/**
	 * Loads the certificate from the raw resource into an empty in-memory KeyStore, builds trust
	 * managers that trust only that KeyStore, and installs a TLS socket factory using the first of
	 * them. If any step throws, the error is logged and the builder is returned without a custom
	 * socket factory, so OkHttp keeps its default trust.
	 */
	private OkHttpClient.Builder configureSsl(OkHttpClient.Builder builder) {
        try {
            // Loading CAs from an InputStream
            InputStream cert = getJzApp().getResources().openRawResource(R.raw.andjz);
            CertificateFactory cf = CertificateFactory.getInstance("");
            Certificate ca;
            ca = cf.generateCertificate(cert);
            // Creating a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null) initialises an empty KeyStore; setCertificateEntry throws on a KeyStore
            // that was never loaded.
            keyStore.load(null);
            keyStore.setCertificateEntry("", ca);
            // Creating a TrustManager that trusts the CAs in our KeyStore.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            //Creating an SSLSocketFactory that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
        } catch (Exception e) {
            Log.e("JZApp", e.toString());
        }
        return builder;
    }

    /**
     * The context argument is not used; this returns whatever LeakCanary.install returned in
     * onCreate, or null outside the main process.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return refWatcher;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static OkHttpClient getOkHttpClient() {
        return httpClient;
    }

    @Deprecated
    public static void setHttpClient(OkHttpClient httpClient) {
        JZApp.httpClient = httpClient;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * On first access this blocks the calling thread until SyncService delivers the user.
     * setCurrentUser throws for a user without extra data or an account book, so a load that
     * yields an incomplete user surfaces as an exception here.
     */
    public static User loadCurrentUser() {
        if (currentUser == null) {
            synchronized (JZApp.class) {
                if (currentUser == null) {
                    //执行到这里currentUser一定会被赋值，如果取不到数据就有问题，本来也没办法。
                    User user = SyncService.loadCurrentUser(appContext).blockingGet();
                    setCurrentUser(user);
                }
            }
        }
        return currentUser;
    }

    public static String getCurrentUserId() {
        return loadCurrentUser().getUserId();
    }

    /**
     * The first assignment while StatHelper is uninitialised pushes the full stats config; after
     * that, stats are told only when the user id changes. Example: old id "a" and new id "a" sends
     * nothing, and an old user of null with new id "a" calls updateUser.
     */
    public static void setCurrentUser(User user) {
        if (user == null || user.getUserExtra() == null || user.getUserExtra().getAccountBook() == null)
            throw new IllegalArgumentException("user msg loss!");
        final User oldUser = currentUser;
        JZApp.currentUser = user;
        if (!StatHelper.isInitialized()) {
            reportAppStat();
        } else if (!TextUtils.equals(user.getUserId(), oldUser == null ? null : oldUser.getUserId())) {
            StatHelper.updateUser(getAppContext(), user.getUserId(), null);
        }
    }

    public static RxBus getSettings() {
        return settings;
    }

    /**
     * 全局事件总线，与 getSettings() 是同一个
     */
    public static RxBus getEBus() {
        return settings;
    }

    public static RxBus getEventBus() {
        return settings;
    }

    public static RxBus getSkinChangeObservable() {
        return settings;
    }

    /**
     * Normally already set in attachBaseContext; the lazy creation covers calls made before that
     * has run.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static Handler getDefaultUIHandler() {
        return getMainHandler();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only registered users sync. Each call cancels the pending run and reposts it 5 s later, so
     * calls at 0 s, 2 s and 4 s lead to a single sync at 9 s.
     */
    public static void scheduleSync() {
        if (loadCurrentUser().isUserRegistered()) {
            if (syncRunnable == null) {
                synchronized (JZApp.class) {
                    if (syncRunnable == null) {
                        syncRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Reads currentUser when the post fires rather than when it was
                                // scheduled, so the sync uses whoever is current at that moment.
                                SyncService.startSync(getAppContext(), false, currentUser.getUserId());
                            }
                        };
                    }
                }
            }
            getMainHandler().removeCallbacks(syncRunnable);
            getMainHandler().postDelayed(syncRunnable, 5 * 1000);
        }
    }

    /**
     * 本地数据有变更，稍后同步
     */
    public static void doDelaySync() {
        scheduleSync();
    }

    public static void notifyDataChanged() {
        scheduleSync();
    }

    public static void onUserDataChanged() {
        scheduleSync();
    }

    /**
     * 记一笔保存成功：通知各界面账单有新增，稍后同步
     */
    public static void onChargeSaved() {
        // The event is posted before the sync is scheduled, so subscribers refresh without waiting
        // for the 5 s delay.
        settings.post(new ChargeChangedEvent(0));
        scheduleSync();
    }

    public static Scheduler getNetworkScheduler() {
        return networkScheduler;
    }

    /**
     * 后台任务线程池；应用未初始化时 (如单独运行的任务) 用 io 线程
     */
    private static Scheduler workerThread() {
        // Falls back to the io scheduler when onCreate has not created the pool, as in a secondary
        // process.
        return networkScheduler != null ? networkScheduler : Schedulers.io();
    }

    public static Scheduler getScheduler() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    /**
     * RxJava 1 的后台线程，与 getNetworkScheduler() 用同一个线程池
     */
    public static rx.Scheduler workerScheduler1() {
        // The first result is cached, so a call made before the pool exists fixes the RxJava 1
        // worker to io for the rest of the process.
        if (networkSchedulerV1 == null) {
            networkSchedulerV1 = networkExecutor != null ? rx.schedulers.Schedulers.from(networkExecutor) : rx.schedulers.Schedulers.io();
        }
        return networkSchedulerV1;
    }

    /**
     * Runs the task inline when the caller is already on the main looper, and posts it otherwise,
     * which saves a Handler hop for work that is already on the main thread.
     */
    private static rx.Scheduler mainThreadV1() {
        if (mainSchedulerV1 == null) {
            mainSchedulerV1 = rx.schedulers.Schedulers.from(new Executor() {
                @Override
                public void execute(Runnable command) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        command.run();
                    } else {
                        getMainHandler().post(command);
                    }
                }
            });
        }
        return mainSchedulerV1;
    }

    public static Uri getDeepLinkUri() {
        return deepLinkUri;
    }

    public static void setDeepLinkUri(Uri deepLinkUri) {
        JZApp.deepLinkUri = deepLinkUri;
    }

    /**
     * Thirty seconds after startup, reports a pixel to "/trade/start.go"; on success the returned
     * domain replaces AppConfig's domain, and on error the error is only logged.
     */
    private void scheduleDomainUpdate() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PixelUtil.reportPixel("/trade/start.go", new PixelUtil.PixelCallback() {
                    @Override
                    public void onSuccess(String domain) {
                        logger.info("udpate domain:" + domain);
                        AppConfig.setDomain(domain);
                    }

                    @Override
                    public void onError(String error) {
                        logger.error("updateError:" + error);
                    }
                });
            }
        }, DOMAIN_UPDATE_DELAY_MS);
    }

    /**
     * Finds this process's own entry by pid and compares its name with the package name, which is
     * the name of the default process. If no entry matches, it returns false and onCreate skips
     * all setup.
     */
    private static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager act = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : act.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return context.getPackageName().equals(appProcess.processName);
            }
        }
        return false;
    }

    /**
     * The RxJava 2 transformers below subscribe on the network pool (the Io variants on
     * Schedulers.io), observe on the main thread, and unsubscribe on the network pool in every
     * variant.
     */
    public static <T> ObservableTransformer<T, T> getObservableTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(getNetworkScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(getNetworkScheduler());
            }
        };
    }

    public static <T> FlowableTransformer<T, T> getFlowableTransformer() {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> flowable) {
                return flowable.subscribeOn(getNetworkScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(getNetworkScheduler());
            }
        };
    }

    public static <T> SingleTransformer<T, T> getSingleTransformer() {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> single) {
                return single.subscribeOn(getNetworkScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(getNetworkScheduler());
            }
        };
    }

    public static <T> ObservableTransformer<T, T> getObservableIoTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(getNetworkScheduler());
            }
        };
    }

    public static <T> FlowableTransformer<T, T> getFlowableIoTransformer() {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> flowable) {
                return flowable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(getNetworkScheduler());
            }
        };
    }

    public static <T> SingleTransformer<T, T> getSingleIoTransformer() {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> single) {
                return single.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(getNetworkScheduler());
            }
        };
    }
    /**
     * 在后台线程池执行、主线程回调。Single/Flowable/Observable/Maybe/Completable 及 RxJava 1 的 Observable 都可 compose
     */
    public static <T> ThreadTransformer<T> workerSThreadChange() {
        return new ThreadTransformer<>(false);
    }

    /**
     * 在 io 线程执行 (网络请求)、主线程回调
     */
    public static <T> ThreadTransformer<T> workerSIOThreadChange() {
        return new ThreadTransformer<>(true);
    }

    public static <T> ThreadTransformer<T> workerThreadChange() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> workerIOThreadChange() {
        return new ThreadTransformer<>(true);
    }

    public static <T> ThreadTransformer<T> workerFThreadChange() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> workerScheduler() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> schedulerTransformer() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> applySchedulers() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> rxSchedulers() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> getLocalTaskTransformer() {
        return new ThreadTransformer<>(false);
    }

    public static <T> ThreadTransformer<T> ioMainTransformer() {
        return new ThreadTransformer<>(true);
    }

    public static <T> ThreadTransformer<T> getNetTaskTransformer() {
        return new ThreadTransformer<>(true);
    }

    /**
     * 图片处理用计算线程
     */
    public static <T> ThreadTransformer<T> imageThreadChange() {
        return new ThreadTransformer<>(Schedulers.computation(), rx.schedulers.Schedulers.computation());
    }

    /**
     * One object implements every RxJava 2 transformer type plus the RxJava 1 Transformer, so a
     * single factory result can be composed onto any kind of stream.
     */
    public static final class ThreadTransformer<T> implements ObservableTransformer<T, T>, FlowableTransformer<T, T>,
            SingleTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer, rx.Observable.Transformer<T, T> {

        private final Scheduler worker;
        private final rx.Scheduler workerV1;

        /**
         * true selects io for both RxJava versions; false selects the shared pool through
         * workerThread and workerScheduler1. The schedulers are chosen here, at construction, not
         * when the stream is subscribed.
         */
        ThreadTransformer(boolean io) {
            this(io ? Schedulers.io() : workerThread(), io ? rx.schedulers.Schedulers.io() : workerScheduler1());
        }

        ThreadTransformer(Scheduler worker, rx.Scheduler workerV1) {
            this.worker = worker;
            this.workerV1 = workerV1;
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(worker).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(worker).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            return upstream.subscribeOn(worker).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            return upstream.subscribeOn(worker).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public CompletableSource apply(Completable upstream) {
            return upstream.subscribeOn(worker).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public rx.Observable<T> call(rx.Observable<T> upstream) {
            // RxJava 1 results come back through mainThreadV1, which runs inline when the emission
            // is already on the main looper.
            return upstream.subscribeOn(workerV1).observeOn(mainThreadV1());
        }
    }
}
