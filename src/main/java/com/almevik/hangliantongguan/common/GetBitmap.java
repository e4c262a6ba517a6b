/*
 * Downloads an image from a path relative to MyApp.host on a background thread and returns the
 * decoded Bitmap through CallbackBitmap. GetHttpBitMap builds the Handler first, on the calling
 * thread. The worker thread then fetches and decodes the image and posts it in a Bundle under the
 * key "bitmap", which handleMessage unpacks before calling the callback.
 */
package com.almevik.hangliantongguan.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GetBitmap {
    private static final String TAG = "GetBitmap";

    public static void GetHttpBitMap (final String url,final GetBitmap.CallbackBitmap callback){
        // The no-argument Handler binds to the caller's Looper, so the callback runs on the thread
        // that called GetHttpBitMap, and that thread must have a Looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try{
                    callback.bitmaps((Bitmap) message.getData().getParcelable("bitmap"));

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                Bitmap bitmap=null;
                try {
                    URL fileUrl = new URL(MyApp.host+encodeUrl(url));
                    HttpURLConnection httpURLConnection = (HttpURLConnection) fileUrl.openConnection();
                    httpURLConnection.setConnectTimeout(60 * 1000);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.connect();
                    InputStream is = httpURLConnection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("数据请求错误，数据请求错误", String.valueOf(e.getMessage()));
                } finally {
                    // Placed in finally so the callback always fires, with a null bitmap when
                    // building the URL, the request or the decode failed.
                    bundle.putParcelable("bitmap", bitmap);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }.start();


    }
    public interface CallbackBitmap {
        void bitmaps(Bitmap bitmap);
    }
    // URL-encodes only the last three path segments
    private static String encodeUrl(String path) {
        String result = "";
        String[] patharr = path.split("/");
        // Example: "a/b/c d/e.png" splits into four parts, so "a/" is kept raw and then "b/",
        // "c%20d/" and "e.png" are appended, giving "a/b/c%20d/e.png". With fewer than three parts
        // the start index goes negative and throws, and the worker treats that as a failed
        // download.
        for (int i = 0; i <= patharr.length - 4; i++) {
            result = result + patharr[i] + "/";
        }
        for (int i = patharr.length - 3; i <= patharr.length - 1; i++) {
            if (i < patharr.length - 1) {
                result = result + URLEncoder.encode(patharr[i]).replace("+", "%20") + "/";
            } else {
                result = result + URLEncoder.encode(patharr[i]).replace("+", "%20");
            }
        }
        return result;
    }
}
