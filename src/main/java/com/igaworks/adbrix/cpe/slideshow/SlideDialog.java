package com.igaworks.adbrix.cpe.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.igaworks.adbrix.core.AdRegistry;

/**
 * Full-screen dialog that shows the slides of one ad item; SlideView looks the item up by the
 * id given to the constructor.
 */
public class SlideDialog extends Dialog{
	
	
	private int itemId, initialSlide;
	private int slideIndex = -1;
	private Activity hostActivity;
	
	//Set in onCreate
	public static SlideDialog instance;
	
	public SlideDialog(Context context, Activity activity, int itemId, int initialSlide){
		super(context, android.R.style.Theme_Light);	
		this.itemId = itemId;
		this.initialSlide = initialSlide;
		this.hostActivity = activity;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		
		// Assigned before the item id check, so instance points at this dialog even when it
		// dismisses itself at once.
		instance = this;
		
		// Zero means nothing to show. The dialog dismisses itself and returns before any view is
		// built.
		if(itemId == 0){
			
			dismiss();
			return;
		}
		
		try {
			
			// After a restore, the saved "slideNo" wins over the constructor's start slide. A
			// missing key falls back to -1, which leaves the pager on its first page.
			if(savedInstanceState != null){
				slideIndex = savedInstanceState.getInt("slideNo", -1);
			}else{
				slideIndex = initialSlide;
			}
			
		} catch (Exception e) {
			dismiss();
			e.printStackTrace();
		}
		
		// This still runs if reading the start slide threw and dismiss was called.
		addSlideView();
	}
	
	private void addSlideView(){
		
		FrameLayout topLayout = new FrameLayout(hostActivity);
		topLayout.setId(27033);
		ViewGroup.LayoutParams fmLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);	
		
		// SlideView reads the item list from the registry config, so the view is only built when
		// both are present. Otherwise the dialog closes.
		if(AdRegistry.instance != null && AdRegistry.instance.getConfig() != null){
			
			// Passing true as the last argument makes every page close this dialog when tapped.
			SlideView slideView = new SlideView(hostActivity, itemId, slideIndex, true);
			topLayout.addView(slideView);
			addContentView(topLayout, fmLayoutParam);
		}else{
			dismiss();
		}
	}
}
