/*
 * Image cropping screen built on CropImage, with a magenta action bar and a custom title. It maps
 * the home button to cancel and the OK menu item to save. It supplies the arrow drawables and
 * highlight colour, and inflates its own options menu.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.droid4you.util.cropimage.CropImage;
import com.ixvato.vsns.hairbotox.R;

public class CropImageActivity extends CropImage
{
    @Override
    protected void onCreate(Bundle icicle) {
    	// Set before super.onCreate, so the base class's onCreate already has these arrows and
    	// this colour.
    	setResource(R.drawable.icon_crop_arrow_h, R.drawable.icon_crop_arrow_v, getResources().getColor(R.color.hb_magenta));

        super.onCreate(icicle);

		Bundle bundleData = getIntent().getExtras();

		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.btn_ab_back_magenta_selector);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		// The custom title view replaces the hidden standard title and shows the crop label.
		ab.setCustomView(R.layout.view_custom_title);

		((TextView)ab.getCustomView().findViewById(R.id.tvTitle)).setText(R.string.crop);    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bFlag = false;
        switch (item.getItemId())
        {
            // Home cancels and returns at once. OK saves and reports the item as handled. Any
            // other item goes to the base class.
            case android.R.id.home:
            	onCancelCliked();
            	return true;
            case R.id.abOk:
                onSaveClicked();
            	bFlag = true;
            break;
            default: bFlag = super.onOptionsItemSelected(item);
        }
        return bFlag;
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_crop_image, menu);
		return true;
	}    
}
