package com.solvelin.wpcasa.commentmodel;

/**
 * A member's public profile: name, country, avatar and the counts of their likes, uploads,
 * comments and crops, as the community profile feed gives them (counts as numeric strings).
 */
public class Profile {

	private final String userName;
	private final String country;
	private final String avatarUrl;
	private final String likeCount;
	private final String uploadCount;
	private final String commentCount;
	private final String cropCount;

	/**
	 * Values are stored as given. The counts stay strings and are never parsed in this class.
	 */
	public Profile(String userName, String country, String avatarUrl, String likeCount,
			String uploadCount, String commentCount, String cropCount) {
		this.userName = userName;
		this.country = country;
		this.avatarUrl = avatarUrl;
		this.likeCount = likeCount;
		this.uploadCount = uploadCount;
		this.commentCount = commentCount;
		this.cropCount = cropCount;
	}

	public String getUserName() {
		return userName;
	}

	public String getCountry() {
		return country;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public String getUploadCount() {
		return uploadCount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public String getCropCount() {
		return cropCount;
	}
}
