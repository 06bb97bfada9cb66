package com.cyvonia.blld.android.customer.module.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 带翻页动画的ViewPager
 *
 * Each TransitionEffect moves, turns or scales the pages while they slide. Standard is the plain
 * slide.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
	}

	private TransitionEffect effect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
		setPageTransformer(effect == TransitionEffect.Stack, new EffectTransformer());
	}

	/**
	 * position is the page's place relative to the current page: 0 shown, -1 one page to the left,
	 * 1 one page to the right.
	 */
	private class EffectTransformer implements PageTransformer {

		@Override
		public void transformPage(View page, float position) {
			int width = page.getWidth();
			int height = page.getHeight();
			float offset = Math.abs(position);
			// Start from the plain slide, then apply the effect.
			page.setTranslationX(0);
			page.setRotation(0);
			page.setRotationX(0);
			page.setRotationY(0);
			page.setScaleX(1);
			page.setScaleY(1);
			page.setAlpha(1);
			page.setPivotX(width * 0.5f);
			page.setPivotY(height * 0.5f);
			if (position <= -1 || position >= 1) {
				return;
			}
			switch (effect) {
				case Tablet:
					page.setRotationY(-30 * position);
					break;
				case CubeIn:
					page.setPivotX(position > 0 ? 0 : width);
					page.setRotationY(-90 * position);
					break;
				case CubeOut:
					page.setPivotX(position < 0 ? width : 0);
					page.setRotationY(90 * position);
					break;
				case FlipVertical:
					page.setTranslationX(-width * position);
					page.setRotationX(180 * position);
					page.setAlpha(offset < 0.5f ? 1 : 0);
					break;
				case FlipHorizontal:
					page.setTranslationX(-width * position);
					page.setRotationY(180 * position);
					page.setAlpha(offset < 0.5f ? 1 : 0);
					break;
				case Stack:
					// The incoming page stays in place under the outgoing one.
					if (position > 0) {
						page.setTranslationX(-width * position);
					}
					break;
				case ZoomIn:
					page.setScaleX(1 - offset * 0.5f);
					page.setScaleY(1 - offset * 0.5f);
					break;
				case ZoomOut:
					page.setScaleX(1 + offset * 0.5f);
					page.setScaleY(1 + offset * 0.5f);
					page.setAlpha(1 - offset);
					break;
				case RotateUp:
					page.setPivotY(0);
					page.setRotation(-15 * position);
					break;
				case RotateDown:
					page.setPivotY(height);
					page.setRotation(15 * position);
					break;
				case Accordion:
					page.setPivotX(position < 0 ? 0 : width);
					page.setScaleX(1 - offset);
					break;
				default:
					break;
			}
		}
	}
}
