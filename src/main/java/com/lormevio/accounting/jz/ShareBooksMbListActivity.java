/*
 * Shows the members of the current user's shared book in a four-column grid and lets the user quit
 * that book. Members come from the local DAO when the screen is created. They are reloaded
 * whenever the settings event bus delivers a TypeLabel of type 1 or 2. Quitting runs through four
 * steps in order: showQuitConfirm, then the network call in quitShareBooks, then
 * removeMemberFromBooks, which saves the returned member and charges locally. That last step posts
 * a type 1 TypeLabel, which triggers the same reload, and then closes this screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ShareBooksMemberAdapter;
import com.lormevio.accounting.data.TextTriple;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.ShareBookContent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShareBooksMbListActivity extends BaseActivity
{
    /**
     * Passed to Picasso.cancelTag in onDestroy, so any image request tagged with this value is
     * cancelled when the screen is destroyed.
     */
    public static final String TAG = "SHARE_BOOK_SMB_LIST_ACTIVITY";

    private ShareBooksMemberAdapter adapter;

    /**
     * No extras are needed, because the screen reads the current shared book from the logged-in
     * user each time it loads.
     */
    public static Intent newIntent(Context context)
    {
        Intent it = new Intent(context, ShareBooksMbListActivity.class);
        return it;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_list);
        initViews();
        loadMembers();
        // A type 1 TypeLabel is also what removeMemberFromBooks posts after a successful quit, so
        // that path triggers a member reload here as well.
        addDisposable(JZApp.getSettings().getEventBus()
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object o) {
                        if(o instanceof TypeLabel){
                            TypeLabel obj= (TypeLabel)o;
                            if(obj.type==2 || obj.type==1){
                                loadMembers();
                            }
                        }

					}
				}));
    }

    private void initViews()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView membersView= (RecyclerView) findViewById(R.id.books_member);
        // four-column grid
        GridLayoutManager layout=new GridLayoutManager(this,4);
        membersView.setLayoutManager(layout);
        membersView.setHasFixedSize(true);
        // equal spacing around each member
        final int spacing= Utility2.dpToPx(this,8f);
        membersView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left=spacing;
                outRect.top=spacing;
                outRect.right=spacing;
                outRect.bottom=spacing;
            }
        });
       if(adapter==null)
           adapter=new ShareBooksMemberAdapter(this);
        membersView.setAdapter(adapter);
        // exit button
        findViewById(R.id.exit_delete_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing if the user has no current shared book.
                ShareBooks cur = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks();
                if (cur == null) return;
                final String booksId=cur.getBooksId();
                // The book id is read when the button is clicked, not when the screen is created,
                // so the confirm acts on whichever shared book is current at that moment.
                showQuitConfirm(booksId);
                Analytics.trackEvent(JZApp.getAppContext(), "sb_quit_share_books","共享记账--成员页-退出共享账本");

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.with(this).cancelTag((Object) TAG);
    }


    /**
     * Does nothing when the user has no current shared book. Otherwise it queries members by user
     * id and book id and replaces the adapter's list with the resulting TextTriple rows.
     */
    private void loadMembers(){
        // get user now
        User user = JZApp.loadCurrentUser();
        ShareBooks now = user.getUserExtra().getCurShareBooks();
        if(null!=now) {
            List<ShareBooksMember> members = new ArrayList<>();
            // get member list
            String userId = user.getUserId();
            String bookId = now.getBooksId();
            addDisposable(DaoManager2.getInstance().getShareBooksMemberDao().queryMembers(this, userId, bookId)
                    .compose(JZApp.<List<TextTriple>>getSingleTransformer())
                    .subscribe(new Consumer<List<TextTriple>>() {
                        @Override
                        public void accept(List<TextTriple> textTriples) throws Exception {
                            adapter.setMembers(textTriples);
                        }
                    }));
        }
    }
    /**
     * Nothing is sent to the server until the user presses the dialog's confirm button.
     */
    private void showQuitConfirm(final String booksId){
        new CodeVerifyDialog(this).setDeleteButton("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitShareBooks(ShareBooksMbListActivity.this,booksId);
            }
        }).show();
    }
    /**
     * Static, and it takes any BaseActivity, so screens other than this one can also quit a book.
     * When offline it only shows a toast. Otherwise a progress dialog is shown and then dismissed
     * on every outcome: a failed response, a successful one, or an error.
     */
    public static void quitShareBooks(final BaseActivity activty,String booksId){
        if (!Utility2.isNetworkAvailable(activty)) {
            activty.showToastDebounced(activty.getResources().getString(R.string.network_not_connected));
        }else {
            activty.showProgressDialog();
            final String userId = JZApp.loadCurrentUser().getUserId();
            // The third argument is sent as the string "1".
            JZApp.getApiService().quitBooks(userId, booksId, String.valueOf(1))
                    .compose(JZApp.<ApiResponse>getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse apiResponse) throws Exception {
                            if (!apiResponse.isSuccess()) {
                                activty.showToastDebounced(apiResponse.getMessage());
                            } else {
                                // A successful response with null data only dismisses the progress
                                // dialog; no local change is made.
                                ShareBookContent content = (ShareBookContent) apiResponse.getData();
                                if (null != content) {
                                    //  /remove member from book
                                    removeMemberFromBooks(activty,content);
                                }
                            }
                            activty.dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            activty.logger.d("deleteShareBooksMb failed->",throwable);
                            activty.showToastDebounced("退出账本失败");
                            activty.dismissProgressDialog();
                        }
                    });
        }

    }

    /**
     * Returns without any effect if the response has no members or has a null charge list. Only
     * the first member is saved, together with all returned charges.
     */
    private static void removeMemberFromBooks(final BaseActivity activity,ShareBookContent content){
        List<UserCharge> charges=content.getShareCharge();
        List<ShareBooksMember> members=content.getShareMember();
        if(null==members ||members.size()==0 ||charges==null)
            return;
        final String user= JZApp.loadCurrentUser().getUserId();
        final ShareBooksMember member=members.get(0);
        if(null!=member) {
            DaoManager2.getInstance().getShareBooksDao()
                    .saveShareBookMember(activity, user, member, charges)
                    .compose(JZApp.<Integer>getSingleTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // A count above zero is the only case that shows the success toast,
                            // broadcasts the book id and closes the screen. The activity is
                            // finished only when the caller is this member list.
                            if (integer > 0) {
                                activity.showToastDebounced("退出账本成功! ");
                                JZApp.getSettings().post(new TypeLabel(member.getShareBooks().getBooksId(),1));
                                if(activity instanceof ShareBooksMbListActivity)
                                    activity.finish();
                            }
                            // A sync is scheduled after every save result, including a count of
                            // zero.
                            JZApp.scheduleSync();
                        }
                    });
        }

    }
}
