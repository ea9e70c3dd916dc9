/*
 * Lists topics from the network API's getFocusTopics call in a PagingRecyclerView. onCreate builds
 * the views and requests the first page, and the list's load-more callback requests later pages.
 * Each response updates the adapter's page info, which supplies the index and size for the next
 * request. Tapping a topic opens TopicDetailActivity, and an empty result replaces the list with a
 * placeholder view. Activity results are forwarded to ShareSdk, which reports the share outcome as
 * a toast.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.TopicAdapter;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.Topic;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.ToastUtils;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.youyu.yysharelib.ShareSdk;

import java.util.List;

public class FocusTopicActivity extends BaseActivity {

    /**
     * Page 1 replaces the adapter's data; any other page number appends to it.
     */
    private static final int FIRST_PAGE = 1;
    private TopicAdapter topicAdapter;
    private LinearLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_focus);
        initViews();

        loadTopics(FIRST_PAGE);
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        emptyView = (LinearLayout) findViewById(R.id.topic_list_none);
        topicAdapter = new TopicAdapter(this);
        topicAdapter.disableEmptyView();//设置不创建空视图模式。关注话题没数据才能显示提示
        final PagingRecyclerView pagingRecyclerView = (PagingRecyclerView) findViewById(R.id.paging_rv_topic);
        pagingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        pagingRecyclerView.setAdapter(topicAdapter);
        pagingRecyclerView.setAutoLoadMore(true);
        pagingRecyclerView.setOnLoadMoreListener(new PagingRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadTopics(page);
            }
        });
        topicAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Topic>() {
            @Override
            public void onItemClick(Topic item, int position) {
                Intent intent = TopicDetailActivity.createIntent(FocusTopicActivity.this, item.getId());
                startActivity(intent);
            }
        });
        // When a load yields no items, the list is hidden and the placeholder shown; nothing here
        // reverses that.
        topicAdapter.setDataLoadListener(new BaseRecyclerAdapter.DataLoadListener() {
            @Override
            public void onDataLoaded(List items) {
                if (items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    pagingRecyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadTopics(int page) {
        // When offline, the method returns before the progress dialog is shown, so no request is
        // made.
        if (!AppUtils.isNetworkConnected(getContext())) {
            showToast("您的网络未连接，连接后再试^_^");
            return;
        }
        // The page argument only decides append versus replace; the request's index and size come
        // from the adapter's page info.
        final boolean append = page != 1;
        showDialog();
        addDisposable(JZApp.getJzNetApi().getFocusTopics(topicAdapter.getPageInfo().getPageIndex(), topicAdapter.getPageInfo().getPageSize(), 1)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse<PageData<Topic>>>() {
                    @Override
                    public void accept(NetResponse<PageData<Topic>> response) throws Exception {
                        dismissDialog();
                        // The page info is updated from every response, even when its list is null
                        // and setData is skipped.
                        topicAdapter.updatePage(response.getResult());
                        final List<Topic> topics = response.getResult().getList();
                        if (topics != null) {
                            topicAdapter.setData(topics, append);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissDialog();
                        // Errors dismiss the dialog and put the adapter into its load-error state
                        // with code -1.
                        topicAdapter.setLoadError(-1, "加载失败");
                    }
                }));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share codes 0, 1 and 2 map to success, cancel and error toasts; any other code is only
        // logged. The superclass handler still runs afterwards.
        ShareSdk.onActivityResult(requestCode, resultCode, data, new ShareSdk.ShareCallback() {
            @Override
            public void onResult(int type, int code) {
                if (code == 0) {
                    ToastUtils.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (code == 2) {
                    ToastUtils.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (code == 1) {
                    ToastUtils.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isHomeEnabled() {
        return false;
    }


}
