/*
 * Lists finished audios, starts playback from a tapped row and deletes a row's file from its
 * button. loadAudioList reads the finished audios from AudioDao on a background thread. It refills
 * audioList, the same list object DownloadedAdapter was built on, and notifies the adapter;
 * onResume calls it each time the page is shown. Rows read the playing id and state from the host,
 * when it is a ProgramListActivity, to show an animated playing icon. onCreate has to run before
 * onCreateView, because the adapter is handed the list made there.
 */
package com.tortemex.pandastory.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortemex.pandastory.R;
import com.tortemex.pandastory.adapter.AudioListAdapter;
import com.tortemex.pandastory.activity.ProgramListActivity;
import com.tortemex.pandastory.analytics.UmengHelper;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.delete.AudioDeleter;
import com.tortemex.pandastory.mediaplayer.PlayCommands;
import com.tortemex.pandastory.mediaplayer.PlayList;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.AudioStream;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.model.IndicatorListener;
import com.tortemex.pandastory.util.ActivityNavigator;
import com.tortemex.pandastory.util.TimeFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DownloadedFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private DownloadedAdapter adapter;
	/**
	 * Created once in onCreate and never reassigned, so it survives view changes; as the adapter's
	 * backing list it is only refilled in place.
	 */
	private ArrayList<Audio> audioList;
	private IndicatorListener indicatorListener;
	/**
	 * onDestroyView does not clear this, so it keeps the last view's reference.
	 */
	private RelativeLayout emptyView;

	// Formats a size value with two decimals (dividing by 1024) and an "MB" suffix
	public static String formatSize(long kb){

		String result = "";

		// Negative input comes back as plain digits with no unit.
		if (kb < 0){
			return kb + "";
		}
		long mb=kb/1024;
		long remainder=kb%1024;
		// Each step keeps the remainder times ten, modulo 1024, so the next digit can be taken as
		// its value times ten divided by 1024; e.g. kb = 1536 gives 1, remainder 512, digits 5, 0,
		// 0, so "1.500" becomes "1.50MB".
		long tenthsRemainder=(remainder*10)%1024;
		long hundredthsRemainder=(tenthsRemainder*10)%1024;

		// The three truncated digits are then rounded half up to two places; e.g. kb = 1030 gives
		// 1, digits 0, 0, 5, so "1.005" becomes "1.01MB".
		result = String.format("%s",new BigDecimal(mb+"."+(remainder*10)/1024+""+tenthsRemainder*10/1024+""+hundredthsRemainder*10/1024).setScale(2, BigDecimal.ROUND_HALF_UP).toString())+"MB";

		return result;
	}

	private void playAudio(int position) {
		// The play list is read again from AudioDao on the calling thread, and the start index is
		// wherever an element equal to the clicked audio sits in that list.
		ArrayList<Audio> list = AudioDao.getFinishedAudios();
		DemandAudio audio = (DemandAudio) audioList.get(position);
		PlayCommands.playPlayList(new PlayList(list, list.indexOf(audio), true));

		Intent intent = new Intent();
		intent.putExtra("IS_NATIVE_PLAY",true);
		ActivityNavigator.openPlayerWithIntent(getActivity(),intent);
		// Finishing the host after opening the player means going back does not return to this
		// list.
		getActivity().finish();
	}

	public void loadAudioList() {
		// Each call starts its own task, so when calls overlap, the last one to finish decides
		// what the list holds.
		new AsyncTask<String, Integer, ArrayList<Audio>>() {

			@Override
			protected ArrayList<Audio> doInBackground(String... params) {
				return AudioDao.getFinishedAudios();
			}

			@Override
			protected void onPostExecute(ArrayList<Audio> result) {
				super.onPostExecute(result);
				// The list is refilled here on the main thread, where the adapter reads it.
				DownloadedFragment.this.audioList.clear();
				DownloadedFragment.this.audioList.addAll(result);
				// adapter is set to null in onDestroyView; the next onCreateView shows the list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (emptyView!=null){
					emptyView.setVisibility(audioList!=null&&audioList.size()>0?View.GONE: View.VISIBLE);
				}
			}

		}.execute("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_downloaded_layout, container, false);
		listView = (ListView) view.findViewById(R.id.downloaded_listview);
		emptyView = (RelativeLayout) view
				.findViewById(R.id.downloaded_empty_view_parent);

		// A new adapter is built for each view over the surviving audioList, so rows loaded
		// earlier show at once and the visibility check below sees them.
		adapter = new DownloadedAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		emptyView.setVisibility(audioList!=null&&audioList.size()>0?View.GONE: View.VISIBLE);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not an IndicatorListener fails here with a message naming it.
			indicatorListener = (IndicatorListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IndicatorListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioList = new ArrayList<Audio>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		UmengHelper.onPageStart(DownloadedFragment.class.getName());
		// Reloading on every resume keeps the rows in step with AudioDao whenever the page comes
		// back.
		loadAudioList();
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengHelper.onPageEnd(DownloadedFragment.class.getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// audioList is deliberately kept, unlike the view references cleared here.
		listView = null;
		indicatorListener = null;
		adapter = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Taps past the end of the list or on an empty list are ignored.
		if (audioList == null || audioList.size() == 0
				|| position >= audioList.size()) {
			return;
		}
		playAudio(position);

	}

	/**
	 * Declared as an inner class so its constructor can pass the fragment's own audioList to the
	 * base adapter.
	 */
	public class DownloadedAdapter extends AudioListAdapter<Audio> {

		public DownloadedAdapter(Context context) {
			super(audioList, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadedViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_download_audio, parent, false);
				holder = new DownloadedViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.adapter_download_audio_name);
				holder.sizeView = (TextView) convertView
						.findViewById(R.id.adapter_download_audio_size);
				holder.logoLayout = (RelativeLayout) convertView.findViewById(R.id.iv_audio_logo);
				holder.logoTextView = (TextView) convertView.findViewById(R.id.iv_audio_logo_textView);
				holder.durationView = (TextView) convertView
						.findViewById(R.id.adapter_download_audio_duration);
				holder.playingIcon = (ImageView)convertView.findViewById(R.id.player_playing);
				holder.deleteButton = (Button)convertView.findViewById(R.id.downloaded_item_delete);

				convertView.setTag(holder);
			} else {
				holder = (DownloadedViewHolder) convertView.getTag();
			}

			// Each row is expected to be a DemandAudio; any other Audio would fail this cast.
			final DemandAudio audio = (DemandAudio) getItem(position);
			int playingId;
			int playingStatus;

			holder.titleView.setText(audio.getTitle());
			// The badge shows a 1-based row number, e.g. position 0 shows "1".
			holder.logoTextView.setText((position+1)+"");
			holder.durationView.setText(TimeFormatter.formatDuration(audio
					.getDuration()*1000));
			List<AudioStream> streams = audio.getAudiolist();
			// If an audio has no streams, the size text is cleared, so a recycled row does not keep
			// the previous row's size.
			if (streams!=null&&streams.size()>0){
				long size = streams.get(0).getSize();
				holder.sizeView.setText(formatSize(size));
			} else {
				holder.sizeView.setText("");
			}

			FragmentActivity activity = getActivity();
			// Only a ProgramListActivity host exposes the playing id and state; other hosts get -1
			// and 0.
			if (activity!=null&&activity instanceof ProgramListActivity){
				playingId = ((ProgramListActivity)activity).playingAudioId;
			}else {
				playingId = -1;
			}

			if (activity!=null&&activity instanceof ProgramListActivity){
				playingStatus = ((ProgramListActivity)activity).playingAudioStatus;
			}else {
				// State 0 matches neither branch below, so with any other host every row hides its
				// icon.
				playingStatus = 0;
			}

			// player state 2 = playing, 3 = paused
			if (audio.getId()==playingId&&2==playingStatus){
				holder.playingIcon.setVisibility(View.VISIBLE);
				// The icon's background has to be an AnimationDrawable for these casts to hold.
				AnimationDrawable drawable = (AnimationDrawable) holder.playingIcon.getBackground();
				drawable.start();
			}else if (audio.getId()==playingId&&3==playingStatus){
				AnimationDrawable drawable = (AnimationDrawable) holder.playingIcon.getBackground();
				drawable.stop();
				holder.playingIcon.setVisibility(View.VISIBLE);
			}else {
				// Every branch sets both animation and visibility, so a recycled row never keeps
				// the previous row's icon.
				AnimationDrawable drawable = (AnimationDrawable) holder.playingIcon.getBackground();
				drawable.stop();
				holder.playingIcon.setVisibility(View.INVISIBLE);
			}
			// The listener is replaced on each bind so it captures this row's audio rather than a
			// recycled row's.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioDeleter deleter = new AudioDeleter();
					deleter.setDeleteListener(new AudioDeleter.DeleteListener() {
						@Override
						public void onDeleted() {
							// After the file is removed, the whole list is read again so the row
							// disappears.
							loadAudioList();
						}
					});
					deleter.deleteFile(getActivity(),audio);
				}
			});
			return convertView;
		}
	}

	/**
	 * Cached child views stored as the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	static class DownloadedViewHolder {
		TextView titleView;
		TextView sizeView;
		TextView durationView;
		RelativeLayout logoLayout;
		TextView logoTextView;
		ImageView playingIcon;
		Button deleteButton;
	}
}
