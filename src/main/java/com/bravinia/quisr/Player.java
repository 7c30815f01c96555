/*
 * Holds a player's number, points, out flag, three button drawables and the points TextView;
 * compareTo orders by points descending, so sorting puts the leader first.
 */
package com.bravinia.quisr;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class Player implements Comparable<Player> {

	public Drawable but_out,
					but_middle,
					but_in;
	
	public boolean out = false;
	public int points  = 0;
public int number;
	public TextView	playerpointsTV;	


	public Player(int nr, Drawable out, Drawable middle, Drawable in,TextView pTV) {
		this.but_out = out;
		this.but_middle = middle;
		this.but_in = in;
		this.number = nr;
		this.playerpointsTV = pTV;
		
	}

	@Override
	public int compareTo(Player another) {
		return (this.points<another.points ? 1 : (this.points==another.points ? 0 : -1));
	}
	
	
}
