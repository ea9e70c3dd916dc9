/*
 * Lists the current user's reminds, leaving out those whose operation type is 2, and opens
 * AddRemindActivity to add a new remind or to edit a tapped one. Reminds come from the remind DAO,
 * are filtered in a map step, and are handed to RemindAdapter after JZApp's single transformer is
 * applied. The list is loaded at creation and loaded again whenever the settings event stream
 * emits a UserEntry or a RemindSelection. When the filtered result is null or empty, the
 * empty-state view takes the list's place.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RemindAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.model.RemindSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RemindListActivity extends BaseActivity {

    private View rootView;
    private RemindAdapter adapter;
    private Logger log = new Logger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);
        // initViews must run first, because loadReminds uses adapter and rootView in its result
        // callback.
        initViews();
        loadReminds();
        addDisposable(JZApp.getSettings().events().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof UserEntry) {
                    //user changed get data for the new user
                    loadReminds();
                } else if (event instanceof RemindSelection) {
                    //remind selection changed get data
                    loadReminds();
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.remind_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(asContext(), AddRemindActivity.class));
                Analytics.trackEvent(JZApp.getAppContext(), "add_remind", "添加提醒");
            }
        });
        ListView listView = (ListView) findViewById(R.id.remind_list);
        adapter = new RemindAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions at or beyond the item count are ignored; with 3 items, a click
                // reported at position 3 does nothing.
                if (i < adapter.getItems().size()) {
                    Remind remind = adapter.getItems().get(i);
                    startActivity(AddRemindActivity.createIntent(asContext(), remind));
                    Analytics.trackEvent(JZApp.getAppContext(), "remind_detail", "提醒详情");
                }
            }
        });
    }

    private void loadReminds() {
        addDisposable(DaoManager2.getInstance().getRemindDao().getReminds(this, JZApp.loadCurrentUser()).map(new Function<List<Remind>, List<Remind>>() {
            @Override
            public List<Remind> apply(List<Remind> reminds) throws Exception {
                // skip reminds whose operation type is 2
                List<Remind> records = null;
                // A null input list stays null, and the subscriber treats null the same as an
                // empty list.
                if (reminds != null) {
                    // Sized to the input because at most every remind survives the filter; for
                    // example, 5 reminds with two of operation type 2 leave 3.
                    records = new ArrayList<>(reminds.size());
                    for (Remind remind : reminds) {
                        if (remind.getOperationType() != 2) {
                            records.add(remind);
                        }
                    }
                }
                return records;
            }
        }).compose(JZApp.getSingleTransformer()).subscribe(new Consumer<List<Remind>>() {
            @Override
            public void accept(List<Remind> reminds) throws Exception {
                // With no reminds left, the empty-state view is shown and the list is hidden.
                if (reminds != null && reminds.size() > 0) {
                    // Views are found through ViewFinder's cache under rootView, which initViews
                    // sets from R.id.rootView.
                    ViewFinder.findViewCached(rootView, R.id.remind_list_none).setVisibility(View.GONE);
                    ViewFinder.findViewCached(rootView, R.id.remind_list).setVisibility(View.VISIBLE);
                    adapter.setItems(reminds, false);
                } else {
                    ViewFinder.findViewCached(rootView, R.id.remind_list_none).setVisibility(View.VISIBLE);
                    ViewFinder.findViewCached(rootView, R.id.remind_list).setVisibility(View.GONE);
                }
            }
        }));
    }
}
