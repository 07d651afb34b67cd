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
	 * Meant as a second tier of SoftReference values keyed by URL. This class never writes to it,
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

	public List fetch(String url, String browseId) {
		return load(url, browseId, null);
	}

	public void clear() {
		this.lruCache.clear();
		softCache.clear();
	}

	/**
	 * Any loader failure is rethrown as a generic checked Exception, and the original cause is
	 * lost. A null URL returns null without loading anything.
	 */
	@SneakyThrows
	private List download(String url, String browseId, String showId) {
		ArrayList messages = null;
		if (url != null) {
			try {			
				messages = FeedLoader.load(
						FeedType.ANDROID_SAX, url, null, null, browseId,
						4000); 
				if (messages != null) {
					synchronized (lruCache) {
						this.lruCache.put(url, messages);						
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
	private List getCached(String url) {
		List cachedList = null;
		synchronized (lruCache) {
			cachedList = (List) lruCache.get(url);
			if (cachedList != null) {
				lruCache.remove(url);
				lruCache.put(url, cachedList);
				return cachedList;
			}
		}
		SoftReference softRef = (SoftReference) softCache.get(url);		
		if (softRef != null) {
			cachedList = (List) softRef.get();
			if (cachedList != null) {
				return cachedList;
			} else {				
				softCache.remove(url);
			}
		}
		return null;
	}
	
	/**
	 * Every call pushes the cleanup back to 30 seconds after the latest access. Lists are cached
	 * under the URL only, so different browse ids for the same URL share one entry.
	 */
	public List load(String url, String browseId, String showId) {
		scheduleCleanup();
		List cachedList = getCached(url);
		if (cachedList == null) {
			cachedList = download(url, browseId, showId);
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
