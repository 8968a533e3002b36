/*
 * Builds one zoomable PhotoView page per ImageData, loading it from a local path, a URL, or the
 * server. A server image missing from the local cache is downloaded once in the background to the
 * path FileManager gives, while the lazy loader shows its large thumbnail. mDownloadList records
 * which sources are mid-download so repeated page builds don't start another task. isDownload lets
 * callers ask whether the full file is ready.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import com.zallador.spika.lazy.LazyImageLoader;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.ConnectionHandler;
import com.ixvato.vsns.hairbotox.couchdb.SpikaException;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import uk.co.senab.photoview.PhotoView;

/**
 * Pager of full-size images; mType picks the source: VIEWER_BY_PATH local path, VIEWER_BY_URL full
 * URI, anything else server file.
 */
public class ImageViewAdapter extends PagerAdapter implements OnItemClickListener {

	public static String TAG = ImageViewAdapter.class.getSimpleName();
	
	private List<ImageData> mImages;
	private Activity mActivity;
	private int mType;
	/**
	 * Source locations with a download in flight. Entries are added in instantiateItem and removed
	 * in onPostExecute, both on the main thread.
	 */
	private ArrayList<String> mDownloadList = new ArrayList<String>();
	
	public ImageViewAdapter(Activity activity, List<ImageData> images, int type) {
		mActivity = activity;
		mImages = images;
		mType = type;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageData image = mImages.get(position);
		PhotoView ivImage = new PhotoView(mActivity);
	    // FIT_CENTER shows the whole image scaled inside the page before any zoom.
	    ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (mType == Const.VIEWER_BY_PATH) {
			// local file path
			ImageLoader.getInstance().displayImage("file://" + image.getSrcLocation(), ivImage, VsnsApp.getDisplayImageOptions());
		} else if (mType == Const.VIEWER_BY_URL) {
			// full image URI
			ImageLoader.getInstance().displayImage(image.getSrcLocation().toString(), ivImage, VsnsApp.getDisplayImageOptions());
		} else {
			// server image: show the cached copy, or download it while showing the large thumbnail
			File file = FileManager.getImageFile(image.getSrcLocation());
			if (!file.exists()) {
				// Guard so that swiping back to a page while its file is still downloading doesn't
				// start a second task.
				if (!mDownloadList.contains(image.getSrcLocation())) {
					mDownloadList.add(image.getSrcLocation());
					new ImageAsyncTask(mActivity, image).execute();
				}
				// The page keeps this large thumbnail. onPostExecute only clears the pending mark,
				// and the cached file is shown the next time this page is instantiated.
				LazyImageLoader.getImageLoader().DisplayImage(image.getSrcLocation(), ivImage, "_large", false);
			} else {
				ImageLoader.getInstance().displayImage("file://" + file.getPath(), ivImage, VsnsApp.getDisplayImageOptions());
			}
		}
	    ((ViewPager) container).addView(ivImage, 0);
		return ivImage;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}
	
	@Override
	public int getCount() {
		return mImages == null ? 0 : mImages.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MLog.d("clicked!!");
	}
	@Override
	public int getItemPosition(Object object){
		// With POSITION_NONE, notifyDataSetChanged rebuilds every page, so a rebuilt page finds a
		// finished download in the cache.
		return POSITION_NONE;
	}
	
	private class ImageAsyncTask extends AsyncTask<Void, Void, Void> {
		private Activity activity;
		private ImageData image;
		
		public ImageAsyncTask(Activity activity, ImageData image) {
			this.activity = activity;
			this.image = image;
		}
		@Override
		protected Void doInBackground(Void... params) {

			try {
				File providedFile = FileManager.getImageFile(image.getSrcLocation());
				// mkdir creates only the last directory level, so the level above it must already
				// exist.
				if (!providedFile.getParentFile().exists()) providedFile.getParentFile().mkdir(); 
				// Sends the logged-in user's id and token with the request. Any failure is only
				// printed.
				ConnectionHandler.getFile("http://files.example/spika/wwwroot/api/filedownloader?file=" + image.getSrcLocation(), providedFile, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SpikaException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs whether or not the download succeeded, because doInBackground catches its
			// errors.
			mDownloadList.remove(image.getSrcLocation());
		}
	}

	public boolean isDownload(String imageLocation){
		File file = FileManager.getImageFile(imageLocation);
		// True while the full file is absent or still downloading. False only once the file exists
		// and no task for it is pending.
		return (!file.exists() || mDownloadList.contains(imageLocation));
	}
}
