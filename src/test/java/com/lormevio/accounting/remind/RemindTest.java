/*
 * Drives the reminder feature through its screens under Robolectric and checks what the database,
 * the shadow alarm manager and the shadow notification manager hold afterwards. addRemind walks
 * from the main screen through the reminder list into the add screen, fills name, date and time,
 * saves, and leaves the list activity in the list field for later steps. reminds and remind look
 * up stored reminders by name, alarms narrows the scheduled alarms to one reminder, and rowOf
 * finds a reminder's position in the list. Tests call runStartedServices before counting alarms or
 * notifications, so that work handed to started services has finished first.
 */
package com.lormevio.accounting.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Switch;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddRemindActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RemindListActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.sync.RemindAlarmReceiver;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemindTest extends RemindTestSupport {

    /**
     * Set by addRemind and by emptyNameAndPastOnceAreRefused; switchOffEditAndDeleteReminder reads
     * its ListView, so it depends on addRemind having run first.
     */
    private RemindListActivity list;

    /** More tab → 记账提醒 → 添加提醒; the name typed, the date a year on, 21:30; saved. */
    private AddRemindActivity addRemind(String name) {
        launchToMain();
        clickMoreRow("记账提醒");
        list = startNext(RemindListActivity.class);
        click(list, R.id.remind_add);
        AddRemindActivity add = startNext(AddRemindActivity.class);
        type(add, R.id.remind_name, name);
        // The date row opens a picker, and pickYear(1) moves it one year ahead, which the first
        // test checks as the current year plus one.
        tap(add.findViewById(R.id.ll_date));
        pickYear(1);
        // The time row opens a dialog whose hour and minute wheels are set directly to 21 and 30
        // without animation before its ok button is pressed.
        click(add, R.id.ll_time);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.dayHour)).setCurrentPos(21, false);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.dayMinute)).setCurrentPos(30, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Idling lets the dialog's result reach the add screen before save reads the chosen time.
        idle();
        click(add, R.id.save);
        return add;
    }

    /** The stored reminders named name (the app also keeps a default one). */
    private static List<Remind> reminds(String name) throws Exception {
        // Returns an empty list when no row has the name, so tests can assert that nothing was
        // stored.
        return DBHelper.getInstance(app()).getRemindDao().queryForEq(Remind.C_NAME, name);
    }

    private static Remind remind(String name) throws Exception {
        List<Remind> found = reminds(name);
        // Exactly one match is required, so a duplicate save or a missing row fails here; a
        // deleted reminder still counts because it stays stored.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The alarms set for this reminder (its id is the fragment of the alarm intent's data). */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Remind remind) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's PendingIntent keeps the intent it wraps; only alarms whose data URI
            // fragment equals this reminder's id are kept, so the app's default reminder is not
            // counted.
            if (remind.getRemindId().equals(shadowOf(a.operation).getSavedIntent().getData().getFragment())) out.add(a);
        }
        return out;
    }

    /** The list position of the reminder named name. */
    private int rowOf(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // Null items are skipped, and every other item is cast to Remind.
            if (item != null && name.equals(((Remind) item).getName())) return i;
        }
        // Failing with the name makes clear which reminder is missing from the list.
        throw new AssertionError("no row " + name);
    }

    /** A reminder added from the More tab is stored and its alarm is set for its first time. */
    @Test
    public void addedReminderIsStoredAndScheduled() throws Exception {
        AddRemindActivity add = addRemind("晚上记账");
        assertTrue(add.isFinishing());
        Remind remind = remind("晚上记账");
        assertEquals(Remind.CYCLE_DAY, remind.getCycle());
        assertEquals(1, remind.getState());

        runStartedServices();
        Calendar due = Calendar.getInstance();
        due.setTime(remind.getStartDate());
        // The year is a year on because addRemind called pickYear(1).
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, due.get(Calendar.YEAR));
        assertEquals(21, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        assertEquals(1, alarms(remind).size());
        // The alarm's trigger time must be exactly the stored start date in milliseconds.
        assertEquals(remind.getStartDate().getTime(), alarms(remind).get(0).getTriggerAtMs());
    }

    /** The alarm goes off: a notification is posted whose tap opens the add-record screen through the start screen. */
    @Test
    public void dueReminderNotifiesAndOpensAddRecord() throws Exception {
        addRemind("晚上记账");
        runStartedServices();
        // The alarm's saved intent is handed straight to a new RemindAlarmReceiver, so the test
        // does not wait for the alarm manager to fire it.
        Intent fired = shadowOf(alarms(remind("晚上记账")).get(0).operation).getSavedIntent();
        new RemindAlarmReceiver().onReceive(app(), fired);
        runStartedServices();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("晚上记账", shadowOf(posted.get(0)).getContentText().toString());
        // Firing records when it reminded, so this date is set afterwards.
        assertNotNull(remind("晚上记账").getLastRemindDate());

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // Clearing the queue means the startNext calls below see only activities started by the
        // notification tap.
        shadowOf(app()).clearNextStartedActivities();
        start(StartActivity.class, tap);
        runStartedServices();
        // The start screen must go on to the main screen, and that in turn to the add-record
        // screen, in this order.
        startNext(MainActivity.class);
        startNext(AddRecordActivity.class);
    }

    /** Switched off in the list: stored off, no alarm, and still shown off when the row is shown again; then opened, renamed, and deleted (kept for sync, gone from the list). */
    @Test
    public void switchOffEditAndDeleteReminder() throws Exception {
        addRemind("晚上记账");
        runStartedServices();
        idle();
        ListView rows = (ListView) list.findViewById(R.id.remind_list);
        // Passing no convertView builds a fresh row, so its switch shows the adapter's data and
        // not a reused view's state.
        Switch on = (Switch) rows.getAdapter().getView(rowOf(rows, "晚上记账"), null, rows).findViewById(R.id.remind_switch);
        assertTrue(on.isChecked());
        on.performClick();
        idle();
        runStartedServices();
        assertEquals(0, remind("晚上记账").getState());
        assertEquals(0, alarms(remind("晚上记账")).size());
        // A second freshly built row must also show the switch off, proving the state comes from
        // the stored reminder.
        assertFalse(((Switch) rows.getAdapter().getView(rowOf(rows, "晚上记账"), null, rows).findViewById(R.id.remind_switch)).isChecked());

        // A null view is enough for performItemClick to open the editor for that position.
        rows.performItemClick(null, rowOf(rows, "晚上记账"), 0);
        AddRemindActivity edit = startNext(AddRemindActivity.class);
        type(edit, R.id.remind_name, "午饭记账");
        click(edit, R.id.save);
        assertEquals(1, reminds("午饭记账").size());

        rows.performItemClick(null, rowOf(rows, "午饭记账"), 0);
        edit = startNext(AddRemindActivity.class);
        click(edit, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        // After deletion the row stays stored with operation type 2, and the loop below checks
        // that the list no longer shows it.
        assertEquals(2, remind("午饭记账").getOperationType());
        int left = rows.getAdapter().getCount();
        for (int i = 0; i < left; i++) {
            Object item = rows.getAdapter().getItem(i);
            assertTrue(item == null || !"午饭记账".equals(((Remind) item).getName()));
        }
    }

    /** An empty name is refused; a one-time reminder in the past is refused. Nothing is stored. */
    @Test
    public void emptyNameAndPastOnceAreRefused() throws Exception {
        launchToMain();
        clickMoreRow("记账提醒");
        list = startNext(RemindListActivity.class);
        click(list, R.id.remind_add);
        AddRemindActivity add = startNext(AddRemindActivity.class);
        // A name of a single space is refused with the same message as an empty one.
        type(add, R.id.remind_name, " ");
        click(add, R.id.save);
        assertEquals("请输入提醒名称", ShadowToast.getTextOfLatestToast());

        type(add, R.id.remind_name, "一次");
        click(add, R.id.ll_cycle);
        android.support.v7.widget.RecyclerView cycles = (android.support.v7.widget.RecyclerView)
                ShadowDialog.getLatestDialog().findViewById(R.id.items);
        // Measuring and laying out the dialog's RecyclerView creates its view holders; without
        // this findViewHolderForAdapterPosition returns null.
        cycles.measure(0, 0);
        cycles.layout(0, 0, 1080, 4000);
        cycles.findViewHolderForAdapterPosition(0).itemView.performClick(); // 仅一次
        idle();
        assertEquals("仅一次", ((android.widget.TextView) add.findViewById(R.id.remind_cycle)).getText().toString());
        tap(add.findViewById(R.id.ll_date));
        // Moving the date a year back makes a once-only reminder's time already past, which save
        // refuses.
        pickYear(-1);
        click(add, R.id.save);
        assertEquals("提醒时间已过，请重新选择", ShadowToast.getTextOfLatestToast());
        assertEquals(0, reminds("一次").size());
    }
}
