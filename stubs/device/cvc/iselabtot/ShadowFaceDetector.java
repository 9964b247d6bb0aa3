// Device stand-in: the native part of android.media.FaceDetector, a no-op under Robolectric, as a
// Robolectric shadow that really looks at the bitmap. The faces are the large connected regions of
// skin-tone pixels: the midpoint, the eyes distance (a third of the region's width) and the confidence
// (how full the region's box is) come from the region. robolectric.properties registers it.
package cvc.iselabtot;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import android.graphics.Bitmap;
import android.media.FaceDetector;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	private final ArrayList<float[]> found = new ArrayList<float[]>();

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h], stack = new int[w * h];
		boolean[] seen = new boolean[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		found.clear();
		for (int start = 0; start < px.length; start++) {
			if (seen[start] || !skin(px[start])) continue;
			// Flood fill the region, keeping its size and its box.
			int top = 0, area = 0, x0 = w, y0 = h, x1 = 0, y1 = 0;
			stack[top++] = start;
			seen[start] = true;
			while (top > 0) {
				int p = stack[--top], x = p % w, y = p / w;
				area++;
				x0 = Math.min(x0, x);
				y0 = Math.min(y0, y);
				x1 = Math.max(x1, x);
				y1 = Math.max(y1, y);
				for (int q : new int[] { y > 0 ? p - w : -1, y < h - 1 ? p + w : -1, x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1 }) {
					if (q >= 0 && !seen[q] && skin(px[q])) {
						seen[q] = true;
						stack[top++] = q;
					}
				}
			}
			if (area * 200 < w * h) continue;
			float eyes = (x1 - x0 + 1) / 3f;
			found.add(new float[] { (x0 + x1 + 1) / 2f, (y0 + y1 + 1) / 2f - eyes / 2, eyes,
					area / (float) ((x1 - x0 + 1) * (y1 - y0 + 1)) });
		}
		return found.size();
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		float[] f = found.get(i);
		ReflectionHelpers.setField(face, "mMidPointX", f[0]);
		ReflectionHelpers.setField(face, "mMidPointY", f[1]);
		ReflectionHelpers.setField(face, "mEyesDist", f[2]);
		ReflectionHelpers.setField(face, "mConfidence", f[3]);
	}

	private static boolean skin(int c) {
		int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
		return r > 95 && g > 40 && b > 20 && r - g > 15 && r > b && r - Math.min(g, b) > 15;
	}
}
