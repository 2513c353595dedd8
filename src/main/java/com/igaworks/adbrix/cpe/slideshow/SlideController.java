package com.igaworks.adbrix.cpe.slideshow;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Opens the slideshow dialog of one ad item over an activity, and closes it; instance is the open controller.
 */
public class SlideController{
	public static SlideController instance;
	
	private final SlideDialog dialog;
	
	public SlideController(Activity activity, int itemId, int initialSlide){
		// Set before show, so instance names this controller from the moment the dialog opens.
		instance = this;
		dialog = new SlideDialog(activity, activity, itemId, initialSlide);
		dialog.show();
	}
	
	// Posted, so that a close called while the dialog is still being created and shown takes effect once it is.
	public void close(){
		// Cleared at once, while the dismiss waits for its turn on the main looper.
		instance = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
}
