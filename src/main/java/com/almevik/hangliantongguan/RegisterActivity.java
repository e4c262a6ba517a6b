/*
 * Registration screen: it checks six form fields and a terms checkbox locally, asks the server to
 * send a verification code to the entered mobile number, and posts the form to the register
 * endpoint through DataPort. The code returned by the send-code call is kept in RECEIVE_CODE, so a
 * successful sendCode must come before yz can pass. A successful registration opens LoginActivity
 * and closes this screen. A Timer thread runs a 60-second countdown on the send button and posts
 * messages to handler, so the button's text and enabled state change on the main thread.
 */
package com.almevik.hangliantongguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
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

public class RegisterActivity extends Activity {
    private EditText editUserName,editUserPass,editTueName,editMobile,editYZM,editEmail;
    private Button btnRegister,btnSendCode;
    private CheckBox cbterm;

    /**
     * SEND_CODE_TIME is the countdown's starting value. SEND_CODE_TIME_NOW is decremented by the
     * timer thread and reset from SEND_CODE_TIME before each countdown.
     */
    private int SEND_CODE_TIME = 60;
    private int SEND_CODE_TIME_NOW = 60;
    /**
     * Stays null until a send-code reply with a negative Error arrives. Each later successful send
     * overwrites it, so only the latest code is accepted.
     */
    private String RECEIVE_CODE = null;// 接受验证码

    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this call must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        editUserName = (EditText) findViewById(R.id.editUserName);
        editUserPass = (EditText) findViewById(R.id.editUserPass);
        editTueName = (EditText) findViewById(R.id.editTueName);
        editMobile = (EditText) findViewById(R.id.editMobile);
        editYZM = (EditText) findViewById(R.id.editYZM);
        editEmail = (EditText) findViewById(R.id.editEmail);
        cbterm = (CheckBox) findViewById(R.id.cbTerm);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (yz()) {// 校验通过
                    // Non-cancelable, so the user cannot submit again while the request is
                    // pending. The callback dismisses it first on every outcome, including parse
                    // failures.
                    final ProgressDialog pd = new ProgressDialog(RegisterActivity.this, 0);
                    pd.setCancelable(false);
                    pd.setMessage("请稍候...");
                    pd.show();
                    // 开始注册
                    Map<String, Object> para = new HashMap<String, Object>();
                    para.put("userName", editUserName.getText().toString().trim());
                    para.put("userPass", editUserPass.getText().toString().trim());
                    para.put("trueName", editTueName.getText().toString().trim());
                    para.put("mobile", editMobile.getText().toString().trim());
                    para.put("yanZhengM", editYZM.getText().toString().trim());
                    para.put("email", editEmail.getText().toString().trim());
                    // DataPort delivers portjson through a Handler created on this (main) thread,
                    // so the callback can show toasts and start activities directly.
                    new DataPort().RequestPara(MyApp.host + ApiUrls.API_REGISTER, para, new DataPort.CallbackDataPort() {
                        @Override
                        public void portjson(Object obj) {
                            pd.dismiss();
                            try {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> json = (Map<String, Object>) obj;
                                // Values arrive as strings because DataPort's parser stringifies
                                // numbers, hence parseInt. On a network failure DataPort
                                // substitutes a reply with Error "1", so the else branch shows its
                                // network message.
                                int Error = Integer.parseInt(json.get("Error").toString());
                                String Message = json.get("Message").toString();
                                // The result is discarded, but a reply without a Data key throws
                                // here and ends in the catch toast.
                                json.get("Data").toString();
                                // For this API, a negative Error marks success and anything else
                                // is a failure whose Message is shown.
                                if (Error < 0) {// 注册成功
                                    ToastShow("注册成功，请登录！");
                                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                    RegisterActivity.this.finish();
                                } else {// 注册错误
                                    ToastShow(Message);
                                }
                            } catch (Exception e) {
                                ToastShow("程序报错啦,请联系管理员看看吧？");
                            }
                        }
                    });
                }
            }
        });
        btnSendCode = (Button) findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });
    }

    /**
     * Rules are checked in a fixed order, and only the first one that fails is toasted. For
     * example, user name "ab" stops at the length check even when other fields are also wrong. The
     * code check compares the trimmed input exactly with RECEIVE_CODE, so it fails until a send
     * has succeeded.
     */
    private boolean yz() {
        boolean rtn = false;
        String userName = editUserName.getText().toString().trim();
        String userPass = editUserPass.getText().toString().trim();
        String userTrueName = editTueName.getText().toString().trim();
        String userPhone = editMobile.getText().toString().trim();
        String yanZhengM = editYZM.getText().toString().trim();
        String userEmail = editEmail.getText().toString().trim();
        if (userName.length() <= 0) {
            ToastShow("用户名不能为空");
        } else if (userName.length() < 3) {
            ToastShow("用户名长度必须为3-15位");
        } else if (Util.CheckChinese(userName)) {
            ToastShow("用户名不能包含中文");
        } else if (userPass.length() <= 0) {
            ToastShow("密码不能为空");
        } else if (userPass.length() < 6) {
            ToastShow("密码长度必须为6-20位");
        } else if (userTrueName.length() <= 0) {
            ToastShow("姓名不能为空");
        } else if (userPhone.length() <= 0) {
            ToastShow("手机不能为空");
        } else if (!Util.CheckPhone(userPhone)) {
            ToastShow("手机格式不正确");
        } else if (yanZhengM.length() <= 0) {
            ToastShow("验证码不能为空");
        } else if (RECEIVE_CODE == null) {
            ToastShow("请获取验证码");
        } else if (!RECEIVE_CODE.equals(yanZhengM)) {
            ToastShow("验证码输入错误");
        } else if (userEmail.length() <= 0) {
            ToastShow("邮箱不能为空");
        } else if (!Util.CheckEmail(userEmail)) {
            ToastShow("邮箱格式不正确");
        } else if (!cbterm.isChecked()) {
            ToastShow("请点击同意并确认用户协议");
        } else {
            rtn = true;
        }
        return rtn;
    }

    private void ToastShow(String chars) {
        Toast.makeText(this, chars, Toast.LENGTH_SHORT).show();
    }

    public void back(View source) {
        finish();
    }

    public void term(View v) {// 协议
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.agreement-site.example/agreement.html");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * A number that fails CheckPhone sends no request and starts no countdown.
     */
    private void sendCode() {
        String userPhone = editMobile.getText().toString().trim();
        if (!Util.CheckPhone(userPhone)) {
            // 手机验证未通过
            ToastShow("请输入手机号码");
        } else {
            // 开始发送验证码
            final ProgressDialog pd = new ProgressDialog(this, 0);
            pd.show();
            pd.setCancelable(false);
            pd.setMessage("正在发送...");
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("to", userPhone);
            new DataPort().RequestPara(MyApp.host + ApiUrls.API_SENDCODE, para, new DataPort.CallbackDataPort() {
                @Override
                public void portjson(Object obj) {
                    pd.dismiss();
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> json = (Map<String, Object>) obj;
                        int Error = Integer.parseInt(json.get("Error").toString());
                        String Message = json.get("Message").toString();
                        String Data = json.get("Data").toString();
                        if (Error < 0) {
                            RECEIVE_CODE = Data;
                            ToastShow("验证码发送成功,请耐心等候...");
                        } else {
                            Util.Alert(RegisterActivity.this, Message);
                        }
                    } catch (Exception e) {
                        Util.Alert(RegisterActivity.this, getResources().getString(R.string.alertERRORMSG));
                    }
                }
            });
            // The countdown starts as soon as the request is issued, whatever the reply turns out
            // to be, and the button stays disabled until it ends.
            SEND_CODE_TIME_NOW = SEND_CODE_TIME;
            btnSendCode.setEnabled(false);// 设置不可点击
            // The task fires at once and then every 1000 ms on the Timer's own thread, so it only
            // posts messages and never touches views. tem runs 60, 59 … 1, each shown as button
            // text, and the tick where tem is 0 ends the countdown: 61 ticks, about 60 seconds.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    // Post-decrement: tem holds the value before the decrement, which is why the
                    // first label shows 60.
                    int tem = SEND_CODE_TIME_NOW--;
                    if (tem <= 0) {
                        handler.sendEmptyMessage(1);
                        cancel();
                    } else {
                        // send Message
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putString("title", String.format("%d秒后重新获取", tem));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there even
     * though the timer thread sends the messages.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Falls back to the text "undefined" if the bundle has no title.
                    btnSendCode.setText(msg.getData().getString("title", "undefined"));
                    break;
                case 1:
                    // Restores the original label and re-enables the button so a new code can be
                    // requested.
                    btnSendCode.setText(R.string.sendcode);
                    btnSendCode.setEnabled(true);// 设置可点击
            }
        }
    };
}
