/*
 * Pages are fragments found by tag or created on demand. instantiateItem and destroyItem collect
 * attach, add and detach steps into one pending transaction, and finishUpdate commits it once per
 * pager update. Detached fragments stay in the FragmentManager, so returning to a page reuses the
 * same fragment.
 */
package com.tortemex.pandastory.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 以Fragment为页面的PagerAdapter，每个页面以getFragmentTag给出的tag加入FragmentManager，
 * 离开时detach，再次出现时按tag找回并attach。
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	/**
	 * Open transaction shared by calls within one update; null between updates.
	 */
	private FragmentTransaction curTransaction;

	public BasePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/** 指定位置的页面 */
	public abstract Fragment getItem(int position);

	/** 指定位置页面在FragmentManager中的tag */
	public abstract String getFragmentTag(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		String tag = getFragmentTag(position);
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			curTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			// Added into the pager's own container id, under the tag that lets a later call find
			// it again.
			curTransaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			// Allowing state loss lets an update after state save go through; executing pending
			// transactions right away makes the fragments' views exist before isViewFromObject is
			// asked.
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches only after its fragment has created its view.
		return ((Fragment) object).getView() == view;
	}
}
