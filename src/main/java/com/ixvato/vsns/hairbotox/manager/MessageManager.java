package com.ixvato.vsns.hairbotox.manager;

import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.couchdb.model.User;

/**
 * 보낼 메시지를 만든다. 보내는 사람은 로그인 회원, 받는 곳은 현재 채팅 방(ChatRoomManager)이다.
 */
public class MessageManager {

	/**
	 * modified 와 created 는 지금 시각(초), ctime 은 지금 시각(밀리초)이다.
	 *
	 * @param messageType text, image, emoticon, location, voice, video
	 * @param messageTargetType "group"
	 * @param body 본문 (이모티콘은 이름)
	 */
	public static Message createMessage(String messageType, String messageTargetType, String body,
			String latitude, String longitude, String imageFileId, String voiceFileId, String videoFileId,
			String emoticonImageUrl, String imageThumbFileId, String messageUrl, int deleteType) {
		User user = UsersManager.getLoginUser();
		long now = System.currentTimeMillis();

		Message message = new Message();
		message.setType("message");
		message.setMessageType(messageType);
		message.setMessageTargetType(messageTargetType);
		message.setBody(body);
		message.setFromUserId(user.getId());
		message.setFromUserName(user.getName());
		message.setAvatarFileId(user.getAvatarThumbFileId());
		message.setToGroupId(ChatRoomManager.getRoomId());
		message.setToGroupName(ChatRoomManager.getCurrentRoom().getGroupName());
		message.setCreated(now / 1000);
		message.setModified(now / 1000);
		message.setCTime(now);
		message.setValid(true);
		message.setLatitude(latitude);
		message.setLongitude(longitude);
		message.setImageFileId(imageFileId);
		message.setImageThumbFileId(imageThumbFileId);
		message.setVoiceFileId(voiceFileId);
		message.setVideoFileId(videoFileId);
		message.setEmoticonImageUrl(emoticonImageUrl);
		message.setMessageUrl(messageUrl);
		message.setDeleteType(deleteType);
		return message;
	}
}
