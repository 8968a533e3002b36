/*
 * Lists photo galleries as rows showing a cover image and the bucket name with its item count, and
 * reports a tapped gallery to a GalleryListener. Covers load asynchronously through Universal
 * Image Loader from local file paths, using the app's shared display options.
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
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.fragment.GalleryFragment.GalleryListener;
import com.ixvato.vsns.hairbotox.manager.GalleryManager.GalleryData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryListAdapter extends BaseAdapter implements OnItemClickListener {
	
	class ViewHolder {
		public ImageView mIvCover;
		public TextView  mTvBucketInfo;
		public TextView  mTvCount;
	}

	private String TAG = GalleryListAdapter.class.getSimpleName();
	
	private List<GalleryData> mGalleries = new ArrayList<GalleryData>();
	private Activity mActivity;
	private GalleryListener mListener;
	
	public GalleryListAdapter(Activity activity, List<GalleryData> galleries, GalleryListener listener) {
		// The cast requires an ArrayList; any other List type throws ClassCastException here.
		mGalleries = (ArrayList<GalleryData>) galleries;
		mActivity = activity;
		mListener = listener;
	}
	
	@Override
	public int getCount() {
		// getCount and getItem both treat a null list as empty.
		return mGalleries == null ? 0 : mGalleries.size();
	}

	@Override
	public GalleryData getItem(int position) {
		return mGalleries != null ? mGalleries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Takes the item from the parent AdapterView rather than from the list directly. The
		// listener must be non-null.
		mListener.onSelected((GalleryData)parent.getItemAtPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		try {
			// Only a fresh row is inflated and given a holder; a recycled row reuses the holder
			// from its tag.
			if (v == null) {
	            LayoutInflater li = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = li.inflate(R.layout.item_gallery_list, parent, false);
	            
	            holder = new ViewHolder();
	            holder.mIvCover = (ImageView) v.findViewById(R.id.ivCover);
	            holder.mTvBucketInfo = (TextView) v.findViewById(R.id.tvBucketInfo);
	            
	            v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			GalleryData gallery = mGalleries.get(position);
			ImageLoader.getInstance().displayImage("file://" + gallery.getCover(), holder.mIvCover, VsnsApp.getDisplayImageOptions());
            // Shows, for example, "Camera (42)" for a bucket named Camera that holds 42 items.
            holder.mTvBucketInfo.setText(gallery.getBucketName() + " (" + gallery.getCount() + ")");
	            
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return v;
	}

}
