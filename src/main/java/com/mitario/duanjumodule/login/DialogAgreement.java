/*
 * Shows the agreement dialog. Close dismisses it without notice, while agree calls the optional
 * OnAgreementListener and then dismisses. The two links open the user agreement and the privacy
 * policy in WebViewActivity, passing url and title extras. DialogLogin uses this dialog to gate
 * the code request until the user accepts.
 */
package com.mitario.duanjumodule.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.utils.UIUtils;

public class DialogAgreement extends Dialog {
    private final Context mContext;

    /**
     * Optional and may stay null. It is read when agree is clicked, so it can be set any time
     * before that click.
     */
    private OnAgreementListener mListener;
    public interface OnAgreementListener {
        void onAgreementAccepted();
    }

    // 设置协议确认监听器
    public void setOnAgreementListener(OnAgreementListener listener) {
        this.mListener = listener;
    }

    public DialogAgreement(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_agreement);

        ImageView btnClose = findViewById(R.id.btn_login_agreement_close);
        btnClose.setOnClickListener(v -> dismiss());

        Button btnAgree = findViewById(R.id.btn_agreement_agree);
        btnAgree.setOnClickListener(v -> {
            if (mListener != null) {
                // The listener runs before dismiss, so the caller can update its own views while
                // this dialog is still showing.
                mListener.onAgreementAccepted();
            }
            dismiss();
        });

        initAgreement();
    }

    private void initAgreement(){
        TextView btnUserAgreement = findViewById(R.id.btn_login_agreement_user_agreement);
        TextView btnMemberAgreement = findViewById(R.id.btn_login_agreement_member_agreement);

        //用户协议
        btnUserAgreement.setOnClickListener(v -> {
            String title = mContext.getString(R.string.user_agreement);
            String url = mContext.getString(R.string.user_agreement_url);
            // startActivity can throw, for example from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK. The error is logged and a centered toast is shown instead of
            // crashing.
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

        //隐私协议
        btnMemberAgreement.setOnClickListener(v -> {
            String title = mContext.getString(R.string.privacy_policy);
            String url = mContext.getString(R.string.privacy_policy_url);
            // Failures here are handled the same way and show the same toast text as the
            // user-agreement link.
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
