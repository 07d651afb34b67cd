/*
 * A list entry (title, subtitle, category, counts, date and display flags) that is parceled
 * between components, copied, sorted and compared. Sorting depends on the byColor and bySearch
 * flags, equality and hashing depend on the text fields and date only, and parceling carries only
 * a subset of fields, so these three views of an entry differ. dateFormat is static and shared by
 * every instance.
 */
package com.solvelin.wpcasa.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bundles all parameters of a CatMessage item
 * 
 *
 */
public class CatMessage implements Parcelable, Comparable {

	private String messageId;
	private String category;
	private String title;
	private String subtitle;
	private String childNames;
	private int    itemCount;
	private String description;
	private Date   date;
	private int    iconResId;
	private boolean visible = true;
	private boolean byDate = false;
	private boolean byColor = false;
	private boolean bySearch = false;
	private boolean checked = false;
	private boolean starred = false;
	private boolean selected;
	
	/**
	 * The pattern yields a weekday, day, month, year, 24-hour time and numeric zone offset;
	 * getFormattedDate uses it, and toString uses it through getFormattedDate.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"EEE, d MMM yyyy HH:mm:ss Z");
	
	
	
	/**
	 * Rebuilds entries through the package constructor, which reads fields in the same order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {	    	
		public CatMessage createFromParcel(Parcel in) {
			return new CatMessage(in);
		}

		public CatMessage[] newArray(int size) {
			return new CatMessage[size];
		}
	};
	
	public CatMessage(){
		
	}
	
	/**
	 * Reads the seven parceled fields; description, date and every flag keep their defaults, so an
	 * unparceled entry has no date and no sort flags.
	 */
	CatMessage(Parcel in) {
		messageId = in.readString();
		category = in.readString();
		title = in.readString();

		subtitle = in.readString();
		childNames = in.readString();
		itemCount = in.readInt();
		iconResId = in.readInt();
	}	

	/**
	 * Copies every field except visible and selected, which take their defaults of true and false
	 * in the copy. The Date object is shared, not duplicated.
	 */
	public CatMessage copy() {
		CatMessage msg = new CatMessage();
		msg.title = this.title;
		msg.subtitle = this.subtitle;
		msg.description = this.description;
		msg.date = this.date;
		msg.messageId = this.messageId;	
		msg.category = this.category;
		msg.childNames = this.childNames;
		msg.itemCount= this.itemCount;
		msg.byDate= this.byDate;
		msg.byColor = this.byColor;
		msg.bySearch = this.bySearch;
		msg.iconResId = this.iconResId;
		msg.checked = this.checked;
		msg.starred = this.starred;
		return msg;
	}

	/**
	 * By-colour and by-search entries order by title, others by date. Both compare the argument against
	 * this object, so the order is descending. A null argument sorts this entry after it, and a
	 * null title or date in the argument throws.
	 */
	public int compareMessage(CatMessage entry) {
		int result = 1;
		if (entry == null) {
			return result;
		}
		if (byColor || bySearch) {
			result = entry.title.compareTo(title);
		} else {
			result = entry.date.compareTo(this.date);
		}

		return result;
	}

	@Override
	public int compareTo(Object another) {
		// An argument that is not a CatMessage fails the cast with a ClassCastException.
		return compareMessage((CatMessage) another);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Equality covers only the text fields and the date, never itemCount, iconResId or flags. hashCode
	 * uses the same fields and must stay in step with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CatMessage other = (CatMessage) obj;
		if (this.date == null) {
			if (other.date != null) {
				return false;
			}
		} else if (!this.date.equals(other.date)) {
			return false;
		}
		if (this.description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!this.description.equals(other.description)) {
			return false;
		}
		if (this.title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!this.title.equals(other.title)) {
			return false;
		}
		if (this.subtitle == null) {
			if (other.subtitle != null) {
				return false;
			}
		} else if (!this.subtitle.equals(other.subtitle)) {
			return false;
		}
		if (this.childNames == null) {
			if (other.childNames != null) {
				return false;
			}
		} else if (!this.childNames.equals(other.childNames)) {
			return false;
		}
		if (this.messageId == null) {
			if (other.messageId != null) {
				return false;
			}
		} else if (!this.messageId.equals(other.messageId)) {
			return false;
		}		
		if (this.category == null) {
			if (other.category != null) {
				return false;
			}
		} else if (!this.category.equals(other.category)) {
			return false;
		}
		return true;
	}

	public String getCategory() {
		return category;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getChildNames() {
		return childNames;
	}

	/**
	 * Prefers the subtitle: title "Blue" with subtitle "Sky" gives "Sky", while a null or empty
	 * subtitle falls back to "Blue".
	 */
	public String getDisplayName() {
		if (subtitle == null || subtitle.equals("")) {
			return title;
		} else {
			return subtitle;
		}
	}

	/**
	 * Joins title and subtitle with a space: "Blue" and "Sky" give "Blue Sky", while a null or
	 * empty subtitle leaves "Blue".
	 */
	public String getDisplayTitle() {
		if (subtitle == null || subtitle.equals("")) {
			return this.title;
		} else {
			return this.title + " " + this.subtitle;
		}
	}

	public String getFormattedDate() {
		return dateFormat.format(date);
	}

	public String getMessageId(){
		return messageId;
	}
	
	public int getItemCount(){
		return this.itemCount;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Mixes the same seven fields that equals checks, with each null counting as 0. The order
	 * differs from equals, but equal objects still get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : this.date.hashCode());
		result = prime * result + ((description == null) ? 0 : this.description.hashCode());
		result = prime * result + ((title == null) ? 0 : this.title.hashCode());
		result = prime * result + ((subtitle == null) ? 0 : this.subtitle.hashCode());
		result = prime * result + ((messageId == null) ? 0 : this.messageId.hashCode());
		result = prime * result + ((category == null) ? 0 : this.category.hashCode());
		result = prime * result + ((childNames == null) ? 0 : childNames.hashCode());		
		return result;
	}	
	
	public boolean isByDate() {
		return byDate;
	}

	public boolean isByColor() {
		return byColor;
	}

	public boolean isBySearch() {
		return bySearch;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isStarred() {
		return starred;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Clears the data and flags back to a blank entry but leaves visible and selected untouched.
	 */
	public void reset() {
		messageId = null;	
		category = null;
		title = null;
		subtitle = null;
		childNames = null;
		itemCount = 0;
		description = null;
		date = null;
		iconResId = 0;
		byDate = false;
		byColor = false;
		bySearch = false;
		checked = false;
		starred = false;
		
		
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setChildNames(String childNames) {
		this.childNames = childNames;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public void setByDate(boolean byDate) {
		this.byDate = byDate;
	}

	public void setByColor(boolean byColor) {
		this.byColor = byColor;
	}

	public void setBySearch(boolean bySearch) {
		this.bySearch = bySearch;
	}

	public void setMessageId(String messageId) {		
		this.messageId = messageId;
	}

	public void setItemCount(int itemCount){
		this.itemCount = itemCount;
	}
	
	/**
	 * Selecting hides the entry, but deselecting does not make it visible again; only setVisible
	 * does that.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected)
			this.visible = false;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	/**
	 * Trims surrounding whitespace, so a null title throws NullPointerException;
	 * setTitleAndSubtitle stores both values as given.
	 */
	public void setTitle(String title) {
		this.title = title.trim();
	}

	public void setTitleAndSubtitle(String title, String subTitle) {
		this.title = title;
		this.subtitle = subTitle;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		// Goes through getFormattedDate, so the output depends on the date as well as on the text
		// fields.
		return "ID: " + this.messageId + "\nTitle: " + this.title + "\nDate: "
				+ this.getFormattedDate() + "\nChildNames: " + this.childNames + "\nDescription: "
				+ this.description + "\n";
	}

	/**
	 * Writes seven fields in the exact order the Parcel constructor reads them; adding a field
	 * means changing both methods in step.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageId);
		dest.writeString(category);
		dest.writeString(title);

		dest.writeString(subtitle);		
		dest.writeString(childNames);
		dest.writeInt(itemCount);
		dest.writeInt(iconResId);
	}  	
	
}
