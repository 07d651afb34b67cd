/*
 * Serializable value holding an item id and the paths of its thumbnail and full image; the id can
 * be changed later through setId.
 */
package com.solvelin.wpcasa.bookmarkutils;

import java.io.Serializable;

public class ThumbItem implements Serializable
{
	private String id;
	private String thumbPath;
	private String fullPath;

	public ThumbItem(String id, String thumbPath, String fullPath)
	{
		super();
		setId(id);
		this.thumbPath = thumbPath;
		this.fullPath = fullPath;
	}

	public String getThumbPath()
	{
		return this.thumbPath;
	}

	public String getFullPath()
	{
		return this.fullPath;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

}
