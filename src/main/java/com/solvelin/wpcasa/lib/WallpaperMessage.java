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
			return (WallpaperMessage) in.readSerializable();
		}

		public WallpaperMessage[] newArray(int size) {
			return new WallpaperMessage[size];
		}
	};

	private String title;
	private String description;
	private String date;
	private String entryPath;
	private String entryName;
	private String parentId;
	private String author;
	private String pageId;
	private int width;
	private int height;
	private int rank;
	private int count;
	private String source;
	private String child1Id;
	private String thumbnail;
	private String category;
	private String summary;
	private int level;
	private int depth;
	private String previewUrl;
	private String imageUrl;
	private String fullUrl;
	private String iconUrl;
	private int score;
	private int duration;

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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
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

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getChild1Id() {
		return child1Id;
	}

	public void setChild1Id(String child1Id) {
		this.child1Id = child1Id;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Which of the entry's sources has the given size type: 1 for the entry itself (entry_type),
	 * 2 for child_1, 3 for child_2, 0 for none.
	 */
	public int matchIndex(String type) {
		if (type.equals(pageId)) {
			return 1;
		} else if (type.equals(thumbnail)) {
			return 2;
		} else if (type.equals(imageUrl)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Whether the source with the given index (see matchIndex) has exactly this size.
	 */
	public boolean matches(int index, int width, int height) {
		int[] size = WallpaperSizes.getSizeBySource(index, this);
		return size[0] == width && size[1] == height;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}
}
