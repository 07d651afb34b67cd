/*
 * Keeps one category row as six strings, the item count included, and carries it across a Parcel
 * field by field.
 */
package com.solvelin.wpcasa.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a category list: its id, name, label (second title), item count, and the subcats JSON
 * with its subtitle.
 */
public class Category implements Parcelable {
	public static final Parcelable.Creator<Category> CREATOR = new CategoryCreator();

	private String id;
	private String name;
	private String label;
	/**
	 * Kept as the string it arrives as; nothing here turns it into a number.
	 */
	private String itemCount;
	private String subcategory;
	private String subtitle;

	public Category() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a field added or moved in
	 * one must be added or moved in the other, or every later field is read shifted.
	 */
	Category(Parcel in) {
		id = in.readString();
		name = in.readString();
		label = in.readString();
		itemCount = in.readString();
		subcategory = in.readString();
		subtitle = in.readString();
	}

	@Override
	public int describeContents() {
		// No field is a file descriptor, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(label);
		dest.writeString(itemCount);
		dest.writeString(subcategory);
		dest.writeString(subtitle);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getItemCount() {
		return itemCount;
	}

	public void setItemCount(String itemCount) {
		this.itemCount = itemCount;
	}

	public String getSubcategory() {
		return subcategory;
	}

	public void setSubcategory(String subcategory) {
		this.subcategory = subcategory;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
