/*
 * Holds an ordered list of Audio items, the current index, and a native-play flag, and can be sent
 * in a Parcel or serialized. Index -1 means no item is current yet, and the lookups of the
 * current, next and previous items return null rather than throw when out of range. Equality and
 * hashing use the index and the items but ignore the flag.
 */
package com.tortemex.pandastory.mediaplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortemex.pandastory.model.Audio;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayList implements Parcelable, Serializable {

	private static final long serialVersionUID = 2804410462216254260L;

	/**
	 * Rebuilds instances from a Parcel through the parcel constructor.
	 */
	public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {

		@Override
		public PlayList createFromParcel(Parcel in) {
			return new PlayList(in);
		}

		@Override
		public PlayList[] newArray(int size) {
			return new PlayList[size];
		}
	};

	private ArrayList<Audio> playList;
	private int playIndex;
	private boolean isNativePlay;

	/** 播发列表 */
	protected PlayList(Parcel in) {
		// Fields are read in the same order writeToParcel writes them: index, items, flag.
		playIndex = in.readInt();
		playList = new ArrayList<Audio>();
		in.readList(playList, Audio.class.getClassLoader());
		isNativePlay = in.readInt() == 1;
	}

	public PlayList(ArrayList<Audio> playList, int playIndex, boolean isNativePlay) {
		// The list is stored by reference, so changes by the caller show here.
		this.playList = playList;
		this.playIndex = playIndex;
		this.isNativePlay = isNativePlay;
	}

	/**
	 * Empties the shared ArrayList in place before dropping it, which also empties it for any
	 * holder of that reference.
	 */
	public void clearData() {
		if (playList != null) {
			playList.clear();
			playList = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// The class check means a subclass instance never equals a PlayList.
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		if (!(object instanceof PlayList)) {
			return false;
		}
		PlayList param = (PlayList) object;
		if (playIndex != param.playIndex) {
			return false;
		}
		// A list with no items equals only itself, even against another list with no items.
		if (playList == null) {
			return false;
		} else if (playList.equals(param.playList) == false) {
			return false;
		}
		return true;
	}

	public Audio getNextAudio() {
		try {
			// With 3 items, index -1 gives item 0, index 1 gives item 2, and index 2 gives null.
			if (playList != null && playList.size() > 0 && playIndex >= -1 && playIndex + 1 < playList.size()) {
				return playList.get(playIndex + 1);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public Audio getPlayAudio() {
		// Returns null for index -1 and for any index past the end.
		if (playList == null || playList.size() <= 0 || playIndex < 0 || playIndex >= playList.size()) {
			return null;
		}

		return playList.get(playIndex);
	}

	public int getPlayIndex() {
		return playIndex;
	}

	public ArrayList<Audio> getPlayList() {
		return playList;
	}

	public Audio getPreviousAudio() {
		try {
			// Index 0 has no previous item, so it returns null, as does an index past the end.
			if (playList != null && playList.size() > 0 && playIndex - 1 >= 0 && playIndex < playList.size()) {
				return playList.get(playIndex - 1);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + playIndex;
		result = prime * result + ((playList == null) ? 0 : playList.hashCode());
		return result;
	}

	public boolean isNativePlay() {
		return isNativePlay;
	}

	public void setNativePlay(boolean isNativePlay) {
		this.isNativePlay = isNativePlay;
	}

	public void setPlayIndex(int playIndex) {
		this.playIndex = playIndex;
	}

	public void setPlayList(ArrayList<Audio> playList) {
		this.playList = playList;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// same order as read in PlayList(Parcel)
		dest.writeInt(playIndex);
		dest.writeList(playList);
		dest.writeInt(isNativePlay ? 1 : 0);
	}

}
