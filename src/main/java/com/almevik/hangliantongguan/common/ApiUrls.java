/*
 * Holds relative endpoint paths that callers append to MyApp.host, as RegisterActivity does. They
 * are static fields that are not final, so any code can reassign them.
 */
package com.almevik.hangliantongguan.common;

public class ApiUrls {

	public static String API_SENDCODE = "/mobile/Account/SendVerificationCode.ashx";// 发送验证码
	public static String API_REGISTER = "/mobile/Account/Register.ashx";// 注册
	public static String API_UPLOADFILE = "/mobile/files/uploadFile.ashx";// 文件上传
	public static String API_VERSION = "/mobile/App/GetVersion.ashx";// 版本信息
	public static String API_SENDCODE_RESET = "/mobile/Account/SendVerficationCode_ResetPass.ashx";// 重置密码发送验证码
	public static String API_RESETPASS = "/mobile/Account/ResetPassword.ashx";// 重置密码
}
