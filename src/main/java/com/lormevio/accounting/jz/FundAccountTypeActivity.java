/*
 * Lets the user choose which kind of fund account to create, showing parent account types and
 * their sub-types in two tabbed expandable lists, then opens the matching add-account screen.
 * onCreate builds the pager with two empty pages and calls loadAccounts for the fund type; when
 * that load completes it binds page 0 and starts the debt load, which binds page 1. loadAccounts
 * fetches parents, drops filtered fund ids, loads and filters each parent's children, and collects
 * them into a key-to-list map. A settings event stream reloads both pages when a UserEntry with
 * mine set arrives and closes the screen on selection or result events. A tap on a childless
 * parent or on any child goes through openAccount, which picks the target screen by fund id.
 */
package com.lormevio.accounting.jz;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountExpandableAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.util.Analytics;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundAccountTypeActivity extends BaseActivity {
    /**
     * Key under which openAccount hands the chosen account to AddLoanOwedActivity.
     */
    public static final String EXTRA_SELECTED_ACCOUNT = "PARAM_SELECTED_ACCOUNT";

    private static final String EXTRA_DEF_PACCOUNT_ID = "PARAM_DEF_PACCOUNT_ID";
    /**
     * Fund ids hidden from both the parent list and every child list.
     */
    private static final String EXTRA_DISABLE_TYPES = "PARAM_DISABLE_TYPES";

    /**
     * Type ids passed to getParentFundAccounts; onComplete binds the fund result to page 0 and the
     * debt result to page 1.
     */
    private static final String TYPE_FUND = "0";
    private static final String TYPE_DEBT = "1";

    private FundTypePagerAdapter pagerAdapter;
    /**
     * Key for each child list in the group map, handed out in arrival order and reset to 0 at the
     * start of every load.
     */
    private int nextPageIndex = 0;
    private View rootView;

    public static Intent newIntent(Context context, String parentId, String[] disableTypes) {
        Intent i = new Intent(context, FundAccountTypeActivity.class);
        i.putExtra(EXTRA_DEF_PACCOUNT_ID, parentId);
        i.putExtra(EXTRA_DISABLE_TYPES, disableTypes);
        return i;
    }

    public static Intent newIntent(Context context, String parentId) {
        // By default ids "10", "11" and "17" are hidden, which are also the ids openAccount sends
        // to the loan and fixed-product screens.
        String[] disableTypes = new String[]{"10", "11", "17"};
        return newIntent(context, parentId, disableTypes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);
        initViews();
        // Only the fund type is loaded here; the debt page is loaded from the fund load's
        // onComplete.
        loadAccounts(TYPE_FUND);
        addDisposable(JZApp.getSettings().toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Only a UserEntry with mine set triggers a reload; it restarts from the
                        // fund type, so both pages refresh in order.
                        if (o instanceof UserEntry) {
                            if (((UserEntry) o).mine) {
                                loadAccounts(TYPE_FUND);
                            }
                        } else if (o instanceof FundAccountSelection || o instanceof ResultCode || o instanceof ResultText) {
                            finish();
                        }
                    }
                }));
    }

    private void loadAccounts(final String typeId) {
        nextPageIndex = 0;
        // Filled with the parents that survive filtering; passed to the adapter as its first list.
        final List<FundAccount> children = new ArrayList<>();
        // Maps each arrival key to that parent's child list, or null when it had no children left.
        final Map<Integer, List<FundAccount>> group = new HashMap<>();
        final FundAccountDao d = DaoManager2.getInstance().getAccountDao();
        d.getParentFundAccounts(this, typeId)
                .toFlowable()
                .flatMap(new Function<List<FundAccount>, Flowable<FundAccount>>() {
                    @Override
                    public Flowable<FundAccount> apply(List<FundAccount> list) throws Exception {
                        for (int i = 0; i < list.size(); i++) {
                            FundAccount fa = list.get(i);
                            // Only the first parent with fund id "9" is removed; the break ends
                            // the loop right after removal, so the shifted indexes are never
                            // walked.
                            if ("9".equals(fa.getFundId())) {
                                list.remove(fa);
                                break;
                            }
                        }
                        String[] disables = getIntent().getStringArrayExtra(EXTRA_DISABLE_TYPES);
                        if (disables != null && disables.length > 0) {
                            // For each disabled id only the first matching account is removed, so
                            // a second entry with the same id would stay.
                            for (String disable : disables) {
                                for (int i = 0; i < list.size(); i++) {
                                    FundAccount account = list.get(i);
                                    if (disable.equals(account.getFundId())) {
                                        list.remove(account);
                                        break;
                                    }
                                }
                            }
                        }
                        children.addAll(list);
                        // Each remaining parent is emitted on its own so the next step can run one
                        // child query per parent.
                        return Flowable.fromIterable(list);
                    }
                })
                .flatMap(new Function<FundAccount, Flowable<List<FundAccount>>>() {
                    @Override
                    public Flowable<List<FundAccount>> apply(FundAccount account) {
                        return d.loadAccountsByParent(asContext(), account.getFundId())
                                .toFlowable();
                    }
                })
                .flatMap(new Function<List<FundAccount>, Flowable<List<FundAccount>>>() {
                    @Override
                    public Flowable<List<FundAccount>> apply(@NonNull List<FundAccount> childrenOfParent) throws Exception {
                        // The same disabled-id filter is applied to each parent's children before
                        // they reach the map.
                        String[] disables = getIntent().getStringArrayExtra(EXTRA_DISABLE_TYPES);
                        if (disables != null && disables.length > 0) {
                            for (String disable : disables) {
                                for (int i = 0; i < childrenOfParent.size(); i++) {
                                    FundAccount account = childrenOfParent.get(i);
                                    if (disable.equals(account.getFundId())) {
                                        childrenOfParent.remove(account);
                                        break;
                                    }
                                }
                            }
                        }
                        return Flowable.<List<FundAccount>>just(childrenOfParent);
                    }
                })
                .compose(JZApp.getFlowableTransformer())
                .subscribe(new FlowableSubscriber<List<FundAccount>>() {

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        // Requests up to Integer.MAX_VALUE items at once so the child lists are
                        // not held back by backpressure.
                        s.request(Integer.MAX_VALUE);
                    }

                    @Override
                    public void onNext(List<FundAccount> accounts) {
                        // An empty child list is stored as null; onGroupClick uses that null to
                        // treat the parent itself as the choice.
                        group.put(nextPageIndex++, accounts.size() == 0 ? null : accounts);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // After an error onComplete is not called, so this page stays unbound and,
                        // for the fund type, the debt load never starts.
                        logger.d("load_parent_fund_failed ", t);
                    }

                    @Override
                    public void onComplete() {
                        // Example: TYPE_DEBT ("1") gives index 1, binds the second page and starts
                        // no further load, which stops the chain.
                        int index = TYPE_FUND.equals(typeId) ? 0 : 1;
                        pagerAdapter.bindPage(index, children, group);
                        if (index == 0) {
                            loadAccounts(TYPE_DEBT);
                        }
                    }
                });
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar));
        TabLayout ti = (TabLayout) findViewById(R.id.tab_indicator);
        SkinConfig cfg = SkinManager.getInstance().getSkinConfig();
        int color = cfg.getColor("skin_color_text_third");
        int color2 = cfg.getColor("skin_color_text_second");
        // A skin value of -1 is taken as no skin color, and the app resource color is used
        // instead.
        if (color == -1) {
            color = ContextCompat.getColor(this, R.color.skin_color_text_third);
        }
        if (color2 == -1) {
            color2 = ContextCompat.getColor(this, R.color.skin_color_text_second);
        }
        // Unselected tabs use the second text color; the selected tab and its indicator use the
        // third.
        ti.setTabTextColors(color2, color);
        ti.setSelectedTabIndicatorColor(color);
        ViewPager vp = (ViewPager) findViewById(R.id.vp_fi);
        pagerAdapter = new FundTypePagerAdapter(this);
        vp.setAdapter(pagerAdapter);
        // The tab labels come from the adapter's getPageTitle.
        ti.setupWithViewPager(vp);
    }

    /**
     * Pager with two ExpandableListView pages built once in the constructor; instantiateItem
     * attaches the stored view instead of creating one, so bindPage can fill a page that is not on
     * screen.
     */
    static class FundTypePagerAdapter extends PagerAdapter {

        private final Context context;
        private final List<ExpandableListView> pages;

        public FundTypePagerAdapter(Context context) {
            this.context = context;
            pages = new ArrayList<>();
            createPages();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the first title and every other position the second.
            String title;
            switch (position) {
                case 0:
                    title = "资金账户";
                    break;
                default:
                    title = "负债账户";
                    break;
            }
            return title;
        }

        /**
         * page must be 0 or 1; the cast holds because createPages gives each page a
         * FundAccountExpandableAdapter.
         */
        public void bindPage(int page, List<FundAccount> children, Map<Integer, List<FundAccount>> group) {
            FundAccountExpandableAdapter adapter = (FundAccountExpandableAdapter) pages.get(page).getExpandableListAdapter();
            adapter.setData(children, group);
        }

        private void createPages() {
            for (int i = 0; i < 2; i++) {
                ExpandableListView expandableListView = new ExpandableListView(context);
                expandableListView.setGroupIndicator(null);
                expandableListView.setDivider(null);
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int group, long l) {
                        FundAccountExpandableAdapter adapter = (FundAccountExpandableAdapter) expandableListView.getExpandableListAdapter();
                        // Returning true consumes the click, so a group with no children never
                        // expands and its parent account is opened directly.
                        if (adapter.getChildren().get(group) == null) {
                            // 无子类的没有默认账户
                            FundAccount parent = adapter.getParents().get(group);
                            openAccount(parent);
                            return true;
                        }
                        // Groups with children fall through to the default expand and collapse
                        // behavior.
                        return false;
                    }
                });
                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int group, int position, long l) {
                        FundAccountExpandableAdapter adapter = (FundAccountExpandableAdapter) expandableListView.getExpandableListAdapter();
                        // The child list for this group is non-null here, since a group with a
                        // null list has no rows to click.
                        FundAccount account = (FundAccount) ((List) adapter.getChildren().get(group)).get(position);
                        openAccount(account);
                        return false;
                    }
                });
                expandableListView.setAdapter(new FundAccountExpandableAdapter(context));
                pages.add(expandableListView);
            }
        }

        /**
         * Starts the next screen from the adapter's context and records an analytics event for
         * most routes; this activity stays open until one of the events handled in onCreate closes
         * it.
         */
        private void openAccount(FundAccount account) {
            final String fundId = account.getFundId();
            // Ids "10" and "11" open the loan screen with the account under
            // EXTRA_SELECTED_ACCOUNT, "17" the fixed product screen, "3" and "16" the credit
            // screen, and any other id the normal account screen.
            if ("10".equals(fundId) || "11".equals(fundId)) {
                Intent intent = new Intent(context, AddLoanOwedActivity.class);
                intent.putExtra(EXTRA_SELECTED_ACCOUNT, account);
                context.startActivity(intent);
                Analytics.trackEvent(JZApp.getAppContext(), "fund_type_add_loan", "添加借出款");
            } else if ("17".equals(fundId)) {
                context.startActivity(FixedFINProductAddActivity.newIntent(context, account, null));
            } else if ("3".equals(fundId) || "16".equals(fundId)) {
                context.startActivity(AddCreditAccountActivity.newIntent(context, null, account));
                // Both credit ids log the same event name and differ only in the label.
                if ("3".equals(fundId)) {
                    Analytics.trackEvent(JZApp.getAppContext(), "fund_type_add_credit","添加信用卡账户");
                } else if ("16".equals(fundId)) {
                    Analytics.trackEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加蚂蚁花呗账户");
                }
            } else {
                //普通资金帐户
                context.startActivity(AddNormalAccountActivity.createIntent(context, null, account));
                Analytics.trackEvent(JZApp.getAppContext(), "fund_type_add_default", "添加资金账户");
            }
        }
    }
}
