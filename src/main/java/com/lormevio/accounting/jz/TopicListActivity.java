/*
 * Shows a paged list of topics from the network and, for each row, makes a second request for that
 * topic's comment count, attention count and liked state. loadTopics puts each page into the
 * adapter, and the list's load-more callback calls it with the next page number. Tapping a row
 * opens the topic detail. The like, comment and share controls in each row lead to login,
 * commenting, a share dialog or a like request, and a like request ends by fetching that row's
 * counts again. Share results come back through onActivityResult.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.RecyclerViewHolder;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.Topic;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.utils.ToastUtils;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.TopicCounts;
import com.lormevio.accounting.ui.recyclerview.PagingAdapter;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.squareup.picasso.Picasso;
import com.youyu.yysharelib.ShareSdk;

import java.util.List;

public class TopicListActivity extends BaseActivity {

    /**
     * Created in initViews before onCreate calls loadTopics for the first time, because loadTopics
     * reads the adapter's page data; that call order in onCreate has to stay.
     */
    private TopicListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        initViews();
        loadTopics(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding every visible row makes onBind run loadCounts again, so counts and liked state
        // are fetched again each time the activity resumes.
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }

    private void initViews(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        PagingRecyclerView recyclerView = (PagingRecyclerView) findViewById(R.id.topic_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(TopicListActivity.this));
        adapter = new TopicListAdapter(TopicListActivity.this);
        adapter.init();
        recyclerView.setAdapter(adapter);
        // The paging view passes in the page number to load, so loadTopics serves both the first
        // page and every later one.
        recyclerView.setOnLoadMoreListener(new PagingRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadTopics(page);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Topic>() {
            @Override
            public void onItemClick(Topic itemData, int position) {
               Intent intent = TopicDetailActivity.createIntent(TopicListActivity.this,itemData.getId());
                startActivity(intent);
            }
        });
    }

    private void loadTopics(int page){
        // The flag passed to setData is false for page 1 and true for every later page; for
        // example, page 3 gives true.
        final boolean refresh = page!=1;
        // The page key comes from the PageData most recently stored in the adapter, so each
        // request carries the key returned with the page before it; the last argument is always 0.
        // addDisposable registers the subscription with the base activity.
        addDisposable(JZApp.getJzNetApi().getTopicList(adapter.getPageData().getPageKey(),page,0)
        .compose(JZApp.<NetResponse<PageData<Topic>>>workerSIOThreadChange())
        .subscribe(new Consumer<NetResponse<PageData<Topic>>>() {
            @Override
            public void accept(NetResponse<PageData<Topic>> dataNetResponse) throws Exception {
                PageData<Topic> pageData = dataNetResponse.getData();
                // A response with no page data sets load status -1 with the failure text and
                // leaves the current rows as they are.
                if (pageData==null){
                    adapter.setLoadStatus(-1,"加载失败");
                    return;
                }
                // Page data is stored before the rows so the next request can read its page key; a
                // null list keeps the existing rows.
                adapter.setPageData(pageData);
                List<Topic> topics = pageData.getList();
                if (topics!=null){
                    adapter.setData(topics,refresh);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A network error gets the same -1 status and failure text as an empty response,
                // and is also logged.
                adapter.setLoadStatus(-1,"加载失败");
                log.d("getTopicList failed->",throwable);
            }
        }));
    }



    /**
     * Binds topic rows and owns each row's counts and like requests; because the class is static,
     * it reaches the activity only through the context passed in.
     */
    private static class TopicListAdapter extends PagingAdapter<Topic>{

        private TopicListAdapter(Context context){
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.topic_focus_item;
        }

        @Override
        public void onBind(final RecyclerViewHolder holder,final Topic topic,final int position) {
            holder.setText(R.id.item_tv_title,topic.getTitle());
            holder.setText(R.id.item_tv_context,topic.getContent());
            holder.setText(R.id.item_tv_comment,String.valueOf(topic.getCommentCount()));
            holder.setText(R.id.item_tv_attention,String.valueOf(topic.getAttentionCount()));
            ImageView iv = (ImageView) holder.getView(R.id.item_iv_topic);
            // Image loading is skipped when the topic has no URL.
            if (topic.getImageUrl()!=null)
                Picasso.with(context).load(Uri.parse(topic.getImageUrl())).into(iv);

            // The share button is removed from layout entirely when AppConfig hides sharing.
            holder.getView(R.id.iv_share).setVisibility(AppConfig.HIDE_SHARE?View.GONE:View.VISIBLE);
            // Counts are fetched per bind with no subscription kept; the row is tagged with the
            // topic id so a late response for a topic the holder no longer shows is ignored.
            loadCounts(holder,topic);

            holder.getView(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets the topic's title, content and URL; showing it casts the
                    // adapter's context to Activity, so the adapter must be built with an
                    // activity.
                    ShareDialog shareDialog = new ShareDialog(context,topic.getTitle(),topic.getContent(),topic.getUrl(),null);
                    shareDialog.show((Activity)context);
                }
            });

            holder.getView(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not registered go to the login screen, and no like is sent.
                    if (!JZApp.getCurrentUser().isUserRegistered()){
                        context.startActivity(LoginsActivity.createIntent(context,null,0));
                    }else {
                        String topicId = topic.getId();
                        // The like area stays unclickable until toggleLike's request succeeds or
                        // fails, which blocks repeated taps while a request is in flight.
                        v.setClickable(false);
                        toggleLike(topicId,holder,position);
                    }
                }
            });
            holder.getView(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Commenting also requires a registered user; otherwise the login screen
                    // opens.
                    if (!JZApp.getCurrentUser().isUserRegistered()){
                        context.startActivity(LoginsActivity.createIntent(context,null,0));
                    }else {
                        context.startActivity(PublishCommentActivity.createIntent(context,topic.getId()));
                    }
                }
            });
        }

        @Override
        public void onBindPayload(RecyclerViewHolder holder, Topic topic, int position) {
                loadCounts(holder,topic);
        }

        /**
         * Tags the attention icon with the topic id and then requests the counts; a result is
         * applied only if the tag still holds that id when it arrives.
         */
        public void loadCounts(final RecyclerViewHolder holder,Topic topic)
        {
            final String topicId = topic.getId();
            holder.getView(R.id.item_iv_attention).setTag(R.id.item_iv_attention, topicId);
            JZApp.getJzNetApi().getTopicCounts(topicId)
            .compose(JZApp.<NetResponse<TopicCounts>>workerSIOThreadChange())
            .subscribe(new SingleObserver<NetResponse<TopicCounts>>() {
                @Override
                public void onSuccess(NetResponse<TopicCounts> topicCountsNetResponse) {
                    if (!isCurrent()) return;
                    handleCounts(topicCountsNetResponse);
                }

                private boolean isCurrent(){
                    // The tag is stored under the view's own id as key; a null topic id never
                    // matches, so its results are dropped.
                    return topicId != null && topicId.equals(holder.getView(R.id.item_iv_attention).getTag(R.id.item_iv_attention));
                }

                @Override
                public void onError(Throwable e) {
                    // On failure the row goes back to the plain labels and the unliked heart.
                    if (!isCurrent()) return;
                    ((TextView)holder.getView(R.id.item_tv_comment)).setText("评论");
                    ((TextView)holder.getView(R.id.item_tv_attention)).setText("关注");
                    ((ImageView) holder.getView(R.id.item_iv_attention)).setImageResource(R.drawable.ic_heart_nor);
                    new Logger().d("getTopicCounts failed->",e);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                // A count of zero shows the label text instead of a number: a comment count of 0
                // keeps the label, while 7 shows "7". A response that is not successful leaves
                // both labels and sets the unliked heart.
                public void handleCounts(NetResponse<TopicCounts> topicCountsNetResponse){
                    TopicCounts topicCounts ;
                    String comment = "评论";
                    String attention = "关注";
                    boolean isLike = false;
                    if (topicCountsNetResponse.isSuccess()){
                        topicCounts = topicCountsNetResponse.getData();
                        if (topicCounts.getCommentCount()>0)
                            comment = String.valueOf(topicCounts.getCommentCount());
                        if (topicCounts.getAttentionCount()>0)
                            attention = String.valueOf(topicCounts.getAttentionCount());
                        // A true liked state selects the filled heart drawable below; otherwise
                        // the normal heart is used.
                        isLike = topicCounts.isLiked();
                    }
                    ((TextView)holder.getView(R.id.item_tv_comment)).setText(comment);
                    ((TextView)holder.getView(R.id.item_tv_attention)).setText(attention);
                    ((ImageView) holder.getView(R.id.item_iv_attention)).setImageResource(isLike?R.drawable.ic_heart_sel:R.drawable.ic_heart_nor);
                }
            });
        }

        /**
         * Sends a like for the topic without reading the response. On success and on failure alike
         * it marks the row changed with payload 0, so only the counts are fetched again, and then
         * makes the like area clickable again.
         */
        private void toggleLike(String topicId, final RecyclerViewHolder holder , final int position){
            JZApp.getJzNetApi().likeTopic(topicId)
            .compose(JZApp.workerSIOThreadChange())
            .subscribe(new SingleObserver<NetResponse>() {
                @Override
                public void onSuccess(NetResponse likeTopicJsonNetResponse) {
                    handleToggle(likeTopicJsonNetResponse);
                }

                public void handleToggle(NetResponse likeTopicJsonNetResponse){
                    notifyItemChanged(position,0);
                    holder.getView(R.id.like_layout).setClickable(true);
                }

                @Override
                public void onError(Throwable e) {
                    notifyItemChanged(position,0);
                    holder.getView(R.id.like_layout).setClickable(true);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to ShareSdk, which reports the outcome as a status code in the
        // callback.
        ShareSdk.handleActivityResult(requestCode, resultCode, data, new ShareSdk.ShareCallback() {
            @Override
            public void onResult(int platform, int stCode) {
                if(stCode == 0){
                    //分享成功
                    ToastUtils.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                }else if(stCode == 2){
                    //分享失败
                    ToastUtils.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                }else if(stCode == 1){
                    //分享取消
                    ToastUtils.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                }else{
                    // Any status other than 0, 1 or 2 shows no toast and is only logged.
                    Log.e("share", "???????");
                }
            }
        });
        // The base class still gets the result after the share callback has been handed to
        // ShareSdk.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean canSwipeBack() {
        return false;
    }
}
