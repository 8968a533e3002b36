/*
 * Lists the user's chat rooms, first from the local database and then from the server, and keeps
 * the database in step with the server list. getChatRooms runs on resume when no load is pending.
 * It fills mRooms from local rows, shows them sorted, and asks CouchDB for the room list, with
 * mInGettingRoom set until the room-list listener answers. A non-empty server list replaces
 * mRooms, and the previous list is kept in mOldRooms. getNewChat then fetches unread counts, and
 * its listener merges them. It writes the difference between mOldRooms and mRooms to the database
 * and refreshes the adapter. The host calls the public methods to retitle, recount, clear the new
 * mark on, or leave a room.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.adapter.ChatListAdapter;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.database.ChatRoomData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.MessageData;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatListFragment extends FragmentBase implements View.OnClickListener {
    public static String TAG = ChatListFragment.class.getSimpleName();
    /**
     * Must be set through setChatListListener before the create-chat menu item is tapped or a
     * server list arrives, since both call it without a null check.
     */
    private ChatListListener mListener;
    protected View mView;

    private ListView mLvChatRoom;
    private ChatListAdapter mListAdapter;
    
    /**
     * The list the adapter shows; the room-list listener replaces this object, so setChatRoomItem
     * passes the current one to the adapter again.
     */
    private List<ChatRoom> mRooms;
    /**
     * The list shown before the last server answer, used as the baseline when diffing into the
     * database.
     */
    private List<ChatRoom> mOldRooms;

    /**
     * Set when a load starts, cleared by the room-list listener, and checked so a resume or
     * repeated call does not start a second load.
     */
    private boolean mInGettingRoom = false;

    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_chat_list, null);

        mLvChatRoom = (ListView) mView.findViewById(R.id.lvChatRoom);

        // Needed for onCreateOptionsMenu below to be called and add this fragment's items.
        setHasOptionsMenu(true);

        initializeActionBar(R.string.chat_list,
                R.drawable.btn_ab_back_violet_selector);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_chat_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true reports the item as handled; unknown items take the superclass result instead.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.abCreateChat:
                mListener.onCreateChat();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        // Reloads on every resume unless an earlier load is still waiting for the server.
        if (!mInGettingRoom) {
            getChatRooms();
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {

    }

    public void refreshChatRooms() {
        // Returns early until getChatRooms has built both the list and the adapter.
        if (mRooms == null || mListAdapter == null) {
            return;
        }

        sortChatRoomList();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Diffs by room id. Ids only in newList are inserted, ids in both are updated with newList's
     * room, and ids only in oldList are deleted. For example, old {1,2} and new {2,3} gives insert
     * 3, update 2, delete 1. The nested loops cost the product of the two sizes. One database
     * handle is opened for all the writes and closed at the end.
     */
    private void updateLocalChatRoom(List<ChatRoom> oldList, List<ChatRoom> newList) {
        // Insert
        ArrayList<ChatRoom> insertChatRoomArrayList = new ArrayList<ChatRoom>();

        // Update
        ArrayList<ChatRoom> updateChatRoomArrayList = new ArrayList<ChatRoom>();

        // Delete
        ArrayList<ChatRoom> deleteChatRoomArrayList = new ArrayList<ChatRoom>();

        for (ChatRoom newChatRoom : newList) {
            boolean insertChatRoom = true;
            for (ChatRoom oldChatRoom : oldList) {
                if (oldChatRoom.getId().equals(newChatRoom.getId())) {
                    insertChatRoom = false;
                    break;
                }
            }

            if (insertChatRoom) {
                insertChatRoomArrayList.add(newChatRoom);
            }
        }

        for (ChatRoom oldChatRoom : oldList) {
            boolean deleteChatRoom = true;
            for (ChatRoom newChatRoom : newList) {
                if (newChatRoom.getId().equals(oldChatRoom.getId())) {
                    deleteChatRoom = false;
                    // The new room is queued, not the old one, so the update writes the server's
                    // current data.
                    updateChatRoomArrayList.add(newChatRoom);
                    break;
                }
            }

            if (deleteChatRoom) {
                deleteChatRoomArrayList.add(oldChatRoom);
            }
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        for (ChatRoom insertChatRoom : insertChatRoomArrayList) {
            ChatRoomData insertChatRoomData = new ChatRoomData(insertChatRoom);
            insertChatRoomData.insertIntoDb(db);
        }

        for (ChatRoom updateChatRoom : updateChatRoomArrayList) {
            ChatRoomData updateChatRoomData = new ChatRoomData(updateChatRoom);
            updateChatRoomData.updateInDb(db);
        }

        for (ChatRoom deleteChatRoom : deleteChatRoomArrayList) {
            ChatRoomData deleteChatRoomData = new ChatRoomData(deleteChatRoom);
            deleteChatRoomData.deleteInDb(db);
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    private void sortChatRoomList() {
        // 시간으로 정렬
        Collections.sort(mRooms, new Comparator<ChatRoom>() {

            // Date and time strings are joined and compared in reverse, ignoring case, so the
            // larger string sorts first. A room with "b" therefore comes before one with "a". This
            // follows time order only while both strings share one fixed layout.
            @Override
            public int compare(ChatRoom lhs, ChatRoom rhs) {
                return (rhs.getMessageDate() + rhs.getMessageTime())
                        .compareToIgnoreCase(lhs.getMessageDate()
                                + lhs.getMessageTime());
            }
        });

        // The room with id "1" is always moved to the top
        int index = 0;
        for (ChatRoom room : mRooms) {
            if (room.getId().equals("1")) {
                // The remove is followed at once by break, so the for-each iterator is never
                // advanced after the list changes; advancing it would throw
                // ConcurrentModificationException.
                mRooms.remove(index);
                mRooms.add(0, room);
                break;
            }

            index++;
        }
    }

    /**
     * Creates the adapter on first use and makes it the item click handler; later calls give it
     * the current mRooms and redraw.
     */
    private void setChatRoomItem() {
        if (mListAdapter == null) {
            mListAdapter = new ChatListAdapter(getActivity(), mRooms,
                    mListener);
            mLvChatRoom.setAdapter(mListAdapter);
            mLvChatRoom.setOnItemClickListener(mListAdapter);
        } else {
            mListAdapter.setItems(mRooms);
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void getChatRooms() {
        if (!mInGettingRoom) {
            mInGettingRoom = true;
            ArrayList<ChatRoomData> chatRoomDataList = DatabaseManager
                    .getInstance().getChatRoomDataList();

            // Local rows are loaded and shown right away, before the server answers.
            if (mRooms == null) {
                mRooms = new ArrayList<ChatRoom>();
            } else {
                mRooms.clear();
            }

            for (ChatRoomData chatRoomData : chatRoomDataList) {
                mRooms.add(new ChatRoom(chatRoomData));
            }

            sortChatRoomList();
            setChatRoomItem();

            // The last argument is true only when the local database had no rooms.
            CouchDB.getChatRoomsAsync(mGetChatRoomListener,
                    getActivity(), mRooms.size() == 0);
        }
    }

    public void getNewChat() {
        CouchDB.getNewChatAsync(mGetNewChatListener, getActivity(),
                false);
    }

    // 현재 리스트에 있는 해당 아이디의 방을 찾아서 반환
    public ChatRoom findChatRoom(String roomId) {
        // Stays null when no room in mRooms has the given id.
        ChatRoom chatRoom = null;
        for (ChatRoom room : mRooms) {
            if (room.getId().equals(roomId)) {
                chatRoom = room;
                break;
            }
        }

        return chatRoom;
    }

    /**
     * Only the room matching ChatRoomManager.getRoomId() is retitled; mListAdapter must already
     * exist, that is, getChatRooms has run.
     */
    public void updateChatGroupName() {
        for (ChatRoom room : mRooms) {
            if (room.getId().equals(ChatRoomManager.getRoomId())) {
                room.setTitle(ChatRoomManager
                        .makeRoomTitle(getActivity(), room));
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    // 채팅방 나가기
    public void exitChat() {
        // Only the current room, by ChatRoomManager.getRoomId(), is left. Its row is deleted and
        // its image files are removed in the background. Its messages are then deleted and it is
        // removed from the list.
        for (ChatRoom room : mRooms) {
            if (room.getId().equals(ChatRoomManager.getRoomId())) {
                SQLiteDatabase db = DatabaseManager.getInstance()
                        .getDatabase();
                ChatRoomData deleteChatRoomData = new ChatRoomData(room);
                deleteChatRoomData.deleteInDb(db);
                DatabaseManager.getInstance().closeDatabase();

                // Image messages of the room being left (the current room); their files are
                // deleted in the background.
                ArrayList<MessageData> imageMessageData = DatabaseManager
                        .getInstance().getImageMessageDataList();

                // 이미지가 있다면 지운다.
                new FileDeleteAsyncTask(imageMessageData).execute();

                // DB에서 지운다.
                DatabaseManager.getInstance().deleteMessage(room);

                // Removing inside the for-each is safe only because break follows right after it.
                mRooms.remove(room);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Deletes each message's image and thumbnail file off the main thread; a file that does not
     * exist is skipped.
     */
    private class FileDeleteAsyncTask extends
            AsyncTask<Void, Void, Void> {
        private ArrayList<MessageData> imageMessageData;

        public FileDeleteAsyncTask(ArrayList<MessageData> imageMessageData) {
            this.imageMessageData = imageMessageData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (MessageData messageData : imageMessageData) {
                File imageFile = FileManager.getImageFile(messageData
                        .getImageFileId());
                if (imageFile.exists()) {
                    imageFile.delete();
                }

                File thumbFile = FileManager.getThumbFile(messageData
                        .getImageThumbFileId());
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * The count is set before makeRoomTitle runs, so a title built from the room sees the new
     * count; an id not in mRooms changes nothing.
     */
    public void updateChatInfo(String groupId, String userName, int count) {
        for (ChatRoom room : mRooms) {
            if (room.getId().equals(groupId)) {
                room.setCount(count);
                room.setTitle(ChatRoomManager
                        .makeRoomTitle(getActivity(), room));
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void updateNewTag(String id) {
        for (ChatRoom room : mRooms) {
            if (room.getId().equals(id)) {

                // Zero clears the room's new mark; an id not in the list changes nothing.
                room.setNewChat(0);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void setChatListListener(ChatListListener l) {
        mListener = l;
    }

    private ResultListener<List<ChatRoom>> mGetChatRoomListener = new ResultListener<List<ChatRoom>>() {

        @Override
        public void onResultsSucceded(List<ChatRoom> result) {
            // Stops if the fragment is detached or its activity is closing, since the steps below
            // use getActivity().
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            mInGettingRoom = false;
            // A null or empty server list leaves the local rooms on screen and skips getNewChat.
            if (result != null && result.size() != 0) {

                // The list shown so far becomes the baseline for the database diff made after
                // unread counts arrive.
                mOldRooms = mRooms;
                mRooms = (ArrayList<ChatRoom>) result;

                sortChatRoomList();

                // Here the adapter is refreshed only when the screen had no rooms before; in other
                // cases the new list reaches it in the new-chat listener.
                if (mOldRooms.size() == 0 && mRooms.size() > 0) {
                    setChatRoomItem();
                }

                // When the chat message screen is on top, the current room is replaced with the
                // server's object that has the same id, so that screen works on fresh data.
                if (ChatMessageFragment.TAG
                        .equals(FragmentUtil
                                .getTopFragmentTag((FragmentActivityBase) getActivity()))) {
                    for (ChatRoom room : mRooms) {
                        if (room.getId().equals(
                                ChatRoomManager.getCurrentRoom().getId())) {
                            ChatRoomManager.setCurrentRoom(room);
                            break;
                        }
                    }
                }

                // Unread counts are fetched only after the room list, because the merge writes
                // them into mRooms.
                getNewChat();
                mListener.onGetChatRoomsFinished();
            }
        }

        @Override
        public void onResultsFail() {
            mInGettingRoom = false;
        }
    };

    private ResultListener<List<ChatRoom>> mGetNewChatListener = new ResultListener<List<ChatRoom>>() {

        @Override
        public void onResultsSucceded(List<ChatRoom> result) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            
            if (result != null && result.size() != 0) {
                // The result is cast to ArrayList, so the CouchDB call must deliver one.
                ArrayList<ChatRoom> rooms = (ArrayList<ChatRoom>) result;
                if (rooms != null && rooms.size() != 0) {
                    // 변수를 만들어두고 하나라도 읽지 않은 글이 있으면 바로 true를 시킨다.
                    boolean hasNew = false;
                    for (ChatRoom room1 : rooms) {
                        if (room1.getNewCount() > 0) {
                            hasNew = true;
                        }
                        // Counts are copied onto the mRooms entry with the same id; server rooms
                        // missing from mRooms are ignored.
                        for (ChatRoom room2 : mRooms) {
                            if (room1.getId().equals(room2.getId())) {
                                room2.setNewChat(room1.getNewChat());
                                room2.setNewCount(room1.getNewCount());
                                break;
                            }
                        }
                    }

                    // The local DB is synced here after unread counts are merged, so the stored
                    // rows include them; without counts it is synced below without them.
                    updateLocalChatRoom(mOldRooms, mRooms);

                    // Shows the merged list; the host activity must be a ChatActivity for the tab
                    // new-mark update after this.
                    setChatRoomItem();

                    ((ChatActivity) getActivity()).updateTabNewTag(hasNew);
                }

            } else {
                updateLocalChatRoom(mOldRooms, mRooms);
                setChatRoomItem();
            }
        }

        @Override
        public void onResultsFail() {
            // 새 글 수 없이도 서버의 방 목록을 보이고 저장한다
            onResultsSucceded(null);
        }
    };

    public interface ChatListListener {
        public void onChatSelected(ChatRoom room);

        public void onGetChatRoomsFinished();

        public void onCreateChat();
    }
}
