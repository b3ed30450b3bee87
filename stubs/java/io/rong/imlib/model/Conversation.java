// Stand-in for RongCloud IMLib's io.rong.imlib.model.Conversation: one entry of the conversation list.
package io.rong.imlib.model;

/**
 * A conversation with one user or room: its latest message, times, unread count, and the title,
 * portrait and draft the app fills in for display.
 */
public class Conversation {

    /**
     * Only two types here; RongCloud's ConversationType also has others, such as GROUP and
     * DISCUSSION.
     */
    public enum ConversationType {
        PRIVATE, CHATROOM
    }

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;
    private String portraitUrl;
    private String draft;
    private MessageContent latestMessage;
    private int unreadMessageCount;
    private long receivedTime;
    private long sentTime;

    public static Conversation obtain(ConversationType type, String targetId, String title) {
        Conversation conversation = new Conversation();
        conversation.conversationType = type;
        conversation.targetId = targetId;
        conversation.conversationTitle = title;
        return conversation;
    }

    /**
     * A copy, so that the list handed out can be changed without touching the client's store.
     */
    public Conversation copy() {
        Conversation c = obtain(conversationType, targetId, conversationTitle);
        c.portraitUrl = portraitUrl;
        c.draft = draft;
        c.latestMessage = latestMessage;
        c.unreadMessageCount = unreadMessageCount;
        c.receivedTime = receivedTime;
        c.sentTime = sentTime;
        return c;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    /**
     * No matching getter here, unlike RongCloud's Conversation, which has getLatestMessage.
     */
    public void setLatestMessage(MessageContent latestMessage) {
        this.latestMessage = latestMessage;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
}
