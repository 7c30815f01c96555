/*
 * Adapts a list of Player objects for a ListView, with the list position as each item's id.
 */
package com.bravinia.quisr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over the players of a won round; each row is a StatAdapterView.
 */
public class StatAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Player> players;

	public StatAdapter(Context context, ArrayList<Player> players) {
		this.context = context;
		this.players = players;
	}

	@Override
	public int getCount() {
		return players.size();
	}

	@Override
	public Object getItem(int position) {
		return players.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call builds a fresh StatAdapterView even when a row is
		// offered for reuse.
		return new StatAdapterView(context, players.get(position));
	}
}
