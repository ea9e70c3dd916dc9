/*
 * Launches the app from its launcher intent under Robolectric and prints what each screen shows,
 * asserting nothing. It starts StartActivity and then either taps the intro's skip button or
 * waits. It then takes MainActivity from the started-activity queue and prints the tab titles and
 * the first tab fragment's visible texts. Each startNext has to come after the step that launched
 * that screen, because screens are taken from that queue in order.
 */
package com.lormevio.accounting;

import static org.junit.Assume.assumeTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.lormevio.accounting.adapter.FragmentTabPagerAdapter;
import com.lormevio.accounting.jz.IntroFragment;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;

import org.junit.Test;

/**
 * The start command: launches the app from its launcher entry under Robolectric, with the backend
 * stand-in on loopback, and prints what the screens show. Skipped unless -DstartApp=true:
 * mvn -B -q test -Dtest=StartApp -DstartApp=true -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

    @Test
    public void startFromLauncher() {
        // Without -DstartApp=true, Boolean.getBoolean returns false and JUnit reports the test as
        // skipped rather than failed, so ordinary runs pass over it.
        assumeTrue(Boolean.getBoolean("startApp"));
        System.out.println("backend stand-in: " + server.getUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName());
        StartActivity start = start(StartActivity.class, launcher);
        runStartedServices();
        System.out.println("== " + start.getClass().getSimpleName());
        Fragment intro = start.getSupportFragmentManager().findFragmentById(R.id.rootView);
        // The fragment in rootView may or may not be the intro. When it is, tapping btn_next moves
        // on; otherwise the test idles 2300 and lets StartActivity go on to MainActivity by
        // itself.
        if (intro instanceof IntroFragment) {
            System.out.println("intro: " + visibleTexts(intro.getView()));
            System.out.println("(tapping 跳过)");
            intro.getView().findViewById(R.id.btn_next).performClick();
            idle();
        } else {
            idleFor(2300);
        }
        MainActivity main = startNext(MainActivity.class);
        runStartedServices();
        idleFor(500);
        System.out.println("== " + main.getClass().getSimpleName());
        System.out.println("tabs: " + visibleTexts(main.findViewById(R.id.pager_titles)));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Fragment first = ((FragmentTabPagerAdapter) pager.getAdapter()).getFragment(0);
        // A tab fragment whose view has not been created yet prints as [] instead of throwing a
        // NullPointerException.
        System.out.println("first tab (" + first.getClass().getSimpleName() + "): "
                + (first.getView() == null ? "[]" : visibleTexts(first.getView())));
    }
}
