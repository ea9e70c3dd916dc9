package com.lormevio.accounting.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddProjectActivity;
import com.lormevio.accounting.jz.EPManageActivity;
import com.lormevio.accounting.jz.ExpenseEditActivity;
import com.lormevio.accounting.jz.ExpenseProjectDetailActivity;
import com.lormevio.accounting.jz.ExpenseSettleActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.manager.ExpenseRepository;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Expense projects: create one, record its charges, settle it; each screen reached by its jz:// link. */
public class ExpenseTest extends AppTestBase {

    /**
     * One repository shared by all tests and helpers; every call passes app() and blocks on the
     * result.
     */
    private static final ExpenseRepository repo = new ExpenseRepository();

    /** Launcher to the main screen: the user and its accounts exist afterwards. */
    private static void startApp() {
        launchToMainScreen();
    }

    /** The screen's jz:// link handed to the launcher, which opens it over the main screen. */
    private static <T extends Activity> T openByLink(Class<T> cls, Map<String, String> params) {
        // Saved before every link launch, so the start screen finds an intro version already
        // recorded.
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        Uri link = Utility2.buildJumpUri(cls, params);
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, link).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        // The launcher opens the main screen first and the linked screen over it, so the two
        // startNext calls must come in this order.
        startNext(MainActivity.class);
        return startNext(cls);
    }

    private static String uid() {
        return JZApp.getCurrentUser().getUserId();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static List<ExpenseProject> projects() {
        return repo.getProjects(app(), uid()).blockingGet();
    }

    private static ExpenseProject newProject(String name) {
        // The id is built from the name, e.g. p-年会.
        ExpenseProject project = new ExpenseProject("p-" + name);
        project.setpName(name);
        // Dated 86400000 ms, one day, before now.
        project.setpDate(new Date(System.currentTimeMillis() - 86400000L));
        project.setUserId(uid());
        // addProject must report exactly one stored row.
        assertEquals(1, (int) repo.addProject(app(), project).blockingGet());
        return project;
    }

    /**
     * The first account the fund account DAO loads for the current user, used as the paying
     * account.
     */
    private static FundAccount firstFund() {
        return DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), JZApp.getCurrentUser()).blockingGet().get(0);
    }

    private static double balance(FundAccount fund) {
        return DaoManager2.getInstance().getLedgerDao().getBalance(app(), fund).blockingGet();
    }

    /** Project management, the add row, a name: the project is stored and listed. */
    @Test
    public void createProject() {
        EPManageActivity manage = openByLink(EPManageActivity.class, null);
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.rv_project);
        // Measured unconstrained and laid out 1080 by 2000 so that view holders exist. The last
        // adapter position is the add row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
        AddProjectActivity add = startNext(AddProjectActivity.class);
        type(add, R.id.et_name, "上海出差");
        click(add, R.id.complete);

        assertTrue(add.isFinishing());
        assertEquals(1, projects().size());
        assertEquals("上海出差", projects().get(0).getpName());
        idle();
        // After idle the list shows the new project and the add row, so 2 items.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** An empty name and a name already used are refused. */
    @Test
    public void projectNameRules() {
        AddProjectActivity add = openByLink(AddProjectActivity.class, null);
        click(add, R.id.complete);
        assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());
        // The duplicate is stored after the screen opened, so the name check must run at save
        // time.
        newProject("年会");
        type(add, R.id.et_name, "年会");
        click(add, R.id.complete);
        assertEquals("已存在同名项目", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Still only the project written directly; the refused save added nothing.
        assertEquals(1, projects().size());
    }

    /** A new expense charge in a project: stored as an expense of the paying account. */
    @Test
    public void addChargeToProject() {
        startApp();
        ExpenseProject project = newProject("客户拜访");
        FundAccount fund = firstFund();
        // Read before the charge is saved, so the drop can be checked below.
        double before = balance(fund);
        ExpenseEditActivity edit = openByLink(ExpenseEditActivity.class, null);
        type(edit, R.id.et_money, "88.5");
        click(edit, R.id.ll_project);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.list);
        // The row at position 1 of the dialog's list is clicked. The assertions below show it
        // selects the project 客户拜访.
        rows.performItemClick(null, 1, 0);
        idle();
        click(edit, R.id.btn_save);

        assertTrue(edit.isFinishing());
        List<ExpenseCharge> charges = repo.getProjectCharges(app(), project.getpId()).blockingGet();
        assertEquals(1, charges.size());
        assertEquals(88.5, charges.get(0).getMoney(), 0.001);
        assertEquals(fund.getFundId(), charges.get(0).getPayFund().getFundId());
        // The account drops by the charge, e.g. a balance of 500 becomes 411.5.
        assertEquals(before - 88.5, balance(fund), 0.001);
    }

    /** No amount: refused, nothing stored. */
    @Test
    public void chargeWithoutAmountIsRefused() {
        ExpenseEditActivity edit = openByLink(ExpenseEditActivity.class, null);
        click(edit, R.id.btn_save);
        assertEquals("请输入报销金额", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertTrue(repo.getCharges(app(), uid(), false).blockingGet().isEmpty());
    }

    /** Keyboard input into the amount: a selected amount is replaced, a second point is refused. */
    @Test
    public void typedAmountReplacesSelectionAndRefusesSecondPoint() {
        ExpenseEditActivity edit = openByLink(ExpenseEditActivity.class, null);
        EditText money = (EditText) edit.findViewById(R.id.et_money);
        money.setText("12.5");
        // Replacing characters 0 to 4 covers all of 12.5, as typing over a full selection would,
        // and leaves 8.
        money.getText().replace(0, 4, new SpannableString("8"));
        assertEquals("8", money.getText().toString());
        money.getText().append(new SpannableString("."));
        money.getText().append(new SpannableString("5"));
        // The second point is dropped, so the text stays 8.5.
        money.getText().append(new SpannableString("."));
        assertEquals("8.5", money.getText().toString());
    }

    /**
     * Adds one charge per amount, with ids c0, c1 and so on and bill id 1000, paid today from the
     * given account into a new project named 展会.
     */
    private static ExpenseProject projectWithCharges(FundAccount fund, double... amounts) {
        ExpenseProject project = newProject("展会");
        for (int i = 0; i < amounts.length; i++) {
            ExpenseCharge charge = new ExpenseCharge("c" + i);
            charge.setUserId(uid());
            charge.setBillId("1000");
            charge.setMoney(amounts[i]);
            charge.setPayDate(new Date());
            charge.setPayFund(fund);
            charge.setProject(project);
            assertTrue(repo.addCharge(app(), charge).blockingGet() > 0);
        }
        return project;
    }

    /** Project detail, settle all with a subsidy: the account gets the money back plus the subsidy. */
    @Test
    public void settleProject() throws Exception {
        startApp();
        FundAccount fund = firstFund();
        ExpenseProject project = projectWithCharges(fund, 100, 50);
        double before = balance(fund);
        ExpenseProjectDetailActivity detail = openByLink(ExpenseProjectDetailActivity.class,
                Collections.singletonMap("PARAM_PROJECT", project.getpId()));
        click(detail, R.id.btn_settle);
        ExpenseSettleActivity settle = startNext(ExpenseSettleActivity.class);
        type(settle, R.id.et_extra_money, "20");
        click(settle, R.id.btn_next);

        assertTrue(settle.isFinishing());
        // 100 plus 50 reimbursed, plus the 20 subsidy, gives 170 returned to the account.
        assertEquals(before + 170, balance(fund), 0.001);
        // Settling takes the charges off the project's list and sets the project's end flag to 1.
        assertTrue(repo.getProjectCharges(app(), project.getpId()).blockingGet().isEmpty());
        assertEquals(1, repo.getExpenseProject(app(), project.getpId()).blockingGet().get().getIend());
        // The subsidy is stored as a user charge whose id is the project id followed by _e.
        UserCharge extra = DBHelper.getInstance(app()).getUserChargeDao().queryForId(project.getpId() + "_e");
        assertEquals(ExpenseRepository.BILL_EXTRA_INCOME, extra.getBillId());
        assertEquals(1, repo.getProjects(app(), uid(), true).blockingGet().size());
    }

    /** A loss larger than the reimbursed amount is refused; the charge stays unsettled. */
    @Test
    public void lossAboveAmountIsRefused() {
        startApp();
        ExpenseProject project = projectWithCharges(firstFund(), 30);
        ExpenseProjectDetailActivity detail = openByLink(ExpenseProjectDetailActivity.class,
                Collections.singletonMap("PARAM_PROJECT", project.getpId()));
        click(detail, R.id.btn_settle);
        ExpenseSettleActivity settle = startNext(ExpenseSettleActivity.class);
        click(settle, R.id.ll_extra_type);
        RecyclerView types = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        types.measure(0, 0);
        types.layout(0, 0, 1080, 1000);
        // Position 1 of the option list selects 坏账损失, as the next assertion confirms.
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("坏账损失", ((android.widget.TextView) settle.findViewById(R.id.tv_extra_type)).getText().toString());
        type(settle, R.id.et_extra_money, "40");
        click(settle, R.id.btn_next);
        // A loss of 40 exceeds the 30 reimbursed, so it is refused and the one charge stays
        // unsettled.
        assertEquals("损失金额不可大于报销金额哦", ShadowToast.getTextOfLatestToast());
        assertEquals(1, repo.getProjectCharges(app(), project.getpId()).blockingGet().size());
    }
}
