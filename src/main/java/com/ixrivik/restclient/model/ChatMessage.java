package com.ixrivik.restclient.model;

import com.ixrivik.restclient.validation.Validateable;

/**
 * Chat communication whose text is held as a Comment in the contents.
 */
public class ChatMessage extends Communication implements Validateable
{
	private static final ChatStatus DEFAULT_CHAT_STATUS = ChatStatus.RECEIVED_SERVER;


	private ChatStatus chatStatus = DEFAULT_CHAT_STATUS;
	private String     clientId   = "";

	@SuppressWarnings("WeakerAccess")
	public ChatMessage(String oid, String chatMessage)
	{
		super(oid, CommunicationType.CHAT, chatMessage);
	}

	public ChatMessage()
	{
		this(DEFAULT_OID, "");
	}

	/**
	 * Delegates to the default constructor and then replaces the contents, so the oid stays at its
	 * default.
	 */
	public ChatMessage(String chatMessage)
	{
		this();
		this.setMessage(chatMessage);
	}

	@SuppressWarnings("unused")
	public ChatStatus getChatStatus()
	{
		return chatStatus;
	}

	@SuppressWarnings("unused")
	public void setChatStatus(ChatStatus chatStatus)
	{
		this.chatStatus = chatStatus;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public boolean hasClientId()
	{
		// Assumes clientId is not null; setClientId(null) makes this throw.
		return !clientId.isEmpty();
	}

	public boolean isReferenceToSameChatMessage(String clientId)
	{
		// An empty clientId never matches, even against an empty argument.
		return hasClientId()
				&& getClientId().equals(clientId);
	}

	public String getMessage()
	{
		return this.getContents()
				.getContent();
	}

	public boolean isMessageTooLong()
	{
		// Limit is 4000 UTF-16 chars from String.length, not code points or bytes.
		return getMessage().length() > 4000;
	}

	public void setMessage(String chatMessage)
	{
		// Replaces the whole Comment each time, giving the new Comment the default oid.
		this.setContents(new Comment(chatMessage));
	}

	@Override
	public String toString()
	{
		return "ChatMessage{" +
				"chatMessage=" + (getContents() != null ? getMessage() : "") +
				", chatStatus=" + chatStatus +
				", clientId='" + clientId + '\'' +
				'}';
	}


	/**
	 * The enum {@link ChatStatus} describes the "status" of a {@link ChatMessage}. The status depends if the actor is the sender or the receiver of the
	 * {@link ChatMessage}.
	 *
	 * A receiver can have the following statuses:
	 * - RECEIVED_SERVER: A {@link ChatMessage} is received by the client
	 * - READ_ALL_PARTICIPANTS: Every recipient has read the {@link ChatMessage}
	 *
	 * <p/>
	 *
	 * A sender can have the following statuses:
	 * - SENDING: The {@link ChatMessage} is sent by the client to the server
	 * - RECEIVED_SERVER: Server has accepted {@link ChatMessage} and will send it to all the recipients
	 * - RECEIVED_ALL_PARTICIPANTS: Every participant has received the {@link ChatMessage}
	 * - READ_ALL_PARTICIPANTS: Every participant has read the {@link ChatMessage}
	 *
	 */
	public enum ChatStatus
	{
		SENDING,
		RECEIVED_SERVER,
		RECEIVED_ALL_PARTICIPANTS,
		READ_ALL_PARTICIPANTS
	}
}
