package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.MergeDataEvent;
import com.lormevio.accounting.jz.DataMergeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

public class MergeDataTest extends SyncTestSupport {

    /** A guest's record, then a login: the app offers the merge; 同步 copies the record into the account. */
    @Test
    public void loginOffersMergeOfGuestRecords() throws Exception {
        launchToMain();
        storeExpense(15, "未登录记账");
        String userId = loginAs("13900000051", "abc123");
        Intent offer = null;
        // Scans the intents in startedByLogin and keeps the last one for the merge offer.
        for (Intent i : startedByLogin) {
            if (MergeNoLoginUserDataActivity.class.getName().equals(i.getComponent().getClassName())) offer = i;
        }
        assertNotNull("no merge offer after login", offer);
        MergeNoLoginUserDataActivity merge = start(MergeNoLoginUserDataActivity.class, offer);
        // The message shows the account's number masked, keeping its first three and last four
        // digits.
        assertTrue(((TextView) merge.findViewById(R.id.message_txt)).getText().toString().contains("139****0051"));
        click(merge, R.id.do_sync);
        runStartedServices();

        assertEquals(1, chargesWithMemo(userId, "未登录记账").size());
        assertEquals("合并成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(merge.isFinishing());
    }

    /** The merge screen of a jz:// link: from the guest's first record on, the records are merged into the account. */
    @Test
    public void rangeMergeCopiesGuestRecords() throws Exception {
        launchToMain();
        storeExpense(16, "范围合并");
        String userId = loginAs("13900000052", "abc123");
        // The link goes through StartActivity; MainActivity opens next, then the merge screen on
        // top of it.
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(DataMergeActivity.class, null))
                .setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        startNext(MainActivity.class);
        DataMergeActivity merge = startNext(DataMergeActivity.class);
        // A non-empty start time shows that a range was found from the guest's records.
        assertTrue(((TextView) merge.findViewById(R.id.start_time)).getText().length() > 0);
        click(merge, R.id.start_merge);
        runStartedServices();

        assertEquals(1, chargesWithMemo(userId, "范围合并").size());
        assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
    }

    /** The bind-merge action: the other account's records join the current one and success is posted; an unknown account fails. */
    @Test
    public void bindMergeMovesAccountData() throws Exception {
        launchToMain();
        String guestId = JZApp.getCurrentUser().getUserId();
        storeExpense(17, "绑定合并");
        String userId = loginAs("13900000053", "abc123");
        final List<Boolean> results = new ArrayList<>();
        // Merge results arrive as MergeDataEvent on the event bus, so the subscriber collects
        // their success flags in the order they are posted.
        Disposable d = JZApp.getEBus().toObservable().subscribe(o -> {
            if (o instanceof MergeDataEvent) results.add(((MergeDataEvent) o).success);
        });
        SyncService.startMerge(app(), guestId, userId);
        runStartedServices();
        // An unknown source user id makes the merge post a failed event.
        SyncService.startMerge(app(), "no-such-user", userId);
        runStartedServices();
        d.dispose();

        // Exactly two events arrive, success then failure, in call order.
        assertEquals(java.util.Arrays.asList(true, false), results);
        // The failed merge leaves the first merge's result alone: one copied record remains.
        assertEquals(1, chargesWithMemo(userId, "绑定合并").size());
    }
}
