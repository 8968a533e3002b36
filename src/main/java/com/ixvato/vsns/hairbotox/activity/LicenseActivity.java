/*
 * Lists third-party libraries under an action bar with no tab bar. Tapping a name opens a
 * LicenseDialog with that library's license string resource, and Home closes the screen. Names
 * without a dedicated case fall through to the default branch, which builds the dialog with
 * resource id 0.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.dialog.LicenseDialog;

public class LicenseActivity extends FragmentActivityBase implements
        View.OnClickListener {

    /**
     * These views are kept only to attach this activity as their click listener. Each view's id is
     * then dispatched in onClick.
     */
    private TextView mTvSpika;
    private TextView mTvActionBarSherlock;
    private TextView mTvSlidingMenu;
    private TextView mTvCropImage;
    private TextView mTvUniversalImageLoader;
    private TextView mTvPhotoView;
    private TextView mTvPullToRefresh;
    private TextView mTvSmoothProgressBar;
    private TextView mTvJsoup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VsnsApp.setActivity(this );

        // The layout is inflated before findViewById is called below, because every lookup depends
        // on it.
        setInflateContent(R.layout.activity_license);
        initializeActionBar(R.string.license, R.drawable.btn_ab_back_magenta_selector);
        initializeTabBar(Tab.NONE);

        mTvSpika = (TextView) findViewById(R.id.tvSpika);
        mTvActionBarSherlock = (TextView) findViewById(R.id.tvActionBarSherlock);
        mTvSlidingMenu = (TextView) findViewById(R.id.tvSlidingMenu);
        mTvCropImage = (TextView) findViewById(R.id.tvCropImage);
        mTvUniversalImageLoader = (TextView) findViewById(R.id.tvUniversalImageLoader);
        mTvPhotoView = (TextView) findViewById(R.id.tvPhotoView);
        mTvPullToRefresh = (TextView) findViewById(R.id.tvPullToRefresh);
        mTvSmoothProgressBar = (TextView) findViewById(R.id.tvSmoothProgressBar);
        mTvJsoup = (TextView) findViewById(R.id.tvJsoup);

        mTvSpika.setOnClickListener(this);
        mTvActionBarSherlock.setOnClickListener(this);
        mTvSlidingMenu.setOnClickListener(this);
        mTvCropImage.setOnClickListener(this);
        mTvUniversalImageLoader.setOnClickListener(this);
        mTvPhotoView.setOnClickListener(this);
        mTvPullToRefresh.setOnClickListener(this);
        mTvSmoothProgressBar.setOnClickListener(this);
        mTvJsoup.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void saveOrLoadProperties(boolean bSave, Bundle bundle) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu of its own and simply defers to the base class.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // Spika, UniversalImageLoader, PullToRefresh, SmoothProgressBar and Jsoup each have their
        // own string. ActionBarSherlock, SlidingMenu, CropImage and PhotoView have no case and
        // reach the default branch.
        switch (v.getId()) {
            case R.id.tvSpika:
                LicenseDialog dialog1 = new LicenseDialog(this, R.string.license_spika);
                dialog1.show();
                break;
            case R.id.tvUniversalImageLoader:
                LicenseDialog dialog2 = new LicenseDialog(this, R.string.license_universalimageloader);
                dialog2.show();
                break;
            case R.id.tvPullToRefresh:
                LicenseDialog dialog3 = new LicenseDialog(this, R.string.license_pulltorefresh);
                dialog3.show();
                break;
            case R.id.tvSmoothProgressBar:
                LicenseDialog dialog4 = new LicenseDialog(this, R.string.license_smoothprogressbar);
                dialog4.show();
                break;
            case R.id.tvJsoup:
                LicenseDialog dialog5 = new LicenseDialog(this, R.string.license_jsoup);
                dialog5.show();
                break;
            default:
                // Passes 0 as the resource id; what the dialog shows in that case is decided
                // inside LicenseDialog.
                LicenseDialog dialog = new LicenseDialog(this, 0);
                dialog.show();
                break;
        }
    }
}
