/*
 * Abstract audio item the player works with: subclasses supply metadata, paths and images, while
 * this class bases identity on id, so lists and sets treat items with equal ids as one.
 */
package com.tortemex.pandastory.model;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * 播放器持有的音频。两个音频的id相同即视为同一个音频。
 */
public abstract class Audio implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public abstract int getId();

	public abstract String getTitle();

	public abstract String getProgramName();

	public abstract int getProgramId();

	/** 时长，单位秒 */
	public abstract int getDuration();

	/** 本地下载路径，未下载时为空 */
	public abstract String getDownloadPath();

	/** 播放地址：有本地文件时为本地路径，否则为流地址 */
	public abstract String getPlayUrl();

	/** 该音频是否已下载完成 */
	public abstract boolean isDownloadComplete();

	public abstract String getNotificationBigImage();

	public abstract String getNotificationSmallImage();

	/** 锁屏封面地址 */
	public abstract String getPlayerBg();

	/** 时长，单位毫秒 */
	public int getMillisDuration() {
		// Seconds to milliseconds, e.g. 90 gives 90000; the int product overflows for durations
		// past about 24 days.
		return getDuration() * 1000;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// equals and hashCode both use only getId, which keeps them consistent across subclasses.
		return o instanceof Audio && ((Audio) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
