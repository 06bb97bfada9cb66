/*
 * Opens VideoPlayerActivity with a "TRANSITION" extra set to true, animating from a given view.
 */
package com.cyvonia.blld.android.customer.video.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.video.activity.VideoPlayerActivity;

public class JumpUtils {

    public static void goToVideoPlayer(Activity activity, View view){
        Intent goToVideoPlayer = new Intent(activity, VideoPlayerActivity.class);
        goToVideoPlayer.putExtra("TRANSITION", true);
        // Before API 21 there is no scene transition, so a fade in and out is used; from 21 on,
        // the view is shared under the name "IMG_TRANSITION", which the player screen must use
        // too.
        if(Build.VERSION.SDK_INT < 21){
            activity.startActivity(goToVideoPlayer);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else{
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, new Pair<View, String>(view, "IMG_TRANSITION"));
            activity.startActivity(goToVideoPlayer, options.toBundle());
        }
    }
}
