/*
 * Robolectric tests of the registration screen. Each test starts a fresh RegisterActivity and
 * keeps it in the shared field a. The main path fills the form, asks for a code, waits for it,
 * registers, and then logs in against the back end to prove the account exists. The other tests
 * cover input mistakes shown as toasts, and the layout's agreement link and back control.
 */
package com.almevik.hangliantongguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

    /**
     * Reassigned by every test; fillFormAndSendCode replaces any earlier activity, so the second
     * half of formMistakesAreToasted runs on a new, empty form.
     */
    private RegisterActivity a;

    /**
     * Returns only after the success toast appears, so callers can read the sent code straight
     * away; the button must already be disabled right after the tap.
     */
    private void fillFormAndSendCode() throws Exception {
        a = Robolectric.setupActivity(RegisterActivity.class);
        type(a, R.id.editUserName, "carol");
        type(a, R.id.editUserPass, "secret1");
        type(a, R.id.editTueName, "张三");
        type(a, R.id.editMobile, "13700000003");
        type(a, R.id.editEmail, "carol@example.com");
        ((CheckBox) a.findViewById(R.id.cbTerm)).setChecked(true);
        a.findViewById(R.id.btnSendCode).performClick();
        assertFalse(a.findViewById(R.id.btnSendCode).isEnabled());
        waitFor(() -> "验证码发送成功,请耐心等候...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registersWithTheSentCodeAndTheUserCanLogIn() throws Exception {
        fillFormAndSendCode();
        // The code is typed only once the send button shows its countdown label.
        waitFor(() -> a.<android.widget.Button>findViewById(R.id.btnSendCode).getText().toString().endsWith("秒后重新获取"));
        type(a, R.id.editYZM, receivedCode(a));
        a.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "注册成功，请登录！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Logon answers with lowercase keys, and an "error" of -1 means the new name and password
        // were accepted.
        assertEquals("-1", field(post("/mobile/account/logon.ashx?CusName=carol&password=secret1", ""), "error"));
    }

    @Test
    public void formMistakesAreToasted() throws Exception {
        a = Robolectric.setupActivity(RegisterActivity.class);
        // A seven-digit number is refused without waiting, so the toast must come from the click
        // itself.
        type(a, R.id.editMobile, "1370000");
        a.findViewById(R.id.btnSendCode).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

        fillFormAndSendCode();
        // Appending a digit gives seven characters, which can never equal the six-digit code the
        // back end formats with %06d.
        type(a, R.id.editYZM, receivedCode(a) + "9");
        a.findViewById(R.id.btnRegister).performClick();
        assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
        // A rejected code must not move on to another screen.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void layoutWiresTermAndBack() {
        a = Robolectric.setupActivity(RegisterActivity.class);
        // The first child of the content view is the layout root, and its first child is the back
        // control tapped below.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup termRow = (ViewGroup) a.findViewById(R.id.cbTerm).getParent();
        // The second child of the checkbox's row is the agreement link; tapping it opens the
        // agreement page with ACTION_VIEW.
        termRow.getChildAt(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.agreement-site.example/agreement.html", view.getDataString());
        root.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
