/*
 * Sets up an ActionBarSherlock action bar with a custom title layout and writes titles into that
 * layout's tvTitle view. initializeActionBar should run first, because setTitle only writes when a
 * custom view is installed.
 */
package com.ixvato.vsns.hairbotox.fragment.base;

import android.text.TextUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;

public class FragmentBase extends SherlockFragment
{
	/**
	 * Shows the home icon only when iconResource is positive, hides the built-in title and
	 * installs the custom title layout. A null or empty title leaves the text that the layout
	 * defines.
	 */
	protected void initializeActionBar(String titleString, int iconResource)
	{
		ActionBar ab = getSherlockActivity().getSupportActionBar();

		if (iconResource > 0) {
			ab.setIcon(iconResource);
		}

		ab.setDisplayShowHomeEnabled(iconResource > 0);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.view_custom_title);

		if (titleString != null && !titleString.equals("")) {
			if (titleString == null) {
				titleString = "";
			}

			setTitle(titleString);
		}
	}


	protected void initializeActionBar(int titleStringResource, int iconResource)
	{
		initializeActionBar( getResources().getString(titleStringResource), iconResource);
	}


	/**
	 * Does nothing when there is no activity, action bar, custom view or tvTitle view; a null
	 * title is shown as empty text.
	 */
	protected void setTitle( CharSequence title )
	{
		if( getSherlockActivity()!=null )
		{
			ActionBar ab = getSherlockActivity().getSupportActionBar();
			if( ab!=null && ab.getCustomView()!=null )
			{
				if( title==null ) title = "";

				TextView tvTitle = (TextView) ab.getCustomView().findViewById(R.id.tvTitle);

				if( tvTitle!=null )
				{
					tvTitle.setText(title);
					ab.setTitle( title );
				}
			}
		}
	}


	protected void setTitle( CharSequence title, long count )
	{
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		if( ab!=null && ab.getCustomView()!=null )
		{
			String subTitle = null;
			// Appends the count only when there are more than two members and the current room's
			// id is not "1"; for example, "Team" with 5 gives "Team(5)".
			if( count > 2 && ChatRoomManager.getCurrentRoom()!=null && !ChatRoomManager.getRoomId().equals("1") )
			{
				subTitle = new StringBuilder(title.toString()).append("(").append(count).append(")").toString();
			}
			else
			{
				subTitle = title.toString();
			}

			TextView tvTitle = (TextView) ab.getCustomView().findViewById(R.id.tvTitle);
			// With more than two members, long titles are cut in the middle so the trailing count
			// stays visible; otherwise they are cut at the end.
			tvTitle.setEllipsize( count > 2 ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END );
			tvTitle.setText(subTitle);
			ab.setTitle(subTitle);
		}

	}
}
