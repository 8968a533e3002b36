/*
 * Sends a chat message on a background task and reports the outcome to the chat screen. send pairs
 * a SendMessage command with a SendMessageFinish listener and runs them through VsnsAsyncTask. The
 * command either resends an existing Message as is, or builds a new group message from the type
 * and parameters, lists it as waiting in ChatMessageFragment and sends it through CouchDB. The
 * command hands the message to the listener before returning, and the listener then pops it from
 * the waiting list on success, or marks it failed and shows a toast.
 */
package com.ixvato.vsns.hairbotox.messageshandling;

import android.content.Context;
import android.widget.Toast;

import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.Command;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.SpikaException;
import com.ixvato.vsns.hairbotox.couchdb.VsnsAsyncTask;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.data.EmoticonData;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.manager.MessageManager;

import java.io.IOException;

import org.json.JSONException;

public class MessageSender {
    public static String TAG = "MessageSender";

    public static void send(Context c,
            boolean isResend, int messageType,
            Object... params) {
        // The same listener goes to the command, which stores the message in it, and to the task,
        // which reports the result to it.
        SendMessageFinish listener = new SendMessageFinish(c);
        VsnsAsyncTask<Boolean> sendMessageTask = new VsnsAsyncTask<Boolean>(
                new SendMessage(
                        listener, isResend, messageType, params),
                listener, c, false
                );
        sendMessageTask.execute();
    }

    /**
     * params[0] is the Message on resend and otherwise the main payload; photo, voice, video and
     * location also read params[3], and photo and location read params[4], so callers must pass
     * enough elements. params[1] and params[2] are not read here.
     */
    static class SendMessage implements Command<Boolean> {
        private SendMessageFinish listener;
        private boolean isResend;
        private int messageType;
        private Object[] params;

        public SendMessage(SendMessageFinish l,
                boolean isResend, int messageType,
                Object... params) {
            this.listener = l;
            this.isResend = isResend;
            this.messageType = messageType;
            this.params = params;
        }

        public Boolean execute() throws JSONException, IOException, SpikaException {
            Message message = null;

            if (isResend) {
                message = (Message) params[0];
                listener.setMessage(message);
                // On resend, exceptions from CouchDB propagate to the task instead of being caught
                // as in the new-message path.
                return CouchDB.sendMessage(message);
            } else {
                boolean result = false;
                Object mainData = params[0];

                // Every field starts empty, so each case fills only what its type needs and passes
                // empty strings elsewhere.
                String mimetype = "";
                String fileUrl = "";
                String fileId = "";
                String latitude = "";
                String longitude = "";
                String thumbId = "";

                switch(messageType) {
                case Const.MESSAGE_TEXT:
                    mimetype = "text";
                    fileUrl = (String) mainData;
                    // Each type puts its ids in its own argument position: photo uses the sixth
                    // and tenth, voice the seventh, video the eighth, and the emoticon's image URL
                    // the ninth.
                    message = MessageManager.createMessage(mimetype,
                            "group", fileUrl, latitude, longitude, fileId, "", "", "", thumbId, "", 0);
                    break;

                case Const.MESSAGE_EMOTICON:
                    mimetype = "emoticon";

                    EmoticonData data = (EmoticonData) mainData;
                    fileUrl = data.getString();
                    String imageUrl = data.getImageUrl();

                    message = MessageManager.createMessage(mimetype,
                            "group", fileUrl, latitude, longitude, "", "", "", imageUrl, "", "", 0);
                    break;

                // Photos send no URL, only the file and thumbnail ids.
                case Const.MESSAGE_PHOTO:
                    mimetype = "image";
                    fileId = (String) params[3];
                    thumbId = (String) params[4];

                    message = MessageManager.createMessage(mimetype,
                            "group", fileUrl, latitude, longitude, fileId, "", "", "", thumbId, "", 0);
                    break;

                case Const.MESSAGE_VOICE:
                    mimetype = "voice";
                    fileId = (String) params[3];

                    fileUrl = (String) mainData;
                    message = MessageManager.createMessage(mimetype,
                            "group", fileUrl, latitude, longitude, "", fileId, "", "", "", "", 0);
                    break;

                case Const.MESSAGE_VIDEO:
                    mimetype = "video";
                    fileUrl = (String) mainData;
                    fileId = (String) params[3];
                    message = MessageManager.createMessage(mimetype,
                            "group", fileUrl, latitude, longitude, "", "", fileId, "", "", "", 0);
                    break;

                case Const.MESSAGE_LOCATION:
                    mimetype = "location";
                    fileUrl = (String) mainData;
                    latitude = (String) params[3];
                    longitude = (String) params[4];


                    message = MessageManager.createMessage(mimetype,
                            "group", fileUrl, latitude, longitude, "", "", "", "", "", "", 0);
                    break;

                // An unknown type leaves message null, so nothing is sent and the result stays
                // false.
                default:
                    break;
                }

                final Message m = message;
                // The fragment is updated on the UI thread, so the message is listed as waiting
                // while the send runs.
                VsnsApp.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessageFragment.getInstance().pushWaitingMessage(m);
                    }
                });

                // Send errors are logged and swallowed, which leaves result false, so the
                // listener's false branch marks the message failed.
                try {
                    if (message != null)
                        result = CouchDB.sendMessage(message);
                } catch (Exception e) {
                    MLog.e("Sendig message is failed");
                }
                // Set before returning so the listener knows which message the result belongs to.
                listener.setMessage(message);

                return result;
            }
        }
    }

    private static class SendMessageFinish implements ResultListener<Boolean> {
        private Message message;
        private Context context;
        public SendMessageFinish(Context c) {
            this.context = c;
        }
        public void setMessage(Message message) {
            this.message = message;
        }

        @Override
        public void onResultsSucceded(Boolean result) {
            // A false result is treated like a failure: the message is marked failed and a toast
            // is shown.
            if (result) {
                ChatMessageFragment.getInstance().popWaitingMessage(message, true);
            } else {
                ChatMessageFragment.getInstance().markFailed(message);
                Toast.makeText(context, R.string.fail_to_send, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onResultsFail() {
            ChatMessageFragment.getInstance().markFailed(message);
            Toast.makeText(context, R.string.fail_to_send, Toast.LENGTH_SHORT).show();
        }
    }
}
