/*
 * Ticker thread that, while running, posts a message holding gamestate under the key "tick" every
 * 500 ms, and logs once a second that it is alive. pause and stoppause toggle ticking; setRunning
 * and stoppause also reset the timer. The loop never sleeps and runs until the thread is
 * interrupted.
 */
package com.bravinia.quisr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

public class PlayThread extends Thread {

	TextView antwortUnten;
	Handler zwischenhandler;	
	private boolean running;
	long time;
	long tickCounter;
	GameView myGameView;
	boolean answerpause = false;
	int answerpause_ticker = 0;
	int gamestate = 1; //Initial Game State
	long runtest = System.currentTimeMillis();
	
	public PlayThread(Handler zwischenhandler) {
		this.zwischenhandler = zwischenhandler;
	}

	public void setRunning(boolean b) {
		running = b;
		time=System.currentTimeMillis();
		tickCounter=0;
	}

	@Override
	public void start() {
		super.start();
		time=System.currentTimeMillis();
	}
	
	public void pause() {
		running = false;
	}
	
	public void stoppause() {
		running = true;
		// Resetting time makes the first tick after resuming come a full 500 ms later, not at
		// once.
		time=System.currentTimeMillis();
	}


	@Override
	public void run() {
		while (!isInterrupted()) {
			if (running) {
				running = true;
			}
		
			if (System.currentTimeMillis()-runtest>=1000) {
				Log.i(this.toString(), "PLAYTHREAD "+this.toString()+" RUNNING");
				runtest = System.currentTimeMillis();
			}
						
			// For example, with time set at 1000, the next update fires at 1500 or just after, and
			// time then moves to that moment.
			if (running && System.currentTimeMillis()-time>=500) { 	
				update();
				time=System.currentTimeMillis();	
			}
		}
	}

	public void update() {
		Message msg = zwischenhandler.obtainMessage();
		Bundle b = new Bundle();
		
		b.putInt("tick", gamestate);
		msg.setData(b);
		zwischenhandler.sendMessage(msg);
	}
	
}
