/*
 * Hosts a push popup in its own activity, which can appear over the lock screen and turn the
 * screen on. Each onResume reads the intent's ext code, maps it to a popup type index, and then
 * either creates the matching template or image view inside MainFrame or refreshes the view
 * already there. The views report taps through the two onClick overloads, which close the popup
 * and may open the splash activity or the image's URL. onNewIntent copies a new message's extras
 * onto the stored intent so the next onResume shows that message.
 */
package kr.co.prilevio.push.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;

import kr.co.prilevio.TRPushLib.core.PushConfCore;

public class PushCustomPopupNoti extends Activity implements PushCustomPopupNotiView.OnBtnClickListener{
	
	PushCustomTemplateView mTemplateView = null;
	PushCustomImageView mImageView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The activity must be launched with extras, because getExtras() is dereferenced directly
		// here and in onResume.
		Log.d("MM", "[PushCustomPopupNoti] onCreate template:[" + getIntent().getExtras().getString("msgTemplate") + "]");
		
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.popup_main);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						         | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						         | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	
	}
	/**
	 * This overload takes the ext code. An ext equal to arrPopupTypeCode.get(2) gives nExt 2, and
	 * a code not in the list leaves nExt at 0, the first entry's index.
	 */
	private void setContentView(String _ext)
	{
		FrameLayout mainlayout = (FrameLayout)findViewById(R.id.MainFrame);
		
		int nExt = 0;
		for(int nIndex = 0 ; nIndex < PushConfCore.arrPopupTypeCode.size() ; nIndex++)
		{
			if(_ext.equals(PushConfCore.arrPopupTypeCode.get(nIndex)))
			{
				nExt = nIndex;
				break;
			}
		}
		
		switch(nExt) {
		case PushConfCore.POPUPTYPE_INDEX_TXT:
			String templateType = getIntent().getExtras().getString("msgTemplate");
			String msgTitle = getIntent().getExtras().getString("msgTitle");
			// The views are kept in fields, so a later message reuses the view already added to
			// MainFrame instead of adding another on top.
			if (mTemplateView == null){
				mTemplateView = new PushCustomTemplateView(this, nExt, templateType, msgTitle, null);
				mTemplateView.setOnBtnClickListener(this);
				mainlayout.addView(mTemplateView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			else{
				mTemplateView.resetData(templateType, msgTitle);
			}
			break;
		case PushConfCore.POPUPTYPE_INDEX_JPG:
		case PushConfCore.POPUPTYPE_INDEX_PNG:
			String encImage = getIntent().getExtras().getString("imgBin");
			String url = getIntent().getExtras().getString("imgUrl");
			if(mImageView == null){
				mImageView = new PushCustomImageView(this, nExt, encImage, url, null);	
				mImageView.setOnBtnClickListener(this);
				mainlayout.addView(mImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			else{
				mImageView.resetData(encImage, url);
			}
			break;
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("MM", "[PushCustomPopupNoti] onNewIntent");

		// getIntent() still returns the original intent here, so the new extras are copied onto
		// it, and onResume reads the new message through it.
		Intent thisIntent = getIntent();
		Bundle bundle = thisIntent.getExtras();
		if(bundle != null) {
			thisIntent.removeExtra("msgParam");
			thisIntent.removeExtra("msgId");
			thisIntent.removeExtra("msgTitle");
			thisIntent.removeExtra("msgTemplate");
			thisIntent.removeExtra("ext");
			thisIntent.removeExtra("imgUrl");
			thisIntent.removeExtra("imgBin");
		}
		
		thisIntent.putExtra("msgParam", intent.getExtras().getString("msgParam"));
		thisIntent.putExtra("msgId", intent.getExtras().getString("msgId"));
		thisIntent.putExtra("msgTitle", intent.getExtras().getString("msgTitle"));
		thisIntent.putExtra("msgTemplate", intent.getExtras().getString("msgTemplate"));
		thisIntent.putExtra("ext", intent.getExtras().getString("ext"));
		thisIntent.putExtra("imgUrl", intent.getExtras().getString("imgUrl"));
		thisIntent.putExtra("imgBin", intent.getExtras().getString("imgBin"));
		super.onNewIntent(intent);
	}
	@Override
	protected void onResume() {
		Log.d("MM", "[PushCustomPopupNoti] onResume TemplateType:[" + getIntent().getExtras().getString("msgTemplate") + "]");
		
		super.onResume();
		
		String ext = getIntent().getExtras().getString("ext");
		setContentView(ext);
		
		// When the popup is launched from recents, the splash activity is started with that flag
		// carried along and the popup closes at once.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			runActivity(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			finish();
		}				
	}

	/**
	 * Callback from the template view: OK closes the popup and opens the splash activity with no
	 * extra flag, while cancel only closes it.
	 */
	public void onClick(int nIndex, View v) {
		
		switch(nIndex){
		case PushConfCore.POPUPTYPE_INDEX_TXT:
			switch (v.getId()) {
				case R.id.push_ok:
					finish();
					
					runActivity(0);
					break;
				case R.id.push_cancel:
					finish();
					break;
			}
			break;
		}
		
	}
	
	/**
	 * Callback from the image view: a tap on the image or OK closes the popup and opens the URL
	 * with ACTION_VIEW when the URL is non-empty, while cancel only closes it.
	 */
	public void onClick(int nIndex, View v, String data) {
		switch(nIndex){
		case PushConfCore.POPUPTYPE_INDEX_JPG: // Image Popup
		case PushConfCore.POPUPTYPE_INDEX_PNG: // Image Popup
			switch (v.getId()) {
				case R.id.imageview:
				case R.id.push_ok:
					finish();
					if(data != null && data.length() != 0) {
						Uri uri = Uri.parse(data);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
					break;
				case R.id.push_cancel:
					finish();
					break;
			}
			break;
		}
	}
	
	private void runActivity(int _flag){
		
		final String strClsName = SplashScreenActivity.class.getName();
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), strClsName);
		// NEW_TASK is required because the start goes through the application context. CLEAR_TOP
		// with SINGLE_TOP hands the intent to a splash instance already in the task, clearing
		// whatever sits above it.
		intent.addFlags(_flag | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Only these five values are forwarded, so ext, imgUrl and imgBin do not reach the splash
		// activity.
		intent.putExtra("foreGround", getIntent().getBooleanExtra("foreGround", false));
		intent.putExtra("msgParam", getIntent().getStringExtra("msgParam"));
		intent.putExtra("msgId", getIntent().getStringExtra("msgId"));
		intent.putExtra("msgTitle", getIntent().getStringExtra("msgTitle"));
		intent.putExtra("msgTemplate", getIntent().getStringExtra("msgTemplate"));
		
		getApplicationContext().startActivity(intent);
	}
}
