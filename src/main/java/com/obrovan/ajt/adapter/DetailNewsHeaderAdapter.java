/*
 * Pages the header of a news detail screen. The pager always has two pages, and each is a new
 * DetailNewsHeaderInfo built from the same NewsModel and ViewPager, so the position does not
 * change what is created.
 */
package com.obrovan.ajt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obrovan.ajt.fragments.DetailNewsHeaderInfo;
import com.obrovan.ajt.model.NewsModel;

public class DetailNewsHeaderAdapter extends FragmentPagerAdapter {

	final static int NUM_FRAGMENT = 2;
	private NewsModel modelNews;
	private ViewPager myViewPager;

	public DetailNewsHeaderAdapter(FragmentManager fm, NewsModel modelNews, ViewPager myViewPager) {
		super(fm);

		this.modelNews = modelNews;
		this.myViewPager = myViewPager;
	}
	
	@Override
	public Fragment getItem(int position) {


		return new DetailNewsHeaderInfo(modelNews, myViewPager);


	}

	public int getCount() {
		return NUM_FRAGMENT;
	}
}
