/*
 * Extends the thumbnail item with a comment's author, avatar, text, timestamp and user id, and
 * formats the timestamp as a date string.
 */
package com.solvelin.wpcasa.bookmarkutils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Comment extends ThumbItem
{
	private String commentId = "";
	private String avatar;
	private String username;
	private String text;
	private String dateAdded;
	private String userId;
	/**
	 * One formatter is shared by every instance, and SimpleDateFormat is not thread-safe, so
	 * getFormattedDate should be called from one thread at a time.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Comment(String id, String thumbPath, String fullPath, String avatar, String username, String text, String dateAdded, String userId)
	{
		super(id, thumbPath, fullPath);
		this.avatar = avatar;
		this.username = username;
		this.text = text;
		this.dateAdded = dateAdded;
		this.userId = userId;
	}
	
	public String getFormattedDate()
	{
		// dateAdded holds Unix seconds; times 1000 gives the milliseconds Date expects, e.g.
		// "1500000000" becomes 1500000000000. A null or non-numeric value throws
		// NumberFormatException.
		long unixTime = Long.valueOf(dateAdded) * 1000L;
		Date date = new Date(unixTime);
		return dateFormat.format(date);
	}
	
	public void setCommentId(String id)
	{
		// A null id is stored as the empty string, so commentId is never null.
		if(id == null)
			commentId = "";
		else
			commentId = id;
	}
	
	public String getText()
	{
		return this.text;
	}
	
	public String getAvatar()
	{
		return avatar;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getUserId()
	{
		return userId;
	}

	public String getDateAdded()
	{
		return dateAdded;
	}
	
}
