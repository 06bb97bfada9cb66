/*
 * Stand-in for the nl.bravobit android-ffmpeg SDK (the command callback). The app overrides
 * onSuccess and onFailure; FFmpeg.execute calls onStart, then one of them, then onFinish.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

	public void onStart() {
	}

	public void onSuccess(String message) {
	}

	public void onFailure(String message) {
	}

	public void onFinish() {
	}
}
