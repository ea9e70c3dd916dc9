/*
 * Gives the search-area tests a shared launch. launchMain marks the intro key, starts
 * StartActivity as a launcher would, runs the services it started, lets 2300 ms pass, then takes
 * the MainActivity started next and keeps it in main. mineTab and accountTab read from main, so
 * launchMain must run before them. storeExpense stores a charge dated now.
 */
package com.lormevio.accounting.search;


import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.records.RecordsTestSupport;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import java.util.Date;

/** Launch to the main screen and store records through the app's own service. */
abstract class SearchSupport extends AppTestBase {

    protected MainActivity main;

    protected MainActivity launchMain() {
        return launchMain(null);
    }

    /** beforeMain runs once the user exists, before the main screen is built. */
    protected MainActivity launchMain(Runnable beforeMain) {
        // Writes "1" under StartActivity.INTRO_VERSION_KEY before the launch, so the start screen
        // finds it set.
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        // The hook runs after the started services and before the delay that brings up
        // MainActivity, so data it stores is there when the main screen first loads.
        if (beforeMain != null) beforeMain.run();
        idleFor(2300);
        main = startNext(MainActivity.class);
        return main;
    }

    /** The 更多 tab, shown so that its content is built. */
    protected Fragment mineTab() {
        main.findViewById(com.lormevio.accounting.R.id.me_layout).performClick();
        idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(com.lormevio.accounting.R.id.pager);
        // Index 3 of the pager adapter is taken as the More tab; the click and idle before it make
        // sure its content exists.
        return ((com.lormevio.accounting.adapter.FragmentTabPagerAdapter) pager.getAdapter()).getFragment(3);
    }

    protected AccountFragment accountTab() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) return (AccountFragment) f;
        }
        // Fails the test if no AccountFragment is among main's fragments.
        throw new AssertionError("no AccountFragment in the main pager");
    }

    protected static User user() {
        return JZApp.getCurrentUser();
    }

    protected static UserCharge storeExpense(double money, String memo) throws Exception {
        return RecordsTestSupport.storeExpense(money, memo, new Date());
    }
}
