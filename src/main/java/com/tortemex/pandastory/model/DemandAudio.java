/*
 * Concrete Audio that holds server metadata next to download progress fields. The play address
 * prefers the local downloadPath and falls back to a stream URL chosen from audiolist. Completion
 * is checked in the database through AudioDao rather than with the in-memory downloadStatus.
 * Reading and writing the Parcel cover every field in one fixed order.
 */
package com.tortemex.pandastory.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.tortemex.pandastory.delete.AudioDao;

import java.util.List;

/**
 * 点播音频：服务器列表中的一项，也是下载表table_audio_download中的一行。
 */
public class DemandAudio extends Audio {

	private static final long serialVersionUID = 1L;

	/**
	 * Delegates to the Parcel constructor, so the read order sits next to writeToParcel.
	 */
	public static final Creator<DemandAudio> CREATOR = new Creator<DemandAudio>() {

		@Override
		public DemandAudio createFromParcel(Parcel in) {
			return new DemandAudio(in);
		}

		@Override
		public DemandAudio[] newArray(int size) {
			return new DemandAudio[size];
		}
	};

	/** 下载表中的行id */
	private int _id;
	/**
	 * Server id of the audio; this, not _id, decides equality and is the key for the completion
	 * lookup.
	 */
	private int id;
	private String title;
	private String programName;
	private int programId;
	/** 时长，单位秒 */
	private int duration;
	private String img370_370;
	private String img640_640;
	private String playImg;
	private List<AudioStream> audiolist;
	private String downloadPath;
	private int downloadStatus;
	private long currentByte;
	/** -1表示大小未知，与下载表的默认值一致 */
	private long totalByte = -1;
	/** 删除方式：0删除下载任务，1删除已下载文件 */
	private int deleteAudiotype;

	/**
	 * totalByte starts at -1 and every other field at its Java default until set.
	 */
	public DemandAudio() {
	}

	/**
	 * Reads every field in exactly the order writeToParcel writes them; adding a field means
	 * changing both places the same way.
	 */
	protected DemandAudio(Parcel in) {
		_id = in.readInt();
		id = in.readInt();
		title = in.readString();
		programName = in.readString();
		programId = in.readInt();
		duration = in.readInt();
		img370_370 = in.readString();
		img640_640 = in.readString();
		playImg = in.readString();
		// Null when a null list was written, since writeTypedList records that case.
		audiolist = in.createTypedArrayList(AudioStream.CREATOR);
		downloadPath = in.readString();
		downloadStatus = in.readInt();
		currentByte = in.readLong();
		totalByte = in.readLong();
		deleteAudiotype = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(programName);
		dest.writeInt(programId);
		dest.writeInt(duration);
		dest.writeString(img370_370);
		dest.writeString(img640_640);
		dest.writeString(playImg);
		dest.writeTypedList(audiolist);
		dest.writeString(downloadPath);
		dest.writeInt(downloadStatus);
		dest.writeLong(currentByte);
		dest.writeLong(totalByte);
		dest.writeInt(deleteAudiotype);
	}

	/**
	 * 流地址：默认流的地址，没有默认流时取第一路，没有流时为null
	 */
	public String getDownloadUrl() {
		// No streams gives null, so getPlayUrl also returns null for an audio that is not
		// downloaded.
		if (audiolist == null || audiolist.isEmpty()) {
			return null;
		}
		// The first stream with isDefault == 1 wins; e.g. streams [A(0), B(1), C(1)] give B's
		// filePath.
		for (AudioStream stream : audiolist) {
			if (stream != null && stream.getIsDefault() == 1) {
				return stream.getFilePath();
			}
		}
		// With no default stream the first entry is used, and that entry may itself be null.
		AudioStream first = audiolist.get(0);
		return first != null ? first.getFilePath() : null;
	}

	@Override
	public String getPlayUrl() {
		// A null or empty downloadPath counts as not downloaded, e.g. downloadPath "" falls back
		// to the stream URL.
		return TextUtils.isEmpty(downloadPath) ? getDownloadUrl() : downloadPath;
	}

	/**
	 * 以数据库为准，因为下载完成后内存中的对象不会更新
	 */
	@Override
	public boolean isDownloadComplete() {
		// Each call asks AudioDao using the server id; the downloadStatus field on this object is
		// not read.
		return AudioDao.isFinished(id);
	}

	@Override
	public String getNotificationBigImage() {
		return img640_640;
	}

	@Override
	public String getNotificationSmallImage() {
		return img370_370;
	}

	/**
	 * The same 640 image serves as the large notification image and the player background.
	 */
	@Override
	public String getPlayerBg() {
		return img640_640;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	@Override
	public int getProgramId() {
		return programId;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getImg370_370() {
		return img370_370;
	}

	public void setImg370_370(String img370_370) {
		this.img370_370 = img370_370;
	}

	public String getImg640_640() {
		return img640_640;
	}

	public void setImg640_640(String img640_640) {
		this.img640_640 = img640_640;
	}

	public String getPlayImg() {
		return playImg;
	}

	public void setPlayImg(String playImg) {
		this.playImg = playImg;
	}

	public List<AudioStream> getAudiolist() {
		return audiolist;
	}

	public void setAudiolist(List<AudioStream> audiolist) {
		this.audiolist = audiolist;
	}

	@Override
	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public long getCurrentByte() {
		return currentByte;
	}

	public void setCurrentByte(long currentByte) {
		this.currentByte = currentByte;
	}

	public long getTotalByte() {
		return totalByte;
	}

	public void setTotalByte(long totalByte) {
		this.totalByte = totalByte;
	}

	public int getDeleteAudiotype() {
		return deleteAudiotype;
	}

	public void setDeleteAudiotype(int deleteAudiotype) {
		this.deleteAudiotype = deleteAudiotype;
	}
}
