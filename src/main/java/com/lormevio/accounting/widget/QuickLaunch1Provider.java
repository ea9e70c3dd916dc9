/*
 * Builds a four-button home-screen widget in which every tap target starts StartActivity. One
 * button is a plain launch with PARAM_NO_LOCK false. The other three carry a data URI from
 * AppUtils.createJzUri that names either AddRecordActivity (with PARAM_IN_OUT "1" or "0") or
 * AccountTreeActivity. onUpdate rebuilds each listed instance the same way, and onEnabled only
 * records an analytics event.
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
import com.lormevio.accounting.jz.AccountTreeActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.StartActivity;

import java.util.HashMap;
import java.util.Map;

public class QuickLaunch1Provider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls this when the first instance of this widget is added, not for each
        // later one.
        EventTracker.trackEvent(context, "widget4*1", "小插件4*1");
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the broadcast to onUpdate, onEnabled and the other callbacks,
        // so dropping this call would silence them.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Every instance gets identical views and targets; only the request codes differ per
        // instance.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.view_quick1_start_launcher);
            // open the app
            Map<String, String> pms = new HashMap<>();
            // One Intent is reused for all four buttons. Each getActivity call hands its current
            // state to the system, so later changes to extras and data affect only later
            // PendingIntents.
            Intent intent = new Intent(context, StartActivity.class);
            intent.putExtra("PARAM_NO_LOCK", false);
            // Request codes appWidgetId+10 to +13 keep the four PendingIntents apart (widget 5
            // uses 15, 16, 17, 18). FLAG_CANCEL_CURRENT replaces any earlier match, so the new
            // extras take effect.
            PendingIntent contentIntent = PendingIntent.getActivity(context, appWidgetId + 10, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_name, contentIntent);
            // add record, PARAM_IN_OUT "1"
            pms.clear();
            // Overwrites the false value sent with the plain launch; the remaining buttons all
            // skip the lock.
            intent.putExtra("PARAM_NO_LOCK", true);
            pms.put("PARAM_WIDGET", "PARAM_WIDGET");
            pms.put("PARAM_IN_OUT", "1");
            intent.setData(AppUtils.createJzUri(AddRecordActivity.class, pms));
            PendingIntent updateIntent = PendingIntent.getActivity(context, appWidgetId + 11, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_account, updateIntent);
            // add record, PARAM_IN_OUT "0"
            pms.clear();
            intent.putExtra("PARAM_NO_LOCK", true);
            pms.put("PARAM_WIDGET", "PARAM_WIDGET");
            pms.put("PARAM_IN_OUT", "0");
            intent.setData(AppUtils.createJzUri(AddRecordActivity.class, pms));
            updateIntent = PendingIntent.getActivity(context, appWidgetId + 12, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_in, updateIntent);
            // open the account tree
            pms.clear();
            intent.putExtra("PARAM_NO_LOCK", true);
            pms.put("PARAM_WIDGET", "PARAM_WIDGET");
            intent.setData(AppUtils.createJzUri(AccountTreeActivity.class, pms));
            PendingIntent logoIntent = PendingIntent.getActivity(context, appWidgetId + 13, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_sign, logoIntent);
            // Pushes the finished views to the host; no click target is live until this runs.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
