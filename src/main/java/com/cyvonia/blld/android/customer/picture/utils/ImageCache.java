/*
 * Two-level bitmap cache keyed by file path, shared through the synchronized getInstance.
 * putBitmap stores into a hard LruCache capped at 6 MB of bitmap bytes. Whenever that cache drops
 * an entry, entryRemoved moves it into an access-ordered LinkedHashMap of soft references that the
 * garbage collector may clear. loadBitmap checks the hard level first, then the soft one, pruning
 * entries whose bitmaps are gone.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片缓存技术的核心类，用于缓存所有下载好的图片，在程序内存达到设定值时会将最少最近使用的图片移除掉。
 */
public class ImageCache {
	
	/**
	 * Pixel-count limits (width times height); PIX_IMG_MAX is 1,000,000 and PIX_IMG_XMAX
	 * 4,000,000.
	 */
	public static final int PIX_IMG_SMALL = 200*200;//40000
	public static final int PIX_IMG_MED = 400*400;//160000
	public static final int PIX_IMG_BIG = 800*800;//640000
	public static final int PIX_IMG_MAX = 1000*1000;
	public static final int PIX_IMG_XMAX = 2000*2000;
	/**
     * 硬引用缓存容量，单位为Byte
     */
    int hardCachedSize = 1024 * 1024 * 6;

    public static synchronized ImageCache getInstance(){
		if(instance == null){
			instance = new ImageCache();	
		}
		return instance;
	}
	
	/**
     * 硬引用缓存,Lru算法(Least Recently Used)
     */
    private LruCache<String, Bitmap> sHardBitmapCache = new LruCache<String, Bitmap>(hardCachedSize) {
        // The LruCache takes hardCachedSize, 6,291,456 bytes, when this field is built, which
        // works only because hardCachedSize is declared above it. Entries are weighed in bytes: a
        // 500x500 ARGB_8888 bitmap counts 1,000,000.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            if (Build.VERSION.SDK_INT >= 12) {
                return value.getByteCount();
            } else {
                return value.getRowBytes() * value.getHeight();
            }
        }

        /**
         * 从硬引用缓存移除的数据转入软引用缓存
         */
        @Override
        protected void entryRemoved(boolean evicted, String key,
                Bitmap oldValue, Bitmap newValue) {
            // LruCache calls this for evictions, explicit removes, replacements by put and
            // evictAll alike, so clearMemCache moves every hard entry into the soft level rather
            // than dropping it.
            super.entryRemoved(evicted, key, oldValue, newValue);
            synchronized (sSoftBitmapCache) {
                sSoftBitmapCache.put(key, new SoftReference<Bitmap>(oldValue));
            }
        }
    };
    /**
     * 软引用缓存
     */
    private LinkedHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache;
    private final int SOFT_CACHE_CAPACITY = 40;
	
	public static ImageCache instance;
	
	private ImageCache(){

	    // The true argument selects access order, so get moves an entry to the newest end and
	    // removeEldestEntry drops the least recently read one.
	    sSoftBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_CAPACITY,0.75f,true) {
            private static final long serialVersionUID = 6385228889917800494L;
            @Override
            public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value) {
                return super.put(key, value);
            }
            /**
             * 当条目数达到缓存容量时，将移除最少用的旧数据
             */
            @Override
            protected boolean removeEldestEntry( Map.Entry<String, SoftReference<Bitmap>> eldest) {
                // Checked after each insert, so reaching 40 removes the eldest at once and at most
                // 39 entries remain.
                if (size() >= SOFT_CACHE_CAPACITY) {
                    return true;
                }
                return false;
            }
        };
	
	}
	
	public boolean putBitmap(String filepath,Bitmap bitmap){
		if(bitmap != null){
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(filepath, bitmap);
			}
			return true;
		}
		return false;
	}
	
	public  Bitmap loadBitmap(String filepath){
		synchronized (sHardBitmapCache) {
            // snapshot() tests membership without counting as a use; the get that follows marks
            // the entry as recently used.
            if(sHardBitmapCache.snapshot().containsKey(filepath)) {
                Bitmap bitmap = sHardBitmapCache.get(filepath);
                if (bitmap != null) {
                    return bitmap;
                } 
                sHardBitmapCache.remove(filepath);
            }
        }
       synchronized (sSoftBitmapCache) {
            if(sSoftBitmapCache.containsKey(filepath)) {
                SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(filepath);
                if (bitmapReference != null) {
                    Bitmap bitmap = bitmapReference.get();
                    if (bitmap != null) {
                        return bitmap;
                    }
                    // The collector cleared this reference, so the stale key is dropped.
                    sSoftBitmapCache.remove(filepath);
                }
            }
       }
		return null;
	}
	public void clearMemCache(){
		sHardBitmapCache.evictAll();
	}
	
}
