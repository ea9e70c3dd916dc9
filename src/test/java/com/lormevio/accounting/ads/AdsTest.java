/*
 * Drives the ad and web-page screens against the test server from the support base class. The
 * server is seeded with banners, ads, topics or card articles before the screen that reads them
 * opens. Each test follows one tap path and then checks one of three things: the URL the web
 * screen loaded, the extra it was started with, or the next activity started. Views that are never
 * laid out on their own are measured and laid out by hand, so adapters and pagers build their
 * rows.
 */
package com.lormevio.accounting.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.adview.AdTopicView;
import com.lormevio.accounting.ad.nativead.CardStrategyActivity;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.community.CommunityTestSupport;
import com.lormevio.accounting.jz.AnniversaryActivity;
import com.lormevio.accounting.jz.LoanOwedAddSuccessActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SuggestActivity;
import com.lormevio.accounting.jz.TopicDetailActivity;
import com.lormevio.accounting.jz.TopicListActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Banners, ad slots and the web page screen. */
public class AdsTest extends CommunityTestSupport {

    /**
     * The web view's Robolectric shadow records each load instead of fetching it, so this returns
     * the last URL handed to the web screen's view.
     */
    private static String loadedUrl(WebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.alipay_web_view)).getLastLoadedUrl();
    }

    /** The drawer's banner from the server opens its page in the web screen. */
    @Test
    public void drawerBannerOpensItsPage() {
        // Seeded before launch so the drawer's banner request already finds it. The page path is
        // relative, and the assert below expects it prefixed with the server URL.
        server.setBooksBanner(server.getUrl() + "/image/banner.png", "/page/banner.html");
        MainActivity main = launchToMain();
        click(main, R.id.main_iv_banner);
        WebActivity web = startNext(WebActivity.class);
        assertEquals(server.getUrl() + "/page/banner.html", loadedUrl(web));
    }

    /** 更多 → 帮助与反馈 loads the help page, whose 反馈 opens the feedback screen. */
    @Test
    public void helpPageOffersFeedback() {
        MainActivity main = launchToMain();
        clickMoreRow(main, "帮助与反馈");
        WebActivity web = startNext(WebActivity.class);
        assertEquals("帮助与反馈", web.getTitle().toString());
        // The help page shows feedback and hides share; the share test below expects share to be
        // visible.
        assertEquals(View.VISIBLE, web.findViewById(R.id.feedback).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.share).getVisibility());
        click(web, R.id.feedback);
        startNext(SuggestActivity.class);
    }

    /** A shareable page (the anniversary link): 分享 opens the share sheet; with no QQ here the share reports an error. */
    @Test
    public void sharePageReportsShareOutcome() {
        launchToMain();
        AnniversaryActivity anniversary = openByLink(AnniversaryActivity.class, null);
        click(anniversary, R.id.view_btn);
        WebActivity web = startNext(WebActivity.class);
        assertEquals(View.VISIBLE, web.findViewById(R.id.share).getVisibility());
        click(web, R.id.share);
        // Taps the share dialog's QQ item. The idle step lets the share outcome post its toast
        // before the toast text is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_qq).performClick();
        idle();
        assertEquals("分享出错", ShadowToast.getTextOfLatestToast());
    }

    /** The loan-saved screen's ad slot: nothing from the server shows nothing; a link ad shows and jumps in the app. */
    @Test
    public void adSlotShowsServerAdsOrNothing() {
        launchToMain();
        Map<String, String> params = new HashMap<>();
        params.put("PARAM_LOAN_OWED_ID", "loan-1");
        // This first opening happens before any ad is added, so the slot must stay hidden with no
        // child views.
        LoanOwedAddSuccessActivity empty = openByLink(LoanOwedAddSuccessActivity.class, params);
        AdView slot = (AdView) empty.findViewById(R.id.ad_loan_create_ok);
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, slot.container.getChildCount());

        Map<String, Object> ad = new HashMap<>();
        ad.put("id", "ad-1");
        ad.put("text", "来聊聊你的理财经");
        ad.put("show", true);
        ad.put("url", Utility2.buildJumpUri(TopicListActivity.class, null).toString());
        // Two ads go into the same complete_loan slot. One is a link ad whose url is an in-app
        // jump to the topic list; the other is a topic ad naming a topic that the server also
        // stores.
        server.addAd("complete_loan", "link", ad);
        Map<String, Object> topic = new HashMap<>();
        topic.put("topicId", server.addTopic("我的第一张信用卡", "办卡心得", null));
        topic.put("topicTitle", "我的第一张信用卡");
        server.addAd("complete_loan", "topic", topic);
        // A fresh screen instance is opened so that it fetches the ads seeded above; the first
        // instance was built before they existed.
        LoanOwedAddSuccessActivity shown = openByLink(LoanOwedAddSuccessActivity.class, params);
        slot = (AdView) shown.findViewById(R.id.ad_loan_create_ok);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(visibleTexts(slot).contains("来聊聊你的理财经"));
        slot.container.getChildAt(0).performClick();
        idle();
        startNext(TopicListActivity.class);
        // the topic ad (after a divider) lists the topic; its comment button opens the topic
        View topicRow = holderAt((AdTopicView) slot.container.getChildAt(2), 0).itemView;
        assertTrue(visibleTexts(topicRow).contains("我的第一张信用卡"));
        topicRow.findViewById(R.id.comment_layout).performClick();
        idle();
        startNext(TopicDetailActivity.class);
    }

    /** 卡片攻略 (a jz:// link): the first tab lists the server's articles; an article opens its page. */
    @Test
    public void cardStrategyListsArticles() {
        server.addCardStrategy(0, "第一张信用卡怎么选", "新手必看", server.getUrl() + "/card/1.html");
        launchToMain();
        CardStrategyActivity cards = openByLink(CardStrategyActivity.class, null);
        View root = cards.getWindow().getDecorView();
        // The pager builds its pages only after a real layout, so the whole window is given a
        // fixed 1080 by 1920 size before the first page's list is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        // Page 0 is the first tab's ListView. The row is built straight from its adapter rather
        // than taken from the screen.
        ListView list = (ListView) ((ViewPager) cards.findViewById(R.id.ad_card_pager)).getChildAt(0);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(visibleTexts(row).contains("第一张信用卡怎么选"));
        row.performClick();
        idle();
        // The article's absolute URL, seeded at the start, must reach the web screen unchanged as
        // its EXTRA_URL.
        assertEquals(server.getUrl() + "/card/1.html", startNext(WebActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL));
    }
}
