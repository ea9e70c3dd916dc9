/*
 * Builds a single-button widget whose tap starts StartActivity with PARAM_NO_LOCK true and a data
 * URI from AppUtils.createJzUri naming AddRecordActivity. Only PARAM_WIDGET is sent, with no
 * PARAM_IN_OUT. onEnabled records an analytics event when the first instance is added.
 */
package com.lormevio.accounting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.StartActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 小窗口：单个大按钮，简洁
 */
public class QuickLaunch2Provider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Uses its own event key, distinct from the one the four-button widget sends.
        EventTracker.trackEvent(context, "widget1*1", "小插件1*1");
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegating lets the base class route update and enable broadcasts to the overridden
        // callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each instance gets the same single target, rebuilt from scratch on every update.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.view_quick2_start_launcher);
            // add record
            Map<String, String> pms = new HashMap<>();
            Intent intent = new Intent(context, StartActivity.class);
            intent.putExtra("PARAM_NO_LOCK", true);
            pms.put("PARAM_WIDGET", "PARAM_WIDGET");
            intent.setData(AppUtils.createJzUri(AddRecordActivity.class, pms));
            // Request code appWidgetId+100 is unique per instance within this provider.
            // FLAG_CANCEL_CURRENT makes each update replace the previous PendingIntent for that
            // code.
            PendingIntent contentIntent = PendingIntent.getActivity(context, appWidgetId + 100, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.quick_start_icon, contentIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
