// Stand-in for RongCloud IMLib's io.rong.imlib.model.Message: one stored or received IM message.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message as the client keeps it. The message id is local to the client's store (ids grow, so a
 * lower id is an older message); the UId is the id the message travels under. For a private
 * message the target is the other user, for a chat room message the room.
 */
public class Message implements Parcelable {

    public enum SentStatus {
        SENDING, SENT, FAILED
    }

    private Conversation.ConversationType conversationType;
    private String targetId;
    private String senderUserId;
    private MessageContent content;
    private int messageId;
    private String uId;
    private long sentTime;
    private SentStatus sentStatus = SentStatus.SENT;

    public Message(Conversation.ConversationType conversationType, String targetId, String senderUserId, MessageContent content) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationType.name());
        dest.writeString(targetId);
        dest.writeString(senderUserId);
        dest.writeParcelable(content, flags);
        dest.writeInt(messageId);
        dest.writeString(uId);
        dest.writeLong(sentTime);
        dest.writeString(sentStatus.name());
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Conversation.ConversationType type = Conversation.ConversationType.valueOf(in.readString());
            String targetId = in.readString();
            String senderUserId = in.readString();
            MessageContent content = in.readParcelable(Message.class.getClassLoader());
            Message message = new Message(type, targetId, senderUserId, content);
            message.messageId = in.readInt();
            message.uId = in.readString();
            message.sentTime = in.readLong();
            message.sentStatus = SentStatus.valueOf(in.readString());
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
