/*
 * Robolectric base class whose lifecycle runs in a fixed order: startServer once per class, then
 * for each test pointAppAtServer, the test body, and resetAppState. Tests drive the app with
 * start, launchToMainScreen and startNext, act through click, tap and touch, and read the screen
 * with visibleTexts and assertInWindow. Every action ends in idle, so posted main-thread work has
 * run before the test checks anything. Static fields of JZApp and other classes are reached by
 * name through getStatic and setStatic, so renaming one of them breaks every test in the @Before
 * or @After step.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the app's tests: the application is the manifest's jz.JZApp; a backend stand-in runs on
 * loopback for each test class and the app's domain preference points at it. Background work of
 * RxJava (io, newThread, single and JZApp's worker pool) runs at once on the test thread; results
 * delivered to the main thread run when {@link #idle()} is called. The app's static caches are
 * reset by name after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by all tests of a class; its getUrl() becomes the app's domain preference.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0).start();
    }

    @AfterClass
    public static void stopServer() {
        // startServer may have failed before assigning the field, and then stopping is skipped.
        if (server != null) server.stop();
        server = null;
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // The RxJava 2 and RxJava 1 schedulers are both replaced. trampoline and immediate run
        // work on the calling test thread, so a subscription returns only after its background
        // part has run.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        rx.plugins.RxJavaHooks.setOnIOScheduler(s -> rx.schedulers.Schedulers.immediate());
        rx.plugins.RxJavaHooks.setOnNewThreadScheduler(s -> rx.schedulers.Schedulers.immediate());
        Class<?> app = Class.forName("com.lormevio.accounting.jz.JZApp");
        // JZApp's own schedulers bypass the plugin hooks above, so its fields are replaced
        // directly.
        setStatic(app, "networkScheduler", Schedulers.trampoline());
        setStatic(app, "networkSchedulerV1", rx.schedulers.Schedulers.immediate());
        // commit writes before returning, so the URL is stored before initRetrofit is invoked
        // below.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("SP_DOMAIN_CONFIG", server.getUrl()).commit();
        app.getMethod("initRetrofit").invoke(null);
    }

    /** Singletons that hold this test's database, user or subscribers are dropped for the next test. */
    @After
    public void resetAppState() throws Exception {
        closeWindows();
        Class<?> db = Class.forName("com.lormevio.accounting.db.DBHelper");
        // The open helper is closed before the field is cleared, so the next test's helper opens
        // the database anew.
        Object helper = getStatic(db, "mHelper");
        if (helper != null) db.getMethod("close").invoke(helper);
        setStatic(db, "mHelper", null);
        Class<?> app = Class.forName("com.lormevio.accounting.jz.JZApp");
        // Each name must match a declared static field of JZApp; getDeclaredField throws on a
        // renamed field and fails the test in this step.
        for (String f : new String[]{"currentUser", "syncRunnable", "deepLinkUri", "apiService", "jzNetApi"}) {
            setStatic(app, f, null);
        }
        // settings gets a new RxBus rather than null. This drops the old subscribers, and code
        // that reads it still finds a bus.
        setStatic(app, "settings", Class.forName("com.lormevio.accounting.util.RxBus").newInstance());
        setStatic(Class.forName("com.lormevio.accounting.service.DaoManager2"), "instance", null);
        setStatic(Class.forName("com.lormevio.accounting.jz.BaseActivity"), "lastToastText", null);
        setStatic(Class.forName("com.lormevio.accounting.jz.BaseActivity"), "backgroundSince", 0L);
        setStatic(Class.forName("com.lormevio.accounting.sync.SyncService"), "syncingUserId", null);
        setStatic(Class.forName("com.lormevio.accounting.jz.DownloadService"), "taskQueue", null);
        setStatic(Class.forName("com.lormevio.accounting.util.MessageCache"), "instance", null);
        setStatic(Class.forName("com.lormevio.accounting.ad.ServiceDataCache"), "instance", null);
        // Reset last, so the scheduler handlers from pointAppAtServer don't carry over into test
        // classes that don't extend this base.
        RxJavaPlugins.reset();
        rx.plugins.RxJavaHooks.reset();
    }

    /** Windows a test leaves open would lay out again while the next test's application is set up. */
    private static void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Each root still registered is removed immediately (second argument true).
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            try {
                if (root != null) windows.removeView(root, true);
            } catch (RuntimeException ignored) {
                // a view that fails while detaching is gone all the same
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper, also what background threads post meanwhile. */
    protected static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs at most 20 rounds. Each round runs the due main-looper tasks, then sleeps 5 ms so
        // other threads can post; a post that arrives during round one runs in round two. It gives
        // up after about 100 ms of sleeping even if work remains.
        for (int i = 0; i < 20; i++) {
            main.idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (main.isIdle()) return;
        }
    }

    /** Lets the main looper's clock run on (delayed posts, splash timers). */
    protected static void idleFor(long millis) {
        // Moves the looper clock ahead and runs the tasks due by then; idle then catches what
        // those tasks post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before idle runs
        // its posted work.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the services the app has started so far (an IntentService's onHandleIntent on this
     * thread), and those they start, then idles. Robolectric only records startService.
     */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() {
        // getNextStartedService removes the intent it returns; the cap of 50 ends a loop of
        // services that keep starting each other.
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) break;
            // An intent without a component can't be mapped to a class, so it is skipped.
            if (intent.getComponent() == null) continue;
            Class<?> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService is created, handles the intent and is destroyed; other services
                // get onStartCommand with flags 0 and start id 1 and stay created.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
            }
        }
        idle();
    }

    /** Opens the app from its launcher, the intro seen, past the sync and the splash to the main screen. */
    protected static MainActivity launchToMainScreen() {
        return launchToMainScreen(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same with the given intent (a jz:// link, a widget's) handed to StartActivity. */
    protected static MainActivity launchToMainScreen(Intent intent) {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        // setClassName replaces any component of the given intent, while its action, data and
        // extras stay.
        start(StartActivity.class, intent.setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        // Advances the main clock by 2300 ms so delayed posts due within that time run.
        idleFor(2300);
        return startNext(MainActivity.class);
    }

    /** The next activity the app started (asserted to be of class cls), created and resumed. */
    protected static <T extends Activity> T startNext(Class<T> cls) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a second call sees the activity started
        // after it.
        assertNotNull("no activity started, expected " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    /**
     * Asserts that view is shown whole inside its window with a size and draws something (a test
     * class using it runs with native graphics), as a person sees it; returns where.
     */
    protected static Rect assertInWindow(View view) {
        Rect r = new Rect();
        String name = nameOf(view);
        // getGlobalVisibleRect is false when nothing of the view is visible, and isShown also
        // needs every ancestor to be visible.
        assertTrue(name + " not shown or of no size", view.isShown() && view.getGlobalVisibleRect(r));
        View root = view.getRootView();
        // A visible rect smaller than the view means clipping: a 100×40 view pushed 10 px past the
        // left edge shows a rect 90 wide and fails here.
        assertTrue(name + " " + r + " not whole inside the window " + root.getWidth() + "x" + root.getHeight(),
                r.width() == view.getWidth() && r.height() == view.getHeight()
                        && r.left >= 0 && r.top >= 0 && r.right <= root.getWidth() && r.bottom <= root.getHeight());
        assertDraws(view);
        return r;
    }

    /** Asserts that view, drawn alone (with native graphics), leaves some pixel that is not blank. */
    protected static void assertDraws(View view) {
        // A view of zero width or height makes createBitmap throw before any assertion.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        drawn.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        boolean any = false;
        // Only fully transparent pixels are 0, so even opaque black counts as drawn.
        for (int p : pixels) any |= p != 0;
        assertTrue(nameOf(view) + " draws nothing", any);
    }

    private static String nameOf(View view) {
        // Views without an id (NO_ID is -1) are named by toString.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
    }

    /** A finger's tap on the middle of view, sent through its window, after checking it can be seen there. */
    protected static void tap(View view) {
        Rect r = assertInWindow(view);
        // The coordinates are window coordinates, matching the visible rect. With dy 0 only down
        // and up are sent, 50 ms apart.
        touch(view.getRootView(), r.exactCenterX(), r.exactCenterY(), 0);
    }

    /** A finger put on (x, y) of the window of root, moved dy in slow steps (no fling), and lifted. */
    protected static void touch(View root, float x, float y, float dy) {
        long down = SystemClock.uptimeMillis();
        send(root, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Sends four moves 500 ms apart. With dy 200 they go to y+50, +100, +150 and +200, and the
        // lift comes at 2500 ms, slow enough that the velocity stays low.
        for (int step = 1; dy != 0 && step <= 4; step++) {
            send(root, down, down + step * 500, MotionEvent.ACTION_MOVE, x, y + dy * step / 4);
        }
        send(root, down, down + (dy != 0 ? 2500 : 50), MotionEvent.ACTION_UP, x, y + dy);
        idle();
    }

    private static void send(View root, long down, long time, int action, float x, float y) {
        // Meta state is 0; the event is recycled once dispatch returns, since obtain draws from a
        // shared pool.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The texts of the shown TextViews (buttons included) under root, in layout order. */
    protected static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree; alpha and clipping aren't checked.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; EditTexts, being TextViews, are included.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static Object getStatic(Class<?> c, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at c itself, not its superclasses; setAccessible opens
        // fields that are not public.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
