/*
 * Pages full-screen through the ImageData list passed as "image_list", starting at "position"
 * capped to the last index. A 1-based page counter and the current owner's thumbnail and name
 * update on every page change. The download button saves the current image under a new name in
 * Const.DOWNLOAD_PATH by one of three routes: a local copy, CouchDB's async download, or a plain
 * HTTP GET. Every route ends the same way: on success it updates the file system for the path and
 * shows a toast with it, and on failure it shows a failure toast.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallador.spika.utils.Utils;
import com.ixvato.util.FileUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.ImageViewAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.ixvato.vsns.hairbotox.view.ExtendedViewPager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ImageViewActivity extends Activity implements View.OnClickListener {

    public static String TAG = "ImageViewActivity";
    private ArrayList<ImageData> mImages;
    private ExtendedViewPager mVpViewer;
    private ImageView mIvProfileThumb;
    private TextView mTvUserName;
    private TextView mTvPage;
    private ViewPagerChangeListener mViewPagerChangeListener;
    private ImageViewAdapter mAdapter;
    /**
     * Only VIEWER_BY_ID is tested; it selects the local-copy or CouchDB routes, and any other value
     * downloads over HTTP.
     */
    private int mViewerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VsnsApp.setActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_view);

        // Runs before the extras are read so that the views and the page listener exist even when
        // the activity finishes early for a missing bundle.
        initializeView();

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mImages = bundle.getParcelableArrayList("image_list");
        mViewerType = bundle.getInt("viewer_type");
        // Positions at or past the end become the last index. For example, position 5 with 3
        // images gives 2, while position 1 stays 1.
        int startPosition = (bundle.getInt("position") >= mImages.size()) ? mImages.size() - 1 : bundle.getInt("position");

        mAdapter = new ImageViewAdapter(this, mImages, mViewerType);
        mVpViewer.setAdapter(mAdapter);
        mVpViewer.setCurrentItem(startPosition);
        // The label is 1-based: starting index 2 of 3 images shows "3 / 3".
        mTvPage.setText((startPosition + 1) + " / " + mImages.size());
        // Fills the owner header for the starting image directly, with the same calls the page
        // listener makes on later changes.
        Utils.displayImage(mImages.get(startPosition).getOwnerProfileId(), mIvProfileThumb, "_small", R.drawable.icon_member_noprofile, false);
        mTvUserName.setText(mImages.get(startPosition).getOwnerName());
    }

    private void initializeView() {
        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        Button btnDownload = (Button) findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(this);

        mIvProfileThumb = (ImageView) findViewById(R.id.ivProfileThumb);
        mTvUserName = (TextView) findViewById(R.id.tvUserName);
        mTvPage = (TextView) findViewById(R.id.tvPage);

        mViewPagerChangeListener = new ViewPagerChangeListener();
        mVpViewer = (ExtendedViewPager) findViewById(R.id.vpViewer);
        mVpViewer.setOnPageChangeListener(mViewPagerChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Keeps the header in sync with the pager and remembers the selected page so the download
     * button knows which image to save.
     */
    private class ViewPagerChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Starts at 0 and changes only in onPageSelected.
         */
        private int mCurrentPage = 0;

        @Override
        public void onPageSelected(int position) {
            mTvPage.setText((position + 1) + " / " + mImages.size());
            Utils.displayImage(mImages.get(position).getOwnerProfileId(), mIvProfileThumb, "_small", R.drawable.icon_member_noprofile, false);
            mTvUserName.setText(mImages.get(position).getOwnerName());
            mCurrentPage = position;
        }

        public int getCurrentPage() {
            return mCurrentPage;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnDownload:
                // The target name is generated before the route is chosen, so every route writes
                // to the same new file.
                File file = new File(Const.DOWNLOAD_PATH, VsnsUtils.getNewImageFileName());
                String imageLocation = mImages.get(mViewPagerChangeListener.getCurrentPage()).getSrcLocation();
                // VIEWER_BY_ID with an image the adapter already holds takes the local copy;
                // VIEWER_BY_ID otherwise takes the CouchDB download into the file with DownloadFileFinished
                // as callback; any other type treats the location as a URL.
                if (mViewerType == Const.VIEWER_BY_ID) {
                    if (!mAdapter.isDownload(imageLocation)) {
                        new CopyFileAsyncTask(file, imageLocation).execute();
                    } else {
                        CouchDB.downloadFileAsync(imageLocation, file, new DownloadFileFinished(), this, false);
                    }
                } else {
                    new DownloadFileAsyncTask(file, imageLocation).execute();
                }
                break;
        }

    }

    /**
     * Off the UI thread, copies the file that FileManager resolves for the location; any exception
     * leaves the result false.
     */
    private class CopyFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private File file;
        private String imageLocation;

        public CopyFileAsyncTask(File file, String imageLocation) {
            this.file = file;
            this.imageLocation = imageLocation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                File imageFile = FileManager.getImageFile(imageLocation);
                result = FileUtil.copyFile(file, imageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // On success the new path is passed to FileUtil.updateFileSystem before the toast
                // reports it.
                FileUtil.updateFileSystem(ImageViewActivity.this, file.getPath());
                Toast.makeText(ImageViewActivity.this, getString(R.string.success_to_download, file.getPath()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ImageViewActivity.this, getString(R.string.fail_to_download), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Off the UI thread, fetches the URL and writes the body to the target file, returning whether
     * that worked.
     */
    private class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private File file;
        private String urlString;

        public DownloadFileAsyncTask(File file, String urlString) {
            this.file = file;
            this.urlString = urlString;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                URL url = new URL(urlString);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.connect();
                int responseCode = con.getResponseCode();
                // Only HTTP 200 is saved; any other status returns false and creates no file.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    //get the image
                    InputStream is = con.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // Reads one byte at a time into a buffer that starts at 20000 bytes and grows,
                    // so the whole body is held in memory before writing.
                    ByteArrayBuffer baf = new ByteArrayBuffer(20000);
                    int current = 0;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }

                    //save image
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.flush();
                    fos.close();
                    is.close();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any exception, such as a malformed URL or an I/O error, yields false and a
                // failure toast.
                e.printStackTrace();

                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                FileUtil.updateFileSystem(ImageViewActivity.this, file.getPath());
                Toast.makeText(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.success_to_download, file.getPath()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.fail_to_download), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callback for the CouchDB route; a null file counts as failure, just like onResultsFail.
     */
    private class DownloadFileFinished implements ResultListener<File> {

        @Override
        public void onResultsSucceded(File result) {
            if (result != null) {
                FileUtil.updateFileSystem(ImageViewActivity.this, result.getPath());
                Toast.makeText(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.success_to_download, result.getPath()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.fail_to_download), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResultsFail() {
            Toast.makeText(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.fail_to_download), Toast.LENGTH_LONG).show();
        }
    }
}
