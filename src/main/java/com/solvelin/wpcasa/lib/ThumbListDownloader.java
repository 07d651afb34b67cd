package com.solvelin.wpcasa.lib;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

public class ThumbListDownloader implements Parcelable {

	/**
	 * Meant as a second tier of SoftReference values keyed by type. This class never writes to it,
	 * only reads, evicts and clears.
	 */
	static final ConcurrentHashMap softCache = new ConcurrentHashMap(2);

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    	
		public ThumbListDownloader createFromParcel(Parcel in) {
			return new ThumbListDownloader(in);
		}

		public ThumbListDownloader[] newArray(int size) {
			return new ThumbListDownloader[size];
		}
	};

	/**
	 * Access-ordered map, initial capacity 2, load factor 0.75.
	 */
	private final HashMap lruCache = new LruMap(this, 2, 0.75f, true);

	private final Handler handler = new Handler();

	private final Runnable cleanupTask = new CleanupTask(this);

	public ThumbListDownloader() {
	}

	ThumbListDownloader(Parcel in) {
		in.readMap(lruCache, ThumbListDownloader.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public List fetch(String type, String browseId) {
		return load(type, browseId, null);
	}

	public void clear() {
		this.lruCache.clear();
		softCache.clear();
	}

	/**
	 * Any loader failure is rethrown as a generic checked Exception, and the original cause is
	 * lost. A null type returns null without loading anything.
	 */
	@SneakyThrows
	private List download(String type, String browseId, String showId) {
		ArrayList messages = null;
		if (type != null) {
			try {			
				messages = (ArrayList<CatMessage>) FeedLoader.load(
						FeedType.ANDROID_SAX, type, null, null, browseId,
						4000); 
				if (messages != null) {
					synchronized (lruCache) {
						this.lruCache.put(type, messages);						
					}	
				}
			} catch (Exception e) {
				throw new Exception("ThumbListDownloader Error in forceDownload()");
			}
		}
		return messages;
	};
	

	
	/**
	 * Moves a hit to the most recent position by removing and re-putting it. A soft reference
	 * whose list has been collected is dropped from the soft cache.
	 */
	private List getCached(String type) {
		List cachedList = null;
		synchronized (lruCache) {
			cachedList = (List) lruCache.get(type);
			if (cachedList != null) {
				lruCache.remove(type);
				lruCache.put(type, cachedList);
				return cachedList;
			}
		}
		SoftReference softRef = (SoftReference) softCache.get(type);		
		if (softRef != null) {
			cachedList = (List) softRef.get();
			if (cachedList != null) {
				return cachedList;
			} else {				
				softCache.remove(type);
			}
		}
		return null;
	}
	
	/**
	 * Every call pushes the cleanup back to 30 seconds after the latest access. Lists are cached
	 * under type only, so different tokens for the same type share one entry.
	 */
	public List load(String type, String token, String showId) {
		scheduleCleanup();
		List cachedList = getCached(type);
		if (cachedList == null) {
			cachedList = download(type, token, showId);
		}
		return cachedList;
	}

	/**
	 * Handler is created on the constructing thread, which must have a Looper.
	 */
	private void scheduleCleanup() {
		this.handler.removeCallbacks(this.cleanupTask);
		this.handler.postDelayed(this.cleanupTask, 30000);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeMap(this.lruCache);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
