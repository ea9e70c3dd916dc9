/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.skin.core.attr.SkinAttrHandler;
import com.skin.core.callback.SkinChangeListener;
import com.skin.core.listener.SkinUpdateListener;
import com.skin.core.observer.SkinObserver;
import com.skin.loader.listener.SkinLoaderListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads a skin package (an APK holding resources under the same names as the app's skin_*
 * resources), keeps its path in preferences so it is loaded again at the next start, and tells
 * the views of the open activities and the registered listeners when the skin changes.
 */
public class SkinManager {

    private static final String TAG = "SkinManager";
    private static final String PREFS_NAME = "skin_manager";
    private static final String KEY_SKIN_PATH = "skin_path";

    private static volatile SkinManager instance;

    private final SkinResourceManager resourceManager = new SkinResourceManager();
    private final Map<String, SkinAttrHandler> attrHandlers = new HashMap<>();
    private final List<WeakReference<SkinChangeListener>> listeners = new CopyOnWriteArrayList<>();
    private final List<WeakReference<Activity>> activities = new CopyOnWriteArrayList<>();
    private final ExecutorService loader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "skin-loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Application application;
    private Context context;
    private volatile String skinPath;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the skin applied last time (a skin file that is gone falls back to the default skin)
     * and starts following the activities, so their views get the new skin when it changes.
     */
    public void init(Application application) {
        if (this.application == application) {
            return;
        }
        this.application = application;
        context = application.getApplicationContext();
        resourceManager.setAppContext(context);
        resourceManager.setSkin(null, null);
        skinPath = null;
        activities.clear();
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        String saved = prefs().getString(KEY_SKIN_PATH, null);
        if (!TextUtils.isEmpty(saved)) {
            try {
                SkinPackage skin = openSkinPackage(saved);
                resourceManager.setSkin(skin.resources, skin.packageName);
                skinPath = saved;
            } catch (Exception e) {
                Log.w(TAG, "saved skin can't be loaded, using the default skin: " + saved, e);
                prefs().edit().remove(KEY_SKIN_PATH).apply();
            }
        }
    }

    public Map<String, SkinAttrHandler> getAttrHandlers() {
        return attrHandlers;
    }

    public SkinConfig getSkinConfig() {
        return resourceManager;
    }

    public SkinConfig getConfig() {
        return resourceManager;
    }

    public SkinResourceManager getResourceManager() {
        return resourceManager;
    }

    public SkinResources getResources() {
        return resourceManager;
    }

    public SkinResources getSkinResources() {
        return resourceManager;
    }

    /**
     * Whether a skin package is in use (false for the built-in skin).
     */
    public boolean isExternalSkin() {
        return resourceManager.isExternal();
    }

    public boolean isSkinLoaded() {
        return isExternalSkin();
    }

    public boolean isSkinApplied() {
        return isExternalSkin();
    }

    /**
     * The path of the skin package in use, null for the built-in skin.
     */
    public String getSkinPath() {
        return isExternalSkin() ? skinPath : null;
    }

    /**
     * The package name of the skin in use, "" for the built-in skin.
     */
    public String getSkinPackageName() {
        String name = resourceManager.getSkinPackageName();
        return name == null ? "" : name;
    }

    /**
     * Loads the skin package at path off the main thread; the listener (may be null) and the
     * skin listeners are told on the main thread.
     */
    public void loadSkin(final String path, final SkinLoaderListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        if (context == null) {
            deliverFailure(listener, new IllegalStateException("SkinManager.init() has not been called"));
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final SkinPackage skin;
                try {
                    skin = openSkinPackage(path);
                } catch (Exception e) {
                    deliverFailure(listener, e);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        resourceManager.setSkin(skin.resources, skin.packageName);
                        skinPath = path;
                        prefs().edit().putString(KEY_SKIN_PATH, path).apply();
                        notifySkinChanged();
                        if (listener != null) {
                            listener.onSuccess();
                            listener.onCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * Goes back to the app's own resources and forgets the saved skin.
     */
    public void restoreDefaultSkin() {
        resourceManager.setSkin(null, null);
        skinPath = null;
        if (context != null) {
            prefs().edit().remove(KEY_SKIN_PATH).apply();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifySkinChanged();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifySkinChanged();
                }
            });
        }
    }

    public void addSkinChangeListener(SkinChangeListener listener) {
        if (listener != null) {
            removeSkinChangeListener(listener);
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void removeSkinChangeListener(SkinChangeListener listener) {
        for (WeakReference<SkinChangeListener> ref : listeners) {
            SkinChangeListener l = ref.get();
            if (l == null || l == listener) {
                listeners.remove(ref);
            }
        }
    }

    /**
     * Gives the current skin to every view under root that takes one.
     */
    public void applySkin(View root) {
        if (root == null) {
            return;
        }
        if (root instanceof SkinObserver) {
            ((SkinObserver) root).applySkin(resourceManager);
        }
        if (root instanceof SkinChangeListener) {
            ((SkinChangeListener) root).onSkinChanged(resourceManager);
        }
        if (root instanceof SkinUpdateListener) {
            ((SkinUpdateListener) root).applySkin(resourceManager);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkin(group.getChildAt(i));
            }
        }
    }

    /**
     * Applies one skinnable attribute to a view through the handler registered for its name.
     *
     * @return false when no handler takes that attribute
     */
    public boolean applyAttr(View view, String attrName, String resName) {
        SkinAttrHandler handler = attrHandlers.get(attrName);
        if (handler == null || view == null) {
            return false;
        }
        handler.apply(resourceManager, view, resName);
        return true;
    }

    private void notifySkinChanged() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity == null) {
                activities.remove(ref);
            } else if (activity.getWindow() != null) {
                applySkin(activity.getWindow().peekDecorView());
            }
        }
        for (WeakReference<SkinChangeListener> ref : listeners) {
            SkinChangeListener listener = ref.get();
            if (listener == null) {
                listeners.remove(ref);
            } else {
                listener.onSkinChanged(resourceManager);
            }
        }
    }

    private void deliverFailure(final SkinLoaderListener listener, final Exception e) {
        Log.w(TAG, "load skin failed", e);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(e);
                listener.onError(e);
            }
        });
    }

    private SkinPackage openSkinPackage(String path) throws Exception {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            throw new FileNotFoundException("skin package not found: " + path);
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null || TextUtils.isEmpty(info.packageName)) {
            throw new IllegalArgumentException("not a skin package: " + path);
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        Resources resources = pm.getResourcesForApplication(appInfo);
        return new SkinPackage(resources, info.packageName);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final class SkinPackage {
        final Resources resources;
        final String packageName;

        SkinPackage(Resources resources, String packageName) {
            this.resources = resources;
            this.packageName = packageName;
        }
    }

    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(new WeakReference<>(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            List<WeakReference<Activity>> gone = new ArrayList<>();
            for (WeakReference<Activity> ref : activities) {
                if (ref.get() == null || ref.get() == activity) {
                    gone.add(ref);
                }
            }
            activities.removeAll(gone);
        }
    }
}
