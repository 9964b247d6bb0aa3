// Device stand-in: plays the phone for FaceSwap under Robolectric. It adds an orientation sensor,
// launches FaceSwap in landscape, creates the camera's surface, shows the camera the picture given as
// -Dphoto (scaled to the preview size, as NV21 frames) and does the user's steps given as -Dsteps.
// After each step it prints what a user would see and writes a screenshot to target/screens/.
// Its static members feed the tests the same way.
package cvc.iselabtot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FaceMeDevice {

	static ActivityController<FaceSwap> launch() {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		ActivityController<FaceSwap> controller = Robolectric.buildActivity(FaceSwap.class).setup();
		surface(controller.get(), true);
		return controller;
	}

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	// What the phone does when the window's surface comes and goes.
	static void surface(FaceSwap activity, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.mPreview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
	}

	// N frames of the picture, 100 ms apart, while the camera previews.
	static void frames(FaceSwap activity, Bitmap picture, int n) {
		// A real camera calls the preview callback by itself for each frame while it previews.
		// Here a frame reaches the callback only from this loop, and only up to n of them. Each
		// frame is the same picture, scaled to the current preview size. The loop stops early once
		// the camera is released or stops previewing.
		for (int i = 0; i < n && activity.mCamera != null && shadowOf(activity.mCamera).isPreviewing(); i++) {
			Camera.Size size = activity.mCamera.getParameters().getPreviewSize();
			shadowOf(activity.mCamera).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)));
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static byte[] nv21(Bitmap picture) {
		int w = picture.getWidth(), h = picture.getHeight();
		int[] px = new int[w * h];
		picture.getPixels(px, 0, w, 0, 0, w, h);
		byte[] data = new byte[w * h * 3 / 2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = px[j * w + i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
				data[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((j & 1) == 0 && (i & 1) == 0) {
					data[w * h + j / 2 * w + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					data[w * h + j / 2 * w + i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return data;
	}

	static void tilt(FaceSwap activity, float pitch) {
		// A real orientation sensor keeps reporting azimuth, pitch and roll as the phone moves.
		// Here a single event reaches the listeners, and only on a tilt step, carrying the given
		// pitch with azimuth and roll set to zero.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(activity.sensor).setValues(new float[] { 0, pitch, 0 }).build());
	}

	@Test
	public void run() throws Exception {
		Bitmap photo = BitmapFactory.decodeFile(System.getProperty("photo"));
		ActivityController<FaceSwap> controller = launch();
		FaceSwap activity = controller.get();
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		int shown = 0, k = 0;
		File screens = new File("target/screens");
		screens.mkdirs();
		for (File old : screens.listFiles()) old.delete();
		for (String step : ("start," + System.getProperty("steps", "wait")).split(",")) {
			String[] words = step.trim().split(" ");
			int n = words.length > 1 ? Integer.parseInt(words[1]) : 0;
			switch (words[0]) {
			case "wait": shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3)); break;
			case "frames": frames(activity, photo, n); break;
			case "face": activity.findViewById(R.id.buttonChangeFace).performClick(); break;
			case "take": activity.findViewById(R.id.buttonTakePicture).performClick(); frames(activity, photo, 1); break;
			case "save": activity.findViewById(R.id.buttonSavePicture).performClick(); break;
			case "cancel": activity.findViewById(R.id.buttonCancelPicture).performClick(); break;
			case "gallery": activity.findViewById(R.id.buttonGallery).performClick(); break;
			case "settings": activity.findViewById(R.id.Settings).performClick(); break;
			case "menu": shadowOf(activity).clickMenuItem(n); break;
			case "pick": shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n); break;
			case "touch": activity.mResultFast.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); break;
			case "tilt": tilt(activity, n); break;
			case "pause": controller.pause(); surface(activity, false); break;
			case "resume": controller.resume(); surface(activity, true); break;
			}
			shadowOf(getMainLooper()).idle();

			System.out.println("== " + step);
			View main = activity.findViewById(R.id.linearLayout1), save = activity.findViewById(R.id.saveLayout1);
			System.out.println("screen: " + (save.isShown() ? "save" : main.isShown() ? "main" : "splash")
					+ ", FPS text: " + ((TextView) activity.findViewById(R.id.textViewFPS)).getText());
			for (; shown < toasts.size(); shown++) {
				System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(shown)), "text"));
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + Arrays.toString(shadowOf(dialog).getItems()));
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) System.out.println("started: " + started + " " + started.getData());
			System.out.println("/sdcard/FaceMe/: " + Arrays.toString(new File("/sdcard/FaceMe/").list()));
			Camera camera = activity.mCamera;
			System.out.println("camera: " + (camera == null ? "released" : shadowOf(camera).isPreviewing() ? "previewing "
					+ camera.getParameters().getPreviewSize().width + "x" + camera.getParameters().getPreviewSize().height : "not previewing")
					+ (camera != null && shadowOf(camera).hasRequestedAutoFocus() ? ", asked to focus" : ""));

			View window = activity.getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(screen));
			FileOutputStream out = new FileOutputStream(String.format("target/screens/%02d-%s.png", k++, step.trim().replace(' ', '-')));
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}
}
