/*
 * Base for Robolectric tests that run the app's activities against a local Backend. Before each
 * test a fresh Backend starts on a free port, MyApp.host is pointed at it and external storage is
 * marked mounted; after the test the Backend stops. Helpers fill views, log a user in through
 * shared preferences, create users through the Backend's own handlers, and read values out of JSON
 * and out of the JavaScript URLs the app loads.
 */
package com.almevik.hangliantongguan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.almevik.hangliantongguan.common.ApiUrls;
import com.almevik.hangliantongguan.common.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

// Each test runs the app against the back-end stand-in on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws IOException {
        // Port 0 lets the system choose a free port; subclasses override version() to change what
        // the Backend is built with, which is empty by default.
        backend = new Backend(0, version());
        MyApp.host = "http://127.0.0.1:" + backend.port();
        // Code that checks the storage state, as DownLoadManager does, then goes on instead of
        // returning early.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected String[] version() {
        return new String[0];
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // Runs the main looper until the condition holds: the app's requests answer from other threads
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 20 ms sleep, about ten seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // The SMS code: the form keeps what the back end sent
    protected static String receivedCode(Activity a) throws ReflectiveOperationException {
        // The activity keeps the code in the private RECEIVE_CODE field, read here by reflection;
        // renaming that field breaks this helper.
        Field f = a.getClass().getDeclaredField("RECEIVE_CODE");
        f.setAccessible(true);
        return (String) f.get(a);
    }

    protected static void login(String uid) {
        // commit writes synchronously, so the uid is stored before the activity under test reads
        // it.
        context().getSharedPreferences("HLTG_LOGIN", 0).edit().putString("uid", uid).commit();
    }

    // A user that the back end keeps, made through its own handlers; returns the CusNo
    protected static String newUser(String name, String pass, String mobile) throws IOException {
        // The code sent to the number is read from the answer's Data field and passed to
        // registration, whose Data is the new CusNo.
        String code = field(post(ApiUrls.API_SENDCODE, "to=" + mobile), "Data");
        return field(post(ApiUrls.API_REGISTER, "userName=" + name + "&userPass=" + pass + "&trueName=T&mobile="
                + mobile + "&yanZhengM=" + code + "&email=t@example.com"), "Data");
    }

    protected static String post(String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(MyApp.host + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int len; (len = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, len);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static String field(String json, String key) {
        // Takes the value after "key": with or without quotes, up to the next quote, comma or
        // closing brace. For example, {"error":-1} gives -1 and {"Data":"X1"} gives X1; a missing
        // key gives null.
        Matcher m = Pattern.compile("\"" + key + "\":\"?(-?[^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // What the page runs: the app writes the JavaScript string values as \\uXXXX escapes
    protected static String unescapeJs(String js) {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(js);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }
}
