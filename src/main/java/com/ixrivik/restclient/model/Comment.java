/*
 * A text comment object holding one content string, whose equality adds the content to the
 * parent's checks.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;

public class Comment extends IxrivikObject
{
	private static final String DEFAULT_CONTENT = "";

	@SerializedName("content")
	private String content = DEFAULT_CONTENT;

	@SuppressWarnings("WeakerAccess")
    public Comment(String oid, String content)
	{
		super(oid, IxrivikObjectType.Comment);
		// Stored as given, so a null content stays null and getContent returns null.
		this.content = content;
	}

	public Comment()
	{
		this(DEFAULT_CONTENT);
	}

	public Comment(String content)
	{
		this(DEFAULT_OID, content);
	}

	public String getContent()
	{
		return content;
	}

	@Override
	public String toString()
	{
		return "Comment{" +
				"content='" + content + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (!super.equals(o))
		{
			return false;
		}

		// Reached only after super.equals returned true, which is the sole guard for this cast.
		Comment comment = (Comment) o;
		return com.ixrivik.restclient.util.Objects.equals(content, comment.content);
	}
}
