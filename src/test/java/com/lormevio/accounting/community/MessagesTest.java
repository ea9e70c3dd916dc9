/*
 * Drives the announcements flow end to end on the test server. The main screen is launched to
 * fetch announcements. The message list, opened by its jump link, is then checked for order,
 * unread dots, click-through to a web page, and showing the cached copy once the network is gone.
 * Each launchToMain refreshes the cache, so announcements added on the server appear only after
 * the next launch.
 */
package com.lormevio.accounting.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.MessageListActivity;
import com.lormevio.accounting.jz.WebActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

/** Announcements: the main screen refreshes and caches them; the message list (a jz:// link) shows them. */
public class MessagesTest extends CommunityTestSupport {

    /**
     * Finds the list's RecyclerView; every count and row check below goes through its adapter.
     */
    private static RecyclerView rows(MessageListActivity list) {
        return (RecyclerView) list.findViewById(R.id.message_list);
    }

    @Test
    public void mainCachesAnnouncementsAndListShowsThem() {
        // none yet: the list opens empty, without an error
        List<Throwable> errors = new ArrayList<>();
        // Undeliverable Rx errors are collected here instead of being rethrown, so the empty case
        // can be checked for an index error anywhere in each cause chain.
        RxJavaPlugins.setErrorHandler(errors::add);
        launchToMain();
        assertEquals(0, rows(openByLink(MessageListActivity.class, null)).getAdapter().getItemCount());
        for (Throwable e : errors) { // (the skin check's errors on this test thread are not the list's)
            for (Throwable c = e; c != null; c = c.getCause()) {
                assertTrue(e.toString(), !(c instanceof IndexOutOfBoundsException));
            }
        }

        server.addAnnouncement("记账小贴士", "每天记一笔", "/notice/1.html");
        server.addAnnouncement("新版本上线", "支持周期记账", null);
        launchToMain();
        MessageListActivity list = openByLink(MessageListActivity.class, null);
        assertEquals(2, rows(list).getAdapter().getItemCount());
        // Row 0 holds the announcement added last, so the list runs newest first.
        assertTrue(visibleTexts(holderAt(rows(list), 0).itemView).contains("新版本上线"));
        View second = holderAt(rows(list), 1).itemView;
        assertEquals(View.VISIBLE, second.findViewById(R.id.message_dot).getVisibility());
        // Clicking the row that has a link both marks it read, hiding its dot, and starts the web
        // page with that link.
        second.performClick();
        idle();
        assertEquals(View.INVISIBLE, holderAt(rows(list), 1).itemView.findViewById(R.id.message_dot).getVisibility());
        assertEquals("/notice/1.html", startNext(WebActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL));

        // offline, the list comes from what the main screen cached, not from the server
        server.addAnnouncement("不会显示", "离线时看不到", null);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees itself as offline, so the third announcement
        // added on the server must not appear.
        shadowOf(cm).setActiveNetworkInfo(null);
        MessageListActivity offline = start(MessageListActivity.class);
        assertEquals(2, rows(offline).getAdapter().getItemCount());
        assertTrue(visibleTexts(holderAt(rows(offline), 1).itemView).contains("记账小贴士"));
    }
}
