/*
 * Hosts the image list in the main container and, when an item is clicked, adds a detail fragment
 * sliding in from the right through FragmentUtil. Checking an item refreshes the list's counter,
 * and selecting in the detail view refreshes both the list and the counter. The OK item returns
 * RESULT_OK to the starting activity. REQ_CROP results go to the detail fragment, which is
 * created if needed, and then the list is reloaded.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.fragment.ImageListFragment;
import com.ixvato.vsns.hairbotox.fragment.ImageSelectFragment;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;

public class ImageSelectActivity extends FragmentActivityBase {

    private ImageListFragment mImageListFragment;
    private ImageSelectFragment mImageSelectFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VsnsApp.setActivity(this);

        initializeActionBar(R.string.select_image, R.drawable.btn_ab_back_magenta_selector);
        initializeTabBar(Tab.NONE);
        setInflateContent(R.layout.activity_main);

        if (savedInstanceState == null) {
            getIntent().getExtras();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mImageListFragment = ImageListFragment.getInstance();
            ft.replace(R.id.containerFragment, mImageListFragment, ImageListFragment.TAG);
            ft.commit();
        } else {
            // After recreation both fragments are looked up by tag, and the restored detail
            // fragment gets its listener again. It stays null if it was never added.
            mImageListFragment = (ImageListFragment) getSupportFragmentManager().findFragmentByTag(ImageListFragment.TAG);
            mImageSelectFragment = (ImageSelectFragment) getSupportFragmentManager().findFragmentByTag(ImageSelectFragment.TAG);
            if (mImageSelectFragment != null) {
                mImageSelectFragment.setImageSelectListener(mImageSelectListener);
            }
        }

        // Re-attached on every onCreate because a restored fragment does not keep the listener
        // from the previous activity instance.
        mImageListFragment.setImageListListener(new ImageListFragment.ImageListListener() {
            @Override
            public void onClicked(int index) {
                openDetailView(index);
            }

            @Override
            public void onChecked() {
                mImageListFragment.updateCounter();
            }
        });
    }

    @Override
    protected void saveOrLoadProperties(boolean bSave, Bundle bundle) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home takes exactly the same path as the hardware back key.
                onBackPressed();
                break;

            case R.id.abOk:
                setResult(RESULT_OK);
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds an entry to outState before super saves fragment state, so the saved bundle is
        // never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Const.REQ_CROP:
                // Created lazily when a result arrives before the detail view was ever opened. On
                // this path no ImageSelectListener is attached; only openDetailView attaches one.
                if (mImageSelectFragment == null) {
                    mImageSelectFragment = ImageSelectFragment.getInstance();
                }
                mImageSelectFragment.onActivityResult(requestCode, resultCode, data);

                // Reloads the list after the detail fragment has handled the result, so the list
                // reflects any change it made.
                mImageListFragment.updateList();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ImageSelectFragment.ImageSelectListener mImageSelectListener = new ImageSelectFragment.ImageSelectListener() {
        @Override
        public void onSelected(int index) {
            mImageListFragment.updateList();
            mImageListFragment.updateCounter();
        }
    };

    /**
     * One detail fragment is reused for every click, and its listener is attached only when it is
     * first created.
     */
    private void openDetailView(final int index) {
        if (mImageSelectFragment == null) {
            mImageSelectFragment = ImageSelectFragment.getInstance();
            mImageSelectFragment.setImageSelectListener(mImageSelectListener);
        }
        // The fragment is added only when it is not already on top, so repeated clicks do not
        // stack copies.
        if (!ImageSelectFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this))) {
            FragmentUtil.addFragment(this, mImageSelectFragment, ImageSelectFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
        }

        // initialize runs before setCurrentImage on every open, whether the fragment was just
        // added or already showing.
        mImageSelectFragment.initialize();
        mImageSelectFragment.setCurrentImage(index);
    }
}
