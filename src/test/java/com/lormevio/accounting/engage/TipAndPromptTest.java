/*
 * Covers the 打赏 tip flow, the anniversary page reached by its link, and the rate prompt that leads
 * to feedback. The tip tests reach the pay page's private web view by reflection and follow the
 * cashier page out to the alipays scheme. They then pause and resume the activity, which is what
 * makes the screen ask the server for the order's result. The server marks the latest order paid
 * only when payAndReturn is told to, so one screen shows both the unfinished and the finished
 * outcome. The feedback test checks the screen's input rules and that only valid input reaches the
 * server.
 */
package com.lormevio.accounting.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AnniversaryActivity;
import com.lormevio.accounting.jz.LovePraiseActivity;
import com.lormevio.accounting.jz.PayOkActivity;
import com.lormevio.accounting.jz.SuggestActivity;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.utils.PrefUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class TipAndPromptTest extends EngageSupport {

    /**
     * Reads the private field named webView, so renaming that field breaks this helper with
     * NoSuchFieldException.
     */
    private static WebView payPage(SupportUsActivity tip) throws Exception {
        Field f = SupportUsActivity.class.getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(tip);
    }

    /** The cashier page hands over to the Alipay app; coming back, the screen asks the server for the result. */
    private static void payAndReturn(SupportUsActivity tip, boolean payerPays) throws Exception {
        click(tip, R.id.btn_next);
        WebView page = payPage(tip);
        // The next step must have loaded the cashier page for a trade number before the outside
        // link is handed over.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/chargebook/pay/cashier.go?tradeNo="));
        // Passes an alipays link to the page's client as if the cashier page had navigated there.
        // The client must start an outside activity with that scheme rather than load it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alipays://platformapi/startapp?appId=1");
        assertEquals("alipays", shadowOf(app()).getNextStartedActivity().getData().getScheme());
        if (payerPays) assertNotNull(server.payLatestOrder()); // only the test pays; the stand-in never does
        // The pause and resume stand for leaving to pay and coming back; the resume triggers the
        // result query, and idle lets it answer.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tip);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tip);
        idle();
    }

    /** 打赏: amounts out of range are refused; an unpaid order is reported unfinished, a paid one opens 打赏成功 and is listed. */
    @Test
    public void tipIsRefusedUnpaidOrPaid() throws Exception {
        LovePraiseActivity praise = openPraise();
        click(praise, R.id.btn_next);
        SupportUsActivity tip = startNext(SupportUsActivity.class);
        // No amount entered yet, so the first refusal is for a missing amount.
        click(tip, R.id.btn_next);
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        // 0.5 is below one yuan and is refused with its own message.
        type(tip, R.id.et_money, "0.5");
        click(tip, R.id.btn_next);
        assertEquals("输入一元钱试试", ShadowToast.getTextOfLatestToast());
        // 10000 is refused as reaching ten thousand.
        type(tip, R.id.et_money, "10000");
        click(tip, R.id.btn_next);
        assertEquals("打赏虽好，可不要过万哦", ShadowToast.getTextOfLatestToast());

        // A preset amount is chosen instead of a typed one; its button is disabled while selected.
        click(tip, R.id.money1);
        assertFalse(tip.findViewById(R.id.money1).isEnabled());
        payAndReturn(tip, false);
        assertEquals("打赏未完成", ShadowToast.getTextOfLatestToast());

        // A second round on the same screen, this time with the order paid on the server, opens
        // 打赏成功.
        payAndReturn(tip, true);
        PayOkActivity ok = startNext(PayOkActivity.class);
        android.support.v7.widget.RecyclerView awards = (android.support.v7.widget.RecyclerView) tip.findViewById(R.id.rv_award_star);
        assertEquals(1, awards.getAdapter().getItemCount()); // the paid tip now heads the list
        click(ok, R.id.btn_show_awards);
        // The award button closes the success screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
    }

    /** The anniversary page opened by its link leads to the year's web page. */
    @Test
    public void anniversaryOpensTheYearPage() {
        launchMain();
        AnniversaryActivity page = openByLink(AnniversaryActivity.class);
        // Opening the page records its shown flag in preferences.
        assertTrue(PrefUtil.getBoolean(app(), "SP_SUMMARY_2018", false));
        page.findViewById(R.id.view_btn).performClick();
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.lormevio.accounting.jz.WebActivity", web.getComponent().getClassName());
        // The button opens the web screen with the year's page, and the anniversary page finishes
        // behind it.
        assertTrue(web.getStringExtra("WEBPAGE_URL").contains("anniversary2"));
        assertTrue(page.isFinishing());
    }

    /** The rate prompt at start: 我要吐槽 opens feedback, whose rules refuse empty content and a bad phone. */
    @Test
    public void ratePromptLeadsToFeedback() {
        // Set to 0 before the launch, so the main screen shows the rate prompt.
        Utility2.saveLong(app(), "SP_GOOD_PRISE_LEFT", 0L);
        launchMain();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.complain).performClick();
        idle();
        // Read with a default of 9, so a missing key would fail too; 我要吐槽 stores -1.
        assertEquals(-1L, Utility2.getLong(app(), "SP_GOOD_PRISE_LEFT", 9));
        SuggestActivity suggest = startNext(SuggestActivity.class);

        click(suggest, R.id.btn_submit);
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        type(suggest, R.id.suggest_content, "希望能导出年度报表");
        type(suggest, R.id.suggest_contact, "12345");
        click(suggest, R.id.btn_submit);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        // Neither refused submission reached the server.
        assertTrue(server.getFeedback().isEmpty());

        type(suggest, R.id.suggest_contact, "13800000294");
        click(suggest, R.id.btn_submit);
        assertTrue(suggest.isFinishing());
        // The stored feedback ends with the contact and the content, each after a | separator.
        assertTrue(server.getFeedback().get(0).endsWith("|13800000294|希望能导出年度报表"));
    }
}
