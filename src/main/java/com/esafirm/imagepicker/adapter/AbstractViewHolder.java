/*
 * RecyclerView holder base whose public image view and progress bar ImageCacheManager reads; the
 * constructor leaves both null, so subclasses must assign them.
 */
package com.esafirm.imagepicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import net.quamefen.social.androidplugin.view.CustomProgressbar;

public abstract class AbstractViewHolder
extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public CustomProgressbar progressbar;

    public AbstractViewHolder(View view) {
        super(view);
    }
}
