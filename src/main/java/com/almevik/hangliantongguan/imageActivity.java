/*
 * Shows one image full-screen: it reads the "path" extra, passes it to GetBitmap.GetHttpBitMap,
 * and blocks the screen with a non-cancelable progress dialog until the callback runs.
 */
package com.almevik.hangliantongguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.almevik.hangliantongguan.common.GetBitmap;
import com.almevik.hangliantongguan.views.MatrixImageView;

public class imageActivity extends Activity {
    private final String TAG = "imageActivity";
    private MatrixImageView imageView;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        imageView = (MatrixImageView) findViewById(R.id.imageView);
        final ProgressDialog webViewProgressDialog = new ProgressDialog(this);
        webViewProgressDialog.setMessage("加载中...");
        webViewProgressDialog.setCancelable(false);
        webViewProgressDialog.show();
        String filePath = getIntent().getStringExtra("path");
        // The callback always dismisses the dialog first. A null bitmap only raises a toast, and
        // the activity stays open with an empty view.
        GetBitmap.GetHttpBitMap(filePath, new GetBitmap.CallbackBitmap() {
            @Override
            public void bitmaps(Bitmap bitmap) {
                webViewProgressDialog.dismiss();
                if(bitmap == null){
                    Toast.makeText(imageActivity.this,"图片已经失效或已损坏！",Toast.LENGTH_SHORT).show();
                }else{
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
