/*
 * Holds one stream option for an audio, passed between components as a Parcel and also
 * Serializable.
 */
package com.tortemex.pandastory.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 音频的一路流：远程地址、字节数和码率。
 */
public class AudioStream implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads fields in the order writeToParcel writes them: size, filePath, isDefault, audioStream;
	 * changing one side without the other breaks the read.
	 */
	public static final Creator<AudioStream> CREATOR = new Creator<AudioStream>() {

		@Override
		public AudioStream createFromParcel(Parcel in) {
			AudioStream stream = new AudioStream();
			stream.size = in.readInt();
			stream.filePath = in.readString();
			stream.isDefault = in.readInt();
			stream.audioStream = in.readString();
			return stream;
		}

		@Override
		public AudioStream[] newArray(int size) {
			return new AudioStream[size];
		}
	};

	/** 文件大小，单位KB */
	private int size;
	/** 远程地址 */
	private String filePath;
	/** 1为默认流 */
	private int isDefault;
	private String audioStream;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * DemandAudio.getDownloadUrl compares this with 1 to pick the default stream.
	 */
	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public String getAudioStream() {
		return audioStream;
	}

	public void setAudioStream(String audioStream) {
		this.audioStream = audioStream;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size);
		dest.writeString(filePath);
		dest.writeInt(isDefault);
		dest.writeString(audioStream);
	}
}
