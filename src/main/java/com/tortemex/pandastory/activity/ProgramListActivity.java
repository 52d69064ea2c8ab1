/*
 * Shows a two-page screen, downloaded and downloading audio, in a ViewPager with a tab indicator,
 * and keeps both lists current from download broadcasts. The launching intent's extras set the
 * native-play flag and the playing audio id and status, and onNewIntent sets them again when the
 * running instance is relaunched. A receiver registered in onCreate and unregistered in onDestroy
 * sends each update action to the fragments' loadAudioList or refreshAudio. Back and the home
 * button both go through exitToHome, which stops native playback and reopens the player before
 * finishing.
 */
package com.tortemex.pandastory.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.tortemex.pandastory.R;
import com.tortemex.pandastory.adapter.BasePagerAdapter;
import com.tortemex.pandastory.fragment.DownloadedFragment;
import com.tortemex.pandastory.fragment.DownloadingFragment;
import com.tortemex.pandastory.analytics.UmengHelper;
import com.tortemex.pandastory.mediaplayer.PlayCommands;
import com.tortemex.pandastory.model.IndicatorListener;
import com.tortemex.pandastory.util.ActivityNavigator;
import com.viewpagerindicator.CustomTabPageIndicator;

public class ProgramListActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, IndicatorListener {

    /**
     * Kept so getIndicator can return it to IndicatorListener callers; set in onCreate, so it is
     * null before that.
     */
    private CustomTabPageIndicator indicator;
    private DownloadingFragment downloadingFragment;
    private DownloadedFragment downloadedFragment;
	/**
	 * Set to -1 when the intent has no PLAYING_AUDIO_ID extra, and playingAudioStatus to 0 when it
	 * has no status extra.
	 */
	public int playingAudioId;
	public int playingAudioStatus;
	/**
	 * Only this flag decides whether exitToHome stops playback and opens the player before
	 * finishing.
	 */
	private boolean isNativePlay = false;
	private UpdateReceiver updateReceiver;

	/**
	 * Reuses a fragment only when the activity is being recreated and the manager already holds
	 * one under that tag; otherwise it creates a new one. The tags must match what
	 * ProgramPagerAdapter.getFragmentTag returns.
	 */
	private void initFragments(Bundle savedInstanceState) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DOWNLOADED_FRAGMENT");
        downloadedFragment = (DownloadedFragment) ((savedInstanceState == null || fragment == null) ?
                                new DownloadedFragment() : fragment);
        fragment = getSupportFragmentManager().findFragmentByTag("DOWNLOADING_FRAGMENT");
        downloadingFragment = (DownloadingFragment) ((savedInstanceState == null || fragment == null) ? 
        		new DownloadingFragment() : fragment);
    }

    @Override
    public View getIndicator() {
        return indicator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_list);

        Intent intent = getIntent();
        if(intent != null) {
        	isNativePlay = intent.getBooleanExtra("IS_NATIVE_PLAY", false);
        	playingAudioId = intent.getIntExtra("PLAYING_AUDIO_ID", -1);
        	playingAudioStatus = intent.getIntExtra("PLAYING_AUDIO_STATUS",0);
        }

        // Must run before the adapter is built, because getItem returns these two fields.
        initFragments(savedInstanceState);

        ViewPager pager = (ViewPager) findViewById(R.id.program_list_viewpager);
        ProgramPagerAdapter pagerAdapter = new ProgramPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        indicator = (CustomTabPageIndicator) findViewById(R.id.program_list_indicator);
        indicator.setViewPager(pager);
        // The page listener is set on the indicator, which is bound to the pager on the line
        // above.
        indicator.setOnPageChangeListener(this);
		//若为空新建的时候初始化updateReceiver
		if (updateReceiver == null) {
			// Registers for the five actions that UpdateReceiver.onReceive handles; onDestroy
			// unregisters it.
			updateReceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("update");
			filter.addAction("update_finish");
			filter.addAction("update_progress");
			filter.addAction("update_total");
			filter.addAction("update_delete");
			registerReceiver(updateReceiver, filter);
		}
		findViewById(R.id.program_list_back_to_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitToHome();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			// Cleared so the null check in onCreate would register a fresh receiver.
			updateReceiver = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			// Parsed the same way as in onCreate, so an extra missing from the new intent resets
			// its field to the default.
			isNativePlay = intent.getBooleanExtra("IS_NATIVE_PLAY", false);
			playingAudioId = intent.getIntExtra("PLAYING_AUDIO_ID", -1);
			playingAudioStatus = intent.getIntExtra("PLAYING_AUDIO_STATUS",0);
		}
	}

	@Override
	public void onPageSelected(int position) {

	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onClick(View v) {

    }

	@Override
	public void onBackPressed() {
		// Back takes the same path as the home button.
		exitToHome();
	}

	private void exitToHome() {
		// When native play is on, clears the play list, sends stop, then opens the player with
		// IS_NATIVE_PLAY false. In every case the activity then finishes.
		if(isNativePlay){
			PlayCommands.replacePlayList(null);
			PlayCommands.sendStop();
			Intent intent = new Intent();
			intent.putExtra("IS_NATIVE_PLAY",false);
			ActivityNavigator.openPlayerWithIntent(ProgramListActivity.this, intent);
		}
		finish();
	}

	/**
     * 已下载/下载中页面的Adapter
     *
     */
    class ProgramPagerAdapter extends BasePagerAdapter {

        ProgramPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page 0 is the downloaded list and page 1 is the downloading list.
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // 刷新时重新创建页面
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the downloading title, even though getItem returns
            // null past 1.
            if (position == 0) {
                return getString(R.string.downloaded);
            } else {
                return getString(R.string.downloading);
            }
        }

        @Override
        public String getFragmentTag(int position) {
            // These tags are the ones initFragments looks up. A position outside 0..1 gets an
            // empty tag.
            if(position == 0) {
                return "DOWNLOADED_FRAGMENT";
            } else if(position == 1) {
                return "DOWNLOADING_FRAGMENT";
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return downloadedFragment;
            } else if(position == 1) {
                return downloadingFragment;
            }
            return null;
        }
    }

	/**
	 * 广播接收者
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ends up -1 when the broadcast has no _id extra; it stays 0 only if reading the extra
			// throws.
			int _id = 0;
			try {
				_id = intent.getIntExtra("_id", -1);
			}catch ( Exception e){

			}
			// Finished downloads reload both lists. Total and progress updates refresh only the
			// row for _id. Plain updates and deletes reload only the downloading list.
			if (action.equals("update_finish")) {
				if(downloadedFragment!=null)
					downloadedFragment.loadAudioList();
				if(downloadingFragment!=null)
					downloadingFragment.loadAudioList();
			} else if(action.equals("update_total")){
				if(downloadingFragment!=null)
					downloadingFragment.refreshAudio(_id);
			}else if (action.equals("update_progress")) {
				if(downloadingFragment!=null)
					downloadingFragment.refreshAudio(_id);
			}else if (action.equals("update")) {
				if(downloadingFragment!=null)
					downloadingFragment.loadAudioList();
			}else if (action.equals("update_delete")) {
				if(downloadingFragment!=null)
					downloadingFragment.loadAudioList();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume are paired with the activity lifecycle.
		UmengHelper.onPause(ProgramListActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengHelper.onResume(ProgramListActivity.this);
	}
}
