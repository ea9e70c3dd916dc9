package com.lormevio.accounting.search;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Launch to the main screen and store records through the app's own service. */
abstract class SearchSupport extends AppTestBase {

    protected MainActivity main;

    protected MainActivity launchMain() {
        return launchMain(null);
    }

    /** beforeMain runs once the user exists, before the main screen is built. */
    protected MainActivity launchMain(Runnable beforeMain) {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        if (beforeMain != null) beforeMain.run();
        idleFor(2300);
        main = startNext(MainActivity.class);
        return main;
    }

    /** The 更多 tab, shown so that its content is built. */
    protected Fragment mineTab() {
        main.findViewById(com.lormevio.accounting.R.id.me_layout).performClick();
        idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(com.lormevio.accounting.R.id.pager);
        return ((com.lormevio.accounting.adapter.FragmentTabPagerAdapter) pager.getAdapter()).getFragment(3);
    }

    protected AccountFragment accountTab() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) return (AccountFragment) f;
        }
        throw new AssertionError("no AccountFragment in the main pager");
    }

    protected static User user() {
        return JZApp.getCurrentUser();
    }

    protected static UserCharge storeExpense(double money, String memo) throws Exception {
        FundAccount fund = DaoManager2.getInstance().getAccountDao().getUserFundAccounts(app(), user()).blockingGet().get(0);
        UserBillType billType = null;
        for (UserBillType t : DaoManager2.getInstance().getAdapterDao()
                .getBillTypes(app(), user().getUserId(), user().getUserExtra().getAccountBook().getBooksId(), 1).blockingGet()) {
            if (t.getBillId() != null && t.getBillId().length() >= 4) {
                billType = t;
                break;
            }
        }
        assertNotNull("no expense category", billType);
        Member member = DaoManager2.getInstance().getBillDao().getMembers(app(), user()).blockingGet().get(0);
        Date date = new Date();
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user());
        charge.setBooksId(user().getUserExtra().getAccountBook().getBooksId());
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
}
