/*
 * Seeds the server with two activities, launches to the main screen and opens the activity list by
 * link. It checks the second row's texts, then taps the first row and reads the web screen that
 * opens for its URL extra and title.
 */
package com.lormevio.accounting.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.ActivityListActivity;
import com.lormevio.accounting.jz.WebActivity;

import org.junit.Test;

import java.util.List;

/** Activities: the list (a jz:// link) shows the server's activities; a row opens its page. */
public class ActivitiesTest extends CommunityTestSupport {

    @Test
    public void activityListOpensActivityPage() {
        server.addActivity("双十二记账打卡", server.getUrl() + "/activity/1.html", null);
        server.addActivity("年度账单", server.getUrl() + "/activity/2.html", null);
        launchToMain();
        ActivityListActivity list = openByLink(ActivityListActivity.class, null);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.activity_list);
        List<String> texts = visibleTexts(holderAt(rows, 1).itemView);
        // The row must show its title and the 进行中 status; on failure the message prints every text
        // found.
        assertTrue(texts.toString(), texts.contains("年度账单") && texts.contains("进行中"));
        holderAt(rows, 0).itemView.performClick();
        idle();
        // The tap on a row starts WebActivity, which carries the row's URL in EXTRA_URL and the
        // activity's name as its title.
        WebActivity web = startNext(WebActivity.class);
        assertEquals(server.getUrl() + "/activity/1.html", web.getIntent().getStringExtra(WebActivity.EXTRA_URL));
        assertEquals("双十二记账打卡", web.getTitle().toString());
    }
}
