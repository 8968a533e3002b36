/*
 * Pairs a notification title with raw image bytes, both held as public fields.
 */
package com.ixvato.vsns.hairbotox.data;

public class ImagePushNotificationData {

	public String mTitle;
	public byte[] mImageData; 

	public ImagePushNotificationData(String title, byte[] imageData){
		mTitle = title;
		mImageData = imageData;
		
	}
	

}
