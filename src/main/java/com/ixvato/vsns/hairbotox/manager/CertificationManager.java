/*
 * Requests a certification code for a phone number and keeps the code the server returns. cetify
 * starts the asynchronous request, and getCode returns an empty string until CertifyListener
 * stores a result; success and failure each show a long toast.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.content.Context;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;

public class CertificationManager
{
	private String 		mCode;
	private Context		mContext;

	public CertificationManager(Context context)
	{
		mCode = "";
		mContext = context;
	}

	public void cetify(String phoneNumber, String language)
	{
		CouchDB.certifyAsync( phoneNumber, language, new CertifyListener(), mContext, true );
	}

	public String getCode()
	{
		return mCode;
	}

	private class CertifyListener implements ResultListener<String>
	{
		@Override
		public void onResultsSucceded(String result)
		{
			mCode = result;
			Toast.makeText(mContext, R.string.send_ceritication_code, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onResultsFail()
		{
			Toast.makeText(mContext, R.string.fail_to_send_ceritication_code, Toast.LENGTH_LONG).show();
		}
	}
}
