/*
 * Shows a push popup built around one image that arrives as a Base64 string, framed by a
 * background, a logo and OK/cancel buttons. The base class calls init() on the first layout pass,
 * which inflates popupview_image_main into this view, sizes each frame piece to its drawable's
 * pixel dimensions and puts the decoded image into the central ImageView. A tap on the image or OK
 * reports the stored URL to the listener, and cancel reports null. resetData swaps the image and
 * URL in place, but only once init() has run.
 */
package kr.co.prilevio.push.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ixvato.vsns.hairbotox.R;

import kr.co.prilevio.push.utils.Util;

public class PushCustomImageView extends PushCustomPopupNotiView {

	private String mEncImage;	/* Base64 encoded 이미지 */
	private String mImgUrl;
	private int mnExt; 	// 0 : Template Popup, 1, 2: Image Popup
	/**
	 * Root view returned by inflation in init(); it is null until the first layout, so resetData
	 * checks it before touching any child view.
	 */
	private View mainview;

	public PushCustomImageView(Context context, int ext, String encImage, String url,
							   AttributeSet attrs) {
		super(context, attrs);

		mnExt =  ext;
		mEncImage = encImage;
		mImgUrl = url;
		
	}

	@Override
	protected void init() {
		LayoutInflater superinflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainview =  superinflater.inflate(R.layout.popupview_image_main, this, true);
		
		setTemplate(R.id.popupbg, R.drawable.c_push_templ_bg, false);
		setTemplate(R.id.popuplogo, R.drawable.c_push_templ_logo, false);
		setImage(R.id.imageview, mEncImage);
		
	 	// The buttons pass true, so their XML backgrounds stay; only their size is taken from
	 	// these drawables.
	 	setTemplate(R.id.push_ok, R.drawable.c_push_templ_ok2_btn2, true);
	 	setTemplate(R.id.push_cancel, R.drawable.c_push_templ_cancel_btn2, true);
	 	
		Button okbtn = (Button)mainview.findViewById(R.id.push_ok);
		Button cancelbtn = (Button)mainview.findViewById(R.id.push_cancel);

		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The URL is read at tap time rather than captured at setup, so a URL set later by
				// resetData is the one reported.
				if(mListener != null && mImgUrl != null)
					mListener.onClick(mnExt, v, mImgUrl);
			}
		});	
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null)
					mListener.onClick(mnExt, v, null);
			}
		});	
	}

	private void setTemplate(int resid, int imgresid, boolean isButton) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without loading pixels, and those
		// dimensions become the view's size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), imgresid, options);               
		
		View v = mainview.findViewById(resid);
		if(isButton == false)
			v.setBackgroundDrawable(getResources().getDrawable(imgresid));
		Util.setViewSize(v, options.outWidth, options.outHeight);
		
		// margin은 resource id별로 xml에서 지정한 값을 유지
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		Util.setViewMargin(v, mlp.leftMargin, mlp.rightMargin, mlp.topMargin, mlp.bottomMargin);
	}

	public void resetData(String encoded, String url) {
		// If this is called before init() has run, the new image and URL are not stored at all,
		// and init() later shows the constructor's values.
		if(mainview != null) {
			mEncImage = encoded;
			mImgUrl = url;
            // This decode repeats setImage's steps but leaves the view's scale type and click
            // handler as init() set them.
            byte[] decodedData= Base64.decode(encoded, Base64.DEFAULT);
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
            Drawable decodedDrawable = new BitmapDrawable(decodedBitmap);
			ImageView iv = (ImageView)mainview.findViewById(R.id.imageview);
			iv.setImageDrawable(decodedDrawable);
		}

	}
	
	private void setImage(int resid, String encoded) {
		byte[] decodedData= Base64.decode(encoded, Base64.DEFAULT);
		Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
		Drawable decodedDrawable = new BitmapDrawable(decodedBitmap);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length, options);                
		
		ImageView iv = (ImageView)mainview.findViewById(resid);
		iv.setImageDrawable(decodedDrawable);
		// FIT_CENTER keeps the decoded image's aspect ratio while fitting it inside the view.
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null && mImgUrl != null)
					mListener.onClick(mnExt, v, mImgUrl);
			}
		});	
		
		// margin은 resource id별로 xml에서 지정한 값을 유지
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
		Util.setViewMargin(iv, mlp.leftMargin, mlp.rightMargin, mlp.topMargin, mlp.bottomMargin);
	}
}
