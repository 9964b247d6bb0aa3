package cvc.iselabtot;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//The camera's surface. Once it has both a camera and a surface it starts the preview at the size
//of the quality, and hands the frames to the PreviewResultFast.
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	Camera mCamera;
	SurfaceHolder mHolder;
	PreviewResultFast mResult;
	int quality;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setPreviewResult(PreviewResultFast result) {
		mResult = result;
	}

	public void setQuality(int q) {
		quality = q;
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		startPreview();
	}

	public void restartCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			startPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null || mHolder == null) return;
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Quality 0 takes the smallest size, 1 the middle one, 2 the largest.
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Collections.sort(sizes, new Comparator<Camera.Size>() {
			public int compare(Camera.Size a, Camera.Size b) {
				return a.width * a.height - b.width * b.height;
			}
		});
		Camera.Size size = sizes.get(quality * (sizes.size() - 1) / 2);
		parameters.setPreviewSize(size.width, size.height);
		mCamera.setParameters(parameters);
		mCamera.setPreviewCallback(mResult);
		mCamera.startPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}
}
