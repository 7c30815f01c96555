package com.bravinia.quisr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Loading Questions from an input stream
 *
 */
public class loadQuestions extends Thread{

	
	/**String for reading data from DataInputStream*/
	String row = null;
	
	DataInputStream dis;
	
	public boolean running;
	
	Handler loadedHandler;
	
	/**ArrayList for loaded Questions */
	ArrayList<Question> myQuestions = new ArrayList<Question>() ;

	
	/**
	 * Constructor for class
	 * @param in
	 * 		input resource for Questions
	 * @param loadedHandler
	 * 		Handler to update main UI Thread
	 */
	public loadQuestions(InputStream in, Handler loadedHandler) {
		super();

    	BufferedInputStream bis = new BufferedInputStream(in);
		
    	this.loadedHandler = loadedHandler;
        this.dis = new DataInputStream(bis);

	}
	
	/**
	 * Sets Indicator 
	 * @param running
	 * 		Indicates if Thread should be running or not 
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	
	/**
	 * Thread for loading Questions from raw data file
	 * Iterates once over input and parses questions to ArrayList
	 * If first 10 questions parsed gives hint to start Game
	 */
	@Override
    public void run() {
        
    	try {
			int questionloaded = 0;
			boolean started = false;
			// Each line holds ';'-separated fields: 0 category, 1 difficulty, 2 question text, and
			// from index 3 on the answers. A line may have at most 13 fields, the size of
			// datensatz.
			while ((row = dis.readLine()) != null) {
				Question q = new Question();
			    String[] datensatz = new String[13];
			    Scanner scan = new Scanner(row);
			    scan.useDelimiter(";");
			    int i=0;
			    while(scan.hasNext()){

			    	datensatz[i] = scan.next();
			    	if(i==0){
			    		
			    		q.kategorie = datensatz[i];
			    	}

			    	if(i==1){
			    	
						q.schwierigkeitsgrad = datensatz[i];
			    	}

			    	if(i==2){
			    		
			    		q.frage = datensatz[i];
			    	}
			    	
				    if(i>=3){
				    	// Adjacent ';' separators produce empty tokens, so empty answers are
				    	// skipped.
				    	if(datensatz[i].length()>0){
				    	
				    		q.antwort.add(datensatz[i]);				    		
				    		}
				    }
			     
				    	    i++;
				}
			    
				myQuestions.add(q);
				questionloaded++;
				// "ready" is sent once, right after the 10th question, so the game can start while
				// loading continues. A file with fewer than 10 lines never sends it.
				if(questionloaded >=10 && !started)
				{
					Message msg = loadedHandler.obtainMessage();
	            	Bundle b = new Bundle();
	            	b.putInt("ready", 1);
	            	msg.setData(b);
	                 loadedHandler.sendMessage(msg);
	                 started=true;
				}


			}
		} catch (IOException e) {
			// If reading fails, the questions parsed up to that point stay in myQuestions.
			e.printStackTrace();
		}
        interrupt();
       
    }
	/**
	 * returns ArrayList containing loaded Questions
	 * @return
	 * 		this.myQuestions
	 */
	public ArrayList<Question> getQuestions()
	{
		
		return this.myQuestions;
	}
	
}
