/*
 * Shows the given image list full screen in a swipeable pager, opened at the index passed in the
 * intent.
 */
package com.obrovan.ajt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.FullScreenImageAdapter;
import com.obrovan.ajt.helpers.TopExceptionHandler;

public class FullScreenViewActivity extends Activity {
	
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_image_activity);
		viewPager = findViewById(R.id.imagePager);
		
		Intent i = getIntent();
		
		String[] images = i.getStringArrayExtra("images");
		// Defaults to 0 when the extra is missing; the event screen passes an index already
		// reduced into the array's range.
		int position = i.getIntExtra("position", 0);
		
		adapter = new FullScreenImageAdapter(FullScreenViewActivity.this, images);
		
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}
}
