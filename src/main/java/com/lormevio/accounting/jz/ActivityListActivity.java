/*
 * Shows a paged list of activities, either all of them or only those the user joined, chosen by an
 * int extra that createIntent writes and onCreate reads back with TYPE_ALL as the default.
 * onCreate builds the adapter and the list before asking for page 1, because the network callback
 * writes straight into the adapter. Later pages come from the list's load-more callback through
 * the same loadActivities method. For the joined list, a bus event only marks the list as stale,
 * and the reload waits for onResume. The full list instead rebinds its rows each time the screen
 * resumes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ActivityListAdapter;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.event.ActivityJoinedEvent;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.ui.SpaceItemDecoration;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ActivityListActivity extends BaseActivity {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_ALL, TYPE_JOINED})
    private @interface LoadTypeDef {
    }

    /**
     * Values for loadType; the value is also passed unchanged as the last argument of the list
     * request.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_JOINED = 1;
    public static final String EXTRA_LOAD_TYPE = "PARAM_LOAD_TYPE";
    /**
     * Items asked for per request; page numbers start at 1, see loadActivities.
     */
    public static final int PAGE_SIZE = 5;

    @LoadTypeDef
    private int loadType;
    private ActivityListAdapter adapter;

    /**
     * Set from the event bus and cleared in onResume, so a join made on another screen causes one
     * reload of page 1 when this screen shows again.
     */
    private boolean needRefresh;

    public static Intent createIntent(Context context, @LoadTypeDef int loadType) {
        Intent intent = new Intent(context, ActivityListActivity.class);
        intent.putExtra(EXTRA_LOAD_TYPE, loadType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_list);
        loadType = getIntent().getIntExtra(EXTRA_LOAD_TYPE, TYPE_ALL);
        initViews();
        loadActivities(1);

        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object obj) throws Exception {
                // Only the joined list is affected by a join; the full list ignores the event.
                if (obj instanceof ActivityJoinedEvent && ActivityListActivity.this.loadType == TYPE_JOINED) {
                    needRefresh = true;
                }

            }
        }));

    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full list fetches nothing here; each row is notified with payload 0 so the adapter
        // can rebind it in place.
        if (loadType == TYPE_ALL) {
            /* 刷新所有列表项 */
            if (adapter != null) {
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    adapter.notifyItemChanged(i, 0);
                }
            }
        } else if (needRefresh) {
            // Reloading page 1 replaces the current rows; the flag is then cleared so the next
            // resume does nothing.
            loadActivities(1);
            needRefresh = false;
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(loadType == TYPE_ALL ? "活动" : "我参与的活动");

        adapter = new ActivityListAdapter(this, loadType);
        adapter.setupView();

        PagingRecyclerView rvActivityList = (PagingRecyclerView) findViewById(R.id.activity_list);
        rvActivityList.setLayoutManager(new LinearLayoutManager(this));
        rvActivityList.setAdapter(adapter);
        // Auto load-more hands the next page number to the listener below, which requests it with
        // the current loadType.
        rvActivityList.setAutoLoadMore(true);
        rvActivityList.addItemDecoration(createItemDecoration());

        rvActivityList.setOnLoadMoreListener(new PagingRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore(int nextPage) {
                loadActivities(nextPage);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ActivityItem>() {
            @Override
            public void onItemClick(ActivityItem activityItem, int position) {
                // Rows open in WebActivity, which receives the item's URL and title under these
                // two extra keys.
                Intent i = new Intent(getContext(), WebActivity.class);
                i.putExtra("WEBPAGE_URL", activityItem.getUrl());
                i.putExtra("WEBPAGE_TITLE", activityItem.getTitle());
                startActivity(i);
            }
        });
    }

    /**
     * 创建列表分割线
     */
    private RecyclerView.ItemDecoration createItemDecoration() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this, R.color.divider));
        // The drawable is one pixel high; SpaceItemDecoration also gets a 14dp spacing converted
        // to pixels for this screen.
        drawable.setSize(1073741824, 1);

        RecyclerView.ItemDecoration decoration =
                new SpaceItemDecoration(
                        drawable, AppUtils.dp2px(this, 14.0F));
        return decoration;
    }

    /**
     * 加载活动
     */
    private void loadActivities(final int page) {
        // Page 1 replaces the adapter contents and any higher page is appended; for example, page
        // 3 adds up to 5 more rows.
        final boolean append = page != 1;
        addDisposable(
                JZApp.getJzNetApi().getActivityList(PAGE_SIZE, page, loadType)
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<NetResponse<PageData<ActivityItem>>>() {
                            @Override
                            public void accept(NetResponse<PageData<ActivityItem>> response)
                                    throws Exception {
                                // Page info is stored even when the list is null, and only a
                                // non-null list is added to the rows.
                                adapter.setPageInfo(response.getData());
                                List<ActivityItem> items = response.getData().getList();
                                if (items != null) {
                                    adapter.addData(items, append);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Any failed request, for the first page or a later one, ends in
                                // the adapter's error state with code -1.
                                adapter.showError(-1, "加载失败");
                            }
                        })
        );
    }
}
