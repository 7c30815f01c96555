/*
 * Builds a one-row table for a player: three of the player's button images drawn on top of each
 * other, then a centered white label with the player's points. Only the constructor does any work,
 * and it reads the drawables and score once.
 */
package com.bravinia.quisr;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

class StatAdapterView extends TableLayout {

	
	public StatAdapterView(Context context, Player myPlayer) {
		super(context);


        TableRow zeile = new TableRow(context);
       // Children of a RelativeLayout with no layout rules all sit at its top-left corner, so each
       // image added later is drawn over the earlier ones.
       RelativeLayout playerBuz=new RelativeLayout(context);       
        
        ImageView outLine=new ImageView(context);
        // Keeps the aspect ratio while capping each image at 100 pixels per side.
        outLine.setAdjustViewBounds(true);
        outLine.setMaxHeight(100);
        outLine.setMaxWidth(100);
        outLine.setImageDrawable(myPlayer.but_out);
        playerBuz.addView(outLine);
        ImageView middleLine=new ImageView(context);
        middleLine.setAdjustViewBounds(true);
        middleLine.setMaxHeight(100);
        middleLine.setMaxWidth(100);
        middleLine.setImageDrawable(myPlayer.but_middle);
        playerBuz.addView(middleLine);
        ImageView inLine=new ImageView(context);
        inLine.setAdjustViewBounds(true);
        inLine.setMaxHeight(100);
        inLine.setMaxWidth(100);
        inLine.setImageDrawable(myPlayer.but_in);
        playerBuz.addView(inLine);
        
        zeile.addView(playerBuz);

       
        TextView textView = new TextView(context);  
        // Joins the localized label text, a space and the number, so 7 points shows the label
        // followed by " 7".
        textView.setText(context.getResources().getString(R.string.winner_pkt)+" "+Integer.toString(myPlayer.points));
        textView.setTextSize(20);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(20, 20, 20, 20);
        
        
        
        zeile.addView(textView);
        
        this.addView(zeile);
		
	}

}
