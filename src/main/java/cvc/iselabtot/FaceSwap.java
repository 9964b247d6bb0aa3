/*
 * Full-screen landscape camera activity that shows a splash image for three seconds, then a live
 * preview whose frames are handed to a result view for face swapping, with buttons to take, save
 * or cancel a picture, change the face, open the gallery or open the menu. The handler
 * splashHandler drives all screen switches: it hides the splash, shows the main layout, and swaps
 * between the main and save layouts. The camera is opened in onResume and released in onPause, so
 * it is held only while the activity is in front. The chosen quality is stored in private
 * preferences and pushed to both views on start and on change. The orientation sensor's pitch is
 * turned into a -1, 0 or 1 orientation for the result view.
 */
package cvc.iselabtot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;

public class FaceSwap extends Activity implements AdListener, SensorEventListener{
	
	
	Camera mCamera;
	PreviewResultFast mResultFast;
	protected LinearLayout main;
	/**
	 * Quality level 0, 1 or 2, the index picked in the quality dialog; it defaults to 0 when
	 * nothing is stored.
	 */
	protected int quality;
	protected Sensor sensor;
	protected SensorManager sensorManager;
	/**
	 * Read from and written back to preferences.
	 */
	protected boolean firstTime = true;
	
	
	Preview mPreview;
	private ImageView splash;	
	private LinearLayout saveLayout;
	private ImageView saveLayoutPic;
	private AdView adView;
	/**
	 * Delay in milliseconds before STOPSPLASH is delivered.
	 */
	private static final long SPLASHTIME = 3000;
	/**
	 * Message codes for splashHandler; SAVEIMAGE is never sent from this class and can only come
	 * from mResultFast, which is given the handler below.
	 */
	private static final int STOPSPLASH = 0;
	private static final int SAVEIMAGE = 1;
	private static final int CONFIRMSAVEIMAGE = 2;
	private static final int CANCELSAVEIMAGE = 3;
	private static final int STARTMAIN = 4;
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	           
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        
	        //Set landscape mode
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	        setContentView(R.layout.main);
	        
	        
	        
	        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	        enableSensor();
	        
	        
	        main = (LinearLayout) findViewById(R.id.linearLayout1);
	        // Both layouts start hidden; STARTMAIN shows main once the splash is gone.
	        main.setVisibility(View.GONE);
	        saveLayout = (LinearLayout) findViewById(R.id.saveLayout1);
	        saveLayout.setVisibility(View.GONE);
	        saveLayoutPic = (ImageView) findViewById(R.id.saveLayoutPic);
	        
	        Button buttonSave = (Button) findViewById(R.id.buttonSavePicture);
	        buttonSave.setOnClickListener(new Button.OnClickListener() {
	        	public void onClick(View v) {
	        		Message msg = new Message();
	        		msg.what = CONFIRMSAVEIMAGE;
	        		splashHandler.sendMessage(msg);
	        	}
	        });
	        Button buttonCancelSave = (Button) findViewById(R.id.buttonCancelPicture);
	        buttonCancelSave.setOnClickListener(new Button.OnClickListener() {
	        	public void onClick(View v) {
	        		Message msg = new Message();
	        		msg.what = CANCELSAVEIMAGE;
	        		splashHandler.sendMessage(msg);
	        	}
	        });
	        
	        
	        
	        splash = (ImageView) findViewById(R.id.splashscreen);
	    	splash.setVisibility(View.VISIBLE);
	    	Message msg = new Message();
	    	msg.what = STOPSPLASH;
	    	// After 3000 ms, STOPSPLASH hides the splash and chains a STARTMAIN message.
	    	splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	        
	    	
	    	        
	    	
	    	// Create the adView
	        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	        adView.setAdListener(this);
	        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout1);
	        layout.addView(adView);
	        // Initiate a generic request to load it with an ad
	        AdRequest request = new AdRequest();
	        adView.loadAd(request);	        
			
	                    
	        
	        File folder = new File("/sdcard/FaceMe/");
	        // mkdirs creates the picture folder if it is missing and does nothing if it exists.
	        folder.mkdirs();
	        
	        
	        // Create the preview views and add them to their frames.
	        mCamera = null;
	        mResultFast = new PreviewResultFast(this);	        
	        FrameLayout result = (FrameLayout) findViewById(R.id.Result);
	        result.addView(mResultFast);	
	        // Update FPS	        
	        TextView tv = (TextView) findViewById(R.id.textViewFPS);
	        mResultFast.setTvToUpdate(tv);
	        // Set Handler
	        mResultFast.setHandler(splashHandler);
	        
	        
	        mPreview = new Preview(this);
	        // The preview is linked to the result view so camera frames can reach it.
	        mPreview.setPreviewResult(mResultFast);
	        FrameLayout preview = (FrameLayout) findViewById(R.id.Preview);
	        preview.addView(mPreview);
	        
	        
	        
	        
	        Button button = (Button) findViewById(R.id.buttonTakePicture);
	        
	        // Returning false leaves the touch unconsumed, so the result view still gets it after
	        // autofocus is requested.
	        mResultFast.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					mCamera.autoFocus(null);
					return false;
				}
		    	
		    });
	        
	        button.setOnClickListener(new Button.OnClickListener() {
	        	
	        	public void onClick(View v) {
	        		mResultFast.takeAPicture();
	        	}
	        });
	        
	        Button buttonFace = (Button) findViewById(R.id.buttonChangeFace);
	        
	        buttonFace.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					mResultFast.changeFace();
					Toast.makeText(getApplicationContext(), "New Face", Toast.LENGTH_SHORT).show();									
				}
			});
	        
	        
	        	        
	        mResultFast.changeFace();
	        
	        // Get quality
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        // Saved values are read here, with quality 0 and firstTime true on a first run, and
	        // applied to both views before the camera is opened in onResume.
	        quality = settings.getInt("myQuality", 0);
	        firstTime = settings.getBoolean("myFirstTime", true);
	        mResultFast.setQuality(quality);
    		mPreview.setQuality(quality);
    		
    		       
	        Button buttonMenu = (Button) findViewById(R.id.Settings);
	        buttonMenu.setOnClickListener(new Button.OnClickListener() {
	        	public void onClick(View v) {
	        		openOptionsMenu();
	        	}
	        });
	               
	        
	        
	        Button buttonGallery = (Button) findViewById(R.id.buttonGallery);
	        buttonGallery.setOnClickListener(new Button.OnClickListener() {
	        	public void onClick(View v) {
	        		File folder = new File("/sdcard/FaceMe/");
	        		folder.mkdirs();
	        		// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE for the folder asks the media scanner to
	        		// rescan it, so new pictures show up in the viewer.
	        		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(folder)));
	        		String[] array = folder.list();
	        		// folder.list returns null when the path is not a readable directory, which
	        		// counts as zero pictures.
	        		int n = array == null ? 0 : array.length;
	        		if (n>0) {
	        			// The first name returned by list is opened; File.list gives no ordering,
	        			// so this is not necessarily the newest picture.
	        			String picturePath = "/sdcard/FaceMe/"+array[0];
	        			// The camera is released before leaving for the viewer; onResume reopens
	        			// it on return.
	        			stopCamera();
	        			Intent intent = new Intent();  
	        			intent.setAction(android.content.Intent.ACTION_VIEW);  
	        			intent.setDataAndType(Uri.fromFile(new File(picturePath)), "image/*");  
	        			startActivity(intent);
	        		}
	        		else Toast.makeText(getApplicationContext(), "Still no pictures has been taken.", Toast.LENGTH_SHORT).show();
	        		
	        		
	        	}
	        });
	        
	}
	
	
	
	
	
	/**
	 * Runs on the main thread, so every view change here is safe to make from messages posted by
	 * other objects.
	 */
	private Handler splashHandler = new Handler() {
	    @Override
	    public void handleMessage (Message msg){
	      switch (msg.what){
	    	  
	    	  case STOPSPLASH:
	    		  // Hiding the splash and then posting STARTMAIN puts the main layout on screen in
	    		  // a later message.
	    		  splash.setVisibility(View.GONE);
	    		  Message msg1 = new Message();
		        	msg1.what = STARTMAIN;
		        	splashHandler.sendMessage(msg1);
	    	  break;
	    	  
	    	  case SAVEIMAGE:
	    		  
	    		  // The current result frame is shown for review while the main controls are
	    		  // hidden.
	    		  Bitmap Image = mResultFast.getImageBitmap();
	    		  
	    		  main.setVisibility(View.GONE);
	    		  saveLayout.setVisibility(View.VISIBLE);
	    		  saveLayoutPic.setImageBitmap(Image);
	    		  
	    	  break;
	    	  
	    	  case CONFIRMSAVEIMAGE:
	    		  // saveFrame reports success or failure, and a toast is shown either way; the
	    		  // case then falls through to CANCELSAVEIMAGE so the save layout closes after
	    		  // saving as well.
	    		  if (mResultFast.saveFrame())
	    			  Toast.makeText(getApplicationContext(), "Picture saved to SDCARD/FaceMe/", Toast.LENGTH_SHORT).show();
	    		  else
	    			  Toast.makeText(getApplicationContext(), "Picture could not be saved.", Toast.LENGTH_SHORT).show();
	    	  
	    	  //No break here  	  
	    	  case CANCELSAVEIMAGE:
	    		  
	    		  saveLayout.setVisibility(View.GONE);
	    		  main.setVisibility(View.VISIBLE);
	    		
	    	  break;
	    	  
	    	  case STARTMAIN:
	    		  main.setVisibility(View.VISIBLE);
	    	  break;
	    	  
	      }
	      super.handleMessage(msg);
	    }
	};
	
	public boolean onCreateOptionsMenu(Menu menu) {
		     super.onCreateOptionsMenu(menu);
		     // Item ids 0 to 3 match the cases in onOptionsItemSelected.
		     menu.add(0, 0, 0, "Switch Camera?");			 
			 menu.add(0, 1, 0, "Change Quality");				         
			 menu.add(0, 2, 0, "Tips");
			 menu.add(0, 3, 0, "About");			 
		     return true;
		   
   }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) {

        case (0):
        	Toast.makeText(getApplicationContext(), "Still not available..", Toast.LENGTH_SHORT).show();
        break;
        
        case (1):
        	
			// The list position of the tapped entry becomes the quality level, so the order of
			// these labels must stay 0 = fast, 1 = standard, 2 = best.
			final CharSequence[] items = {"Low Quality (Fast)", "Standard Quality", "Best Quality (Slow)"};		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick your Quality!");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	quality=item;
			    	if (quality==0) {
			    		mResultFast.setQuality(0);
			    		mPreview.setQuality(0);	
			    		Toast.makeText(getApplicationContext(), "Fast Quality Selected.. ", Toast.LENGTH_SHORT).show();
			    	}
			    	if (quality==1) {
			    		mResultFast.setQuality(1);	
			    		mPreview.setQuality(1);
			    		Toast.makeText(getApplicationContext(), "Normal Quality Selected.. ", Toast.LENGTH_SHORT).show();
			    	}
			    	if (quality==2) {
			    		mResultFast.setQuality(2);
			    		mPreview.setQuality(2);
			    		Toast.makeText(getApplicationContext(), "Max Quality Selected.. ", Toast.LENGTH_SHORT).show();
			    	}
			    	
			    	// The camera is restarted after the new quality has reached both views.
			    	mPreview.restartCamera();
			    	
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
        
		break;
		
        case (2):
        	Toast.makeText(getApplicationContext(), "Touch the screen for autofocus", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "Switch to higher quality (also slow) to detect further faces.", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "Tip: Try to frame no rotated faces.", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "Case 1:", Toast.LENGTH_SHORT).show();
        	Toast.makeText(getApplicationContext(), "If one face is detected. His/Her face will swap", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "You can change the predefined face with the two arrows", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "Case 2:", Toast.LENGTH_SHORT).show();
        	Toast.makeText(getApplicationContext(), "If more than one face is detected.", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "Their faces will shuffle", Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), "Have fun!", Toast.LENGTH_LONG).show();
        break;
		
        case (3):
        	Toast.makeText(getApplicationContext(), "http://facelab.example", Toast.LENGTH_SHORT).show();
        	Toast.makeText(getApplicationContext(), "contact@facelab.example", Toast.LENGTH_SHORT).show();
        	Toast.makeText(getApplicationContext(), "Example Lab, Barcelona, 2011", Toast.LENGTH_SHORT).show();
        	
        	
        break;
        
        default: 
			Toast.makeText(getApplicationContext(), "To do..", Toast.LENGTH_SHORT).show();
        break;	
	      
        }
        // Returning false whatever the item.
        return false;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


	public void onDismissScreen(Ad ad) {
		
	}


	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		// A failed ad load stops loading and immediately requests a new ad.
		ad.stopLoading();
		ad.loadAd(new AdRequest());
		
	}


	public void onLeaveApplication(Ad ad) {
		
	}


	public void onPresentScreen(Ad ad) {
		
	}


	public void onReceiveAd(Ad ad) {
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A fresh ad request is made each time the activity returns to the foreground.
		adView.loadAd(new AdRequest());
		
		enableSensor();
		
		// Reopens the camera, which onPause released.
		startCamera();
	}


	protected void startCamera() {
        // Opening happens only when no camera is held, so repeated onResume calls do not open it
        // twice.
        if(mCamera == null) {
            try {
                // Camera.open throws a RuntimeException when the camera is busy or absent; the
                // activity then shows a toast and finishes.
                mCamera = Camera.open();
                // Quality is set on both views before they receive the camera.
                mPreview.setQuality(quality);
        		mResultFast.setQuality(quality);
                mPreview.setCamera(mCamera);
                mResultFast.setCamera(mCamera);
                            } catch(RuntimeException e) {
            	Toast.makeText(getApplicationContext(), "Upps! There are some troubles with the camera!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    protected void stopCamera() {
        if(mCamera != null)  {
            // The preview callback is cleared before stopping and releasing so no frame arrives on
            // a released camera; nulling the field lets startCamera open it again.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();            
            mCamera.release();
            mCamera = null;
        }
    } 
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The current quality is persisted here so onCreate restores it next time.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("myQuality", quality);
		editor.putBoolean("myFirstTime", firstTime);
		
		// Commit the edits!
		editor.commit();
		adView.stopLoading();
		disableSensor();
		
		stopCamera();
		
		
		  
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		adView.stopLoading();
		disableSensor();
		// onPause has normally released the camera already, so this block then finds mCamera null
		// and skips.
		if (mCamera!=null) {
			mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
		}
	}
	
	@Override
	public void onDestroy() {
		adView.stopLoading();
		disableSensor();
		if (mCamera!=null) {
			mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
		}
		super.onDestroy();
	}
	
	
	public void enableSensor(){
		// SENSOR_DELAY_NORMAL; registration is repeated in onResume after onPause unregisters.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void disableSensor(){
		sensorManager.unregisterListener(this);
	}

	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	public void onSensorChanged(SensorEvent event) {
		
		
		 // For the orientation sensor, values[1] is pitch in degrees, from -180 to 180.
		 float xAxis = event.values[1];
	     
	     // Pitch near level (within 45) or near upside down (beyond 135) gives 0; for example 30
	     // and 150 give 0, -60 gives 1, and 100 gives -1.
	     if (xAxis<=45 && xAxis>=-45 || xAxis>135 || xAxis <-135) {
	    	 mResultFast.setOrientation(0);
	     }
		
		 else if (xAxis<-45){
			 mResultFast.setOrientation(1);
		 }
		 else if (xAxis>45){
			 mResultFast.setOrientation(-1);
		 }		
	}
	
}
