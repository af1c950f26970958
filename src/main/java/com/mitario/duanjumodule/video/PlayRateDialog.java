/*
 * Shows a playback-speed picker. The constructor settles the list of rates, falling back to a
 * fixed default list. onCreate picks the portrait or landscape layout, pins the window to the
 * bottom or right edge, and adds one button per rate to ll_play_rates. Tapping a button passes the
 * rate to the listener, if one is set, and then dismisses. The listener is read at click time, so
 * it can be set any time before the user taps.
 */
package com.mitario.duanjumodule.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.utils.UIUtils;

/**
 * 倍速选择弹窗：竖屏从底部弹出，横屏从右侧弹出
 */
public class PlayRateDialog extends Dialog {
    /**
     * mCurrentRate only decides which button gets the selected background; a tap does not change
     * it.
     */
    private final float mCurrentRate;
    private final JSONArray mRates; // 页面传入的 playRateArr，如 [0.75, 1, 1.5, 2]
    private final boolean mLandscape;
    private OnPlayRateSelectedListener mListener;

    public interface OnPlayRateSelectedListener {
        void onPlayRateSelected(float playRate);
    }

    public PlayRateDialog(Context context, float currentRate, JSONArray rates, boolean landscape) {
        super(context);
        mCurrentRate = currentRate;
        // 页面未传倍速列表时使用常用倍速
        mRates = rates != null && !rates.isEmpty() ? rates : JSONArray.parseArray("[0.75,1.0,1.25,1.5,2.0]");
        mLandscape = landscape;
    }

    public void setOnPlayRateSelectedListener(OnPlayRateSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mLandscape ? R.layout.dialog_play_rate_landscape : R.layout.dialog_play_rate);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width and height edits on params take effect only when they are written back through
            // setAttributes below.
            WindowManager.LayoutParams params = window.getAttributes();
            if (mLandscape) {
                window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setWindowAnimations(R.style.RightSlideAnimation);
            } else {
                window.setGravity(Gravity.BOTTOM);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setWindowAnimations(R.style.BottomDialogAnimation);
            }
            window.setAttributes(params);
        }
        setCanceledOnTouchOutside(true);

        findViewById(R.id.btn_dialog_play_rate_close).setOnClickListener(v -> dismiss());

        // 每个倍速一个按钮，当前倍速高亮；竖屏横向平分，横屏纵向排列
        LinearLayout llPlayRates = findViewById(R.id.ll_play_rates);
        for (int i = 0; i < mRates.size(); i++) {
            // getFloatValue converts each element, so integer entries such as 1 become 1.0f;
            // string concatenation then labels them "1.0X", while 1.5 gives "1.5X".
            float rate = mRates.getFloatValue(i);
            TextView item = new TextView(getContext());
            item.setText(rate + "X");
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.WHITE);
            item.setTextSize(14);
            // A tolerance comparison stands in for == because the JSON value and the current rate
            // can differ by float rounding; any difference under 0.001 counts as current.
            item.setBackgroundResource(Math.abs(rate - mCurrentRate) < 0.001f
                    ? R.drawable.playrate_button_bg_select : R.drawable.playrate_button_bg);
            // In portrait, zero width with weight 1 splits the row equally, so five rates each get
            // a fifth; in landscape, each button fills the width and is 44dp tall.
            LinearLayout.LayoutParams lp = mLandscape
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPx(getContext(), 44))
                    : new LinearLayout.LayoutParams(0, UIUtils.dpToPx(getContext(), 40), 1f);
            int margin = UIUtils.dpToPx(getContext(), 4);
            lp.setMargins(margin, margin, margin, margin);
            // rate is captured fresh on each loop pass, so each button reports its own value; the
            // listener runs before dismiss.
            item.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onPlayRateSelected(rate);
                }
                dismiss();
            });
            llPlayRates.addView(item, lp);
        }
    }
}
