/*
 * Downloads a URL over HTTP into external storage under the given name plus .apk and reports bytes
 * read to a progress dialog. It returns null without connecting when external storage is not
 * mounted.
 */
package com.almevik.hangliantongguan.common;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

    //下载安装包到SD卡，进度显示在pd中；SD卡不可用时返回null
    public static File getFileFromServer(String path, ProgressDialog pd, String appname) throws Exception {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(5000);
            //获取到文件的大小
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            // FileOutputStream truncates, so a file left by an earlier download of the same name
            // is overwritten.
            File file = new File(Environment.getExternalStorageDirectory(), appname + ".apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                // total is the running byte count that progress is set to, measured against the
                // content length set as max; for example, three full reads give 3072.
                total += len;
                //获取当前下载量
                pd.setProgress(total);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        } else {
            return null;
        }
    }
}
