/*
 * Keeps one collection as five strings and carries it across a Parcel field by field.
 */
package com.solvelin.wpcasa.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One editor's choice collection.
 */
public class Collection implements Parcelable {
	public static final Parcelable.Creator<Collection> CREATOR = new CollectionCreator();

	private String id;
	private String userId;
	private String title;
	/**
	 * Held as a string; no date parsing happens in this class.
	 */
	private String publishedAt;
	private String thumbVersion;

	public Collection() {
	}

	/**
	 * Must read in the order writeToParcel writes: id, userId, title, publishedAt, thumbVersion;
	 * changing one side alone shifts every later field.
	 */
	Collection(Parcel in) {
		id = in.readString();
		userId = in.readString();
		title = in.readString();
		publishedAt = in.readString();
		thumbVersion = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(userId);
		dest.writeString(title);
		dest.writeString(publishedAt);
		dest.writeString(thumbVersion);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishedAt() {
		return publishedAt;
	}

	public void setPublishedAt(String publishedAt) {
		this.publishedAt = publishedAt;
	}

	public String getThumbVersion() {
		return thumbVersion;
	}

	public void setThumbVersion(String thumbVersion) {
		this.thumbVersion = thumbVersion;
	}
}
