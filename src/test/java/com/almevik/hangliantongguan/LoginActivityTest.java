/*
 * Tests the login screen against the Backend. A correct password stores the user's CusNo as uid
 * and opens MainActivity without writing the password to the log. A wrong one toasts the Backend's
 * message and stores nothing. A reply that is not JSON ends with the network error toast and the
 * waiting dialog closed. The hidden host switch on the logo and the typed name passed to the reset
 * screen are also covered.
 */
package com.almevik.hangliantongguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.almevik.hangliantongguan.common.MyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LoginActivityTest extends AppTest {

    private LoginActivity loginWith(String name, String password) {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        type(a, R.id.login_phone, name);
        type(a, R.id.login_password, password);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void goodPasswordStoresUidAndOpensMain() throws Exception {
        String cusNo = newUser("alice", "secret1", "13800000001");
        final LoginActivity a = loginWith("alice", "secret1");
        // The login answer comes on another thread, so the main looper is idled until an activity
        // start is queued.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(cusNo, a.getSharedPreferences("HLTG_LOGIN", 0).getString("uid", ""));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Every log line is scanned so the password never appears in it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret1"));
        }
    }

    @Test
    public void wrongPasswordToastsTheBackEndsMessage() throws Exception {
        newUser("alice", "secret1", "13800000001");
        final LoginActivity a = loginWith("alice", "wrong11");
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals("", a.getSharedPreferences("HLTG_LOGIN", 0).getString("uid", ""));
    }

    @Test
    public void answerThatIsNotJsonEndsTheWaitWithTheErrorMessage() throws Exception {
        // A separate server answers every path with the single byte '{', so the body is cut-off
        // JSON.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('{');
            ex.close();
        });
        broken.start();
        // Overriding MyApp.host after the Backend started sends only this test's requests to the
        // broken server.
        MyApp.host = "http://127.0.0.1:" + broken.getAddress().getPort();
        loginWith("alice", "secret1");
        waitFor(() -> "网络连接错误，请检查您的网络连接！".equals(ShadowToast.getTextOfLatestToast()));
        // The waiting dialog must be dismissed after the failure, not left over the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        broken.stop(0);
    }

    @Test
    public void fifthTapOnTheLogoSwitchesHost() {
        String host = MyApp.host;
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        // Four taps leave the host unchanged; only the fifth switches it and toasts the new host.
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.imageView).performClick();
        }
        assertEquals(host, MyApp.host);
        a.findViewById(R.id.imageView).performClick();
        assertEquals("http://staging.example", MyApp.host);
        assertEquals("Host:http://staging.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordCarriesTheTypedName() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        type(a, R.id.login_phone, "bob");
        a.findViewById(R.id.txt_forgotPassword).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("name"));
    }
}
