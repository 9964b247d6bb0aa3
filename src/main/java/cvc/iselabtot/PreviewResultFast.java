/*
 * Turns each NV21 preview frame into a bitmap, searches a shrunk and turned copy of it for faces,
 * and paints the swapped faces onto the frame, which onDraw then stretches over the view.
 * findFaces keeps the faces list across frames: it ages every tracked face, lets each new sighting
 * replace or join them, and drops those whose count has run out. setCamera must come before the
 * first frame, the handler must be set before a picture is taken, and a lone face needs a face
 * loaded by changeFace.
 */
package cvc.iselabtot;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

//Shows the camera's frames with the faces swapped: one face is covered by the chosen predefined
//face, two or more are shuffled among themselves.
public class PreviewResultFast extends View implements Camera.PreviewCallback {

	private static final int[] FACES = { R.drawable.astronauta, R.drawable.bufon, R.drawable.carbosmall,
			R.drawable.chacha, R.drawable.dark, R.drawable.earl, R.drawable.einsteinulls, R.drawable.fcb,
			R.drawable.glasses, R.drawable.monalisaface, R.drawable.mrbean };
	private static final int MAXFACES = 5;
	private static final int SAVEIMAGE = 1;

	Camera mCamera;
	TextView tvToUpdate;
	Handler handler;
	int quality, orientation, faceIndex = -1, frames;
	long startTime;
	Bitmap face, result, imageBitmap, small;
	FaceDetector detector;
	boolean takePicture;
	ArrayList<MyFace> faces = new ArrayList<MyFace>();

	public PreviewResultFast(Context context) {
		super(context);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		frames = 0;
	}

	public void setTvToUpdate(TextView tv) {
		tvToUpdate = tv;
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	// A new quality changes the frame's size, so the faces tracked in the old frames are let go.
	public void setQuality(int q) {
		quality = q;
		faces.clear();
	}

	public void setOrientation(int o) {
		orientation = o;
	}

	public void changeFace() {
		faceIndex = (faceIndex + 1) % FACES.length;
		face = BitmapFactory.decodeResource(getResources(), FACES[faceIndex]);
	}

	public void takeAPicture() {
		takePicture = true;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public boolean saveFrame() {
		try {
			// A missing or blocked folder makes the stream constructor throw, and false comes
			// back.
			FileOutputStream out = new FileOutputStream("/sdcard/FaceMe/FaceMe" + System.currentTimeMillis() + ".jpg");
			boolean saved = imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return saved;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		Bitmap frame = decodeNV21(data, size.width, size.height);
		findFaces(frame);

		Canvas canvas = new Canvas(frame);
		int n = faces.size();
		if (n == 1) {
			MyFace f = faces.get(0);
			RectF box = box(f);
			canvas.save();
			canvas.rotate(f.rotation, box.centerX(), box.centerY());
			canvas.drawBitmap(face, null, box, null);
			canvas.restore();
		} else if (n > 1) {
			// Every face is cut out before any is drawn over, then each goes into the next one's box.
			for (MyFace f : faces) {
				Rect r = new Rect();
				box(f).roundOut(r);
				// The box reaches 1.5 eye distances past the centre, so near an edge it crosses
				// the frame; intersect clips it to the frame before the copy.
				r.intersect(0, 0, size.width, size.height);
				f.setBitmap(Bitmap.createBitmap(frame, r.left, r.top, r.width(), r.height()));
			}
			for (int i = 0; i < n; i++) {
				// With faces A, B and C, A goes into B's box, B into C's and C into A's; two faces
				// simply trade places.
				canvas.drawBitmap(faces.get(i).bmp, null, box(faces.get((i + 1) % n)), null);
			}
		}
		result = frame;

		if (takePicture) {
			takePicture = false;
			// decodeNV21 makes a new bitmap every frame, so imageBitmap keeps this one while
			// result moves on to later frames.
			imageBitmap = result;
			Message msg = new Message();
			msg.what = SAVEIMAGE;
			handler.sendMessage(msg);
		}

		long now = SystemClock.uptimeMillis();
		// With frames 100 ms apart the first only stamps the start and the second shows (2 - 1) *
		// 1000 / 100 = 10.0; now > startTime keeps the divisor above zero.
		if (frames++ == 0) startTime = now;
		else if (now > startTime) tvToUpdate.setText(String.format("FPS: %.1f", (frames - 1) * 1000f / (now - startTime)));
		invalidate();
	}

	private RectF box(MyFace f) {
		return new RectF(f.pts[0], f.pts[1], f.pts[4], f.pts[5]);
	}

	// Searches the frame, scaled down by 4, 2 or 1 for quality 0, 1 or 2 and turned by the
	// orientation, and tracks the faces found from frame to frame.
	private void findFaces(Bitmap frame) {
		float scale = 4 >> quality;
		Matrix m = new Matrix();
		m.setRotate(orientation * 90);
		m.preScale(1 / scale, 1 / scale);
		RectF r = new RectF(0, 0, frame.getWidth(), frame.getHeight());
		m.mapRect(r);
		// Example: a 320x240 frame at quality 0 and orientation 1 shrinks to 80x60, turns to span
		// x from -60 to 0, and shifts by 60 into a 60x80 bitmap.
		m.postTranslate(-r.left, -r.top);
		// FaceDetector wants an RGB_565 bitmap of even width, of the size it was made for.
		int w = Math.round(r.width()) & ~1, h = Math.round(r.height());
		// The detector is built for one size, so it and the small bitmap are remade only when the
		// size changes, such as after a new quality.
		if (small == null || small.getWidth() != w || small.getHeight() != h) {
			small = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			detector = new FaceDetector(w, h, MAXFACES);
		}
		new Canvas(small).drawBitmap(frame, m, null);
		FaceDetector.Face[] found = new FaceDetector.Face[MAXFACES];
		int n = detector.findFaces(small, found);
		Matrix back = new Matrix();
		m.invert(back);

		for (MyFace f : faces) f.updateFrames();
		for (int i = 0; i < n; i++) {
			// The face's centre lies half an eyes distance below the eyes' midpoint.
			PointF mid = new PointF();
			found[i].getMidPoint(mid);
			float[] p = { mid.x, mid.y + found[i].eyesDistance() / 2 };
			back.mapPoints(p);
			// s is the eye distance in frame pixels: 10 px in the small bitmap at quality 0 gives
			// 40, and so a 120 px box.
			float s = found[i].eyesDistance() * scale;
			MyFace f = new MyFace(p[0], p[1], s, -orientation * 90, found[i].confidence());
			f.setRectf(p[0] - 1.5f * s, p[1] - 1.5f * s, p[0] + 1.5f * s, p[1] + 1.5f * s);
			boolean known = false;
			for (int j = 0; j < faces.size() && !known; j++) {
				known = f.comparePosition(faces.get(j));
				// The first tracked face near enough claims the sighting, which replaces it only
				// with higher confidence and is otherwise dropped; since updateFrames fades
				// confidence, an equal raw score such as 0.8 beats a faded 0.76.
				if (known && f.compare(faces.get(j))) faces.set(j, f);
			}
			if (!known) faces.add(f);
		}
		for (int j = faces.size() - 1; j >= 0; j--) {
			if (faces.get(j).nFramesPresent <= 0) faces.remove(j);
		}
	}

	private static Bitmap decodeNV21(byte[] data, int w, int h) {
		int[] argb = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int y = 1192 * Math.max((data[j * w + i] & 0xff) - 16, 0);
				// The VU plane starts at w*h and each 2x2 block shares the pair at its even
				// column, V first; with w = 4, pixel (3, 1) reads bytes 16 + 0 + 2 = 18 and 19.
				int k = w * h + (j >> 1) * w + (i & ~1);
				int v = (data[k] & 0xff) - 128, u = (data[k + 1] & 0xff) - 128;
				argb[j * w + i] = 0xff000000 | clamp(y + 1634 * v) << 16 | clamp(y - 833 * v - 400 * u) << 8 | clamp(y + 2066 * u);
			}
		}
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(argb, 0, w, 0, 0, w, h);
		return b;
	}

	private static int clamp(int c) {
		// Values carry 10 fraction bits: 262143 >> 10 = 255, so every channel ends in 0..255.
		return Math.max(0, Math.min(262143, c)) >> 10;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (result != null) canvas.drawBitmap(result, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
