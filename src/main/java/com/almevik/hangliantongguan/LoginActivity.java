/*
 * Entry screen that checks for an app update, logs the user in, and links to registration and SMS
 * password reset. A successful login stores the returned CusNo in MyApp.uid and in the HLTG_LOGIN
 * preferences before opening MainActivity. Tapping the logo five times toggles MyApp.host, which
 * every request built from MyApp.host then uses.
 */
package com.almevik.hangliantongguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almevik.hangliantongguan.common.DataPort;
import com.almevik.hangliantongguan.common.MyApp;
import com.almevik.hangliantongguan.common.VersionUpdate;
import com.almevik.hangliantongguan.common.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

    /**
     * Passed to MainActivity as LOGIN_FLAG to mark that it was opened from login.
     */
    public static int LOGIN_FLAG_MAIN = 0;
    public static int LOGIN_FLAG_REGISTER = 1;

    ImageView imgLogo;
    TextView txtRegister;
    TextView txtForgetPass;
    Button btnLogin;
    DataPort dp = new DataPort();
    /**
     * Counts logo taps toward the host toggle; reset to 0 after every fifth tap.
     */
    int logoClickCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because window features cannot be
        // requested once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        new VersionUpdate(this).update();

        imgLogo=(ImageView)findViewById(R.id.imageView);
        txtRegister = (TextView)findViewById(R.id.txt_register);
        txtForgetPass = (TextView)findViewById(R.id.txt_forgotPassword);
        btnLogin=(Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new Button.OnClickListener() {
           @Override
           public void onClick(View v) {
               final ProgressDialog pd = new ProgressDialog(LoginActivity.this,0);
               pd.setCancelable(false);
               pd.setMessage("请稍候...");
               pd.show();
               Map<String,Object> para  = new HashMap<String, Object>();
               String name = ((EditText)findViewById(R.id.login_phone)).getText().toString();
               String psd =  ((EditText)findViewById(R.id.login_password)).getText().toString();

               // Only the password goes in the request body; the name is URL-encoded into the
               // query string below.
               para.put("password", psd);
               // URLEncoder.encode declares UnsupportedEncodingException, which this try exists to
               // catch; failures inside the later callback are not covered by it.
               try {
                   dp.RequestPara(MyApp.host+ "/mobile/account/logon.ashx?device=android&imei=1&CusName="+URLEncoder.encode(name, "UTF-8"), para, new DataPort.CallbackDataPort() {

                       @Override
                       public void portjson(Object ob) {
                           pd.dismiss();
                           // This endpoint uses lowercase keys error, data and message; a negative
                           // error means success.
                           if(Integer.valueOf(((Map<String,String>)ob).get("error"))<0){
                               MyApp.uid = ((Map<String,String>)((Map)ob).get("data")).get("CusNo");
                               //获取存储的用户信息
                               SharedPreferences mySharedPreferences= getSharedPreferences("HLTG_LOGIN", Activity.MODE_PRIVATE);
                               SharedPreferences.Editor editor = mySharedPreferences.edit();
                               //将数据保存在本机
                               editor.putString("uid", MyApp.uid);
                               // commit writes synchronously, so uid is on disk before
                               // MainActivity starts.
                               editor.commit();
                               Toast.makeText(LoginActivity.this,"登录成功",Toast.LENGTH_LONG).show();
                               Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                               intent.putExtra("LOGIN_FLAG",LOGIN_FLAG_MAIN);
                               LoginActivity.this.startActivity(intent);
                           }else{
                               Toast.makeText(LoginActivity.this,((Map<String,String>)ob).get("message"),Toast.LENGTH_LONG).show();
                           }

                       }
                   });
               }catch (Exception e){
                   Util.Alert(LoginActivity.this,getResources().getString(R.string.alertERRORMSG));
               }

           }
        });

        txtRegister.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoginActivity.this.startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }

        });
        //短信验证码重置密码
        txtForgetPass.setOnClickListener(new TextView.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ForgetPasswordActivity.class);
                // Hands the typed phone/name to ForgetPasswordActivity, which pre-fills it under
                // the same "name" key.
                intent.putExtra("name",((EditText)findViewById(R.id.login_phone)).getText().toString());
                LoginActivity.this.startActivity(intent);
            }
        });
        //Logo点击5次切换服务器地址

        imgLogo.setOnClickListener(new ImageView.OnClickListener(){

            @Override
            public void onClick(View v) {
                logoClickCount++;
                // Only the exact fifth tap toggles: if the current host is the staging address it
                // switches to MyApp.host1, otherwise to staging, then the new host is shown.
                if(logoClickCount==5){
                    if(MyApp.host.equals("http://staging.example")){
                        MyApp.host=MyApp.host1;
                    }else{
                        MyApp.host="http://staging.example";
                    }
                    Toast.makeText(v.getContext(),"Host:"+MyApp.host,Toast.LENGTH_SHORT).show();
                    logoClickCount=0;

                }
            }
        });
    }
}
