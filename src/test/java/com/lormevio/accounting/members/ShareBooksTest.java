/*
 * Robolectric tests drive the shared-book screens against the inherited test server, and check the
 * outcome in three places: the UI, the local database reached through DBHelper, and the server's
 * API. The other party's side is set up without the UI: othersBook creates a book and invite code
 * through ApiService, and othersRecord uploads a zipped sync file over raw HTTP. The field main
 * holds the current MainActivity, which is set by launchToMain or by the link helpers.
 * createInDrawer, openMemberList and recordInBook read main, so one of those must run first.
 * syncNow and runStartedServices run queued services at once, so server data is local before the
 * assertions read it. The tests read membership state 0 for an active member, 1 after leaving and
 * 2 after removal.
 */
package com.lormevio.accounting.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.ShareBookMatchChargeListActivity;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.dialog.LoadingDialog;
import com.lormevio.accounting.dialog.ShareBooksDialog;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.AddShareBooksMbActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.JoinShareBooksActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.ShareBooksHelperActivity;
import com.lormevio.accounting.jz.ShareBooksMbDetailActivity;
import com.lormevio.accounting.jz.ShareBooksMbListActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.net.data.KeyData;
import com.lormevio.accounting.net.data.ShareBookDetail;
import com.lormevio.accounting.sync.SyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;

/** Shared books: create, invite code, join, member list, leave, member detail, removal notice. */
public class ShareBooksTest extends MembersSupport {

    /**
     * This field is replaced whenever a link helper opens a new main screen, so helpers called
     * afterwards act on that latest one.
     */
    private MainActivity main;

    /** Drawer: the shared books' add cell → 新建共享账本 → name → save; returns the stored book. */
    private ShareBooks createInDrawer(String name) throws Exception {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_books_share);
        // The add cell is always the last item of the shared-book grid, and clicking it opens the
        // sheet with 新建共享账本.
        clickRow(grid, grid.getAdapter().getItemCount() - 1);
        latestDialog().findViewById(R.id.ll_new_sharebook).performClick();
        idle();
        AddBookTypeActivity add = startNext(AddBookTypeActivity.class);
        ((EditText) add.findViewById(R.id.et_book_name)).setText(name);
        click(add, R.id.add_modify_book);
        // The last toast is put into the failure message, so a failed create shows why.
        assertTrue("create: " + lastToast(), add.isFinishing());
        // Robolectric does not return activity results by itself. The result is handed to main by
        // hand so it reacts as if AddBookTypeActivity had really returned.
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        // The book is looked up by name and the first match is taken, so each test uses a name
        // only once.
        return DBHelper.getInstance(app()).getShareBooksDao().queryForEq("cbooksname", name).get(0);
    }

    /** First tab's member count (shown for a shared book) → the member list. */
    private ShareBooksMbListActivity openMemberList() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) {
                // budget_msg on AccountFragment is the member count described above. If no
                // AccountFragment exists, the loop ends and the AssertionError fails the test.
                f.getView().findViewById(R.id.budget_msg).performClick();
                idle();
                return startNext(ShareBooksMbListActivity.class);
            }
        }
        throw new AssertionError("no AccountFragment");
    }

    /** A book of another user (created on the server) with the given invite code; returns its id. */
    private static String othersBook(String phone, String code) {
        String creator = server.registerAccount(phone, sent("abc123"));
        ApiService api = JZApp.getApiService();
        // Timestamps keep milliseconds so that joinByLink can compare them exactly.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        ApiResponse<ShareBookDetail> created = api.addShareBook(creator, "家庭账本", "#FF6E6E", "0", now, "0").blockingGet();
        // The new book's id comes from the server's response, not from anything chosen locally.
        String bookId = created.getData().getShareBook().getBooksId();
        // Saving the invite code on the server as the creator is what later lets the logged-in
        // user join with it.
        assertTrue(api.saveSecretKey(creator, bookId, code).blockingGet().isSuccess());
        return bookId;
    }

    /** A record of 36.5 by userId in the book, uploaded as a sync file (its dates as the app's database keeps them); returns clientadddate. */
    private static String othersRecord(String userId, String bookId) throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        // The JSON holds one bk_user_charge row, with id bookId + "-1" and fund id userId + "-1".
        // cbilldate takes the first ten characters of now, the yyyy-MM-dd part, while both add
        // dates keep the full timestamp.
        String file = "{\"bk_user_charge\":[{\"ichargeid\":\"" + bookId + "-1\",\"cuserid\":\"" + userId + "\",\"cbooksid\":\"" + bookId
                + "\",\"imoney\":\"36.5\",\"ibillid\":\"1\",\"ifunsid\":\"" + userId + "-1\",\"ichargetype\":\"6\",\"cbilldate\":\""
                + now.substring(0, 10) + "\",\"clientadddate\":\"" + now + "\",\"cwritedate\":\"" + now + "\",\"operatortype\":\"0\"}]}";
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // Closing the ZipOutputStream in the try block writes the end of the archive before
        // toByteArray reads the bytes.
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            z.putNextEntry(new java.util.zip.ZipEntry("sync.json"));
            z.write(file.getBytes("UTF-8"));
        }
        okhttp3.MultipartBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "sync.zip", okhttp3.RequestBody.create(null, zip.toByteArray())).build();
        // The upload is posted to the sync endpoint with the cuserid header, so the server files
        // the record as that user; the try block closes the response.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.getUrl() + "/sync/syncdata.go").header("cuserid", userId).post(body).build()).execute()) {
            assertTrue(r.isSuccessful());
        }
        // The timestamp is returned so the caller can match the clientadddate the device later
        // stores.
        return now;
    }

    /** A link given to the launcher: the main screen, then the screen the link names. */
    private <T extends Activity> T openLink(Uri link, Class<T> screen) {
        // The link is sent to StartActivity as a VIEW intent, just as the launcher would send it.
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, link).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        // The clock is moved forward before MainActivity is expected to have started, and the
        // linked screen is the next start after it.
        idleFor(2300);
        main = startNext(MainActivity.class);
        return startNext(screen);
    }

    /** 记一笔 on the first tab in the current (shared) book: 25 on the keyboard, saved; returns the stored record. */
    private UserCharge recordInBook(String bookId) throws Exception {
        main.findViewById(R.id.take_account).performClick();
        idle();
        AddRecordActivity add = startNext(AddRecordActivity.class);
        pressKey(add.findViewById(R.id.numKeyboard), "2");
        pressKey(add.findViewById(R.id.numKeyboard), "5");
        // Keys 2 and 5 give 25, and 完成 saves it.
        pressKey(add.findViewById(R.id.numKeyboard), "完成");
        assertTrue("record: " + lastToast(), add.isFinishing());
        UserCharge charge = DBHelper.getInstance(app()).getUserChargeDao().queryForEq("cbooksid", bookId).get(0);
        // A record in a shared book is expected to have type 6, the same ichargetype that
        // othersRecord uploads.
        assertEquals(6, charge.getType());
        return charge;
    }

    /** The /joinShareBook link given to the launcher opens the join screen with the code filled in. */
    private JoinShareBooksActivity openJoinLink(String code) {
        // The code is passed as the query parameter, and the join screen is expected to show it
        // prefilled.
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jz://com.geren.jz/joinShareBook?code=" + code))
                .setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
        main = startNext(MainActivity.class);
        return startNext(JoinShareBooksActivity.class);
    }

    private static ShareBooksMember membership(String bookId, String memberId) throws Exception {
        // This returns the first row for this book and member, or null when there is none.
        return DBHelper.getInstance(app()).getShareBooksMemberDao().queryBuilder().where()
                .eq("cbooksid", bookId).and().eq("cmemberid", memberId).queryForFirst();
    }

    private static void syncNow() {
        // A sync is started for the logged-in user and its service is run at once, so the server's
        // changes are stored locally before the next assertion.
        SyncService.startSync(app(), true, JZApp.getCurrentUser().getUserId());
        runStartedServices();
    }

    /** Types the shown four-digit code into the verify dialog and confirms. */
    private static void confirmCode(Dialog dialog) {
        // The dialog shows the code as digits separated by whitespace. Splitting on whitespace
        // gives one digit per input box.
        String[] digits = ((TextView) dialog.findViewById(R.id.tv_code)).getText().toString().split("\\s+");
        ViewGroup boxes = (ViewGroup) dialog.findViewById(R.id.cv_code);
        // d only advances on EditText children, so other views among the boxes are skipped and the
        // digits fill the boxes in order.
        for (int i = 0, d = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) ((EditText) boxes.getChildAt(i)).setText(digits[d++]);
        }
        // Confirming is done through btn_del, the button the verify dialog uses for it.
        dialog.findViewById(R.id.btn_del).performClick();
        idle();
    }

    /** A logged-in user creates a shared book from the drawer: stored on the server and locally, and made current. */
    @Test
    public void createSharedBook() throws Exception {
        main = launchToMain();
        String me = loginAs(main, "13900000031");
        ShareBooks book = createInDrawer("家庭账本");
        // The creator becomes the admin, holds an active membership, and the book's id appears in
        // the server's bk_share_books rows for that user.
        assertEquals(me, book.getAdminId());
        assertEquals(0, membership(book.getBooksId(), me).getState());
        assertTrue(server.getSyncedRows("bk_share_books", me).toString().contains(book.getBooksId()));
        assertEquals(book.getBooksId(), JZApp.loadCurrentUser().getUserExtra().getAccountBook().getBooksId());
    }

    /** Saving a new shared book with no network, or with a name the server refuses: the loading dialog goes away. */
    @Test
    public void failedCreateDismissesLoading() throws Exception {
        main = launchToMain();
        loginAs(main, "13900000044");
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_books_share);
        clickRow(grid, grid.getAdapter().getItemCount() - 1);
        latestDialog().findViewById(R.id.ll_new_sharebook).performClick();
        idle();
        AddBookTypeActivity add = startNext(AddBookTypeActivity.class);
        ((EditText) add.findViewById(R.id.et_book_name)).setText("  ");
        click(add, R.id.add_modify_book);
        assertEquals("创建失败: 账本名称不能为空", lastToast());
        // The loading dialog is still the latest dialog but is no longer showing, so the failure
        // path closed it.
        assertTrue(latestDialog() instanceof LoadingDialog);
        assertFalse(latestDialog().isShowing());
        // Removing the active network makes the second save fail before any request is sent.
        shadowOf((ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) add.findViewById(R.id.et_book_name)).setText("家庭账本");
        click(add, R.id.add_modify_book);
        assertEquals(add.getString(R.string.network_not_connected), lastToast());
        assertFalse(latestDialog().isShowing());
        // Neither failure closes the screen, so the user can retry.
        assertFalse(add.isFinishing());
    }

    /** Member list → add cell → a code is set and the share sheet opens; help opens from the same screen. */
    @Test
    public void inviteCodeIsSaved() throws Exception {
        main = launchToMain();
        String me = loginAs(main, "13900000032");
        ShareBooks book = createInDrawer("家庭账本");
        ShareBooksMbListActivity list = openMemberList();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.books_member);
        // The admin sees one member tile plus the add cell, and clicking index 1 opens the invite
        // screen.
        assertEquals(2, grid.getAdapter().getItemCount()); // me + the add cell
        clickRow(grid, 1);
        AddShareBooksMbActivity invite = startNext(AddShareBooksMbActivity.class);
        assertEquals("暗号有效期为12小时", ((TextView) invite.findViewById(R.id.code_lefttime)).getText().toString());
        click(invite, R.id.anhao_helper);
        startNext(ShareBooksHelperActivity.class);

        // "ab12" has four characters and is not all digits, so it passes the rules and is saved.
        type(invite, R.id.edit_code, "ab12");
        click(invite, R.id.send_code);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareBooksDialog);
        // The code is read back from the server, which shows it was stored there and not only
        // shown in the share sheet.
        KeyData key = JZApp.getApiService().querySecretKey(me, book.getBooksId()).blockingGet().getData();
        assertEquals("ab12", key.getSecretKey());
    }

    /** The code rules: 4 to 10 characters, not all digits; joining needs 4 characters, an unknown code or one's own book is refused. */
    @Test
    public void codeRulesAreEnforced() throws Exception {
        main = launchToMain();
        String me = loginAs(main, "13900000033");
        ShareBooks book = createInDrawer("家庭账本");
        ShareBooksMbListActivity list = openMemberList();
        clickRow((RecyclerView) list.findViewById(R.id.books_member), 1);
        AddShareBooksMbActivity invite = startNext(AddShareBooksMbActivity.class);
        // "abcdefghijk" has 11 characters, one more than the 10 allowed.
        type(invite, R.id.edit_code, "abcdefghijk");
        click(invite, R.id.send_code);
        assertEquals("暗号必须为4~10位哦", lastToast());
        type(invite, R.id.edit_code, "123456");
        click(invite, R.id.send_code);
        assertEquals("暗号不能为纯数字哦", lastToast());
        // The server still has no key, so neither refused code was sent.
        assertEquals(null, JZApp.getApiService().querySecretKey(me, book.getBooksId()).blockingGet().getData().getSecretKey());
        // "mine1" is valid, so it becomes this book's code; this lets the join attempt further
        // down hit the own-book rule.
        type(invite, R.id.edit_code, "mine1");
        click(invite, R.id.send_code);

        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_books_share);
        clickRow(grid, grid.getAdapter().getItemCount() - 1);
        latestDialog().findViewById(R.id.ll_secret_sharebook).performClick();
        idle();
        JoinShareBooksActivity join = startNext(JoinShareBooksActivity.class);
        // With fewer than four characters the send button stays disabled, so "ab" cannot be sent
        // at all.
        type(join, R.id.edit_code, "ab");
        assertFalse(join.findViewById(R.id.send_code).isEnabled());
        type(join, R.id.edit_code, "zzzz");
        click(join, R.id.send_code);
        assertEquals("暗号不存在或已过期", lastToast());
        type(join, R.id.edit_code, "mine1");
        click(join, R.id.send_code);
        assertEquals("你已经是该账本的成员", lastToast());
        assertFalse(join.isFinishing());
    }

    /** The /joinShareBook link: the code is sent, the book, its members and the creator's record are stored and the book becomes current. */
    @Test
    public void joinByLink() throws Exception {
        // The other user's book and record exist on the server before this device logs in, so
        // everything reaches the device through the join and the sync.
        String bookId = othersBook("13900000034", "jia88");
        String other = server.getAccountByMobile("13900000034").userId;
        String added = othersRecord(other, bookId);
        main = launchToMain();
        String me = loginAs(main, "13900000035");
        JoinShareBooksActivity join = openJoinLink("jia88");
        assertEquals("jia88", ((EditText) join.findViewById(R.id.edit_code)).getText().toString());
        click(join, R.id.send_code);
        assertTrue("join: " + lastToast(), join.isFinishing());
        assertEquals("家庭账本", DBHelper.getInstance(app()).getShareBooksDao().queryForId(bookId).getName());
        assertEquals(0, membership(bookId, me).getState());
        // Two member rows are stored for the book: the creator's and the joining user's.
        assertEquals(2, DBHelper.getInstance(app()).getShareBooksMemberDao().queryForEq("cbooksid", bookId).size());
        assertEquals(bookId, JZApp.loadCurrentUser().getUserExtra().getAccountBook().getBooksId());
        // The join alone does not bring the creator's record. It arrives with the sync that
        // follows.
        syncNow();
        UserCharge charge = DBHelper.getInstance(app()).getUserChargeDao().queryForEq("cbooksid", bookId).get(0);
        assertEquals(other, charge.getUser().getUserId());
        assertEquals(36.5, charge.getMoney(), 0.001);
        // clientadddate must survive the sync to the millisecond, matching what othersRecord
        // uploaded.
        assertEquals(added, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(charge.getClientAddDate()));
    }

    /** A member leaves from the member list (code confirmed): the server and the local membership say so. */
    @Test
    public void memberLeavesBook() throws Exception {
        String bookId = othersBook("13900000036", "qwer");
        main = launchToMain();
        String me = loginAs(main, "13900000037");
        JoinShareBooksActivity join = openJoinLink("qwer");
        click(join, R.id.send_code);
        ShareBooksMbListActivity list = openMemberList();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.books_member);
        // Both members are shown, and a non-admin gets no add cell.
        assertEquals(2, grid.getAdapter().getItemCount()); // two members, no add cell for a non-admin
        click(list, R.id.exit_delete_book);
        // Leaving asks for the shown code to be typed back before it goes through.
        confirmCode(ShadowDialog.getLatestDialog());
        assertEquals("退出账本成功! ", lastToast());
        assertTrue(list.isFinishing());
        assertEquals(1, membership(bookId, me).getState());
    }

    /** The admin opens a member's detail: a local nickname is stored, then the member is removed. */
    @Test
    public void memberDetailRenameAndRemove() throws Exception {
        main = launchToMain();
        String me = loginAs(main, "13900000038");
        ShareBooks book = createInDrawer("家庭账本");
        ApiService api = JZApp.getApiService();
        // The code is set and the friend joins through the API as two separate users, so only the
        // sync brings the friend's membership to this device.
        assertTrue(api.saveSecretKey(me, book.getBooksId(), "xyz1").blockingGet().isSuccess());
        String friend = server.registerAccount("13900000039", sent("abc123"));
        assertTrue(api.joinBook(friend, "xyz1").blockingGet().isSuccess());
        syncNow();

        ShareBooksMbListActivity list = openMemberList();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.books_member);
        // Two members plus the admin's add cell give three items.
        assertEquals(3, grid.getAdapter().getItemCount());
        int row = -1;
        // Only the two member tiles are searched, and the friend's tile is found by its mobile
        // number. If it is not found, row stays -1 and clickRow fails the test.
        for (int i = 0; i < 2; i++) {
            if ("13900000039".contentEquals(((TextView) holderAt(grid, i).itemView.findViewById(R.id.member_name)).getText())) row = i;
        }
        clickRow(grid, row);
        ShareBooksMbDetailActivity detail = startNext(ShareBooksMbDetailActivity.class);
        assertEquals("13900000039", ((TextView) detail.findViewById(R.id.member_name)).getText().toString());

        click(detail, R.id.member_name_container);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("老王");
        rename.findViewById(R.id.dialog_sure).performClick();
        idle();
        assertEquals("老王", ((TextView) detail.findViewById(R.id.member_name)).getText().toString());
        // The nickname is stored in the friends-marks table under this user and the friend, not on
        // the server's member row.
        assertEquals("老王", DBHelper.getInstance(app()).getShareBooksFriendsMarksDao().queryBuilder().where()
                .eq("cuserid", me).and().eq("cfriendid", friend).queryForFirst().getMark());

        click(detail, R.id.delete_member);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        idle();
        assertTrue(detail.isFinishing());
        // Removing the friend sets their membership state to 2.
        assertEquals(2, membership(book.getBooksId(), friend).getState());
    }

    /** After the admin removed the user, the next sync shows the notice naming the book. */
    @Test
    public void removedUserSeesNotice() throws Exception {
        String bookId = othersBook("13900000040", "bye1");
        String admin = server.getAccountByMobile("13900000040").userId;
        main = launchToMain();
        String me = loginAs(main, "13900000041");
        click(openJoinLink("bye1"), R.id.send_code);
        // The removal is posted straight to the server as the admin, with istate 2, so this device
        // learns of it only through sync.
        okhttp3.FormBody form = new okhttp3.FormBody.Builder().add("cuserId", admin).add("cmemberId", me)
                .add("cbooksId", bookId).add("istate", "2").build();
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.getUrl() + "/chargebook/sharebook/remove_member.go").post(form).build()).execute()) {
            assertTrue(r.body().string().contains("已移除成员"));
        }
        syncNow();
        // The notice is the latest dialog after the sync, and its text names the book.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        assertEquals("你已被管理员移除共享帐本【家庭账本】",
                ((TextView) notice.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(2, membership(bookId, me).getState());
    }
    /** A member's detail lists the member's spending in the book by category; a row opens its records. */
    @Test
    public void memberDetailShowsRecordStats() throws Exception {
        main = launchToMain();
        String me = loginAs(main, "13900000042");
        ShareBooks book = createInDrawer("家庭账本");
        recordInBook(book.getBooksId());
        ShareBooksMbListActivity list = openMemberList();
        // Index 0 is the user's own tile, so the detail hides the delete button.
        clickRow((RecyclerView) list.findViewById(R.id.books_member), 0);
        ShareBooksMbDetailActivity detail = startNext(ShareBooksMbDetailActivity.class);
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.delete_member).getVisibility());
        ListView stats = (ListView) detail.findViewById(R.id.member_charge_list);
        // The one 25 record appears as a single category row with value 25.
        assertEquals(1, stats.getAdapter().getCount());
        assertEquals(25.0, ((IconChartItem) stats.getAdapter().getItem(0)).getValue(), 0.001);
        stats.performItemClick(stats.getAdapter().getView(0, null, stats), 0, 0);
        // getNextStartedActivity is read directly, so only the started intent's target is checked
        // and FormBillFlowActivity is never built.
        Intent flow = shadowOf(app()).getNextStartedActivity();
        assertEquals(FormBillFlowActivity.class.getName(), flow.getComponent().getClassName());
    }

    /** The jz:// link to a shared book's list for one account shows that account's records by month. */
    @Test
    public void accountListShowsShareRecords() throws Exception {
        main = launchToMain();
        loginAs(main, "13900000043");
        ShareBooks book = createInDrawer("家庭账本");
        UserCharge charge = recordInBook(book.getBooksId());
        // These three extras name the book and the account, and buildJumpUri turns them into the
        // link that StartActivity follows.
        Map<String, String> params = new HashMap<>();
        params.put(ShareBookMatchChargeListActivity.EXTRA_SHARE_BOOKS_NAME, "家庭账本");
        params.put(ShareBookMatchChargeListActivity.EXTRA_SHARE_BOOKS_ID, book.getBooksId());
        params.put(ShareBookMatchChargeListActivity.EXTRA_FUND_ACCOUNT_ID, charge.getFundAccount().getFundId());
        ShareBookMatchChargeListActivity byAccount = openLink(
                Utility2.buildJumpUri(ShareBookMatchChargeListActivity.class, params), ShareBookMatchChargeListActivity.class);
        ExpandableListView groups = (ExpandableListView) byAccount.findViewById(R.id.account_list);
        FundAccountDetailAdapter adapter = (FundAccountDetailAdapter) groups.getExpandableListAdapter();
        // The one record gives one month group, and that group is expanded on arrival.
        assertEquals(1, adapter.getGroupCount());
        assertTrue(groups.isGroupExpanded(0));
        // The group's label is the key that getDayChargeItems uses to return that month's records.
        List<ChargeItemData> items = adapter.getDayChargeItems(adapter.getGroupItem(0).getLabel());
        assertEquals(1, items.size());
        assertEquals(25.0, items.get(0).getMoney(), 0.001);
    }
}
