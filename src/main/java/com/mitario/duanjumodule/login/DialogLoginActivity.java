/*
 * Hosts a full-screen phone-login page. It checks the typed number against a mainland mobile
 * pattern and requires the agreement checkbox before it opens DialogLoginVerifyCode for that
 * number. The flags isAgreementChecked, isValidPhoneNumber and isLoginSuccess are shared by the
 * listeners wired in onCreate, and together they gate the get-code click. When the verify dialog
 * reports success, the page sets isLoginSuccess and hides the keyboard. After a short delay it
 * hands the user info to NewMediaFragment, if an instance is current, and to LoginManager, then
 * closes. The overridden finish() reports a cancel to LoginManager unless isLoginSuccess was set
 * first.
 */
package com.mitario.duanjumodule.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.Map;

public class DialogLoginActivity extends Activity {
    /**
     * Holds this activity; it is the Context used for drawables, strings, toasts, dialogs and the
     * input method service.
     */
    private Context mContext;
    /**
     * Stays empty until a get-code click passes both checks. It then holds the trimmed text of
     * et_phone that is handed to the verify dialog.
     */
    private String mPhoneNumber;
    private Button btnGetCode;
    /**
     * Recomputed on every change to et_phone. The agreement callback also reads it to decide
     * whether to repeat the get-code click on its own.
     */
    private boolean isValidPhoneNumber = false;
    // 协议勾选状态
    private boolean isAgreementChecked = false;
    // 登录状态标记：用于解决登录成功后误触发取消事件的问题
    private boolean isLoginSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The fields are reset here as well as in their initializers, so each creation of the page
        // starts unchecked, not logged in and with no number.
        mContext = this;
        mPhoneNumber = "";
        isAgreementChecked = false;
        isLoginSuccess = false;
        isValidPhoneNumber = false;
        // 1. 去掉标题栏（必须在setContentView之前调用）
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 2. 设置布局
        setContentView(R.layout.dialog_login);
        
        // 3. 配置全屏窗口
        Window window = getWindow();
        // If getWindow() returns null, all window styling is skipped; the view and listener setup
        // below still runs.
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
            // A transparent status bar colour only takes effect because
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added just above.
            window.setStatusBarColor(Color.TRANSPARENT);
            // 刘海屏适配 - Android 9+ (API 28+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // SHORT_EDGES lets the layout extend into a display cutout on the short edges, so
                // content can sit under a notch behind the transparent status bar.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            }

            
            // 方案2：systemUiVisibility控制
            // 内容延伸到状态栏区域，状态栏使用深色图标
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
            
            // Android 11+ (API 30+) 使用新的API隐藏导航栏，但不隐藏状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, content is drawn behind the system bars and the navigation
                // bar is hidden. A swipe shows it for a while, and the status bar stays visible.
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


        // 初始化事件
        ImageView btnClose = findViewById(R.id.btn_close);
        // Focus is cleared and the keyboard hidden before closing, and finish runs 50 ms later.
        // Because isLoginSuccess is still false at that point, the overridden finish() reports a
        // login cancel.
        btnClose.setOnClickListener(v -> {
            // 先清除所有输入框的焦点，确保键盘完全关闭
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
            // 强制隐藏键盘（双重保险）
            hideKeyboard();
            // 延迟关闭，确保键盘动画完成
            new Handler().postDelayed(() -> finish(), 50);
        });

        // 初始化协议勾选
        initAgreement();
        // 初始化获取验证码事件
        btnGetCode = findViewById(R.id.btn_get_code);
        EditText etPhone = findViewById(R.id.et_phone);
        
        // 监听输入框内容变化
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要处理
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要处理
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed before matching. The pattern needs exactly 11 digits,
                // starting with 1 and with a second digit from 3 to 9. So "13812345678" enables
                // the button, while "12812345678" or a 10-digit entry disables it.
                String phoneNumber = s.toString().trim();
                
                // 判断是否有效的手机号（中国大陆手机号规则：1开头，11位数字）
                isValidPhoneNumber = phoneNumber.matches("^1[3-9]\\d{9}$");
                
                // 更新按钮状态
                if (isValidPhoneNumber) {
                    // 有效手机号：按钮置为不透明，背景改变
                    btnGetCode.setAlpha(1.0f);
                    // The enabled state, alpha and background switch together, so the button looks
                    // active only while taps on it are accepted.
                    btnGetCode.setEnabled(true);
                    btnGetCode.setBackground(mContext.getDrawable(R.drawable.dialog_login_btn_get_code_enable_bg));
                } else {
                    // 无效手机号：按钮置为半透明，背景恢复
                    btnGetCode.setAlpha(0.5f);
                    btnGetCode.setEnabled(false);
                    btnGetCode.setBackground(mContext.getDrawable(R.drawable.dialog_login_btn_get_code_disable_bg));
                }
            }
        });
        
        // 获取验证码按钮事件
        btnGetCode.setOnClickListener(v -> {
            // 先检查协议是否勾选
            if (!isAgreementChecked) {
                // Without agreement, the click ends here and shows DialogAgreement; the phone
                // check below is not reached on this click.
                UIUtils.showToast(mContext, "请先同意《隐私协议》和《隐私协议》");

                DialogAgreement dialogAgreement = new DialogAgreement(mContext);
                // Accepting in DialogAgreement sets the flag and the checkbox icon directly, with
                // the same result as tapping the checkbox. If the number is already valid, the
                // button is clicked again after 100 ms, so the code request goes on without a
                // second tap.
                dialogAgreement.setOnAgreementListener(() -> {
                    // 协议勾选后的回调
                    isAgreementChecked = true;
                    ImageView ivAgreementCheck = findViewById(R.id.iv_agreement_check);
                    ivAgreementCheck.setImageResource(R.drawable.pay_ic_selected);
                    // 自动调用重新获取验证码
                    if(isValidPhoneNumber){
                        new Handler().postDelayed(() -> {
                            // 调用重新获取验证码点击方法
                            btnGetCode.performClick();
                        }, 100);
                    }
                });
                dialogAgreement.show();
                return;
            }
            
            // This check runs only after the agreement check has passed.
            if (!isValidPhoneNumber) {
                UIUtils.showToast(mContext, "请输入有效的手机号");
                return;
            }

            // The number is read from the field again at click time and stored, so the verify
            // dialog and its SMS request get this exact trimmed value.
            mPhoneNumber = etPhone.getText().toString().trim();
            // 弹出验证码对话框
            DialogLoginVerifyCode dialogLoginVerifyCode = new DialogLoginVerifyCode(mContext, mPhoneNumber);
            //设置登录监听
            dialogLoginVerifyCode.setLoginResultListener(new LoginResultListener() {
                @Override
                public void onLoginSuccess(Map<String, Object> userInfo) {
                    // 标记登录成功，避免后续误触发取消事件
                    isLoginSuccess = true;
                    Log.d("DialogLogin", "登录成功，关闭登录对话框");
                    // 清除输入框焦点，关闭键盘
                    EditText etPhone = findViewById(R.id.et_phone);
                    etPhone.clearFocus();
                    // 禁用输入框，防止在 finish 过程中重新获得焦点
                    etPhone.setEnabled(false);

                    // 清除所有焦点，防止系统尝试恢复输入框焦点
                    View logoView = findViewById(R.id.logo);
                    if (logoView != null) {
                        // Focus moves to the logo view, if it exists, so the phone field is no
                        // longer the focused view when the keyboard is hidden.
                        logoView.requestFocus();
                    }
                    hideKeyboard();
                    
                    // 延迟关闭页面，确保键盘动画完成，避免在关闭过程中重新获得焦点
                    new Handler().postDelayed(() -> {
                        //通知页面登录成功
                        if(NewMediaFragment.getCurrentInstance() != null){
                            // NewMediaFragment is notified only when a current instance exists.
                            // LoginManager.callbackH5 is called with the same user info in both
                            // cases.
                            NewMediaFragment.getCurrentInstance().callbackWeb(0, "myVideo", "phoneLogin", userInfo, "success");
                        }
                        //通知H5登录状态
                        LoginManager.getInstance(DialogLoginActivity.this).callbackH5(userInfo);

                        finish();
                        // 再次强制隐藏键盘
                        hideKeyboard();
                        // 关闭登录对话框
                        DialogLoginActivity.this.finish();
                    }, 150);
                }
                @Override
                public void onLoginFailed(String error) {
                    Log.d("DialogLogin", "登录失败: " + error);
                }
            });
            dialogLoginVerifyCode.show();
        });
    }

    /**
     * 初始化协议勾选
     */
    private void initAgreement() {
        // Wires the checkbox toggle and the two agreement links. It must run after setContentView,
        // because it looks up views inflated from dialog_login.
        ImageView ivAgreementCheck = findViewById(R.id.iv_agreement_check);
        TextView tvUserAgreement = findViewById(R.id.tv_user_agreement);
        TextView tvMemberAgreement = findViewById(R.id.tv_member_agreement);
        
        // 勾选框点击事件
        ivAgreementCheck.setOnClickListener(v -> {
            // Each tap flips the flag, so a second tap withdraws agreement and the next get-code
            // click shows DialogAgreement again.
            isAgreementChecked = !isAgreementChecked;
            if (isAgreementChecked) {
                ivAgreementCheck.setImageResource(R.drawable.pay_ic_selected);
            } else {
                ivAgreementCheck.setImageResource(R.drawable.pay_ic_unselected);
            }
        });
        
        // 用户协议点击事件
        tvUserAgreement.setOnClickListener(v -> {
            String title = mContext.getString(R.string.user_agreement);
            String url = mContext.getString(R.string.user_agreement_url);
            
            // 打开网页
            try {
                // Opens WebViewActivity with the "url" and "title" extras read from string
                // resources. If it fails to start, the error is logged and a centred toast is
                // shown instead.
                android.content.Intent intent = new android.content.Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                mContext.startActivity(intent);
            } catch (Exception e) {
                android.util.Log.e("PayDialog", "打开用户协议失败", e);
                UIUtils.showToastCenter(mContext, "打开用户协议失败");
            }
        });
        
        // 隐私政策点击事件
        tvMemberAgreement.setOnClickListener(v -> {
            // Works like the user-agreement link but with the privacy-policy title and URL; a
            // failure to start gives the same log tag and toast text.
            String title = mContext.getString(R.string.privacy_policy);
            String url = mContext.getString(R.string.privacy_policy_url);
            
            // 打开网页
            try {
                android.content.Intent intent = new android.content.Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                mContext.startActivity(intent);
            } catch (Exception e) {
                android.util.Log.e("PayDialog", "打开用户协议失败", e);
                UIUtils.showToastCenter(mContext, "打开用户协议失败");
            }
        });
    }
    
    
    /**
     * 监听返回键，确保返回键关闭页面时也会回调
     */
    @Override
    public void onBackPressed() {
        // Reports a cancel to LoginManager before the default back handling closes the page.
        Log.i("DialogLogin", "onBackPressed 用户按返回键退出登录");
        // 用户按返回键，通知取消
        LoginManager.getInstance(this).notifyLoginCancel();
        super.onBackPressed();
    }
    
    /**
     * 页面关闭时，如果是用户主动关闭（未成功登录），通知取消回调
     */
    @Override
    public void finish() {
        // The close button and the success path both end up here. The cancel notice is skipped
        // only when isLoginSuccess is already true.
        Log.i("DialogLogin", "finish 关闭登录对话框");
        // 如果登录未成功（用户主动取消），通知取消回调
        if (!isLoginSuccess) {
            LoginManager.getInstance(this).notifyLoginCancel();
        }
        super.finish();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Hides the keyboard through the decor view's window token, so it works whichever view
        // held focus. It does nothing when there is no window.
        Window window = getWindow();
        if (window != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // 使用窗口的 decorView 来确保能正确关闭键盘
            // flags: 0 表示不强制，让系统决定是否真正关闭键盘
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }
    }
}
