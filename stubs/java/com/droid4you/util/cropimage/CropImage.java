/*
 * Stand-in for the cropimage library's crop screen (a SherlockActivity): shows the image given by
 * the "image-path" extra with a crop frame, crops it and writes the result as a JPEG to the
 * MediaStore.EXTRA_OUTPUT URI. The frame is the largest centred rectangle with the ratio
 * aspectCropX:aspectCropY when "cropRatio" is true (the whole image otherwise); the user can drag
 * it across the image. The result is RESULT_OK with the saved URI as the result intent's action.
 */
package com.droid4you.util.cropimage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends SherlockActivity {

	private static final String TAG = "CropImage";
	/** The image is decoded no larger than this on its longer side. */
	private static final int MAX_IMAGE_SIZE = 2048;

	private int mArrowHorizontalRes;
	private int mArrowVerticalRes;
	private int mOutlineColor;

	private Uri mSaveUri;
	private Bitmap mBitmap;
	/** The crop frame in bitmap coordinates. */
	private final RectF mCropRect = new RectF();
	private boolean mSaving;

	/**
	 * Drawables for the frame's horizontal and vertical edge arrows and the frame colour. Called
	 * before super.onCreate.
	 */
	public void setResource(int arrowHorizontalRes, int arrowVerticalRes, int outlineColor) {
		mArrowHorizontalRes = arrowHorizontalRes;
		mArrowVerticalRes = arrowVerticalRes;
		mOutlineColor = outlineColor;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		String imagePath = extras.getString("image-path");
		mSaveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		boolean fixedRatio = extras.getBoolean("cropRatio", false);
		float aspectX = extras.getFloat("aspectCropX", 1f);
		float aspectY = extras.getFloat("aspectCropY", 1f);

		mBitmap = decode(imagePath);
		if (mBitmap == null) {
			Log.e(TAG, "cannot decode " + imagePath);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		float width = mBitmap.getWidth();
		float height = mBitmap.getHeight();
		float cropWidth = width;
		float cropHeight = height;
		if (fixedRatio) {
			// 비율을 지키는 가장 큰 영역
			if (width * aspectY > height * aspectX) {
				cropWidth = height * aspectX / aspectY;
			} else {
				cropHeight = width * aspectY / aspectX;
			}
		}
		mCropRect.set((width - cropWidth) / 2, (height - cropHeight) / 2,
				(width + cropWidth) / 2, (height + cropHeight) / 2);

		setContentView(new CropView(this));
	}

	public void onCancelCliked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onSaveClicked() {
		if (mSaving || mBitmap == null) return;
		mSaving = true;

		Rect rect = new Rect();
		mCropRect.round(rect);
		Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());

		OutputStream out = null;
		try {
			out = getContentResolver().openOutputStream(mSaveUri);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + mSaveUri, e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "cannot close " + mSaveUri, e);
				}
			}
		}

		setResult(RESULT_OK, new Intent(mSaveUri.toString()));
		finish();
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Shows the image fitted to the view, dims what lies outside the frame and moves the frame. */
	private class CropView extends View {
		private final Paint mDimPaint = new Paint();
		private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Drawable mArrowHorizontal;
		private final Drawable mArrowVertical;
		private final Matrix mMatrix = new Matrix();
		private final Matrix mInverse = new Matrix();
		private float mLastX;
		private float mLastY;

		CropView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			mDimPaint.setColor(0xAA000000);
			mOutlinePaint.setStyle(Paint.Style.STROKE);
			mOutlinePaint.setStrokeWidth(3f);
			mOutlinePaint.setColor(mOutlineColor);
			mArrowHorizontal = getResources().getDrawable(mArrowHorizontalRes);
			mArrowVertical = getResources().getDrawable(mArrowVerticalRes);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			mMatrix.invert(mInverse);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, mMatrix, null);

			RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(image);
			RectF frame = new RectF(mCropRect);
			mMatrix.mapRect(frame);

			canvas.drawRect(image.left, image.top, image.right, frame.top, mDimPaint);
			canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, mDimPaint);
			canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, mDimPaint);
			canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, mDimPaint);
			canvas.drawRect(frame, mOutlinePaint);

			drawCentered(canvas, mArrowHorizontal, frame.left, frame.centerY());
			drawCentered(canvas, mArrowHorizontal, frame.right, frame.centerY());
			drawCentered(canvas, mArrowVertical, frame.centerX(), frame.top);
			drawCentered(canvas, mArrowVertical, frame.centerX(), frame.bottom);
		}

		private void drawCentered(Canvas canvas, Drawable drawable, float x, float y) {
			int w = drawable.getIntrinsicWidth() / 2;
			int h = drawable.getIntrinsicHeight() / 2;
			drawable.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
			drawable.draw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] point = { event.getX(), event.getY() };
			mInverse.mapPoints(point);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mLastX = point[0];
					mLastY = point[1];
					return true;
				case MotionEvent.ACTION_MOVE:
					// 프레임을 이미지 안에서만 움직인다.
					float dx = Math.max(-mCropRect.left, Math.min(point[0] - mLastX, mBitmap.getWidth() - mCropRect.right));
					float dy = Math.max(-mCropRect.top, Math.min(point[1] - mLastY, mBitmap.getHeight() - mCropRect.bottom));
					mCropRect.offset(dx, dy);
					mLastX = point[0];
					mLastY = point[1];
					invalidate();
					return true;
			}
			return super.onTouchEvent(event);
		}
	}
}
