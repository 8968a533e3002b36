/*
 * Shows a pushed notification's image and title in an untitled, transparent-background dialog,
 * with a close button and an optional button that relaunches the app. The views are built in
 * onCreate before the superclass call. The window width is set to the decoded image's width
 * whenever decoding succeeds. Closing the dialog by either button, or by any other call to
 * dismiss(), also finishes the Activity passed to the constructor.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.data.ImagePushNotificationData;

public class ImagePushMessageDialog extends Dialog {

	private Activity mActivity;
	private TextView mTvTitle;
	private LinearLayout mBtnClose;
	private LinearLayout mBtnAppRun;

	private ImagePushNotificationData mImagePushNotificationData;

	/**
	 * When true, the run-app button is set to GONE, so close is the only button shown.
	 */
	private boolean mGoneRunAppButton;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnRunApp:
				// Return to the app, then fall through to close the dialog
				Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
				mActivity.startActivity(intent);

			case R.id.btnClose:
				dismiss();
				break;
			}
		}
	};

	public ImagePushMessageDialog(Activity activity, ImagePushNotificationData imagePushNotificationData, boolean goneRunAppButton) {
		super(activity);

		mActivity = activity;

		mImagePushNotificationData = imagePushNotificationData;

		mGoneRunAppButton = goneRunAppButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Builds the window and views before super.onCreate, so requestWindowFeature runs before
		// any content exists.
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	private void initailizeView() {

		LayoutInflater inflater = getLayoutInflater();

		// Bytes that decode to no bitmap give null, and the window keeps its own width below.
		Bitmap pushImage = BitmapFactory.decodeByteArray(mImagePushNotificationData.mImageData, 0, mImagePushNotificationData.mImageData.length);

		View v = inflater.inflate(R.layout.dialog_image_push_message, null);

		// Must come before setContentView two steps below, because window features cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		setContentView(v);

		// Starts from a copy of the current attributes so only the animation and, when an image
		// decoded, the width change. For example, a 600-pixel-wide bitmap gives a 600-pixel
		// window.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		if (pushImage != null)
			lp.width = pushImage.getWidth();

		getWindow().setAttributes(lp);

		ImageView ivPushImage = (ImageView) v.findViewById(R.id.ivPushImage);
		ivPushImage.setImageBitmap(pushImage);

		mTvTitle = (TextView) v.findViewById(R.id.tvDialogTitle);
		mTvTitle.setText(mImagePushNotificationData.mTitle);
		// Selecting the title is what starts marquee scrolling, if the layout sets the title to
		// scroll that way.
		mTvTitle.setSelected(true);

		mBtnClose = (LinearLayout) v.findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(mClickListener);

		mBtnAppRun = (LinearLayout) v.findViewById(R.id.btnRunApp);
		// Hiding uses GONE rather than INVISIBLE, so the button takes no space in the layout.
		mBtnAppRun.setVisibility(mGoneRunAppButton ? View.GONE : View.VISIBLE);
		mBtnAppRun.setOnClickListener(mClickListener);

		/**
		 * disable to cancel when touch screen
		 */
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Every close also finishes mActivity, whether it comes from btnClose, from the run-app
	 * fall-through, or from any other caller. The Activity that showed the dialog is therefore
	 * gone afterwards.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		mActivity.finish();
	}

}
