/*
 * Gives the wish tests their shared steps: launch starts the app at StartActivity, openWishList
 * then walks from MainActivity's More tab to WishRecordActivity, and static helpers store and read
 * the wishes and charges of user() through DaoManager2 and DBHelper. Order matters: openWishList
 * expects launch to have run and keeps the main screen in main, and the storing and query helpers
 * key on the user that launch leaves in place. page and row lay views out at a fixed 1080 by 1800
 * pixels so that pages and rows exist to be looked up.
 */
package com.lormevio.accounting.wish;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.WishRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Shared steps of the wish tests: launch, the More tab's 心愿存钱 row, stored wishes and charges. */
abstract class WishTestSupport extends AppTestBase {

    /**
     * Set by openWishList; null before it runs.
     */
    protected MainActivity main;

    /** The screens' toast debounce is static: a toast of an earlier test must not swallow this one's. */
    @org.junit.Before
    public void forgetLastToast() throws Exception {
        // getDeclaredField sees only fields declared on BaseActivity itself, so renaming
        // lastToastText or moving it to another class makes every test fail here.
        java.lang.reflect.Field f = com.lormevio.accounting.jz.BaseActivity.class.getDeclaredField("lastToastText");
        f.setAccessible(true);
        // The first null is the instance, which is ignored for a static field; the second clears
        // the remembered text.
        f.set(null, null);
    }

    /** Launches the app; the user exists afterwards, the main screen opens in openWishList. */
    protected void launch() {
        // Written before start, so the value is already stored when StartActivity is created.
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
    }

    /** Main screen, More tab, 心愿存钱: the wish list. */
    protected WishRecordActivity openWishList() {
        // Started services run and 2300 ms of idle time pass before MainActivity is taken as the
        // next started screen.
        runStartedServices();
        idleFor(2300);
        main = startNext(MainActivity.class);
        click(main, R.id.me_layout);
        // The row is found by its shown label rather than by its position, so reordering the menu
        // does not break the lookup.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                ListView list = (ListView) f.getView().findViewById(R.id.mine_menu_list);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // A null convertView makes the adapter build a fresh row; performClick on it
                    // reaches only a listener set on that row view, never the ListView's
                    // item-click listener.
                    View row = list.getAdapter().getView(i, null, list);
                    if ("心愿存钱".equals(((TextView) row.findViewById(R.id.mine_menu_name)).getText().toString())) {
                        row.performClick();
                        idle();
                        return startNext(WishRecordActivity.class);
                    }
                }
            }
        }
        throw new AssertionError("no 心愿存钱 row on the More tab");
    }

    protected static User user() {
        return JZApp.loadCurrentUser();
    }

    /** A wish under way since today, stored through the app's wish service. */
    protected static Wish storeWish(String name, double money) {
        // A random id makes each call store a new wish rather than replace an earlier one.
        Wish wish = new Wish(UUID.randomUUID().toString());
        wish.setUser(user());
        wish.setWishName(name);
        wish.setWishMoney(money);
        wish.setWishType(Wish.TYPE_DEF);
        wish.setStatus(Wish.STATUS_UNDERWAY);
        wish.setWishImage("wish_image_def");
        wish.setStartDate(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        // blockingGet waits for the store to finish, so the wish is in the database when this
        // returns.
        DaoManager2.getInstance().getWishDao().updateWish(app(), wish, user(), 0).blockingGet();
        return wish;
    }

    protected static void storeDeposit(Wish wish, double money) {
        WishCharge charge = new WishCharge(UUID.randomUUID().toString());
        charge.setUser(user());
        charge.setWish(wish);
        charge.setType(WishCharge.TYPE_IN);
        charge.setMoney(money);
        charge.setBillDate(new Date());
        DaoManager2.getInstance().getWishChargeDao().modifyWishCharge(app(), user(), charge, 0).blockingGet();
    }

    /**
     * Reads the table directly rather than through DaoManager2, keeping the current user's rows
     * whose operator type is not 2.
     */
    protected static List<Wish> wishes() throws Exception {
        return DBHelper.getInstance(app()).getWishDao().queryBuilder().where()
                .eq(Wish.C_USER_ID, user().getUserId()).and().ne(Wish.C_OPERATOR_TYPE, 2).query();
    }

    protected static List<WishCharge> charges(Wish wish) {
        return DaoManager2.getInstance().getWishChargeDao().getWishCharges(app(), wish.getWishId()).blockingGet();
    }

    protected static double saved(Wish wish) {
        return DaoManager2.getInstance().getWishChargeDao().sumCharge(app(), wish.getWishId()).blockingGet();
    }

    /** The list page of the wish list (page 0 active, 1 finished), laid out as shown. */
    protected static RecyclerView page(WishRecordActivity record, int index) {
        ViewPager pager = (ViewPager) record.findViewById(R.id.wish_list_pager);
        pager.setCurrentItem(index, false);
        // Without an exact measure and layout the pager has no size and its pages are not placed.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        idle();
        // ViewPager places page i at a left edge of i times its width, so index 1 is the child
        // whose left is 1080; the children's order need not follow the page order, which is why
        // the edge is compared.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof RecyclerView && child.getLeft() == index * 1080) return (RecyclerView) child;
        }
        throw new AssertionError("no list on page " + index);
    }

    protected static View row(RecyclerView list, int position) {
        // Layout runs first because findViewHolderForAdapterPosition gives null for positions that
        // are not laid out, such as rows past the 1800 pixel height or adapter changes not yet
        // applied.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    protected static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
