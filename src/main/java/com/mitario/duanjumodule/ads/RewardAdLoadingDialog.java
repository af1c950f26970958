/*
 * Shows a non-cancellable, title-less dialog with a transparent window background and an animated
 * GIF loading indicator.
 */
package com.mitario.duanjumodule.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;

public class RewardAdLoadingDialog extends Dialog {

    /**
     * Back press and outside taps cannot dismiss it, so the caller must call dismiss when loading
     * ends.
     */
    public RewardAdLoadingDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_ad_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImageView imageView = findViewById(R.id.loading_image);
        // Glide's asGif decodes the mipmap resource as an animated GIF into the layout's image
        // view.
        Glide.with(getContext()).asGif().load(R.mipmap.loading4).into(imageView);
    }
}
