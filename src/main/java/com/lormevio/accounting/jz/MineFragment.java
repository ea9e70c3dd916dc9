/*
 * Builds the "more" tab: a user header, a settings entry and a menu list whose top rows come from
 * the pinned banners held by MainActivity. onContentViewCreated wires the views, subscribes to the
 * settings event bus and fills the header and top rows once. After that, BannerRefreshEvent
 * rebuilds the top rows, and UserSelectionState or onResume rebinds the header. A header tap opens
 * login or the account screen depending on registration, and banner rows open an in-app target or
 * a web page.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.MenuItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.BannerRefreshEvent;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.net.data.BannersData;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * 首页第四个 tab "更多"：用户头部、设置入口和菜单（MineMenuAdapter），
 * 服务端下发的置顶文章（BannersData 的 pinnedBanner_new）排在菜单最前面。
 */
public class MineFragment extends BaseStateFragment implements View.OnClickListener {

    /**
     * Set only in onContentViewCreated. The null checks below cover calls that arrive before the
     * view exists.
     */
    private View rootView;
    private MineMenuAdapter menuAdapter;

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    void onContentViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        rootView = contentView;
        ListView menuList = ViewFinder.findViewById(rootView, R.id.mine_menu_list);
        menuAdapter = new MineMenuAdapter(getContext());
        menuList.setAdapter(menuAdapter);
        ViewFinder.findViewById(rootView, R.id.mine_header).setOnClickListener(this);
        ViewFinder.findViewById(rootView, R.id.mine_setting).setOnClickListener(this);

        // MainActivity posts BannerRefreshEvent after loading the banners; the pinned ones become
        // the top rows of the menu.
        addDisposable(JZApp.getSettings().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        if (event instanceof BannerRefreshEvent) {
                            loadTopItems();
                        } else if (event instanceof UserSelectionState) {
                            updateUserHeader();
                        }
                    }
                }));
        // Filled once here as well, so the tab shows current data without waiting for an event.
        updateUserHeader();
        loadTopItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login, logout and profile changes happen in other screens; the header follows them
        // whenever the tab comes back.
        if (rootView != null) {
            updateUserHeader();
        }
    }

    private void updateUserHeader() {
        // Skips detached states, because the view lookups and Picasso need both the view and a
        // context.
        if (rootView == null || getContext() == null) {
            return;
        }
        User user = JZApp.loadCurrentUser();
        TextView nameView = ViewFinder.findViewById(rootView, R.id.mine_user_name);
        TextView descView = ViewFinder.findViewById(rootView, R.id.mine_user_desc);
        ImageView iconView = ViewFinder.findViewById(rootView, R.id.mine_user_icon);
        if (user == null || !user.isUserRegistered()) {
            nameView.setText("登录/注册");
            descView.setText("登录后数据可同步到云端");
            // Cancelling first stops an in-flight load from an earlier user from later overwriting
            // the default icon.
            Picasso.with(getContext()).cancelRequest(iconView);
            iconView.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        String name = user.getNickName();
        if (TextUtils.isEmpty(name)) {
            // Fallback order is nickname, then masked mobile number, then real name, then the
            // fixed 记账用户. For example, with no nickname and a mobile number set, the masked number
            // is shown.
            name = TextUtils.isEmpty(user.getMobileNo()) ? user.getRealName() : Utility2.maskPhoneNumber(user.getMobileNo());
        }
        nameView.setText(TextUtils.isEmpty(name) ? "记账用户" : name);
        String signature = user.getUserSignature();
        descView.setText(TextUtils.isEmpty(signature) ? "账号与安全" : signature);
        if (TextUtils.isEmpty(user.getIcon())) {
            Picasso.with(getContext()).cancelRequest(iconView);
            iconView.setImageResource(R.mipmap.ic_launcher);
        } else {
            // The launcher icon is shown while loading and on failure, so the header never stays
            // blank.
            Picasso.with(getContext()).load(Utility2.toApiUrl(user.getIcon()))
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(iconView);
        }
    }

    private void loadTopItems() {
        // The banner data lives in MainActivity. Under any other host, or before the adapter
        // exists, the top rows are left unchanged.
        if (menuAdapter == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        BannersData data = ((MainActivity) getActivity()).getBannerData();
        List<MenuItem> topItems = new ArrayList<>();
        if (data != null && data.getPinnedBanners() != null) {
            for (final BannersData.PinnedBanner banner : data.getPinnedBanners()) {
                // "0" hides an entry, as for the books banner of the drawer.
                if ("0".equals(banner.getHide()) || TextUtils.isEmpty(banner.getTitle())) {
                    continue;
                }
                String icon = banner.getSimg();
                // A relative icon path becomes an API URL; a missing icon gives a null Uri.
                Uri iconUri = TextUtils.isEmpty(icon) ? null : Uri.parse(Utility2.toApiUrl(icon));
                // Each row's listener captures its own banner through the final loop variable.
                topItems.add(new MenuItem(0, false, iconUri, false, banner.getTitle(), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBanner(banner);
                    }
                }));
            }
        }
        // A fresh list is built on every call and handed over whole. When there are no banners, an
        // empty list is passed.
        menuAdapter.setTopItems(topItems);
    }

    private void openBanner(BannersData.PinnedBanner banner) {
        String url = banner.getToUrl();
        // A banner without a target URL does nothing and is not tracked.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Analytics.trackEvent(getContext(), "mine_pinned_banner", banner.getTitle());
        // When the URL maps to no in-app screen, it opens as a web page titled with the banner
        // title.
        Intent jump = Utility2.parseJumpIntent(getContext(), Uri.parse(url));
        if (jump != null) {
            startActivity(jump);
        } else {
            Utility2.openWebPage(getContext(), banner.getTitle(), url);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_header: {
                // Read on every tap, so the choice follows the latest login state.
                User user = JZApp.loadCurrentUser();
                if (user == null || !user.isUserRegistered()) {
                    startActivity(LoginsActivity.createPhoneIntent(getContext(), null, 0));
                } else {
                    startActivity(new Intent(getContext(), UserAccountActivity.class));
                }
                break;
            }
            case R.id.mine_setting:
                startActivity(new Intent(getContext(), SetupMoreActivity.class));
                break;
        }
    }
}
