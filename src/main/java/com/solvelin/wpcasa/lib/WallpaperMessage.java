/*
 * Holds one wallpaper's fields plus up to two alternate sources, child 1 and child 2, each with
 * its own type, path, hash and size. matchIndex finds which source carries a given size type, and
 * matches compares that source's size, taken from WallpaperSizes.getSizeBySource, with a wanted
 * width and height. Parcelling writes the whole object as one Serializable, and CREATOR reads it
 * back the same way.
 */
package com.solvelin.wpcasa.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelin.wpcasa.util.WallpaperSizes;

import java.io.Serializable;

/**
 * One wallpaper entry as the server lists it and the local tables store it (wallpaper, child_1,
 * child_2).
 */
public class WallpaperMessage implements Parcelable, Serializable {
	/** The old preview hands its messages back in its result intent, parcelled whole. */
	public static final Parcelable.Creator<WallpaperMessage> CREATOR = new Parcelable.Creator<WallpaperMessage>() {
		public WallpaperMessage createFromParcel(Parcel in) {
			// Expects exactly what writeToParcel wrote: a single serialized WallpaperMessage.
			return (WallpaperMessage) in.readSerializable();
		}

		public WallpaperMessage[] newArray(int size) {
			// The array starts filled with nulls, as Parcelable.Creator requires.
			return new WallpaperMessage[size];
		}
	};

	private String title;
	private String description;
	private String date;
	/**
	 * Used as the directory prefix of thumbnail URLs, which the list parsers build as entryPath +
	 * "thumb_mobi_3_" + entryHash + ".jpg".
	 */
	private String entryPath;
	private String entryName;
	/**
	 * Serves as the wallpaper's id and as its key in WallpaperDataManager's cache.
	 */
	private String parentId;
	/**
	 * Part of the file name in the thumbnail URL built from entryPath.
	 */
	private String entryHash;
	/**
	 * Compared by matchIndex; a match gives index 1.
	 */
	private String entryType;
	/**
	 * The entry's own size, copied into WallpaperEntry by BookmarkListParser.
	 */
	private int width;
	private int height;
	private int entryFileSize;
	private int count;
	private String entryBigThumbs;
	/**
	 * The child_1 fields describe a second source of the same wallpaper; its type gives index 2 in
	 * matchIndex.
	 */
	private String child1Id;
	private String child1Type;
	private String child1Path;
	private String child1Hash;
	private int child1Width;
	private int child1Height;
	/**
	 * The child_2 fields describe a third source; its type gives index 3 in matchIndex.
	 */
	private String child2Id;
	private String child2Type;
	private String child2Path;
	private String child2Hash;
	private int child2Width;
	private int child2Height;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the date exactly as stored, with no parsing.
	 */
	public String getDateString() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getEntryPath() {
		return entryPath;
	}

	public void setEntryPath(String entryPath) {
		this.entryPath = entryPath;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getEntryHash() {
		return entryHash;
	}

	public void setEntryHash(String entryHash) {
		this.entryHash = entryHash;
	}

	public String getEntryType() {
		return entryType;
	}

	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getEntryFileSize() {
		return entryFileSize;
	}

	public void setEntryFileSize(int entryFileSize) {
		this.entryFileSize = entryFileSize;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getEntryBigThumbs() {
		return entryBigThumbs;
	}

	public void setEntryBigThumbs(String entryBigThumbs) {
		this.entryBigThumbs = entryBigThumbs;
	}

	public String getChild1Id() {
		return child1Id;
	}

	public void setChild1Id(String child1Id) {
		this.child1Id = child1Id;
	}

	public String getChild1Type() {
		return child1Type;
	}

	public void setChild1Type(String child1Type) {
		this.child1Type = child1Type;
	}

	public String getChild1Path() {
		return child1Path;
	}

	public void setChild1Path(String child1Path) {
		this.child1Path = child1Path;
	}

	public String getChild1Hash() {
		return child1Hash;
	}

	public void setChild1Hash(String child1Hash) {
		this.child1Hash = child1Hash;
	}

	public int getChild1Width() {
		return child1Width;
	}

	public void setChild1Width(int child1Width) {
		this.child1Width = child1Width;
	}

	public int getChild1Height() {
		return child1Height;
	}

	public void setChild1Height(int child1Height) {
		this.child1Height = child1Height;
	}

	public String getChild2Id() {
		return child2Id;
	}

	public void setChild2Id(String child2Id) {
		this.child2Id = child2Id;
	}

	public String getChild2Type() {
		return child2Type;
	}

	public void setChild2Type(String child2Type) {
		this.child2Type = child2Type;
	}

	public String getChild2Path() {
		return child2Path;
	}

	public void setChild2Path(String child2Path) {
		this.child2Path = child2Path;
	}

	public String getChild2Hash() {
		return child2Hash;
	}

	public void setChild2Hash(String child2Hash) {
		this.child2Hash = child2Hash;
	}

	public int getChild2Width() {
		return child2Width;
	}

	public void setChild2Width(int child2Width) {
		this.child2Width = child2Width;
	}

	public int getChild2Height() {
		return child2Height;
	}

	public void setChild2Height(int child2Height) {
		this.child2Height = child2Height;
	}

	/**
	 * Which of the entry's sources has the given size type: 1 for the entry itself (entry_type),
	 * 2 for child_1, 3 for child_2, 0 for none.
	 */
	public int matchIndex(String type) {
		// type must not be null, while any of the three fields may be. The checks run in order, so
		// if entryType and child1Type hold the same string, 1 wins.
		if (type.equals(entryType)) {
			return 1;
		} else if (type.equals(child1Type)) {
			return 2;
		} else if (type.equals(child2Type)) {
			return 3;
		}
		// No source has this type.
		return 0;
	}

	/**
	 * Whether the source with the given index (see matchIndex) has exactly this size.
	 */
	public boolean matches(int index, int width, int height) {
		int[] size = WallpaperSizes.getSizeBySource(index, this);
		// The comparison is exact: a 1080x1920 source does not match 1080x1921.
		return size[0] == width && size[1] == height;
	}

	public int describeContents() {
		// Only plain serialized data is written, with no file descriptors.
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Every field is a String or an int, so the whole object serializes as it is.
		dest.writeSerializable(this);
	}
}
