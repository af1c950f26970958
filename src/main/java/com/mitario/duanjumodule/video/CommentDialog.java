/*
 * Shows a bottom-anchored dialog for writing a comment on a video. It opens with the soft keyboard
 * and closes itself once the keyboard is hidden. onCreate sets up the window and adds a
 * global-layout listener that measures the keyboard height. It also wires a 25-character text
 * watcher and a send button. Sending goes through commentSubmit, which starts login for guests and
 * otherwise passes the text and video title to the current NewMediaFragment's web callback.
 * dismiss clears the LoginManager listener before closing.
 */
package com.mitario.duanjumodule.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.login.LoginManager;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class CommentDialog extends Dialog {
    private final Context mContext;
    /**
     * Taken from NewMediaFragment.getCurrentInstance() when the dialog is built and may be null,
     * so every use below checks it first.
     */
    private final NewMediaFragment fragment;
    private final NewVideoInfo mVideoInfo;
    private EditText commentInput;
    private Button submitButton;
    private TextView textCount;
    
    public CommentDialog(@NonNull Context context, NewVideoInfo newVideoInfo) {
        super(context, R.style.CommentDialog);
        mContext = context;
        fragment = NewMediaFragment.getCurrentInstance();
        mVideoInfo = newVideoInfo;
    }

    /**
     * Set when the layout listener first sees the keyboard open. The dialog is dismissed only on a
     * true-to-false change, so a layout pass before the keyboard ever appears does not close it.
     */
    private boolean isKeyboardShowing = false;
    /**
     * While true, the layout listener returns at once, so the keyboard hiding behind the login
     * screen does not dismiss the dialog.
     */
    private boolean isShowingLoginDialog = false;  // 标志位，表示是否正在显示登录界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment);
        Log.d("CommentDialog", "onCreate 打开评论弹窗");

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // ALWAYS_VISIBLE opens the keyboard together with the dialog. ADJUST_RESIZE lets the
            // visible display frame shrink, which the keyboard-height check below relies on.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            View decorView = window.getDecorView();
            final View contentView = decorView.findViewById(android.R.id.content);
            // 监听布局变化来判断键盘是否显示
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (isShowingLoginDialog) {
                    return;
                }
                android.graphics.Rect r = new android.graphics.Rect();
                // The visible frame's bottom edge sits at the top of the keyboard when it is
                // shown.
                decorView.getRootView().getWindowVisibleDisplayFrame(r);
                int screenHeight = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
                    metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    Rect bounds = metrics.getBounds();
                    screenHeight = bounds.height();
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    window.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    screenHeight = dm.heightPixels;
                }
                // Example: screenHeight 2400 and r.bottom 1500 give keypadHeight 900, above the
                // threshold 360, so the keyboard counts as shown. r.bottom 2300 gives 100, so it
                // counts as hidden.
                int keypadHeight = screenHeight - r.bottom;
                
                Log.d("CommentDialog", "屏幕高度: " + screenHeight + " 可见区域底部: " + r.bottom + " 键盘高度: " + keypadHeight + " isKeyboardShowing: " + isKeyboardShowing);
                
                // Gaps under 15% of the screen height are treated as no keyboard.
                if (keypadHeight > screenHeight * 0.15) {
                    Log.d("CommentDialog", "键盘显示-1 isKeyboardShowing: " + isKeyboardShowing);
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                        Log.d("CommentDialog", "键盘显示-2");
                    }
                    return;
                }
                Log.d("CommentDialog", "键盘隐藏-1 isKeyboardShowing: " + isKeyboardShowing);
                // 键盘被隐藏
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                    Log.d("CommentDialog", "键盘隐藏-2");
                    // Hiding the keyboard closes the whole dialog, so closing the keyboard also
                    // ends commenting.
                    dismiss();
                }
            });

        }

        commentInput = findViewById(R.id.commentInput);
        submitButton = findViewById(R.id.submitButton);
        textCount = findViewById(R.id.textCount);

        // 初始状态设置
        submitButton.setEnabled(false);
        // Send starts disabled and half transparent; the text watcher switches both as text is
        // typed.
        submitButton.setAlpha(0.5f);
        
        // 设置输入框监听
        commentInputFocus();

        // 设置发送按钮点击事件
        submitButton.setOnClickListener(v -> {
            // Text that trims to empty does nothing here.
            String commentText = commentInput.getText().toString().trim();
            if (!TextUtils.isEmpty(commentText)) {
                // commentSubmit returns false for guests, so the dialog stays open while login
                // runs.
                if (commentSubmit(commentText)) {
                    // 提示评论成功
                    UIUtils.showToast(mContext,"评论成功");

                    // 隐藏键盘
                    UIUtils.hideKeyboard(getContext(), getCurrentFocus());
                    dismiss();
                }
            }
        });
    }

    private void commentInputFocus() {
        // 设置输入框监听
        commentInput.requestFocus();
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses trimmed text, so whitespace alone keeps Send disabled.
                boolean isNotEmpty = !TextUtils.isEmpty(s.toString().trim());
                submitButton.setEnabled(isNotEmpty);
                submitButton.setAlpha(isNotEmpty ? 1.0f : 0.5f);
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // 限制25个字符
                if (s.toString().length() > 25) {
                    // The delete re-enters this watcher, which then sees 25 characters and stops.
                    // Example: pasting 30 characters drops characters 26 to 30 and the counter
                    // shows 0.
                    s.delete(25, s.toString().length());
                }
                // 更新剩余可输入字符数
                int remaining = 25 - s.length();
                textCount.setText(String.valueOf(remaining));
            }
        });
    }
    
    /**
     * 评论提交
     * @param comment 评论内容
     * @return true:已提交评论 false:需要登录
     */
    private boolean commentSubmit(String comment) {
        // A guest user is sent to login, and nothing is submitted.
        if (UserManager.getInstance(mContext).getUserInfo().isGuest()) {
            isShowingLoginDialog = true;
            if (fragment != null) {
                fragment.pausePlay();
            }
            // 未登录，跳转登录页面
            LoginManager loginManager = LoginManager.getInstance((Activity) mContext);
            loginManager.setLoginResultListener(new LoginManager.LoginResultListener() {
                @Override
                public void onLoginSuccess(Map<String, Object> userData) {
                    Log.i("CommentDialog", "登录成功，用户数据: " + userData);
                    isShowingLoginDialog = true;
                    // Waits 600 ms after login, and forceFocusAndShowKeyboard adds another 300 ms.
                    // isShowingLoginDialog stays true on this path, so the layout listener keeps
                    // skipping keyboard changes.
                    new Handler().postDelayed(() -> {
                        forceFocusAndShowKeyboard();
                    }, 600);
                }

                @Override
                public void onLoginCancel() {
                    Log.i("CommentDialog", "登录取消");
                    isShowingLoginDialog = true;
                    new Handler().postDelayed(() -> {
                        // After 600 ms the flag is cleared, so hiding the keyboard dismisses the
                        // dialog again, and then the keyboard is reshown.
                        isShowingLoginDialog = false;
                        forceFocusAndShowKeyboard();
                    }, 600);
                }
            });
            // Uses 1 when there is no fragment; LoginManager decides what the value means.
            loginManager.openLogin(fragment != null ? fragment.getOpenOnekeyLogin() : 1);
            return false;
        }
        Log.d("CommentDialog", "commentSubmit 发表评论: " + comment);
        // The payload sent to the web side holds the keys comment and videoTitle.
        Map<String, Object> map = new HashMap<>();
        map.put("comment", comment);
        map.put("videoTitle", mVideoInfo.getTitle());
        // 回调给网页端
        if (fragment != null) {
            fragment.callbackWeb(0, "myVideo", "comment", map, "");
        }
        Log.d("CommentDialog", "commentSubmit backData:" + map);
        return true;
    }

    /**
     * 强制获取焦点并显示键盘
     */
    private void forceFocusAndShowKeyboard() {
        // Refocuses after 300 ms and does nothing if the dialog was closed in the meantime.
        new Handler().postDelayed(() -> {
            if (isShowing()) {
                commentInput.requestFocus();
                // 显示键盘
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
                }
                
                // 重新设置软键盘模式
                Window window = getWindow();
                if (window != null) {
                    // Reapplies the soft-input mode set in onCreate after the login screen has
                    // been shown.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | 
                                           WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeCommentDialog so the keyboard is hidden before dismissal.
        closeCommentDialog();
    }

    @Override
    public void dismiss() {
        Log.i("CommentDialog", "dismiss 关闭评论弹窗");
        // Clears the login listener so login results arriving after close do not act on this
        // dialog.
        LoginManager.getInstance((Activity) mContext).clearLoginListener();
        super.dismiss();
    }

    public void closeCommentDialog() {
        // The isShowing guard makes repeated calls harmless.
        if (isShowing()) {
            // 隐藏键盘
            UIUtils.hideKeyboard(getContext(), getCurrentFocus());
            dismiss();
        }
    }

}
