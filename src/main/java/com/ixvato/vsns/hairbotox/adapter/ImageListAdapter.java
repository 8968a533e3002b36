/*
 * Shows images with a thumbnail, a selection checkbox and a label, and keeps selection in step
 * with GalleryManager. Thumbnails load asynchronously from local paths. Ticking a box first asks
 * GalleryManager whether another selection is allowed, then marks the ImageData and adds it there;
 * unticking removes it. Row taps report only the position to the ImageListListener, while every
 * checkbox click ends with onChecked.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.fragment.ImageListFragment.ImageListListener;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageListAdapter extends BaseAdapter implements OnItemClickListener {
	class ViewHolder {
		public ImageView mIvImage;
		public CheckBox  mCbSelect;
		public TextView mTvLabel;
	}

	private String TAG = ImageListAdapter.class.getSimpleName();
	
	private List<ImageData> mImages;
	private Activity mActivity;
	private ImageListListener mListener;
	
	public ImageListAdapter(Activity activity, List<ImageData> images, ImageListListener listener) {
		mActivity = activity;
		mImages = images;
		mListener = listener;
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
		// Only the position is passed, not the ImageData.
		mListener.onClicked(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		try {
			if (v == null) {
	            LayoutInflater li = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = li.inflate(R.layout.item_image_list, parent, false);
	            
	            holder = new ViewHolder();
	            holder.mIvImage = (ImageView) v.findViewById(R.id.ivImage);
	            holder.mCbSelect = (CheckBox) v.findViewById(R.id.cbSelect);
	            holder.mTvLabel = (TextView) v.findViewById(R.id.tvLabel);
	            
	            v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ImageData image = mImages.get(position);
			// Final copies so the anonymous listeners below can capture them.
			final ViewHolder fHolder = holder;
			ImageLoader.getInstance().displayImage("file://" + image.getSrcLocation(), holder.mIvImage, VsnsApp.getDisplayImageOptions(), new ImageLoadingListener() {
		        // Shows a placeholder icon while loading, so a recycled view does not keep the
		        // previous row's picture.
		        @Override
		        public void onLoadingStarted(String imageUri, View view) {
		            ((ImageView)view).setImageResource(R.drawable.icon_gallery_photo);
		        }

		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        }

		        // Sets the decoded bitmap explicitly once loading completes.
		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	((ImageView)view).setImageBitmap(loadedImage);
		        }

		        @Override
		        public void onLoadingCancelled(String imageUri, View view) {
		        }
		    });
            // The checkbox state comes from the ImageData, so recycled rows show the right
            // selection.
            holder.mCbSelect.setChecked(image.isSelected());
            // A new click listener is set on every bind, replacing the old one so it acts on this
            // row's image.
            holder.mCbSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// isChecked already reflects the new state after the click has toggled it.
					if (fHolder.mCbSelect.isChecked()) {
						// When the limit is reached, the box is reverted and nothing is added, but
						// onChecked below still runs.
						if (!GalleryManager.canAddSelection(mActivity)) {
							Toast.makeText(mActivity, R.string.image_limitation, Toast.LENGTH_LONG).show();
							fHolder.mCbSelect.setChecked(false);
						} else {
							image.setSelected(true);	
							GalleryManager.addSelection(image, true);
						}
					} else {
						image.setSelected(false);
						GalleryManager.removeSelection(image);
					}
					mListener.onChecked();
				}
			});
            // The label is shown only for images whose path begins with the app's external cache
            // directory path. Other paths hide it with GONE, which also frees its space in the
            // layout.
            holder.mTvLabel.setVisibility((image.getSrcLocation().startsWith(mActivity.getExternalCacheDir().toString())) ? View.VISIBLE : View.GONE);
	            
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return v;
	}
}
