/*
 * Drives picking a photo from the camera or the gallery and then cropping it, across activity
 * results. startActivity launches the camera or gallery intent. The host activity must pass each
 * result to activityResultProc, which sends camera and gallery images on to the crop step and, on
 * the crop result, stores the output path for getSavedPath. The URIs and path are parceled so they
 * survive recreation of the host; the activity is not parceled and must be set again with
 * setActivity.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.ixvato.util.FileUtil;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

import java.io.File;

public class CameraManager implements Parcelable
{
	public final static String	TAG = "CameraManager";

	private Activity mActivity;
	private Uri		mOriginalFileUri;
	private Uri		mCapturedFileUri;
	private String	mSavedPath;

	public CameraManager( Activity activity )
	{
		mActivity 			= activity;
		// Empty URIs rather than null, so writeToParcel can call toString before any photo has
		// been taken.
		mOriginalFileUri 	= Uri.parse("");
		mCapturedFileUri 	= Uri.parse("");
		mSavedPath			= "";
	}

	public CameraManager(Parcel parcel)
	{
		// Reads the three strings in the order writeToParcel wrote them; mActivity stays null
		// until setActivity is called.
		mOriginalFileUri 	= Uri.parse( parcel.readString() );
		mCapturedFileUri 	= Uri.parse( parcel.readString() );
		mSavedPath			= parcel.readString();
	}

	public static final Parcelable.Creator<CameraManager> CREATOR = new Parcelable.Creator<CameraManager>() {
		public CameraManager createFromParcel(Parcel parcel) {
			return new CameraManager(parcel);
		}
		@Override
		public CameraManager[] newArray(int size) {
			return new CameraManager[size];
		}
	};

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString( mOriginalFileUri.toString() );
		dest.writeString( mCapturedFileUri.toString() );
		dest.writeString( mSavedPath );
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void setOriginalFileUri(Uri uri)
	{
		mOriginalFileUri = uri;
	}

	public void setCapturedFileUri(Uri uri)
	{
		mCapturedFileUri = uri;
	}

	public Uri getCapturedFileUri()
	{
		return mCapturedFileUri;
	}

	public String getSavedPath()
	{
		return mSavedPath;
	}

	/**
	 * Accepts only REQ_TAKE_A_PHOTO or REQ_GET_PHOTO_FROM_GALLERY; any other code throws
	 * IllegalArgumentException.
	 */
	public void startActivity(int reqeust)
	{
		switch( reqeust )
		{
		case Const.REQ_TAKE_A_PHOTO: // camera
			takePhoto();
			break;
		case Const.REQ_GET_PHOTO_FROM_GALLERY: // gallery
			getPhotoFromGallery();
			break;
		default:
			throw new IllegalArgumentException("Invalid reques");
		}
	}

	public void activityResultProc(int request, int result, Intent data)
	{
		switch( request )
		{
		case Const.REQ_TAKE_A_PHOTO: // camera
			if( result!=Activity.RESULT_CANCELED )
			{
				// The camera wrote to the file chosen in takePhoto, so that URI also becomes the
				// original before cropping starts.
				mOriginalFileUri = mCapturedFileUri;
				VsnsUtils.cropImage( mActivity, mCapturedFileUri, Const.CAMERA_PATH );
			}
			break;
		case Const.REQ_GET_PHOTO_FROM_GALLERY: // gallery
			if( result!=Activity.RESULT_CANCELED )
			{
				// For a gallery pick, the selected content URI serves as both the original and the
				// crop source.
				mOriginalFileUri = data.getData();
				mCapturedFileUri = data.getData();

				VsnsUtils.cropImage( mActivity, mCapturedFileUri, Const.CAMERA_PATH );
			}
			break;
		case Const.REQ_CROP: // crop
			if( result!=Activity.RESULT_CANCELED )
			{
				// A successful crop with no returned intent sets the saved path to null; otherwise
				// the path comes from the intent's action string with its scheme stripped.
				if( data==null )
				{
					mSavedPath = null;
				}
				else
				{
					mSavedPath = data.getAction();
					mSavedPath = FileUtil.getFilePathWithoutScheme(mSavedPath);
				}
			}
		}
	}

	private void takePhoto()
	{
		// Names a new file under CAMERA_PATH and passes it as EXTRA_OUTPUT, so the photo is later
		// found through mCapturedFileUri rather than through the returned intent.
		String fileName = VsnsUtils.getNewImageFileName();
		mCapturedFileUri = Uri.fromFile( new File( Const.CAMERA_PATH, fileName ) );
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, mCapturedFileUri );
		mActivity.startActivityForResult( cameraIntent, Const.REQ_TAKE_A_PHOTO );
	}

	private void getPhotoFromGallery()
	{
		Intent getAlbum = new Intent(Intent.ACTION_PICK);
		getAlbum.setType("vnd.android.cursor.dir/image");
		mActivity.startActivityForResult(getAlbum, Const.REQ_GET_PHOTO_FROM_GALLERY);
	}

}
