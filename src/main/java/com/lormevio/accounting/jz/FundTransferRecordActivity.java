/*
 * Lists the user's fund transfers in one of two tabs, past transfer records or transfer cycles,
 * which share one RecyclerView and one empty-state view. Each tab load fetches from the transfer
 * DAO on the schedulers JZApp supplies, then either puts that tab's adapter on the list or shows
 * the empty view. showingCycles records the open tab, and the event bus subscription reads it so
 * that a refresh reloads only the tab on screen. Pressing back also opens FundTransferActivity.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundTransferRecordAdapter;
import com.lormevio.accounting.adapter.TransferCycleAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.model.OptionalCode;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FundTransferRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Boolean extra: true opens the cycle tab, while false or a missing value opens the record
     * tab.
     */
    public static final String EXTRA_LOAD_CYCLE_DATA = "PARAM_IS_LOAD_TC_DATA";

    public static Intent newIntent(Context context, boolean isLoadTCData) {
        Intent intent = new Intent(context, FundTransferRecordActivity.class);
        intent.putExtra(EXTRA_LOAD_CYCLE_DATA, isLoadTCData);
        return intent;
    }

    /**
     * Builds the same intent as newIntent.
     */
    public static Intent createIntent(Context context, boolean isLoadTCData) {
        return newIntent(context, isLoadTCData);
    }

    private View container;

    /**
     * One list shared by both tabs; each load sets its own tab's adapter on it.
     */
    private RecyclerView recyclerView;

    /**
     * Created on the first non-empty record load and reused afterwards.
     */
    private FundTransferRecordAdapter transferAdapter;

    /**
     * Created on the first non-empty cycle load and reused afterwards.
     */
    private TransferCycleAdapter cycleAdapter;

    /**
     * True while the cycle tab is showing; only switchTab writes it, and the event subscription
     * reads it.
     */
    private boolean showingCycles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_record);
        initViews();
        // Each branch pairs a load with switchTab for the same tab; only the cycle branch delays
        // the tab switch.
        if (getIntent().getBooleanExtra(EXTRA_LOAD_CYCLE_DATA, false)) {
            loadTransferCycles();
            // switch the tab slightly later so the indicator already has its width
            Observable.timer(10L, TimeUnit.MILLISECONDS).observeOn(JZApp.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    switchTab(false);
                }
            });
        } else {
            loadTransferRecords();
            switchTab(true);
        }
        // A FundRefreshEvent reloads the records and an OptionalCode reloads the cycles, each only
        // while its own tab is showing.
        addDisposable(JZApp.getEventBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof FundRefreshEvent) {
                    if (!showingCycles) {
                        loadTransferRecords();
                    }
                } else if (event instanceof OptionalCode) {
                    if (showingCycles) {
                        loadTransferCycles();
                    }
                }
            }
        }));
    }

    private void initViews() {
        container = findViewById(R.id.container_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(container, R.id.toolbar));
        recyclerView = (RecyclerView) findViewById(R.id.fund_transfer_data);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ViewFinder.findViewCached(container, R.id.transfer_record).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.transfer_cycle).setOnClickListener(this);
    }

    /**
     * Loads all transfer charges and pairs them into transfers for the record tab.
     */
    private void loadTransferRecords() {
        addDisposable(DaoManager2.getInstance().getTransferCycleDao().getAllTransferCharges(this, JZApp.getCurrentUser()).map(new Function<List<UserCharge>, List<FundTransferMergeData>>() {
            FundTransferMergeData transferData;

            // Starts empty on each call of loadTransferRecords, because each call creates a new
            // function object.
            List<FundTransferMergeData> result = new ArrayList<>();

            @Override
            public List<FundTransferMergeData> apply(List<UserCharge> charges) {
                // charges come in pairs: the incoming side first, then the outgoing side
                for (int i = 0; i < charges.size(); i++) {
                    UserCharge userCharge = charges.get(i);
                    // Pairs charges by position: with [in1, out1, in2, out2], indices 0 and 2
                    // start a transfer with that charge as its target, and indices 1 and 3 add the
                    // source and append the transfer, giving two transfers. With an odd count, the
                    // last charge starts a transfer that is never appended.
                    if (i % 2 == 0) {
                        transferData = new FundTransferMergeData();
                        transferData.setTargetCharge(userCharge);
                    } else {
                        transferData.setSourceCharge(userCharge);
                        result.add(transferData);
                    }
                }
                return result;
            }
        }).compose(JZApp.schedulerTransformer()).subscribe(new Consumer<List<FundTransferMergeData>>() {
            @Override
            public void accept(List<FundTransferMergeData> transferData) throws Exception {
                // An empty result hides the list and shows the empty view; the cycle tab toggles
                // the same two views.
                if (transferData == null || transferData.size() == 0) {
                    ViewFinder.findViewCached(container, R.id.fund_transfer_data).setVisibility(View.GONE);
                    ViewFinder.findViewCached(container, R.id.fund_transfer_none).setVisibility(View.VISIBLE);
                } else {
                    ViewFinder.findViewCached(container, R.id.fund_transfer_data).setVisibility(View.VISIBLE);
                    ViewFinder.findViewCached(container, R.id.fund_transfer_none).setVisibility(View.GONE);
                    if (transferAdapter == null) {
                        transferAdapter = new FundTransferRecordAdapter(asContext());
                    }
                    // The adapter is set again on every load because the cycle tab may have
                    // replaced it on the shared list.
                    recyclerView.setAdapter(transferAdapter);
                    transferAdapter.setTransferRecords(transferData);
                }
            }
        }));
    }

    /**
     * Follows the same flow as loadTransferRecords for TransferCycle rows, with no pairing step;
     * unlike the record load, it shows a toast when reading fails.
     */
    private void loadTransferCycles() {
        DaoManager2.getInstance().getTransferCycleDao().getAllTransferCycle(this, JZApp.getCurrentUser()).compose(JZApp.schedulerTransformer()).subscribe(new Consumer<List<TransferCycle>>() {
            @Override
            public void accept(List<TransferCycle> cycles) throws Exception {
                if (cycles == null || cycles.size() == 0) {
                    ViewFinder.findViewCached(container, R.id.fund_transfer_data).setVisibility(View.GONE);
                    ViewFinder.findViewCached(container, R.id.fund_transfer_none).setVisibility(View.VISIBLE);
                } else {
                    ViewFinder.findViewCached(container, R.id.fund_transfer_data).setVisibility(View.VISIBLE);
                    ViewFinder.findViewCached(container, R.id.fund_transfer_none).setVisibility(View.GONE);
                    if (cycleAdapter == null) {
                        cycleAdapter = new TransferCycleAdapter(asContext());
                    }
                    recyclerView.setAdapter(cycleAdapter);
                    cycleAdapter.setCycles(cycles);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("getAllTransferCycle failed->", throwable);
                showToastDebounced("读取失败");
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each tab tap reloads that tab's data, even when the tab is already showing.
        switch (view.getId()) {
            case R.id.transfer_record:
                loadTransferRecords();
                switchTab(true);
                break;
            case R.id.transfer_cycle:
                Analytics.trackEvent(this, "transfer_record_cycle", "转账记录-周期转账");
                loadTransferCycles();
                switchTab(false);
                break;
        }
    }

    /**
     * Marks the active tab in three ways: showingCycles, the label colours and the indicator
     * position. The active label takes the skin's third text colour and the other label takes the
     * second.
     */
    private void switchTab(boolean transfer) {
        showingCycles = !transfer;
        com.skin.core.SkinConfig config = com.skin.core.SkinManager.getInstance().getSkinConfig();
        int srcColor = config.getColor("skin_color_text_second");
        int targetColor = config.getColor("skin_color_text_third");
        TextView transferNav = (TextView) ViewFinder.findViewCached(container, R.id.transfer_record);
        TextView transferTcNav = (TextView) ViewFinder.findViewCached(container, R.id.transfer_cycle);
        if (transfer) {
            transferNav.setTextColor(targetColor);
            transferTcNav.setTextColor(srcColor);
        } else {
            transferNav.setTextColor(srcColor);
            transferTcNav.setTextColor(targetColor);
        }
        ImageView titleIndicator = (ImageView) ViewFinder.findViewCached(container, R.id.title_indicator);
        int indicatorWidth = titleIndicator.getWidth();
        // The indicator slides by its own width: 0 for records, or 180 for cycles when it is 180
        // px wide. getWidth returns 0 before layout, so an early switch would leave it at 0.
        int offX = transfer ? 0 : indicatorWidth;
        titleIndicator.animate().translationX(offX).start();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back always opens FundTransferActivity afterwards, passing null to its
        // createIntent.
        super.onBackPressed();
        startActivity(FundTransferActivity.createIntent(this, null));
    }
}
