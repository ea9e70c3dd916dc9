/*
 * Shows the current user's recurring-bookkeeping configurations in a list. Three AutoConfigDao
 * queries (configs, names, and a string map) are zipped into one ConfigData and handed to
 * AutoConfigAdapter. onCreate builds the views, starts that load, then subscribes to the app event
 * stream so that any AccountEvent, or a UserEntry whose mine flag is set, reloads the list. After
 * each successful load, refreshEmptyState switches between an empty placeholder with a text add
 * button and the filled list with an icon add button; either button opens AddAutoAccountActivity.
 */
package com.lormevio.accounting.jz;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AutoConfigAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.model.AccountEvent;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.AutoConfigDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;

import java.util.List;
import java.util.Map;

/**
 *周期记账页面
 */

public class AutoAccountConfigActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Looked up once in initViews; the empty-state and add-button lookups all search
     * beneath it.
     */
    private View rootView;
    private AutoConfigAdapter adapter;

    /**
     * Carries the results of the zipped queries to the subscriber. extraInfo is not set by the
     * constructor; it stays null until the second zip step fills it from the map query.
     */
    static class ConfigData {
        final List<AutoConfig> autoConfigs;
        final List<String> names;
        Map<String, String> extraInfo;

        public ConfigData(List<AutoConfig> autoConfigs, List<String> names) {
            this.autoConfigs = autoConfigs;
            this.names = names;
        }

        public Map<String, String> getExtraInfo() {
            return extraInfo;
        }

        public void setExtraInfo(Map<String, String> extraInfo) {
            this.extraInfo = extraInfo;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_account_config);

        // Must run before loadAutoConfigs: the query callback uses adapter and rootView,
        // which are only assigned here.
        initViews();
        loadAutoConfigs();
        // Only AccountEvent and UserEntry items are acted on; other objects on the stream fall
        // through both checks and are ignored.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof AccountEvent) {
                    onConfigChanged((AccountEvent) obj);
                } else if (obj instanceof UserEntry) {
                    onSyncEvent((UserEntry) obj);
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        rootView = findViewById(R.id.rootView);
        ListView lvAuto = (ListView) ViewFinder.findViewCached(rootView, R.id.auto_list);
        adapter = new AutoConfigAdapter(this);
        lvAuto.setAdapter(adapter);
        ViewFinder.findViewCached(rootView, R.id.tv_add_auto_account).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.iv_add_auto_account).setOnClickListener(this);
    }

    // 读取周期记账配置并刷新列表
    private void loadAutoConfigs() {
        showProgressDialog();
        AutoConfigDao autoConfigDao = DaoManager2.getInstance().getAutoConfigDao();
        // zipWith emits only after both sides have produced a result and pairs them, so the
        // subscriber sees all three query results at once; if any query errors, the error consumer
        // runs instead and the adapter keeps its old contents.
        autoConfigDao.queryAutoConfigs(this, JZApp.loadCurrentUser())
                .zipWith(autoConfigDao.queryAutoConfigNames(this, JZApp.loadCurrentUser()),
                new BiFunction<List<AutoConfig>, List<String>, ConfigData>() {
            @Override
            public ConfigData apply(List<AutoConfig> autoConfigs, List<String> strings) {
                ConfigData configData = new ConfigData(autoConfigs, strings);
                return configData;
            }
        }).zipWith(autoConfigDao.queryAutoConfigMap(asContext(), JZApp.loadCurrentUser()), new BiFunction<ConfigData, Map<String, String>, ConfigData>() {
            @Override
            public ConfigData apply(@NonNull ConfigData configData, @NonNull Map<String, String> extraInfo) throws Exception {
                configData.setExtraInfo(extraInfo);
                return configData;
            }
        }).compose(JZApp.getSingleTransformer()).subscribe(new Consumer<ConfigData>() {
            @Override
            public void accept(ConfigData configData) throws Exception {
                // refreshEmptyState has to come after setItems because it decides visibility from
                // adapter.getCount().
                adapter.setAccountNames(configData.getExtraInfo());
                adapter.setItems(configData.autoConfigs, false);
                adapter.setDisabledConfigIds(configData.names);
                refreshEmptyState();
                dismissProgressDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The progress dialog is dismissed on the error path too, so a failed query does
                // not leave it showing.
                showToastDebounced("读取出错！");
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both add controls share one branch; only these two views get this listener in initViews,
        // so default never does anything.
        switch (v.getId()) {
            case R.id.tv_add_auto_account:
            case R.id.iv_add_auto_account:
                Analytics.trackEvent(JZApp.getAppContext(), "auto_account_add", "添加周期记账");
                // null is passed as the second argument to AddAutoAccountActivity.newIntent, after
                // the add event has been tracked.
                startActivity(AddAutoAccountActivity.newIntent(
                        AutoAccountConfigActivity.this, null));
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one add control is visible at a time. With a count of 0, the placeholder and the
     * text button show and the icon hides; with a count of 3, the placeholder and the text button
     * hide and the icon shows.
     */
    private void refreshEmptyState() {
        View emptyView = ViewFinder.findViewCached(rootView, R.id.empty_list);
        View tvAdd = ViewFinder.findViewCached(rootView, R.id.tv_add_auto_account);
        View ivAdd = ViewFinder.findViewCached(rootView, R.id.iv_add_auto_account);
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            tvAdd.setVisibility(View.VISIBLE);
            ivAdd.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            tvAdd.setVisibility(View.GONE);
            ivAdd.setVisibility(View.VISIBLE);
        }
    }


    /**
     * loadAutoConfigs is asynchronous, so for type 2 refreshEmptyState runs against the adapter's
     * previous items before the new load finishes; the load's own success callback refreshes again
     * afterwards. All other types only reload.
     */
    private void onConfigChanged(AccountEvent event){
        if(event.type == 2){
            loadAutoConfigs();
            refreshEmptyState();
        }else{
            loadAutoConfigs();
        }
    }

    /**
     * A UserEntry with mine false triggers no reload.
     */
    private void onSyncEvent(UserEntry entry) {
        if (entry.mine) {
            loadAutoConfigs();
        }
    }
}
