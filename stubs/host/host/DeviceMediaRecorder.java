// Stand-in for the device's video encoder (a Robolectric shadow): stopping a recording leaves a
// video file at the output path, as a recorder would.
package host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The recorder of the hosted device: on stop it writes the recorded bytes (random data standing
 * for the encoded video) to the file the app chose.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

	private static final int VIDEO_BYTES = 64 * 1024;

	private int orientationHint;

	@Implementation
	protected void setOrientationHint(int degrees) {
		// Stores any angle; MediaRecorder throws IllegalArgumentException for angles other than 0,
		// 90, 180 and 270.
		orientationHint = degrees;
	}

	/** The rotation that the recorder writes into the video for players to apply. */
	public int getOrientationHint() {
		return orientationHint;
	}

	@Implementation
	protected void stop() {
		super.stop();
		byte[] video = new byte[VIDEO_BYTES];
		new Random().nextBytes(video);
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write(video);
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
