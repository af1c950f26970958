/*
 * Shows a full-screen dialog where the SMS code for a given phone number is typed into four boxes
 * and sent to the server to log in. onCreate styles the window and wires the boxes and buttons,
 * then asks web/user/sendSms for a code at once. A reply whose code is 0 starts a 60-second
 * countdown that disables the resend link. The boxes move forward on typing and back on delete,
 * and the confirm button is enabled only when all four hold text. Confirming posts the phone and
 * code to web/user/phoneLogin. On code 0, the data object is copied into a map, passed to the
 * listener set through setLoginResultListener, and the dialog is dismissed; any other code shows
 * the server's msg.
 */
package com.mitario.duanjumodule.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLoginVerifyCode extends Dialog {
    private final Context mContext;
    private final String phoneNumber;
    /**
     * Holds the four boxes in on-screen order. Index i is used to move focus to i+1 when typing
     * and to i-1 when deleting.
     */
    private EditText[] codeEditTexts;
    private Button btnConfirm;
    private TextView btnResend;
    /**
     * Can stay null; toLogin checks it before calling. It must be set before a login succeeds in
     * order to receive the user info.
     */
    private LoginResultListener loginResultListener;

    public DialogLoginVerifyCode(Context context, String phoneNumber) {
        // The FullScreenDialog style comes from resources; onCreate adjusts the window further.
        super(context, R.style.FullScreenDialog);
        this.mContext = context;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 1. 去掉标题栏（必须在setContentView之前调用）
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 2. 设置布局
        setContentView(R.layout.dialog_login_verify_code);

        // 3. 配置全屏窗口
        Window window = getWindow();
        // Uses the same window setup as the login page, except that
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is not set before the version branch.
        if (window != null) {
            // 设置窗口背景透明（确保状态栏透明效果生效）
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            // 设置窗口为全屏
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 方案1：Flag控制
            // 移除 FLAG_FULLSCREEN，保留状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 添加 FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS 以便设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // 刘海屏适配 - Android 9+ (API 28+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ (API 30+) 使用新的API隐藏导航栏，但不隐藏状态栏
                window.setDecorFitsSystemWindows(false);
                window.getInsetsController().hide(android.view.WindowInsets.Type.navigationBars());
                window.getInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            } else {
                // 低版本使用 SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 让内容延伸到状态栏区域
                window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
        }

        // The array must be filled before initCodeInput runs, because its listeners and its
        // delayed focus index into it.
        codeEditTexts = new EditText[4];
        codeEditTexts[0] = findViewById(R.id.et_code_1);
        codeEditTexts[1] = findViewById(R.id.et_code_2);
        codeEditTexts[2] = findViewById(R.id.et_code_3);
        codeEditTexts[3] = findViewById(R.id.et_code_4);

        //返回按钮事件
        ImageView btnBack = findViewById(R.id.btn_back);
        // Back only dismisses this dialog. The login page underneath stays open with
        // isLoginSuccess still false.
        btnBack.setOnClickListener(v -> {
            dismiss();
        });
        TextView tvPhone = findViewById(R.id.tv_hint_right);
        // Shows the number with a +86 prefix, in the form produced by UIUtils.formatPhoneNumber.
        tvPhone.setText("+86 "+UIUtils.formatPhoneNumber(phoneNumber));
        initCodeInput();

        //确定按钮事件
        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> {
            toLogin();
        });

        //重新获取验证码按钮事件
        btnResend = findViewById(R.id.btn_resend);
        // The success toast appears before the request is sent, whatever the server replies; the
        // countdown starts only when the reply's code is 0.
        btnResend.setOnClickListener(v -> {
            //请求服务器重新获取验证码
            UIUtils.showToast(mContext, "验证码发送成功");
            getSmsFromServer();
        });
        //获取验证码
        getSmsFromServer();
    }

    /**
     * 获取验证码
     */
    private void getSmsFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("phone", this.phoneNumber);
        // Sends the number as the "phone" parameter via AppServer.get. The reply's integer "code"
        // decides the outcome, with 0 meaning sent; a reply without "code" ends in the
        // JSONException log.
        AppServer.get("web/user/sendSms", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("DialogLoginVerifyCode", "重新发送验证码成功: " + response);
                //开启60秒倒计时，结束后恢复按钮状态
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        // This also runs after the automatic request in onCreate, so resend is
                        // disabled until that first countdown ends.
                        startResendCountdown();
                    } else {
                        Log.e("DialogLoginVerifyCode", "重新发送验证码失败: " + response);
                    }
                } catch (JSONException e) {
                    Log.e("DialogLoginVerifyCode", "解析验证码返回数据失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("DialogLoginVerifyCode", "重新发送验证码失败: " + error);
            }
        });
    }

    /**
     * 初始化验证码输入框：自动跳格、回退删除
     */
    private void initCodeInput() {
        // 设置窗口软键盘模式：显示软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        // 自动获取第一个输入框焦点并弹出软键盘
        new Handler().postDelayed(() -> {
            // Runs 200 ms later, after layout, to focus box 0 and force the keyboard up;
            // SOFT_INPUT_STATE_VISIBLE set just above also asks for the keyboard.
            if (codeEditTexts[0] != null) {
                codeEditTexts[0].requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(codeEditTexts[0], InputMethodManager.SHOW_FORCED);
            }
        }, 200); // 延迟弹出，等待布局完成

        // Each box gets its own TextWatcher and key listener. currentIndex is a final copy of i,
        // so each listener keeps its own box index.
        for (int i = 0; i < codeEditTexts.length; i++) {
            final int currentIndex = i;
            //输入监听
            codeEditTexts[i].addTextChangedListener(new TextWatcher() {
                // A new watcher is created for each box, so beforeText and isDeleting are tracked
                // per box.
                private String beforeText = "";
                private boolean isDeleting = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // A snapshot of the text before the change. afterTextChanged uses it to step
                    // back only when a box goes from filled to empty.
                    beforeText = s.toString();
                }

                // count < before means characters were removed. For example, deleting a single
                // digit gives before=1 and count=0. Typing into an empty box (before=0, count=1,
                // length 1) advances focus, and the confirm button is re-checked after every
                // change.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 判断是否是在删除操作
                    isDeleting = count < before;
                    // 输入时自动下一个
                    if (s.length() == 1 && !isDeleting) {
                        // Moves focus to box currentIndex+1 whether or not that box is empty; from
                        // the last box, focus stays where it is.
                        moveToNextEmptyBox(currentIndex);
                    }
                    //设置按钮状态
                    updateConfirmButtonState();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //删除事件：如果删除一个字符，焦点移动到上一个输入框
                    if (isDeleting && s.length() == 0 && !beforeText.isEmpty()) {
                        // 只有从有内容变为空时才移动焦点
                        if (currentIndex > 0 && codeEditTexts[currentIndex - 1].length() > 0) {
                            // Focus goes back only if the previous box has content, and the cursor
                            // is placed after its character.
                            codeEditTexts[currentIndex - 1].requestFocus();
                            codeEditTexts[currentIndex - 1].setSelection(codeEditTexts[currentIndex - 1].length());
                        }
                    }
                }
            });

            // Adds handling for a delete key pressed on an already empty box, which the
            // TextWatcher never sees because the text does not change.
            setOnKeyBackspace(codeEditTexts[i], currentIndex);
        }
    }

    /**
     * 移动到第一个空输入框
     */
    private void moveToFirstEmptyBox() {
        // Scans left to right and focuses the first box with no text; if all boxes are filled,
        // focus is unchanged.
        for (EditText codeEditText : codeEditTexts) {
            if (codeEditText.length() == 0) {
                codeEditText.requestFocus();
                return;
            }
        }
    }


    /**
     * 移动到下一个空输入框
     *
     * @param currentIndex 当前输入框索引
     */
    private void moveToNextEmptyBox(int currentIndex) {
        // Only indices 0 to 2 advance, since index 3 is the last box.
        if (currentIndex < codeEditTexts.length - 1) {
            codeEditTexts[currentIndex + 1].requestFocus();
        }
    }

    /**
     * 设置回退键监听
     *
     * @param et    输入框
     * @param index 输入框索引
     */
    private void setOnKeyBackspace(EditText et, int index) {
        et.setOnKeyListener((v, keyCode, event) -> {
            // When DEL is pressed on an empty box with index above 0, focus moves back, the
            // previous box is cleared, and returning true consumes the key. With one character
            // present, returning false lets the box delete it, and the TextWatcher then handles
            // the change.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (codeEditTexts[index].length() == 0 && index > 0) {
                        codeEditTexts[index - 1].requestFocus();
                        // 清空
                        codeEditTexts[index - 1].getText().clear();
                        return true;

                } else if (codeEditTexts[index].length() == 1) {
                    // 让输入框自己清空
                    return false;
                }
            }
            return false;
        });
    }

    /**
     * 更新确认按钮状态
     */
    private void updateConfirmButtonState() {
        // Full means every box has at least one character. For example, boxes holding 1, 2, empty,
        // 4 leave the button disabled.
        boolean isFull = true;
        for (EditText editText : codeEditTexts) {
            if (editText.getText().length() == 0) {
                isFull = false;
                break;
            }
        }
        if (isFull) {
            //更改提交按钮背景
            btnConfirm.setBackground(mContext.getDrawable(R.drawable.dialog_login_btn_get_code_enable_bg));
            btnConfirm.setEnabled(true);
        } else {
            btnConfirm.setBackground(mContext.getDrawable(R.drawable.dialog_login_btn_get_code_disable_bg));
            btnConfirm.setEnabled(false);
        }
    }

    /**
     * 获取验证码
     *
     * @return 验证码
     */
    private String getVerificationCode() {
        // Joins the box texts in order, so boxes holding 1, 2, 3, 4 give "1234"; empty boxes
        // contribute nothing.
        StringBuilder code = new StringBuilder();
        for (EditText editText : codeEditTexts) {
            code.append(editText.getText());
        }
        return code.toString();
    }

    /**
     * 开启60秒倒计时
     */
    private void startResendCountdown() {
        // Disables resend and dims its text until onFinish restores the label, the enabled state
        // and the colour.
        btnResend.setEnabled(false);
        btnResend.setTextColor(Color.parseColor("#80000000"));
        //60秒倒计时
        CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnResend.setText("重新获取（" + millisUntilFinished / 1000 + "）");
            }

            @Override
            public void onFinish() {
                btnResend.setText("重新获取");
                btnResend.setEnabled(true);
                btnResend.setTextColor(Color.parseColor("#FF000000"));
            }
        }.start();
    }

    /**
     * 登录请求
     */
    private void toLogin() {
        // 获取四个输入框的值
        String code = getVerificationCode();
        // 验证码验证
        if (code.isEmpty()) {
            UIUtils.showToast(mContext, "请输入验证码");
            return;
        }
        try {
            //1.请求登录获取到用户信息
            // 构建POST请求参数
            JSONObject requestBody = new JSONObject();
            // The JSON body carries the keys "phone" and "code".
            requestBody.put("phone", this.phoneNumber);
            requestBody.put("code", code);
            Log.d("DialogLoginVerifyCode", "toLogin 请求登录, 登录地址：web/user/phoneLogin");
            // 发送POST请求
            AppServer.postJson("web/user/phoneLogin", null, requestBody, new AppServer.RequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.d("DialogLoginVerifyCode", "toLogin 请求登录结果:" + response);
                    try {
                        // 解析返回数据
                        int code = response.getInt("code");
                        if (code == 0) {
                            // 登录成功，解析用户信息
                            Log.d("DialogLoginVerifyCode", "toLogin 登录成功");

                            //更新绑定状态
                            if(NewMediaFragment.getCurrentInstance() != null){
                                // When a current instance exists, its isBindMobile option is set
                                // to 1 before "data" is read.
                                NewMediaFragment.getCurrentInstance().safeUpdateMyOptions("isBindMobile", 1);
                                Log.d("DialogLoginVerifyCode", "更新MYMediaFragment状态: isBindMobile=1");
                            }
                            
                            JSONObject data = response.getJSONObject("data");
                            // 将 JSONObject 转换为 Map<String, Object>
                            Map<String, Object> userInfo = new java.util.HashMap<>();
                            // Copies each top-level field of "data" into the map, so nested
                            // objects stay as JSONObject values. A missing "data" throws
                            // JSONException, which is only logged, and the listener is not called.
                            java.util.Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                userInfo.put(key, data.get(key));
                            }
                            // 通知登录成功
                            if (loginResultListener != null) {
                                loginResultListener.onLoginSuccess(userInfo);
                            }
                            // Dismissed after the listener returns; the listener in
                            // DialogLoginActivity schedules its own close on a delay.
                            DialogLoginVerifyCode.this.dismiss();
                        } else {
                            // 登录失败，显示错误信息
                            String msg = response.getString("msg");
                            UIUtils.showToast(mContext, msg);
                        }
                    } catch (JSONException e) {
                        Log.e("DialogLoginVerifyCode", "解析验证码返回数据失败", e);
                    }
                }

                @Override
                public void onError(String error) {
                    // Network errors are only logged. No toast is shown, and the dialog stays
                    // open.
                    Log.e("DialogLoginVerifyCode", "toLogin 请求登录失败:" + error);
                }
            });
        } catch (Exception e) {
            // Catches failures while building the JSON body or starting the request; they are only
            // logged.
            Log.e("DialogLoginVerifyCode", "toLogin 构建JSON请求参数失败", e);
        }
    }

    /**
     * Replaces any earlier listener. DialogLoginActivity sets it before calling show().
     */
    public void setLoginResultListener(LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
    }
}
