/*
 * Screen for writing or editing a feed post inside one EditFeedFragment. A share intent seeds the
 * fragment with shared image URIs or plain text. Any other launch passes an optional post id from
 * the extras. The action bar posts the feed or opens the gallery, and the gallery result either
 * refreshes the thumbnails or is dropped through GalleryManager.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.fragment.EditFeedFragment;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;

import java.util.ArrayList;

public class EditFeedActivity extends FragmentActivityBase
{
	private EditFeedFragment mEditFeedFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		VsnsApp.setActivity(this);

		initializeActionBar("", R.drawable.btn_ab_back_magenta_selector);
		initializeTabBar(Tab.NONE);

		setInflateContent(R.layout.activity_main);
		if(savedInstanceState == null){
			Intent intent = getIntent();
            String action = intent.getAction();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            
			// Share intents choose by MIME type: any "image/" type reads the EXTRA_STREAM URI
			// list, and "text/plain" reads EXTRA_TEXT.
			if(Intent.ACTION_SEND.equals(action)){
				String type = intent.getType();

				if (type.startsWith("image/")) {
					ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

					mEditFeedFragment = EditFeedFragment.getInstance(null, imageUris);

				}else if (type.equals("text/plain")) {

					String text = intent.getStringExtra(Intent.EXTRA_TEXT);

					mEditFeedFragment = EditFeedFragment.getInstance(text, null);
				}
            }else{
				// A normal launch passes the "post_id" extra, or null when there are no extras.
				Bundle bundleData = getIntent().getExtras();
	
				String postId = null;
				if(bundleData != null){
					postId = bundleData.getString("post_id");
				}
	
				mEditFeedFragment = EditFeedFragment.getInstance(postId);	
            }     
			ft.replace(R.id.containerFragment, mEditFeedFragment);
			ft.commit();
		}else{
			// After recreation the existing fragment is reused rather than rebuilt from the
			// intent.
			mEditFeedFragment = (EditFeedFragment)getSupportFragmentManager().findFragmentById(R.id.containerFragment);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_edit_feed, menu);
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Starts as handled; only unknown items take the base class's answer.
    	boolean bFlag = true;
        switch (item.getItemId())
        {
	        case android.R.id.home: finish(); break;
            case R.id.abOk: mEditFeedFragment.postFeed(); break;
            case R.id.abGallery:
				Intent intent = new Intent(this, GalleryActivity.class);
				// REQ_ATTACH_IMAGE marks the gallery pick that onActivityResult handles.
				startActivityForResult(intent, Const.REQ_ATTACH_IMAGE);
			break;
            default: bFlag = super.onOptionsItemSelected(item);
        }
        return bFlag;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than RESULT_CANCELED counts as a pick: thumbnails refresh and
		// handleTemporary gets false. A cancel passes true instead.
		if(resultCode != RESULT_CANCELED){
			switch(requestCode){
				case Const.REQ_ATTACH_IMAGE:
					mEditFeedFragment.updateThumbnails();

					GalleryManager.handleTemporary(false);
				break;
			}
		}else{
			switch(requestCode){
				case Const.REQ_ATTACH_IMAGE: GalleryManager.handleTemporary(true); break;
			}
		}
	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle bundle) {}
}
