/*
 * Shows a full-width overlay along the bottom of the screen that acts as the drop target for
 * removing chat heads. It is added hidden when the service starts, shown while a head is dragged
 * and hidden again on release. ChatHeadWrapper hit-tests root and sets its activated state while a
 * finger is over it.
 */
package com.mivavan.smsplus.chathead;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivavan.smsplus.R;

public class FooterWrapper {

	/**
	 * Public because ChatHeadWrapper.dropItemOnButton reads its screen bounds.
	 */
	public RelativeLayout root;	
	private ImageView removeImg;
	
	private ChatHeadService service;
	private WindowManager windowManager;
	
	public FooterWrapper(ChatHeadService service, WindowManager windowManager){
		this.service = service;
		this.windowManager = windowManager;
		init();
	}
	
	private void init(){
		
		LayoutInflater mInflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = (RelativeLayout) mInflater.inflate(R.layout.chathead_footer, null);
		
        WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                	PixelFormat.TRANSLUCENT); 
        layoutparams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    
        // Added as GONE, so the footer only appears once show is called during a drag.
        root.setVisibility(View.GONE);
        removeImg = (ImageView)root.findViewById(R.id.remove_img);

        windowManager.addView(root, layoutparams);		
	}
	
	/**
	 * Pairs with the addView in init; ChatHeadService calls it in onDestroy.
	 */
	public void destroy(){
		windowManager.removeView(root);
	}
	
	public void hide(){
		root.setVisibility(View.GONE);
	}
	
	public void show(){
		root.setVisibility(View.VISIBLE);
	}
	
	/**
	 * True while a dragged head is over the footer and false otherwise, set on every move and
	 * cleared on release.
	 */
	public void updateFooterState(boolean flag){
		root.setActivated(flag);
	}
	
}
