/*
 * Implements all five Transition.TransitionListener callbacks as empty methods, so a subclass
 * overrides only the events it handles and the rest do nothing.
 */
package com.cyvonia.blld.android.customer.video.listener;

import android.annotation.TargetApi;
import android.transition.Transition;

/**
 * 转场动画监听的空实现，按需覆写其中的回调
 */
@TargetApi(21)
public class OnTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
