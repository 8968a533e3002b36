package com.ixvato.vsns.hairbotox.messageshandling;

import com.ixvato.util.NetworkManager;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.SpikaException;
import com.ixvato.vsns.hairbotox.couchdb.VsnsAsyncTask;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 현재 채팅 방의 메시지를 서버에서 다시 받아 목록에 반영한다 (ChatMessageFragment 의 폴링).
 * 한 번에 하나의 요청만 돈다.
 */
public class MessagesUpdater {

    private static boolean sIsLoading = false;

    public static boolean isLoading() {
        return sIsLoading;
    }

    /**
     * @param updateType updateChat 의 action (예: "pol"), 받은 목록과 함께 화면 갱신에 넘긴다.
     */
    public static void update(String updateType) {
        // 오프라인이면 VsnsAsyncTask 가 취소되어 결과가 오지 않으므로 시작하지 않는다.
        if (sIsLoading || !NetworkManager.hasNetworkConnection(VsnsApp.getActivity())) {
            return;
        }
        sIsLoading = true;
        VsnsAsyncTask<List<Message>> task = new VsnsAsyncTask<List<Message>>(new GetMessages(updateType),
                new GetMessagesFinish(updateType), VsnsApp.getActivity(), false);
        task.execute();
    }

    /**
     * CouchDB.GetMessages 와 같은 명령이되, 방 전체 대신 현재 방의 first/last index 기준으로
     * CouchDB.updateChat 을 부른다. VsnsAsyncTask 는 이 클래스로 폴링 결과를 구분한다.
     */
    public static class GetMessages extends CouchDB.GetMessages {

        private String mUpdateType;

        public GetMessages(String updateType) {
            super(ChatRoomManager.getRoomId());
            mUpdateType = updateType;
        }

        @Override
        public List<Message> execute() throws JSONException, IOException, SpikaException {
            return CouchDB.updateChat(mUpdateType);
        }
    }

    private static class GetMessagesFinish implements ResultListener<List<Message>> {

        private String mUpdateType;

        public GetMessagesFinish(String updateType) {
            mUpdateType = updateType;
        }

        @Override
        public void onResultsSucceded(List<Message> result) {
            sIsLoading = false;
            UpdateMessagesInListView.updateListView((ArrayList<Message>) result, mUpdateType);
            ChatMessageFragment.getInstance().getMessagesFinished();
        }

        @Override
        public void onResultsFail() {
            sIsLoading = false;
            ChatMessageFragment.getInstance().getMessagesFinished();
        }
    }
}
