/*
 * Shows the images in GalleryManager's current selection as thumbnails and lets the user remove
 * one after a confirm dialog. refreshList re-reads the selection into mImages and redraws; it runs
 * from the constructor and again after each removal. A removal first drops the image from
 * GalleryManager, then tells the ThumbnailListListener, then refreshes, so the listener runs
 * before this list is reloaded. Images with a negative id load from a local file path; others load
 * from their source location as given.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog.OnDialogClickListener;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ThumbnailListAdapter extends BaseAdapter implements OnItemClickListener {

    /**
     * Called after a thumbnail has been removed from the selection.
     */
    public interface ThumbnailListListener {
        public void onRemovedThumbnail();
    }

    private String TAG = "ThumbnailListAdapter";

    private Activity mActivity;
    /**
     * Filled by refreshList from GalleryManager; null gives zero rows.
     */
    private List<ImageData> mImages;
    private ThumbnailListListener mListener;

    public ThumbnailListAdapter(Activity activity, ThumbnailListListener listener) {
        super();
        mActivity = activity;
        mListener = listener;
        refreshList();
    }

    @Override
    public int getCount() {
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public ImageData getItem(int position) {
        return mImages == null ? null : mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copied into a final local so the anonymous listener can use the tapped position.
        final int fPosition = position;
        BaseDialog dialog = new BaseDialog(mActivity, R.string.delete,
                new int[] { R.string.cancel, R.string.ok });
        dialog.setOnDialogClickListener(new OnDialogClickListener() {
            @Override
            public void onClickButton(int resId, Object... results) {
                // Only OK acts; cancel, or any other button, makes no change to the selection.
                switch (resId) {
                    case R.string.ok:
                        // The image is looked up when OK is pressed, using the position captured
                        // at the tap and the list read at the last refresh.
                        GalleryManager.removeSelection(mImages.get(fPosition));
                        mListener.onRemovedThumbnail();
                        refreshList();
                        break;
                }
            }
        });
        dialog.show();
    }

    public void refreshList() {
        // Also called from the constructor, so the adapter shows the selection as it is at
        // creation.
        mImages = GalleryManager.getSelection();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            ViewHolder holder;

            if (v == null) {
                LayoutInflater li = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.item_thumbnail_list, parent, false);

                holder = new ViewHolder();

                holder.mIvImage = (ImageView) v.findViewById(R.id.ivImage);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageData image = mImages.get(position);
            if (image.getId() < 0) {
                // local file path
                ImageLoader.getInstance().displayImage("file://" + image.getSrcLocation(),
                        holder.mIvImage, VsnsApp.getDisplayImageOptions());
            } else {
                // Non-negative ids pass the source location to ImageLoader unchanged, with no
                // scheme added.
                ImageLoader.getInstance().displayImage(image.getSrcLocation(),
                        holder.mIvImage, VsnsApp.getDisplayImageOptions());
            }
        } catch (Exception e) {
            // Errors are only printed; the row is returned as far as it was bound.
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Caches the image view so recycled rows skip findViewById.
     */
    class ViewHolder {
        public ImageView mIvImage;
    }
}
