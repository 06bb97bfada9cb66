/*
 * Base Activity that tracks Home presses and screen on/off through two watchers, with empty
 * callbacks that subclasses override. The screen watcher runs from onCreate to onDestroy, and the
 * home watcher runs only from onResume to onPause. On each resume it clears the app-wide
 * isPressHome flag and, if the screen is on, the isScreenOff flag.
 */
package com.cyvonia.blld.android.customer.module.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.utils.HomeWatcher;
import com.cyvonia.blld.android.customer.module.main.utils.ScreenWatcher;

/**
 * <p>
 * 继承此类，以便按下Home、操作锁屏键等进行判断。
 * </p>
 */

public class BaseWatcherActivity extends Activity implements HomeWatcher.OnHomePressedListener, ScreenWatcher.ScreenStateListener {

    private HomeWatcher mHomeWatcher;
    private ScreenWatcher mScreenWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before watching starts, so no early event goes unhandled.
        if(mScreenWatcher == null) mScreenWatcher = new ScreenWatcher(this);
        mScreenWatcher.setScreenStateListener(this);
        mScreenWatcher.startWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The watcher is created once and restarted on every resume, matching the stop in onPause.
        if(mHomeWatcher == null) mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(this);
        mHomeWatcher.startWatch();

        // isPressHome is cleared on any resume, but isScreenOff is cleared only if PowerManager
        // reports the screen on. A resume behind the lock screen therefore keeps it set.
        if(BLApp.getInstance().isPressHome || BLApp.getInstance().isScreenOff){
            BLApp.getInstance().isPressHome = false;
            if(getScreenState()){
                BLApp.getInstance().isScreenOff = false;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mHomeWatcher != null){
            // The listener is detached before stopping, so a late event does not reach a paused
            // activity.
            mHomeWatcher.setOnHomePressedListener(null);
            mHomeWatcher.stopWatch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mScreenWatcher != null){
            mScreenWatcher.setScreenStateListener(null);
            mScreenWatcher.stopWatch();
        }
    }

    private boolean getScreenState(){
        PowerManager pManager=(PowerManager) getSystemService(POWER_SERVICE);
        if(pManager.isScreenOn()){
            return true;
        }
        return false;
    }


    @Override
    public void onHomePressed() {

    }

    @Override
    public void onHomeLongPressed() {

    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onScreenOff() {

    }

    @Override
    public void onUserPresent() {

    }

}
