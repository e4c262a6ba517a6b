/*
 * Robolectric tests of the in-app update flow, run with the back end offering a newer version.
 * When a screen starts, an update dialog appears; accepting it downloads the package to hltg.apk
 * on external storage. If the package's signature matches the installed app's, it goes to the
 * installer; otherwise it is deleted and a failure toast is shown. packageSignedWith must run
 * before the activity starts, because the check reads the package manager state it sets.
 */
package com.almevik.hangliantongguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VersionUpdateTest extends AppTest {

    /**
     * Where the download is expected to land; the installer intent's URI must equal this file.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), "hltg.apk");

    // The back end offers versionCode 2; the manifest's is 1
    @Override
    protected String[] version() {
        try {
            File apk = File.createTempFile("hltg", ".apk");
            // 4096 zero bytes; the length check after the download compares against this size.
            Files.write(apk.toPath(), new byte[4096]);
            // The order follows the back end's arguments: versionCode, appName, message, remark,
            // packageFile. The app name "hltg" makes the download URL end in /download/hltg.apk,
            // and "发现新版本" becomes the dialog text.
            return new String[]{"2", "hltg", "发现新版本", "修复问题", apk.getPath()};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Robolectric parses no package file: its package manager is told what the downloaded one holds
    private void packageSignedWith(String signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = context().getPackageName();
        archive.signatures = new Signature[]{new Signature(signature)};
        // Registered under the exact download path, so only the file the app saves there reports
        // this signature.
        shadowOf(context().getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);
        // The installed app's own signature is fixed at "0a0b", so passing "0a0b" makes the two
        // match and "0c0d" makes them differ.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
    }

    private void acceptUpdate() throws Exception {
        // The dialog appears only after the version answer arrives, so it is waited for rather
        // than asserted at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void packageSignedLikeTheAppReachesTheInstaller() throws Exception {
        packageSignedWith("0a0b");
        // This test checks for updates from MainActivity after a login; the refusal test uses
        // LoginActivity without one, so both screens are exercised.
        login("1001");
        final Activity a = Robolectric.setupActivity(MainActivity.class);
        acceptUpdate();
        // peek waits without consuming the intent; getNextStartedActivity below then takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(download), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Equal to the temporary file's 4096 bytes, so the whole package was saved.
        assertEquals(4096, download.length());
    }

    @Test
    public void packageSignedOtherwiseIsRefusedAndDeleted() throws Exception {
        packageSignedWith("0c0d");
        final Activity a = Robolectric.setupActivity(LoginActivity.class);
        acceptUpdate();
        waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
        // The refused package must be removed and no install screen started.
        assertFalse(download.exists());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
