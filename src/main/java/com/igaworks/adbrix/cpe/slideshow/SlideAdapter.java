/*
 * Builds the pages of a slide pager: each position gets a full-size, black-backed ImageView whose
 * bitmap is loaded asynchronously, either through the shared "imagecache" image loader or on a
 * background executor with the result posted back to the main thread. Each loaded bitmap is first
 * handed to the current static SlideView.instance, if any, before it is shown. A tap listener is
 * then attached that uses the static SlideDialog.instance or opens a new SlideDialog.
 */
package com.igaworks.adbrix.cpe.slideshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.igaworks.adbrix.util.DisplayUtils;
import com.igaworks.image.BitmapCallback;
import com.igaworks.image.ImageCacheProvider;
import com.igaworks.image.ImageLoader;
import com.igaworks.install.BackgroundExecutor;
import com.igaworks.util.ImageUtils;

import java.util.List;

/**
 * Pager adapter with one ImageView per image URL. closeOnTap picks what a tap does: true dismisses
 * the open SlideDialog, false opens a full-screen SlideDialog for itemId.
 */
public class SlideAdapter extends PagerAdapter{
	
	private Activity context;
	private List<String> imageUrls;
	/**
	 * SlideView passes its retainBitmaps flag here, so the SlideView built inside SlideDialog
	 * (true) gets fit-center pages that dismiss on tap.
	 */
	private boolean closeOnTap;
	private int itemId;
	
	public SlideAdapter(Activity context, List<String> imageUrls, int itemId, boolean closeOnTap){
		this.imageUrls = imageUrls;
		this.context = context;
		this.closeOnTap = closeOnTap;
		this.itemId = itemId;
	}
	
	@Override
	public int getCount() {
		// imageUrls must not be null; SlideView substitutes an empty list when the item has no
		// URLs.
		return imageUrls.size();
	}
	
	@Override
	public Object instantiateItem(View collection, final int position) {
		
		final ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		int padding = DisplayUtils.toPixels(context, 1, true);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setBackgroundColor(Color.BLACK);
		
		// Load through the cached image loader, otherwise fetch the bitmap on a background thread
		if(ImageUtils.canUseImageCache(context)){
			
			// The loader and the callback name the same "imagecache" cache, so a bitmap loaded
			// here is found again by later pages.
			new ImageLoader(context, "imagecache").display(imageUrls.get(position), 
					null, 
					null, 
					null, 
					new BitmapCallback(imageUrls.get(position), 
							null, 
							ImageCacheProvider.getInstance().getCache("imagecache"), 
							null) {
				
				@Override
				public void onBitmapLoaded(final Bitmap bitmap) {
					
					// SlideView.instance is static and points at the most recently built
					// SlideView; it is null once that view detaches, so the bitmap is then only
					// shown.
					if(SlideView.instance != null){
						SlideView.instance.cacheBitmap(bitmap);
					}
					
					imageView.setImageBitmap(bitmap);
				}
			});
			
		}else{
			
			BackgroundExecutor.executor.execute(new Runnable() {
				
				@Override
				public void run() {
					
					// Runs on the executor thread, so the view cannot be touched here; the result
					// is posted to the activity's main looper below.
					final Bitmap bitmap = ImageUtils.loadBitmap(imageUrls.get(position));
					
					Handler handler = new Handler(context.getMainLooper());
				    handler.post (new Runnable() {
				        public void run() {
				        	
				        	// An exception while caching or setting the bitmap is printed rather
				        	// than thrown on the main thread.
				        	try {
								
				        		if(SlideView.instance != null){
				        			SlideView.instance.cacheBitmap(bitmap);
								}
				        		
				        		imageView.setImageBitmap(bitmap);
				        		
							} catch (Exception e) {
								e.printStackTrace();
							}
				        }
				    });
				}
			});
		}
		
		((ViewPager) collection).addView(imageView, 0);
		
		if(closeOnTap){
			
			// FIT_CENTER keeps the image's aspect ratio; FIT_XY in the other branch stretches it
			// to fill the page.
			imageView.setScaleType(ScaleType.FIT_CENTER);
			
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(SlideDialog.instance != null){
						SlideDialog.instance.dismiss();
					}					
					
				}
			});
		}else{
			
			imageView.setScaleType(ScaleType.FIT_XY);
			
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Opens at slide 0 of this adapter's item.
					// Per SlideDialog's check, an itemId of 0 makes the dialog dismiss itself at
					// once.
					new SlideDialog(context, context, itemId, 0).show();
				}
			});
		}		
		
		return imageView;
	}
	
	/**
	 * The object is the ImageView returned by instantiateItem, so it can be removed directly.
	 */
	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own view, which matches what instantiateItem returns.
		return view == object;
	}
	
	@Override
	public Parcelable saveState() {
		// Returning null means the pager saves no adapter state; SlideDialog keeps the slide index
		// itself.
		return null;
	}
	
}
