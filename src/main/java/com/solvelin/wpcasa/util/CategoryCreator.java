/*
 * Rebuilds Category objects from a Parcel through Category's parcel constructor, and allocates
 * Category arrays of a requested length.
 */
package com.solvelin.wpcasa.util;

import android.os.Parcel;
import android.os.Parcelable;

class CategoryCreator implements Parcelable.Creator<Category> {
    public Category createFromParcel(Parcel parcel)
    {
        return new Category(parcel);
    }

    public Category[] newArray(int i)
    {
        return new Category[i];
    }
}
