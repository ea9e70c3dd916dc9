/*
 * Shows the paged posts of one topic for a given tab type, loads later pages through the paging
 * list and reloads from page 1 on events from the app bus. newInstance puts the topic id and tab
 * type into the arguments, and onCreate reads them back. onCreateView builds the list, loads the
 * first page and subscribes to events, in that order, because loadTopics and the event handler
 * both use the adapter and list that initViews creates.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TopicPostAdapter;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.TabChangeEvent;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.TopicPost;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.ui.recyclerview.ItemSpacingDecoration;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;

import java.util.List;

public class TopicListFragment extends BaseFragment {

    /**
     * Number of posts requested per page.
     */
    private static final int PAGE_SIZE = 10;
    private static final String KEY_TOPIC_ID = "PARAM_TOPICID";
    private static final String KEY_TAB_TYPE = "TAB_TYPE";
    private TopicPostAdapter adapter;
    private String topicId;
    private PagingRecyclerView recyclerView;
    private int tabType;

    /**
     * The id and tab type go into the arguments bundle, which the framework keeps when it
     * re-creates the fragment, so onCreate reads them from there.
     */
    protected static TopicListFragment newInstance(int tabType,String topicId){
        TopicListFragment topicListFragment = new TopicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TOPIC_ID,topicId);
        bundle.putInt(KEY_TAB_TYPE,tabType);
        topicListFragment.setArguments(bundle);
        return topicListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    private void readArguments(){
        Bundle bundle = getArguments();
        // Without arguments the topic id stays null and the tab type stays 0.
        if (bundle!=null){
            topicId = bundle.getString(KEY_TOPIC_ID);
            tabType = bundle.getInt(KEY_TAB_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_topic,null);
        initViews(view);
        loadTopics(1);
        subscribeEvents();
        return view;
    }

    private void initViews(View view){
        adapter = new TopicPostAdapter(getActivity());
        adapter.init();
        recyclerView = (PagingRecyclerView) view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemSpacingDecoration decoration = new ItemSpacingDecoration();
        decoration.setOrientation(1);
        // Each item gets a 15 dp margin on the left and right and none above or below.
        decoration.setMargins(AppUtils.dpToPx(getContext(),15),0,AppUtils.dpToPx(getContext(),15),0);
        decoration.apply();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        recyclerView.setAutoLoadMore(true);
        recyclerView.setOnLoadMoreListener(new PagingRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadTopics(page);
            }
        });
    }

    private void loadTopics(int page){
        // setData gets false for page 1 and true for every later page.
        final boolean refresh = page!=1;
        // Uses the current tabType, which a tab event can change between one page and the next.
        addDisposable(JZApp.getJzNetApi().getTopicPosts(topicId,PAGE_SIZE,page,tabType)
        .compose(JZApp.<NetResponse<PageData<TopicPost>>>workerSIOThreadChange())
        .subscribe(new Consumer<NetResponse<PageData<TopicPost>>>() {
            @Override
            public void accept(NetResponse<PageData<TopicPost>> dataNetResponse) throws Exception {
                PageData<TopicPost> pageData = dataNetResponse.getData();
                // Missing page data and network errors both set status -1 with the failure text;
                // rows are replaced only when the list is non-null.
                if (pageData == null) {
                    adapter.setLoadStatus(-1,"加载失败");
                    return;
                }
                adapter.setPageData(pageData);
                List<TopicPost> list = pageData.getList();
                if (list!=null){
                    adapter.setData(list,refresh);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                adapter.setLoadStatus(-1,"加载失败");
            }
        }));
    }

    private void subscribeEvents(){
        addDisposable(JZApp.getEBus().toObservable()
        .subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // A refresh event reloads page 1 and scrolls the list back to the top.
                if (o instanceof RefreshEvent) {
                    loadTopics(1);
                    recyclerView.smoothScrollToPosition(0);
                } else if (o instanceof TabChangeEvent) {

                    // The tab type is stored for every tab event, but only types 1 and 2 reload at
                    // once; any other value is used from the next page load on.
                    tabType = ((TabChangeEvent) o).tabType;

                    if (tabType == 1 || tabType == 2) {
                        loadTopics(1);
                     }

                }
            }
        }));

    }

}
