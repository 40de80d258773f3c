/*
 * Runs a full-screen clock that paints the time, date and a short status line into an offscreen
 * 525x933 bitmap shown by an ImageView, redrawn about once a second by a Handler loop. onCreate
 * allocates the paints, bitmaps and canvases and loads the saved background. onResume hides the
 * system bars, reloads the other settings through init and starts the loop; onPause and onDestroy
 * stop it. Touches on the right-hand edge zones toggle flip and 12/24-hour mode or cycle the text
 * and background colours. Each setting is saved to the "S6ECLOCK_PREFS" preferences and then shown
 * by an immediate redraw.
 */
package com.ralnevex.s6eclock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class MainActivity extends Activity {	
	/**
	 * OTHER stuff
	 */
	BitmapFactory.Options options = null;
	
	/**
	 * Bitmaps
	 */
	Bitmap bmapDisplay = null;
	/**
	 * Each bitmap below is drawn onto bmapDisplay in draw; text and info are drawn unrotated and
	 * then turned 90 degrees onto it.
	 */
	Bitmap bmapBG = null;
	Bitmap bmapText = null;
	Bitmap bmapInfo = null;
	Bitmap bmapPointer = null;
	
	/**
	 * Canvas
	 */
	Canvas canvasDisplay = null;
	Canvas canvasText = null;
	Canvas canvasInfo = null;
	
	/**
	 * Paints
	 */
	Paint paintBLIT = null;
	Paint paintTime = null;
	Paint paintDate = null;
	Paint paintInfo = null;
	
	/**
	 * ImageView
	 */
	ImageView ivDisplay = null;
	
	/**
	 * Vars
	 */
	int idxBG = 0;	// Background
	int idxFG = 0;	// Foreground/text
	/**
	 * idxFlip 0 rotates the text -90 degrees and 1 rotates it +90; idx24h 0 means 24-hour display
	 * and 1 means 12-hour with AM/PM.
	 */
	int idxFlip = 0;	// Flip display
	int idx24h = 0;
	/**
	 * Last touch position, already mapped into bmapDisplay pixel coordinates, read by touchCheck.
	 */
	double tx = 0.0;
	double ty = 0.0;
	String strTmp = "";
	String strInfo = "";
	
	/**
	 * Handler, Message and Update Interval
	 */
	public static final int MSG_UPDATE = 0x0;
	/**
	 * Delay in milliseconds between redraws; counter counts frames since init and infoCounter
	 * counts frames since strInfo was set.
	 */
	int interval = 960;
	int counter = 0;
	int infoCounter = 0;
	
	/**
	 * Time
	 */
	Time timeObj = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Alloc for paintBLIT
        paintBLIT = new Paint(Paint.FILTER_BITMAP_FLAG);
    	paintBLIT.setColor(Color.rgb(255, 255, 0));
    	paintBLIT.setAntiAlias(true);
    	
    	// Alloc for paintTime
        Typeface tf = Typeface.create("sans", Typeface.BOLD);
    	paintTime = new Paint();
    	paintTime.setTypeface(tf);
    	paintTime.setTextSize(26f);
    	paintTime.setColor(Color.rgb(229,83,0));
    	paintTime.setStyle(Style.FILL);
    	paintTime.setStrokeWidth(1.0f);
    	paintTime.setAntiAlias(true);

    	// Alloc for paintDate
    	paintDate = new Paint();
    	paintDate.setTypeface(tf);
    	paintDate.setTextSize(22f);
    	paintDate.setColor(Color.rgb(229,83,0));
    	paintDate.setStyle(Style.FILL);
    	paintDate.setStrokeWidth(1.0f);
    	paintDate.setAntiAlias(true);
    	
    	// Alloc for paintInfo
    	Typeface tfInfo = Typeface.create("sans", Typeface.NORMAL);
    	paintInfo = new Paint();
    	paintInfo.setTypeface(tfInfo);
    	paintInfo.setTextSize(22f);
    	paintInfo.setColor(Color.rgb(200,200,200));
    	paintInfo.setStyle(Style.FILL);
    	paintInfo.setStrokeWidth(1.0f);
    	paintInfo.setAntiAlias(true);
    	
    	// BitmapFactory
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // inScaled false and DENSITY_NONE below keep decoded and drawn bitmaps at their pixel
        // size, so the fixed coordinates in draw and touchCheck match the resources.
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inMutable = true;
        
        // Bmaps
        bmapDisplay = Bitmap.createBitmap(525, 933, Bitmap.Config.ARGB_8888);	// Base for the bitmap      
        bmapDisplay.setDensity(Bitmap.DENSITY_NONE);
        // Canvas
        canvasDisplay = new Canvas(bmapDisplay);
        canvasDisplay.setMatrix(null);
        // Get idxBG
        SharedPreferences settings = this.getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
        idxBG = settings.getInt("idxBG", 1);
        // bmapBG (background resources are consecutive ids starting here)
        bmapBG = BitmapFactory.decodeResource(getResources(), R.raw.bg00_black + idxBG, options);
        bmapBG.setDensity(Bitmap.DENSITY_NONE); 
        
        // Bmap for Text
        bmapText = Bitmap.createBitmap(636, 30, Bitmap.Config.ARGB_8888);
        bmapText.setDensity(Bitmap.DENSITY_NONE); 
        // Canvas
        canvasText = new Canvas(bmapText);
        canvasText.setMatrix(null);
        
        // Bmap for Info
        bmapInfo = Bitmap.createBitmap(400, 30, Bitmap.Config.ARGB_8888);
        bmapInfo.setDensity(Bitmap.DENSITY_NONE); 
        // Canvas
        canvasInfo = new Canvas(bmapInfo);
        canvasInfo.setMatrix(null);
        
        // Touch pointer
        bmapPointer = BitmapFactory.decodeResource(getResources(), R.raw.a_pointer, options);
		bmapPointer.setDensity(Bitmap.DENSITY_NONE);
        
        // ivDisplay
        ivDisplay = findViewById(R.id.ivDisplay);
        // Dummy first bmap
        ivDisplay.setImageBitmap(bmapDisplay);
        
        /**
         * Set onTouch here. 
         */
        ivDisplay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				// Inverse
				Matrix inverse = new Matrix();
				// Inverting the ImageView's image matrix turns view coordinates into bitmap
				// pixels, so the touch zones work whatever scaling the view applies.
				ivDisplay.getImageMatrix().invert(inverse);
				// Translate touch point to pixel id
				float[] touchPoint = new float[] {event.getX(), event.getY()};		
				inverse.mapPoints(touchPoint);
				// Save touch points
				tx = touchPoint[0];
				ty = touchPoint[1];

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Only the press triggers an action; returning true keeps the gesture's later
					// events coming to this listener.
					touchCheck();
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				return true;
			}
		});
        
        // Alloc for timeObj
        timeObj = new Time();
    }
    
	/**
	 * Manual pause/resume actions to remove timer
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending update stops the redraw loop while the activity is not visible;
		// onResume restarts it.
		mHandler.removeMessages(MSG_UPDATE);
	}
	@Override
	public void onResume() {
		super.onResume();
		clearBars();
		init();
		// Sends one immediate update; each update then schedules the next, so only one chain of
		// messages should be pending at a time.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending updates are dropped before the fields are nulled, since a later draw would use
		// them.
		mHandler.removeMessages(MSG_UPDATE);
		// Release everything		
		options = null;
		bmapDisplay = null;
		bmapBG = null;
		bmapText = null;
		bmapInfo = null;
		bmapPointer = null;
		canvasDisplay = null;
		canvasText = null;
		canvasInfo = null;
		paintBLIT = null;
		paintTime = null;
		paintDate = null;
		paintInfo = null;
		timeObj = null;
	}
    
    /**
     * init
     */
    public void init(){
    	// Resetting counter makes draw show the touch-zone pointers again for the first two frames
    	// after each resume.
    	counter = 0;
    	infoCounter = 0;
    	strInfo = "";
		// Set FLAG_KEEP_SCREEN_ON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// Get prefs
    	SharedPreferences settings = this.getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
    	idxFlip = settings.getInt("idxFlip", 0);
    	idx24h = settings.getInt("idx24h", 0);
        // idxBG is not reread here; it is loaded in onCreate and changed only in touchCheck, which
        // also reloads its bitmap.
        idxFG = settings.getInt("idxFG", 0);    	
    }
    
    /**
     * clearBars
     */
    public void clearBars(){
    	View decorView = getWindow().getDecorView();
    	int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
    	decorView.setSystemUiVisibility(uiOptions);
    	try {
			ActionBar actionBar = getActionBar();
			// Any exception is ignored, including the one thrown when getActionBar returns null.
			actionBar.hide();
		} catch (Exception e) {
		}
    }
    
    /**
     * touchCheck
     */
    public void touchCheck(){
    	// Zone limits in bitmap pixels, all for touches with tx >= 370: ty <= 74 flips, 74 < ty <=
    	// 145 toggles 24h, 788 < ty < 857 cycles foreground, ty >= 857 cycles background; other
    	// touches do nothing.
    	int y_flip = 74;
    	int y_24h = 145;
    	int y_fg = 788;
    	int y_bg = 857;
    	
    	// FLIP
    	if(tx >= 370 && ty <= y_flip){
    		// Each branch removes the pending update and then sends one with no delay, so the
    		// change appears at once and the loop is not doubled.
    		mHandler.removeMessages(MSG_UPDATE);
    		if( idxFlip==0 ){ idxFlip = 1; }
    		else{ idxFlip = 0; }
    		// Save Prefs
        	SharedPreferences settings = this.getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
            editor.putInt("idxFlip", idxFlip);
            editor.commit();
            // Update
    		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
    	}
    	// AMPM 24h
    	if(tx >= 370 && ty > y_flip && ty <= y_24h){
    		mHandler.removeMessages(MSG_UPDATE);
    		if( idx24h==0 ){ idx24h = 1; }
    		else{ idx24h = 0; }
    		// Save Prefs
        	SharedPreferences settings = this.getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
            editor.putInt("idx24h", idx24h);
            editor.commit();
            // Update
    		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
    	}
    	
    	// FG
    	if(tx >= 370 && ty < y_bg  && ty > y_fg ){
    		mHandler.removeMessages(MSG_UPDATE);
    		// Resetting infoCounter keeps the colour name in strInfo visible for two frames before
    		// the handler clears it.
    		infoCounter = 0;
    		idxFG++;
    		// Cycles 0..5, matching the six colours in draw; 5 wraps to 0.
    		if(idxFG > 5){ idxFG = 0; }
    		strInfo = idxFG+": ";
    		if(idxFG == 0){
    			strInfo += "White";
    		}
    		if(idxFG == 1){
    			strInfo += "Red";
    		}
    		if(idxFG == 2){
    			strInfo += "Grey";
    		}
    		if(idxFG == 3){
    			strInfo += "Yellow";
    		}
    		if(idxFG == 4){
    			strInfo += "Bluish";
    		}
    		if(idxFG == 5){
    			strInfo += "Green";
    		}
    		// Save Prefs
        	SharedPreferences settings = this.getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
            editor.putInt("idxFG", idxFG);
            editor.commit();
            // Update
    		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
    	}
    	
    	// BG
    	if(tx >= 370 && ty >= y_bg){
    		mHandler.removeMessages(MSG_UPDATE);
    		infoCounter = 0;
    		idxBG++;
    		// Cycles 0..12 so that bg00_black + idxBG stays within the thirteen consecutive
    		// background resources; 12 wraps to 0.
    		if(idxBG > 12){ idxBG = 0; }
    		strInfo = idxBG+": ";
    		if(idxBG == 0){
    			strInfo += "Black";
    		}
    		if(idxBG == 1){
    			strInfo += "Dark Tan";
    		}
    		if(idxBG == 2){
    			strInfo += "Dark Gray";
    		}
    		if(idxBG == 3){
    			strInfo += "Dark Bluegray";
    		}
    		if(idxBG == 4){
    			strInfo += "Dark Green";
    		}
    		if(idxBG == 5){
    			strInfo += "Dark Brown";
    		}
    		if(idxBG == 6){
    			strInfo += "Wood Grain";
    		}
    		if(idxBG == 7){
    			strInfo += "Martian Surface";
    		}
    		if(idxBG == 8){
    			strInfo += "Mosaic";
    		}
			if(idxBG == 9){
				strInfo += "Bricks";
			}
			if(idxBG == 10){
				strInfo += "Droid Grid";
			}
			if(idxBG == 11){
				strInfo += "Blue";
			}
			if(idxBG == 12){
				strInfo += "Soapstone";
			}
			// Save Prefs
        	SharedPreferences settings = this.getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
            editor.putInt("idxBG", idxBG);
            editor.commit();
            // Update
        	bmapBG = BitmapFactory.decodeResource(getResources(), R.raw.bg00_black + idxBG, options);
        	// The new background is decoded before the immediate update, so the next frame already
        	// uses it.
        	bmapBG.setDensity(Bitmap.DENSITY_NONE);
    		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
    	}
    }
    
    /**
     * draw
     */
    public void draw(){
        timeObj.setToNow();
		int t_hour = timeObj.hour;
		int t_min = timeObj.minute; // min
		int t_sec = timeObj.second;	// sec
		int t_month = timeObj.month;
        int t_day = timeObj.monthDay;
		int t_year = timeObj.year;
		int t_dow = timeObj.weekDay;
		String strAMPM;
		String strHour;
		String strMin;
		String strSec;
		String strDow;

		// Clear
		canvasDisplay.drawColor(Color.BLACK);
		// BG
		canvasDisplay.drawBitmap(bmapBG, 455, 0, paintBLIT);
		
		// Text
		canvasText.drawColor(0, PorterDuff.Mode.CLEAR);
		// Set foregound color
		int cv = Color.rgb(255,255,255);
		// Values outside 0..5 keep the white set just above.
		if(idxFG == 0){ cv = Color.rgb(225,225,225); }
		if(idxFG == 1){ cv = Color.rgb(255,0,0); }
		if(idxFG == 2){ cv = Color.rgb(150,150,150); }
		if(idxFG == 3){ cv = Color.rgb(220,220,0); }
		if(idxFG == 4){ cv = Color.rgb(0,38,200); }
		if(idxFG == 5){ cv = Color.rgb(0,220,0); }
		paintTime.setColor(cv);
		paintDate.setColor(cv);
		// Set time format
		if(idx24h == 0){
			strAMPM = " (24h)";
		}
		else{
			// In 12-hour mode hours 0..11 are AM and 12..23 PM; then 13..23 drop by 12 and 0
			// becomes 12, so 0 shows 12 AM, 12 shows 12 PM and 15 shows 03 PM.
			if(t_hour <= 11){
				strAMPM = "AM";
			}
			else{
				strAMPM = "PM";

			}
			if(t_hour >= 13){
				t_hour -= 12;
			}
			if(t_hour == 0){
				t_hour = 12;
			}
		}
		// Set time string
		// Cut hour to display format
		if(t_hour < 10){
			strHour = "0"+t_hour;
		}
		else{
			strHour = t_hour+"";
		}
		if(t_min < 10){
			strMin = "0"+t_min;
		}
		else{
			strMin = t_min+"";
		}
		if(t_sec < 10){
			strSec = "0"+t_sec;
		}
		else{
			strSec = t_sec+"";
		}
		strTmp = strHour + ":" + strMin + ":" + strSec + " " + strAMPM;
		// The time starts at x=110 and the date at x=370 in the 636-pixel-wide text strip, with
		// baselines near its 30-pixel bottom.
		canvasText.drawText(strTmp, 110, 24, paintTime);
		// DATE
		strTmp = "";
		// Time.month counts from 0, so 0 is Jan and 11 is Dec.
		if(t_month == 0){ strTmp = "Jan"; }
		if(t_month == 1){ strTmp = "Feb"; }
		if(t_month == 2){ strTmp = "Mar"; }
		if(t_month == 3){ strTmp = "Apr"; }
		if(t_month == 4){ strTmp = "May"; }
		if(t_month == 5){ strTmp = "Jun"; }
		if(t_month == 6){ strTmp = "Jul"; }
		if(t_month == 7){ strTmp = "Aug"; }
		if(t_month == 8){ strTmp = "Sep"; }
		if(t_month == 9){ strTmp = "Oct"; }
		if(t_month == 10){ strTmp = "Nov"; }
		if(t_month == 11){ strTmp = "Dec"; }
		strDow = "Tue";
		if(t_dow == 0){ strDow = "Sun"; }
		if(t_dow == 1){ strDow = "Mon"; }
		if(t_dow == 2){ strDow = "Tue"; }
		if(t_dow == 3){ strDow = "Wed"; }
		if(t_dow == 4){ strDow = "Thu"; }
		if(t_dow == 5){ strDow = "Fri"; }
		if(t_dow == 6){ strDow = "Sat"; }
		// Gives month, day, year and then, after two spaces, the weekday.
		strTmp = strTmp + " " + t_day + " " + t_year + "  " + strDow;
		// draw
		canvasText.drawText(strTmp, 370, 22, paintDate);
		
		// Add to display
        Matrix mx = new Matrix();
        mx.reset();
        if(idxFlip == 0){
			mx.preTranslate(477, 784);
			// Rotate is applied first, then translate: text pixel (0,0) lands at (477,784) and
			// (636,0) at (477,148), so the strip reads bottom to top in the band x 477..507.
			mx.preRotate(90.0f*(-1.0f));
        }
        else{
        	mx.preTranslate(503, 148);
			// With +90 degrees, (0,0) lands at (503,148) and (636,0) at (503,784), so the text
			// reads top to bottom in x 473..503, the upside-down form of the default.
			mx.preRotate(90.0f*(1.0f));
        }
		canvasDisplay.drawBitmap(bmapText, mx, paintBLIT);
		
		// Info
		canvasInfo.drawColor(0, PorterDuff.Mode.CLEAR);
		canvasInfo.drawText(strInfo, 0, 22, paintInfo);
		// Add to display
        mx.reset();
        if(idxFlip == 0){
			mx.preTranslate(423, 674);
			// The 400-pixel info strip goes from y 674 up to 274 in x 423..453; the flipped case
			// below runs down from 264 to 664 in the same band.
			mx.preRotate(90.0f*(-1.0f));
        }
        else{
        	mx.preTranslate(453, 264);
			mx.preRotate(90.0f*(1.0f));
        }
		canvasDisplay.drawBitmap(bmapInfo, mx, paintBLIT);
		
		// counter is incremented after each draw, so the four pointers at the touch zones appear
		// on frames 0 and 1 after init only.
		if(counter < 2){
			// Pointer
			int xpos = 401;
			// Background zone
			canvasDisplay.drawBitmap(bmapPointer, xpos, 880, paintBLIT);
			// Foreground zone
			canvasDisplay.drawBitmap(bmapPointer, xpos, 812, paintBLIT);
			// 24h zone
			canvasDisplay.drawBitmap(bmapPointer, xpos, 95, paintBLIT);
			// Flip zone
			canvasDisplay.drawBitmap(bmapPointer, xpos, 25, paintBLIT);
		}
		
    }
    
	/**
	 * mHandler
	 */
    public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				// Reapplies the fullscreen flag each tick so the status bar is hidden again if the
				// system has shown it.
				clearBars();
				draw();
				// The next update is scheduled before the view is invalidated, so the redraw
				// period stays about one interval.
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE, interval);
				ivDisplay = findViewById(R.id.ivDisplay);
				ivDisplay.invalidate();
				infoCounter++;
				// After a touch sets strInfo and zeroes infoCounter, two updates bring infoCounter
				// to 2, so the message lasts about two seconds.
				if(infoCounter >= 2){
					strInfo = "";
				}
				counter++;
				break;
			default:
				break;
			}
		}
	};
}
