/*
 * Carries one image entry (source location, date, owner name and profile id) plus selected and
 * temporary flags, and moves it between Android components as a Parcelable. The Parcel constructor
 * must read the fields in exactly the order that writeToParcel writes them.
 */
package com.ixvato.vsns.hairbotox.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageData implements Parcelable{

	/**
	 * Parcelable requires this static CREATOR; createFromParcel rebuilds an instance through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
		public ImageData createFromParcel(Parcel source)
		{
			return new ImageData(source);
		}
		public ImageData[] newArray(int size)
		{
			return new ImageData[size];
		}
	};

	public int mId;

	public String mSrcLocation;

	public String mDate;

	public String mOwnerName;
	
	public String mOwnerProfileId;
	
	public int mSelected;

	public int mIsTemporary;
	
	public int describeContents() {  
			return 0;
	}



	/**
	 * Write order is the int id, four strings, then the two int flags; changing it without
	 * matching the Parcel constructor shifts every later field.
	 */
	@Override  
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(mId);  
		parcel.writeString(mSrcLocation);
		parcel.writeString(mDate);
		parcel.writeString(mOwnerName);
		parcel.writeString(mOwnerProfileId);
		parcel.writeInt(mSelected);
		parcel.writeInt(mIsTemporary);
	}  
	
	public ImageData(Parcel source)
	{
		mId = source.readInt();
		mSrcLocation = source.readString();
		mDate = source.readString();
		mOwnerName = source.readString();
		mOwnerProfileId = source.readString();
		mSelected = source.readInt();
		mIsTemporary = source.readInt();
		
	}

	/**
	 * A default instance holds id -1 and empty strings rather than null.
	 */
	public ImageData() {
		mId = -1;
		mSrcLocation = "";
		mDate = "";
		mOwnerName = "";
		mOwnerProfileId = "";
		mSelected = 0; 
		mIsTemporary = 0;
	}

	public ImageData(int id, final String srclocation
			, final String date, final String ownerName
			, final String ownerProfileId) {
		mId = id;
		// Concatenating with an empty string turns a null argument into the text "null" instead of
		// storing null.
		mSrcLocation = "" + srclocation;
		mDate = "" + date;
		mOwnerName = "" + ownerName;
		mOwnerProfileId = "" + ownerProfileId;
		mSelected = 0; // 0: not selected, 1: selected
		mIsTemporary = 0; // 0: not temporary, 1: temporary
	}

	public int getId() {
		return mId;
	}

	public void setId(final int id) {
		this.mId = id;
	}

	public String getSrcLocation() {
		return mSrcLocation;
	}

	public void setSrcLocation(final String srcLocation) {
		this.mSrcLocation = srcLocation;
	}
	
	public String getDate() {
		return mDate;
	}

	public void setDate(final String date) {
		this.mDate = date;
	}

	public String getOwnerName() {
		return mOwnerName;
	}

	public void setOwnerName(final String ownerName) {
		this.mOwnerName = ownerName;
	}

	public String getOwnerProfileId() {
		return mOwnerProfileId;
	}

	public void setOwnerProfileId(final String ownerProfileId) {
		this.mOwnerProfileId = ownerProfileId;
	}
	
	
	/**
	 * Only the exact value 1 counts as selected; any other int, including one read from a Parcel,
	 * reads as false.
	 */
	public boolean isSelected() {
		if(mSelected==1) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setSelected(final boolean selected) {
		if(selected) {
			mSelected = 1;
		} else {
			mSelected = 0;
		}
	}

	public boolean isTemporary() {
		return mIsTemporary == 1;
	}
	
	public void setTemporary(final boolean temporary) {
		mIsTemporary = temporary ? 1 : 0;
	}
}
