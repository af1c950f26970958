/*
 * Shows a bottom-anchored comment box for one video. Submit stays disabled until the trimmed text
 * is non-empty, and input is cut to 25 characters with a remaining-count label. A layout listener
 * detects whether the soft keyboard is showing and closes the dialog when the keyboard goes from
 * shown to hidden, unless the login flag is set. On submit, guests are sent to LoginManager, whose
 * callbacks refocus the input after a delay. Other users' text goes to the
 * OnCommentActionListener. dismiss always clears LoginManager's listener before closing.
 */
package com.mitario.duanjumodule.recommend;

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
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.Map;

public class VideoCommentDialog extends Dialog {
    private final Context mContext;
    private final NewVideoInfo mVideoInfo;
    private EditText commentInput;
    private Button submitButton;
    private TextView textCount;
    /**
     * Becomes true only after the keyboard is first detected. This lets the dialog close on a
     * shown-to-hidden change without closing at open time, before the keyboard appears.
     */
    private boolean isKeyboardShowing = false; // 跟踪键盘是否显示
    private boolean isShowingLoginDialog = false; // 标记是否正在显示登录弹窗
    /**
     * Passed unchanged to LoginManager.openLogin when a guest tries to submit.
     */
    private final int mOpenOneKeyLogin;

    /**
     * 评论操作监听器接口
     */
    public interface OnCommentActionListener {
        /**
         * 评论提交回调
         * @param video 视频信息
         * @param comment 评论内容
         */
        void onCommentSubmit(NewVideoInfo video, String comment);
    }

    // 评论操作监听器
    private OnCommentActionListener mCommentListener;

    /**
     * 设置评论操作监听器
     */
    public void setOnCommentActionListener(OnCommentActionListener listener) {
        mCommentListener = listener;
    }

    public VideoCommentDialog(@NonNull Context context, NewVideoInfo video, int openOneKeyLogin) {
        super(context, R.style.CommentDialog);
        mContext = context;
        mVideoInfo = video;
        mOpenOneKeyLogin = openOneKeyLogin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_comment);
        Log.d("CommentDialog","onCreate 打开评论弹窗");
        
        // 设置弹窗样式
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            
            // 设置软键盘模式为自适应，确保键盘弹出时布局自动上移
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // 监听键盘状态
            View contentView = window.getDecorView().findViewById(android.R.id.content);
            View decorView = window.getDecorView();
            
            // Runs on every layout pass of the content view, so the keyboard state is re-evaluated
            // each time the window resizes.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // 如果正在显示登录弹窗，不处理键盘状态
                if (isShowingLoginDialog) {
                    return;
                }
                
                Rect rect = new Rect();
                decorView.getRootView().getWindowVisibleDisplayFrame(rect);
                
                // 获取屏幕高度
                int screenHeight;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = window.getWindowManager().getCurrentWindowMetrics();
                    windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    screenHeight = windowMetrics.getBounds().height();
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    screenHeight = displayMetrics.heightPixels;
                }
                
                // The keyboard height is taken as the part of the window below the visible frame.
                int keyboardHeight = screenHeight - rect.bottom;
                
                // 如果键盘高度大于屏幕高度的15%，认为键盘显示了
                Log.d("CommentDialog", "屏幕高度: " + screenHeight + " 可见区域底部: " + rect.bottom + " 键盘高度: " + keyboardHeight + " isKeyboardShowing: " + isKeyboardShowing);
                // For example, on a 2400 px screen the threshold is 360 px. A visible bottom at
                // 1500 gives 900 px, which counts as showing, while a visible bottom at 2400 gives
                // 0 and counts as hidden.
                if (keyboardHeight > screenHeight * 0.15) {
                    Log.d("CommentDialog", "键盘显示-1 isKeyboardShowing: " + isKeyboardShowing);
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                        Log.d("CommentDialog", "键盘显示-2");
                    }
                } else {
                    Log.d("CommentDialog", "键盘隐藏-1 isKeyboardShowing: " + isKeyboardShowing);
                    // 键盘隐藏
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                        Log.d("CommentDialog", "键盘隐藏-2");
                        // Hiding the keyboard by any means closes the whole dialog.
                        dismiss();
                    }
                }
            });
        }

        commentInput =  findViewById(R.id.commentInput);
        submitButton =  findViewById(R.id.submitButton);
        textCount =  findViewById(R.id.textCount);
        
        // 初始化按钮状态
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.5f);

        // 输入框聚焦
        commentInputFocus();

        // 提交按钮点击事件
        submitButton.setOnClickListener(v -> {
            // Text is trimmed, so input made only of spaces is never submitted.
            String commentText = commentInput.getText().toString().trim();
            // Success feedback and closing happen only when commentSubmit returns true. A guest
            // gets false, so the dialog stays open behind the login flow.
            if (!TextUtils.isEmpty(commentText) && commentSubmit(commentText)) {
                UIUtils.showToast(mContext,"评论成功");
                UIUtils.hideKeyboard(getContext(), getCurrentFocus());
                dismiss();
            }
        });
    }

    /*
     * 评论输入框获取焦点
     **/
    private void commentInputFocus() {
        // 自动聚焦
        commentInput.requestFocus();

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 更新按钮状态
                boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
                submitButton.setEnabled(!isEmpty);
                submitButton.setAlpha(isEmpty ? 0.5f : 1.0f);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 限制最大字数为25
                if (s.toString().length() > 25) {
                    // Cuts from index 25 to the end. For example, pasting 30 characters keeps the
                    // first 25. The delete fires the watcher again, which then sees length 25 and
                    // makes no further change.
                    s.delete(25, s.toString().length());
                }

                // 更新剩余字数
                int remaining = 25 - s.length();
                textCount.setText(String.valueOf(remaining));
            }
        });
    }

    /*
     * 评论提交
     **/
    private boolean commentSubmit(String commentText) {
        // 检查是否为游客
        if (UserManager.getInstance(mContext).getUserInfo().isGuest()) {
            // 标记正在显示登录弹窗，避免键盘监听自动关闭弹窗
            isShowingLoginDialog = true;
            
            // 设置登录结果监听器
            LoginManager loginManager = LoginManager.getInstance((Activity) mContext);
            loginManager.setLoginResultListener(new LoginManager.LoginResultListener() {
                @Override
                public void onLoginSuccess(Map<String, Object> data) {
                    Log.i("CommentDialog", "登录成功，用户数据: " + data);
                    // 登录成功后恢复键盘
                    isShowingLoginDialog = true;
                    // Waits 600 ms, and forceFocusAndShowKeyboard waits another 300 ms, about 900
                    // ms in total before the keyboard is requested.
                    new Handler().postDelayed(() -> {
                        forceFocusAndShowKeyboard();
                    }, 600);
                }
                
                @Override
                public void onLoginCancel() {
                    Log.i("CommentDialog", "登录取消");
                    // 登录取消后恢复键盘
                    isShowingLoginDialog = true;
                    new Handler().postDelayed(() -> {
                        // Only a cancelled login turns the keyboard watcher back on, and it does
                        // so just before refocusing.
                        isShowingLoginDialog = false;
                        forceFocusAndShowKeyboard();
                    }, 600);
                }
            });
            
            // 打开登录弹窗
            loginManager.openLogin(mOpenOneKeyLogin);
            return false; // 返回 false 表示没有提交
        }
        // 通过评论回调
        Log.d("CommentDialog", "commentSubmit 发表评论: " + commentText);
        // The text goes to the listener only when both a listener and a video are present.
        if (mCommentListener != null && mVideoInfo != null) {
            mCommentListener.onCommentSubmit(mVideoInfo, commentText);
            return true; // 返回 true 表示提交成功
        } else {
            Log.w("CommentDialog", "CommentListener为空或视频信息为空");
        }
        return true;
    }

    private void forceFocusAndShowKeyboard() {
        // 强制请求焦点并显示键盘
        new Handler().postDelayed(() -> {
            // Checks that the dialog is still showing, because it may have been dismissed during
            // the delay.
            if (isShowing()) {
                commentInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
                }

                Window window = getWindow();
                if (window != null) {
                    // Re-applies the soft input mode set in onCreate, so the keyboard stays
                    // visible and the layout resizes again after login.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        }, 300);
    }

    /*
        拦截 Back 键事件,先隐藏键盘,再关闭弹窗
     */
    @Override
    public void onBackPressed() {
        // Hides the keyboard first, then closes the dialog.
        UIUtils.hideKeyboard(getContext(), getCurrentFocus());
        dismiss();
    }

    @Override
    public void dismiss() {
        Log.i("CommentDialog", "dismiss 关闭评论弹窗");
        // Clears the login listener so LoginManager keeps no callback into this dialog after it
        // closes.
        LoginManager.getInstance((Activity) mContext).clearLoginListener();
        super.dismiss();
    }
}
