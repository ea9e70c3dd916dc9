/*
 * Runs the launch path from StartActivity to MainActivity: the first run with the intro, a normal
 * launch, creation of default data, a deep link, and a corrupt start animation. Most tests first
 * mark the intro as seen by storing "1" under INTRO_VERSION_KEY and start the splash with the
 * launcher intent. They then run the services it started and advance the main looper past the
 * splash delay. Last, they take the next started activity with startNext from AppTestBase.
 */
package com.lormevio.accounting.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.IntroFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class AppStartTest extends AppTestBase {

    /**
     * Builds the intent the home screen sends. The method is static and package-private, so other
     * tests in the package can call it.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName());
    }

    /** Launch after the intro was seen: splash, the user is loaded by the sync service, then the main screen. */
    @Test
    public void launchRoutesToMainWithFourTabs() {
        // Without this value StartActivity shows the intro instead of moving on to the main
        // screen, as the first-run test below shows.
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, launcher());
        // Runs the services the splash started, including the one the javadoc names for loading
        // the user.
        runStartedServices();
        assertNotNull(JZApp.getCurrentUser());
        // Advances the looper by 2300 ms, enough for the splash to start MainActivity.
        idleFor(2300);
        MainActivity main = startNext(MainActivity.class);
        List<String> tabs = visibleTexts(main.findViewById(R.id.pager_titles));
        assertEquals(java.util.Arrays.asList("记账", "报表", "资金", "更多"), tabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The pager has four pages and opens on the first one.
        assertEquals(0, pager.getCurrentItem());
    }

    /** First run: the intro is shown at once; skipping it opens the main screen. */
    @Test
    public void firstRunShowsIntroThenMain() {
        StartActivity start = start(StartActivity.class, launcher());
        Fragment intro = start.getSupportFragmentManager().findFragmentById(R.id.rootView);
        assertTrue(intro instanceof IntroFragment);
        // The intro version is stored as soon as the intro is shown, before it is skipped.
        assertEquals("1", Utility2.getString(app(), StartActivity.INTRO_VERSION_KEY));
        // Pressing btn_next skips the intro: the splash finishes and MainActivity is the next
        // activity started.
        intro.getView().findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(start.isFinishing());
        startNext(MainActivity.class);
    }

    /** The first start creates the not-logged-in user with its books, accounts, members and categories. */
    @Test
    public void firstStartCreatesDefaultData() {
        // No intro flag is stored and no services are run; the default user and its data already
        // exist when the start call returns.
        start(StartActivity.class, launcher());
        User user = JZApp.getCurrentUser();
        assertNotNull(user);
        assertFalse(user.isUserRegistered());
        DaoManager2 dao = DaoManager2.getInstance();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        assertFalse(dao.getBooksTypeDao().getAccountBooks(app(), user).blockingGet().isEmpty());
        assertFalse(dao.getFundAccountDao().loadAccounts(app(), user).blockingGet().isEmpty());
        assertFalse(dao.getMemberDao().loadMembers(app(), user).blockingGet().isEmpty());
        // Bill types are queried with both 1 and 0 as the last argument, and both lists must be
        // non-empty.
        assertFalse(dao.getUserBillTypeService().queryBillTypes(app(), user.getUserId(), booksId, 1).blockingGet().isEmpty());
        assertFalse(dao.getUserBillTypeService().queryBillTypes(app(), user.getUserId(), booksId, 0).blockingGet().isEmpty());
    }

    /** A jz:// link given to the launcher opens its screen over the main screen, with its parameters. */
    @Test
    public void deepLinkOpensItsScreen() {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        // The link targets AboutUsActivity and carries the single parameter from=link.
        Uri link = Utility2.buildJumpUri(com.lormevio.accounting.jz.AboutUsActivity.class,
                Collections.singletonMap("from", "link"));
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, link).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
        startNext(MainActivity.class);
        // The linked screen is the next activity started after MainActivity, and the link's
        // parameter arrives as an intent extra.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(com.lormevio.accounting.jz.AboutUsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("link", opened.getStringExtra("from"));
        // The stored deep link is cleared once it has been used.
        assertEquals(null, JZApp.getDeepLinkUri());
    }

    /** A corrupt stored start animation is dropped and the launch still goes on to the main screen, once. */
    @Test
    public void corruptStartAnimationIsDroppedAndMainOpensOnce() throws Exception {
        File json = new File(app().getFilesDir(), "lottie/data.json");
        json.getParentFile().mkdirs();
        // A file holding only "{" is not valid JSON, so parsing the stored animation fails.
        Files.write(json.toPath(), "{".getBytes("UTF-8"));
        // The stored version and path point the splash at the broken file.
        Utility2.saveInt(app(), "SP_START_VERSION", 1001);
        Utility2.saveString(app(), "SP_START_LOTTIE", json.getAbsolutePath());
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, launcher());
        runStartedServices();
        idleFor(2300);
        // When the animation fails to load, its stored path is reset to an empty string.
        assertEquals("", Utility2.getString(app(), "SP_START_LOTTIE"));
        startNext(MainActivity.class);
        // Nothing else was started, so the failure did not open MainActivity a second time.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
