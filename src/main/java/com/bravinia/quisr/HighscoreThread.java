/*
 * Fetches, off the UI thread, the entry getNextHighscore returns for the given score and that
 * user's ranking, and posts both in one message with keys user, score and ranking.
 */
package com.bravinia.quisr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.message.BasicNameValuePair;

public class HighscoreThread extends Thread {
	Handler zwischenhandler;
	int myScore;
	JSONhandler jason = new JSONhandler();
	private boolean running;

	public HighscoreThread(Handler zwischenhandler, int myScore) {
		this.zwischenhandler = zwischenhandler;
		this.myScore = myScore;
		
	}
	
	public void setRunning(boolean b) {
		running=b;
	}
	
	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				BasicNameValuePair op = jason.getNextHighscore(myScore);
				int ranking = jason.getUserRanking(op.getName());
				Message msg = zwischenhandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("user",op.getName());
				b.putString("score",op.getValue());
				b.putInt("ranking",ranking);
				msg.setData(b);
				zwischenhandler.sendMessage(msg);
				// Interrupting itself ends the loop after a single pass, whether the fetch
				// succeeded or threw.
				interrupt();
			}
			
			catch (Throwable e) {
				e.printStackTrace();
				interrupt();
			}
		}
	}
	
}
