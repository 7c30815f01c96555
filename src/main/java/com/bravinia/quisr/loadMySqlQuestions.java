package com.bravinia.quisr;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * loading Questions from DataBase
 */
public class loadMySqlQuestions extends Thread{

	/**Handler for Message to Update UI*/
	Handler loadedHandler;
	
	/**Actual DataBase*/
	SQLiteDatabase myDatabase;
		
	/**running indicator */
	public boolean running;
	
	/**Language of Questions to be loaded*/
	String language;
	
	JSONhandler jason = new JSONhandler();
	
	/**ArrayList for loaded Questions */
	ArrayList<Question> myQuestions = new ArrayList<Question>() ;
	
	/**Indicator for public or private questions */
	Boolean privat = false;
	
	/**user name for privat Questions*/
	String user;
	
	/**
	 * SQL-Command to crate TABLE fragen
	 */
	final String CREATE_TABLE_FRAGEN = "CREATE TABLE IF NOT EXISTS quisr_fragen (" +
			"question_ID INTEGER PRIMARY KEY, " +
			"fragentext VARCHAR(255) UNIQUE, " +
			"kategorie VARCHAR(30), " +
			"schwierigkeitsgrad VARCHAR(20), " +
			"id INTEGER, " +
			"status VARCHAR(20)" +
			");";
	/**
	 * SQL-Command to crate TABLE anworten
	 */
	final String CREATE_TABLE_ANTWORTEN = "CREATE TABLE IF NOT EXISTS quisr_antworten (" +
			"question_ID INTEGER , " +
			"answer VARCHAR(100) , " +
			"richtig INTEGER" +	  
			");";
	  final String CREATE_TABLE_FRAGEN_APPROVED = "CREATE TABLE IF NOT EXISTS quisr_fragen_approved (" +
	  			"question_ID INTEGER PRIMARY KEY, " +
	  			"fragentext VARCHAR(255) UNIQUE, " +
	  			"kategorie VARCHAR(30), " +
	  			"schwierigkeitsgrad VARCHAR(20), " +
	  			"id INTEGER, " +
	  			"status VARCHAR(20)" +
	  			");";
	  final String CREATE_TABLE_ANTWORTEN_APPROVED = "CREATE TABLE IF NOT EXISTS quisr_antworten_approved (" +
	  			"question_ID INTEGER , " +
	  			"answer VARCHAR(100) , " +
	  			"richtig INTEGER" +	  
	  			");";
	  final String CREATE_INDEX_ANTWORTEN="CREATE UNIQUE INDEX IF NOT EXISTS antwort_index ON quisr_antworten (question_ID, answer)";
	  final String CREATE_INDEX_ANTWORTEN_APPROVED="CREATE UNIQUE INDEX IF NOT EXISTS antwort_approved_index ON quisr_antworten_approved (question_ID, answer)";
	/**
	 * Constructor for
	 * <ul>
	 * <li>creating DB-TABLES</li>
	 * </ul>
	 * @param loadedHandler
	 * 		Handler for update of Main Thread
	 * @param myDB
	 * 		Database for loading questions to
	 * @param sprache
	 * 		language of Questions
	 */
	public loadMySqlQuestions(Handler loadedHandler, SQLiteDatabase myDB, String sprache, boolean privat, String user) {
		// The tables and unique indexes are created here, on the constructing thread, so they
		// exist before run() queries them. IF NOT EXISTS makes repeated construction harmless.
		super();
		this.loadedHandler = loadedHandler;
		myDatabase = myDB;
		this.language = sprache;
		// If privat is false, user is ignored and stays null.
		if(privat){
			this.privat = privat;
			this.user = user;
		}	
		myDatabase.execSQL(CREATE_TABLE_FRAGEN);
		myDatabase.execSQL(CREATE_TABLE_ANTWORTEN);
		myDatabase.execSQL(CREATE_TABLE_FRAGEN_APPROVED);
		myDatabase.execSQL(CREATE_TABLE_ANTWORTEN_APPROVED);
		myDatabase.execSQL(CREATE_INDEX_ANTWORTEN);
		myDatabase.execSQL(CREATE_INDEX_ANTWORTEN_APPROVED);
		
		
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
	 * Thread for loading Questions from SQLite DB
	 * Checks InternalDB for questions and if more questions 
	 * are available tries to load Questions from Server for Internal DB;
	 * private questions are reloaded when their count differs
	 */
	@Override
    public void run() {
        
    	// Runs a single pass, because interrupt() at the end of the body ends the loop.
    	while (!this.isInterrupted()) {
    		
    		
    		// count() always returns exactly one row, so privatQuestions is set even when there
    		// are no private questions.
    		String query = "SELECT count(question_ID) FROM quisr_fragen where status='privat'";
    		Cursor countP = myDatabase.rawQuery(query, null);
    		String privatQuestions="";
            if(countP.moveToFirst())
            {
            	privatQuestions = countP.getString(0);
            }
            countP.close();
            if(privat)
            {	

            	// Private questions are reloaded whenever the server's count differs from the
            	// local count, in either direction.
            	if(!(jason.getJSONuserQuestionCount(language, user)==Integer.parseInt(privatQuestions))){
            				
            		/**DELETE FORMER LOADED PRIVAT QUESTIONS*/
            		query = "SELECT question_ID FROM quisr_fragen WHERE status='privat'";
            		// Answers must be deleted before their questions, because the question_IDs are
            		// read from the private rows of quisr_fragen.
            		Cursor c = myDatabase.rawQuery(query, null);
        			c.moveToFirst();
        			while(!c.isAfterLast())
        			{
        				String q = "DELETE FROM quisr_antworten WHERE question_ID="+c.getString(0);
        				myDatabase.execSQL(q);
        				c.moveToNext();
        			}
        			c.close();
        			query = "DELETE FROM quisr_fragen WHERE status='privat'";
            		myDatabase.execSQL(query);
            		
            		jason.loadJSONuserQuestions(myDatabase, language, user);
            		
            		
            	}
            }
            
    		
            Cursor Allcount = myDatabase.rawQuery("SELECT count(question_ID) FROM quisr_fragen_approved where status='approved'", null);
    		Allcount.moveToFirst();
    		
    		String internQuestions = Allcount.getString(0);
    		Allcount.close();
    		
    		Log.d(this.toString(), "internQUESTIONS: "+internQuestions);
    		// Approved questions are fetched only when the server has more than are stored
    		// locally. Otherwise myQuestions is left as it was, initially empty.
    		if(jason.getJSONquestionCount(language) > Integer.parseInt(internQuestions))
    		{
    			myQuestions = jason.getJSONquestions(myDatabase, language, loadedHandler, internQuestions);
    			
    			
    		}

            
            
            // "ready" is sent after every pass, whether or not anything was fetched.
            Message msg = loadedHandler.obtainMessage();
           	Bundle b = new Bundle();
           	b.putInt("ready", 1);
           	msg.setData(b);
            loadedHandler.sendMessage(msg);
            this.interrupt();
    		
    	}
}
	
	/**
	 * returns the highest question_ID of the approved questions
	 * @return
	 * 		highest question_ID, 0 if there is none
	 */
	public int getSize()
	{
        // MAX over an empty table still returns one row, holding NULL, which is mapped to 0.
        Cursor count = myDatabase.rawQuery("SELECT MAX(question_ID) FROM quisr_fragen_approved", null);
        int i=0;
        if(count.moveToFirst())
        {
        	if(count.isNull(0)){
        		i=0;
        	}else{
	        	Log.d(this.toString(), "MaxID: "+count.getInt(0));
	
	        	i=count.getInt(0);
        	}
        	
        }
        count.close();
        
        return i;
		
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
