/*
 * Paged list of activities, for either all activities or the ones joined, selected by the loadType
 * passed in. PagingAdapter does the paging: setupView resets it to the first page, and
 * setPageInfo, addData and showError forward server results and errors to it. onBind draws title
 * and image, then hands off to onBindPayload, which writes only the date range and the state
 * label, so a partial refresh can update those without reloading the image.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.jz.ActivityListActivity;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.ui.recyclerview.PagingAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 活动列表（全部活动 / 我参与的活动），分页加载
 */
public class ActivityListAdapter extends PagingAdapter<ActivityItem> {

    /**
     * Compared with ActivityListActivity.TYPE_JOINED to change the state wording for joined
     * activities.
     */
    private final int loadType;

    public ActivityListAdapter(Context context, int loadType) {
        super(context);
        this.loadType = loadType;
    }

    /**
     * 回到第一页的初始状态
     */
    public void setupView() {
        // Resets paging to its first-page state, then applies ActivityListActivity.PAGE_SIZE as
        // the page size.
        init();
        getPageInfo().setPageSize(ActivityListActivity.PAGE_SIZE);
    }

    /**
     * Passes the page both to the base data and to the page info, so the next-page request is
     * based on this result.
     */
    public void setPageInfo(PageData<ActivityItem> pageData) {
        setPageData(pageData);
        getPageInfo().update(pageData);
    }

    /**
     * @param append true 时接在已有活动之后
     */
    public void addData(List<ActivityItem> list, boolean append) {
        setData(list, append);
    }

    public void showError(int status, String message) {
        setLoadStatus(status, message);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_activity;
    }

    @Override
    public void onBind(RecyclerViewHolder holder, ActivityItem item, int position) {
        holder.setText(R.id.activity_title, item.getTitle());
        ImageView image = holder.getView(R.id.activity_image);
        // Visibility is set on both branches because recycled rows may still carry the previous
        // item's setting.
        if (TextUtils.isEmpty(item.getImageUrl())) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(item.getImageUrl()).into(image);
        }
        // The date and state are drawn by the same code as payload refreshes, so a full bind and a
        // partial bind always agree.
        onBindPayload(holder, item, position);
    }

    /**
     * 只刷新时间与状态
     */
    @Override
    public void onBindPayload(RecyclerViewHolder holder, ActivityItem item, int position) {
        // Null dates become empty strings, so the concatenation below never prints "null".
        String start = item.getStartDate() == null ? "" : item.getStartDate();
        String end = item.getEndDate() == null ? "" : item.getEndDate();
        // The prefix appears when either end is known, so a missing end date yields a range that
        // ends in " ~ ".
        holder.setText(R.id.activity_date, start.isEmpty() && end.isEmpty() ? "" : "活动时间：" + start + " ~ " + end);
        String state;
        // the activity's stage, as AdActivityView reads it: 0 not started, 1 signing up, 2 running, 3 over
        switch (item.getState()) {
            case 0:
                state = "未开始";
                break;
            case 1:
            case 2:
                // In the joined list, states 1 and 2 both read as joined; otherwise 1 is signing
                // up and 2 is running.
                state = loadType == ActivityListActivity.TYPE_JOINED ? "已参与" : item.getState() == 1 ? "报名中" : "进行中";
                break;
            // Any other value, including 3 and negative numbers, is treated as over.
            default:
                state = "已结束";
                break;
        }
        holder.setText(R.id.activity_state, state);
    }
}
