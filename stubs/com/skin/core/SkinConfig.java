/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Looks skin values up by resource name: first in the loaded skin package, then in the app's own
 * resources. A colour that can't be found is -1, anything else that can't be found is null.
 */
public class SkinConfig {

    private volatile Context appContext;
    private volatile Resources skinResources;
    private volatile String skinPackageName;

    SkinConfig() {
    }

    void setAppContext(Context context) {
        this.appContext = context;
    }

    synchronized void setSkin(Resources resources, String packageName) {
        this.skinResources = resources;
        this.skinPackageName = packageName;
    }

    boolean isExternal() {
        return skinResources != null;
    }

    String getSkinPackageName() {
        return skinPackageName;
    }

    public int getColor(String name) {
        Resources skin = skinResources;
        int id = lookup(skin, skinPackageName, name, "color");
        if (id != 0) {
            try {
                return skin.getColor(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        Context context = appContext;
        id = context == null ? 0 : lookup(context.getResources(), context.getPackageName(), name, "color");
        if (id != 0) {
            try {
                return context.getResources().getColor(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return -1;
    }

    public ColorStateList getColorStateList(String name) {
        Resources skin = skinResources;
        int id = lookup(skin, skinPackageName, name, "color");
        if (id != 0) {
            try {
                return skin.getColorStateList(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        Context context = appContext;
        id = context == null ? 0 : lookup(context.getResources(), context.getPackageName(), name, "color");
        if (id != 0) {
            try {
                return context.getResources().getColorStateList(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return null;
    }

    public Drawable getDrawable(String name) {
        Drawable drawable = findDrawable(skinResources, skinPackageName, name);
        if (drawable == null) {
            Context context = appContext;
            if (context != null) {
                drawable = findDrawable(context.getResources(), context.getPackageName(), name);
            }
        }
        return drawable;
    }

    public String getString(String name) {
        Resources skin = skinResources;
        int id = lookup(skin, skinPackageName, name, "string");
        if (id != 0) {
            try {
                return skin.getString(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        Context context = appContext;
        id = context == null ? 0 : lookup(context.getResources(), context.getPackageName(), name, "string");
        if (id != 0) {
            try {
                return context.getResources().getString(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return null;
    }

    // 图片可以放在drawable或mipmap里，只有颜色的名字给出纯色图
    private static Drawable findDrawable(Resources res, String pkg, String name) {
        int id = lookup(res, pkg, name, "drawable");
        if (id == 0) {
            id = lookup(res, pkg, name, "mipmap");
        }
        try {
            if (id != 0) {
                return res.getDrawable(id);
            }
            id = lookup(res, pkg, name, "color");
            if (id != 0) {
                return new ColorDrawable(res.getColor(id));
            }
        } catch (Resources.NotFoundException ignored) {
        }
        return null;
    }

    private static int lookup(Resources res, String pkg, String name, String type) {
        if (res == null || TextUtils.isEmpty(pkg) || TextUtils.isEmpty(name)) {
            return 0;
        }
        return res.getIdentifier(name, type, pkg);
    }
}
