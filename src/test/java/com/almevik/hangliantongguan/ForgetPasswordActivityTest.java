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

import java.lang.reflect.Field;

public class ForgetPasswordActivityTest extends AppTest {

    private ForgetPasswordActivity a;

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // Opened from the login's "forgot password" with the typed name
    private void openFromLogin(String name) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText(name);
        login.findViewById(R.id.txt_forgotPassword).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        a = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
    }

    private String sendCode() throws Exception {
        a.findViewById(R.id.btnSendCode).performClick();
        assertFalse(a.findViewById(R.id.btnSendCode).isEnabled());
        waitFor(() -> "验证码发送至尾号为0004的手机,请耐心等候...".equals(ShadowToast.getTextOfLatestToast()));
        Field f = ForgetPasswordActivity.class.getDeclaredField("RECEIVE_CODE");
        f.setAccessible(true);
        return (String) f.get(a);
    }

    @Test
    public void resetsWithTheSentCodeAndTheNewPasswordLogsIn() throws Exception {
        newUser("dave", "oldpass1", "13600000004");
        openFromLogin("dave");
        assertEquals("dave", ((EditText) a.findViewById(R.id.editUserName)).getText().toString());
        type(R.id.editYZM, sendCode());
        type(R.id.editUserPass, "newpass1");
        type(R.id.editUserPassAgain, "newpass1");
        a.findViewById(R.id.btnok).performClick();
        waitFor(() -> "密码已重置,请使用新密码登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.isFinishing());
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
        type(R.id.editYZM, sendCode());
        type(R.id.editUserPass, "newpass1");
        type(R.id.editUserPassAgain, "newpass2");
        a.findViewById(R.id.btnok).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", field(post("/mobile/account/logon.ashx?CusName=dave&password=oldpass1", ""), "error"));
    }

    @Test
    public void backFromTheLayoutCloses() {
        openFromLogin("dave");
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
