/*
 * Lists the device's image folders. Each time the view is created it queries MediaStore for
 * external images grouped by bucket, with the folder holding the newest photo first, and passes
 * each row to GalleryManager. It then shows GalleryManager's galleries in a ListView whose adapter
 * also handles item clicks and reports the choice to the GalleryListener. One shared instance is
 * kept in a static field until its view is destroyed; the view tree is then recycled and the field
 * cleared, so the next getInstance creates a new fragment.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvato.util.RecycleUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.GalleryListAdapter;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;

public class GalleryFragment extends SherlockFragment {

	public static String TAG = GalleryFragment.class.getSimpleName();

	/**
	 * Returned by getInstance until onDestroyView clears it.
	 */
	private static GalleryFragment mInstance = null;
	/**
	 * Passed to the adapter in onCreateView, so it must be set before the view is created.
	 */
	private GalleryListener mListener;
	private ListView mList;
	private GalleryListAdapter mAdapter;
	
	public static GalleryFragment getInstance() {
		if (mInstance == null) {
			mInstance = new GalleryFragment();
		}
		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the adapter is built, so that GalleryManager already holds the buckets
		// from this query.
		loadGalleries();
		mAdapter = new GalleryListAdapter(getActivity(), GalleryManager.getGalleries(), mListener);
		View view = inflater.inflate(R.layout.fragment_gallery_list, null);
		mList = (ListView) view.findViewById(R.id.lvGallery);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mAdapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outsate) {
		outsate.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outsate);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		if (mInstance != null) {
			// Recycles the view tree of the stored instance before clearing the field.
			RecycleUtil.recursiveRecycle(mInstance.getView());
			mInstance = null;
		}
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


	private void loadGalleries() {
		// Called before any addImage in this load.
		GalleryManager.initGallery();
		String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.DATA };
		// closes the WHERE clause's parentheses to group the images by bucket
		final String selection = "1) GROUP BY 1,(2";
		// Ordering by MAX of date taken puts the folder with the most recently taken photo first.
		final String order = "MAX(" + MediaStore.Images.ImageColumns.DATE_TAKEN + ") DESC";
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(images, projection, selection, null, order);
		// An empty result skips the loop, and the cursor is still closed below.
		if (cursor.moveToFirst()) {
			int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
			int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
			int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String bucketId, bucketName, date, data;
			do {
				bucketId = cursor.getString(bucketIdColumn);
				bucketName = cursor.getString(bucketNameColumn);
				date = cursor.getString(dateColumn);
				data = cursor.getString(dataColumn);
				// Because of the grouping, each row here stands for one bucket.
				GalleryManager.addImage(bucketId, bucketName, date, data);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public void setGalleryListener(GalleryListener listener) {
		this.mListener = listener;
	}
	
	public interface GalleryListener {
		public void onSelected(GalleryManager.GalleryData data);
	}
}
