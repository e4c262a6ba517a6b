/*
 * Holds process-wide static strings: the base URL that other classes prepend to request paths, a
 * user id, and other fields shared through static access.
 */
package com.almevik.hangliantongguan.common;

import android.app.Application;

public class MyApp extends Application {
    public static String uid = "";
    public static String host1 = "http://192.168.1.2:81";
    public static String host="http://app.example";
    public static String _CompanyNo="";
    public static String _YWNo="";
    public static String _FileTyp="";
    public static String _FileName="";
    public static String _im="";
}
