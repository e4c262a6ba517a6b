/*
 * Lets a user reset a forgotten password by SMS code: onCreate pre-fills the user name passed in
 * by the login screen, sendCode asks the server to text a code and starts a 60-second countdown on
 * the send button, and reset checks the form with yz before posting the new password. The two
 * steps share state: sendCode stores the expected code in RECEIVE_CODE and the server-issued asdtu
 * value in receiverCusNo, and reset relies on both. So a successful sendCode must come before
 * reset can pass validation.
 */
package com.almevik.hangliantongguan;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.almevik.hangliantongguan.common.ApiUrls;
import com.almevik.hangliantongguan.common.DataPort;
import com.almevik.hangliantongguan.common.MyApp;
import com.almevik.hangliantongguan.common.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Length of the resend countdown in seconds; copied into SEND_CODE_TIME_NOW each time a code
     * is requested.
     */
    private int SEND_CODE_TIME = 60;
    /**
     * Remaining countdown, decremented once per second by the timer thread in sendCode.
     */
    private int SEND_CODE_TIME_NOW = 60;
    private Button btnReset,btnSendCode;
    private EditText editUserName, editUserPass, editUserPassConfirm, editYZM;
    /**
     * Code returned by the server after a successful send; null until then, and yz refuses to
     * reset while it is null.
     */
    private String RECEIVE_CODE = null;
    private String data_username = "";//来自login activity
    /**
     * asdtu value from the send-code response, echoed back to the server by reset.
     */
    private String receiverCusNo="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        editUserName = (EditText)findViewById(R.id.editUserName);
        editYZM=(EditText)findViewById(R.id.editYZM);
        editUserPass=(EditText)findViewById(R.id.editUserPass);
        editUserPassConfirm=(EditText)findViewById(R.id.editUserPassAgain);
        btnSendCode=(Button)findViewById(R.id.btnSendCode);
        btnReset =(Button)findViewById(R.id.btnok) ;

        btnReset.setOnClickListener(this);
        btnSendCode.setOnClickListener(this);

        // The login screen puts its phone/name field text under "name"; if the extra is absent
        // this is null and the field is left empty.
        data_username = this.getIntent().getStringExtra("name");

        editUserName.setText(data_username);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnSendCode:
                sendCode();
                break;
            case R.id.btnok:
                reset();
                break;
        }
    }

    /**
     * Runs only when yz passes, then posts name, new password and the stored asdtu value; the
     * dialog is non-cancelable so the user waits for the callback.
     */
    private void reset(){
        if(yz()) {
            final ProgressDialog pd = new ProgressDialog(this, 0);
            pd.setCancelable(false);
            pd.setMessage("请稍候...");
            pd.show();
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("name",editUserName.getText().toString().trim());
            para.put("pass",editUserPass.getText().toString().trim());
            para.put("asdtu",receiverCusNo);
            new DataPort().RequestPara(MyApp.host+ApiUrls.API_RESETPASS, para, new DataPort.CallbackDataPort() {

                @Override
                public void portjson(Object obj) {
                    pd.dismiss();
                    try {
                        Map<String, Object> json = (Map<String, Object>) obj;
                        int Error = Integer.parseInt(json.get("Error").toString());
                        String  Message = json.get("Message").toString();
                        // A negative Error value is the success case for this API; success closes
                        // the screen and returns to login.
                        if (Error < 0) {
                            ToastShow("密码已重置,请使用新密码登录");
                            finish();
                        } else {
                            ToastShow(Message);
                        }
                    }catch (Exception e){
                        ToastShow("程序报错啦,请联系管理员看看吧？");
                    }
                }
            });
        }
     }

    private void sendCode(){

        // The timer below runs on a background thread, so it posts to this Handler, created on the
        // UI thread, to touch the button: what 0 updates the countdown label, what 1 restores the
        // label and re-enables the button.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what){
                    case 0:
                        btnSendCode.setText(msg.getData().getString("title","undefined"));
                        break;
                    case 1:
                        btnSendCode.setText(R.string.sendcode);
                        btnSendCode.setEnabled(true);
                        break;
                }
            }
        };

        String userName =  editUserName.getText().toString().trim();

        // Same user-name checks as yz, so no request is sent for a name that reset would later
        // reject.
        if (userName.length() <= 0) {

            ToastShow("用户名不能为空");

        } else if (userName.length() < 3) {

            ToastShow("用户名长度必须为3-15位");

        }else if(Util.CheckChinese(userName)) {

            ToastShow("用户名不能包含中文");

        }else {

            final ProgressDialog pd = new ProgressDialog(ForgetPasswordActivity.this, 0);
            pd.show();
            pd.setCancelable(false);
            pd.setMessage("正在发送...");

            Map<String, Object> para = new HashMap<String, Object>();
            para.put("v", userName);

            new DataPort().RequestPara(MyApp.host + ApiUrls.API_SENDCODE_RESET, para, new DataPort.CallbackDataPort() {

                @Override
                public void portjson(Object obj) {
                    pd.dismiss();
                    try {
                        Map<String, Object> json = (Map<String, Object>) obj;
                        int Error = Integer.parseInt(json.get("Error").toString());
                        String Message = json.get("Message").toString();
                        if (Error < 0) {
                                // Data must carry Code, asdtu and Phone; a missing one throws and
                                // falls into the catch below.
                                Map<String, String> data = (Map<String, String>) json.get("Data");
                                RECEIVE_CODE = data.get("Code").toString();
                                receiverCusNo = data.get("asdtu").toString();
                                ToastShow("验证码发送至尾号为" + data.get("Phone").toString() + "的手机,请耐心等候...");
                        } else {
                            Util.Alert(ForgetPasswordActivity.this,Message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Util.Alert(ForgetPasswordActivity.this,getResources().getString(R.string.alertERRORMSG));
                    }
                }
            });
            // The countdown starts right after the request is queued, whether or not the send
            // later succeeds.
            SEND_CODE_TIME_NOW = SEND_CODE_TIME;
            btnSendCode.setEnabled(false);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Post-decrement: ticks show 60, 59 … 1, then the tick that reads 0 re-enables
                    // the button and cancels the task, so the button stays disabled about 60
                    // seconds.
                    int tem=SEND_CODE_TIME_NOW--;
                    if (tem<=0){
                        handler.sendEmptyMessage(1);
                        this.cancel();
                    }else {
                        Message msg=new Message();
                        msg.what=0;//消息标识
                        Bundle bundle=new Bundle();
                        bundle.putString("title",String.format("%d秒后重新获取",tem));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            },0,1000);

        }

    }

    public void back(View source) {
        this.finish();
    }

    /**
     * Checks fields in a fixed order and toasts only the first failure, e.g. an empty code is
     * reported before a mismatched password; returns true only when every check passes.
     */
    private boolean yz() {
        boolean succ = false;
        String userName = editUserName.getText().toString().trim();
        String userPass = editUserPass.getText().toString().trim();
        String userPassConfirm = editUserPassConfirm.getText().toString().trim();
        String yanZhengM = editYZM.getText().toString().trim();
        
        if (userName.length() <= 0) {
            ToastShow("用户名不能为空");
        } else if (userName.length() < 3) {
            ToastShow("用户名长度必须为3-15位");
        } else if(Util.CheckChinese(userName)) {
            ToastShow("用户名不能包含中文");
        }else if(yanZhengM.length()<=0) {
            ToastShow("验证码不能为空");
        }else if(RECEIVE_CODE==null){
            ToastShow("请获取验证码");
        }else if(!RECEIVE_CODE.equals(yanZhengM)) {
            ToastShow("验证码输入错误");
        }else if (userPass.length() <= 0) {
            ToastShow("密码不能为空");
        }else if (userPass.length() < 6) {
            ToastShow("密码长度必须为6-20位");
        }else if (!userPass.equals(userPassConfirm)) {
            ToastShow("两次输入的密码不一致");
        } else{
            succ = true;
        }
        return succ;
    }

    private void ToastShow(String chars){
        Toast.makeText(ForgetPasswordActivity.this, chars, Toast.LENGTH_LONG).show();
    }
}
