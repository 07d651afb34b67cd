/*
 * Rebuilds Collection objects from a Parcel through Collection's parcel constructor, and allocates
 * Collection arrays of a requested length.
 */
package com.solvelin.wpcasa.util;

import android.os.Parcel;
import android.os.Parcelable;

class CollectionCreator implements Parcelable.Creator<Collection> {
    public Collection createFromParcel(Parcel parcel)
    {
        return new Collection(parcel);
    }

    public Collection[] newArray(int i)
    {
        return new Collection[i];
    }
}
