/*
 * Home fragment that hosts a two-page ViewPager under a TabLayout and shows, at most once, a popup
 * pointing at the second tab. Event bus messages reset the pager to the first page or re-run
 * checkFormHint. The hint flow goes from checkFormHint, posted to the view's message queue,
 * through canShowFormHint and an asynchronous charge count, to showFormHint, which checks again
 * and stores a preference flag that stops every later attempt. refreshUi reapplies the status-bar
 * padding and skin colors.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TabPagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.AccountBookOpenEvent;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.event.TabResetEvent;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.PrefUtil;
import com.lormevio.accounting.ui.FormHintPopup;

public class MainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Preference flag that becomes true once the hint has been shown; checkFormHint and
     * canShowFormHint both return early when it is set.
     */
    public static final String FORM_HINT_KEY = "SP_MAIN_FORM_HINT";

    private View rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Runs before the null-activity check but returns early by itself when there is no
        // activity.
        updateTitlePadding();
        if (getActivity() == null) return null;

        viewPager = (ViewPager) rootView.findViewById(R.id.fragment_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.pager_title);

        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();

        // The order sets the tab indices: 0 is AccountFragment and 1 is FormsFragment2, which the
        // hint later anchors to.
        String[] pages = new String[]{AccountFragment.class.getName(),
                FormsFragment2.class.getName(),};

        final TabPagerAdapter adapter = new TabPagerAdapter(supportFragmentManager, getActivity(), pages);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        updateTabColors();

        // Tab views are the children of the TabLayout's first child; every tab after the first
        // gets a 78dp left margin.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != 0) {
                ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
                View childAt = viewGroup.getChildAt(i);
                ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams());
                int margin = AppUtils.dip2px(getActivity(), 78);
                marginLayoutParams.setMargins(margin, 0, 0, 0);
                childAt.requestLayout();
            }
        }

        // Only true is ever passed, and only to pages that are BaseStateFragment instances.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment f = adapter.getFragment(position);
                if (f instanceof BaseStateFragment) {
                    ((BaseStateFragment) f).setPageSelected(true);
                }
            }
        });

        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof TabResetEvent) {
                    // Returns to the first page only when another page is showing.
                    if (viewPager.getCurrentItem() != 0) {
                        viewPager.setCurrentItem(0);
                    }
                } else if (o instanceof AccountBookChangedEvent) {
                    checkFormHint();
                } else if (o instanceof ChargeChangedEvent) {
                    // Only type 0 charge changes trigger a hint check.
                    if (((ChargeChangedEvent) o).type == 0) {
                        checkFormHint();
                    }
                }
            }
        }));

        // Initial check; rootView is already assigned, which checkFormHint needs for post().
        checkFormHint();

        return rootView;
    }

    /**
     * Exits at once when the hint has already been shown. Otherwise it defers to the view's
     * message queue, re-checks the gate there, then counts the user's charges asynchronously.
     */
    private void checkFormHint() {
        if (PrefUtil.getBoolean(getContext(), FORM_HINT_KEY, false)) {
            return;
        }

        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!canShowFormHint()) {
                    return;
                }

                addDisposable(DataManager.getInstance().getChargeService()
                        .getChargeCount(getContext(), JZApp.getCurrentUserId())
                        .compose(JZApp.<Integer>workerSThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer count) throws Exception {
                                // The state is checked again because the count arrives later; the
                                // hint needs at least 3 charges.
                                if (isResumed() && viewPager.getCurrentItem() == 0 && count >= 3) {
                                    showFormHint();
                                }
                            }
                        }));
            }
        });
    }


    /**
     * Rejects the hint when the flag is set, when this fragment is not resumed or visible, or when
     * its own pager is off the first page. It then looks up the view tree for an enclosing
     * ViewPager with id pager; if that pager is off page 0, a listener is added to re-check once
     * page 0 is selected. Otherwise it closes any enclosing drawer and returns true.
     */
    private boolean canShowFormHint() {
        if (PrefUtil.getBoolean(getContext(), FORM_HINT_KEY, false)) {
            return false;
        }

        if (!isResumed() || !isVisible() || viewPager.getCurrentItem() != 0) {
            return false;
        }

        //检查必要条件
        ViewParent parent = rootView.getParent();
        ViewPager pager = null;

        while (parent instanceof ViewGroup) {
            View v = (View) parent;
            if (v.getId() == R.id.pager && v instanceof ViewPager) {
                pager = (ViewPager) v;
                break;
            } else {
                parent = parent.getParent();
            }
        }

        if (pager == null) {
            // With no enclosing pager found, only a stack trace is logged and the check goes on as
            // if allowed.
            log.d("this code need update!!!", new RuntimeException());
        } else {
            if (pager.getCurrentItem() != 0) {
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        if (position == 0) {
                            checkFormHint();
                        }
                    }
                });
                return false;
            }
        }

        // This second walk follows getParent() until null, so it also passes parents that are not
        // ViewGroups.
        parent = (ViewParent) rootView;
        while ((parent = parent.getParent()) != null) {
            if (parent instanceof View && ((View) parent).getId() == R.id.drawer_layout) {
                DrawerLayout drawerLayout = (DrawerLayout) parent;
                // Open drawers are closed before the hint appears; the result is true whether or
                // not a drawer is found.
                drawerLayout.closeDrawers();
                return true;
            }
        }

        return true;
    }

    /**
     * Gates again, which can close drawers a second time, then anchors the popup to the second tab
     * view, raised 10dp. The flag is stored only after show() succeeds; any exception is logged
     * and leaves the flag unset, so the hint can be tried again.
     */
    private void showFormHint() {
        try {
            if (!canShowFormHint()) return;

            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            View anchor = vg.getChildAt(1);
            FormHintPopup hint = new FormHintPopup(getContext(), "这里可查看收支报表", 1);
            hint.show(anchor, 0, -AppUtils.dip2px(getContext(), 10), Gravity.CENTER);
            hint.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
            PrefUtil.put(getContext(), FORM_HINT_KEY, true);

        } catch (Exception e) {
            log.d("showFormHint failed!", e);
        }
    }

    /**
     * Lets the host switch tabs; indices follow the pages array in onCreateView.
     */
    public void selectPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * Sets the title's top padding to the status bar height when the host BaseActivity reports a
     * translucent status bar, and to zero otherwise. Both branches post to the view, so the
     * padding is applied on a later message-queue pass.
     */
    private void updateTitlePadding() {
        if (rootView == null || getActivity() == null) {
            return;
        }

        final View titleLayout = ViewFinder.find(rootView, R.id.title_layout);
        if (((BaseActivity) getActivity()).isTranslucentStatus()) {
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

    @Override
    public void onClick(View v) {
        // Only the account books click is handled: it is tracked and an AccountBookOpenEvent is
        // posted on the event bus.
        int id = v.getId();

        switch (id) {
            case R.id.account_books://打开账本
                EventTracker.track(getContext(), "open_account_books", "首页-打开账本");
                JZApp.getEBus().post(new AccountBookOpenEvent());
                break;
        }

    }

    @Override
    protected void refreshUi() {
        super.refreshUi();

        updateTitlePadding();
        updateTabColors();
    }

    /**
     * setTabTextColors takes the normal color first, so unselected tabs use the primary text color
     * and the selected tab uses the third color. Returns early when rootView is null, which
     * happens before onCreateView.
     */
    private void updateTabColors() {
        if (rootView == null) {
            return;
        }

        int primary = AppUtils.getSkinColor(getContext(), R.color.skin_color_text_primary);
        int third = AppUtils.getSkinColor(getContext(), R.color.skin_color_text_third);
        tabLayout.setTabTextColors(primary, third);
    }
}
