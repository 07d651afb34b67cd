/*
 * Raw Parcelable.Creator for UploadFormDataModel; the two overridden methods delegate to typed
 * helpers that build the model or the array.
 */
package com.solvelin.wpcasa.uploadimg;

import android.os.Parcel;
import android.os.Parcelable;

class UploadFormDataModelCreator implements Parcelable.Creator {
	public UploadFormDataModel createModel(Parcel in){
		return new UploadFormDataModel(in);
	}
    public UploadFormDataModel[] newModelArray(int size){
		return new UploadFormDataModel[size];
	}
    @Override
    public UploadFormDataModel createFromParcel(Parcel in){
		return createModel(in);
	}
    @Override
    public Object[] newArray(int size){
		return newModelArray(size);
	}
}
