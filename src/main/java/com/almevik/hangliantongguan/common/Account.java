/*
 * Reports whether a non-empty "uid" is stored in the "HLTG_LOGIN" private preferences and, if so,
 * copies it into MyApp.uid as a side effect.
 */
package com.almevik.hangliantongguan.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Account {


	/**
	 * 检查登录状态
	 * return true为已登录，false为未登录
	 */
	public static boolean CheckLoginState(Context context){
		SharedPreferences _SharedPreferences = context.getSharedPreferences("HLTG_LOGIN", Context.MODE_PRIVATE);
		String uid = _SharedPreferences.getString("uid", "");
		if(!"".equals(uid)){
			MyApp.uid = uid;
			return true;
		}
		return false;
	}
}
