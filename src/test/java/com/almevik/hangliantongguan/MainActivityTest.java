/*
 * Drives MainActivity, a WebView page shell, against the Backend. Tests call the page's JavaScript
 * bridge by reflection and answer the album, camera and file chooser through Robolectric activity
 * results. They read what the activity hands back to the page from the last loaded javascript: URL
 * after unescaping. Covered are the login redirect, the main page load and push account, uploads,
 * the date picker, opening files, logout, page dialogs, link routing, the back key, reloads and
 * notification targets.
 */
package com.almevik.hangliantongguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.almevik.hangliantongguan.common.MyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.imageio.ImageIO;

public class MainActivityTest extends AppTest {

    // The gallery that answers the album's pick: content://gallery/<file path>
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answers any query with one row holding the Uri's path, so a lookup of the picked
            // image gets the file path back; the row has one value, so the projection must name
            // exactly one column.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{uri.getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert gives null and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity launch(Intent intent) {
        // A stored uid keeps MainActivity from redirecting to login; 1001 shows up in the main
        // page URL and the push account.
        login("1001");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView wb(Activity a) {
        return a.findViewById(R.id.wb);
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf(wb(a));
    }

    private static String page(Activity a) {
        // The last loaded URL with its escapes turned back into characters, so asserts compare
        // readable text.
        return unescapeJs(web(a).getLastLoadedUrl());
    }

    // The page calls the bridge myObject
    private static void bridge(Activity a, String method, Object... args) throws Exception {
        Object o = web(a).getJavascriptInterface("myObject");
        // Every public method with the given name is invoked with the same arguments, then the
        // looper is idled so posted UI work runs.
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // setAccessible lets the call go through even when the bridge's class itself is
                // not public.
                m.setAccessible(true);
                m.invoke(o, args);
            }
        }
        idle();
    }

    private static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        // An 8x8 black JPEG, enough for code that decodes or uploads the picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    // The page asks for a picture from the album and gets the back end's answer
    private String uploadFromAlbum(MainActivity a) throws Exception {
        pickFromAlbum(a);
        waitFor(() -> page(a).startsWith("javascript:MobileAddImg"));
        return page(a);
    }

    private void pickFromAlbum(MainActivity a) throws Exception {
        // Registers Gallery under the authority gallery so the picked content Uri can be queried.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        File f = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"));
        // The arguments go through as the page would pass them; the album is item 0 of the chooser
        // dialog that opens.
        bridge(a, "upimg", "imei1", "C1", "YW1", "img", "照片");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The album uses request code 333, the camera 444 and the file chooser 222, and results
        // are matched back by these codes.
        assertEquals(333, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result Uri is the gallery authority followed by the file's absolute path, which
        // Gallery.query returns as the image path.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + f)));
    }

    @Test
    public void launchWithoutUidOpensLogin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void launchLoggedInLoadsMainPageAndRegistersPush() {
        MainActivity a = launch(null);
        assertEquals(MyApp.host + "/MobilePage/main.html?uid=1001", web(a).getLastLoadedUrl());
        assertEquals("uid1001", a.getSharedPreferences("XG_PUSH", 0).getString("account", null));
    }

    @Test
    public void albumPictureIsUploadedAndHandedToThePage() throws Exception {
        // The Backend names the first stored file 1.jpg, and the page's field name img and caption
        // come back in their places.
        assertEquals("javascript:MobileAddImg('/upload/files/1.jpg','img','/upload/files/1.jpg','jpg','0','照片','')",
                uploadFromAlbum(launch(null)));
    }

    @Test
    public void uploadThatTheServerRefusesToastsTheError() throws Exception {
        MainActivity a = launch(null);
        // Appending a path segment sends every request to paths the Backend does not serve.
        MyApp.host += "/gone";
        pickFromAlbum(a);
        waitFor(() -> "网络连接错误，请检查您的网络连接！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cameraPictureIsUploadedAndHandedToThePage() throws Exception {
        MainActivity a = launch(null);
        bridge(a, "upimgFile", "imei1", "C1", "YW1", "img", "");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(444, shot.requestCode);
        assertEquals("android.media.action.IMAGE_CAPTURE", shot.intent.getAction());
        // The camera is faked by writing a JPEG where EXTRA_OUTPUT points and returning RESULT_OK
        // with no data intent.
        jpeg(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        waitFor(() -> page(a).startsWith("javascript:MobileAddImg"));
        // Camera pictures get a digits-only name plus .jpg, so the name is matched by pattern
        // rather than fixed.
        assertTrue(page(a), page(a).matches("javascript:MobileAddImg\\('/upload/files/1.jpg','img','/upload/files/1.jpg','jpg','0','\\d+.jpg',''\\)"));
    }

    @Test
    public void chosenFileIsReturnedAndAnEmptyOneIsRefusedByTheBackEnd() throws Exception {
        MainActivity a = launch(null);
        File dir = new File(Environment.getExternalStorageDirectory(), "files");
        File empty = new File(dir, "docs/empty.jpg");
        empty.getParentFile().mkdirs();
        assertTrue(empty.createNewFile());
        // getFileFromAlbum is private, so it is called by reflection to start the chooser.
        Method choose = MainActivity.class.getDeclaredMethod("getFileFromAlbum");
        choose.setAccessible(true);
        choose.invoke(a);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(222, pick.requestCode);
        assertEquals(FileChooseActivity.class.getName(), pick.intent.getComponent().getClassName());

        // The chooser is built from the started intent with its data replaced by the test
        // directory, keeping extras such as the title.
        FileChooseActivity c = Robolectric.buildActivity(FileChooseActivity.class,
                new Intent(pick.intent).setData(Uri.fromFile(dir))).setup().get();
        assertEquals("选择文件", c.getTitle().toString());
        // docs/ is the only entry of dir; clicking row 0 lists docs, whose only entry is
        // empty.jpg, and clicking that returns it.
        assertEquals("docs/", c.getListAdapter().getItem(0));
        c.getListView().performItemClick(null, 0, 0);
        assertEquals("empty.jpg", c.getListAdapter().getItem(0));
        c.getListView().performItemClick(null, 0, 0);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(Uri.fromFile(empty), shadowOf(c).getResultIntent().getData());

        // The zero-byte file goes back to MainActivity, which then toasts the Backend's refusal.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor(() -> "请选择要上传的文件".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chosenDateIsHandedToThePage() throws Exception {
        MainActivity a = launch(null);
        bridge(a, "chooseDate", "d1");
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on today's day. DatePicker months count from 0, and the page gets them
        // one-based and zero-padded.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), d.getDatePicker().getDayOfMonth());
        d.updateDate(2026, 0, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("javascript:chooseDate('d1','2','2026-01-05')", page(a));
    }

    @Test
    public void picturesOpenInTheViewerOtherFilesInABrowser() throws Exception {
        MainActivity a = launch(null);
        uploadFromAlbum(a);
        // A path without a leading slash still opens the viewer, so both forms reach the same
        // upload.
        bridge(a, "openFileWithApp", "upload/files/1.jpg");
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(imageActivity.class.getName(), show.getComponent().getClassName());
        imageActivity viewer = Robolectric.buildActivity(imageActivity.class, show).setup().get();
        final android.widget.ImageView picture = viewer.findViewById(R.id.imageView);
        waitFor(() -> picture.getDrawable() != null);
        // A drag from (10,10) to (60,40) must translate the image matrix by 60-10 and 40-10, that
        // is 50 and 30.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        float[] m = new float[9];
        picture.getImageMatrix().getValues(m);
        assertEquals(50f, m[Matrix.MTRANS_X], 0.01f);
        assertEquals(30f, m[Matrix.MTRANS_Y], 0.01f);

        // Only 1.jpg was uploaded, so the viewer toasts that this picture cannot be shown.
        bridge(a, "openFileWithApp", "/upload/files/2.png");
        Robolectric.buildActivity(imageActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        waitFor(() -> "图片已经失效或已损坏！".equals(ShadowToast.getTextOfLatestToast()));

        // Other file types open as ACTION_VIEW of the path prefixed with MyApp.host.
        bridge(a, "openFileWithApp", "/upload/files/report.doc");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MyApp.host + "/upload/files/report.doc", view.getDataString());
    }

    @Test
    public void logOutClearsUidAndPushAndOpensLogin() throws Exception {
        MainActivity a = launch(null);
        // zhuxiao sets uid to an empty string, removes the push account and returns to login.
        bridge(a, "zhuxiao");
        assertEquals("", a.getSharedPreferences("HLTG_LOGIN", 0).getString("uid", null));
        assertNull(a.getSharedPreferences("XG_PUSH", 0).getString("account", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageDialogsAndLoadingDialog() {
        MainActivity a = launch(null);
        // onJsAlert confirms the result at once, and the dialog only shows the message.
        JsResult alert = new JsResult(r -> { });
        web(a).getWebChromeClient().onJsAlert(wb(a), "", "已保存", alert);
        assertEquals("已保存", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(r -> { });
        web(a).getWebChromeClient().onJsConfirm(wb(a), "", "删除?", confirm);
        assertEquals("删除?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Both the negative button and cancelling the dialog must cancel the confirm, or the
        // page's confirm call would stay pending.
        assertTrue(shadowOf(confirm).wasCancelled());
        JsResult dismissed = new JsResult(r -> { });
        web(a).getWebChromeClient().onJsConfirm(wb(a), "", "删除?", dismissed);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());

        // A loading dialog shows while a page loads and is dismissed when loading finishes.
        web(a).getWebViewClient().onPageStarted(wb(a), MyApp.host, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        web(a).getWebViewClient().onPageFinished(wb(a), MyApp.host);
        assertFalse(loading.isShowing());
    }

    @Test
    public void linksOnTheHostStayInTheAppOthersOpenInTheBrowser() {
        MainActivity a = launch(null);
        // Links under MyApp.host load in the same WebView; others start a browser with ACTION_VIEW
        // and leave the page unchanged, and both return true.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(wb(a), MyApp.host + "/MobilePage/me.html"));
        assertEquals(MyApp.host + "/MobilePage/me.html", web(a).getLastLoadedUrl());
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(wb(a), "http://other.example/page"));
        assertEquals(MyApp.host + "/MobilePage/me.html", web(a).getLastLoadedUrl());
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    @Test
    public void backKeyAsksToExitOnMainPagesElseGoesBackInThePage() {
        MainActivity a = launch(null);
        // On the main page, back only toasts a press-again prompt; on a detail page it calls the
        // page's own back() instead of closing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        wb(a).loadUrl(MyApp.host + "/MobilePage/detail.html?DaiBanNo=1");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:back()", web(a).getLastLoadedUrl());
    }

    @Test
    public void restartAndPushBroadcastReloadThePage() {
        login("1001");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A restart reloads the WebView once, and the MAIN_RECEIVER broadcast with action 1
        // reloads it again.
        c.pause().stop().restart().start().resume();
        assertEquals(1, web(c.get()).getReloadInvocations());
        c.get().sendBroadcast(new Intent(MainActivity.MAIN_RECEIVER).putExtra("action", "1"));
        idle();
        assertEquals(2, web(c.get()).getReloadInvocations());
        // The last resume and pause run with an empty uid; the test only needs them to complete.
        login("");
        c.pause().resume().pause();
    }

    @Test
    public void tappedNotificationOpensThePageItNames() {
        // Each custom_content JSON maps to a page: RemindType 1 or 2 goes to the reminder list of
        // that type, 7 to the state detail of RemindID, and 3 with p ddc to the detail of DaiBanNo
        // with role rl3.
        String[][] cases = {
                {"{\"RemindType\":\"1\"}", "/MobilePage/remind_item.html?type=1"},
                {"{\"RemindType\":\"2\"}", "/MobilePage/remind_item.html?type=2"},
                {"{\"RemindType\":\"7\",\"RemindID\":\"42\"}", "/MobilePage/remind_detail_State.html?id=42"},
                {"{\"RemindType\":\"3\",\"p\":\"ddc\",\"DaiBanNo\":\"D9\"}", "/MobilePage/detail.html?DaiBanNo=D9&role=rl3"},
        };
        for (String[] c : cases) {
            // custom_content is the launch extra MainActivity reads to choose its first page.
            Intent tapped = new Intent(context(), MainActivity.class).putExtra("custom_content", c[0]);
            assertEquals(MyApp.host + c[1], web(launch(tapped)).getLastLoadedUrl());
        }
    }
}
