/*
 * Shows a directory's entries, taken from the intent data's path, as list rows. Clicking a
 * directory lists it through show, and clicking a plain file returns its file Uri with RESULT_OK
 * and closes the screen. The files field keeps the rows' order, so a clicked position maps
 * straight to its File.
 */
package com.almevik.hangliantongguan;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

//文件选择：列出目录，点击目录进入，点击文件返回其Uri
public class FileChooseActivity extends ListActivity {
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("explorer_title"));
        show(new File(getIntent().getData().getPath()));
    }

    private void show(File dir) {
        // listFiles gives null for a path that is not a readable directory; the empty array then
        // shows an empty list instead of failing on length.
        files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = files[position];
        if (f.isDirectory()) {
            show(f);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
            finish();
        }
    }
}
