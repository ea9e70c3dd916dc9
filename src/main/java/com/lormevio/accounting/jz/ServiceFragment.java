/*
 * Shows a tabbed discovery page built from JSON held by ServiceDataCache, or an empty view when no
 * data arrives. loadData reads the cache, and reloadData asks the cache to fetch again. An
 * event-bus subscription calls loadData on a state-0 event, shows the empty view on ClearDataEvent
 * and treats a state-1 event as a failure. parseServiceData decodes the bytes into page names,
 * rebuilds the tabs, replaces the pager adapter when the names change and wires a listener that
 * fills pages as they are selected. A ten-second check shows the empty view and a hint if the
 * cache still holds nothing.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ServicePagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.ad.ServiceDataCache;
import com.lormevio.accounting.event.ClearDataEvent;
import com.lormevio.accounting.event.ServiceStateEvent;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.utils.ToastUtils;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

public class ServiceFragment extends BaseStateFragment implements View.OnClickListener {

    private View rootView;
    private MainActivity mainActivity;
    private ServicePagerAdapter pagerAdapter;
    private String[] pageNames;
    /**
     * Shared cache instance; a null result from getData is treated throughout as no data yet.
     */
    private ServiceDataCache dataCache = ServiceDataCache.getInstance();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.SimpleOnPageChangeListener pageChangeListener;
    /**
     * Index of the selected page, updated by the page listener and reused by each parse.
     */
    private int currentPage = 0;
    /**
     * Bytes read from the cache by loadData and decoded by parseServiceData when its Single is
     * subscribed.
     */
    private byte[] jsonData;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request; other
     * codes go to the superclass.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 34;

    @Override
    int getLayoutId() {
        return R.layout.fragment_service;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The bus subscription is tied to the fragment's disposables. Events that arrive while
        // rootView is still unset are dropped.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object evt) throws Exception {
                if (rootView == null) {
                    return;
                }
                if (evt instanceof ClearDataEvent) {
                    showEmptyView();
                } else if (evt instanceof ServiceStateEvent) {
                    final ServiceStateEvent event = (ServiceStateEvent) evt;
                    // State 0 reads the cache again through loadData. State 1 ends the wait at
                    // once, as the ten-second check would: it dismisses the dialog, shows the
                    // empty view, and shows the timeout hint when a network is available or the
                    // no-network hint otherwise. Other states are ignored.
                    if (event.state == 0) {
                        loadData();
                    } else if (event.state == 1 && mainActivity != null) {
                        mainActivity.dismissLoadingDialog();
                        showEmptyView();
                        mainActivity.showToastRes(AppUtils.isNetworkAvailable(mainActivity) ? R.string.timeout_hint : R.string.network_not_connected);
                    }
                }
            }
        }));
        return view;
    }

    @Override
    void initView(View v, @Nullable Bundle savedInstanceState) {
        rootView = v;
        tabLayout = (TabLayout) rootView.findViewById(R.id.service_title);
        viewPager = (ViewPager) rootView.findViewById(R.id.service_pager);
        adjustTitlePadding();
        mainActivity = (MainActivity) getActivity();
        // Without an activity the method stops here, so no data is loaded and neither refresh view
        // gets a click listener.
        if (mainActivity == null) {
            return;
        }
        loadData();
        v.findViewById(R.id.service_empty).setOnClickListener(this);
        v.findViewById(R.id.load_data).setOnClickListener(this);
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only read access is checked, but both read and write access are requested. The
            // result handler looks at the first grant, which is the read permission, and reloads
            // the data when it was granted. Below Android M nothing is requested.
            int checkReadPermission = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkReadPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_STORAGE_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reloadData();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        if (rootView == null) {
            return;
        }
        // needReload lets the next loadData call made while the fragment is not visible still
        // parse cached data once. reloadData then asks the cache to fetch again.
        needReload = true;
        adjustTitlePadding();
        reloadData();
    }

    private void loadData() {
        // When the fragment is visible, the loading dialog is shown and any cached data is parsed
        // at once. Otherwise data is parsed only when needReload is set, and the flag is cleared
        // so this happens once per onVisible.
        if (isFragmentVisible()) {
            mainActivity.showLoadingDialog();
            jsonData = dataCache.getData();
            if (jsonData != null) {
                mainActivity.dismissLoadingDialog();
                parseServiceData();
            } else {
                // With no data yet, the dialog stays up for ten seconds. If the cache is still
                // empty then, the dialog closes, the empty view appears, and the hint shown
                // depends on current connectivity. If data shows up within that time, the check
                // does nothing.
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = dataCache.getData();
                        if (data == null) {
                            mainActivity.dismissLoadingDialog();
                            showEmptyView();
                            mainActivity.showToastRes(AppUtils.isNetworkAvailable(mainActivity) ? R.string.timeout_hint : R.string.network_not_connected);
                        }
                    }
                }, 10 * 1000);
            }
        } else if (needReload) {
            needReload = false;
            jsonData = dataCache.getData();
            if (jsonData != null) {
                parseServiceData();
            }
        }
    }

    private void adjustTitlePadding() {
        final View titleLayout = ViewFinder.find(rootView, R.id.title_layout);
        // Both branches post the change to the view's message queue. In immersive mode the title
        // is pushed down by the status-bar height; otherwise its padding is reset to zero.
        if (((BaseActivity) getActivity()).isImmersiveStatusBar()) {
            titleLayout.post(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            titleLayout.post(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    /**
     * The empty state still shows one fixed tab, and configureTabs then hides its indicator
     * because there are fewer than two tabs.
     */
    private void showEmptyView() {
        if (rootView == null) {
            return;
        }
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText("发现"));
        configureTabs();
        rootView.findViewById(R.id.service_pager).setVisibility(View.GONE);
        rootView.findViewById(R.id.service_empty).setVisibility(View.VISIBLE);
    }

    private void showPagerView() {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.service_pager).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.service_empty).setVisibility(View.GONE);
    }

    private void parseServiceData() {
        // The Single succeeds only when code is 1 and desc equals the expected literal, with page
        // names taken in order from each result's pname field. When that check fails the emitter
        // is never signalled, so nothing downstream runs. An exception thrown here, for example
        // from missing fields, reaches the error consumer.
        io.reactivex.disposables.Disposable disposable = Single.create(new SingleOnSubscribe<Pair<Any, String[]>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Any, String[]>> emitter) throws Exception {
                Any result = JsonIterator.deserialize(jsonData);
                if (result.get("code").toInt() == 1 && result.get("desc").toString().equals("查询成功")) {
                    Any results = result.get("results");
                    String[] names = results.size() > 0 ? new String[results.size()] : new
                            String[0];
                    for (int pos = 0; pos < results.size(); pos++) {
                        names[pos] = results.get(pos).get("pname").toString();
                    }
                    emitter.onSuccess(Pair.create(results, names));
                }
            }
        }).compose(JZApp.<Pair<Any, String[]>>workerSIOThreadChange())
                .subscribe(new Consumer<Pair<Any, String[]>>() {
                    @Override
                    public void accept(Pair<Any, String[]> pair) throws Exception {
                        final Any results = pair.first;
                        final String[] names = pair.second;
                        // Old tabs are cleared first because both branches below add their tabs
                        // anew.
                        tabLayout.removeAllTabs();
                        if (names.length == 0) {
                            showEmptyView();
                        } else {
                            showPagerView();
                            String[] types = new String[names.length];
                            // A single page gets one fixed tab that is not tied to the pager. With
                            // two or more pages, the tab layout is bound to the pager so its tabs
                            // follow the pager's pages. Every page uses the ServicePagerFragment
                            // class name as its type.
                            if (names.length < 2) {
                                tabLayout.addTab(tabLayout.newTab().setText("发现"));
                                types[0] = ServicePagerFragment.class.getName();
                            } else {
                                tabLayout.setupWithViewPager(viewPager);
                                for (int i = 0; i < names.length; i++) {
                                    types[i] = ServicePagerFragment.class.getName();
                                }
                            }
                            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                            // The adapter is created again whenever the page names change, and the
                            // selection then returns to the first page.
                            if (pagerAdapter == null || !Arrays.equals(pageNames, names)) {
                                // The old pages stay in the fragment manager and are handed back
                                // to the new adapter by position, so they must reload too.
                                for (int pos = 0; pagerAdapter != null && pos < pagerAdapter.getCount(); pos++) {
                                    ((ServicePagerFragment) pagerAdapter.getFragment(pos)).setDataLoaded(false);
                                }
                                pagerAdapter = new ServicePagerAdapter(fragmentManager, mainActivity, types, names);
                                pageNames = names;
                                currentPage = 0;
                                viewPager.setAdapter(pagerAdapter);
                            }
                            // After each parse every page is marked as not loaded, so pages filled
                            // from older data get the new results when next selected.
                            for (int pos = 0; pos < pagerAdapter.getCount(); pos++) {
                                ServicePagerFragment pagerFragment = (ServicePagerFragment) pagerAdapter.getFragment(pos);
                                pagerFragment.setDataLoaded(false);
                            }
                            // setCurrentItem on the page that is already selected does not call
                            // onPageSelected, so the current page is made visible and given its
                            // results directly here.
                            viewPager.setCurrentItem(currentPage);
                            ServicePagerFragment pagerFragment = (ServicePagerFragment) pagerAdapter.getFragment(currentPage);
                            pagerFragment.setUserVisibleHint(true);
                            pagerFragment.setData(results, currentPage);

                            // Only the newest listener stays attached. It captures this parse's
                            // results, and an older listener would keep feeding earlier data.
                            if (pageChangeListener != null) {
                                viewPager.removeOnPageChangeListener(pageChangeListener);
                            }
                            pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    // For example, with three pages and position 2 selected, the
                                    // hints become false, false, true, and page 2 gets the results
                                    // only if it has not loaded since the last parse.
                                    currentPage = position;
                                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                                        Fragment pagerFragment = pagerAdapter.getFragment(i);
                                        pagerFragment.setUserVisibleHint(i == currentPage);
                                    }
                                    Fragment tempFragment = pagerAdapter.getFragment(position);
                                    if (tempFragment instanceof ServicePagerFragment) {
                                        ServicePagerFragment pagerFragment = (ServicePagerFragment) tempFragment;
                                        if (!pagerFragment.isDataLoaded()) {
                                            pagerFragment.setData(results, position);
                                        }
                                    }
                                }
                            };
                            viewPager.addOnPageChangeListener(pageChangeListener);

                            configureTabs();
                        }
                        // Runs after both the empty outcome and the pager outcome, but shows the
                        // toast only for a refresh the user started.
                        showRefreshedToast();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        // A decode failure shows a toast and posts ClearDataEvent, which this
                        // fragment's own bus subscription turns into the empty view.
                        new Logger().d("resolveData failed->", t);
                        ToastUtils.makeText(mainActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
                        JZApp.getEBus().post(new ClearDataEvent());
                    }
                });
        addDisposable(disposable);
    }

    private void configureTabs() {
        // With one tab or none, the indicator is hidden and selected and normal text share one
        // colour, so a lone tab does not look selected. With more tabs, every tab except the first
        // gets a 78dp left margin. Tab views are read as children of the layout's first child, so
        // with three tabs, tab 0 stays put and tabs 1 and 2 shift.
        if (tabLayout.getTabCount() < 2) {
            Context context = JZApp.getAppContext();
            tabLayout.setSelectedTabIndicatorHeight(0);
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.transparent));
            int color = ContextCompat.getColor(context, R.color.text_primary);
            tabLayout.setTabTextColors(color, color);
        } else {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (i == 0) {
                    continue;
                }
                View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                params.setMargins(AppUtils.dip2px(getContext(), 78f), 0, 0, 0);
                tabView.requestLayout();
            }
        }
    }

    /**
     * Time of the last accepted refresh click; it starts at 0, so the first click always passes.
     */
    long lastClickTime;
    /**
     * Minimum gap in milliseconds; after an accepted click at time t, further clicks are ignored
     * until t plus 5000.
     */
    long clickInterval = 5 * 1000;
    /**
     * Set by a refresh click and cleared by showRefreshedToast after the next successful parse.
     */
    boolean pendingRefresh = false;
    /**
     * Set in onVisible and consumed by the not-visible branch of loadData.
     */
    boolean needReload = false;

    @Override
    public void onClick(View v) {
        // 两次刷新间隔至少为5s
        if (System.currentTimeMillis() - lastClickTime < clickInterval) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.load_data:
            case R.id.service_empty:
                // Both refresh views share one path. The flag makes the next successful parse show
                // a refreshed toast.
                pendingRefresh = true;
                reloadData();
                break;
        }
    }

    private void reloadData() {
        // The dialog appears only when the fragment is visible. The ten-second check below runs
        // either way: when the cache is still empty, it dismisses the dialog, shows the empty view
        // and picks the timeout or no-network hint.
        if (isFragmentVisible()) {
            mainActivity.showLoadingDialog();
        }
        dataCache.requestData();
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = dataCache.getData();
                if (data == null) {
                    mainActivity.dismissLoadingDialog();
                    showEmptyView();
                    mainActivity.showToastRes(AppUtils.isNetworkAvailable(mainActivity) ? R.string.timeout_hint : R.string.network_not_connected);
                }
            }
        }, 10 * 1000);
    }

    private void showRefreshedToast() {
        if (pendingRefresh) {
            ToastUtils.makeText(mainActivity, "页面已刷新", Toast.LENGTH_SHORT).show();
            pendingRefresh = false;
        }
    }

}
