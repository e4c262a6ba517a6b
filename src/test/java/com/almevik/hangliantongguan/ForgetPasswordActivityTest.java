/*
 * Tests the password reset screen reached from the login's forgot-password link. The typed name is
 * carried over, and the Backend's SMS code plus a repeated new password reset the password so only
 * the new one logs in. An unknown user or mismatched passwords change nothing. sendCode waits for
 * the toast naming the number's last four digits before reading the code the activity kept.
 */
package com.almevik.hangliantongguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgetPasswordActivityTest extends AppTest {

    private ForgetPasswordActivity a;

    // Opened from the login's "forgot password" with the typed name
    private void openFromLogin(String name) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_phone, name);
        login.findViewById(R.id.txt_forgotPassword).performClick();
        // The reset screen is built from the very intent the login started, so its extras are the
        // ones the app sends.
        Intent intent = shadowOf(login).getNextStartedActivity();
        a = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
    }

    private String sendCode() throws Exception {
        a.findViewById(R.id.btnSendCode).performClick();
        // The send button is disabled at once, before any answer arrives.
        assertFalse(a.findViewById(R.id.btnSendCode).isEnabled());
        waitFor(() -> "验证码发送至尾号为0004的手机,请耐心等候...".equals(ShadowToast.getTextOfLatestToast()));
        return receivedCode(a);
    }

    @Test
    public void resetsWithTheSentCodeAndTheNewPasswordLogsIn() throws Exception {
        newUser("dave", "oldpass1", "13600000004");
        openFromLogin("dave");
        assertEquals("dave", ((EditText) a.findViewById(R.id.editUserName)).getText().toString());
        type(a, R.id.editYZM, sendCode());
        type(a, R.id.editUserPass, "newpass1");
        type(a, R.id.editUserPassAgain, "newpass1");
        a.findViewById(R.id.btnok).performClick();
        waitFor(() -> "密码已重置,请使用新密码登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.isFinishing());
        // The logon handler answers error -1 on success and 1 on a wrong password, and both
        // asserts rely on this.
        assertEquals("-1", field(post("/mobile/account/logon.ashx?CusName=dave&password=newpass1", ""), "error"));
        assertEquals("1", field(post("/mobile/account/logon.ashx?CusName=dave&password=oldpass1", ""), "error"));
    }

    @Test
    public void mistakesAreShownAndNothingIsReset() throws Exception {
        openFromLogin("nobody");
        a.findViewById(R.id.btnSendCode).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("用户不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        newUser("dave", "oldpass1", "13600000004");
        openFromLogin("dave");
        type(a, R.id.editYZM, sendCode());
        type(a, R.id.editUserPass, "newpass1");
        // The mismatch is caught before any request, so the toast is checked without waiting.
        type(a, R.id.editUserPassAgain, "newpass2");
        a.findViewById(R.id.btnok).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", field(post("/mobile/account/logon.ashx?CusName=dave&password=oldpass1", ""), "error"));
    }

    @Test
    public void backFromTheLayoutCloses() {
        openFromLogin("dave");
        // The first child of the layout's root view is the control that should close the screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
