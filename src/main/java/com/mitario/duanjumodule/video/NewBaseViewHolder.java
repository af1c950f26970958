/*
 * A RecyclerView.ViewHolder that only wraps the given item view.
 */
package com.mitario.duanjumodule.video;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NewBaseViewHolder extends RecyclerView.ViewHolder {
    public NewBaseViewHolder(View itemView) {
        super(itemView);
    }
}
