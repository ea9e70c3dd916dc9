/*
 * Drives the add-loan screen end to end through the helpers of LoanTestSupport, then reads the
 * store to check what each save wrote. Every test starts from pickAccountType, which opens
 * AddLoanOwedActivity as the next started screen. Fields are filled with type and
 * Switch.setChecked, then save_loan_owed is clicked. A reminder needs its own screen: switching it
 * on starts AddRemindActivity, and that screen's result is handed back to the add screen by hand
 * before saving. The debt test then restarts the app, fires the matching alarm and follows the
 * notification's tap to the detail page.
 */
package com.lormevio.accounting.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Switch;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddLoanOwedActivity;
import com.lormevio.accounting.jz.AddRemindActivity;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.sync.RemindAlarmReceiver;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class LoanAddTest extends LoanTestSupport {

    /** Fund tab "+", 借出款: person, amount, interest at 5%, a reminder; the loan, its two charges and the reminder are stored. */
    @Test
    public void addLoanWithInterestAndReminder() throws Exception {
        // Account type "10" is the lent account, which is why the stored loan type is expected to
        // be 0.
        pickAccountType("10");
        AddLoanOwedActivity add = startNext(AddLoanOwedActivity.class);
        type(add, R.id.loan_owed_person, "小王");
        type(add, R.id.loan_owed_money, "1000");
        ((Switch) add.findViewById(R.id.switch_interest)).setChecked(true);
        type(add, R.id.rate_num, "5");
        ((Switch) add.findViewById(R.id.switch_remind)).setChecked(true);
        idle();
        // Turning the reminder switch on is what starts AddRemindActivity; the idle() above lets
        // that start happen before startNext looks for it.
        AddRemindActivity remind = startNext(AddRemindActivity.class);
        click(remind, R.id.save);
        // Robolectric does not route a finished activity's result back to its caller, so the
        // reminder screen's result code and intent are delivered to the add screen here; without
        // this the add screen never sees the reminder that the assertNotNull on getRemind checks.
        shadowOf(add).receiveResult(remind.getIntent(), shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
        idle();
        click(add, R.id.save_loan_owed);

        assertTrue(add.isFinishing());
        FundAccount lent = accountOfType("10");
        List<LoanOwed> loans = loans(lent.getFundId());
        assertEquals(1, loans.size());
        LoanOwed saved = loans.get(0);
        assertEquals("小王", saved.getLenderOrBorrower());
        assertEquals(1000, saved.getLoanOwedMoney(), 0.001);
        assertEquals(0, saved.getType());
        assertEquals(1, saved.getIsInterest());
        // The typed 5 is a percentage and is stored as the fraction 0.05.
        assertEquals(0.05, saved.getRate(), 1e-9);
        assertNotNull(saved.getRemind());
        List<UserCharge> charges = liveCharges(saved.getLoanId());
        // One save yields two charges for the loan, counted among its charges whose operation type
        // is not 2.
        assertEquals(2, charges.size());
        // The account's record list must be the next screen started after the save.
        startNext(LoanOwedRecordActivity.class);
    }

    /** 欠款 with a reminder; the reminder fires and its tap opens the debt's detail in the debt layout. */
    @Test
    public void debtReminderTapOpensTheDebtDetail() throws Exception {
        pickAccountType("11");
        AddLoanOwedActivity add = startNext(AddLoanOwedActivity.class);
        type(add, R.id.loan_owed_person, "王五");
        type(add, R.id.loan_owed_money, "800");
        ((Switch) add.findViewById(R.id.switch_remind)).setChecked(true);
        idle();
        AddRemindActivity remind = startNext(AddRemindActivity.class);
        click(remind, R.id.ll_date);
        WheelView year = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_year);
        // Moves the dialog's year wheel one position later, without animation (false), before the
        // date is confirmed with ok.
        year.setCurrentPos(year.getCurrentPos() + 1, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        click(remind, R.id.save);
        shadowOf(add).receiveResult(remind.getIntent(), shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
        idle();
        click(add, R.id.save_loan_owed);
        // The app's next start syncs and then sets the reminders' alarms.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        // Runs the services StartActivity started, so the alarm for the new reminder exists before
        // the scheduled alarms are scanned.
        runStartedServices();

        String remindId = loans(accountOfType("11").getFundId()).get(0).getRemind().getRemindId();
        Intent fired = null;
        // Each alarm's PendingIntent is matched by the URI fragment of its saved intent, which
        // carries the reminder id; if no alarm matches, fired stays null and the assert below
        // fails.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (remindId.equals(shadowOf(a.operation).getSavedIntent().getData().getFragment())) fired = shadowOf(a.operation).getSavedIntent();
        }
        assertNotNull(fired);
        // The receiver is called directly with the matched intent in place of the alarm going off;
        // the services it starts are then run so the notification gets posted.
        new RemindAlarmReceiver().onReceive(app(), fired);
        runStartedServices();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Clears the activities started so far, so the startNext calls below see only the screens
        // opened from the notification's intent.
        shadowOf(app()).clearNextStartedActivities();
        start(StartActivity.class, tap);
        runStartedServices();
        // The tap goes through StartActivity, then MainActivity, before the detail opens; each
        // must be taken in that order.
        startNext(MainActivity.class);
        LoanOwedDetailActivity detail = startNext(LoanOwedDetailActivity.class);
        List<String> texts = visibleTexts(detail.findViewById(R.id.container_view));
        // These labels, with the person's name, show only in the debt layout; the list of visible
        // texts is the failure message.
        assertTrue(texts.toString(), texts.contains("欠款人") && texts.contains("欠款总额") && texts.contains("王五"));
    }

    /** An empty person or a zero amount is refused and nothing is stored. */
    @Test
    public void emptyPersonOrZeroAmountIsRefused() {
        pickAccountType("11");
        AddLoanOwedActivity add = startNext(AddLoanOwedActivity.class);
        // An amount but no person gives the first refusal.
        type(add, R.id.loan_owed_money, "100");
        click(add, R.id.save_loan_owed);
        assertEquals("欠款人不能为空哦", toast());
        type(add, R.id.loan_owed_person, "老李");
        // A person with a zero amount gives the second refusal; after both, the add screen must
        // still be open and no loan stored.
        type(add, R.id.loan_owed_money, "0");
        click(add, R.id.save_loan_owed);
        assertEquals("金额不能为0哦", toast());
        assertFalse(add.isFinishing());
        assertTrue(loans(accountOfType("11").getFundId()).isEmpty());
    }
}
