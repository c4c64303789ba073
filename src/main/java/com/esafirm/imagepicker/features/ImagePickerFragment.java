/*
 * Shows device images as a three-column grid on two levels. loadImages reads image paths from the
 * media store, newest first, and groups them in mFolders by parent directory. showFolders puts
 * each folder's first path into mItems, showFolder puts one folder's paths there, and both then
 * refresh mAdapter. mItems is what the adapter binds and what a click reads, and a null
 * mOpenFolder marks the folder level. A click on a folder cover opens that folder; inside a
 * folder, a click hands the path to the activity's plugin unless the cell's view is tagged
 * "ImageCorrupted".
 */
package com.esafirm.imagepicker.features;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.esafirm.imagepicker.adapter.AbstractViewHolder;
import com.esafirm.imagepicker.features.imageloader.ImageCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quamefen.social.androidplugin.view.CustomProgressbar;

/**
 * The device's images in a grid, first by folder: a tap on a folder shows its images, a tap on an
 * image picks it, and back from a folder returns to the folders.
 */
public class ImagePickerFragment extends Fragment {
    /**
     * Each cell's height is the grid width divided by this, so cells in three columns come out
     * about square; the same number goes to every image load.
     */
    private static final int COLUMNS_COUNT = 3;

    /** Folder name to its image paths, newest first. */
    private final Map<String, List<String>> mFolders = new LinkedHashMap<>();
    /**
     * Adapter positions index this list directly.
     */
    private final List<String> mItems = new ArrayList<>();
    private String mOpenFolder;
    private RecyclerView.Adapter<AbstractViewHolder> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs the media query synchronously, before the adapter exists, so that showFolders below
        // has folders to list.
        loadImages();

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS_COUNT));
        mAdapter = new RecyclerView.Adapter<AbstractViewHolder>() {
            @Override
            public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(AbstractViewHolder holder, int position) {
                String path = mItems.get(position);
                // The cell wants its new path and drops an earlier corrupt mark, also on a cache hit.
                holder.imageView.setTag(path);
                holder.itemView.setTag(null);
                ImageCacheManager.get().loadBitmap(holder, path, COLUMNS_COUNT);
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        };
        recyclerView.setAdapter(mAdapter);
        // Comes after mAdapter is set, since showFolders calls notifyDataSetChanged on it.
        showFolders();
        return recyclerView;
    }

    private void loadImages() {
        // Cleared so that a second onCreateView rebuilds the folders instead of adding duplicate
        // paths.
        mFolders.clear();
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                String folder = new File(path).getParent();
                // The map keeps the order of first insertion, so with the DATE_ADDED DESC sort the
                // folders are listed by their newest image and each list stays newest first.
                if (!mFolders.containsKey(folder)) {
                    mFolders.put(folder, new ArrayList<String>());
                }
                mFolders.get(folder).add(path);
            }
        } finally {
            cursor.close();
        }
    }

    /** Each folder is shown by its newest image. */
    private void showFolders() {
        mOpenFolder = null;
        mItems.clear();
        for (List<String> paths : mFolders.values()) {
            // A list is only created right before a path is added to it, so index 0 exists and is
            // the folder's newest image.
            mItems.add(paths.get(0));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void showFolder(String folder) {
        mOpenFolder = folder;
        mItems.clear();
        // Copies the references, so clearing mItems later leaves mFolders intact.
        mItems.addAll(mFolders.get(folder));
        mAdapter.notifyDataSetChanged();
    }

    private AbstractViewHolder createItemViewHolder(ViewGroup parent) {
        FrameLayout itemView = new FrameLayout(parent.getContext());
        // Before layout the parent width can be 0, and the cell then wraps its content. Example: a
        // 1080-pixel grid gives 360-pixel rows.
        int size = parent.getWidth() / COLUMNS_COUNT;
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT));
        final AbstractViewHolder holder = new AbstractViewHolder(itemView) {
        };
        holder.imageView = new ImageView(parent.getContext());
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        itemView.addView(holder.imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.progressbar = new CustomProgressbar(parent.getContext());
        itemView.addView(holder.progressbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the list changes when the level switches; NO_POSITION
                // arrives while a data change is still pending.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                String path = mItems.get(position);
                // A corrupt cover still opens its folder, since the tag only blocks a pick inside
                // a folder. The activity must implement ImagePickerDelegate or the cast throws.
                if (mOpenFolder == null) {
                    showFolder(new File(path).getParent());
                } else if (!"ImageCorrupted".equals(v.getTag())) {
                    ((ImagePickerPlugin.ImagePickerDelegate) getActivity()).getImagePickerPlugin().onImagePicked(path);
                }
            }
        });
        return holder;
    }

    /** True when back closed an open folder. */
    public boolean onActivityBackPressed() {
        if (mOpenFolder != null) {
            showFolders();
            return true;
        }
        return false;
    }
}
