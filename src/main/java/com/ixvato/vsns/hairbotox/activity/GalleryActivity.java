/*
 * Shows a list of galleries in the shared fragment container. Picking one stores its bucket id in
 * Preferences and opens ImageSelectActivity with request code REQ_ATTACH_IMAGE; when that returns,
 * this activity also returns RESULT_OK and finishes. The camera item in the action bar launches
 * CameraManager with REQ_TAKE_A_PHOTO, but only while GalleryManager still allows more selections.
 * For REQ_CROP, the file CameraManager saved is turned into an ImageData selection before returning
 * RESULT_OK. CameraManager is created lazily and parcelled across state saves, and on restore it
 * is re-bound to the new activity.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.fragment.GalleryFragment;
import com.ixvato.vsns.hairbotox.manager.CameraManager;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;

import java.io.File;

public class GalleryActivity extends FragmentActivityBase {

    private CameraManager mCameraManager;
    private GalleryFragment mGalleryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VsnsApp.setActivity(this);

        initializeActionBar(R.string.select_image, R.drawable.btn_ab_back_magenta_selector);
        initializeTabBar(Tab.NONE);
        setInflateContent(R.layout.activity_main);

        // On first creation a new fragment is committed. After recreation the fragment manager has
        // already restored it, so it is looked up instead, which avoids adding a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mGalleryFragment = GalleryFragment.getInstance();
            ft.replace(R.id.containerFragment, mGalleryFragment);
            ft.commit();
        } else {
            mGalleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        }

        // The listener is attached on every onCreate because a restored fragment is a new instance
        // and does not keep the anonymous listener from the old activity.
        mGalleryFragment.setGalleryListener(new GalleryFragment.GalleryListener() {
            @Override
            public void onSelected(GalleryManager.GalleryData gallery) {
                Preferences.setSelectedGallery(GalleryActivity.this, gallery.getBucketId());

                Intent intent = new Intent(GalleryActivity.this, ImageSelectActivity.class);
                // REQ_ATTACH_IMAGE is matched in onActivityResult, where any non-canceled result
                // closes this screen as well.
                startActivityForResult(intent, Const.REQ_ATTACH_IMAGE);
            }
        });
    }

    @Override
    protected void onResume() {
        // Created only if absent. This keeps an instance unparcelled in onRestoreInstanceState,
        // which runs before onResume.
        if (mCameraManager == null) {
            mCameraManager = new CameraManager(this);
        }
        super.onResume();
    }

    @Override
    protected void saveOrLoadProperties(boolean bSave, Bundle bundle) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.abCamera:
                // When no more selections may be added, only a toast is shown and the camera is
                // not launched; the item still counts as handled.
                if (!GalleryManager.canAddSelection(this)) {
                    Toast.makeText(this, R.string.image_limitation, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                if (mCameraManager == null) {
                    mCameraManager = new CameraManager(this);
                }
                // REQ_TAKE_A_PHOTO sends the result back into the same CameraManager through
                // onActivityResult.
                mCameraManager.startActivity(Const.REQ_TAKE_A_PHOTO);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result from any request returns early, so the activity stays open and nothing
        // is selected.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case Const.REQ_TAKE_A_PHOTO:
                mCameraManager.activityResultProc(requestCode, resultCode, data);
                break;
            case Const.REQ_ATTACH_IMAGE:
                setResult(RESULT_OK);
                finish();
                break;
            case Const.REQ_CROP:
                mCameraManager.activityResultProc(requestCode, resultCode, data);
                String filePath = mCameraManager.getSavedPath();
                File file = new File(filePath);
                // The file's last-modified time in milliseconds becomes the date string through
                // concatenation; for example, 123 becomes "123".
                String date = file.lastModified() + "";
                ImageData imageData = new ImageData(-1, filePath, date, null, null);
                GalleryManager.addSelection(imageData, false);

                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CameraManager", mCameraManager);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The unparcelled manager is re-bound to this activity instance before any result is
        // delivered to it.
        mCameraManager = savedInstanceState.getParcelable("CameraManager");
        mCameraManager.setActivity(this);
    }
}
