/*
 * Drives the account-and-security screens of a logged-in user through the UI and checks both the
 * local user record and the server's account state. Each test reaches MainActivity, logs in or
 * edits the guest, and opens 设置 → 账号与安全 through openAccount. It then walks the chain of screens,
 * taking each one with startNext, and reads SMS codes from the server instead of guessing them.
 * stored reads the user back through the user service, so assertions see what was persisted, not
 * the in-memory current user.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Each tap must have started the named activity, because both screens are taken from the
     * started-activity queue in this order.
     */
    static UserAccountActivity openAccount(MainActivity main) {
        SetupMoreActivity settings = openSettings(main);
        click(settings, R.id.setup_account);
        return startNext(UserAccountActivity.class);
    }

    /**
     * blockingGet waits on the test thread for the lookup, so assertions read what the flow has
     * saved.
     */
    static User stored(String userId) {
        return DaoManager2.getInstance().getUserService().getUser(app(), userId).blockingGet();
    }

    /** A user without a phone (a third-party account) binds one with an SMS code and a password. */
    @Test
    public void bindPhone() {
        MainActivity main = launchToMain();
        User user = JZApp.getCurrentUser();
        // The guest gets a nickname saved through the service before the account screen opens. It
        // has no mobile number, so account_phone leads to CheckBphoneActivity; in changePhone, a
        // user with a phone gets ChangeBindActivity instead.
        user.setNickName("QQ用户");
        DaoManager2.getInstance().getUserService().updateUser(app(), user).blockingGet();
        click(openAccount(main), R.id.account_phone);
        CheckBphoneActivity check = startNext(CheckBphoneActivity.class);
        type(check, R.id.et_phone, "13600000001");
        click(check, R.id.btn_next_step);
        CodeAndPasswordActivity bind = startNext(CodeAndPasswordActivity.class);
        // The code is whatever the server last issued for this number, which only exists after 下一步
        // was tapped on the previous screen.
        type(bind, R.id.et_code, server.getLastSmsCode("13600000001"));
        type(bind, R.id.et_pwd, "abc123");
        click(bind, R.id.btn_next);

        // Both sides must agree: the local row holds the new phone, and the server maps that phone
        // to the same user id rather than to a new account.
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

        // After the reset, the current user id is unchanged, so the same account was logged in
        // again. The next started activity is expected to be SetupMoreActivity.
        assertEquals("修改密码成功", lastToast());
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        assertEquals(SetupMoreActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** 更换手机号: the old phone's code, then the new phone and its code; the account moves to the new number. */
    @Test
    public void changePhone() {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13600000002", "abc123");
        click(openAccount(main), R.id.account_phone);
        ChangeBindActivity change = startNext(ChangeBindActivity.class);
        // Changing a bound phone takes three screens: a code for the old number, the new number,
        // then a code for the new number. CheckBnewPhoneActivity serves both code steps.
        click(change, R.id.btn_change_bind);
        CheckBnewPhoneActivity old = startNext(CheckBnewPhoneActivity.class);
        click(old, R.id.btn_get_code);
        type(old, R.id.et_code, server.getLastSmsCode("13600000002"));
        click(old, R.id.btn_next_step);
        CheckNewPhoneActivity next = startNext(CheckNewPhoneActivity.class);
        type(next, R.id.et_phone, "13600000003");
        click(next, R.id.btn_next_step);
        CheckBnewPhoneActivity bind = startNext(CheckBnewPhoneActivity.class);
        type(bind, R.id.et_code, server.getLastSmsCode("13600000003"));
        click(bind, R.id.btn_next_step);

        assertEquals("13600000003", stored(userId).getMobileNo());
        assertEquals(userId, server.getAccountByMobile("13600000003").userId);
    }

    /** Changing the phone: a wrong code for the old phone and a new phone that has an account are refused. */
    @Test
    public void changePhoneRefusals() {
        // The target phone is registered on the server beforehand, so the new-number step meets an
        // existing account.
        server.registerAccount("13600000009", sent("abc123"));
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13600000008", "abc123");
        click(openAccount(main), R.id.account_phone);
        click(startNext(ChangeBindActivity.class), R.id.btn_change_bind);
        CheckBnewPhoneActivity old = startNext(CheckBnewPhoneActivity.class);
        click(old, R.id.btn_get_code);
        // Picks a code that surely differs from the real one: 000000, unless the server issued
        // exactly that, then 111111.
        type(old, R.id.et_code, "000000".equals(server.getLastSmsCode("13600000008")) ? "111111" : "000000");
        click(old, R.id.btn_next_step);
        assertEquals("验证码错误或已过期", lastToast());
        // A refusal must start nothing, so the started-activity queue stays empty.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The correct code typed over the wrong one on the same screen lets the flow continue.
        type(old, R.id.et_code, server.getLastSmsCode("13600000008"));
        click(old, R.id.btn_next_step);
        CheckNewPhoneActivity next = startNext(CheckNewPhoneActivity.class);
        type(next, R.id.et_phone, "13600000009");
        click(next, R.id.btn_next_step);
        assertEquals("手机号已注册!", lastToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("13600000008", stored(userId).getMobileNo());
    }

    /** 个人资料: nickname and signature are saved for the user. */
    @Test
    public void editProfile() {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13600000006", "abc123");
        click(openAccount(main), R.id.account_profile);
        UserCenterActivity center = startNext(UserCenterActivity.class);
        type(center, R.id.real_name, "小明");
        type(center, R.id.self_signature, "每天记一笔");
        click(center, R.id.save_user_info);

        // The record is read back from storage, not from the screen's fields, and saving also
        // finishes UserCenterActivity.
        User user = stored(userId);
        assertEquals("小明", user.getRealName());
        assertEquals("每天记一笔", user.getUserSignature());
        assertTrue(center.isFinishing());
    }

    /** 头像: album → crop → the picture is uploaded and the user's icon is the server's copy of it. */
    @Test
    public void profilePicture() throws Exception {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13600000007", "abc123");
        click(openAccount(main), R.id.account_profile);
        UserCenterActivity center = startNext(UserCenterActivity.class);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(center, R.id.user_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        idle();
        // The album pick must be started for a result with request code 529. Its answer, fed in
        // below, is a file Uri to a 40×40 JPEG written into the cache directory.
        ShadowActivity.IntentForResult pick = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(529, pick.requestCode);
        File photo = new File(app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning the pick to UserCenterActivity is expected to start the crop, with request
        // code 530.
        shadowOf(center).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(530, crop.requestCode);
        // the crop app writes its output where it was asked to
        byte[] cropped = Files.readAllBytes(photo.toPath());
        // The bytes are written as tmp_croped.jpg before the crop is answered with RESULT_OK and
        // an Intent carrying no data, so the upload has to read that file.
        Files.write(new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg").toPath(), cropped);
        shadowOf(center).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();

        String icon = stored(userId).getIcon();
        // The stored icon is a key on the server, and the image held under it must equal the
        // cropped bytes exactly, so the upload sent that file unchanged.
        assertArrayEquals(cropped, server.getImage(icon));
        assertTrue(center.isFinishing());
    }
}
