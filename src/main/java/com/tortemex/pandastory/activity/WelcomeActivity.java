/*
 * Shows the welcome layout, then after a 500 ms timer opens the player and finishes itself. The
 * back key is ignored, and onDestroy cancels the timer so a destroyed activity does not navigate.
 */
package com.tortemex.pandastory.activity;

import android.app.Activity;
import android.os.Bundle;

import com.tortemex.pandastory.R;
import com.tortemex.pandastory.util.ActivityNavigator;
import com.tortemex.pandastory.util.DelayTimer;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends Activity {
    private DelayTimer splashTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

        if (splashTimer == null) {
            //延时500毫秒后跳转
            splashTimer = new DelayTimer(new DelayTimer.TimerCallback() {
                @Override
                public void onTimeout(Object result, DelayTimer timer) {
                    ActivityNavigator.openPlayer(WelcomeActivity.this);
                    WelcomeActivity.this.finish();
                }
            }, 0);
        }
        // The timer is built with 0 and started with a 500 ms delay.
        splashTimer.start(500L);
    }

    @Override
    public void onBackPressed(){
        // 屏蔽返回键
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashTimer != null) {
            //若计时器存在则取消
            splashTimer.cancel();
            // Cancelling before nulling stops the pending onTimeout from opening the player after
            // destroy.
            splashTimer = null;
        }
    }
}
