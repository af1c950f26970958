/*
 * Builds a bottom-sheet style episode picker inside a full-screen translucent dialog: a white
 * panel with a cover poster, title, episode count, a collect toggle and a scrollable grid of
 * episode buttons. newInstance must run first, because it stores the options, the free-episode
 * list and the callback id in static fields. onCreateView reads those fields to build every view,
 * and the shared episode listener reads them to report a choice. Picking an episode sends a JSON
 * message through SJActivity.callBack and dismisses the dialog; tapping outside the panel
 * dismisses it with no message. Every size and position is a fraction of the display size, and
 * onDestroy clears the callback and options unless the activity is only changing configuration.
 */
package com.mitario.duanjumodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;

public class SJDialogFragment extends DialogFragment {
    private Activity mContext;
    /**
     * Static, so the values set by newInstance are shared by every instance and outlive a single
     * fragment; onCreateView and the episode listener both throw if this is null when they run.
     */
    private static JSONObject mOptions = null;
    private static JSONArray mfreeSets ;
    private static String mCallback;
    private GridLayout mGridLayout;
    /**
     * Starts from the "isCollect" option in onCreateView and afterwards changes only through the
     * collect button's own listener.
     */
    private boolean isCollect=false;
    public boolean isAdObj=false;
    /**
     * One listener is shared by all episode buttons in the grid; it tells them apart only by the
     * tag each button carries.
     */
    private View.OnClickListener onClickListener= new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            int MaxIndex = 1;
            // The tag is the 1-based episode number set in the grid loop, so the first button
            // reports 1, not 0.
            int Index = (Integer)view.getTag();
            // isAutoplay defaults to true when the key is missing.
            boolean isAutoplay = (boolean) mOptions.getOrDefault("isAutoplay",true);
            Log.d("SJDialogFragment","onClickListener isAutoplay:"+isAutoplay);
            if(isAutoplay){
                for (int i = 0; mfreeSets != null && i < mfreeSets.size();i++) {
                    if ((Integer) mfreeSets.get(i)>MaxIndex)
                        MaxIndex =(Integer) mfreeSets.get(i);

                }
            }
            // The chosen episode is reported with autoplay on or off. The callback id is cleared
            // in onDestroy, so a click that arrives after destruction sends nothing.
            if (mCallback != null) {
                // The message always carries code 0, type "other", func "xuanji" and the picked
                // episode number, e.g. {"code":0,"type":"other","func":"xuanji","index":3} for the
                // third button.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("type", "other");
                jsonObject.put("func", "xuanji");
                jsonObject.put("index", Index);
                SJActivity.callBack(mCallback, jsonObject);
            }
            dismiss();
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is captured here because onCreateDialog, getDisplaySize and onDestroy all use
        // it, and each of them runs after onCreate.
        mContext = getActivity();
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
        // Runs in onCreate, before onCreateView, so the drawables loaded while building the grid
        // use the adjusted density.
        setDensity();
    }

    /**
     * Options go into static fields instead of the arguments Bundle, which stays empty; options
     * must be non-null, since getOrDefault is called on it at once.
     */
    public static SJDialogFragment newInstance(JSONObject options,String callback) {
        mOptions = options;
        // A "freeSets" value that is not a JSON array fails this cast; a missing key leaves
        // mfreeSets null, and then every episode shows the lock icon.
        mfreeSets = (JSONArray) mOptions.getOrDefault("freeSets",null);
        mCallback = callback;
        Bundle args = new Bundle();

        SJDialogFragment fragment = new SJDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Depends on mContext from onCreate; the translucent theme lets the dimmed area around the
        // panel show what is behind the dialog.
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);  //将状态栏设置成透明色。

        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        // Outside touches do not cancel the dialog, but the full-screen root view has its own
        // click listener that dismisses it, and the back key still cancels.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Every width, height, margin and text size in onCreateView is scaled from this point, e.g.
     * 1080x1920 on a portrait phone.
     */
    public Point getDisplaySize() {
        WindowManager windowManager = mContext.getWindowManager();
        Point outPoint = new Point();
        windowManager.getDefaultDisplay().getSize(outPoint);
        return outPoint;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared statics are kept across a configuration change so the recreated fragment
        // can rebuild its views; otherwise they are cleared on destroy.
        if (mContext.isChangingConfigurations()) {
            return;
        }
        // mfreeSets is not cleared here; the next newInstance call overwrites it.
        if (mCallback != null)
        {
            mCallback = null;
        }
        if (mOptions != null)
        {
            mOptions = null;
        }
    }
    private void setDensity() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The configuration is rewritten only when the current density differs from the device's
        // stable density, which undoes a display-size setting the user has changed.
        if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root fills the dialog, and a click on it dismisses the dialog; child views that must
        // not dismiss it handle their clicks themselves.
        FrameLayout rootView = new FrameLayout(mContext);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        Point point = getDisplaySize();
        View contentView = new View(getContext());
        contentView.setBackgroundColor(Color.WHITE);
        GradientDrawable gradientDrawable = new GradientDrawable();
        try {
            gradientDrawable.setColor(Color.WHITE);
            // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two top corners are rounded by 30px.
            float[] corner = {30, 30, 30, 30, 0, 0, 0, 0,};
            gradientDrawable.setCornerRadii(corner);
        } catch (Exception e) {
            gradientDrawable.setColor(Color.WHITE);
        }
        contentView.setBackground(gradientDrawable);
        // The panel is 62.8% of the display height and sits at the bottom; at 1920px tall that is
        // (int) 1206.15 = 1206px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(point.x, (int) ((point.y) * 0.6282051f));
        params.gravity = Gravity.BOTTOM;
        contentView.setLayoutParams(params);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consume the click so the panel does not dismiss the dialog
            }
        });
        rootView.addView(contentView);


        ImageView imageView = new ImageView(getContext());
        String cover_image = (String) mOptions.getOrDefault("cover_image","");
        float imageHeight = point.y * 0.13846155f;
        float ImageWidth = point.x * 0.25f;
        // The radius scales with the poster area; at 1080x1920 it is 270 × 265.85 / 1620 ≈ 44px.
        int corners = (int) (ImageWidth * imageHeight*(1/1620.0f));
        RequestOptions options = new RequestOptions().transform(new RoundedCorners(corners));
        Glide.with(this).load(cover_image).apply(options).into(imageView);
        // The bottom margin is 53.2% and the height 19.2%, so the poster's top is 72.4% of the
        // height from the bottom while the panel's top is at 62.8%; the poster sticks out about
        // 9.6% above the panel (at 1920px, about 185px).
        FrameLayout.LayoutParams posterLayoutParams = new FrameLayout.LayoutParams((int) (point.x * 0.25f), (int) (point.y * 0.1923077f));
        posterLayoutParams.leftMargin = (int) (point.x * 0.013888889f);
        posterLayoutParams.bottomMargin = (int) (point.y * 0.53205127f);
        posterLayoutParams.gravity = Gravity.BOTTOM;
        imageView.setLayoutParams(posterLayoutParams);
        // An empty listener still consumes the tap, so a touch on the poster's raised part does
        // not reach the root and dismiss the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        rootView.addView(imageView);


        //titleLayout
        LinearLayout titleLayout = new LinearLayout(getContext());
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.BOTTOM;
        // 26.4% of the width equals the poster's 1.4% left margin plus its 25% width, so the title
        // starts right beside the poster.
        titleLayoutParams.leftMargin = (int) (point.x * 0.2638889f);
        titleLayoutParams.bottomMargin = (int) (point.y * 0.5435898f);
        titleLayout.setLayoutParams(titleLayoutParams);
        rootView.addView(titleLayout);

        TextView titleView = new TextView(getContext());
        titleView.setText((String) mOptions.getOrDefault("title","title"));
        titleView.setTextColor(Color.BLACK);
        titleView.setMaxLines(1);
        // Text size is in raw pixels from the width, e.g. 1080 × 0.0463 = 50px, so it does not
        // follow the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (point.x * 0.046296295f));
        titleView.setLayoutParams(new FrameLayout.LayoutParams((int) (point.x * 0.43055555f), ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.addView(titleView);

        TextView subTitleView = new TextView(getContext());
        // Shows the "total" option between the two characters, or nothing between them if the key
        // is missing.
        subTitleView.setText("共"+mOptions.getOrDefault("total","")+"集");
        subTitleView.setTextColor(Color.argb(102, 40, 40, 40));
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (point.x * 0.041666668f));
        subTitleView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.addView(subTitleView);


        //Button collect
        isCollect = (boolean) mOptions.getOrDefault("isCollect",false);
        Button collectBtn = new Button(getContext());
        collectBtn.setText("追剧");
        collectBtn.setTextColor(Color.WHITE);
        collectBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (point.x * 0.046296295f));
        GradientDrawable gradientDrawableBtn = new GradientDrawable();
        try {
            gradientDrawableBtn.setShape(GradientDrawable.RECTANGLE);
            gradientDrawableBtn.setUseLevel(false);
            gradientDrawableBtn.setBounds(0,0,0,0);
            gradientDrawableBtn.setColor(0xffff7816);
            gradientDrawableBtn.setCornerRadius(30);
        } catch (Exception e) {
            gradientDrawableBtn.setColor(0xffff7816);
            gradientDrawableBtn.setShape(GradientDrawable.RECTANGLE);

        }
        if (isCollect){
            collectBtn.setText("已追剧");
            gradientDrawableBtn.setColor(0xffbfc9d4);
        }
        collectBtn.setBackground(gradientDrawableBtn);
        FrameLayout.LayoutParams collectBtnParams = new FrameLayout.LayoutParams((int) (point.x * 0.25f), (int) (point.y * 0.06410257f));
        collectBtnParams.gravity = Gravity.BOTTOM;
        collectBtnParams.leftMargin = (int) (point.x * 0.7083333f);
        collectBtnParams.bottomMargin = (int) (point.y * 0.55128205f);
        collectBtn.setLayoutParams(collectBtnParams);
        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling only swaps the label and recolors the same background drawable in
                // place; no callback is sent, so the new state lives only in isCollect.
                isCollect = !isCollect;
                if (!isCollect){
                    collectBtn.setText("追剧");
                    gradientDrawableBtn.setColor(0xffff7816);
                }else {
                    collectBtn.setText("已追剧");
                    gradientDrawableBtn.setColor(0xffbfc9d4);
                }

            }
        });
        rootView.addView(collectBtn);


        ScrollView scrollView = new ScrollView(getContext());
        // The grid's scroll area covers the bottom 50.6% of the height, below the title row and
        // collect button, which sit at 54.4% and 55.1% from the bottom.
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(point.x, (int) (point.y * 0.50641024f));
        scrollParams.gravity = Gravity.BOTTOM;
        scrollView.setLayoutParams(scrollParams);

        mGridLayout = new GridLayout(getContext());
        // As many fixed-width cells as fit across, then the leftover space is split on both sides:
        // at 1080px a cell is (int) 263.99 = 263, 1080 / 263 = 4 columns, gridWidth 1052, left
        // margin 14.
        int colums = point.x / (int) (point.x * 0.24444444f);
        mGridLayout.setColumnCount(colums);
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int gridWidth = colums * (int) (point.x * 0.24444444f);
        gridParams.leftMargin = (point.x - gridWidth) / 2;
        mGridLayout.setLayoutParams(gridParams);

        // Buttons are numbered from 1 to total; a total of 0 or less creates no buttons, and a
        // non-integer value fails the cast.
        int total = (int) mOptions.getOrDefault("total", 1);
        for (int i = 1; i <= total; i++) {
            Button button = new Button(getContext());
            button.setText("第" + String.valueOf(i) + "集");
            button.setTag(i);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (point.x * 0.037037037f));
            button.setOnClickListener(onClickListener);

            Drawable drawable = getResources().getDrawable(R.mipmap.playable_anthology_lock);
            // The lock icon keeps its natural size but is shifted right by 1.85% of the width
            // inside the button.
            drawable.setBounds((int) (point.x * 0.018518519f), 0, (int) (point.x * 0.018518519f) + drawable.getMinimumWidth(), drawable.getMinimumHeight());
            button.setCompoundDrawables(drawable, null, null, null);

            // contains compares each entry with the boxed Integer i, so only entries equal to that
            // Integer unlock the episode.
            if (mfreeSets!=null && mfreeSets.contains(i)){
                button.setCompoundDrawables(null, null, null, null);
            }

            GradientDrawable episodeBackground = new GradientDrawable();
            try {
                episodeBackground.setShape(GradientDrawable.RECTANGLE);
                // The stroke is fully transparent, so it adds no visible border.
                episodeBackground.setStroke((int) (point.x * 0.018518519f), 0x00000000);
                episodeBackground.setColor(0xfff5f6fa);
                episodeBackground.setCornerRadius(30);
            } catch (Exception e) {
                episodeBackground.setColor(0xfff5f6fa);
                episodeBackground.setShape(GradientDrawable.RECTANGLE);

            }

            // The current episode, "index" or 1 by default, gets a peach background;
            // setCompoundDrawables replaces all four sides, so the playing icon at the bottom also
            // removes any lock icon.
            if (i==(int)mOptions.getOrDefault("index",1)){
                episodeBackground.setColor(0xffffe6d7);
                Drawable playingIcon = getResources().getDrawable(R.mipmap.bofangzhong);
                int iw = playingIcon.getMinimumWidth();
                int ih = playingIcon.getMinimumHeight();
                // The icon's bounds are scaled from the display, not from its natural size; at
                // 1080x1920 they are (0, 9, 105, 33).
                playingIcon.setBounds(0, (int) (point.x * 0.009259259f), (int) (point.x * 0.097222224f), (int) (point.y * 0.017578125f));
                button.setCompoundDrawables(null, null, null,playingIcon);
            }


            button.setBackground(episodeBackground);


            // Every cell is 24.4% of the width, the same width used for the column count, and
            // 7.03% of the height (135px at 1920).
            FrameLayout.LayoutParams btnLayoutParams = new FrameLayout.LayoutParams((int) (point.x * 0.24444444f), (int) (point.y * 0.0703125f));
            button.setLayoutParams(btnLayoutParams);
            mGridLayout.addView(button);
        }

        scrollView.addView(mGridLayout);
        rootView.addView(scrollView);


        return rootView;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }
}
