/*
 * Drives the whole FaceSwap activity under Robolectric in landscape: each test launches it through
 * FaceMeDevice, which adds the orientation sensor, starts the activity and creates the preview
 * surface, then feeds it made-up pictures as camera frames and checks result pixels, toasts, saved
 * files, started intents and the camera. The folder /sdcard/FaceMe/ is shared state: it is emptied
 * before each test, and blockFolder puts a plain file in its place to make saving and the gallery
 * fail, which those tests undo by deleting it.
 */
package cvc.iselabtot;

import static android.os.Looper.getMainLooper;
import static cvc.iselabtot.FaceMeDevice.frames;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FaceSwapTest {
	static final int LIGHT = 0xffe6b496, DARK = 0xffbe785a;
	static final File FOLDER = new File("/sdcard/FaceMe/");
	ActivityController<FaceSwap> controller;
	FaceSwap activity;

	@Before
	public void launch() {
		// delete first removes a plain file left by blockFolder (a folder still holding files is
		// not deleted), so mkdirs can make the folder before the loop empties it.
		FOLDER.delete();
		FOLDER.mkdirs();
		for (File f : FOLDER.listFiles()) f.delete();
		controller = FaceMeDevice.launch();
		activity = controller.get();
	}

	// A plain blue picture with a face of each skin tone, side by side.
	static Bitmap picture(int... tones) {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(0xff2846a0);
		Paint paint = new Paint();
		for (int i = 0; i < tones.length; i++) {
			paint.setColor(tones[i]);
			// Ovals 80 wide and 120 tall centred on x = 320(i + 1)/(n + 1): one face sits at 160,
			// two at about 107 and 213, the columns the tests read.
			float x = 320f * (i + 1) / (tones.length + 1);
			canvas.drawOval(new RectF(x - 40, 60, x + 40, 180), paint);
		}
		return b;
	}

	static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Compares blue, green and red within 12 each and skips alpha, since the NV21 round
			// trip and JPEG both round colours.
			assertEquals(expected >> shift & 255, actual >> shift & 255, 12);
		}
	}

	// A plain file where the folder belongs: the folder can't be made.
	static void blockFolder() throws Exception {
		for (File f : FOLDER.listFiles()) f.delete();
		FOLDER.delete();
		new FileOutputStream(FOLDER).close();
	}

	int resultAt(int x) {
		// Row 120 runs through the ovals' centres (y from 60 to 180) at the default 320x240
		// preview.
		return activity.mResultFast.result.getPixel(x, 120);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void splashThenMainScreen() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayout1).getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertTrue(activity.findViewById(R.id.linearLayout1).isShown());
		assertTrue(activity.mResultFast.isShown());
		// One child in this layout, which pauseStopsAndResumeStartsAgain reads as the ad view.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.relativeLayout1)).getChildCount());
	}

	@Test
	public void oneFaceIsCoveredAndTwoAreShuffled() {
		frames(activity, picture(LIGHT), 2);
		// Two frames 100 ms apart give (2 - 1) * 1000 / 100 = 10.0.
		assertEquals(Color.WHITE, resultAt(160));
		assertEquals("FPS: 10.0", ((TextView) activity.findViewById(R.id.textViewFPS)).getText().toString());

		// Twenty frames outlast any face of the earlier picture that is no longer found (see
		// faceGoneIsDroppedAfterTwentyFrames), leaving just the two new ones.
		frames(activity, picture(LIGHT, DARK), 20);
		assertEquals(2, activity.mResultFast.faces.size());
		// With two faces each is drawn into the other's box, so the dark tone shows where the
		// light face was and the other way round.
		assertNear(DARK, resultAt(107));
		assertNear(LIGHT, resultAt(213));
	}

	@Test
	public void faceGoneIsDroppedAfterTwentyFrames() {
		frames(activity, picture(LIGHT), 1);
		// After nineteen empty frames the face is still tracked and its box still painted; the
		// twentieth removes it and the blue shows.
		frames(activity, picture(), 19);
		assertEquals(Color.WHITE, resultAt(160));
		frames(activity, picture(), 1);
		assertNear(0xff2846a0, resultAt(160));
	}

	@Test
	public void changeFaceTakesTheNextFace() {
		// One click moves to the next face in the list.
		click(R.id.buttonChangeFace);
		assertEquals("New Face", ShadowToast.getTextOfLatestToast());
		frames(activity, picture(LIGHT), 1);
		assertEquals(Color.RED, resultAt(160));
	}

	@Test
	public void takeSaveAndCancel() throws Exception {
		frames(activity, picture(LIGHT), 1);
		// The click only raises a flag; the next frame takes the picture and the handler then
		// shows the save screen.
		click(R.id.buttonTakePicture);
		frames(activity, picture(LIGHT), 1);
		assertTrue(activity.findViewById(R.id.saveLayout1).isShown());
		// The save screen shows the very bitmap taken, not a copy.
		assertSame(activity.mResultFast.getImageBitmap(),
				((BitmapDrawable) ((ImageView) activity.findViewById(R.id.saveLayoutPic)).getDrawable()).getBitmap());
		click(R.id.buttonCancelPicture);
		assertTrue(activity.findViewById(R.id.linearLayout1).isShown());
		assertEquals(0, FOLDER.list().length);

		click(R.id.buttonTakePicture);
		frames(activity, picture(LIGHT), 1);
		click(R.id.buttonSavePicture);
		assertEquals("Picture saved to SDCARD/FaceMe/", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.saveLayout1).isShown());
		assertTrue(activity.findViewById(R.id.linearLayout1).isShown());
		File[] saved = FOLDER.listFiles();
		assertTrue(saved.length == 1 && saved[0].getName().endsWith(".jpg"));
		// JPEG is lossy, hence assertNear.
		assertNear(Color.WHITE, BitmapFactory.decodeFile(saved[0].getPath()).getPixel(160, 120));

		// With the folder blocked, writing the file fails and the save reports it.
		blockFolder();
		click(R.id.buttonTakePicture);
		frames(activity, picture(LIGHT), 1);
		click(R.id.buttonSavePicture);
		assertEquals("Picture could not be saved.", ShadowToast.getTextOfLatestToast());
		FOLDER.delete();
	}

	@Test
	public void galleryOpensTheFirstPicture() throws Exception {
		// A blocked folder makes the gallery report no pictures as well.
		blockFolder();
		click(R.id.buttonGallery);
		assertEquals("Still no pictures has been taken.", ShadowToast.getTextOfLatestToast());
		FOLDER.delete();

		// With an empty folder the gallery asks the media scanner for the folder, finds no
		// picture, starts nothing and keeps the camera.
		click(R.id.buttonGallery);
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file:///sdcard/FaceMe", scan.getDataString());
		assertEquals("Still no pictures has been taken.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotNull(activity.mCamera);

		click(R.id.buttonTakePicture);
		frames(activity, picture(LIGHT), 1);
		click(R.id.buttonSavePicture);
		click(R.id.buttonGallery);
		// With one saved picture it opens that file for viewing and releases the camera.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals("file:///sdcard/FaceMe/" + FOLDER.list()[0], intent.getDataString());
		assertNull(activity.mCamera);
	}

	@Test
	public void settingsMenu() {
		click(R.id.Settings);
		assertEquals(4, shadowOf(activity).getOptionsMenu().size());
		shadowOf(activity).clickMenuItem(0);
		assertEquals("Still not available..", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(11, ShadowToast.shownToastCount());
		shadowOf(activity).clickMenuItem(3);
		assertEquals("Example Lab, Barcelona, 2011", ShadowToast.getTextOfLatestToast());

		frames(activity, picture(LIGHT), 1);
		Camera.Size before = activity.mCamera.getParameters().getPreviewSize();
		// Item 1 opens the quality list and choice 2 picks the largest supported size, as Preview
		// takes index quality * (n - 1) / 2 of the sizes sorted by area.
		shadowOf(activity).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Max Quality Selected.. ", ShadowToast.getTextOfLatestToast());
		assertEquals(320, before.width);
		assertEquals(640, activity.mCamera.getParameters().getPreviewSize().width);
		assertEquals(2, activity.mResultFast.quality);
		// A new quality restarts the preview at the new size.
		assertTrue(shadowOf(activity.mCamera).isPreviewing());
		frames(activity, picture(LIGHT), 1);
		assertEquals(Color.WHITE, activity.mResultFast.result.getPixel(320, 240));
	}

	@Test
	public void qualityIsKeptAcrossARestart() {
		shadowOf(activity).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A full restart, so the quality can only come back from the activity's preferences.
		controller.pause().stop().destroy();
		activity = FaceMeDevice.launch().get();
		assertEquals(1, activity.quality);
		assertEquals(1, activity.mResultFast.quality);
		assertTrue(activity.getPreferences(0).getBoolean("myFirstTime", false));
	}

	@Test
	public void touchAsksToFocus() {
		activity.mResultFast.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(shadowOf(activity.mCamera).hasRequestedAutoFocus());
	}

	@Test
	public void pitchSetsTheOrientation() {
		// A pitch of -90 gives orientation 1; the face is still found in the turned search and
		// drawn turned back by -90 degrees.
		FaceMeDevice.tilt(activity, -90);
		assertEquals(1, activity.mResultFast.orientation);
		frames(activity, picture(LIGHT), 1);
		assertEquals(Color.WHITE, resultAt(160));
		assertEquals(-90, activity.mResultFast.faces.get(0).rotation, 0);
		FaceMeDevice.tilt(activity, 170);
		assertEquals(0, activity.mResultFast.orientation);
		FaceMeDevice.tilt(activity, 60);
		assertEquals(-1, activity.mResultFast.orientation);
	}

	@Test
	public void pauseStopsAndResumeStartsAgain() {
		Object adView = ((ViewGroup) activity.findViewById(R.id.relativeLayout1)).getChildAt(0);
		// Pause with the surface gone must release the camera, drop the sensor listener and clear
		// the ad view's request; resume with a new surface brings all three back.
		controller.pause();
		FaceMeDevice.surface(activity, false);
		assertNull(activity.mCamera);
		assertFalse(shadowOf(FaceMeDevice.sensors()).hasListener(activity));
		assertNull(ReflectionHelpers.getField(adView, "request"));
		controller.resume();
		FaceMeDevice.surface(activity, true);
		assertTrue(shadowOf(activity.mCamera).isPreviewing());
		assertTrue(shadowOf(FaceMeDevice.sensors()).hasListener(activity));
		assertNotNull(ReflectionHelpers.getField(adView, "request"));
	}

	@Test
	public void failedAdRequestIsSentAgain() {
		final StringBuilder calls = new StringBuilder();
		// The fake Ad records calls, and "load" counts only a non-null request, so the string
		// shows stopLoading ran before a fresh loadAd.
		activity.onFailedToReceiveAd(new Ad() {
			public void loadAd(AdRequest request) {
				calls.append(request != null ? "load" : "");
			}

			public void stopLoading() {
				calls.append("stop,");
			}
		}, AdRequest.ErrorCode.NO_FILL);
		assertEquals("stop,load", calls.toString());
	}

	@Test
	public void takePictureIsRegistered() throws Exception {
		// The manifest must declare TakePicture and keep FaceSwap as the launcher.
		assertNotNull(activity.getPackageManager().getActivityInfo(new ComponentName(activity, TakePicture.class), 0));
		assertEquals(FaceSwap.class.getName(),
				activity.getPackageManager().getLaunchIntentForPackage("cvc.iselabtot").getComponent().getClassName());
	}
}
