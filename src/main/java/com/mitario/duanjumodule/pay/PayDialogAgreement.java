/*
 * Shows a dialog that asks the user to accept the payment agreements. The close button just
 * dismisses it, while the agree button notifies the listener and then dismisses. Two links open
 * the user agreement and the member agreement in WebViewActivity, each passing a "url" and a
 * "title" extra taken from string resources. The listener is read when the button is clicked, so
 * it can be set any time before then.
 */
package com.mitario.duanjumodule.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.utils.UIUtils;

public class PayDialogAgreement extends Dialog {

    private static final String TAG = "PayDialog";

    private OnAgreementListener mListener;
    /**
     * Used to read string resources and to start the web page activity from a link.
     */
    private final Context mContext;


    public PayDialogAgreement(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_agreement);
        // 关闭按钮
        findViewById(R.id.btn_pay_agreement_close).setOnClickListener(v -> dismiss());
        // 同意按钮
        findViewById(R.id.btn_agreement_agree).setOnClickListener(v -> {
            // The dialog is dismissed even when no listener was set.
            if (mListener != null) {
                mListener.onAgreementAccepted();
            }
            dismiss();
        });

        //初始化协议链接
        initAgreement();

    }

    /**
     * 设置协议同意监听器
     */
    public void setOnAgreementListener(OnAgreementListener listener) {
        // A single listener is held, and a later call replaces it.
        this.mListener = listener;
    }

    /**
     * Runs from onCreate after setContentView, because findViewById returns null until the layout
     * is set.
     */
    private void initAgreement() {
        // 用户协议
        TextView btn_pay_agreement_user_agreement = findViewById(R.id.btn_pay_agreement_user_agreement);
        // 会员协议
        TextView btn_pay_agreement_member_agreement = findViewById(R.id.btn_pay_agreement_member_agreement);

        btn_pay_agreement_user_agreement.setOnClickListener(v -> {
            String title = mContext.getString(R.string.user_agreement);
            String url = mContext.getString(R.string.user_agreement_url);
            // If the activity fails to start, the error is logged and a centered toast is shown.
            // The dialog stays open.
            try {
                // 使用Intent调用WebViewActivity
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url); // 传递URL参数
                intent.putExtra("title", title); // 传递标题参数
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "打开用户协议失败", e);
                UIUtils.showToastCenter(mContext, "打开用户协议失败");
            }
        });

        btn_pay_agreement_member_agreement.setOnClickListener(v -> {
            String title = mContext.getString(R.string.user_vip);
            String url = mContext.getString(R.string.user_vip_url);
            try {
                // Same path as the user agreement, with the member title and url resources.
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url); // 传递URL参数
                intent.putExtra("title", title); // 传递标题参数
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "打开会员协议失败", e);
                UIUtils.showToastCenter(mContext, "打开会员协议失败");
            }
        });
    }

    // 协议同意回调接口
    public interface OnAgreementListener {
        void onAgreementAccepted(); // 唯一回调方法：同意协议后触发
    }
}
