/*
 * Shows the images of the gallery chosen in Preferences as pages of a swipeable viewer, where the
 * user can select images one by one or crop the current one. Selection is kept in two places: the
 * selected flag on each ImageData and the selection list in GalleryManager. The check box listener
 * updates both, then notifies the ImageSelectListener and refreshes the selection counter. The
 * edit button starts a crop of the current image, and onActivityResult writes the cropped file's
 * path back into that image. A single instance is handed out through getInstance.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvato.util.FileUtil;
import com.ixvato.util.RecycleUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.ImageViewAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.ixvato.vsns.hairbotox.view.ExtendedViewPager;

import java.io.File;
import java.util.List;

/**
 *	앨범에서 선택한 이미지를 보여준다.
 *	사용자는 좌/우로 이미지를 선택해가며, 필요에 따라 선택할 수 있다.
 */
public class ImageSelectFragment extends FragmentBase 
{
	public static String TAG = "ImageSelectFragment";
	/**
	 * Shared instance returned by getInstance; onDestroyView recycles and clears it when a
	 * different instance is destroyed, so the next getInstance call builds a new fragment.
	 */
	private static ImageSelectFragment mInstance = null;
	/**
	 *	데이터 관련 변수
	 */
	private ImageViewAdapter mAdapter;
	/**
	 * Same list the adapter shows, so a pager position is also an index into this list.
	 */
	private List<ImageData> mImages;
	private GalleryManager.GalleryData mGallery;
	
	/**
	 *	UI 관련 변수 
	 */
	private TextView mTvCounter;
	private TextView mBucketInfo;
	private ExtendedViewPager mVpViewer;
	private CheckBox mCbSelect;
	private ImageButton mIbEdit;
	
	/**
	 * Called without a null check from the check box listener, so setImageSelectListener must run
	 * before the user can toggle the box.
	 */
	private ImageSelectListener mListener; 
	
	public static ImageSelectFragment getInstance() 
	{
		if (mInstance == null) 
		{
			mInstance = new ImageSelectFragment();
		}
		return mInstance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_image_select, null);
		
		/**
		 *	1. Cache views
		 */
		mBucketInfo = (TextView) view.findViewById(R.id.tvBucketInfo);
		mTvCounter = (TextView) view.findViewById(R.id.tvImageCounter);
		mVpViewer = (ExtendedViewPager) view.findViewById(R.id.vpViewer);
		mVpViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
			public void onPageSelected(int position) 
			{
				// Turning the box off for an unselected image makes the check box listener run its
				// removal branch and notify mListener; for a selected image the listener returns
				// early.
				mCbSelect.setChecked(mImages.get(position).isSelected());
				mCbSelect.invalidate();
				updateInfo();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int state) 
			{
			}
		});
		final Activity activity = getActivity();
		mCbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
		mCbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				int index = mVpViewer.getCurrentItem();
				ImageData image = mImages.get(index);
				// Checking an image that is already selected does nothing; an unselected image is
				// added only if GalleryManager still allows another selection.
				if (isChecked) 
				{
					// 최초 선택시에만 반영
					if (image.isSelected()) 
					{
						return;
					}
					
					// 제한 카운트 이상인지 체크 
					if (!GalleryManager.canAddSelection(activity)) 
					{
						// 한계치를 넘어 섰음.
						Toast.makeText(activity, R.string.image_limitation, Toast.LENGTH_LONG).show();
						// Unchecking here calls this listener again with isChecked false, so the
						// removal branch, mListener and updateCounter run for the same image
						// before this call continues.
						mCbSelect.setChecked(false);
					}
					else 
					{
						// The flag is what page changes read back into the box, and the
						// GalleryManager list is what updateCounter counts, so both are set
						// together.
						image.setSelected(true);
						GalleryManager.addSelection(image, true);
					}
				}
				else 
				{
					image.setSelected(false);
					GalleryManager.removeSelection(image);
				}
				mListener.onSelected(index);
				updateCounter();
			}
		});
		
		mIbEdit = (ImageButton) view.findViewById(R.id.ibEdit);
		mIbEdit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				int index = mVpViewer.getCurrentItem();
				ImageData image = mImages.get(index);
				// The crop output goes to the external cache directory, and its result comes back
				// through onActivityResult.
				VsnsUtils.cropImage(getActivity(), Uri.fromFile(new File(image.getSrcLocation())), getActivity().getExternalCacheDir().toString());
			}
		});
		
		/**
		 *	2. initialize with data
		 */
		initialize();
		
		return view;
	}
	
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}




	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}




	public void initialize()
	{
		if (mAdapter != null) 
		{
			mAdapter = null;
		}
		
		// Rebuilds the viewer from the gallery currently stored in Preferences, so calling
		// initialize again after that preference changes reloads the pages.
		mGallery = GalleryManager.getGallery(Preferences.getSelectedGallery(getActivity()));
		mImages = mGallery.getImages();
		mAdapter = new ImageViewAdapter(getActivity(), mImages, Const.VIEWER_BY_PATH);
		mVpViewer.setAdapter(mAdapter);
		updateInfo();
		updateCounter();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode != Activity.RESULT_CANCELED)	// 취소가 아니면 
		{
			switch (requestCode) 
			{
				case Const.REQ_CROP:	// 이미지 자르기 결과
				{
					if (data != null) 
					{
						// The path of the cropped file is read from the result intent's action
						// string, and its URI scheme is removed so it can be stored as a plain
						// file path.
						String savedPath = data.getAction();
						savedPath = FileUtil.getFilePathWithoutScheme(savedPath);
						
						// 원본 데이타를 업데이트
						int index = mVpViewer.getCurrentItem();
						// Updates whichever image is current at the time the result arrives.
						ImageData image = mImages.get(index);
						image.setSrcLocation(savedPath);
						
					}
					// Runs even when no data came back, so the pages are redrawn in either case.
					mAdapter.notifyDataSetChanged();
					break;
				}
			}// switch
			// Only reached when the result was not cancelled.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}

	@Override
	public void onDestroyView() 
	{
		// 메모리 누수 방지를 위해서 recycle
		if (mInstance != null && mInstance != this) 
		{
			// Frees the views of a previously shared instance that is not this one, then clears
			// the reference.
			RecycleUtil.recursiveRecycle(mInstance.getView());
			mInstance = null;
		}
		
		RecycleUtil.recursiveRecycle(getView());
		super.onDestroyView();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	
	public void updateInfo()
	{
		// Position is shown 1-based; e.g. current item 0 in a bucket of 12 images gives "<bucket
		// name> (1/12)".
		mBucketInfo.setText(mGallery.getBucketName() + " (" + (mVpViewer.getCurrentItem()+1) + "/" + mGallery.getImages().size() + ")");
	}
	
	public void updateCounter()
	{
		// Counts every entry in GalleryManager's selection list.
		String counter = getString(R.string.counter, GalleryManager.getSelection().size());
		mTvCounter.setText(counter);	
	}
	
	public void setCurrentImage(int index) 
	{
		mVpViewer.setCurrentItem(index);
		// Setting the box here can fire the check box listener for this image, as described in
		// onPageSelected.
		mCbSelect.setChecked(mImages.get(index).isSelected());
	}
	
	public void setImageSelectListener(ImageSelectListener listener) 
	{
		mListener = listener;
	}
	
	public interface ImageSelectListener 
	{
		public void onSelected(int index);		// 사진이 선택 혹은 해제 되었을때 
	}
}
