/*
 * Orders map entries that pair a grid fragment with an Integer by that value, ascending;
 * ProfilePagerAdapter uses it to sort its tabs. The stored adapter is not read when comparing.
 */
package com.solvelin.wpcasa.profile;

import java.util.Comparator;
import java.util.Map.Entry;

class EntryValueComparator implements Comparator<Entry<ProfileGridFragment, Integer>> {

    final ProfilePagerAdapter outer;

    EntryValueComparator(ProfilePagerAdapter profilePagerAdapter) {
        this.outer = profilePagerAdapter;
    }

    public int compareValues(Entry<ProfileGridFragment, Integer> thisValue, Entry<ProfileGridFragment, Integer> thatValue) {
        // A count of 3 sorts before 7; a null value throws NullPointerException.
        return thisValue.getValue().compareTo(thatValue.getValue());
    }

    @Override
    public int compare(Entry<ProfileGridFragment, Integer> thisValue, Entry<ProfileGridFragment, Integer> thatValue) {
        return compareValues(thisValue, thatValue);
    }
}
