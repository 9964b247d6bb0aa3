/*
 * Holds one detected face: its centre, scale, rotation, confidence, corner points and bitmaps. A
 * countdown and a decaying confidence age the face each frame. Position and scale are compared
 * against another detection to decide whether both are the same face across frames.
 */
package cvc.iselabtot;

import android.graphics.Bitmap;
import android.graphics.RectF;

//This class store the positions and properties of a face.
//Use to detect the same face in different frames.
public class MyFace {

	float xPosition, yPosition, rotation, scale, confidence;
	float pts[];
	int nFramesPresent;
	Points rect;
	Bitmap bmp;
	RectF rectf;
	Bitmap bmpNormalized;
		
	public MyFace(float x, float y, float s, float r, float c) {
		xPosition = x;
		yPosition = y;
		rotation = r;
		scale = s;
		confidence = c;		
		// Countdown of frames left; updateFrames lowers it by one per call.
		nFramesPresent = 20;
		// Room for 16 floats, which is eight x,y points; set4points fills it.
		pts=new float[16];
	}
	
	public void setBitmap(Bitmap b) {
		bmp=b;
	}
	
	public void setRectf(float ix, float iy,float ex, float ey) {
		// Maps a box to corners (ix,iy), (ex,iy), (ex,ey), (ix,ey), going round the box in order.
		set4points(ix,ex,ex,ix,iy,iy,ey,ey);
	}
	
	public class Points {
		float x1,x2,x3,x4,y1,y2,y3,y4;
		public Points(float xx1, float xx2, float xx3, float xx4,float yy1, float yy2, float yy3, float yy4) {
			x1=xx1;	x2=xx2;	x3=xx3;	x4=xx4;
			y1=yy1;	y2=yy2;	y3=yy3; y4=yy4;
		}
	}
    
	public void set4points(float x1, float x2, float x3, float x4, float y1, float y2, float y3, float y4) {
		
		// Entries 0 to 7 hold corners 1 to 4, and entries 8 to 15 repeat them as 4, 1, 2, 3, so
		// taking the eight points in pairs gives 1-2, 3-4, 4-1, 2-3, the four edges.
		pts[0] = x1;		pts[1] = y1;		
		pts[2] = x2;		pts[3] = y2;
		pts[4] = x3;		pts[5] = y3;
		pts[6] = x4;		pts[7] = y4;
		pts[8] = x4;		pts[9] = y4;
		pts[10]= x1;		pts[11]= y1;
		pts[12]= x2;		pts[13]= y2;
		pts[14]= x3;		pts[15]= y3;
	}

	public void updateFrames() {
		nFramesPresent--;
		// Confidence drops 5% per call; after 20 calls it is about 0.36 of its starting value.
		confidence = (float) (confidence * 0.95);
	}
	
	
	/**
	 * True only when the two faces are close enough and this one has strictly higher confidence;
	 * equal confidence gives false.
	 */
	public boolean compare(MyFace obj) {
		boolean positionTest = comparePosition(obj);

		if (positionTest) {

			if (confidence > obj.confidence) {				
				return true;
			} else {				
				return false;
			}

		} else {
			return false;
		}

	}

	public boolean comparePosition(MyFace obj) {

		float d_x = Math.abs(xPosition - obj.xPosition);
		float d_y = Math.abs(yPosition - obj.yPosition);
		float maxPositionDifference;
		float scaleDiff;
		// scaleDiff is always at least 1; for scales 2 and 1 it is 2, so the limit becomes 100. A
		// zero scale gives an infinite ratio, which accepts any distance, and both zero gives NaN,
		// which rejects every pair.
		if (scale>obj.scale) {
			scaleDiff = scale/obj.scale;
		}
		else {
			scaleDiff = obj.scale/scale;
		}

		maxPositionDifference = 50*scaleDiff;

		// Both axis distances must be strictly under the limit.
		if (d_x < maxPositionDifference && d_y < maxPositionDifference) {
			return true;
		} else {
			return false;
		}
	}

}
