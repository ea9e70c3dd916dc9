/*
 * Lists the current user's members in a RecyclerView and switches the adapter between a normal
 * mode 0 and an editing mode 1, keeping the member_edit label (编辑 or 完成) in step with the mode.
 * The list is loaded at creation. It is reloaded when the app-wide settings bus delivers a
 * UserEntry, or a MemberSelection that carries a member. The back key, onStop and the edit button
 * all return the adapter to mode 0; only the button also posts MemberSelection(4) to the bus.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberManageAdapter;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.model.MemberSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;

import java.util.List;

/**
 * 成员管理
 */
public class MemberManageActivity extends BaseActivity implements View.OnClickListener {

    private Logger logger4 = new Logger();
    private MemberManageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_manage);
        initViews();
        loadMemberList();
        // The bus subscription is registered through addDisposable, like the list loads.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object action) {
                        if (action instanceof UserEntry) {
                            loadMemberList();
                        } else if (action instanceof MemberSelection) {
                            MemberSelection selection = (MemberSelection) action;
                            // Only a selection that carries a member triggers a reload. Position 3
                            // switches the label to 完成 whether or not a member is present, without
                            // changing the adapter mode here.
                            if (selection.member != null) {
                                loadMemberList();
                            }
                            int position = selection.position;
                            if (position == 3) {
                                ((TextView) findViewById(R.id.member_edit)).setText("完成");
                            }
                        }
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.member_edit).setOnClickListener(this);
        RecyclerView memberList = (RecyclerView) findViewById(R.id.member_list);
        adapter = new MemberManageAdapter(memberList);
        memberList.setLayoutManager(new LinearLayoutManager
                (this, RecyclerView.VERTICAL, false));
        memberList.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // While editing, back leaves edit mode and restores the label instead of closing the
        // screen; a second back then finishes it.
        if (adapter.getMode() == 1) {
            adapter.setMode(0, -1);
            ((TextView) findViewById(R.id.member_edit)).setText("编辑");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reloads the current user's members into the adapter.
     */
    private void loadMemberList() {
        // Each call starts a new query for JZApp.loadCurrentUser() and replaces the adapter's
        // items with the result. A failure shows the error message in a toast and logs it.
        addDisposable(DaoManager2.getInstance().getMemberDao().getMemberList(this, JZApp.loadCurrentUser())
                .compose(JZApp.<List<Member>>getSingleTransformer())
                .subscribe(new Consumer<List<Member>>() {
                    @Override
                    public void accept(List<Member> memberList) throws Exception {
                        adapter.setItems(memberList, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取成员列表失败！" + throwable.getMessage());
                        logger4.d("loadMemberList failed!", throwable);
                    }
                }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((TextView) findViewById(R.id.member_edit)).setText("编辑");
        // Stopping the screen always drops edit mode, so it reopens in normal mode with the 编辑
        // label.
        adapter.setMode(0, -1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_edit:
                TextView edit = (TextView) v;
                if (adapter.getMode() == 1) {
                    edit.setText("编辑");
                    adapter.setMode(0, -1);
                    JZApp.getSettings().post(new MemberSelection(4));
                } else {
                    adapter.setMode(1, -1);
                    edit.setText("完成");
                }
                break;
        }
    }
}
