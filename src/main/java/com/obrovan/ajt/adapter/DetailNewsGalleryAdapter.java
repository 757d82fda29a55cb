/*
 * Supplies image views to a Gallery and turns a list of several images into a long repeating
 * strip. getCount multiplies the image count by 600 when there is more than one image, and every
 * position is mapped back to a real index by taking it modulo the list size. Each view is an
 * ImageView with a border, padding of Functions.dipToPixels(context, 7) on every side, a
 * Picasso-loaded image and a width derived from the screen width.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.helpers.Functions;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DetailNewsGalleryAdapter extends BaseAdapter {

	Context context;
	List<String> listImages;

	public DetailNewsGalleryAdapter(Context context,  List<String> images){
		this.context = context;
		this.listImages = images;
	}

	@Override
	public int getCount() {
		
		if(listImages != null){
			if(listImages.size() > 1) {
				// With 3 images the count is 1800, so positions 0 to 1799 cycle through indexes 0,
				// 1 and 2. A single image gives a count of 1 and no repetition.
				return listImages.size() * 600;
			}else{
				return listImages.size();
			}
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position >= listImages.size() ? position % listImages.size() : position;
	}

	@Override
	public long getItemId(int position) {
		return position >= listImages.size() ? position % listImages.size() : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		convertView = inflater.inflate(R.layout.gallery_adapter_image, parent, false);

		ImageView imageView = convertView.findViewById(R.id.image_view);

		// For example, position 1801 with 3 images gives 1801 % 3 = 1, the second image. Positions
		// below the list size are used as they are.
		int position_image = (position >= listImages.size() ? position % listImages.size() : position);

		imageView.setBackgroundResource(R.drawable.gallery_item_border);
		imageView.setPadding((int)Functions.dipToPixels(context, 7),(int)Functions.dipToPixels(context, 7),
				(int)Functions.dipToPixels(context, 7),(int)Functions.dipToPixels(context, 7));

		Picasso.get()
				.load(listImages.get(position_image))
				.placeholder(R.drawable.ic_stub_prop)
				.into(imageView);

		float pixelDensity = context.getResources().getDisplayMetrics().density;

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int screensize = display.getWidth();
		// Screen width in pixels divided by density gives the width in dp, e.g. 1080 px at density
		// 3.0 gives 360. That value and 75 both go through Functions.dipToPixels, and the second
		// result is subtracted from the first to give the item width.
		int pixelsize = (int)(screensize / pixelDensity);
		imageView.setLayoutParams(new Gallery.LayoutParams((int)Functions.dipToPixels(context, pixelsize)-(int)Functions.dipToPixels(context, 75),
				Gallery.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// The ImageView is returned instead of the inflated root, which is why it receives
		// Gallery.LayoutParams directly.
		return imageView;
	}

}
