/*
 * Stand-in for the AndRatingBar library's star rating view (the library is served by no registry
 * here). The app inflates it from a layout (customform_plugin_appraise) and uses only what every
 * RatingBar has: setIsIndicator, setProgress/getProgress and setOnRatingBarChangeListener, so the
 * stand-in is a plain android.widget.RatingBar with the library's constructors.
 */
package per.wsj.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class AndRatingBar extends RatingBar {

	public AndRatingBar(Context context) {
		super(context);
	}

	public AndRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AndRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
