/*
 * Checks the server for a newer build of this app and, when one exists, offers to download and
 * install it. update asks DataPort for the version record; if its versionCode is higher than the
 * installed one, showUpdateDialog asks the user, and confirming runs downLoadApk. A worker thread
 * downloads the package while driving the ProgressDialog, checks its package name and signatures
 * against the installed app, then opens the system installer. Any failure is posted to handler,
 * which shows a toast and closes the dialog on the thread that built this object.
 */
package com.almevik.hangliantongguan.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VersionUpdate {
    private final int DOWN_ERROR=4;

    private final String TAG="VersionUpdate";
    private ProgressDialog pd = null;
    /**
     * Bound to the Looper of the thread that constructs VersionUpdate, so construct it on the UI
     * thread. This handler is the worker's only error channel, and it relies on pd having been set
     * by downLoadApk.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWN_ERROR:
                    //下载apk失败
                    Toast.makeText(VersionUpdate.this.context, "下载新版本失败", Toast.LENGTH_SHORT)
                            .show();
                    pd.dismiss();
                    break;

                default:
                    break;
            }
        }
    };
    private final Context context;

    public VersionUpdate(Context context) {
        this.context = context;
    }

    public void update() {
        DataPort dp = new DataPort();
        dp.RequestPara(MyApp.host + ApiUrls.API_VERSION,new HashMap<String, Object>(), new DataPort.CallbackDataPort() {
            @Override
            public void portjson(Object o) {
                try {
                    Map<String, Object> JsonData = (Map<String, Object>) o;
                    int error=Integer.parseInt(JsonData.get("Error").toString());
                    // Only a negative Error value leads to the version comparison; any other value
                    // ends the check without a message.
                    if (error<0){
                        Map<String, String> Data = (Map<String, String>) JsonData.get("Data");
                        String appName=Data.get("appName").toString();
                        // A missing key makes toString throw, and a non-numeric versionCode makes
                        // parseInt throw; both end in the catch below, so no dialog appears.
                        int versionCode=Integer.parseInt(Data.get("versionCode").toString());
                        String remark=Data.get("remark").toString();
                        String message=Data.get("message").toString();
                        String downLoadUrl=Data.get("downloadUrl").toString();
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                        int version = pi.versionCode;
                        // Example: with an installed versionCode of 5 and a server value of 6 the
                        // dialog is shown; an equal or lower server value does nothing.
                        if (version<versionCode){
                            Toast.makeText(context, "检测到新版本", Toast.LENGTH_SHORT).show();
                            showUpdateDialog(message,appName,downLoadUrl);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




    }
    private void showUpdateDialog(String info,final String appname,final String downLoadUrl) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("版本升级");
        builder.setMessage(info);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "下载apk,更新");
                downLoadApk(downLoadUrl,appname);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void downLoadApk(final String downLoadUrl,final String appname) {
        pd = new ProgressDialog(this.context);  //进度条对话框
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.setCancelable(false);
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = DownLoadManager.getFileFromServer(downLoadUrl, pd,appname);
                    sleep(3000);
                    // A null file is not treated as an error: the progress dialog closes and
                    // nothing is installed.
                    if (file!=null){
                        // A rejected package is deleted first, and the SecurityException then
                        // follows the same path as a download error, so the user sees the failure
                        // toast.
                        if (!isSignedLikeThisApp(file)) {
                            file.delete();
                            throw new SecurityException("安装包签名不一致");
                        }
                        installApk(file);
                    }
                    // 结束掉进度条对话框
                    pd.dismiss();
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Rejects an archive that cannot be parsed, carries no signatures, or names a
            // different package, before any signature comparison.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the Signature arrays element by element and in order, so the
            // download must carry the same signers, in the same order, as the installed app.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find this app's own package is also treated as a mismatch.
            return false;
        }
    }

    protected void installApk(File file) {
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Called from the download thread; it passes a file URI of the downloaded package to
        // whichever activity handles the package-archive type.
        context.startActivity(intent);
    }

}
