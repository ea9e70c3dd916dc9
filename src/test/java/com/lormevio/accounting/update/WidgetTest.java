/*
 * Covers the home-screen widgets: a button click fires its PendingIntent, which must start
 * StartActivity carrying a jz link. The test then launches that intent through to the main screen
 * and expects the linked screen to open next. Since Robolectric keeps one shared Intent for the
 * four-button widget, the income and expense buttons are checked with hand-built intents.
 */
package com.lormevio.accounting.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter5;
import com.lormevio.accounting.jz.AccountTreeActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.widget.QuickLaunch1Provider;
import com.lormevio.accounting.widget.QuickLaunch2Provider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/** A widget button starts the launcher screen with its jz:// link, which then opens the screen over the main one. */
public class WidgetTest extends AppTestBase {

    private static View widget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // Creates a widget instance of the provider in the shadow manager and returns the view it
        // renders, whose buttons carry the provider's PendingIntents.
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app()));
        return manager.getViewFor(manager.createWidget(provider, layout));
    }

    /** Clicks a widget button and follows the app from the launcher screen it opens. */
    private static Intent clickAndFollow(View button) {
        button.performClick();
        // The click fires the button's PendingIntent, which the shadow application records as a
        // started activity.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent);
        return follow(intent);
    }

    /** Starts the launcher screen with the widget's intent and follows the app to the main screen. */
    private static Intent follow(Intent intent) {
        // Every widget link must go through the launcher screen; the intent is returned so callers
        // can read its data.
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        launchToMainScreen(intent);
        return intent;
    }

    /**
     * Robolectric's PendingIntent keeps the one Intent object that the provider reuses for its four
     * buttons (a device copies it when each PendingIntent is made), so every button here carries the
     * last link set, the tree's; that button is the one checked.
     */
    @Test
    public void fourButtonWidgetSignButtonOpensTheTree() {
        View view = widget(QuickLaunch1Provider.class, R.layout.view_quick1_start_launcher);
        Intent sign = clickAndFollow(view.findViewById(R.id.ll_sign));
        // The widget marker parameter is carried through the link, and its value equals its name.
        assertEquals("PARAM_WIDGET", sign.getData().getQueryParameter("PARAM_WIDGET"));
        // After the main screen comes up, the tree screen has to be the next activity started.
        startNext(AccountTreeActivity.class);
    }

    /**
     * 记收入 (PARAM_IN_OUT "0") opens the record screen on the income categories and 记支出 ("1") on
     * the expense ones. As a click here follows only the last link set (see above), each button's
     * intent is built as the provider builds it and handed to the launcher screen.
     */
    @Test
    public void fourButtonWidgetAddButtonsOpenIncomeAndExpense() {
        assertEquals(0, categoryTypeOpenedWith("0"));
        assertEquals(1, categoryTypeOpenedWith("1"));
    }

    private static int categoryTypeOpenedWith(String inOut) {
        Map<String, String> pms = new HashMap<>();
        pms.put("PARAM_WIDGET", "PARAM_WIDGET");
        pms.put("PARAM_IN_OUT", inOut);
        // PARAM_NO_LOCK is set and the link built with AppUtils.createJzUri, as the provider does.
        // With inOut "0" the record screen's adapter reports category type 0 (income), and with
        // "1" it reports 1 (expense).
        follow(new Intent(app(), StartActivity.class).putExtra("PARAM_NO_LOCK", true)
                .setData(AppUtils.createJzUri(AddRecordActivity.class, pms)));
        AddRecordActivity add = startNext(AddRecordActivity.class);
        // The category type is read from the adapter behind the charge_types list, which is where
        // the record screen keeps which side it opened on.
        return ((BillTypeAdapter5) ((RecyclerView) add.findViewById(R.id.charge_types)).getAdapter()).getCategoryType();
    }

    @Test
    public void oneButtonWidgetOpensANewRecord() {
        View view = widget(QuickLaunch2Provider.class, R.layout.view_quick2_start_launcher);
        // The single button needs no hand-built intent, because this provider has only one link.
        clickAndFollow(view.findViewById(R.id.quick_start_icon));
        startNext(AddRecordActivity.class);
    }
}
