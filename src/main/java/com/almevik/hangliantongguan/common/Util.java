/*
 * Static helpers: three regex checks used on form input, each needing the whole string to match,
 * and a one-button alert with the app's icon and title.
 */
package com.almevik.hangliantongguan.common;

import android.app.AlertDialog;
import android.content.Context;

import com.almevik.hangliantongguan.R;

public class Util {

    //验证字符是否是汉字
    public static boolean CheckChinese(String chars) {
        // The whole string must fall in the given character range, and + rejects the empty string.
        String regex = "([\u2e80-\ufe4f])+";
        return (chars.matches(regex));
    }

    //验证手机是否合法
    public static boolean CheckPhone(String chars) {
        // Exactly eleven ASCII digits and nothing else, so spaces or a leading plus sign fail.
        String regex = "^[0-9]{11}$";
        return (chars.matches(regex));
    }

    //验证邮箱是否合法
    public static boolean CheckEmail(String chars) {
        String regex = "^(\\w)+@(\\w)+(\\.\\w+)+";
        return (chars.matches(regex));
    }

    //提示框
    public static void Alert(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.logosmall)
                .setTitle(R.string.alertTitle)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }
}
