/*
 * Holds the file, title and description of one upload and can carry them through a Parcel.
 * writeToParcel and the Parcel constructor must keep the same order: file, then title, then
 * description. UploadFormDataModelCreator rebuilds instances through that package-private
 * constructor.
 */
package com.solvelin.wpcasa.uploadimg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class UploadFormDataModel implements Parcelable{

	public static final Parcelable.Creator<UploadFormDataModel> CREATOR = new UploadFormDataModelCreator();
	private String title;
	private String description;
	private File file;

	public File getFile(){
		return file;
	}

	public String getTitle(){
		return title;
	}

	public String getDescription(){
		return description;
	}

	@Override
	public int describeContents() {
		return 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(file);
		dest.writeString(title);
		dest.writeString(description);
	}

	UploadFormDataModel(Parcel in){
		// The File is written by writeValue as a Serializable, so reading it back needs a class
		// loader that can load java.io.File.
		ClassLoader classLoader = File.class.getClassLoader();
		file = (File) in.readValue(classLoader);
		title = in.readString();
		description = in.readString();
	}

	public UploadFormDataModel(File mFile,String mTitle, String mDescription){
		file = mFile;
		title = mTitle;
		description = mDescription;
	}

}
