/*
 * Shows a bottom-sheet purchase dialog that lists products, lets the user choose one and a payment
 * route, and then turns the server's order reply into a payment through SJPayTool. The constructor
 * fixes the episode, the product array and the open payment keys. onCreate wires the views, builds
 * the product cards through initItems and registers a static PayResultListener. The static
 * handlePayWxResult and handlePayAliResult methods route payment outcomes to that listener.
 * isPaymentInProgress is set in goPay and cleared on every failure, cancel or success path; while
 * it is set, product clicks and repeated purchases are ignored. dismiss clears the listener and,
 * unless paymentSuccessful was set first, asks the current NewMediaFragment to fall back to an ad
 * unlock.
 */
package com.mitario.duanjumodule.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.apppay.SJPayTool;
import com.eldetor.zjjuzhou.apppay.ali.PayResult;
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Only one instance can receive payment outcomes at a time, because the listener slot is static
 * and onCreate of each new instance overwrites it.
 */
public class PayDialog extends Dialog {

    /**
     * Used for resources, toasts, inflation and starting WebViewActivity, so it must stay valid
     * for the life of the dialog.
     */
    private final Context mContext;
    /**
     * The JSON objects in this array get an extra "idx" key written into them by initItems, so the
     * caller's objects are changed.
     */
    private final JSONArray mProductsArray;
    /**
     * Hidden by createVipProductViews when no VIP product survives filtering;
     * scrollToRecommendProduct reads its width after layout.
     */
    private HorizontalScrollView mVipScrollView;



    //VIP 内容展示容器
    private LinearLayout llProducts;

    //支付按钮
    private LinearLayout llWxPay, llAliPay;
    //支付方式选中状态
    private ImageView ivWxSelected, ivAliSelected;
    //用户协议
    private boolean isAgreementChecked = false; // 同意协议的状态
    //支付类型：1微信，2支付宝
    private int payType = 1;
    //选中的商品
    private JSONObject selectProduct;
    // 当前短剧信息
    private int mVideoId = 0;
    /**
     * Taken from episodeInfo.getEpisodeNumber() and sent as "episode_id" in both order requests.
     */
    private int mEpisodeIdx = 0;

    // 高危模式
    private boolean mShengheMode = false;

    //续费类型提示
    private TextView tvRenewalInfo;
    
    //支付结果监听器
    private static PayResultListener payResultListener;

    //是否正在支付中，防止重复点击
    private boolean isPaymentInProgress = false;
    //是否支付成功，用于跟踪支付状态
    private boolean paymentSuccessful = false;

    // 当前短剧解锁信息
    private final NewVideoInfo mEpisodeInfo;
    //是否是IAP，否则就是IAA
    private boolean isIap = false;

    /**
     * Holds the keys "wx" and "zfb", which decide which payment rows are shown and whether
     * products with isCycle == 1 are listed at all.
     */
    private HashSet<String> mOpenPaymentMethod = new HashSet<>();
    

    /**
     * 支付结果回调接口
     */
    public interface PayResultListener {
        void onPaySuccess();
        /**
         * The int overload is reached from handlePayWxResult and the String overload from
         * handlePayAliResult, so each route has its own error code type.
         */
        void onPayFailed(int errorCode,String errorMsg);
        void onPayFailed(String errorCode,String errorMsg);
        void onPayCancel();
    }
    
    /**
     * 设置支付结果监听器
     */
    public static void registerPayResultListener(PayResultListener listener) {
        // Replaces any earlier listener without notice; only the most recent registration receives
        // outcomes.
        payResultListener = listener;
    }

    /**
     * 清除支付结果监听器
     */
    public static void clearPayResultListener() {
        Log.i("PayDialog", "clearPayResultListener: 已清除支付结果监听器");
        // Called from dismiss, so later payment outcomes go nowhere until another dialog
        // registers.
        payResultListener = null;
    }
    
    /**
     * Maps an integer result code to the listener: 0 is success, -2 is cancel, -1 is failure with
     * the given message, and any other code is failure with a generic message; with no listener
     * registered the result is only logged.
     */
    public static void handlePayWxResult(int errCode,String errorMsg) {
        Log.i("PayDialog", "handlePayResult errorCode: " + errCode + " errorMsg: " + errorMsg);
        if ( errCode == 0) {
            if (payResultListener != null) {
                payResultListener.onPaySuccess();
            }
            return;
        }
        // Only -1 passes the caller's errorMsg through; for example, errCode 3 reaches onPayFailed
        // with the fixed text instead.
        if (errCode == -1) {
            if (payResultListener != null) {
                payResultListener.onPayFailed( errCode,errorMsg);
            }
        } else if (errCode == -2) {
            if (payResultListener != null) {
                payResultListener.onPayCancel();
            }
        } else {
            if (payResultListener != null) {
                payResultListener.onPayFailed( errCode,"支付出错，请稍后再试");
            }
        }
    }
    /**
     * Reads the status string from a PayResult: "9000" goes to onPaySuccess, "6001" to
     * onPayCancel, and every other value, including null, to the String onPayFailed with a generic
     * message.
     */
    public static void handlePayAliResult(PayResult payResult) {
        // 支付宝回调
        payResult.getResult();// 同步返回需要验证的信息
        // TextUtils.equals is used for comparing, so a null status does not throw and falls
        // through to the failure branch.
        String resultStatus = payResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            if (payResultListener != null) {
                payResultListener.onPaySuccess();
            }
        } else if (TextUtils.equals(resultStatus, "6001")) {
            if (payResultListener != null) {
                payResultListener.onPayCancel();
            }
        } else {
            if (payResultListener != null) {
                payResultListener.onPayFailed(resultStatus,"支付出错，请稍后再试");
            }
        }
    }

    /**
     * Only stores state; views are not touched until onCreate. episodeInfo must not be null,
     * because its episode number is read at once.
     */
    public PayDialog(Context context, JSONArray productsArray, int videoId, NewVideoInfo episodeInfo, boolean shengheMode, HashSet<String> openPaymentMethods) {
        super(context);
        this.mContext = context;
        this.mProductsArray = productsArray;
        this.mVideoId = videoId;
        // A null episodeInfo throws here, and initUnlockInfo also depends on it later.
        this.mEpisodeIdx = episodeInfo.getEpisodeNumber();
        this.mEpisodeInfo = episodeInfo;
        this.mShengheMode = shengheMode;
        // A null or empty set is replaced by a new set that holds only "zfb", so at least one
        // payment row can be shown.
        if(openPaymentMethods == null || openPaymentMethods.isEmpty()) {
            // 如果没有传入开通方式，默认支付宝
            openPaymentMethods = new HashSet<>();
            openPaymentMethods.add("zfb");
        }
        // The caller's set is kept by reference when it is non-empty, so changes the caller makes
        // afterwards are seen by this dialog.
        mOpenPaymentMethod = openPaymentMethods;

        // 初始化支付状态
        paymentSuccessful = false;
        
        // Starts on payType 1 when "wx" is open, otherwise on 2; updateRenewalInfo may still
        // switch it to 2 for a cycle product.
        if(mOpenPaymentMethod.contains("wx")){
            payType = 1;  // 默认选中微信
        }else {
            payType = 2;  // 默认选中支付宝
        }
        
        Log.i("PayDialog", "短剧ID: " + mVideoId + ", 在第 " + mEpisodeIdx + " 集拉起了支付");
    }



    /**
     * The order of steps matters: isIap, the payment rows and tvRenewalInfo must exist before
     * initItems runs, and the payment click listeners must exist before the default performClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        
        // The window is set to bottom gravity, full width and wrap height first;
        // adjustDialogHeight later replaces the height with a measured value.
        Window window = getWindow();
        if (window != null) {
            // 设置Dialog的位置为底部
            window.setGravity(Gravity.BOTTOM);
            // 设置背景透明
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置窗体大小，宽度填充屏幕，高度自适应
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 设置动画
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }

        // 监听布局变化以实现自适应高度
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                // Runs once after the first layout pass, when rootView has a real width to measure
                // against; removing itself first keeps later layouts from resizing again.
                @Override
                public void onGlobalLayout() {
                    // 移除监听器，避免重复调用
                    window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // 动态调整Dialog高度
                    adjustDialogHeight();
                }
            }
        );

        // Exactly one of the two top sections is shown, chosen by the R.bool.is_iap resource.
        FrameLayout top_section_iap = findViewById(R.id.fl_top_section_iap);
        FrameLayout top_section_iaa = findViewById(R.id.fl_top_section_iaa);

        // Must be read before initItems, which uses isIap to decide whether non-VIP products are
        // listed and whether their section is built.
        isIap = mContext.getResources().getBoolean(R.bool.is_iap);
        if(isIap){
            top_section_iap.setVisibility(View.VISIBLE);
            top_section_iaa.setVisibility(View.GONE);
        }else {
            top_section_iap.setVisibility(View.GONE);
            top_section_iaa.setVisibility(View.VISIBLE);
        }

        // 关闭按钮点击事件
        ImageView btnBack = findViewById(R.id.btn_back);
        // Closing here goes through the overridden dismiss, so an unpaid close also triggers the
        // ad unlock path.
        btnBack.setOnClickListener(v -> {
            dismiss();
        });


        // Reads the episode cost and the user's K-coin balance once; the balance text is not
        // refreshed after a purchase while the dialog is open.
        initUnlockInfo();

        // 初始化VIP的视图
        mVipScrollView = findViewById(R.id.scrollview_products);
        llProducts = findViewById(R.id.ll_products);
        JSONArray jsonArrayProducts = new JSONArray();


        // 支付方式选择相关控件
        llWxPay = findViewById(R.id.ll_wx_pay);
        // These rows are looked up before initItems because updateRenewalInfo reads and changes
        // their visibility during product setup.
        llAliPay = findViewById(R.id.ll_ali_pay);
        ivWxSelected = findViewById(R.id.iv_wx_selected);
        ivAliSelected = findViewById(R.id.iv_ali_selected);

        // 购买按钮点击事件
        TextView btnSubscribe = findViewById(R.id.btn_subscribe);
        ImageView ivAgreementCheck = findViewById(R.id.iv_agreement_check);
        TextView tvUserAgreement = findViewById(R.id.tv_user_agreement);
        TextView tvMemberAgreement = findViewById(R.id.tv_member_agreement);
        // Must be assigned before initItems, because updateRenewalInfo sets its text and
        // visibility for the default product.
        tvRenewalInfo = findViewById(R.id.tv_renewal_info);


        // 初始化商品列表
        initItems(mProductsArray);




        // 设置支付方式选择事件
        llWxPay.setOnClickListener(v -> {
            // Selecting a row only swaps the two check icons and payType; row visibility is left
            // to updateRenewalInfo.
            ivWxSelected.setImageResource(R.drawable.pay_ic_selected);
            ivAliSelected.setImageResource(R.drawable.pay_ic_unselected);
            payType = 1;
        });

        // payType 2 sends goPay to getPayAliOrderInfo.
        llAliPay.setOnClickListener(v -> {
            ivWxSelected.setImageResource(R.drawable.pay_ic_unselected);
            ivAliSelected.setImageResource(R.drawable.pay_ic_selected);
            payType = 2;
        });



        // 初始化默认支付方式
        if(payType == 1){
            // Runs after initItems, so it follows any payType that updateRenewalInfo forced to 2
            // for a recommended cycle product and syncs the icons with it.
            llWxPay.performClick();
        }else {
            llAliPay.performClick();
        }



        // Each click flips the flag, so the icon and isAgreementChecked always move together.
        ivAgreementCheck.setOnClickListener(v -> {
            isAgreementChecked = !isAgreementChecked;
            ivAgreementCheck.setImageResource(isAgreementChecked ?
                    R.drawable.pay_ic_selected : R.drawable.pay_ic_unselected);
        });

        // Both agreement links open WebViewActivity with "url" and "title" extras taken from
        // string resources; a failed start is logged and shown as a toast rather than thrown.
        tvUserAgreement.setOnClickListener(v -> {
            // 打开用户协议
            String title = mContext.getString(R.string.user_agreement);
            String url = mContext.getString(R.string.user_agreement_url);

            try {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.e("PayDialog", "打开用户协议失败", e);
                UIUtils.showToast(mContext, "打开用户协议失败");
            }
        });

        // 打开会员协议
        tvMemberAgreement.setOnClickListener(v -> {
            // Same flow as the user agreement link, using the user_vip title and URL resources.
            String title = mContext.getString(R.string.user_vip);
            String url = mContext.getString(R.string.user_vip_url);

            try {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.e("PayDialog", "打开用户协议失败", e);
                UIUtils.showToast(mContext, "打开用户协议失败");
            }
        });

        // Purchases only start once the agreement is accepted, either through the check box or
        // through the PayDialogAgreement prompt.
        btnSubscribe.setOnClickListener(v -> {

            if (!isAgreementChecked) {
                UIUtils.showToast(mContext, "请先同意《用户协议》和《会员协议》");
                // 如果是高危，直接返回
                if (mShengheMode) {
                    // When mShengheMode is on, an unaccepted agreement stops here with only the
                    // toast and no prompt.
                    return;
                }
                // A new prompt is created on each click; accepting it marks the box and goes
                // straight on to goPay without a second tap.
                PayDialogAgreement agreementAlertDialog = new PayDialogAgreement(mContext);
                // Runs only on acceptance; goPay still applies its own guard against a payment
                // already in progress.
                agreementAlertDialog.setOnAgreementListener(() -> {
                    isAgreementChecked = true;
                    ivAgreementCheck.setImageResource(R.drawable.pay_ic_selected);
                    UIUtils.showToastCenter(mContext, "正在打开支付页面，请稍等...");
                    goPay();
                });
                agreementAlertDialog.show();
                return;
            }

            // goPay may still return at once if a payment is in progress, even though this toast
            // is shown.
            UIUtils.showToastCenter(mContext, "正在打开支付页面，请稍等...");
            goPay();
        });

        // 注册支付结果监听器
        registerPayResultListener(new PayResultListener() {
            // Acts on selectProduct and payType as they are now; product clicks are ignored while
            // a payment is in progress, so these still match the order that was paid.
            // paymentSuccessful is set before dismiss so that dismiss skips the ad fallback.
            @Override
            public void onPaySuccess() {
                
                // 标记支付成功
                paymentSuccessful = true;

                // 显示支付成功提示
                UIUtils.showToastCenter(mContext, "支付成功");

                // getIntValue gives 0 for a missing "type", so a product without a type is handled
                // as a K-coin purchase.
                int selectProductType = selectProduct.getIntValue("type");
                NewMediaFragment instance = NewMediaFragment.getCurrentInstance();

                // Local user data is updated first, then the current NewMediaFragment, if there is
                // one, is asked to refresh from the backend; when no fragment exists only the
                // local update happens.
                switch (selectProductType) {
                    // Adds the product's "value" to the local K-coin balance through
                    // updateUserKCoin.
                    case 0: // K币充值
                        updateUserKCoin();
                        if (instance != null) {
                            // 调用后端，更新K币余额，同样也会调用unlockAndContinue更新状态
                            instance.PayCompleteKCoin();
                        }
                        break;
                    // Extends the VIP end time locally by "value" days through updateVipTime.
                    case 1: // VIP会员
                        updateVipTime();
                        if (instance != null) {
                            // 调用后端，更新VIP状态，同样也会调用unlockAndContinue更新状态
                            instance.PayCompleteVIP();
                        }
                        break;
                    // A buy-out has no local balance to update; the fragment alone marks the video
                    // bought out.
                    case 2: // 买断

                        if (instance != null) {
                            instance.setBuyOutVideo();
                            // 调用后端，同样也会调用unlockAndContinue更新状态
                            instance.PayCompleteBuyOut();
                        }
                        break;
                }

                // 创建一个Map来包装数据
                Map<String, Object> paymentData = new HashMap<>();
                // Product id, type, value and the chosen payType are sent to the web layer as the
                // "paySuccess" event.
                paymentData.put("productId", selectProduct.getIntValue("id"));
                paymentData.put("itemType", selectProduct.getIntValue("type"));
                paymentData.put("itemValue", selectProduct.getIntValue("value"));
                paymentData.put("payType", payType);

                // Skipped when no fragment is current, so the web layer gets no event in that
                // case.
                if (instance != null) {
                    instance.callbackWeb(0, "myVideo", "paySuccess", paymentData, "");
                }

                // 支付成功，重置支付进行中状态
                isPaymentInProgress = false;

                // 关闭弹窗
                dismiss();
            }

            // Reached from handlePayWxResult; only resets flags and logs, and the dialog stays
            // open so the user can try again.
            @Override
            public void onPayFailed(int errorCode,String errorMsg) {
                Log.e("PayDialog", "onPayFailed 微信支付失败 errorCode: " + errorCode + " errorMsg: " + errorMsg);
                // 支付失败，重置支付进行中状态
                isPaymentInProgress = false;
                // 支付失败，重置支付状态
                paymentSuccessful = false;

            }

            // Reached from handlePayAliResult for any status other than "9000" and "6001"; the
            // dialog stays open.
            @Override
            public void onPayFailed(String errorCode, String errorMsg) {
                Log.e("PayDialog", "onPayFailed 支付宝支付失败 errorCode: " + errorCode + " errorMsg: " + errorMsg);
                // 支付失败，重置支付进行中状态
                isPaymentInProgress = false;
                // 支付失败，重置支付状态
                paymentSuccessful = false;
            }
            // Shows a toast and unlocks the purchase button; the dialog stays open, and closing it
            // later takes the ad fallback because paymentSuccessful is false.
            @Override
            public void onPayCancel() {
                UIUtils.showToastCenter(mContext, "支付已取消");
                Log.e("PayDialog", "onPayCancel 支付已取消");
                // 支付已取消，重置支付进行中状态
                isPaymentInProgress = false;
                // 支付未成功，重置状态
                paymentSuccessful = false;
            }
        });

    }
    
    /**
     * 动态调整Dialog高度
     * 根据内容实际高度自适应，最大不超过屏幕高度的90%
     */
    private void adjustDialogHeight() {
        // Any exception in measuring or in the casts falls back to a fixed 720dp height in the
        // catch block.
        try {
            // 获取屏幕尺寸
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            // For example, heightPixels 2000 gives a cap of 1800 px.
            int maxHeight = (int) (screenHeight * 0.9f); // 最大90%屏幕高度

            // 获取根视图
            View rootView = findViewById(android.R.id.content);
            // rootView is android.R.id.content; its current width is the exact width the content
            // is measured against, with unlimited height.
            LinearLayout contentContainer = findViewById(R.id.ll_content_container);
            ScrollView scrollContent = findViewById(R.id.scroll_content);
            
            // If either view is missing from the layout, nothing is changed and the height set in
            // onCreate stays.
            if (contentContainer != null && scrollContent != null) {
                // 先测量内容容器的实际高度
                contentContainer.measure(
                    View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                
                // 获取内容容器的高度
                int contentHeight = contentContainer.getMeasuredHeight();

                // 计算总的Dialog高度（内容高度 + 顶部按钮区域高度 + padding）
                int topButtonHeight = UIUtils.dpToPx(mContext, 200); // 顶部按钮区域高度
                int extraPadding = UIUtils.dpToPx(mContext, 100); // 额外padding

                // Example: if dpToPx gives 600 for 200dp and 300 for 100dp, a content height of
                // 1600 yields 1600 + 600 - 300 = 1900, above a cap of 1800, so finalHeight is
                // 1800.
                int totalHeight = contentHeight + topButtonHeight - extraPadding;
                
                // 设置最终高度
                int finalHeight = Math.min(totalHeight, maxHeight);

                // 动态调整 ScrollView 的高度
                if (totalHeight > maxHeight) {
                    // 内容超出最大高度，设置 ScrollView 为固定高度，启用滚动
                    int maxScrollViewHeight = maxHeight - topButtonHeight + extraPadding;
                    // Continuing the example, the scroll area is fixed at 1800 - 600 + 300 = 1500
                    // px so that the rest scrolls; the cast needs scroll_content to sit in a
                    // RelativeLayout.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
                    lp.height = maxScrollViewHeight;
                    scrollContent.setLayoutParams(lp);
                    Log.i("PayDialog", "内容超出最大高度，启用滚动。ScrollView高度: " + maxScrollViewHeight + "px");
                } else {
                    // 内容未超出最大高度，使用 wrap_content 自适应
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
                    // Resets any fixed height set by an earlier call, since refreshDialogHeight
                    // calls this method a second time.
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    scrollContent.setLayoutParams(lp);
                    Log.i("PayDialog", "内容未超出最大高度，无需滚动。");
                }
                
                // 设置Dialog高度
                Window window = getWindow();
                if (window != null) {
                    // Width stays full screen; only the height is replaced with the capped value.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);
                }
                
                Log.i("PayDialog", String.format("动态调整对话框高度 - 屏幕高度: %dpx, 最大高度: %dpx, 内容高度: %dpx, 总高度: %dpx, 最终高度: %dpx",
                    screenHeight, maxHeight, contentHeight, totalHeight, finalHeight));
            }
        } catch (Exception e) {
            // A ClassCastException from the layout params also ends up here.
            Log.e("PayDialog", "动态调整对话框高度失败", e);
            // 如果出错，使用默认的固定高度
            Window window = getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPx(mContext, 720));
            }
        }
    }
    
    /**
     * 刷新Dialog高度（当内容发生变化时调用）
     */
    private void refreshDialogHeight() {
        // 延迟执行，确保布局完成
        new Handler().postDelayed(() -> {
            // Runs 100 ms later on the looper of the thread that built the Handler, after the
            // product cards added by initItems have been laid out.
            adjustDialogHeight();
        }, 100);
    }


    /**
     * 解锁信息
     */
    private void initUnlockInfo() {

        // Both lines color only the number red, found by its position in the text.
        TextView tvUnlockCost = findViewById(R.id.tv_unlock_cost);
        TextView tvAccountBalance = findViewById(R.id.tv_account_balance);
        int unlockNeedKCoin = mEpisodeInfo.getUnlockNeedKCoin();
        String unlockText = "解锁每集消耗K币 " + unlockNeedKCoin;
        SpannableString unlockSpannableString = new SpannableString(unlockText);
        // lastIndexOf finds the number at the end; for a cost of 10 the text ends in "10", and its
        // two characters are colored.
        int startUnlock = unlockText.lastIndexOf(String.valueOf(unlockNeedKCoin));
        unlockSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFB4443")), startUnlock, startUnlock + String.valueOf(unlockNeedKCoin).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置文本和颜色
        tvUnlockCost.setText(unlockSpannableString);

        
        // Read once from UserManager; a null user info would throw here.
        int kCoin = UserManager.getInstance(mContext).getUserInfo().getKCoin();
        String balanceText = "账户K币余额 " + kCoin;
        // 创建SpannableString来设置余额颜色
        SpannableString balanceSpannableString = new SpannableString(balanceText);
        int startBalance = balanceText.lastIndexOf(String.valueOf(kCoin));
        balanceSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFB4443")), startBalance, startBalance + String.valueOf(kCoin).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置文本和颜色
        tvAccountBalance.setText(balanceSpannableString);
    }

    /**
     * 初始化商品列表
     */
    private void initItems(JSONArray items) {

        // Stays 0 unless a kept product has isRecommend 1, so by default the product at position 0
        // of the original array is preselected, and only if it survived filtering.
        int recommendProductIndex = 0; // 推荐商品索引

        JSONArray vipArray = new JSONArray();
        JSONArray otherArray = new JSONArray();

        // Each product is either dropped, or placed in vipArray when type is 1, or placed in
        // otherArray when isIap is true.
        for (int i = 0; i < items.size(); i++) {
            

            JSONObject jsonObject = items.getJSONObject(i);
            // Records the original position, which is later compared with recommendProductIndex to
            // pick the initial selection in either section.
            jsonObject.put("idx", i); // 添加索引字段，方便后续使用

            int isCycle = jsonObject.getIntValue("isCycle");
            int type = jsonObject.getIntValue("type");
            Log.i("PayDialog", "initItems: 商品ID: " + jsonObject.getIntValue("id") +
                    ", 类型: " + type +
                    ", 周期: " + isCycle +
                    ", 标题: " + jsonObject.getString("title") +
                    ", 价格: " + jsonObject.getString("amount")
            );

            // 如果支付宝不开通继续订阅，则跳过所有isCycle为1的商品
            if(isCycle == 1 && !mOpenPaymentMethod.contains("zfb")){
                // Cycle products are listed only when "zfb" is open, since updateRenewalInfo
                // allows them only on the payType 2 route.
                continue;
            }

            // Without isIap, only type 1 products are kept and the K-coin and buy-out section is
            // never built.
            if(type == 1) {
                vipArray.add(jsonObject);
            }else if(isIap) {
                otherArray.add(jsonObject);
            }else {
                // 非IAP时跳过K币/买断商品
                continue;
            }

            // Only kept products count, and a later recommended product overrides an earlier one.
            if (jsonObject.getIntValue("isRecommend") == 1) {
                recommendProductIndex = i;
            }
        }

        // If no shown card's idx matches this index, selectProduct stays null and
        // updateRenewalInfo takes its null branch.
        Log.i("PayDialog", "initItems: 推荐商品索引: " + recommendProductIndex);
        Log.i("PayDialog", "initItems: K币和买断商品数量: " + otherArray.size());

        // 动态创建商品视图
        createVipProductViews(vipArray, recommendProductIndex);

        // When isIap is false, ll_coin_buyout_section keeps whatever visibility the layout gives
        // it.
        if(isIap) {
            // 创建K币/买断商品视图
            createCoinBuyoutProductViews(otherArray, recommendProductIndex);
        }


        // 设置默认选中项信息
        updateRenewalInfo(selectProduct);

        // 刷新Dialog高度以适应新内容
        refreshDialogHeight();
    }
    
    /**
     * 创建K币/买断商品视图
     */
    private void createCoinBuyoutProductViews(JSONArray products, int recommendProductIndex) {
        // 获取K币和买断区域的容器
        LinearLayout llCoinBuyoutSection = findViewById(R.id.ll_coin_buyout_section);
        LinearLayout llCoinBuyoutProducts = findViewById(R.id.ll_coin_buyout_products);
        
        // An empty list hides the whole section and returns before any cards are added.
        if (products.isEmpty()) {
            // 如果没有K币/买断商品，隐藏整个区域
            llCoinBuyoutSection.setVisibility(View.GONE);
            return;
        }
        
        // 清空现有的商品视图
        llCoinBuyoutProducts.removeAllViews();
        
        LayoutInflater inflater = LayoutInflater.from(mContext);
        
        // 每行显示2个商品
        LinearLayout currentRow = null;
        // Cards are laid out two per row; for 3 products, rows hold positions 0 and 1, then 2.
        for (int i = 0; i < products.size(); i++) {
            JSONObject product = products.getJSONObject(i);
            
            // 每2个商品创建一行
            if (i % 2 == 0) {
                // Positions 0, 2, 4 start a new row; odd positions join the row made just before.
                currentRow = new LinearLayout(mContext);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                currentRow.setLayoutParams(rowParams);
                currentRow.setGravity(Gravity.START);
                // With weightSum 2 and each card weighted 1, a lone card in the last row takes
                // half the width rather than stretching.
                currentRow.setWeightSum(2.0f);
                llCoinBuyoutProducts.addView(currentRow);
            }
            
            // 创建商品项
            View productView = inflater.inflate(R.layout.pay_item_other_product, currentRow, false);
            // May set selectProduct if this card holds the recommended idx.
            setupCoinBuyoutProductView(productView, product, recommendProductIndex);
            
            // 设置商品项的布局参数（权重为1，平均分配宽度）
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                0, // 宽度为0，通过权重分配
                UIUtils.dpToPx(mContext, 104),
                1.0f // 权重为1
            );
            // 两列之间各留4dp间距，下边距为8dp
            if (i % 2 == 0) {
                // 第一列，右边距4dp
                itemParams.setMargins(0, 0, UIUtils.dpToPx(mContext, 4), UIUtils.dpToPx(mContext, 8));
            } else {
                // 第二列，左边距4dp
                itemParams.setMargins(UIUtils.dpToPx(mContext, 4), 0, 0, UIUtils.dpToPx(mContext, 8));
            }
            // Each card is 104dp high; the left card gets 4dp on its right and the right card 4dp
            // on its left, giving 8dp between them and 8dp below.
            productView.setLayoutParams(itemParams);
            
            // 将商品项添加到当前行
            currentRow.addView(productView);
            
            Log.i("PayDialog", "添加K币/买断商品: " + product.getString("title") + " (权重布局)");
        }
    }
    
    /**
     * 设置K币/买断商品视图
     */
    private void setupCoinBuyoutProductView(View productView, JSONObject product, int recommendProductIndex) {
        // 获取视图控件
        TextView tvPrice = productView.findViewById(R.id.tv_product_price);
        TextView tvDesc = productView.findViewById(R.id.tv_product_desc);
        FrameLayout tagContainer = productView.findViewById(R.id.pay_item_tag_container);
        TextView tagText = productView.findViewById(R.id.pay_item_tag_text);
        
        // 设置基本信息
        tvPrice.setText(product.getString("amount"));
        // Shows "amount" and "title" as plain strings, so any currency sign must already be in the
        // data.
        tvDesc.setText(product.getString("title"));
        
        // 设置标签
        String subscriptText = product.getString("subscript");
        // The tag shows only when isSubscript is 1 and the subscript text is non-empty.
        if (product.getIntValue("isSubscript") == 1 && subscriptText != null && !subscriptText.isEmpty()) {
            tagContainer.setVisibility(View.VISIBLE);
            tagText.setText(subscriptText);
        } else {
            tagContainer.setVisibility(View.GONE);
        }
        
        // 设置初始选中状态
        if (product.getIntValue("idx") == recommendProductIndex) {
            // Sets selectProduct as a side effect while views are built, before updateRenewalInfo
            // runs in initItems.
            productView.setSelected(true);
            selectProduct = product;
        }
        
        // 设置点击事件
        productView.setOnClickListener(v -> {
            // While a payment is in progress, clicks are only logged, so selectProduct cannot
            // change under a pending order.
            if (isPaymentInProgress) {
                Log.i("PayDialog", "setupCoinBuyoutProductView: 支付已在进行中");
            } else {
                selectCoinBuyoutProduct(product, productView);
            }
        });
    }
    
    /**
     * 动态创建VIP商品视图
     */
    private void createVipProductViews(JSONArray jsonArrayProducts, int recommendProductIndex) {

        // No VIP products hides the horizontal scroller and skips the scroll to the recommended
        // card.
        if (jsonArrayProducts.isEmpty()) {
            // 如果没有VIP商品，隐藏横向滚动区域
            mVipScrollView.setVisibility(View.GONE);
            return;
        }

        // 清空现有的商品视图
        llProducts.removeAllViews();
        
        boolean hasRecommendProduct = false; // 是否有推荐商品

        for (int i = 0; i < jsonArrayProducts.size(); i++) {
            JSONObject product = jsonArrayProducts.getJSONObject(i);
            
            // 创建商品项布局
            View productView = LayoutInflater.from(mContext).inflate(R.layout.pay_item_product, null);
            // Each card is 112dp wide with 4dp margins on both sides, 120dp in all, which is the
            // step scrollToRecommendProduct uses.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                UIUtils.dpToPx(mContext, 112),
                UIUtils.dpToPx(mContext, 140)
            );
            itemParams.setMargins(UIUtils.dpToPx(mContext, 4), 0, UIUtils.dpToPx(mContext, 4), 0);
            productView.setLayoutParams(itemParams);
            
            // 设置商品项的内容
           setupVipProductView(productView, product);
           
           // 检查是否是推荐商品
           if (product.getIntValue("idx") == recommendProductIndex) {
               // Only the card whose idx matches is selected, so at most one card starts selected
               // across both sections.
               hasRecommendProduct = true;
               productView.setSelected(true);
               // 保存选中的商品
               selectProduct = product;
           }
           
           // 设置点击事件
           final int finalI = i;
           // Same guard as the K-coin cards: selection is frozen while a payment is in progress.
           productView.setOnClickListener(v -> {
                if(isPaymentInProgress) {
                    Log.i("PayDialog", "createVipProductViews: 支付已在进行中");
                } else {
                    selectVipProduct(product, productView, finalI);
                }
            });
            
            // 添加到容器中
            llProducts.addView(productView);
            Log.i("PayDialog", "添加VIP商品: " + product.getString("title"));
        }
        
        // 如果有推荐商品，智能滚动到推荐位置
        if (hasRecommendProduct) {
            // recommendProductIndex is the product's position in the original array, and it is
            // passed on as a position in this row.
            scrollToRecommendProduct(recommendProductIndex);
        }
    }
    
    /**
     * 设置VIP商品视图的内容
     */
    private void setupVipProductView(View productView, JSONObject product) {
        // 获取视图控件
        TextView title = productView.findViewById(R.id.item_product_title);
        TextView price = productView.findViewById(R.id.item_price);
        TextView originalPrice = productView.findViewById(R.id.item_original_price);
        TextView description = productView.findViewById(R.id.item_description);
        FrameLayout tagContainer = productView.findViewById(R.id.pay_item_tag_container);
        TextView tagText = productView.findViewById(R.id.pay_item_tag_text);

        // VIP商品
        title.setText(product.getString("title"));
        price.setText(product.getString("amount"));
        // The "original" price gets a currency prefix and strike-through, while "amount" is shown
        // as given.
        originalPrice.setText("￥" + product.getString("original"));
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


        // 设置描述
        if (product.containsKey("tips2")) {
            // With no "tips2" key, the description keeps the text the layout gives it.
            description.setText(product.getString("tips2"));
        }

        
        // 设置标签（如果有）
        String subscript = product.getString("subscript");
        // Same tag rule as the K-coin cards: isSubscript must be 1 and the text must be non-empty.
        if (product.getIntValue("isSubscript") == 1 && subscript != null && !subscript.isEmpty()) {
            tagContainer.setVisibility(View.VISIBLE);
            tagText.setText(subscript);
        } else {
            tagContainer.setVisibility(View.GONE);
        }
    }
    

    
    /**
     * 选中K币/买断商品
     */
    private void selectCoinBuyoutProduct(JSONObject product, View productView) {

        // 清空所有商品项的选中状态
        clearAllSelections();
        
        // 设置当前商品项为选中状态
        productView.setSelected(true);
        
        // 保存选中的商品
        selectProduct = product;

        // 更新支付方式区域的续费类型提示
        updateRenewalInfo(selectProduct);


        // Updating selectProduct here also updates the product that goPay orders and that
        // onPaySuccess reads.
        Log.i("PayDialog", "选中K币/买断商品: " + product.getString("title"));
    }
    
    /**
     * 选中VIP商品
     */
    private void selectVipProduct(JSONObject product, View productView, int productIndex) {
        // 清空所有商品项的选中状态
        clearAllSelections();
        
        // 设置当前商品项为选中状态
        productView.setSelected(true);
        
        // 找到描述部分并设置选中状态
        View descriptionContainer = productView.findViewById(R.id.item_description);
        // The description is marked selected too, and clearAllSelections clears it as well, so its
        // selected style follows the card.
        if (descriptionContainer != null) {
            descriptionContainer.setSelected(true);
        }
        
        // 保存选中的商品
        selectProduct = product;

        // 更新支付方式区域的续费类型提示
        updateRenewalInfo(selectProduct);


        // productIndex is not used here; the product is found through its JSONObject.
        Log.i("PayDialog", "选中VIP商品: " + product.getString("title"));
    }
    
    /**
     * 清空所有商品项的选中状态
     */
    private void clearAllSelections() {
        // 清空K币/买断区域的选中状态
        LinearLayout llCoinBuyoutProducts = findViewById(R.id.ll_coin_buyout_products);
        // Both sections are cleared on every selection, so picking a card in one section unselects
        // a card in the other.
        if (llCoinBuyoutProducts != null) {
            clearSelectionInContainer(llCoinBuyoutProducts);
        }
        
        // 清空VIP区域的选中状态
        if (llProducts != null) {
            // VIP cards are direct children of llProducts, unlike K-coin cards, which sit inside
            // row layouts.
            for (int i = 0; i < llProducts.getChildCount(); i++) {
                View child = llProducts.getChildAt(i);
                child.setSelected(false);
                
                // 清空描述部分的选中状态
                View descriptionContainer = child.findViewById(R.id.item_description);
                if (descriptionContainer != null) {
                    descriptionContainer.setSelected(false);
                }
            }
        }
    }
    
    /**
     * 清空容器中所有选中状态
     */
    private void clearSelectionInContainer(LinearLayout container) {
        // Only direct children that are LinearLayout rows are walked, one level deep, matching the
        // layout built by createCoinBuyoutProductViews.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof LinearLayout) {
                // 这是行容器，遍历其中的商品项
                LinearLayout row = (LinearLayout) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View productView = row.getChildAt(j);
                    productView.setSelected(false);
                }
            }
        }
    }

    /**
     * 更新续费类型提示和相关控件显示
     * 根据商品的"是否周期扣款"字段（isCycle）来控制支付方式和提示的显示
     * 
     * @param product 商品信息JSONObject
     */
    private void updateRenewalInfo(JSONObject product) {
        
        // 检查微信和支付宝支付方式是否已经显示
        boolean wechatAlreadyVisible = (llWxPay.getVisibility() == View.VISIBLE);
        // Visibility is read before any change so the cycle branch only flips rows that need it.
        boolean alipayAlreadyVisible = (llAliPay.getVisibility() == View.VISIBLE);

        // With no product selected, rows follow mOpenPaymentMethod and the renewal text is hidden;
        // payType and icons are left as they are.
        if (product == null) {
            Log.e("PayDialog", "updateRenewalInfo: 商品信息为空，无法更新周期扣款详情");
            if(mOpenPaymentMethod.contains("wx")) {
                llWxPay.setVisibility(View.VISIBLE);
            }else {
                llWxPay.setVisibility(View.GONE);
            }
            if(mOpenPaymentMethod.contains("zfb")) {
                llAliPay.setVisibility(View.VISIBLE);
            } else {
                llAliPay.setVisibility(View.GONE);
            }

            tvRenewalInfo.setVisibility(View.GONE);

            return;
        }

        // 获取商品的周期扣款标识，使用int处理
        int isCycle = product.getIntValue("isCycle");

        // 如果是周期扣款商品
        if (isCycle == 1) {
            
            // 只有当微信已经显示时才隐藏微信显示
            if (wechatAlreadyVisible) {
                // Cycle products hide the WeChat row, since they are paid only through the payType
                // 2 route.
                llWxPay.setVisibility(View.GONE);
            }
            
            // When "zfb" is open, the Alipay row, its icon and payType 2 are forced, and the
            // product's "renewalText" is shown if non-empty.
            if(mOpenPaymentMethod.contains("zfb")) {
                // 只有当支付宝没有显示时才显示支付宝
                if (!alipayAlreadyVisible) {
                    llAliPay.setVisibility(View.VISIBLE);
                }
                ivWxSelected.setImageResource(R.drawable.pay_ic_unselected);
                ivAliSelected.setImageResource(R.drawable.pay_ic_selected);
                payType = 2; // 自动选择支付宝

                // 显示提示信息
                String renewalText = product.getString("renewalText");
                if (renewalText != null && !renewalText.isEmpty()) {
                    tvRenewalInfo.setText(renewalText);
                    tvRenewalInfo.setVisibility(View.VISIBLE);
                } else {
                    tvRenewalInfo.setVisibility(View.GONE);
                }

            } else {
                // With "zfb" closed neither row stays visible, but cycle products are already
                // filtered out by initItems in that case.
                llAliPay.setVisibility(View.GONE);
                tvRenewalInfo.setVisibility(View.GONE);
            }

        } else {
            // 非周期扣款商品，显示所有支付方式（恢复默认状态）
            if(mOpenPaymentMethod.contains("wx")) {
                // Leaving a cycle product restores rows from mOpenPaymentMethod but keeps payType
                // and icons, so payType stays 2 until the user taps the other row.
                llWxPay.setVisibility(View.VISIBLE);
            }else {
                llWxPay.setVisibility(View.GONE);
            }
            if(mOpenPaymentMethod.contains("zfb")) {
                llAliPay.setVisibility(View.VISIBLE);
            }else {
                llAliPay.setVisibility(View.GONE);
            }
            
            // 隐藏提示信息
            tvRenewalInfo.setVisibility(View.GONE);

        }

        // The log uses product.getString("id"); logging reaches here only for a non-null product.
        Log.i("PayDialog", "更新支付方式，商品ID: " + product.getString("id") +
                ", isCycle: " + isCycle +
                ", 支付方式: " + (payType == 1 ? "微信" : "支付宝"));
    }
    

    
    /**
     * 智能滚动到推荐商品
     */
    private void scrollToRecommendProduct(int recommendProductIndex) {

        // 使用post确保在布局完成后执行滚动
        mVipScrollView.post(() -> {
            // Recommended positions 0 to 2 scroll to the start; only later positions are centred.
            int targetScrollX = 0;

            // 如果推荐商品不在前3位，需要滚动
            if (recommendProductIndex > 2) {
                // 计算每个商品项的宽度
                int itemWidth = UIUtils.dpToPx(mContext, 120);
                // Read inside post so the scroller and llProducts already have their laid-out
                // widths.
                int scrollViewWidth = mVipScrollView.getWidth();
                
                // 计算需要滚动的位置，让推荐商品项居中
                targetScrollX = recommendProductIndex * itemWidth - (scrollViewWidth / 2) + (itemWidth / 2);
                
                // 确保不会滚动超出边界
                targetScrollX = Math.max(0, targetScrollX);
                // Example: with 120dp = 360 px, a width of 1080 and position 5, the target is 1800
                // - 540 + 180 = 1440, then capped at llProducts width minus 1080.
                int totalWidth = llProducts.getWidth();
                int maxScrollX = totalWidth - scrollViewWidth;
                targetScrollX = Math.min(targetScrollX, maxScrollX);

            }

            // 平滑滚动到目标位置
            mVipScrollView.smoothScrollTo(targetScrollX, 0);
            Log.i("PayDialog", "滚动到推荐商品（索引" + recommendProductIndex + "）位置: " + targetScrollX);

        });
    }
    

    
    /**
     * Sets the in-progress flag before choosing the route; every later exit path in the order
     * methods or the listener clears it.
     */
    private void goPay() {
        // 防止重复点击
        if (isPaymentInProgress) {
            Log.i("PayDialog", "goPay: 支付已在进行中，忽略重复点击");
            return;
        }
        
        // 标记支付进行中
        isPaymentInProgress = true;

        // Only payType 1 uses the WeChat order; any other value, including 2, uses the Alipay
        // order.
        if(payType == 1){
            // 微信支付逻辑
            getPayWXOrderInfo();
        } else {
            // 支付宝支付逻辑
            getPayAliOrderInfo();
        }
    }

    /**
     * Posts pay_id and page_opt to web/order/payWx with org.json objects, while SJPayTool takes a
     * fastjson object, which is why the names are fully qualified.
     */
    private void getPayWXOrderInfo() {

        // 构建JSON请求体
        org.json.JSONObject jsonParams = new org.json.JSONObject();
        try {
            // 构建PageOpt对象
            org.json.JSONObject pageOpt = new org.json.JSONObject();
            // Video and episode ids are sent as strings, not numbers.
            pageOpt.put("video_id", String.valueOf(mVideoId));
            pageOpt.put("episode_id", String.valueOf(mEpisodeIdx));
            // A null selectProduct throws here, and the outer catch logs it and clears the
            // in-progress flag.
            String payId = selectProduct.getString("id");
            
            // 将参数包装进JSON对象
            jsonParams.put("pay_id", payId);
            jsonParams.put("page_opt", pageOpt);

            Log.i("PayDialog", "短剧ID: " + mVideoId + ", 在第 " + mEpisodeIdx + " 集 使用微信支付，支付商品ID: " + payId);
            // 调用AppServer的静态方法
            AppServer.postJson("web/order/payWx", null, jsonParams, new AppServer.RequestCallback() {
                // The reply must hold an int "code"; 0 means the order was created and "data"
                // carries the payment fields.
                @Override
                public void onSuccess(org.json.JSONObject responseData) {
                    Log.i("PayDialog", "getPayWXOrderInfo 获取支付凭证:" + responseData);
                    try {
                        // 获取code字段
                        int code = responseData.getInt("code");

                        // 判断code是否为0
                        if (code == 0) {
                            Log.i("PayDialog", "getPayWXOrderInfo 获取支付凭证成功");
                            org.json.JSONObject data = responseData.getJSONObject("data");

                            // Seven fields are copied by name; a missing one throws JSONException
                            // and is handled in the catch below.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("appid", data.getString("appid"));
                            jsonObject.put("noncestr", data.getString("noncestr"));
                            jsonObject.put("partnerid", data.getString("partnerid"));
                            jsonObject.put("prepayid", data.getString("prepayid"));
                            jsonObject.put("sign", data.getString("sign"));
                            jsonObject.put("package", data.getString("package"));
                            jsonObject.put("timestamp", data.getString("timestamp"));

                            // The returned object reports only whether the payment was started;
                            // the outcome comes later through handlePayWxResult.
                            JSONObject json = SJPayTool.getInstance().wxPayNoCallback(jsonObject);

                            boolean status = json.getBoolean("status");
                            if(!status) {
                                String msg = json.getString("msg");
                                UIUtils.showToastCenter(mContext,msg);
                                isPaymentInProgress = false;
                            }
                            // On a successful start, the flag stays set until a listener callback
                            // clears it.
                            return;
                        } else {
                            // A non-zero code shows the server's "msg" and unlocks the button.
                            String responseMsg = responseData.getString("msg");
                            UIUtils.showToastCenter(mContext,responseMsg);
                            // 获取支付凭证失败，重置支付进行中状态
                            isPaymentInProgress = false;
                            return;
                        }
                    } catch (JSONException e) {
                        // Covers a missing "code", "data" or payment field in the reply.
                        Log.e("PayDialog", "解析验证码返回数据失败", e);
                        // 获取支付凭证失败，重置支付进行中状态
                        isPaymentInProgress = false;
                    }
                }

                // Network or server failure: logged only, no toast, and the user can tap again.
                @Override
                public void onError(String errorMessage) {
                    Log.e("PayDialog", "getPayWXOrderInfo 获取支付凭证失败:" + errorMessage);
                    // 获取支付凭证失败，重置支付进行中状态
                    isPaymentInProgress = false;
                }
            });

        } catch (Exception e) {
            // Catches failures while building the request, including a null selectProduct.
            Log.e("PayDialog", "getPayWXOrderInfo 构建JSON请求参数失败", e);
            // 获取支付凭证失败，重置支付进行中状态
            isPaymentInProgress = false;
        }
    }

    /**
     * Same flow as getPayWXOrderInfo, but posts to web/order/payApp and passes only "payInfo" on
     * to SJPayTool.
     */
    private void getPayAliOrderInfo() {

        // 构建JSON请求体
        org.json.JSONObject jsonParams = new org.json.JSONObject();
        try {
            // 构建PageOpt对象
            org.json.JSONObject pageOpt = new org.json.JSONObject();
            pageOpt.put("video_id", String.valueOf(mVideoId));
            pageOpt.put("episode_id", String.valueOf(mEpisodeIdx));
            String payId = selectProduct.getString("id");

            // 将参数包装进JSON对象
            jsonParams.put("pay_id", payId);
            jsonParams.put("page_opt", pageOpt);

            Log.i("PayDialog", "短剧ID: " + mVideoId + ", 在第 " + mEpisodeIdx + " 集 使用支付宝支付，支付商品ID: " + payId);
            // 调用AppServer的静态方法
            AppServer.postJson("web/order/payApp", null, jsonParams, new AppServer.RequestCallback() {
                @Override
                public void onSuccess(org.json.JSONObject responseData) {
                    Log.i("PayDialog", "getPayAliOrderInfo 获取支付凭证:" + responseData);
                    try {
                        // 获取code字段
                        int code = responseData.getInt("code");

                        // 判断code是否为0
                        if (code == 0) {
                            Log.i("PayDialog", "getPayAliOrderInfo 获取支付凭证成功");
                            org.json.JSONObject data = responseData.getJSONObject("data");

                            JSONObject jsonObject = new JSONObject();
                            // The server's "payInfo" string is handed on unchanged.
                            jsonObject.put("payInfo", data.getString("payInfo"));
                            // The outcome arrives later through handlePayAliResult, which the
                            // listener turns into success, cancel or failure.
                            JSONObject json = SJPayTool.getInstance().aliPayNoCallback(jsonObject);

                            boolean status = json.getBoolean("status");
                            if(!status) {
                                String msg = json.getString("msg");
                                UIUtils.showToastCenter(mContext,msg);
                                isPaymentInProgress = false;
                            }
                            // On a successful start the in-progress flag stays set until a
                            // listener callback clears it.
                            return;
                        } else {
                            String responseMsg = responseData.getString("msg");
                            UIUtils.showToastCenter(mContext,responseMsg);
                            // 获取支付凭证失败，重置支付进行中状态
                            isPaymentInProgress = false;
                            return;
                        }
                    } catch (JSONException e) {
                        Log.e("PayDialog", "解析验证码返回数据失败", e);
                        // 获取支付凭证失败，重置支付进行中状态
                        isPaymentInProgress = false;
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e("PayDialog", "getPayAliOrderInfo 获取支付凭证失败:" + errorMessage);
                    // 获取支付凭证失败，重置支付进行中状态
                    isPaymentInProgress = false;
                }
            });

        } catch (Exception e) {
            Log.e("PayDialog", "getPayAliOrderInfo 构建JSON请求参数失败", e);
            // 获取支付凭证失败，重置支付进行中状态
            isPaymentInProgress = false;
        }
    }

    /**
     * 更新会员时间
     * @return 购买的会员天数
     */
    private int updateVipTime() {

        // 会员天数
        int vipDuration = selectProduct.getIntValue("value");
        // 计算到期时间
        NewMediaFragment instance = NewMediaFragment.getCurrentInstance();
        // Both end times are Unix seconds; with no current fragment the user is handled as having
        // no active VIP.
        long currentVipEndTime = 0;
        if (instance != null) {
            currentVipEndTime = instance.getVipEndTime();
        }
        // 当前客户端时间（秒）
        long nowSeconds = System.currentTimeMillis() / 1000;
        long newVipEndTime;
        // Active VIP extends from the current end, otherwise from now; 30 days adds 30 * 86400 =
        // 2,592,000 seconds, and the 24L keeps the product in long arithmetic.
        if (currentVipEndTime > 0 && currentVipEndTime >= nowSeconds) {
            // 如果用户是有效会员，在原有基础上增加
            newVipEndTime = currentVipEndTime + (vipDuration * 24L * 60 * 60);
            Log.i("PayDialog", "在现有会员时间基础上增加");
        } else {
            // 如果用户无效或首次开通，从当前时间开始计算
            newVipEndTime = nowSeconds + (vipDuration * 24L * 60 * 60);
            Log.i("PayDialog", "会员已过期或首次开通，从当前时间开始计算");
        }
        // 更新会员到期时间
        if (instance != null) {
            // The fragment is updated first, then UserManager, so both hold the same end time.
            instance.setVipEndTime(newVipEndTime, true);
        }

        Log.i("PayDialog", "更新会员到期时间为: " + newVipEndTime);

        // 同时更新UserManager中的VIP时间
        UserManager userManager = UserManager.getInstance(mContext);
        if (userManager != null) {
            // Only the two VIP keys are put into the JSON passed to updateUserFromJson.
            JSONObject userInfoJson = new JSONObject();
            userInfoJson.put("vip_time_timestamp", newVipEndTime);
            // 计算并设置格式化的时间字符串
            String formattedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(newVipEndTime * 1000));
            // The seconds value is multiplied by 1000 for Date and formatted in the device's
            // default time zone and locale.
            userInfoJson.put("vip_time_str", formattedTime);
            userManager.updateUserFromJson(userInfoJson);
            Log.i("PayDialog", "onPaySuccess: 已更新UserManager会员时间至: " + formattedTime);

        }

        // Returns the days bought; the caller in onPaySuccess ignores the value.
        return vipDuration;
    }

    /**
     * 更新K币余额
     * @return 新增的K币数量
     */
    private int updateUserKCoin() {

        // The product's "value" is the number of K-coins added; a missing key gives 0.
        int kCoin = selectProduct.getIntValue("value");


        // 更新UserManager中的K币信息
        UserManager userManager = UserManager.getInstance(mContext);
        if (userManager != null) {
            // Logs the balance before and after ChangeKCoin, so the change can be checked in the
            // log.
            Log.i("PayDialog", "onPaySuccess: 当前K币余额: " + userManager.getUserInfo().getKCoin() + ", 添加K币: " + kCoin);

            // 增加K币余额
            userManager.ChangeKCoin(kCoin);


            Log.i("PayDialog", "onPaySuccess: 已更新UserManager K币余额至: " + userManager.getUserInfo().getKCoin());

        }

        // Returns the coins added; onPaySuccess does not use the result.
        return kCoin;
    }
    
    /**
     * Every close, from the back button, after success or by the system, passes here.
     */
    @Override
    public void dismiss() {

        // Clears the static slot even if a different instance registered it.
        if (payResultListener != null) {
            Log.i("PayDialog", "dismiss: 清除支付结果监听器");
            clearPayResultListener();
        }

        // The ad fallback runs after the window is gone.
        super.dismiss();
        
        // 检查支付是否成功，如果未成功则触发激励广告
        if (!paymentSuccessful) {
            // Only unpaid closes reach here; onPaySuccess sets paymentSuccessful before calling
            // dismiss, so a paid close never shows the ad.
            NewMediaFragment instance = NewMediaFragment.getCurrentInstance();
            if (instance != null) {
                instance.payFailAndShowAdUnlock();
            }
        }
    }
}
