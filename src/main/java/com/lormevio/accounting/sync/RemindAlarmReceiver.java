/*
 * Receives the reminder alarm broadcast, reads the reminder id from the fragment of the intent's
 * data URI, logs it and forwards it to AccountRemindService. Other actions are ignored.
 */
package com.lormevio.accounting.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lormevio.accounting.util.Logger;

public class RemindAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.geren.jz.RemindAlarm".equals(intent.getAction())) {
            Uri data = intent.getData();
            String remindId = data == null ? null : data.getFragment();
            Logger logger = new Logger("RemindAlarmReceiver");
            if (TextUtils.isEmpty(remindId)) {
                logger.error("receive remind null remind id");
            } else {
                logger.info("receive remind id->" + remindId);
            }
            // The id is forwarded even when it is missing or empty; that case is only logged as an
            // error.
            AccountRemindService.startShowRemind(context, remindId);
        }
    }
}
