package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.ChangeBindActivity;
import com.lormevio.accounting.jz.CheckBnewPhoneActivity;
import com.lormevio.accounting.jz.CheckBphoneActivity;
import com.lormevio.accounting.jz.CheckNewPhoneActivity;
import com.lormevio.accounting.jz.CodeAndPasswordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.UserAccountActivity;
import com.lormevio.accounting.jz.UserCenterActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;

/** 更多 → 设置 → 账号与安全: phone, password and profile of a logged-in user. */
public class AccountEditTest extends AccountFlows {

    static UserAccountActivity openAccount(MainActivity main) {
        SetupMoreActivity settings = openSettings(main);
        click(settings, R.id.setup_account);
        return startNext(UserAccountActivity.class);
    }

    static User stored(String userId) {
        return DaoManager2.getInstance().getStatisticsDao().getUser(app(), userId).blockingGet();
    }

    /** A user without a phone (a third-party account) binds one with an SMS code and a password. */
    @Test
    public void bindPhone() {
        MainActivity main = launchToMain();
        User user = JZApp.getCurrentUser();
        user.setNickName("QQ用户");
        DaoManager2.getInstance().getStatisticsDao().updateUser(app(), user).blockingGet();
        click(openAccount(main), R.id.account_phone);
        CheckBphoneActivity check = startNext(CheckBphoneActivity.class);
        type(check, R.id.et_phone, "13600000001");
        click(check, R.id.btn_next_step);
        CodeAndPasswordActivity bind = startNext(CodeAndPasswordActivity.class);
        type(bind, R.id.et_code, server.getLastSmsCode("13600000001"));
        type(bind, R.id.et_pwd, "abc123");
        click(bind, R.id.btn_next);

        assertEquals("13600000001", stored(user.getUserId()).getMobileNo());
        assertEquals(user.getUserId(), server.getAccountByMobile("13600000001").userId);
    }

    /** 修改密码: SMS code and a new password; the app logs in again with it. */
    @Test
    public void changePassword() {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13600000004", "abc123");
        click(openAccount(main), R.id.account_password);
        CodeAndPasswordActivity reset = startNext(CodeAndPasswordActivity.class);
        type(reset, R.id.et_code, server.getLastSmsCode("13600000004"));
        type(reset, R.id.et_pwd, "xyz789");
        click(reset, R.id.btn_next);

        assertEquals("修改密码成功", lastToast());
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        assertEquals(SetupMoreActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

}
