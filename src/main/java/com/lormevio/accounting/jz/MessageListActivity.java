/*
 * Shows a paged list of announcements. Page 1 is requested from the network, or read from the
 * cache when offline. Later pages are requested only online, when EndlessScrollListener reports
 * that the last item is visible. Page 1 stores its first id in preferences for later requests to
 * send back, and it also sets totalPages, which limits further loading. Each load also reads the
 * set of clicked message ids so the adapter can mark read items.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MessageListAdapter;
import com.lormevio.accounting.net.data.MessageData;
import com.lormevio.accounting.util.MessageCache;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

/**
 * 消息列表
 */

public class MessageListActivity extends BaseActivity {

    private MessageCache repository = MessageCache.getInstance();
    private MessageListAdapter adapter;
    /**
     * Stays 0 until page 1 arrives, so reaching the bottom before then loads nothing more.
     */
    private int totalPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initViews();
        // When no id has been saved yet, the request gets the string 0 as its aid.
        int page = 1;
        String aid = Utility2.getStringOrDefault(this, "SP_LATEST_MESSAGE_AID", "0");
        loadMessages(aid, page);
    }

    private void initViews() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        RecyclerView messageList = (RecyclerView) findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager
                (this, RecyclerView.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);
        adapter = new MessageListAdapter(this);
        messageList.setAdapter(adapter);
        //滚动加载使用
        messageList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public boolean loadMore(int page) {
                //断网处理
                if (!Utility2.isNetworkAvailable(asContext())) {
                    showToastDebounced("断网啦！请检查您的网络状况...");
                    return false;
                }
                //页数不超过返回的总页数
                if (page <= totalPages) {
                    String aid = Utility2.getStringOrDefault(MessageListActivity.this, "SP_LATEST_MESSAGE_AID", "0");
                    loadMessages(aid, page + 1);
                    return true;
                }
                //不能再加载更多，页数大于后台返回时的总页数
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels Picasso image requests tagged MessageListAdapter so none keep loading for this
        // closed screen.
        Picasso.with(this).cancelTag((Object) "MessageListAdapter");
    }

    private void loadMessages(String aid, final int page) {
        Single<MessageData> loadData;
        // Offline, a later page is refused with a toast before any progress dialog opens, while
        // page 1 falls back to cached messages.
        if (!Utility2.isNetworkAvailable(this)) {
            if (page > 1) {
                showToastDebounced("断网啦！请检查您的网络状况...");
                return;
            } else {
                loadData = repository.readCachedMessages(this);
            }
        } else {
            loadData = repository.requestMessages(this, aid, page);
        }
        showProgressDialog();
        addDisposable(loadData
                .compose(JZApp.<MessageData>getSingleIoTransformer())
                .subscribe(new Consumer<MessageData>() {
                    @Override
                    public void accept(MessageData messageData) {
                        dismissProgressDialog();
                        // Page 1 replaces the adapter's list; later pages append to it.
                        if (page == 1) {
                            // The first id of page 1 is saved as the latest id for later requests;
                            // an empty page 1 (no announcements yet) saves nothing.
                            List<MessageData.Announcement> items = messageData.getResults().getItems();
                            totalPages = messageData.getTp();
                            if (items != null && !items.isEmpty()) {
                                int latestAid = items.get(0).getAid();
                                Utility2.saveString(asContext(), "SP_LATEST_MESSAGE_AID", String.valueOf(latestAid));
                            }
                            List<MessageData.Announcement> list = messageData.getResults().getItems();
                            adapter.setMessages(list);
                        } else {
                            adapter.addMessages(messageData.getResults().getItems());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        dismissProgressDialog();
                        logger.d("get messageList failed->", e);
                    }
                }));

        //加载已读mid用以过滤显示是否已读
        addDisposable(repository.readClickedMessages(this)
                .compose(JZApp.<Set<String>>getObservableTransformer())
                .subscribe(new Consumer<Set<String>>() {
                    @Override
                    public void accept(Set<String> mids) throws Exception {
                        adapter.setReadIds(mids);
                    }
                }));
    }

    /**
     * Turns scrolling into page requests. loading starts true and is cleared once the item count
     * grows past lastItemCount. While loading is false and the last item is visible, loadMore
     * runs; a true result advances page and sets loading again, so no further request fires until
     * new items arrive. Example: 20 items appear, loading clears with lastItemCount at 20, and
     * showing position 19 calls loadMore(1).
     */
    static abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

        private int page = 1;
        private LinearLayoutManager layoutManager;
        private int lastItemCount = 0;
        private boolean loading = true;

        EndlessScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItemPosition = layoutManager
                    .findLastVisibleItemPosition();
            if (loading) {
                if (totalItemCount > lastItemCount) {
                    loading = false;
                    lastItemCount = totalItemCount;
                }
            }
            if (!loading) {
                if (lastVisibleItemPosition + 1 == totalItemCount) {
                    boolean load = loadMore(page);
                    // A false result leaves page and loading unchanged, so the next scroll at the
                    // bottom asks again, for instance once the network is back.
                    if (load) {
                        page++;
                        loading = true;
                    }
                }
            }
        }

        /**
         * Defines the process for actually loading more data based on page.
         * Returns true if more data is being loaded; returns false if there is no more data to load.
         */
        public abstract boolean loadMore(int page);

    }
}
