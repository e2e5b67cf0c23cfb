// Stand-in for the device's camera hardware (a Robolectric shadow): the picture it takes is a
// real JPEG of the configured picture size, as a camera would hand it over.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera of the hosted device. Only takePicture differs from Robolectric's camera: it passes
 * a JPEG (one plain colour) to the jpeg callback.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(120, 160, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// Shutter and raw are ignored and jpeg runs at once; Android's Camera calls all three
		// later through its looper.
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
