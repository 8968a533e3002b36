/*
 * Holds the current chat room and two paging index strings in static fields shared across the app.
 * setCurrentRoom resets both indexes to "0". The room getters and setters read mCurrentRoom
 * directly, so setCurrentRoom must be called first.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.content.Context;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;

public class ChatRoomManager
{
	private static ChatRoom mCurrentRoom;
	private static String	mFirstIndex;
	private static String	mLastIndex;

	public static void setCurrentRoom(ChatRoom room)
	{
		mCurrentRoom = room;
		mFirstIndex  = "0";
		mLastIndex   = "0";
	}

	public static ChatRoom getCurrentRoom()
	{
		return mCurrentRoom;
	}

	public static String getRoomId()
	{
		return mCurrentRoom.getId();
	}

	public static String getRoomTitle()
	{
		return mCurrentRoom.getTitle();
	}

	public static void setRoomTitle(String title)
	{
		mCurrentRoom.setTitle(title);
	}

	public static long getRoomCount()
	{
		return mCurrentRoom.getCount();
	}

	public static void setRoomCount(int count)
	{
		mCurrentRoom.setCount(count);
	}

	public static void setFirstIndex(String firstIndex)
	{
		mFirstIndex = firstIndex;
	}

	public static String getFirstIndex()
	{
		return mFirstIndex;
	}

	public static void setLastIndex(String lastIndex)
	{
		mLastIndex = lastIndex;
	}

	public static String getLastIndex()
	{
		return mLastIndex;
	}

	/**
	 * Picks a display title in this order: the public chat string for the public room id, then a
	 * non-empty group name, then the room's user name when it has two or fewer members, then the
	 * generic group title. A null context or room gives "".
	 */
	public static String makeRoomTitle(Context context, ChatRoom room)
	{
		if( context!=null && room!=null )
		{
			if ( room.getId().equals(Const.PUBLIC_CHAT_ID) )
			{
				return context.getString(R.string.public_chat);
			}
			else if ( room.getGroupName().length() > 0 )
			{
				return room.getGroupName();
			}
			else if ( room.getCount() <= 2)
			{
				return room.getUserName();
			}
			else
			{
				return context.getString(R.string.chat_title_group);
			}
		}
		return "";
	}

}
