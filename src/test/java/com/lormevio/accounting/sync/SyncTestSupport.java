package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountAuthHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Steps of the data tests: launch, log in through the app's login code, store a record, open the settings. */
abstract class SyncTestSupport extends AppTestBase {

    static final String SALT = "http://www.salt-host.example/";

    protected MainActivity main;

    /** The activities the login started (collected before they are cleared). */
    protected List<Intent> startedByLogin = new ArrayList<>();

    protected void launchToMain() {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
        main = startNext(MainActivity.class);
    }

    /** Logs in through the app's password login (as the login screen does); returns the user's id. */
    protected String loginAs(String phone, String pwd) {
        String hashed = Utility2.computeHash(pwd + SALT, false);
        String userId = server.registerAccount(phone, hashed);
        AccountAuthHelper.loginWithPassword(main, hashed, phone, false, false);
        idle();
        runStartedServices();
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        startedByLogin.clear();
        for (Intent i = Shadows.shadowOf(app()).getNextStartedActivity(); i != null; i = Shadows.shadowOf(app()).getNextStartedActivity()) {
            startedByLogin.add(i);
        }
        return userId;
    }

    /** More tab → 设置 (the gear of the user header). */
    protected SetupMoreActivity openSetup() {
        click(main, R.id.me_layout);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                f.getView().findViewById(R.id.mine_setting).performClick();
                idle();
                return startNext(SetupMoreActivity.class);
            }
        }
        throw new AssertionError("no MineFragment in the main pager");
    }

    /** Stores an expense of the current book through the app's ledger DAO, as the add screen does. */
    protected static UserCharge storeExpense(double money, String memo) throws Exception {
        User user = JZApp.getCurrentUser();
        Date date = new Date();
        FundAccount fund = DaoManager2.getInstance().getAccountDao().getUserFundAccounts(app(), user).blockingGet().get(0);
        UserBillType billType = null;
        for (UserBillType t : DaoManager2.getInstance().getAdapterDao()
                .getBillTypes(app(), user.getUserId(), user.getUserExtra().getAccountBook().getBooksId(), 1).blockingGet()) {
            if (t.getBillId() != null && t.getBillId().length() >= 4) {
                billType = t;
                break;
            }
        }
        assertNotNull("no expense category", billType);
        Member member = DaoManager2.getInstance().getBillDao().getMembers(app(), user).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setBooksId(user.getUserExtra().getAccountBook().getBooksId());
        charge.setUserBillType(billType);
        charge.setFundAccount(fund);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setDate(date);
        charge.setDetailTime(new SimpleDateFormat("HH:mm", Locale.CHINA).format(date));
        List<MemberCharge> members = new ArrayList<>(Collections.singletonList(new MemberCharge(charge, member, money)));
        charge.setMemberCharges(members);
        DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), charge, false).blockingGet();
        return DBHelper.getInstance(app()).getUserChargeDao().queryForId(charge.getChargeId());
    }

    /** The live (not deleted) charges of the user with this memo. */
    protected static List<UserCharge> chargesWithMemo(String userId, String memo) throws Exception {
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", userId).and().eq("cmemo", memo).and().ne("operatortype", 2).query();
    }

    protected static boolean serverHasRow(String table, String userId, String text) {
        for (String row : server.getSyncedRows(table, userId)) {
            if (row.contains(text)) return true;
        }
        return false;
    }

    protected static void clickDialogButton(int id) {
        android.view.View button = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull(button);
        button.performClick();
        idle();
    }

    protected static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        click(from, id);
        return startNext(cls);
    }
}
