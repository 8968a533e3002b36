/*
 * Merges a batch of fetched chat messages with those the chat fragment already holds and hands the
 * merged list back to the fragment. updateMessages reuses the fragment's existing Message object
 * for each fetched message whose id it already has. It copies over a changed read count and saves
 * those changes to the database in one batch, and otherwise keeps the fetched object. The result
 * is sorted, then filtered to messages with a positive modified time before the fragment's
 * updateMessage is called.
 */
package com.ixvato.vsns.hairbotox.messageshandling;

import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.MessageData;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.manager.TimeMeasurer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UpdateMessagesInListView {

    private static String TAG = "UpdateMessagesInListView";

    public static void updateListView(ArrayList<Message> messages, String updateFrom) {
        TimeMeasurer.dumpInterval("Start update list view");
        ChatMessageFragment fragment = ChatMessageFragment.getInstance();
        // Null or empty input, or a merge that yields nothing, leaves the list view untouched.
        if (messages == null || messages.size() == 0)
            return;

        messages = updateMessages(messages);
        if (messages == null || messages.size() == 0)
            return;

        // filter by modified
        ArrayList<Message> validMessages = new ArrayList<Message>();
        for (Message msg : messages) {
            if (msg.getModified() > 0)
                validMessages.add(msg);
        }

        // update listView
        fragment.updateMessage(updateFrom, validMessages);
    }

    /**
     * Only fetched messages are returned, as old or new objects; old messages absent from
     * newMessages are dropped. Returns null when the fragment has no message list. Each fetched
     * message scans the old list linearly, so cost grows with the product of both sizes.
     */
    private static ArrayList<Message> updateMessages(ArrayList<Message> newMessages) throws NullPointerException {
        // old
        ArrayList<Message> oldMessages = ChatMessageFragment.getInstance().getValidMessages();

        if (oldMessages == null || newMessages == null)
            return null;

        // result
        ArrayList<Message> result = new ArrayList<Message>();

        // Messages whose read count must be updated in the database
        ArrayList<MessageData> messagesForUpdateReadCount = new ArrayList<MessageData>();

        for (Message newMessage : newMessages) {
            Message outputMsg = null;
            boolean isNew = true;

            int oldLen = oldMessages.size();
            for (int j = 0; j < oldLen; j++) {
                outputMsg = oldMessages.get(j);

                if (outputMsg.getId().equals(newMessage.getId())) {
                    // update read count
                    if (outputMsg.getReadCount() != newMessage.getReadCount()) {
                        outputMsg.setReadCount(newMessage.getReadCount());
                        messagesForUpdateReadCount.add(new MessageData(newMessage));
                    }
                    isNew = false;
                    break;
                }

                // A match on creation time and sender ends the scan without marking the message
                // old, so the fetched object is kept; the old sender id is turned into text before
                // comparing.
                if (outputMsg.getCTime() == newMessage.getCTime() &&
                        (outputMsg.getFromUserId() + "").equals(newMessage.getFromUserId())) {
                    break;
                }
            }

            if (isNew) {
                // new
                result.add(newMessage);
            } else {
                // old and add to new
                result.add(outputMsg);
            }

        }

        // update read count only.
        if (messagesForUpdateReadCount != null &&
                messagesForUpdateReadCount.size() > 0) {
            // Read-count changes reach the database in one call, made only when at least one count
            // changed.
            DatabaseManager.getInstance().updateMessageReadCount(messagesForUpdateReadCount);
        }

        // sort by id
        Collections.sort(result, new Comparator<Message>() {

            @Override
            public int compare(Message message1, Message message2) {
                String a = message1.getId();
                String b = message2.getId();

                // Collator orders ids by the default locale's rules rather than by raw character
                // codes.
                return Collator.getInstance().compare(a, b);
            }
        });

        // then by modified time
        Collections.sort(result, new Comparator<Message>() {

            @Override
            public int compare(Message message1, Message message2) {
                // Times are compared as numbers, so "9" sorts before "10".
                long a = message1.getModified();
                long b = message2.getModified();

                // Collections.sort is stable, so the id order from the first sort breaks ties
                // here; for example (id b, modified 5), (id a, modified 5), (id c, modified 3) end
                // as c, a, b.
                return a < b ? -1 : (a == b ? 0 : 1);
            }
        });
        return result;
    }
}
