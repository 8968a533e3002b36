/*
 * Keeps static, app-wide lists of image buckets and of the images the user has selected. addImage
 * creates buckets on demand and looks them up by id with a linear scan, so each id appears once.
 * Selected images can be marked temporary, so a caller can add picks tentatively and later drop
 * them or keep them through handleTemporary. canAddSelection caps the selection at the
 * max_attach_images resource.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.app.Activity;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.data.ImageData;

import java.util.ArrayList;

public class GalleryManager
{
	private static ArrayList<GalleryData>	mGalleries	= new ArrayList<GalleryData>();
	private static ArrayList<ImageData>		mSelection	= new ArrayList<ImageData>();

	/**
	 * Empties each bucket's image list, then replaces the bucket list with a new empty one.
	 */
	public static void initGallery()
	{
		if( mGalleries!=null )
		{
			if( mGalleries.size() > 0 )
			{
				for( GalleryData gallery : mGalleries )
				{
					ArrayList<ImageData> images = gallery.getImages();
					images.clear();
				}
				mGalleries.clear();
				mGalleries = null;
			}
		}

		mGalleries = new ArrayList<GalleryData>();
	}

	public static void addGallery(String bucketId, String bucketName )
	{
		if( mGalleries==null )
		{
			mGalleries = new ArrayList<GalleryData>();
			mGalleries.add( new GalleryData( bucketId, bucketName ) );
		}
		else
		{
			if( !isBucketExist( bucketId ) )
			{
				mGalleries.add( new GalleryData( bucketId, bucketName ) );
			}
		}
	}

	/**
	 * When the bucket is missing, it is added and the call repeats once; the repeat finds the
	 * bucket and appends the image.
	 */
	public static void addImage( String bucketId, String bucketName, String date, String path )
	{
		if( mGalleries!=null && isBucketExist( bucketId ) )
		{
			for( GalleryData gallery : mGalleries )
			{
				if( gallery.mBucketId.equals( bucketId ) )
				{
					gallery.addImage( date, path );
					break;
				}
			}
		}
		else
		{
			addGallery( bucketId, bucketName );
			addImage( bucketId, bucketName, date, path );
		}
	}

	/**
	 * Compares each stored id against the argument with equals, so a null argument matches nothing
	 * and returns false.
	 */
	public static boolean isBucketExist( String bucketId )
	{
		if( mGalleries!=null )
		{
			for( GalleryData gallery : mGalleries )
			{
				if( gallery.mBucketId.equals( bucketId ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	public static ArrayList<GalleryData> getGalleries()
	{
		return mGalleries;
	}

	/**
	 * Returns null when no bucket has this id.
	 */
	public static GalleryData getGallery( String bucketId )
	{
		for( GalleryData gallery : mGalleries )
		{
			if( gallery.mBucketId.equals( bucketId ) )
			{
				return gallery;
			}
		}

		return null;
	}

	public static void initSelection()
	{
		if( mSelection!=null )
		{
			if( mSelection.size() > 0 )
			{
				mSelection.clear();
				mSelection = null;
			}
		}

		mSelection = new ArrayList<ImageData>();
	}

	/**
	 * Sets the temporary flag on the passed image itself before adding it; the same image can be
	 * added more than once.
	 */
	public static void addSelection(ImageData data, boolean temp)
	{
		if( mSelection==null )
		{
			mSelection = new ArrayList<ImageData>();
		}

		data.setTemporary(temp);
		mSelection.add(data);
	}

	public static boolean removeSelection(ImageData data)
	{
		if( mSelection!=null )
		{
			return mSelection.remove(data);
		}

		return false;
	}

	public static void handleTemporary(boolean remove)
	{
		int size = mSelection.size();
		// Walks from the end so that removing by index does not shift entries not yet visited; for
		// example, [A temp, B, C temp] with remove true drops C, then A, leaving [B].
		for( int index=size-1; index >= 0; index-- )
		{
			ImageData data = mSelection.get(index);
			if(data.isTemporary())
			{
				if(remove)
				{
					//Temporary images are removed.
					mSelection.remove( index );
				}
				else
				{
					//Temporary images are saved from remove.
					data.setTemporary(false);
				}
			}
		}
	}

	public static boolean canAddSelection(Activity activity)
	{
		int max = activity.getResources().getInteger( R.integer.max_attach_images );
		// True only while the selection is below the limit; with a max of 5, four selected gives
		// true and five gives false.
		if( mSelection.size() < max )
		{
			return true;
		}

		return false;
	}

	public static ArrayList<ImageData> getSelection()
	{
		return mSelection;
	}


	public static class GalleryData
	{
		private String					mBucketId;
		private String					mBucketName;
		private ArrayList<ImageData>	mImages;

		public GalleryData( String bucketId, String bucketName )
		{
			mBucketId		= "";
			mBucketName		= "";
			mImages 		= new ArrayList<ImageData>();

			mBucketId 		= bucketId;
			mBucketName		= bucketName;
			if( mImages==null )
			{
				mImages = new ArrayList<ImageData>();
			}
		}

		public void addImage( String date, String path )
		{
			if( mImages==null )
			{
				mImages = new ArrayList<ImageData>();
			}
			mImages.add( new ImageData( -1, path, date, null, null ) );
		}

		public String getBucketId()
		{
			return mBucketId;
		}

		public String getBucketName()
		{
			return mBucketName;
		}

		public int getCount()
		{
			return mImages.size();
		}

		/**
		 * Returns the first image's source location, so the bucket must hold at least one image.
		 */
		public String getCover()
		{
			return mImages.get(0).getSrcLocation();
		}

		public ArrayList<ImageData> getImages()
		{
			return mImages;
		}
	}
}
