/*
 * Stores one expense charge through the ledger DAO, filled in the way the add screen fills it. It
 * then reads the charge back twice: through the statistics query the month list uses, and by its
 * id. A second test deletes the charge and checks that it leaves that query and gains a
 * recycle-bin record. Every test must call saveExpense first. That call launches the app so that a
 * current user with its book, fund accounts, members and categories exists. It also sets the user,
 * booksId, fund and billType fields that monthListRow and the assertions read afterwards.
 */
package com.lormevio.accounting.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** A charge stored as the add screen stores it is read back as the month list reads it, and deleting it fills the recycle bin. */
public class ChargeStoreTest extends AppTestBase {

    /**
     * Set by saveExpense and null until it has run, so monthListRow must not be called before it.
     */
    private User user;
    private FundAccount fund;
    private UserBillType billType;
    private String booksId;

    private UserCharge saveExpense(double money, String memo) {
        // Saved before the launch, so the start screen finds an intro version already recorded
        // when it reads this key.
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        // Runs the services the launch started before the current user is read, since the next
        // lines expect that user to exist.
        runStartedServices();
        user = JZApp.getCurrentUser();
        assertNotNull(user);
        DaoManager2 daos = DaoManager2.getInstance();
        booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Takes the first of the user's fund accounts, so a user with no accounts fails here with
        // an index error.
        fund = daos.getAccountDao().getUserFundAccounts(app(), user).blockingGet().get(0);
        // Walks the book's categories fetched with the argument 1 and keeps the first whose bill
        // id has at least four characters. Null and shorter ids are skipped, and if none qualifies
        // the assertion below fails.
        for (UserBillType t : daos.getUserBillTypeService().getBillTypes(app(), user.getUserId(), booksId, 1).blockingGet()) {
            if (t.getBillId() != null && t.getBillId().length() >= 4) {
                billType = t;
                break;
            }
        }
        assertNotNull("no expense category", billType);
        // The first member is charged the whole amount through the single MemberCharge built
        // below.
        Member member = daos.getMemberDao().getMembers(app(), user).blockingGet().get(0);
        Date now = new Date();
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setBooksId(booksId);
        charge.setUserBillType(billType);
        charge.setFundAccount(fund);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setDate(now);
        // The time of day comes from the same instant as the date, as hours and minutes such as
        // 09:05.
        charge.setDetailTime(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now));
        charge.setClientAddDate(now);
        // Wrapped in an ArrayList so the charge holds a mutable list, with one share equal to the
        // full amount, e.g. 23.5 in the first test.
        List<MemberCharge> members = new ArrayList<>(Collections.singletonList(new MemberCharge(charge, member, money)));
        charge.setMemberCharges(members);
        // A positive result is what counts as stored; zero or less fails the test before any
        // read-back.
        assertTrue(daos.getLedgerDao().createChargeSync(app(), charge, true).blockingGet() > 0);
        return charge;
    }

    /**
     * Linear search of the statistics query's rows by charge id. It returns null when the charge
     * is absent, which the deletion test relies on.
     */
    private ChargeItemData monthListRow(String chargeId) {
        for (ChargeItemData row : DaoManager2.getInstance().getStatisticsDao()
                .getChargeList(app(), user, null, 7, booksId).blockingGet()) {
            if (chargeId.equals(row.getChargeId())) return row;
        }
        return null;
    }

    /** The month list's query returns the stored charge with its category and book; the charge keeps its account. */
    @Test
    public void savedChargeReadsBackInMonthList() {
        UserCharge charge = saveExpense(23.5, "午饭");

        ChargeItemData row = monthListRow(charge.getChargeId());
        assertNotNull("charge not in the month list", row);
        // Money is compared as a double with a 0.001 tolerance.
        assertEquals(23.5, row.getMoney(), 0.001);
        assertEquals("午饭", row.getMemo());
        assertEquals(billType.getBillId(), row.getBillId());
        assertEquals(billType.getName(), row.getName());
        assertEquals(booksId, row.getBooksId());

        // The lookup by id yields an OptionalValue, so an absent charge shows up as isPresent
        // false rather than as null.
        OptionalValue<UserCharge> stored = DaoManager2.getInstance().getLedgerDao()
                .getChargeById(app(), charge.getChargeId()).blockingGet();
        assertTrue(stored.isPresent());
        // The fund account and category are compared by id only, because the read-back object is a
        // separate instance.
        assertEquals(fund.getFundId(), stored.get().getFundAccount().getFundId());
        assertEquals(billType.getBillId(), stored.get().getUserBillType().getBillId());
        assertEquals(booksId, stored.get().getBooksId());
    }

    /** Deleting the charge takes it off the month list and lists it in the recycle bin. */
    @Test
    public void deletedChargeGoesToRecycleBin() {
        UserCharge charge = saveExpense(8, "地铁");
        DaoManager2 daos = DaoManager2.getInstance();
        // At least one affected row is required before the lists are checked.
        assertTrue(daos.getLedgerDao().deleteChargeById(app(), charge.getChargeId()).blockingGet() > 0);

        assertEquals(null, monthListRow(charge.getChargeId()));
        boolean listed = false;
        // Only records of type 0 whose cid equals the deleted charge id count, and each such
        // record must carry the same charge.
        for (RecycleRecord r : daos.getRecycleBinDao().getRecycleRecords(app(), user.getUserId()).blockingGet()) {
            if (r.getRecycleBin().getType() == 0 && charge.getChargeId().equals(r.getRecycleBin().getCid())) {
                listed = true;
                assertEquals(charge.getChargeId(), r.getUserCharge().getChargeId());
            }
        }
        assertTrue("deleted charge not in the recycle bin", listed);
        // After the deletion, initRecycleBin must return false for this user.
        assertFalse(daos.getRecycleBinDao().initRecycleBin(app(), user));
    }
}
