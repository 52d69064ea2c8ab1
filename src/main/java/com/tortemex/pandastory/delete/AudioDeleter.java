/*
 * Deletes an audio's download on an AsyncTask, choosing the action from a type flag stored on the
 * audio before the task starts: 0 removes the download through DownloadManager by its _id, and 1
 * deletes the file and its record through AudioDao. When the background work returns, the listener
 * held by that task is notified.
 */
package com.tortemex.pandastory.delete;

import android.content.Context;
import android.os.AsyncTask;

import com.tortemex.pandastory.download.DownloadManager;
import com.tortemex.pandastory.model.DemandAudio;

/**
 * 删除音频类
 *
 */
public class AudioDeleter {

	private DeleteListener listener;

	/**
	 * 设置监听
	 */
	public void setDeleteListener(DeleteListener listener) {
		this.listener = listener;
	}

	/**
	 * 通过下载管理器移除该音频的下载
	 */
	public void deleteDownload(Context context, DemandAudio audio) {
		audio.setDeleteAudiotype(0);
		// The listener is captured now, so a later setDeleteListener does not change tasks already
		// started.
		new DeleteTask(context, listener).execute(audio, null, null);
	}

	/**
	 * 删除数据库中下载记录和删除下载文件
	 */
	public void deleteFile(Context context, DemandAudio audio) {
		audio.setDeleteAudiotype(1);
		new DeleteTask(context, listener).execute(audio, null, null);
	}

	/**
	 * 删除Asynctask
	 *
	 */
	private static class DeleteTask extends AsyncTask<DemandAudio, Void, Void> {

		/**
		 * 上下文
		 */
		private Context context;
		/**
		 * 监听对象
		 */
		private DeleteListener listener;

		public DeleteTask(Context context, DeleteListener listener) {
			super();
			this.listener = listener;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(DemandAudio... params) {
			return deleteAudio(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyFinished(result);
		}

		/**
		 * 删除音频
		 */
		protected Void deleteAudio(DemandAudio... audios) {
			// Only the first audio is handled; any further arguments are ignored.
			DemandAudio audio = audios[0];
			if (audio != null) {
				// Any type other than 0 or 1 does nothing, but the listener is still notified.
				switch (audio.getDeleteAudiotype()) {
					case 0: {
						DownloadManager.removeDownloads(context, new int[] { audio.get_id() });
						break;
					}

					case 1: {
						AudioDao.deleteAudio(audio.getId(), audio.getDownloadPath());
						break;
					}
				}
			}
			return null;
		}

		/**
		 * 删除完成后通知
		 */
		protected void notifyFinished(Void result) {
			super.onPostExecute(result);
			if (null != listener) {
				listener.onDeleted();
			}
		}
	}

	/**
	 * 删除接口
	 *
	 */
	public interface DeleteListener {

		void onDeleted();
	}

}
