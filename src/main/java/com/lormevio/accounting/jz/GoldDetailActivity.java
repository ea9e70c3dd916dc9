/*
 * Shows the current user's gold bean balance and a list of bean records fetched as page 0 from the
 * network API. initViews displays the balance stored in the user's extra data and a loading state.
 * loadRecords then replaces that balance with the total from the first record and fills
 * GoldRecordAdapter, or shows the empty view when there are no records. Opening the scratch web
 * page sets needReload, so the next onResume starts SignatureService and fetches the records
 * again.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter2;
import com.lormevio.accounting.dialog.BeanRuleDialog;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.BeanRecordPage;
import com.lormevio.accounting.sync.SignatureService;

import java.util.List;

public class GoldDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only when the scratch page is opened from onClick; onResume checks it before reloading.
     */
    private boolean needReload;
    private GoldRecordAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_detail);
        initViews();
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but needReload is still false then, so records
        // are not fetched twice.
        if (needReload) {
            SignatureService.start(this);
            loadRecords();
        }
    }

    private void loadRecords() {
        addDisposable(JZApp.getJzNetApi()
                .getGoldRecords(JZApp.getCurrentUser().getUserId(), 0)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse<BeanRecordPage>>() {
                    @Override
                    public void accept(NetResponse<BeanRecordPage> tListNetResponse) throws Exception {
                        onLoaded(tListNetResponse);
                    }

                    // The loading indicator shown in initViews is hidden on both the success path
                    // and the error path.
                    public void onLoaded(NetResponse<BeanRecordPage> response) throws Exception {
                        dismissLoading();
                        if (response.isSuccess()) {
                            List<BeanRecordPage.BeanRecord> records = response
                                    .getData().getRecords();
                            recordAdapter.setData(records);
                            if (records != null && records.size() > 0) {
                                // The balance comes from the first record's total; for example, a
                                // first record with total 120 shows "我的金豆：120个".
                                int beanCount = records.get(0).getTotalBeans();
                                TextView goldCountView = GoldDetailActivity.this.findViewById(R.id.tv_bean);
                                goldCountView.setText("我的金豆：" + beanCount + "个");
                            } else {
                                //没有记录
                                GoldDetailActivity.this.findViewById(R.id.rv_record).setVisibility(
                                        View.GONE);
                                GoldDetailActivity.this.findViewById(R.id.ll_empty).
                                        setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A response that is not successful shows the server message and
                            // leaves the list as it was.
                            showToast(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable error) throws Exception {
                        showToast("获取金豆记录失败");
                        log.d("load gold failed ", error);
                        dismissLoading();
                    }
                }));

    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView goldCountView = findViewById(R.id.tv_bean);
        // The stored balance is shown until the network result arrives; without user extra data,
        // the view keeps its layout text.
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        if (userExtra != null) {
            goldCountView.setText("我的金豆：" + userExtra.getUserBeans() + "个");
        }
        findViewById(R.id.fl_earn).setOnClickListener(this);
        findViewById(R.id.fl_spend).setOnClickListener(this);
        RecyclerView recordList = findViewById(R.id.rv_record);
        recordList.setLayoutManager(new LinearLayoutManager(this));
        recordList.setItemAnimator(new DefaultItemAnimator());
        recordAdapter = new GoldRecordAdapter(this);
        recordList.setAdapter(recordAdapter);
        // Loading is shown here and dismissed in either callback of loadRecords.
        showLoading();
    }

    @Override
    public void onClick(View v) {
        // fl_spend opens the scratch page and marks the screen for reload on return; fl_earn only
        // shows the rule dialog.
        switch (v.getId()) {
            case R.id.fl_spend:
                //金豆刮刮乐
                AppUtils.openWebView(this, "金豆刮刮乐",
                        AppConstants.BEAN_SCRATCH_URL);
                needReload = true;
                break;
            case R.id.fl_earn:
                new BeanRuleDialog(this).show();
                break;
        }
    }

    /**
     * BaseActivity hooks: show a back button and keep the title not centred.
     */
    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected boolean isTitleCentered() {
        return false;
    }

    /**
     * Record list backed by BaseRecyclerAdapter2's data; every row uses item_bean_msg.
     */
    private static class GoldRecordAdapter extends BaseRecyclerAdapter2<BeanRecordPage.BeanRecord,
            GoldRecordAdapter.GoldRecordViewHolder> {

        public GoldRecordAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public GoldRecordViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_bean_msg, parent, false);
            return new GoldRecordViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BeanRecordPage.BeanRecord record = getData().get(position);
            GoldRecordViewHolder viewHolder = ((GoldRecordViewHolder) holder);
            int billType = record.getType();
            // 类型码不小于 100 的为支出
            viewHolder.countView.setText((billType >= 100 ? "-" : "+") + record.getAmount());
            viewHolder.msgView.setText(record.getDescription());
            String time = record.getTime();
            // Times longer than 10 characters are cut to their first 10; shorter ones are shown
            // whole.
            if (time.length() > 10) {
                time = time.substring(0, 10);
            }
            viewHolder.dateView.setText(time);
            // Both dividers are set on every bind because holders are recycled. With 3 records,
            // row 0 hides its top divider, row 2 hides its bottom one, and row 1 shows both.
            int count = getData().size();
            if (position == count - 1) {
                viewHolder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            }
            viewHolder.topDividerView.setVisibility(position ==
                    0 ? View.INVISIBLE : View.VISIBLE);
        }

        static class GoldRecordViewHolder extends RecyclerView.ViewHolder {

            protected TextView countView;    //金豆数
            protected TextView msgView;      //说明
            protected TextView dateView;    //时间
            protected View dividerView;      //分割线
            protected View topDividerView;      //顶部分割线

            public GoldRecordViewHolder(View itemView) {
                super(itemView);
                countView = itemView.findViewById(R.id.tv_count);
                msgView = itemView.findViewById(R.id.tv_msg);
                dateView = itemView.findViewById(R.id.tv_date);
                dividerView = itemView.findViewById(R.id.divider);
                topDividerView = itemView.findViewById(R.id.top_div);
            }
        }

    }
}
