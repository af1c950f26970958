/*
 * Runs a full-screen phone login dialog. Each edit of the phone field revalidates the number and
 * enables or disables the get-code button. A click first requires the agreement checkbox: if it is
 * unticked, DialogAgreement opens, and accepting ticks the box and re-clicks after 100 ms when the
 * number is valid. With both checks passed, DialogLoginVerifyCode opens. On success it hides the
 * keyboard, notifies NewMediaFragment and LoginManager with the result map after 150 ms, and
 * dismisses. The flags isAgreementChecked and isValidPhoneNumber are shared by these listeners.
 */
package com.mitario.duanjumodule.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.Map;

public class DialogLogin extends Dialog {
    private Context mContext;
    /**
     * Assigned only when the verify-code dialog is opened, from the trimmed field text.
     */
    private String mPhoneNumber;
    private boolean isAgreementChecked;
    /**
     * Changed only by the text watcher, so a click before any typing is rejected even if the
     * layout shows the button enabled.
     */
    private boolean isValidPhoneNumber = false;
    private Button btnGetCode;

    private TextView tvCurrentPhone;
    private TextView btnSwitchLogin;
    private Button btnOnekeyLogin;

    public DialogLogin(Context context) {
        // FullScreenDialog style; the window is also sized to MATCH_PARENT in onCreate.
        super(context, R.style.FullScreenDialog);
        this.mContext = context;
        mPhoneNumber = "";
        isAgreementChecked = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 移除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);

        // 设置沉浸式全屏
        Window window = getWindow();
        if (window != null) {
            // 设置全屏
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 显示状态栏并设为透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

            // 针对刘海屏的设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Display-cutout modes exist from API 28; SHORT_EDGES lets content extend into the
                // cutout area.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }

            // 状态栏与导航栏的显示模式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and up, content is drawn behind the system bars and the navigation bar
                // is hidden until a swipe. Older versions get only the layout flags, so their
                // navigation bar stays visible.
                window.setDecorFitsSystemWindows(false);
                window.getInsetsController().hide(WindowInsets.Type.navigationBars());
                window.getInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }

        // 关闭按钮
        ImageView btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> dismiss());

        // 初始化协议
        initAgreement();

        // 获取验证码按钮
        btnGetCode = findViewById(R.id.btn_get_code);
        EditText etPhone = findViewById(R.id.et_phone);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 只做占位，不处理
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 只做占位，不处理
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces around the number are ignored, and the second digit must be 3 to 9. For
                // example, "13812345678" passes, while "12812345678" and the 10-digit "1381234567"
                // fail.
                String phone = s.toString().trim();
                // 验证手机号：11位且以1开头
                isValidPhoneNumber = phone.matches("^1[3-9]\\d{9}$");

                if (isValidPhoneNumber) {
                    btnGetCode.setAlpha(1.0f); // 完全不透明
                    btnGetCode.setEnabled(true);
                    btnGetCode.setBackground(getContext().getDrawable(R.drawable.dialog_login_btn_get_code_enable_bg));
                } else {
                    btnGetCode.setAlpha(0.5f); // 半透明
                    btnGetCode.setEnabled(false);
                    btnGetCode.setBackground(getContext().getDrawable(R.drawable.dialog_login_btn_get_code_disable_bg));
                }
            }
        });

        // The checks run in a fixed order, agreement first and then phone number, so an unticked
        // box opens DialogAgreement even for an invalid number.
        btnGetCode.setOnClickListener(v -> {
            // 验证用户协议
            if (!isAgreementChecked) {
                UIUtils.showToast(mContext, "请先同意《用户协议》和《隐私协议》");
                DialogAgreement dialogAgreement = new DialogAgreement(mContext);
                dialogAgreement.setOnAgreementListener(() -> {
                    isAgreementChecked = true;
                    // 显示勾选状态
                    ImageView ivAgreementCheck = findViewById(R.id.iv_agreement_check);
                    ivAgreementCheck.setImageResource(R.drawable.pay_ic_selected);

                    //协议弹框确认后模拟点击手机登录，为了验证手机号通过后不用再点登录
                    if(isValidPhoneNumber){
                        // DialogAgreement calls the listener before its own dismiss, so posting
                        // the re-click defers it until that dialog has closed. The re-click then
                        // passes the agreement check.
                        new Handler().postDelayed(() -> btnGetCode.performClick(), 100);
                    }
                });
                dialogAgreement.show();
                return;
            }

            // 验证手机号
            if (!isValidPhoneNumber) {
                UIUtils.showToast(mContext, "请输入有效的手机号");
                return;
            }
            // Re-read from the field at click time, so this is the trimmed text the watcher last
            // validated.
            mPhoneNumber = etPhone.getText().toString().trim();

            // 打开验证码弹窗
            DialogLoginVerifyCode dialogLoginVerifyCode = new DialogLoginVerifyCode(mContext, mPhoneNumber);

            // 设置登录结果监听器
            dialogLoginVerifyCode.setLoginResultListener(new LoginResultListener() {
                @Override
                public void onLoginSuccess(Map<String,Object> map) {
                    Log.d("DialogLogin", "登录成功，关闭登录对话框");

                    // 1. 先清除EditText的焦点
                    EditText phoneInput = findViewById(R.id.et_phone);
                    // Clearing focus and disabling the field keeps it from raising the keyboard
                    // again while the dialog closes.
                    phoneInput.clearFocus();
                    phoneInput.setEnabled(false);

                    // 2. 转移焦点到其他控件（如logo）
                    View logoLayout = findViewById(R.id.logo);
                    if (logoLayout != null) {
                        logoLayout.requestFocus();
                    }

                    // 3. 立即隐藏键盘
                    hideKeyboard();

                    // 4. 延迟关闭对话框（确保键盘隐藏完成）
                    new Handler().postDelayed(() -> {
                        // The fragment is notified only if an instance exists. The cast requires
                        // this dialog to have been built with an Activity context, or it throws
                        // ClassCastException.
                        if(NewMediaFragment.getCurrentInstance() != null) {
                            NewMediaFragment.getCurrentInstance().callbackWeb(0, "myVideo", "phoneLogin", map, "success");
                        }
                        LoginManager.getInstance((Activity) mContext).callbackH5(map);
                        // The overridden dismiss already hides the keyboard before closing.
                        dismiss();
                        //再删除键盘
                        hideKeyboard();
                        dismiss();
                    }, 150);
                }

                @Override
                public void onLoginFailed(String errorMessage) {
                    // A failure is only logged, and this dialog stays open.
                    Log.d("DialogLogin", "登录失败: " + errorMessage);
                }
            });
            dialogLoginVerifyCode.show();
        });
    }

    /**
     * Builds {code 0, func "phoneLogin", data map, msg "success"} and sends it to
     * SJActivity.callBack under "openLogin".
     */
    private void callbackH5(Map<String,Object> map){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code",0);
        jsonObject.put("func","phoneLogin");
        jsonObject.put("data",map);
        jsonObject.put("msg","success");
        SJActivity.callBack("openLogin",jsonObject);
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden first, while the window is still showing, so every close path,
        // including the close button, clears it.
        hideKeyboard();
        super.dismiss();
    }

    // 强制隐藏键盘
    private void hideKeyboard() {
        Window window = getWindow();
        if (window != null) {
            // 通过InputMethodManager隐藏
            InputMethodManager imm = (InputMethodManager)
                    mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's window token, so the keyboard is hidden whichever field holds
            // focus.
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }
    }

    private void initAgreement(){
        ImageView ivAgreementCheck = findViewById(R.id.iv_agreement_check);
        TextView tvUserAgreement = findViewById(R.id.tv_user_agreement);
        TextView tvMemberAgreement = findViewById(R.id.tv_member_agreement);

        ivAgreementCheck.setOnClickListener(v -> {
            // Each tap flips the flag and its icon. Accepting DialogAgreement sets it to true as
            // well.
            isAgreementChecked = !isAgreementChecked;
            ivAgreementCheck.setImageResource(isAgreementChecked ? R.drawable.pay_ic_selected : R.drawable.pay_ic_unselected);
        });

        tvUserAgreement.setOnClickListener(v -> {
            String title = mContext.getString(R.string.user_agreement);
            String url = mContext.getString(R.string.user_agreement_url);
            try {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url",url);
                intent.putExtra("title",title);
                mContext.startActivity(intent);
            } catch (Exception e){
                Log.e("PayDialog","打开用户协议失败",e);
                UIUtils.showToastCenter(mContext,"打开用户协议失败");
            }
        });

        tvMemberAgreement.setOnClickListener(v -> {
            // This link opens the user_vip title and URL, not the privacy policy that
            // DialogAgreement opens.
            String title = mContext.getString(R.string.user_vip);
            String url = mContext.getString(R.string.user_vip_url);
            try {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url",url);
                intent.putExtra("title",title);
                mContext.startActivity(intent);
            } catch (Exception e){
                Log.e("PayDialog","打开用户协议失败",e);
                UIUtils.showToastCenter(mContext,"打开用户协议失败");
            }
        });
    }
}
