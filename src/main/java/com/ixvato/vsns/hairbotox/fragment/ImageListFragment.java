/*
 * Shows, as a grid, the images of the gallery whose id is stored in Preferences. A header gives
 * the bucket name and image count, and a counter shows how many images are selected. getInstance
 * hands out one stored instance. The listener is given to the adapter when the view is created, so
 * setImageListListener has to be called before onCreateView. updateCounter reads the selection
 * size again from GalleryManager, and updateList redraws the grid.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvato.util.RecycleUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.ImageListAdapter;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;

public class ImageListFragment extends FragmentBase {
	
	public static String TAG = ImageListFragment.class.getSimpleName();
	
	private static ImageListFragment mInstance = null;
	private GridView mGvImages;
	private ImageListAdapter mAdapter;
	private ImageListListener mListener;
	private TextView mBucketInfo;
	private TextView mTvCounter;
	
	/**
	 * Returns the stored instance and creates a new one only when the field is null.
	 */
	public static ImageListFragment getInstance(){
		if(mInstance == null)
			mInstance = new ImageListFragment();
		return mInstance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String id = Preferences.getSelectedGallery(getActivity());
		GalleryManager.GalleryData gallery = GalleryManager.getGallery(id);
		mAdapter = new ImageListAdapter(getActivity(), gallery.getImages(), mListener);
		
		View view = inflater.inflate(R.layout.fragment_image_list, null);
		mGvImages = (GridView) view.findViewById(R.id.gvImages);
		mGvImages.setAdapter(mAdapter);
		// The adapter serves both as the data source and as the item click handler, so taps go to
		// the adapter and from there to mListener.
		mGvImages.setOnItemClickListener(mAdapter);
		
		mBucketInfo = (TextView) view.findViewById(R.id.tvBucketInfo);
		// Example: a bucket named Camera with 24 images reads "Camera (24)"; a null bucket name is
		// shown as "null" because of String.valueOf.
		mBucketInfo.setText(new StringBuilder(String.valueOf(gallery.getBucketName())).append(" (").append(gallery.getImages().size()).append(")").toString());
		
		mTvCounter = (TextView) view.findViewById(R.id.tvImageCounter);
		updateCounter();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); 
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		// If the stored instance is a different object, its views are recycled as well and the
		// field is cleared, so the next getInstance creates a new fragment. If the stored instance
		// is this fragment, the field keeps pointing to it.
		if(mInstance != null && mInstance != this) {
			RecycleUtil.recursiveRecycle(mInstance.getView());
			mInstance = null;
		}
		
		RecycleUtil.recursiveRecycle(getView());
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void updateCounter() {
		String counter = getString(R.string.counter, GalleryManager.getSelection().size());
		mTvCounter.setText(counter);
	}
	
	public void updateList() {
		mAdapter.notifyDataSetChanged();
	}
	
	public void setImageListListener(ImageListListener listener) {
		mListener = listener;
	}
	
	public interface ImageListListener {
		public void onChecked();
		public void onClicked(int position);
	}
	
}
