/*
 * Base for list adapters over a caller-owned list: count, item and id come straight from that
 * list, and subclasses supply the row views using the shared inflater.
 */
package com.tortemex.pandastory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 音频列表的Adapter基类。持有调用方传入的同一个列表对象，调用方原地刷新列表后调用notifyDataSetChanged即可。
 */
public abstract class AudioListAdapter<T> extends BaseAdapter {

	protected final List<T> list;
	protected LayoutInflater inflater;

	public AudioListAdapter(List<T> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids follow positions rather than items.
		return position;
	}
}
