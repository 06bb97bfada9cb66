/*
 * Base FragmentActivity, matching the plain Activity version, that follows Home presses and screen
 * state through two watchers. Subclasses override the empty callbacks. The screen watcher spans
 * onCreate to onDestroy and the home watcher spans onResume to onPause. Each resume resets the
 * app-wide isPressHome flag, and it clears isScreenOff only while the screen is actually on.
 */
package com.cyvonia.blld.android.customer.module.main.activity;

import android.os.Bundle;
import android.os.PowerManager;

import androidx.fragment.app.FragmentActivity;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.utils.HomeWatcher;
import com.cyvonia.blld.android.customer.module.main.utils.ScreenWatcher;

/**
 * <p>
 * 继承此类，以便按下Home、操作锁屏键等进行判断。
 * </p>
 */

public class BaseWatcherFragmentActivity extends FragmentActivity implements HomeWatcher.OnHomePressedListener, ScreenWatcher.ScreenStateListener {

    private HomeWatcher mHomeWatcher;
    private ScreenWatcher mScreenWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creation is guarded, and the listener is attached before startWatch so events delivered
        // at once are seen.
        if(mScreenWatcher == null) mScreenWatcher = new ScreenWatcher(this);
        mScreenWatcher.setScreenStateListener(this);
        mScreenWatcher.startWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume can run many times per instance, so the watcher is created once and only
        // restarted here.
        if(mHomeWatcher == null) mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(this);
        mHomeWatcher.startWatch();

        // Either flag marks a return from the background. isScreenOff stays set if the screen is
        // still off, for example if the activity resumes behind the lock screen.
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
            mHomeWatcher.setOnHomePressedListener(null);
            mHomeWatcher.stopWatch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mScreenWatcher != null){
            // The listener is dropped before stopping, so the destroyed activity gets no callback.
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
