/*
 * Lists audios whose download has not finished, with progress and status; a tap pauses or resumes
 * one and a button deletes it. loadAudioList reads the unfinished audios from AudioDao in the
 * background and refills audioList, which DownloadingAdapter also holds, then notifies it;
 * onResume starts it. refreshAudio lets outside code replace one row with its latest stored record
 * without a full reload. The list and adapter live only as long as the view: onCreateView makes
 * both and onDestroyView sets both to null. loadAudioList, refreshAudio and onItemClick each test
 * audioList or adapter for null first.
 */
package com.tortemex.pandastory.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortemex.pandastory.R;
import com.tortemex.pandastory.adapter.AudioListAdapter;
import com.tortemex.pandastory.analytics.UmengHelper;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.delete.AudioDeleter;
import com.tortemex.pandastory.download.DownloadManager;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.model.IndicatorListener;
import com.tortemex.pandastory.util.DeviceUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DownloadingFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView listView;
	private DownloadingAdapter adapter;
	/**
	 * Backing list shared with the adapter; null whenever no view exists.
	 */
	private ArrayList<Audio> audioList;
	private IndicatorListener indicatorListener;
	private RelativeLayout emptyView;
	private String pauseState = "state_pause";

	// Formats a byte count as megabytes with two decimals
	private static String formatSizeMb(long bytes) {

		String result = "";

		// Negative input comes back as plain digits with no unit.
		if (bytes < 0) {
			return bytes + "";
		}
		// A megabyte here is 1024 * 1024 bytes; the remainder stays below that, so the times-ten
		// steps cannot overflow a long.
		long mb = bytes / (1024 * 1024);
		long remainder = bytes % (1024 * 1024);

		long tenthsRemainder = (remainder * 10) % (1024 * 1024);
		long hundredthsRemainder = (tenthsRemainder * 10) % (1024 * 1024);

		// Three truncated decimal digits are built and then rounded half up; e.g. 1572864 bytes
		// gives 1, remainder 524288, digits 5, 0, 0, so "1.500" becomes "1.50MB".
		result = String
				.format("%s",
						new BigDecimal(mb
								+ "."
								+ (remainder * 10) / (1024 * 1024)
								+ ""
								+ tenthsRemainder * 10 / (1024 * 1024)
								+ ""
								+ hundredthsRemainder * 10
										/ (1024 * 1024)).setScale(2,
								BigDecimal.ROUND_HALF_UP).toString())
				+ "MB";
		return result;
	}

	public void loadAudioList() {
		new AsyncTask<String, Integer, ArrayList<Audio>>() {

			@Override
			protected ArrayList<Audio> doInBackground(String... params) {
				// Runs off the main thread; only onPostExecute touches the list.
				return AudioDao.getUnfinishedAudios();
			}

			@Override
			protected void onPostExecute(ArrayList<Audio> result) {
				super.onPostExecute(result);
				// The list is cleared and refilled in place, on the main thread, so the adapter,
				// which holds the same list, sees the change. With the view destroyed (adapter and
				// audioList null) the result is dropped; onResume loads it again.
				if (adapter != null) {
					DownloadingFragment.this.audioList.clear();
					DownloadingFragment.this.audioList.addAll(result);
					adapter.notifyDataSetChanged();
				}
				if (emptyView!=null){
					// The empty view is shown when no unfinished audios came back.
					emptyView.setVisibility(audioList!=null&&audioList.size()>0?View.GONE: View.VISIBLE);
				}
			}

		}.execute("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_downloading_layout, container, false);
		listView = (ListView) view
				.findViewById(R.id.downloading_listView);
		emptyView = (RelativeLayout) view
				.findViewById(R.id.downloading_empty_view_parent);

		// onDestroyView drops the list, so a view made again for the same fragment needs a new one.
		audioList = new ArrayList<Audio>();
		adapter = new DownloadingAdapter(getActivity());
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The list was just created empty, so the empty view shows until the first load finishes.
		emptyView.setVisibility(audioList!=null&&audioList.size()>0?View.GONE: View.VISIBLE);
		return view;
	}

	public void refreshAudio(int audioId) {
		// Any exception here, including one from AudioDao, is caught and ignored.
		try{
			if (audioList != null) {
				// The stored record for this id replaces the matching row at the same position; it
				// is looked up as an unfinished audio.
				DemandAudio audio = AudioDao.getUnfinishedAudio(audioId);
				int position = -1;
				// Rows are matched on get_id; e.g. with ids 5, 7, 9 and audioId 7, position 1 is
				// replaced in place, so the row order stays the same.
				for (int i = 0; i < audioList.size(); i++) {
					Audio item = audioList.get(i);
					if (item instanceof DemandAudio
							&& ((DemandAudio) item).get_id() == audioId) {
						position = i;
						break;
					}
				}
				// With no match the list is left unchanged, but the adapter is still notified.
				if (position != -1) {
					audioList.remove(position);
					audioList.add(position, audio);
				}
				// The list is changed in place while the adapter reads it, so callers need to be
				// on the main thread.
				adapter.notifyDataSetChanged();
			}
		}catch (Exception e){
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This list is replaced by a new one in onCreateView.
		audioList = new ArrayList<Audio>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		UmengHelper.onPageStart(DownloadingFragment.class.getName());
		// Each resume reloads the list so rows match AudioDao when the page is shown.
		loadAudioList();
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengHelper.onPageEnd(DownloadingFragment.class.getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unlike DownloadedFragment, the list is dropped here; onCreateView creates it again with
		// the next view.
		audioList = null;
		listView = null;
		adapter = null;
		indicatorListener = null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Repeated taps in quick succession are dropped so a download is not toggled twice.
		if (DeviceUtils.isDoubleClick()) {
			return;
		}
		// Taps past the end of the list or on an empty list are ignored.
		if (audioList == null || audioList.size() == 0
				|| position >= audioList.size()) {
			return;
		}

		try {
			DemandAudio audio = (DemandAudio) audioList.get(position);
			// running (0) or pending (1) downloads are paused; paused (2) or failed (4) ones are resumed
			switch (DownloadManager.getInstance().getStatusCategory(
					audio.getDownloadStatus())) {
			case 0:
				DownloadManager.pauseDownloads(getActivity(), audio.get_id());
				break;
			case 1:
				DownloadManager.pauseDownloads(getActivity(), audio.get_id());
				break;
			case 2:
				DownloadManager.resumeDownloads(getActivity(), audio.get_id());
				break;
			case 4:
				DownloadManager.resumeDownloads(getActivity(), audio.get_id());
				break;
			// Any other category, such as 3, leaves the download alone.
			default:
				break;
			}
			// Rows are redrawn from the audio objects already in memory, without reading them
			// again from AudioDao.
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
		}
	}

	public class DownloadingAdapter extends AudioListAdapter<Audio> {

		public final Context context;

		DownloadingAdapter(Context context) {
			// The adapter holds the fragment's current audioList, so the one made in onCreateView
			// is the one it shows.
			super(audioList,context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.adapter_downloading, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.adapter_downloading_name);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_upload_progress);
				viewHolder.statusView = (TextView) convertView
						.findViewById(R.id.download_status);
				viewHolder.deleteButton = (Button)convertView
						.findViewById(R.id.downloading_item_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final DemandAudio audio = (DemandAudio) getItem(position);

			// A null item leaves the row as it was inflated or last bound.
			if (audio != null) {
				viewHolder.titleView.setText(audio.getTitle());
				viewHolder.progressBar.setMax(100);
				// A total of -1 means the size is not known yet, so the row shows pending with no
				// progress.
				if (audio.getTotalByte() == -1) {
					viewHolder.progressBar.setProgress(0);
					viewHolder.statusView.setText(R.string.status_pending);
				} else {
					try {
						long current = audio.getCurrentByte();
						long total = audio.getTotalByte();
						// The percent is whole-number division; e.g. 2621440 of 10485760 bytes
						// gives 25. A total of 0 throws ArithmeticException, which the catch turns
						// into 0 progress and empty text.
						long percent = 100 * current / total;
						viewHolder.progressBar.setProgress((int) percent);
						viewHolder.statusView.setText(formatSizeMb(current)
								+ "/" + formatSizeMb(total));
					} catch (Exception e) {
						viewHolder.progressBar.setProgress(0);
						viewHolder.statusView.setText("");
					}
				}
				// The status can overwrite the size text: failed, paused and pending rows show a
				// message, while running rows keep the size and get "downloading" only when the
				// size text is empty.
				int status = DownloadManager.getInstance().getStatusCategory(
						audio.getDownloadStatus());
				// 4 = failed, 2 = paused, 1 = pending, 0 = running
				if (status == 4) {
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.statusView.setText(DownloadManager.getInstance()
							.getErrorStringRes(audio.getDownloadStatus()));
				} else if (status == 2) {
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.statusView.setText(R.string.status_pause);
				} else if (status == 1) {
					viewHolder.statusView.setText(R.string.status_pending);
				} else if (status == 0
						&& TextUtils
								.isEmpty(viewHolder.statusView.getText().toString())) {
					viewHolder.statusView.setText(R.string.status_downloading);
				}

				viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AudioDeleter deleter = new AudioDeleter();
						deleter.setDeleteListener(new AudioDeleter.DeleteListener() {
							@Override
							public void onDeleted() {
								loadAudioList();
							}
						});
						// Unlike the finished list, this calls deleteDownload; the list reloads
						// once it reports deletion.
						deleter.deleteDownload(getActivity(),audio);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Cached child views kept as the row's tag, so lookups happen only on inflation.
	 */
	static class ViewHolder {
		public TextView titleView;
		public ProgressBar progressBar;
		TextView statusView;
		Button deleteButton;
	}
}
