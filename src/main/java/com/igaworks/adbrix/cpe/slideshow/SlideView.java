/*
 * Shows the slide images of one ad item, found by id in AdRegistry's config, in a ViewPager fed by
 * SlideAdapter, adding a circle page indicator and jumping to a start page when one is given. The
 * constructor registers the view as the static instance that SlideAdapter reports loaded bitmaps
 * to, and detaching clears that registration and the collected bitmaps. If the item cannot be
 * found, SlideController.instance is asked to close and no pager is built.
 */
package com.igaworks.adbrix.cpe.slideshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.igaworks.adbrix.core.AdRegistry;
import com.igaworks.adbrix.cpe.common.CirclePageIndicator;
import com.igaworks.adbrix.cpe.common.PageIndicator;
import com.igaworks.adbrix.util.DisplayUtils;
import com.igaworks.adbrix.model.AdItem;

import java.util.ArrayList;
import java.util.List;

public class SlideView extends LinearLayout{
	
	public ViewPager pager;
	private SlideAdapter adapter;	
	private int itemId;
	
	private AdItem selectedItem;
	private PageIndicator indicator;	
	/**
	 * Created lazily and filled only when retainBitmaps is false.
	 */
	private List<Bitmap> bitmapCache;
	/**
	 * -1 means no start page, leaving the pager on page 0.
	 */
	private int startPosition= -1;
	private boolean retainBitmaps = false;
	
	public static SlideView instance;
	
	public SlideView(Activity activity, int itemId, int startPosition, boolean retainBitmaps) {
		super(activity);
		
		// Set before the pager is built, so bitmap callbacks from this view's pages reach it;
		// constructing another SlideView replaces it.
		instance = this;	
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
		
		this.itemId = itemId;
		this.startPosition = startPosition;
		this.retainBitmaps = retainBitmaps;
		
		try {
			
			// A null registry or config throws here and is caught below; the first item with a
			// matching id wins, and selectedItem stays null if none matches.
			for(AdItem item: AdRegistry.instance.getConfig().getItems()){
				
				if(item.getId() == itemId){
					selectedItem = item;
					break;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			// buildLayout still runs afterwards and, seeing no selected item, returns without
			// adding any view.
			if(SlideController.instance != null){
				SlideController.instance.close();
			}
			
		}
	
		buildLayout(activity);
	}
	public void buildLayout(Activity activity){
		
		FrameLayout topLayout = new FrameLayout(activity);
		topLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if(selectedItem == null){
			if(SlideController.instance != null){
				SlideController.instance.close();
			}
			return;
		}
		
		List<String> imageUrls = selectedItem.getDisplay().getSlide().getImageUrls();
		adapter = new SlideAdapter(activity, imageUrls != null ? imageUrls : new ArrayList<String>(), itemId, retainBitmaps);
		pager = new ViewPager(activity);
		pager.setId(10649);
		pager.setAdapter(adapter);	
		topLayout.addView(pager);
		
		// With a single image, for example, no indicator is shown; it needs at least two pages.
		if(selectedItem.getDisplay().getSlide().getImageUrls() != null && 
				selectedItem.getDisplay().getSlide().getImageUrls().size() > 1){
			
			
			indicator = new CirclePageIndicator(activity);			
			FrameLayout.LayoutParams pageIndicatorLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			indicator.setViewPager(pager);
			((CirclePageIndicator)indicator).setSnap(true);
			int padding = DisplayUtils.toPixels(activity, 4, true);
			((CirclePageIndicator)indicator).setPadding(padding, padding, padding, padding);
			((CirclePageIndicator)indicator).setLayoutParams(pageIndicatorLayout);
			indicator.setOnPageChangeListener( new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int pos) {
					
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
			
			topLayout.addView((CirclePageIndicator)indicator);
			
		}	
		
		if(startPosition > -1){
			pager.setCurrentItem(startPosition);
			
		}
	
		
		addView(topLayout);
		
	}
	
	public void cacheBitmap(Bitmap bitmap){
		// With retainBitmaps true nothing is collected; the contains check keeps a bitmap reported
		// twice from being listed twice.
		if(!retainBitmaps){
			if(bitmapCache == null){
				bitmapCache = new ArrayList<Bitmap>();
			}
			
			if(!bitmapCache.contains(bitmap)){
				bitmapCache.add(bitmap);
			}	
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		// Cleared only if it still points at this view, so a newer SlideView's registration
		// survives this one's detach.
		if(instance == this){
			instance = null;
		}
		
		try {
			if(bitmapCache != null && !retainBitmaps){				
				// clear only empties the list.
				bitmapCache.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
