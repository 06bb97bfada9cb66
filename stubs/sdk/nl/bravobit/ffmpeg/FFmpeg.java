/*
 * Stand-in for the nl.bravobit android-ffmpeg SDK (FFmpeg), which no registry serves.
 * It does no transcoding: execute() copies the input named after "-i" to the output path
 * (the last argument), so the file the caller expects exists. It calls the handler back on
 * the calling thread before it returns: onStart, then onSuccess or onFailure, then onFinish.
 * NewCompressTask polls a flag set by those callbacks on that same thread, so it always ends.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FFmpeg {

	private static FFmpeg instance;

	private FFmpeg() {
	}

	public static synchronized FFmpeg getInstance(Context context) {
		if (instance == null) {
			instance = new FFmpeg();
		}
		return instance;
	}

	/** The copy that stands in for the binary runs on every device. */
	public boolean isSupported() {
		return true;
	}

	/**
	 * Copies the "-i" input to the last argument; a missing input or a failed copy is a failure.
	 */
	public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
		handler.onStart();
		String input = null;
		for (int i = 0; i < cmd.length - 1; i++) {
			if ("-i".equals(cmd[i])) {
				input = cmd[i + 1];
			}
		}
		String output = cmd.length > 0 ? cmd[cmd.length - 1] : null;
		if (input == null || output == null || input.equals(output) || !new File(input).isFile()) {
			handler.onFailure("no input file: " + input);
		} else {
			try {
				copy(new File(input), new File(output));
				handler.onSuccess(output);
			} catch (IOException e) {
				handler.onFailure(e.toString());
			}
		}
		handler.onFinish();
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[64 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
