/*
 * Builds the dialog shown when the user leaves playback. Up to three fixed slots are filled with
 * recommended dramas, each showing a cover and a title. Clicking a slot asks the current
 * NewMediaFragment to play that drama. The two buttons close either the player page or just the
 * dialog. All wiring happens in onCreate, so the list passed to the constructor must be non-null
 * and complete before the dialog is first shown.
 */
package com.mitario.duanjumodule.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;

import java.util.List;

/**
 * 退出播放页时的挽留弹窗：展示最多3部推荐短剧，点击直接切换观看
 */
public class NewVideoExitDialog extends Dialog {
    /**
     * COVER_IDS and TITLE_IDS are parallel arrays: slot i uses COVER_IDS[i] and TITLE_IDS[i], and
     * their length caps the slots, so recommendations past the third are never shown.
     */
    private static final int[] COVER_IDS = {R.id.iv_drama_1, R.id.iv_drama_2, R.id.iv_drama_3};
    private static final int[] TITLE_IDS = {R.id.tv_drama_1, R.id.tv_drama_2, R.id.tv_drama_3};
    private final List<NewVideoInfo> mRecommended;

    public NewVideoExitDialog(Context context, List<NewVideoInfo> recommended) {
        super(context);
        mRecommended = recommended;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_video_exit);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 推荐为空时隐藏推荐区域，多余的位置隐藏
        findViewById(R.id.ll_recommended_dramas).setVisibility(mRecommended.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < COVER_IDS.length; i++) {
            ImageView ivCover = findViewById(COVER_IDS[i]);
            // The cover's parent view is the clickable slot and the one hidden when empty, so the
            // layout must keep each cover a direct child of its slot container.
            View item = (View) ivCover.getParent();
            if (i >= mRecommended.size()) {
                // INVISIBLE rather than GONE keeps an empty slot's space, so with one or two
                // recommendations the filled slots keep their positions.
                item.setVisibility(View.INVISIBLE);
                continue;
            }
            NewVideoInfo info = mRecommended.get(i);
            ((TextView) findViewById(TITLE_IDS[i])).setText(info.getTitle());
            Glide.with(getContext()).load(info.getCoverImageUrl()).into(ivCover);
            item.setOnClickListener(v -> {
                // showOtherVideo 会关闭本弹窗
                NewMediaFragment fragment = NewMediaFragment.getCurrentInstance();
                if (fragment != null) {
                    fragment.showOtherVideo(info.getVideoId());
                }
                // The isShowing check avoids a second dismiss when the fragment already closed the
                // dialog, and still closes it when no current fragment exists.
                if (isShowing()) {
                    dismiss();
                }
            });
        }

        // 残忍离开：关闭播放页；继续观看：关闭弹窗
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            // The dialog always closes; closeVC is skipped when no current fragment instance
            // exists, so the button then only closes the dialog.
            dismiss();
            NewMediaFragment fragment = NewMediaFragment.getCurrentInstance();
            if (fragment != null) {
                fragment.closeVC();
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(v -> dismiss());
    }
}
