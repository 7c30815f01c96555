/*
 * Runs a shared-screen quiz for up to four players, with text mirrored for the upper and lower
 * halves of the screen. Players join by touching one of four corner buttons, and each one gets a
 * colour. Questions and answers are read from a bundled SQLite database, and a correct answer is
 * marked by a leading dot. Each message that reaches zwischenhandler counts as one tick. On each
 * tick, reactorUpdate or schlagRaabUpdate advances a state machine keyed on gamestate, while the
 * touch listeners change gamestate, locked and the answer lists between ticks. Reaching MAX_points
 * calls showWinner, which pauses the ticks and shows the stat dialog. onPause posts a tracking
 * record and ends the activity.
 */
package com.bravinia.quisr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

public class GameView extends Activity {
	
	/**
	 * Points needed to win. onCreate replaces it with pointPref, and correctAnswered and
	 * checkRaabAnswers test it with >=.
	 */
	private int MAX_points = 8;
	/**
	 * Set once, when loadedHandler gets its first message. Later messages then skip the thread
	 * shutdown.
	 */
	private boolean playing=false;
	private boolean effectsOn,soundOn;
	/**
	 * The player who touched first in mode 2. deactivateOthers and checkRaabAnswers compare it by
	 * reference against the Spieler entries.
	 */
	private Player whoClicked;
	ProgressDialog loadingDialog;
	private AlertDialog.Builder stat_bld;
	private Dialog stat;
	/**
	 * Start of the current round in milliseconds. onPause and showWinner derive the elapsed
	 * seconds from it.
	 */
	long startzeit=0;
	/**
	 * Incremented once per question built by getNextSQLiteQuestion and reset to 0 whenever a round
	 * starts. Both tracking calls send it minus one.
	 */
	public int fragen_anzahl=0;
	
		/**
		 * While true, checkPlayerClick ignores touches in the colour and answer phases. A touch
		 * sets it as soon as it is accepted, and the tick state machines clear it when the next
		 * colour or answer appears.
		 */
		public boolean locked=true;
		public boolean rightanswered=false;
		
		/**
		 * Tick counts for mode 2. RAAB_TIME is the answering time per correct answer, and
		 * RAAB_QUESTION is how long a question waits for someone to touch.
		 */
		private static final int RAAB_TIME=10, RAAB_QUESTION=18;
		
		/**
		 * Multiplier applied to every tick limit, chosen from speedPref in onCreate. For example,
		 * QUESTION_TIME 12 with ZF_FAST gives 7.2, so ticker must reach 8. Being static, it keeps
		 * its last value when speedPref holds an unexpected character.
		 */
		private static float ZF_SLOW=1.6f;
		private static float ZF_NORMAL=1.0f;
		private static float ZF_FAST=0.6f;
		private static float ZEITFAKTOR=1.0f;
		
		/**
		 * Mode 1 tick limits: question reading time, pause before an answer appears, time each
		 * answer stays, reveal time per correct answer, and the waits after a right or a wrong
		 * claim.
		 */
		private static final int 
		QUESTION_TIME = 12,	
		ANSWER_PAUSE = 1,
		ANSWER_TIME = 6,
		RIGHT_ANSWERS = 5,
		RIGHT_TIME = 2,
		WRONG_TIME = 2;
		/**
		 * Ticks the winner dialog waits before the ranking appears. With 0, the first tick sets
		 * adTimer to 1, so the label briefly gets -1, and the same tick passes the check and
		 * replaces it with END.
		 */
		static final int AD_TIME = 0;
		int currentQ=4;
		/**
		 * Index of the next answer to show, taken from activeQuestion.antwort in the first round
		 * and from viewed in the second.
		 */
		int currentAnt=0;
		/**
		 * While waitForAd is set, ticks count adTimer instead of running the game.
		 */
		public boolean waitForAd=false;
		public int adTimer=0;
		/**
		 * WHERE fragment built from the enabled categories and spliced into every pool query.
		 */
		String katquery;
		
		/**
		 * In mode 1, its antwort list is drained into viewed, secondround and answered, and
		 * gamestate 3 puts every entry back.
		 */
		Question activeQuestion;
		/**
		 * The first character selects the rules: '1' uses reactorUpdate, '2' uses
		 * schlagRaabUpdate. The touch listeners switch on it too.
		 */
		private String spielModus;
		public Typeface tf_droid;
	
	 	// Array with Player
		private Player[] Spieler=new Player[4];
		/**
		 * Both thread references are stopped the same way: copy the reference, null the field,
		 * then interrupt the copy. Code reading the field then already sees no thread.
		 */
		volatile PlayThread thread = null;
		volatile loadMySqlQuestions loadthread;
		
		//Variables for switch detection and player count
		private int farbe=0;
		/**
		 * States: 0 colour choice, 1 question shown, 2 answering, 3 load the next question, 10
		 * after a right claim or a mode 2 result, 11 reveal correct answers, 12 pause before an
		 * answer, 13 after a wrong claim, 20 winner. No update case handles 20.
		 */
		private int gamestate=0;
		/**
		 * Incremented on every tick and reset to 0 at most state changes. The update methods
		 * compare it with the scaled limits.
		 */
		private int ticker=0;
		
		private SoundManager mSoundManager;
		
		//Points for players and the Views to show them
		private int player1points=0, player2points=0, player3points=0, player4points=0;
		/**
		 * Views ending in O sit in the upper half (ids with oben) and those ending in U in the
		 * lower half (unten). The upper ones run the reversed animations.
		 */
		public TextView antwortO,antwortU, frageU, frageO,rightAnswersO,rightAnswersU;
		public TextView spieler1points,spieler2points,spieler3points,spieler4points,stateView;
		public TextView spieler1tapper,spieler2tapper,spieler3tapper,spieler4tapper;
		Button but_startGameO, but_next, but_end, but_startGameU;
		/**
		 * Each player button stacks three ring images, out, in and innest. They show the player's
		 * colour, or the out images once the player is out or deactivated.
		 */
		ImageView but1_out,but2_out,but3_out,but4_out;
		ImageView but1_in,but2_in,but3_in,but4_in;
		ImageView but1_innest,but2_innest,but3_innest,but4_innest;
		View but1con,but2con,but3con,but4con;
		View tapper1con,tapper2con,tapper3con,tapper4con;
	    RelativeLayout answersCon,rightAnswersCon;
	    TableRow lightRow;
	    TableLayout lights;
	    ArrayList<String> categories=new ArrayList<String>();
	    
	   
	    /**
	     * viewed holds answers shown once for the current question, secondround holds answers
	     * shown again after antwort ran empty, and answered holds correctly claimed ones. Every
	     * entry keeps its leading dot.
	     */
	    ArrayList<String> viewed=new ArrayList<String>();
	    ArrayList<String> answered=new ArrayList<String>();
	    ArrayList<String> secondround=new ArrayList<String>();
	    /**
	     * Texts of the mode 2 answer buttons the buzzing player has toggled on.
	     */
	    ArrayList<String> geraabt=new ArrayList<String>();
	    /**
	     * Colour codes from 1 to 4 that are already taken, in the order they were taken.
	     */
	    ArrayList<Integer> chosenColors=new ArrayList<Integer>();
	    /**
	     * Numbers of the buttons whose players joined, from 1 to 4. Most loops test membership
	     * here before touching Spieler, whose entry for button p sits at index p-1.
	     */
	    private ArrayList<Integer> activeButtons=new ArrayList<Integer>();
	    
	    /**
	     * The mode 2 answer buttons built by showAnswers, read back by checkRaabAnswers.
	     */
	    ArrayList<Button> antwortViews=new ArrayList<Button>();
	    /**
	     * Each of these turns a view 180 degrees about its centre. With duration 0 and fillAfter,
	     * the turn is instant and lasting, so text reads correctly from the opposite side.
	     */
	    RotateAnimation ranim2=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    RotateAnimation ranim3=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    RotateAnimation ranimtapper1=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    RotateAnimation ranimtapper2=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    RotateAnimation ranimstart=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    RotateAnimation ranimRightAnswers=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    TableLayout answersTable;
	    Animation right,antwortani,antwortaniverkehrt,frageani,frageaniverkehrt,antwortausani,antwortausaniverkehrt;
	    Animation inner_rot,outer_rot;
	    
		/**
		 * Registers the sounds under ids 1 to 6, which playSound uses elsewhere: 1 colour
		 * accepted, 2 right, 3 wrong, 4 new question, 5 game start, 6 at creation.
		 */
		private void loadSounds() {
			mSoundManager.addSound(1, R.raw.accepted);
			mSoundManager.addSound(2, R.raw.right);
			mSoundManager.addSound(3, R.raw.wrong);
			mSoundManager.addSound(4, R.raw.question);
			mSoundManager.addSound(5, R.raw.activated);
			mSoundManager.addSound(6, R.raw.indentify);
		}
		
		/**
		 * Only buttons of joined players spin. The outer and inner rings turn endlessly until
		 * stopRotation, or until wrongAnswered clears one player's rings.
		 */
		private void startRotation() {
			if(activeButtons.contains(1)) {
				but1_out.startAnimation(outer_rot);
				but1_in.startAnimation(inner_rot);
			}
			if(activeButtons.contains(2)) {		
				but2_out.startAnimation(outer_rot);
				but2_in.startAnimation(inner_rot);
			}
			if(activeButtons.contains(3)) {				
				but3_out.startAnimation(outer_rot);
				but3_in.startAnimation(inner_rot);
			}
			if(activeButtons.contains(4)) {		
				but4_out.startAnimation(outer_rot);
				but4_in.startAnimation(inner_rot);
			}
		}
		
		/**
		 * Clears every ring, joined or not, so it is safe to call whatever activeButtons holds.
		 */
		private void stopRotation() {
			but1_out.clearAnimation();
			but2_out.clearAnimation();
			but3_out.clearAnimation();
			but4_out.clearAnimation();
			but1_in.clearAnimation();
			but2_in.clearAnimation();
			but3_in.clearAnimation();
			but4_in.clearAnimation();
		}
		
		//Handler between main Programm and PlayThread to retrieve Messages like Timer pulse etc.
		final Handler zwischenhandler = new Handler() {
			// Counts ticker on every message, even while paused. After showWinner, it counts
			// adTimer until the wait passes, then adds the ranking to the stat dialog. Otherwise,
			// unless paused, it hands the tick to the state machine for the current mode, and an
			// unknown mode character does nothing.
			@Override
	        public void handleMessage(Message msg) {
					ticker++;
					if(waitForAd) {
						adTimer++;
						but_end.setText("" + (AD_TIME - adTimer));
						if(adTimer>AD_TIME) {
							waitForAd=false;
							adTimer=0;
							but_end.setText("END");
							but_next.setText("NEXT");
							// Collects the joined players and sorts them with Player's own
							// ordering for the ranking list.
							ArrayList<Player> myPlayers=new ArrayList<Player>();
							for(int i=0;i<4;i++) {
								if(Spieler[i]!=null) myPlayers.add(Spieler[i]);
							}
							Collections.sort(myPlayers);
							ListView statList=new ListView(getBaseContext());
							StatAdapter myStatAdapter=new StatAdapter(getBaseContext(),myPlayers);
							statList.setAdapter(myStatAdapter);
							// The ranking list is half the screen width wide, using the metrics
							// read in onCreate.
							stat.addContentView(statList,new ViewGroup.LayoutParams(dm.widthPixels/2, ViewGroup.LayoutParams.WRAP_CONTENT));
						}
					}
					else {
						// showWinner sets paused, and the next-round button clears it, so no game
						// state advances while the dialog is open.
						if(!paused) {
							switch(spielModus.charAt(0)) {
							case '1': 
								reactorUpdate();
								break;
							case '2':
								schlagRaabUpdate();
								break;
							}
						}
					}
				}
		};

		//Handler to retrieve Messages from the loadMySqlQuestion-Thread
		final Handler loadedHandler = new Handler() {
			// The loading thread reports through this handler. Only the first message acts: it
			// marks playing and stops that thread.
			@Override
	        public void handleMessage(Message msg) {

					if(!playing) {	
						playing=true;
						if(loadthread!=null) {
							loadthread.setRunning(false);
							// Nulling the field before the interrupt keeps the back key, onPause
							// and the end button from stopping the same thread again.
							Thread moribund=loadthread;
							loadthread=null;
							moribund.interrupt();
						}
						
					}
				}
		};
		
		/**
		 * Screen metrics filled in onCreate. They are used for the slide distances in showAnswers
		 * and the width of the ranking list.
		 */
		private DisplayMetrics dm;	
			
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		// Sets up the window, picks and if needed copies the question database for the language,
		// and starts the loading thread. It then binds the views, prepares animations, sounds and
		// the winner dialog, fetches a first question and starts the tick thread.
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateFullscreenStatus(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		setContentView(R.layout.game);
		
		
		// Orbitron is used for scores, tapper labels and buttons, and Droid Serif for questions
		// and answers.
		Typeface tf_orbi = Typeface.createFromAsset(getAssets(), "fonts/Orbitron-Medium.ttf");
		tf_droid = Typeface.createFromAsset(getAssets(), "fonts/DroidSerif-Regular.ttf");
	    dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    //Einbinden der Preferences.xml zur Speicherung der Einstellungen
	    SharedPreferences einstellungen=PreferenceScreen.getAnwendungsEinstellungen(this);
	    
	    // The value sys means follow the device. Only in that case are categories gathered here;
	    // onResume gathers them again in every case.
	    String locale = einstellungen.getString("languagePref","sys");
	    if(locale.equals("sys")) {
	    	// getISO3Language gives three-letter codes such as deu, fra or spa, so the startsWith
	    	// checks below still match. For example, spa matches sp. An explicit es preference is
	    	// mapped to sp so both paths lead to the same database.
	    	locale=getResources().getConfiguration().locale.getISO3Language();
	    	
	    	if(einstellungen.getBoolean("checkboxHistory",true)) {
			    categories.add(getResources().getString(R.string.pref_history));
			}
			if(einstellungen.getBoolean("checkboxGeo",true)) {
			    categories.add(getResources().getString(R.string.pref_geo));
			}
			if(einstellungen.getBoolean("checkboxBio",true)) {
			    categories.add(getResources().getString(R.string.pref_bio));
			}
			if(einstellungen.getBoolean("checkboxArt",true)) {
			    categories.add(getResources().getString(R.string.pref_art));
			}
			if(einstellungen.getBoolean("checkboxSport",true)) {
			    categories.add(getResources().getString(R.string.pref_sport));
			}
			if(einstellungen.getBoolean("checkboxEntertainment",true)) {
			    categories.add(getResources().getString(R.string.pref_entertainment));
			}
			if(einstellungen.getBoolean("checkboxScience",true)) {
			    categories.add(getResources().getString(R.string.pref_science));
			}
			if(einstellungen.getBoolean("checkboxMisc",true)) {
			    categories.add(getResources().getString(R.string.pref_miscellaneous));
			}
			
			// Builds an OR-chain for the WHERE clauses. For example, two categories give
			// kategorie='A' OR kategorie='B'. With no category checked it is a condition that
			// matches nothing, so the pool is empty.
			katquery="";
			// Categories are plain strings pasted between quotes into the SQL. A category name
			// containing a quote would break the query.
			for(int i=0;i<categories.size();i++) {
				katquery+="kategorie='"+categories.get(i)+"'";
				if(i<categories.size()-1) katquery+=" OR ";
			}
			if(categories.isEmpty()) katquery="0";
	    }
	    else if(locale.startsWith("es")) locale="sp";
		
		String dataB;
		// Any language other than German, French or Spanish falls back to the English database
		// file.
		if(locale.startsWith("de")) dataB="Quisr4DataDE.db";
		else if(locale.startsWith("fr")) dataB="Quisr4DataFR.db";
		else if(locale.startsWith("sp")) dataB="Quisr4DataES.db";
		else dataB="Quisr4DataEN.db";
		
		SQLiteDatabase mySecureDB=this.openOrCreateDatabase("secure", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		
		
        // Absolute path where Android keeps a database of this name for the app, used as the copy
        // target.
        String DB_DESTINATION = getDatabasePath(dataB).getPath();
      
        //Copy the database from the assets if it can't be opened
        try {
              // Opening read-only only probes whether a readable database exists. Any
              // SQLiteException leads to copying the bundled asset over that path.
              SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(DB_DESTINATION, null, SQLiteDatabase.OPEN_READONLY);
              checkDB.close();
        } catch (SQLiteException e) {
              try {
                    InputStream is = getAssets().open(dataB);
                    OutputStream os =  new FileOutputStream(DB_DESTINATION);
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at the end of the stream, and the loop also stops if it
                    // returns 0.
                    while ( (length = is.read(buffer)) > 0) {
                          os.write(buffer, 0, length);
                    }
                    os.flush();
                    os.close();
                    is.close();
              } catch (IOException f) {
                    // A failed copy becomes an Error, so onCreate cannot continue without a
                    // question database.
                    throw new Error("Unable to copy database");
              }

        }
		
		myQdb=this.openOrCreateDatabase(dataB, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		myQdb.setVersion(1);
		myQdb.setLocale(new Locale(einstellungen.getString("languagePref","sys")));
		
		// showed_fragen records the ids already asked, so getNextSQLiteQuestion can skip them
		// until the pool is mostly used.
		myQdb.execSQL(CREATE_TABLE_SHOWEDFRAGEN);
		mySecureDB.close();
	    
	    // The mode preference is kept as a string, and only its first character is used.
	    spielModus=einstellungen.getString("modusPref","1");
	    
	    effectsOn=einstellungen.getBoolean("checkboxEffects",true);
	    soundOn=einstellungen.getBoolean("checkboxSound",true);
	    
	    String zf=einstellungen.getString("speedPref","2");
	    // pointPref must hold digits, since parseInt throws NumberFormatException otherwise.
	    MAX_points=Integer.parseInt(einstellungen.getString("pointPref","8"));
	    
	    // A first character other than 1, 2 or 3 leaves ZEITFAKTOR unchanged.
	    switch(zf.charAt(0)) {
	    case '1':ZEITFAKTOR=ZF_SLOW;
	    break;
	    case '2':ZEITFAKTOR=ZF_NORMAL;
	    break;
	    case '3':ZEITFAKTOR=ZF_FAST;
	    break;
	    }
	    // checkboxPrivat switches every query to the private question tables. The user name goes
	    // to the loading thread.
	    privatQuestions=einstellungen.getBoolean("checkboxPrivat",false);
	    String quser=einstellungen.getString("user","");
	    
	    //Start Loading Thread
	    if(locale.startsWith("de"))
	    	loadthread=new loadMySqlQuestions(loadedHandler,myQdb,"de",privatQuestions,quser);
	    else if(locale.startsWith("fr"))
	    	loadthread=new loadMySqlQuestions(loadedHandler,myQdb,"fr",privatQuestions,quser);
	    else if(locale.startsWith("sp"))
	    	loadthread=new loadMySqlQuestions(loadedHandler,myQdb,"es",privatQuestions,quser);
	    else
	    	loadthread=new loadMySqlQuestions(loadedHandler,myQdb,"en",privatQuestions,quser);
	    // The loading thread gets loadedHandler, the database and a two-letter language code; it
	    // must be marked running before start.
	    loadthread.setRunning(true);
		loadthread.start();
		
	    //Finde alle Views im Spielscreen
	    answersCon=(RelativeLayout) findViewById(R.id.antwortBoxen); answersCon.bringToFront();
	    // Each question and answer text exists twice, one for each half of the screen, and both
	    // always get the same text.
	    antwortO=(TextView) findViewById(R.id.antwortOben);antwortO.setTypeface(tf_droid); frageO=(TextView) findViewById(R.id.fragenBoxOben); frageO.setTypeface(tf_droid);
	    antwortU=(TextView) findViewById(R.id.anwortUnten); antwortU.setTypeface(tf_droid); frageU=(TextView) findViewById(R.id.fragenBoxUnten); frageU.setTypeface(tf_droid);
	    spieler1points=(TextView) findViewById(R.id.points01); spieler1tapper=(TextView) findViewById(R.id.tapText1);tapper1con=findViewById(R.id.tapper_eins);
	    spieler2points=(TextView) findViewById(R.id.points02); spieler2tapper=(TextView) findViewById(R.id.tapText2);tapper2con=findViewById(R.id.tapper_zwei);
	    spieler3points=(TextView) findViewById(R.id.points03); spieler3tapper=(TextView) findViewById(R.id.tapText3);tapper3con=findViewById(R.id.tapper_drei);
	    spieler4points=(TextView) findViewById(R.id.points04); spieler4tapper=(TextView) findViewById(R.id.tapText4);tapper4con=findViewById(R.id.tapper_vier);
	    
	    spieler1points.setTypeface(tf_orbi);spieler2points.setTypeface(tf_orbi);spieler3points.setTypeface(tf_orbi);spieler4points.setTypeface(tf_orbi);
	    spieler1tapper.setTypeface(tf_orbi);spieler2tapper.setTypeface(tf_orbi);spieler3tapper.setTypeface(tf_orbi);spieler4tapper.setTypeface(tf_orbi);


	    // The colour-choice phase fills the answer boxes with solid colour and no shadow. These
	    // calls set the normal transparent look with a shadow.
	    antwortO.setBackgroundColor(Color.TRANSPARENT);
	    antwortU.setBackgroundColor(Color.TRANSPARENT);
	    //Shadow um den Text
	    antwortO.setShadowLayer(5f, 3, 3, Color.rgb(40, 40, 40));
	    antwortU.setShadowLayer(5f, 3, 3, Color.rgb(40, 40, 40));
	    
	    //BUTTONS ZUM SPIELEN
	    but1con=findViewById(R.id.but_eins); but2con=findViewById(R.id.but_zwei);
	    but3con=findViewById(R.id.but_drei); but4con=findViewById(R.id.but_vier);
	    // One listener per corner button. The listener decides, from the mode and gamestate,
	    // whether a touch joins, buzzes or claims.
	    but1con.setOnTouchListener(new Player1TouchListener());
	    but2con.setOnTouchListener(new Player2TouchListener());
	    but3con.setOnTouchListener(new Player3TouchListener());
	    but4con.setOnTouchListener(new Player4TouchListener());

	    
	    // Text views that list the correct answers in reveal state 11.
	    rightAnswersO=(TextView) findViewById(R.id.richtigeAntwortOben);
	    rightAnswersU=(TextView) findViewById(R.id.richtigeAntwortUnten);
	    rightAnswersO.setTypeface(tf_droid);
	    rightAnswersU.setTypeface(tf_droid);
	    
	    rightAnswersCon=(RelativeLayout) findViewById(R.id.rightanswers);
	    lightRow=(TableRow) findViewById(R.id.lightrow);
	    	    
	    rightAnswersCon.bringToFront();
	    answersTable=(TableLayout) findViewById(R.id.antwortBox);
	    //User Points setzen, aber eigentlich nur am Anfang oder wenn Spiel neu gestartet wird
	    spieler1points.setText("" + player1points);
	    spieler2points.setText("" + player2points);
	    spieler3points.setText("" + player3points);
	    spieler4points.setText("" + player4points);
	    
	    but_startGameO=(Button) findViewById(R.id.but_startgame_oben);
	    but_startGameU=(Button) findViewById(R.id.but_startgame_unten);
	    but_startGameO.setTypeface(tf_orbi);
	    but_startGameU.setTypeface(tf_orbi);
	   
	    lights=(TableLayout)findViewById(R.id.lightbox);
		
		// Clears the answer history, in case it still holds entries.
		viewed.clear();
		secondround.clear();
		
		
		stateView=(TextView)findViewById(R.id.state);
		
	    //Obere Tapper und Startbutton um 180 Grad drehen
	    ranimtapper1.setFillAfter(true);
	    // The upper two tapper labels and the upper start button are turned to face the far side
	    // before anything is shown.
	    ranimtapper1.setDuration(0);
	    spieler1tapper.setAnimation(ranimtapper1);
	    
	    ranimtapper2.setFillAfter(true);
	    ranimtapper2.setDuration(0);
	    spieler2tapper.setAnimation(ranimtapper2);

	    ranimstart.setFillAfter(true);
	    ranimstart.setDuration(0);
	    but_startGameO.setAnimation(ranimstart);
	    
	    // Prepared here, but only started on rightAnswersO when state 11 reveals the answers.
	    ranimRightAnswers.setFillAfter(true);
	    ranimRightAnswers.setDuration(0);       
		
		// Question and answer animations come in pairs: the reversed ones go to the upper views.
		antwortani=AnimationUtils.loadAnimation(this, R.anim.antwort);
		antwortaniverkehrt=AnimationUtils.loadAnimation(this, R.anim.antwort_verkehrt);
		frageani=AnimationUtils.loadAnimation(this, R.anim.frage);
		frageaniverkehrt=AnimationUtils.loadAnimation(this, R.anim.frage_verkehrt);
		right=AnimationUtils.loadAnimation(this, R.anim.right);
		
		// reset, restart mode, infinite repeat and a linear interpolator together give a steady
		// endless spin of the ring images.
		outer_rot=AnimationUtils.loadAnimation(this, R.anim.but_rot_right);
		outer_rot.reset();
		outer_rot.setRepeatMode(Animation.RESTART);
		outer_rot.setRepeatCount(Animation.INFINITE);
		outer_rot.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
			
		inner_rot=AnimationUtils.loadAnimation(this, R.anim.but_rot_inner);
		inner_rot.reset();
		inner_rot.setRepeatMode(Animation.RESTART);
		inner_rot.setRepeatCount(Animation.INFINITE);
		inner_rot.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		
		// Each ring image starts with no animation. startRotation adds the spin only for joined
		// buttons.
		but1_out=(ImageView)findViewById(R.id.einsauszen);but1_out.clearAnimation();
		but1_in=(ImageView)findViewById(R.id.einsmitte);but1_in.clearAnimation();
		
		but2_out=(ImageView)findViewById(R.id.zweiauszen);but2_out.clearAnimation();
		but2_in=(ImageView)findViewById(R.id.zweimitte);but2_in.clearAnimation();
		
		but3_out=(ImageView)findViewById(R.id.dreiauszen);but3_out.clearAnimation();
		but3_in=(ImageView)findViewById(R.id.dreimitte);but3_in.clearAnimation();		
		
		but4_out=(ImageView)findViewById(R.id.vierauszen);but4_out.clearAnimation();
		but4_in=(ImageView)findViewById(R.id.viermitte);but4_in.clearAnimation();
		
		but1_innest=(ImageView)findViewById(R.id.einsinnen);
		but2_innest=(ImageView)findViewById(R.id.zweiinnen);
		but3_innest=(ImageView)findViewById(R.id.dreiinnen);
		but4_innest=(ImageView)findViewById(R.id.vierinnen);
		
	    // The sound manager must be initialised before loadSounds registers ids, since the
	    // playSound calls depend on them.
	    mSoundManager = new SoundManager();
	    mSoundManager.initSounds(getBaseContext());
	    loadSounds();
	    
	    // The winner layout is inflated once and reused by showWinner. The dialog cannot be
	    // cancelled, so only its two buttons close it.
	    LayoutInflater inflater = LayoutInflater.from(this);
	    addView = inflater.inflate(R.layout.nextlevel, null);
	    but_next=(Button)addView.findViewById(R.id.but_next);
	    but_end=(Button)addView.findViewById(R.id.but_end);
	    stat=new Dialog(this);
		stat.requestWindowFeature(Window.FEATURE_NO_TITLE);
		stat.setCancelable(false);
	    but_next.setTypeface(tf_orbi);
	    but_end.setTypeface(tf_orbi);
		
		// Ends the game from the winner dialog: closes it, stops both threads the same way as the
		// back key, then finishes.
		but_end.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stat.cancel();

				if(thread!=null) {
					Thread moribund=thread;
					thread=null;
					moribund.interrupt();
				}
				if(loadthread!=null) {
					Thread moribund=loadthread;
					loadthread=null;
					moribund.interrupt();
				}
				finish();
			}
		});
	    
	    // Starts another round with the same players. Both the Spieler scores and the mode 1
	    // counters must be zeroed, because correctAnswered copies the counters into Spieler.
	    but_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				for(int i=0;i<4;i++) {
					if(Spieler[i]!=null) Spieler[i].points=0;
				}
				
				player4points = player3points = player2points = player1points = 0;
				
				for(int i=0;i<4;i++) {
					if(Spieler[i]!=null) {
						Spieler[i].points=0;
						Spieler[i].playerpointsTV.setText("0");
					}
				}
				// State 3 makes the next tick fetch a fresh question, and clearing paused lets
				// ticks reach the state machine again.
				gamestate=3;
				 paused=false;
				stat.cancel();
				startzeit=System.currentTimeMillis();
				fragen_anzahl=0;
			}
		});
	    
	    // A second winner prompt, built with next-round and exit actions, that resets scores like
	    // the next-round button.
	    stat_bld=new AlertDialog.Builder(this);
	    stat_bld.setMessage(R.string.winner_msg)
	    .setCancelable(false)
	    .setPositiveButton(R.string.winner_nextround, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int id) {
				
				for(int i=0;i<4;i++) {
					if(Spieler[i]!=null) Spieler[i].points=0;
				}
				
				player4points = player3points = player2points = player1points = 0;
				
				for(int i=0;i<4;i++) {
					if(Spieler[i]!=null) {
						Spieler[i].points=0;
						Spieler[i].playerpointsTV.setText("0");
					}
				}
				gamestate=3;
				startzeit=System.currentTimeMillis();
				fragen_anzahl=0;
			}
	    })
	    .setNegativeButton(R.string.winner_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               finish();
                dialog.cancel();
            }
       });

	    //Erste Frage in Spieler-auswahlphase
	    activeQuestion=getNextSQLiteQuestion();
	    frageU.setText(R.string.farbwahl);
	    frageO.setText(R.string.farbwahl);
	
	    frageU.setVisibility(View.VISIBLE);
	    frageO.setVisibility(View.VISIBLE);
	    
	    frageO.bringToFront();
	    frageU.bringToFront();
	    frageO.startAnimation(frageaniverkehrt);
	    frageU.startAnimation(frageani);
	   
	    rightAnswersCon.bringToFront();
	    
	    // The tick thread starts only after every view and field it drives is ready. onResume
	    // starts another only when this reference is null.
	    thread=new PlayThread(zwischenhandler);
		thread.setRunning(true);
		thread.start();
		
		startzeit=System.currentTimeMillis();
		fragen_anzahl=0;
		
		// Sound 6 marks the start of the colour-choice phase.
		if(soundOn) mSoundManager.playSound(6);
		
	}
	
    /**
     * Only question_ID is inserted into these tables. Each row means that question was already
     * asked, and showed always takes its default of 1.
     */
    final String CREATE_TABLE_SHOWEDFRAGEN="CREATE TABLE IF NOT EXISTS showed_fragen (" +
		    "question_ID INTEGER PRIMARY KEY," +
		    "showed INTEGER DEFAULT 1);";
    
    final String CREATE_TABLE_SHOWEDPRIVATEFRAGEN="CREATE TABLE IF NOT EXISTS showed_private_fragen (" +
    "question_ID INTEGER PRIMARY KEY," +
    "showed INTEGER DEFAULT 1);";
	
    public void onStop()
    {    
         super.onStop();       
    }
    
    private Locale locale = null;
   
    /**
     * If the stored language differs from the current one, it switches the default locale and the
     * resource configuration, then sets the tapper and start texts again in that language. It then
     * rebuilds the category filter and starts a tick thread if none is running.
     */
    public void onResume()
    {
    	
         super.onResume();
         SharedPreferences einstellungen=PreferenceScreen.getAnwendungsEinstellungen(this);
    	    
     	String lang = einstellungen.getString("languagePref", "sys");
 		Configuration config = getBaseContext().getResources().getConfiguration();
 	
 		// getLanguage gives the two-letter code, such as de, which is compared directly with the
 		// preference value.
 		if (!"sys".equals(lang) && !config.locale.getLanguage().equals(lang)) {
 			locale = new Locale(lang);
 			Locale.setDefault(locale);
 			config.locale = locale;
 			getBaseContext().getResources().updateConfiguration(config,
 					getBaseContext().getResources().getDisplayMetrics());
 			// Views already on screen keep their old text, so these strings are set again after
 			// the configuration change.
 			TextView tapperText1= (TextView)findViewById(R.id.tapText1);
 			tapperText1.setText(getResources().getString(R.string.tapper));
 			TextView tapperText2= (TextView)findViewById(R.id.tapText2);
 			tapperText2.setText(getResources().getString(R.string.tapper));
 			TextView tapperText3= (TextView)findViewById(R.id.tapText3);
 			tapperText3.setText(getResources().getString(R.string.tapper));
 			TextView tapperText4= (TextView)findViewById(R.id.tapText4);
 			tapperText4.setText(getResources().getString(R.string.tapper));
 			
 			Button startButtonLower= (Button)findViewById(R.id.but_startgame_unten);
			startButtonLower.setText(getResources().getString(R.string.but_startgame));
 			Button startButtonUpper= (Button)findViewById(R.id.but_startgame_oben);
 			startButtonUpper.setText(getResources().getString(R.string.but_startgame));
 			
 		}
         
         
         
         // categories is not cleared first. When onCreate already filled it, each enabled category
         // appears twice, as in kategorie='A' OR kategorie='A', and repeated OR terms select the
         // same rows.
         if(einstellungen.getBoolean("checkboxHistory",true)) {
 		    categories.add(getResources().getString(R.string.pref_history));
 		}
 		if(einstellungen.getBoolean("checkboxGeo",true)) {
 		    categories.add(getResources().getString(R.string.pref_geo));
 		}
 		if(einstellungen.getBoolean("checkboxBio",true)) {
 		    categories.add(getResources().getString(R.string.pref_bio));
 		}
 		if(einstellungen.getBoolean("checkboxArt",true)) {
 		    categories.add(getResources().getString(R.string.pref_art));
 		}
 		if(einstellungen.getBoolean("checkboxSport",true)) {
 		    categories.add(getResources().getString(R.string.pref_sport));
 		}
 		if(einstellungen.getBoolean("checkboxEntertainment",true)) {
 		    categories.add(getResources().getString(R.string.pref_entertainment));
 		}
 		if(einstellungen.getBoolean("checkboxScience",true)) {
 		    categories.add(getResources().getString(R.string.pref_science));
 		}
 		if(einstellungen.getBoolean("checkboxMisc",true)) {
 		    categories.add(getResources().getString(R.string.pref_miscellaneous));
 		}

 		
 		katquery="";
 		for(int i=0;i<categories.size();i++) {
 			katquery+="kategorie='"+categories.get(i)+"'";
 			if(i<categories.size()-1) katquery+=" OR ";
 		}
 		if(categories.isEmpty()) katquery="0";
 		Log.i(this.toString(), "KATQUERY: "+katquery);
         
         Log.d(this.toString(), "onResume()");
         // thread is null only after it has been stopped, so this avoids running two tick threads
         // at once.
         if(thread==null) {
        	 Log.d(this.toString(), "Set Running");
        	 thread=new PlayThread(zwischenhandler);
         
        	 thread.setRunning(true);
        	 thread.start();
         }
    }

    //Zurueckbutton beendet das Spiel, andere Tasten gehen an die Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key stops both threads and finishes, and reports the key as handled. Other keys
        // go to the default handling.
        boolean bEventHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (thread != null) {
                Thread moribund = thread;
                thread = null;
                moribund.interrupt();
            }
            if (loadthread != null) {
                Thread moribund = loadthread;
                loadthread = null;
                moribund.interrupt();
            }
            finish();

            bEventHandled = true;
        } else {
            bEventHandled = super.onKeyDown(keyCode, event);
        }

        return bEventHandled;

    }

    // Stops the threads and finishes the game when the activity goes to the background
    public void onPause() {
        // Leaving the foreground always ends the game: a tracking record is posted first, then
        // both threads stop and the activity finishes.
        super.onPause();
        Log.i(this.toString(), this.toString() + "FINISH IT");
        
        //Gibt die Tracking-Daten per JSON weiter
        JSONhandler jason=new JSONhandler();
        
        String user=PreferenceScreen.getAnwendungsEinstellungen(this).getString("user", "");
        // The language code is sent as the question calls send it, for example de or es.
        String language=getResources().getConfiguration().locale.getLanguage();
        // The cast applies to the millisecond difference before the division, so 125400 ms becomes
        // 125.
        int spielzeit=(int)(System.currentTimeMillis()-startzeit)/1000;
        String modus="mp";
        if(spielModus.charAt(0)=='2') {
     	   modus="mpr";
        }
        // Mode is mp or mpr, depending on spielModus. The question count is sent minus one, and
        // the other arguments are fixed values.
        jason.postTracking(user, language.toLowerCase(), spielzeit, modus, false, 0, 0, 0, fragen_anzahl-1, false, 0);
        
        if (thread != null) {
            Thread moribund = thread;
            thread = null;
            moribund.interrupt();
        }
        if (loadthread != null) {
            Thread moribund = loadthread;
            loadthread = null;
            moribund.interrupt();
        }
        finish();
    }
	
	/**
	 * Set by showWinner and cleared by the next-round button. While set, ticks do not reach the
	 * state machines.
	 */
	boolean paused=false;
	
		/**
		 * Number of correct answers listed by state 11. After the first reveal tick, it scales how
		 * long the list stays.
		 */
		private int rights;
		/**
		 * Winner dialog layout inflated once in onCreate and filled by showWinner.
		 */
		View addView;
		AlertDialog alertDialog;
		
		/**
		 * Handles touches on button 1, which belongs to Spieler[0] on the upper side.
		 */
		class Player1TouchListener implements View.OnTouchListener {

	        public boolean onTouch(View v, MotionEvent event) {
	            
	            // Mode 1: during colour choice, or once this button joined, the touch goes to
	            // checkPlayerClick. Otherwise a late touch joins with the next free colour.
	            switch(spielModus.charAt(0)) {
				case '1':
					if(gamestate==0 || activeButtons.contains(1)) 
						checkPlayerClick(spieler1points,but1_out,but1_in,but1_innest,1,spieler1tapper);
					else if(gamestate!=0) activateButton(spieler1points,but1_out,but1_in,but1_innest,1,spieler1tapper,0);
					break;
				// Mode 2: in state 0 the touch joins. In state 1 the first joined player to touch
				// becomes whoClicked, the others are greyed and the answers open facing the upper
				// side. In state 2 only that player can submit.
				case '2':
					switch(gamestate) {
						case 0:
							checkPlayerClick(spieler1points,but1_out,but1_in,but1_innest,1,spieler1tapper);
							break;
						case 1:
							if(activeButtons.contains(1)) {
								ticker=0;gamestate=2;
								whoClicked=Spieler[0];
								deactivateOthers();
								showAnswers('o');
								if(effectsOn) {
									but1con.clearAnimation();
									but1con.startAnimation(right);
								}
							}
							else activateButton(spieler1points,but1_out,but1_in,but1_innest,1,spieler1tapper,0);
							break;
						case 2:
							// Submitting requires more than 3 ticks since the buzz, so a touch
							// right after buzzing does not end the choice at once.
							if(whoClicked==Spieler[0] && ticker>3) {
								ticker=0;
								checkRaabAnswers();
								gamestate=10;
							}
						break;
			            
			        }
				}
	            // There is no check on the event action, so each touch event passed to this
	            // listener is handled.
	            return false;
	        }
	    }
	    /**
	     * Same rules as button 1 for button 2 and Spieler[1], whose answer grid also faces the
	     * upper side.
	     */
	    class Player2TouchListener implements View.OnTouchListener {

	        public boolean onTouch(View v, MotionEvent event) {
	            switch(spielModus.charAt(0)) {
				case '1':
					if(gamestate==0 || activeButtons.contains(2)) 
						checkPlayerClick(spieler2points,but2_out,but2_in,but2_innest,2,spieler2tapper);
					else if(gamestate!=0) activateButton(spieler2points,but2_out,but2_in,but2_innest,2,spieler2tapper,0);
					break;
				case '2':
					switch(gamestate) {
						case 0:
							checkPlayerClick(spieler2points,but2_out,but2_in,but2_innest,2,spieler2tapper);
							break;
						case 1:
							if(activeButtons.contains(2)) {
								ticker=0;gamestate=2;
								whoClicked=Spieler[1];
								deactivateOthers();
								showAnswers('o');
								if(effectsOn) {
									but2con.clearAnimation();
									but2con.startAnimation(right);
								}
							}
							else activateButton(spieler2points,but2_out,but2_in,but2_innest,2,spieler2tapper,0);
							break;
						case 2:
							if(whoClicked==Spieler[1] && ticker>3) {
								ticker=0;
								checkRaabAnswers();
								gamestate=10;
							}
						break;
			            
			        }
				}
	            return false;
	        }
	    }

	    /**
	     * Same rules for button 3 and Spieler[2]. A buzz here opens the answer grid facing the
	     * lower side.
	     */
	    class Player3TouchListener implements View.OnTouchListener {

	        public boolean onTouch(View v, MotionEvent event) {
	            switch(spielModus.charAt(0)) {
				case '1':
					if(gamestate==0 || activeButtons.contains(3)) 
						checkPlayerClick(spieler3points,but3_out,but3_in,but3_innest,3,spieler3tapper);
					else if(gamestate!=0) activateButton(spieler3points,but3_out,but3_in,but3_innest,3,spieler3tapper,0);
					break;
				case '2':
					switch(gamestate) {
						case 0:
							checkPlayerClick(spieler3points,but3_out,but3_in,but3_innest,3,spieler3tapper);
							break;
						case 1:
							if(activeButtons.contains(3)) {
								ticker=0;gamestate=2;
								whoClicked=Spieler[2];
								deactivateOthers();
								showAnswers('u');
								if(effectsOn) {
									but3con.clearAnimation();
									but3con.startAnimation(right);
								}
							}
							else activateButton(spieler3points,but3_out,but3_in,but3_innest,3,spieler3tapper,0);
							break;
						case 2:
							if(whoClicked==Spieler[2] && ticker>3) {
								ticker=0;
								checkRaabAnswers();
								gamestate=10;
							}
						break;
			            
			        }
				}
	            return false;
	        }
	    }
	    
	    /**
	     * Same rules for button 4 and Spieler[3], with the answer grid facing the lower side.
	     */
	    class Player4TouchListener implements View.OnTouchListener {

	        public boolean onTouch(View v, MotionEvent event) {
	            
	            switch(spielModus.charAt(0)) {
				case '1':
					if(gamestate==0 || activeButtons.contains(4)) 
						checkPlayerClick(spieler4points,but4_out,but4_in,but4_innest,4,spieler4tapper);
					else if(gamestate!=0) activateButton(spieler4points,but4_out,but4_in,but4_innest,4,spieler4tapper,0);
					break;
				case '2':
					switch(gamestate) {
						case 0:
							checkPlayerClick(spieler4points,but4_out,but4_in,but4_innest,4,spieler4tapper);
							break;
						case 1:
							if(activeButtons.contains(4)) {
								ticker=0;gamestate=2;
								whoClicked=Spieler[3];
								deactivateOthers();
								showAnswers('u');
								if(effectsOn) {
									but4con.clearAnimation();
									but4con.startAnimation(right);
								}
							}
							else activateButton(spieler4points,but4_out,but4_in,but4_innest,4,spieler4tapper,0);
							break;
						case 2:
							if(whoClicked==Spieler[3] && ticker>3) {
								ticker=0;
								checkRaabAnswers();
								gamestate=10;
							}
						break;
			            
			        }
				}
	            return false;
	        }
	    }
	    
	    /**
	     * Toggles one mode 2 answer: it adds or removes the button text in geraabt and shows
	     * yellow for chosen or grey for not chosen. stateView then lists the current choice.
	     */
	    class raabClickListener implements View.OnClickListener {
	     
	    	public void onClick(View v) {
	    		TextView clicked=(TextView)v;
	    		if(geraabt.contains(clicked.getText())) {
	    			geraabt.remove(clicked.getText());
	    			clicked.setBackgroundColor(Color.argb(100,100,100,100));
	    			clicked.setTextColor(Color.WHITE);
	    			v.setPressed(false);
	    		}
	    		else {
	    			// The text is turned into a String before storing, so geraabt holds only
	    			// Strings.
	    			geraabt.add(""+clicked.getText());
	    			clicked.setBackgroundColor(Color.YELLOW);
	    			clicked.setTextColor(Color.BLACK);
	    			v.setPressed(true);
	    		}
	    		stateView.setText(geraabt.toString());
	    	}    	
	    	
	    }
	    
	    /**
	     * Opens the app's store details page through an ACTION_VIEW intent.
	     */
	    class rateClickListener implements View.OnClickListener {
	    	
	    	public void onClick(View v) {
	    		String search="market://details?id=com.bravinia.quisr";
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(search));
	            startActivity(intent);
	    	}
	    	
	    }
	

	/**
	 * Handles a join or an answer claim, depending on gamestate. Any exception inside is caught
	 * and ignored, so a failed claim leaves the state as it was.
	 */
	private void checkPlayerClick(TextView playerPoints,ImageView outerCircle,ImageView middleCircle,ImageView innerCircle,int p,TextView tapper) {
		
		try {
		//Player-Auswahlphase
		if(gamestate==0) {
			// In state 0, a touch only counts after a tick has offered a colour and unlocked.
			// Locking at once lets only one player take each offered colour.
			if(!locked) {


			if(!activeButtons.contains(p)) {
				locked=true;
				// When the activity's string form contains lite, at most two colours may be taken.
				if(toString().contains("lite") && chosenColors.size()>=2) {
					Toast.makeText(getBaseContext(), R.string.liteSpieler, Toast.LENGTH_LONG).show();
				}
				else {
					activateButton(playerPoints,outerCircle,middleCircle,innerCircle,p,tapper,farbe);

					// When the fourth colour is taken, play starts at once, doing the same steps
					// as startButtonPressed.
					if(chosenColors.size()==4) {
						
						but_startGameU.clearAnimation();
						but_startGameO.clearAnimation();
						but_startGameO.setVisibility(View.INVISIBLE);
						but_startGameU.setVisibility(View.INVISIBLE);
						answersCon.clearAnimation();
						answersCon.setVisibility(View.INVISIBLE);
						
					    antwortO.setBackgroundColor(Color.TRANSPARENT);
					    antwortU.setBackgroundColor(Color.TRANSPARENT);
					    //Shadow um den Text
					    antwortO.setShadowLayer(5f, 3, 3, Color.rgb(40, 40, 40));
					    antwortU.setShadowLayer(5f, 3, 3, Color.rgb(40, 40, 40));
						
						activeQuestion=getNextSQLiteQuestion();
						frageU.setText(activeQuestion.frage);
						frageO.setText(activeQuestion.frage);

						frageO.startAnimation(frageaniverkehrt);
						frageU.startAnimation(frageani);
						gamestate=1;
						lights.setVisibility(View.VISIBLE);
						setBackButtons();
					}
				}
			}
			}
		}
		
		//Antwort-Auswahlphase
		
		else if(gamestate==2) {
			// A claim needs the player not out and the answer unlocked. Locking right away makes
			// the first valid touch the only one judged for that answer.
			if(!Spieler[p-1].out && !locked) {
				ticker=0;
				locked=true;
				// The answer being judged is the last one shown: the last entry of viewed in the
				// first round, or of secondround once the second round has begun.
				if(viewed.size()>0 && secondround.size()==0) {
					if(answerCorrect(viewed.get(viewed.size()-1))) {
						correctAnswered(p,playerPoints);
					}
					else {
						wrongAnswered(p,outerCircle,middleCircle,innerCircle);
					}
				}
				else {
					if(answerCorrect(secondround.get(secondround.size()-1))) {
						correctAnswered(p,playerPoints);	
					}
					else {
						wrongAnswered(p,outerCircle,middleCircle,innerCircle);					
					}
				}
			}
		}
	}
	catch(Exception e) {
		
	}
	}
	
	
	/**
	 * Restores each joined player's own ring images after deactivateOthers or wrongAnswered greyed
	 * them.
	 */
	public void setBackButtons() {
		if(activeButtons.contains(1)) {
			but1_out.setImageDrawable(Spieler[0].but_out);
			but1_in.setImageDrawable(Spieler[0].but_middle);
			but1_innest.setImageDrawable(Spieler[0].but_in);}
		if(activeButtons.contains(2)) {
			but2_out.setImageDrawable(Spieler[1].but_out);
			but2_in.setImageDrawable(Spieler[1].but_middle);
			but2_innest.setImageDrawable(Spieler[1].but_in);}
		if(activeButtons.contains(3)) {
			but3_out.setImageDrawable(Spieler[2].but_out);
			but3_in.setImageDrawable(Spieler[2].but_middle);
			but3_innest.setImageDrawable(Spieler[2].but_in);}
		if(activeButtons.contains(4)) {
			but4_out.setImageDrawable(Spieler[3].but_out);
			but4_in.setImageDrawable(Spieler[3].but_middle);
			but4_innest.setImageDrawable(Spieler[3].but_in);}
	}
	
	/**
	 * Needs at least two joined players. It hides the start buttons and tapper labels, shows the
	 * first real question and moves to state 1.
	 */
	public void startButtonPressed(View v) {
		if(activeButtons.size()<2) Toast.makeText(getBaseContext(), R.string.minSpieler, Toast.LENGTH_LONG).show();
		else {
			if(soundOn) {
				mSoundManager.playSound(5);
			}
			
			but_startGameU.clearAnimation();
			but_startGameO.clearAnimation();
			but_startGameO.setVisibility(View.INVISIBLE);
			but_startGameU.setVisibility(View.INVISIBLE);
	
			antwortO.setBackgroundColor(Color.TRANSPARENT);
		    antwortU.setBackgroundColor(Color.TRANSPARENT);
		    //Shadow um den Text
		    antwortO.setShadowLayer(5f, 3, 3, Color.rgb(40, 40, 40));
		    antwortU.setShadowLayer(5f, 3, 3, Color.rgb(40, 40, 40));
	
			answersCon.clearAnimation();
			answersCon.setVisibility(View.INVISIBLE);
			activeQuestion=getNextSQLiteQuestion();
			frageU.setText(activeQuestion.frage);
			frageO.setText(activeQuestion.frage);

			frageO.startAnimation(frageaniverkehrt);
			frageU.startAnimation(frageani);

			gamestate=1;
			lights.setVisibility(View.VISIBLE);
			spieler1tapper.clearAnimation();
			spieler1tapper.setVisibility(View.INVISIBLE);
			spieler2tapper.clearAnimation();
			spieler2tapper.setVisibility(View.INVISIBLE);
			spieler3tapper.setVisibility(View.INVISIBLE);
			spieler4tapper.setVisibility(View.INVISIBLE);
			setBackButtons();
			
		}

	}
	
	/**
	 * Makes player p join with a colour and shows the colour rings. A color of 0 means take the
	 * next free colour.
	 */
	public void activateButton(TextView spielerpoints,ImageView outerCircle,ImageView middleCircle,ImageView innerCircle,int p,TextView tapper,int color) {
		if(toString().contains("lite") && chosenColors.size()>=2) {
			Toast.makeText(getBaseContext(), R.string.liteSpieler, Toast.LENGTH_LONG).show();
		}
		else {
			int c=1;
			// Starting from 1, the loop tests 2, 3, 4, then 1. For example, with 2 taken it
			// settles on 3, and with none taken on 2. It ends only once a free colour is found.
			if(color==0) {
				do {
					if(++c==5) c=1;
				}while(chosenColors.contains(c));
			}
			else c=color;
			
			// Colour and button are recorded together, so chosenColors and activeButtons always
			// grow by one entry each.
			chosenColors.add(c);
			activeButtons.add(p);
			Drawable playerout = null,playermiddle=null,playerinnen=null;
			tapper.clearAnimation();
			tapper.setVisibility(View.INVISIBLE);
			// Colour codes map to ring images: 1 blue, 2 yellow, 3 green, 4 pink, matching the
			// cyan, yellow, green and magenta boxes of the colour offer.
			switch(c)
			{
			case 1:	if(soundOn) {
				mSoundManager.playSound(1);
			}
				playerout=getResources().getDrawable(R.drawable.blau_auszen);
				playermiddle=getResources().getDrawable(R.drawable.blau_mitte);
				playerinnen=getResources().getDrawable(R.drawable.blau_innen);
				break;
			case 2:	if(soundOn) {
				mSoundManager.playSound(1);
			}
				playerout=getResources().getDrawable(R.drawable.gelb_auszen);
				playermiddle=getResources().getDrawable(R.drawable.gelb_mitte);
				playerinnen=getResources().getDrawable(R.drawable.gelb_innen);
				break;
			case 3:	if(soundOn) {
				mSoundManager.playSound(1);
			}
				playerout=getResources().getDrawable(R.drawable.gruen_auszen);
				playermiddle=getResources().getDrawable(R.drawable.gruen_mitte);
				playerinnen=getResources().getDrawable(R.drawable.gruen_innen);
				break;
			case 4:if(soundOn) {
				mSoundManager.playSound(1);
			}
				playerout=getResources().getDrawable(R.drawable.pink_auszen);
				playermiddle=getResources().getDrawable(R.drawable.pink_mitte);
				playerinnen=getResources().getDrawable(R.drawable.pink_innen);
				break;
			}
			// Spieler[p-1] is replaced by a fresh Player that keeps this button's score view.
			// Scores and out flags are later updated through it.
			switch(p) {
			case 1: Spieler[p-1]=new Player(p,playerout,playermiddle,playerinnen,spieler1points);break;
			case 2: Spieler[p-1]=new Player(p,playerout,playermiddle,playerinnen,spieler2points);break;
			case 3: Spieler[p-1]=new Player(p,playerout,playermiddle,playerinnen,spieler3points);break;
			case 4: Spieler[p-1]=new Player(p,playerout,playermiddle,playerinnen,spieler4points);break;
			}
			outerCircle.setImageDrawable(Spieler[p-1].but_out);
			middleCircle.setImageDrawable(Spieler[p-1].but_middle);
			innerCircle.setImageDrawable(Spieler[p-1].but_in);

			// The upper two score views are turned to face the far side before they become
			// visible.
			if(spielerpoints==spieler1points) {
				ranim2.setFillAfter(true);
				ranim2.setDuration(0);
				spieler1points.setAnimation(ranim2);
				spieler1points.setVisibility(View.VISIBLE);
			}
			else if(spielerpoints==spieler2points) {
				ranim3.setFillAfter(true);
				ranim3.setDuration(0);
				spieler2points.setAnimation(ranim3);
				spieler2points.setVisibility(View.VISIBLE);
			}
		else	{
					spielerpoints.setVisibility(View.VISIBLE);
				
			}
		}
	}
	
	/**
	 * Greys the rings of every joined player except whoClicked, so it shows who holds the answer
	 * in mode 2.
	 */
	private void deactivateOthers() {
		if(activeButtons.contains(1)) {
			if(Spieler[0]!=whoClicked) {
					but1_out.setImageDrawable(getResources().getDrawable(R.drawable.out_auszen));
					but1_in.setImageDrawable(getResources().getDrawable(R.drawable.out_mitte));
					but1_innest.setImageDrawable(getResources().getDrawable(R.drawable.out_innen));
			}
		}
		if(activeButtons.contains(2)) {
		if(Spieler[1]!=whoClicked) {
					but2_out.setImageDrawable(getResources().getDrawable(R.drawable.out_auszen));
					but2_in.setImageDrawable(getResources().getDrawable(R.drawable.out_mitte));
					but2_innest.setImageDrawable(getResources().getDrawable(R.drawable.out_innen));
		}
		}
		if(activeButtons.contains(3)) {
		if(Spieler[2]!=whoClicked) {
					but3_out.setImageDrawable(getResources().getDrawable(R.drawable.out_auszen));
					but3_in.setImageDrawable(getResources().getDrawable(R.drawable.out_mitte));
					but3_innest.setImageDrawable(getResources().getDrawable(R.drawable.out_innen));
		}
		}
		if(activeButtons.contains(4)) {
		if(Spieler[3]!=whoClicked) {
					but4_out.setImageDrawable(getResources().getDrawable(R.drawable.out_auszen));
					but4_in.setImageDrawable(getResources().getDrawable(R.drawable.out_mitte));
					but4_innest.setImageDrawable(getResources().getDrawable(R.drawable.out_innen));
		}
		}
	}
	
	/**
	 * Tick state machine for mode 2, where one buzzing player picks every correct answer from a
	 * grid.
	 */
	private void schlagRaabUpdate() {
		switch(gamestate) {
		// Every ANSWER_TIME ticks, the next free colour is offered and touches are unlocked. Text
		// and background get the same colour, so only the colour shows.
		case 0: if(ticker>=ANSWER_TIME*ZEITFAKTOR) {
			ticker=0;
			locked=false;
			answersCon.setVisibility(View.VISIBLE);
			// Cycles farbe through 1 to 4, skipping taken colours. When all four are taken,
			// checkPlayerClick has already left state 0.
			do {
				if(++farbe==5) farbe=1;
			}while(chosenColors.contains(farbe));
			setAntwortFelder("FARBE "+farbe);
			switch(farbe) {
			case 1: antwortO.setTextColor(Color.CYAN);
			antwortU.setTextColor(Color.CYAN);
			antwortO.setBackgroundColor(Color.CYAN);
			antwortU.setBackgroundColor(Color.CYAN);
		    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
		    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			break;
			case 2: antwortO.setTextColor(Color.YELLOW);
			antwortU.setTextColor(Color.YELLOW);
			antwortO.setBackgroundColor(Color.YELLOW);
			antwortU.setBackgroundColor(Color.YELLOW);
		    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
		    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			break;
			case 3: antwortO.setTextColor(Color.GREEN);
			antwortU.setTextColor(Color.GREEN);
			antwortO.setBackgroundColor(Color.GREEN);
			antwortU.setBackgroundColor(Color.GREEN);
		    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
		    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			break;
			case 4: antwortO.setTextColor(Color.MAGENTA);
			antwortU.setTextColor(Color.MAGENTA);
			antwortO.setBackgroundColor(Color.MAGENTA);
			antwortU.setBackgroundColor(Color.MAGENTA);
		    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
		    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			break;
			}
			antwortO.startAnimation(antwortaniverkehrt);
			answersCon.startAnimation(antwortani);
		}
		break;
		// If nobody buzzes within RAAB_QUESTION ticks, the rings spin and state 3 brings the next
		// question.
		case 1: if(ticker>=RAAB_QUESTION*ZEITFAKTOR) {
			ticker=0;
			locked=true;
			if(effectsOn) {
				startRotation();
			}
			rightanswered=false;
			locked=false;
			gamestate=3;
		}
		break;
		// The buzzing player gets RAAB_TIME ticks per correct answer. For example, 3 correct
		// answers at normal speed give 30 ticks before the choice is checked automatically.
		case 2: if(ticker>=getAllRights(activeQuestion.antwort)*RAAB_TIME*ZEITFAKTOR) {
			ticker=0;
			checkRaabAnswers();
			gamestate=10;
		}
		break;
		// Loads and shows the next question, hides the previous grid, restores all colour rings
		// and waits in state 1 for a buzz.
		case 3: activeQuestion=getNextSQLiteQuestion();
		frageU.clearAnimation();
		frageO.clearAnimation();
		answersTable.clearAnimation();
		answersTable.setVisibility(View.INVISIBLE);
		rightAnswersCon.clearAnimation();
		frageU.setText(activeQuestion.frage);
		frageO.setText(activeQuestion.frage);
		frageU.setVisibility(View.VISIBLE);
		frageO.setVisibility(View.VISIBLE);
		frageO.startAnimation(frageaniverkehrt);
		frageU.startAnimation(frageani);
		rightAnswersCon.bringToFront();
		setBackButtons();
		gamestate=1;
		break;
	// The result stays visible for RIGHT_ANSWERS ticks per correct answer, then state 3 loads the
	// next question.
	case 10: if(ticker>=getAllRights(activeQuestion.antwort)*RIGHT_ANSWERS*ZEITFAKTOR) {
			ticker=0;
			gamestate=3;
		}
		break;
		}
	}
	
	/**
	 * Tick state machine for mode 1. Answers appear one at a time, and the first player to touch
	 * claims the one on screen.
	 */
	private void reactorUpdate() {
		switch(gamestate) {
		case 0:
			if(ticker>=ANSWER_TIME*ZEITFAKTOR) {
				ticker=0;
				locked=false;
				answersCon.setVisibility(View.VISIBLE);
				do {
					if(++farbe==5) farbe=1;
				}while(chosenColors.contains(farbe));
				setAntwortFelder("FARBE "+farbe);
				switch(farbe) {
				case 1: antwortO.setTextColor(Color.CYAN);
				antwortU.setTextColor(Color.CYAN);
				antwortO.setBackgroundColor(Color.CYAN);
				antwortU.setBackgroundColor(Color.CYAN);
			    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
				break;
				case 2: antwortO.setTextColor(Color.YELLOW);
				antwortU.setTextColor(Color.YELLOW);
				antwortO.setBackgroundColor(Color.YELLOW);
				antwortU.setBackgroundColor(Color.YELLOW);
			    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
				break;
				case 3: antwortO.setTextColor(Color.GREEN);
				antwortU.setTextColor(Color.GREEN);
				antwortO.setBackgroundColor(Color.GREEN);
				antwortU.setBackgroundColor(Color.GREEN);
			    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
				break;
				case 4: antwortO.setTextColor(Color.MAGENTA);
				antwortU.setTextColor(Color.MAGENTA);
				antwortO.setBackgroundColor(Color.MAGENTA);
				antwortU.setBackgroundColor(Color.MAGENTA);
			    antwortO.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
			    antwortU.setShadowLayer(0f, 0, 0, Color.rgb(40, 40, 40));
				break;
				}
				antwortO.startAnimation(antwortaniverkehrt);
				answersCon.startAnimation(antwortani);
			}
			break;
		// After the reading time, a random answer is shown, moved from antwort into viewed, and
		// the next index is drawn. State 12 adds a short pause before the answer appears.
		case 1: if(ticker>=QUESTION_TIME*ZEITFAKTOR) {
			if(effectsOn) {
				startRotation();
			}
			locked=true;
			answersCon.setVisibility(View.VISIBLE);
			currentAnt=getNextAnswer(activeQuestion.antwort);
			answersCon.clearAnimation();
			answersCon.setVisibility(View.INVISIBLE);
			setAntwortFelder(answerWithoutPoint(activeQuestion.antwort.get(currentAnt)));
			gamestate=12;
			ticker=0;
			rightanswered=false;
			viewed.add(activeQuestion.antwort.get(currentAnt));
			activeQuestion.antwort.remove(currentAnt);
			currentAnt=getNextAnswer(activeQuestion.antwort);
			locked=false;
		}
		break;
		// Once every joined player is out, the reveal follows if any correct answer remains in any
		// list; otherwise the next question.
		case 2: if(allActiveOut()) {
			if(containsRightAnswers(secondround) || containsRightAnswers(viewed) || containsRightAnswers(activeQuestion.antwort)) {
				ticker=0;
				gamestate=11;
			}
			else gamestate=3;
		}
		// Every ANSWER_TIME ticks the next answer appears, first from antwort and then from
		// viewed.
		if(ticker>=ANSWER_TIME*ZEITFAKTOR)
		{
			answersCon.clearAnimation();
			answersCon.setVisibility(View.INVISIBLE);
			ticker=0;
			locked=true;
			if(activeQuestion.antwort.size()>0) {
				setAntwortFelder(answerWithoutPoint(activeQuestion.antwort.get(currentAnt)));
				viewed.add(activeQuestion.antwort.get(currentAnt));
				activeQuestion.antwort.remove(currentAnt);
				if(activeQuestion.antwort.size()!=0)currentAnt=getNextAnswer(activeQuestion.antwort);
				else {
					// When antwort has just emptied, this picks a viewed index other than the last
					// one, so the second round does not open with the answer that was just shown,
					// unless that answer is the only one viewed.
					currentAnt=getNextAnswer(viewed);
					while(viewed.size()>1 && currentAnt==viewed.size()-1) {
						currentAnt=getNextAnswer(viewed);
					}
				}
			}
			else {
				// The second round goes on only while viewed still holds a correct answer. After
				// that, remaining correct answers are revealed, or the next question comes.
				if(viewed.size()>0 && containsRightAnswers(viewed)) {
					setAntwortFelder(answerWithoutPoint(viewed.get(currentAnt)));
					secondround.add(viewed.get(currentAnt));
					viewed.remove(currentAnt);
					if(viewed.size()!=0)currentAnt=getNextAnswer(viewed);
				}
				else if(containsRightAnswers(secondround)) {
					ticker=0;
					gamestate=11;
				}
				else gamestate=3;
			}
			// Staying in state 2 means an answer was just put up, so the pause state 12 comes
			// first.
			if(gamestate==2)gamestate=12;
		}
		break;
		// Resets for a new question: players are back in and every answer from the three lists
		// returns to antwort. The lists are cleared, the rings stop and the next question is
		// fetched.
		case 3: answersCon.clearAnimation();
		answersCon.setVisibility(View.INVISIBLE);
		for(int i=0;i<4;i++) {
			if(Spieler[i]!=null) Spieler[i].out=false;
		}
		
		for(int i=0;i<answered.size();i++) {
			activeQuestion.antwort.add(answered.get(i));
		}
		for(int i=0;i<secondround.size();i++) {
			activeQuestion.antwort.add(secondround.get(i));
		}
		for(int i=0;i<viewed.size();i++) {
			activeQuestion.antwort.add(viewed.get(i));
		}
		answered.clear();secondround.clear();viewed.clear();
		stopRotation();
		activeQuestion=getNextSQLiteQuestion();
		frageU.setText(activeQuestion.frage);
		frageO.setText(activeQuestion.frage);

		frageU.setVisibility(View.VISIBLE);
		frageO.setVisibility(View.VISIBLE);
		frageO.startAnimation(frageaniverkehrt);
		frageU.startAnimation(frageani);
		setBackButtons();
		lights.setVisibility(View.VISIBLE);
		gamestate=1;
		ticker=0;
		currentAnt=0;
		break;
	// After a correct claim, play goes on if correct answers remain in antwort or viewed.
	case 10: if(ticker>=RIGHT_TIME*ZEITFAKTOR) {
			ticker=0;
			if(containsRightAnswers(activeQuestion.antwort) || containsRightAnswers(viewed)) {
				gamestate=2;
				// Presetting ticker to the answer limit makes the next tick put up the next answer
				// at once. At ZF_SLOW, 9.6 becomes 9, and the next tick reaches 10.
				ticker=(int)(ANSWER_TIME*ZEITFAKTOR);
				answersCon.clearAnimation();
				answersCon.setVisibility(View.INVISIBLE);
			}
			else if(containsRightAnswers(secondround)) gamestate=11;
			else gamestate=3;
		}
		break;
	// Every path into state 11 sets ticker to 0, so the first tick there sees 1 and builds the
	// list once. It gathers correct answers from all four lists without their dots and shows them
	// on both halves.
	case 11: if(ticker==1) {
		String righty="";
		rights=0;
		if(containsRightAnswers(activeQuestion.antwort)) {
		for(int i=0;i<activeQuestion.antwort.size();i++) {
			if(answerCorrect(activeQuestion.antwort.get(i))) {
				righty+=answerWithoutPoint(activeQuestion.antwort.get(i))+"\n";
				rights++;
			}
		}}
		if(containsRightAnswers(viewed)) {
		for(int i=0;i<viewed.size();i++) {
			if(answerCorrect(viewed.get(i))) {
				righty+=answerWithoutPoint(viewed.get(i))+"\n";
				rights++;
			}
		}}
		if(containsRightAnswers(secondround)) {
		for(int i=0;i<secondround.size();i++) {
			if(answerCorrect(secondround.get(i))) {
				righty+=answerWithoutPoint(secondround.get(i))+"\n";
				rights++;
			}
		}}
		for(int i=0;i<answered.size();i++) {
			if(answerCorrect(answered.get(i))) {
				righty+=answerWithoutPoint(answered.get(i))+"\n";
				rights++;
			}
		}
		
		// Drops the trailing newline, so the last answer does not leave an empty line.
		if(righty.endsWith("\n")) righty=righty.substring(0,righty.length()-1);
		
		rightAnswersO.setText(righty);
		rightAnswersU.setText(righty);
		rightAnswersO.startAnimation(ranimRightAnswers);
		frageO.clearAnimation();frageU.clearAnimation();
		frageO.setVisibility(View.INVISIBLE);frageU.setVisibility(View.INVISIBLE);
		answersCon.clearAnimation();
		answersCon.setVisibility(View.INVISIBLE);
		rightAnswersO.setVisibility(View.VISIBLE);
		rightAnswersU.setVisibility(View.VISIBLE);
		
		}
		// The list stays RIGHT_ANSWERS ticks per correct answer. For example, 2 answers at normal
		// speed give 10 ticks before the next question.
		if(ticker>=rights*RIGHT_ANSWERS*ZEITFAKTOR) {
			ticker=0;
			rightAnswersO.clearAnimation();
			rightAnswersO.setVisibility(View.INVISIBLE);
			rightAnswersU.setVisibility(View.INVISIBLE);
			gamestate=3;
		}
		
		break;
	 // Ends the short pause: the prepared answer appears in white and touches are unlocked for
	 // claims.
	 case 12: 
		 if(ticker>=ANSWER_PAUSE*ZEITFAKTOR) {
			 locked=false;
			 answersCon.setVisibility(View.VISIBLE);
			 ticker=0;
			 antwortO.setTextColor(Color.WHITE);
			 antwortU.setTextColor(Color.WHITE);
			 antwortO.startAnimation(antwortaniverkehrt);
			 answersCon.startAnimation(antwortani);
			 gamestate=2;
		 }
		 break;
	 // After a wrong claim's wait, play returns to state 2 with ticker preset, so the next answer
	 // appears on the next tick.
	 case 13:

			if(ticker>=WRONG_TIME*ZEITFAKTOR) {
				ticker=0;
				gamestate=2;
				ticker=(int) (ANSWER_TIME*ZEITFAKTOR);
			}
			break;
		 }
		
		
	}
	
	/**
	 * Builds the mode 2 answer grid facing the buzzing side: o for buttons 1 and 2, u for 3 and 4.
	 * It hides that side's question and slides the other question and the answer bar away from
	 * half the screen height.
	 */
	private void showAnswers(char direction) {
		answersTable.removeAllViews();
		antwortViews.clear();
		geraabt.clear();
		AnimationSet textUani=new AnimationSet(true);
		Animation balken;
		if(direction=='u') {
			frageU.clearAnimation();
			frageU.setVisibility(View.INVISIBLE);
			frageU.invalidate();
			// For example, on an 800-pixel-high screen the bar moves 380 pixels, down for u and up
			// for o.
			balken=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,((dm.heightPixels/2) -20));
			Animation boom=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,-(dm.heightPixels/2) + frageO.getHeight() + 10);
			boom.setDuration(1000);
			boom.setFillAfter(true);
			frageO.bringToFront();
			frageO.startAnimation(boom);
			
			}
		else {
			frageO.clearAnimation();
			frageO.setVisibility(View.INVISIBLE);
			frageO.invalidate();
			balken=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,-((dm.heightPixels/2)-20));
			Animation boom=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,0,Animation.ABSOLUTE,(dm.heightPixels/2)-frageO.getHeight()-10);
			RotateAnimation rquestion=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			boom.setDuration(1000);
			textUani.addAnimation(rquestion);
			textUani.addAnimation(boom);
			textUani.setFillAfter(true);
			frageU.bringToFront();
			frageU.startAnimation(textUani);
			
		}
			balken.setDuration(1000);
			balken.setFillAfter(true);
		rightAnswersCon.bringToFront();	
		rightAnswersCon.clearAnimation();
		rightAnswersCon.startAnimation(balken);
		
		// With more than four answers there are four rows of two. The left cell is answer i and
		// the right one is answer i+4 when it exists, which covers up to eight answers.
		if(activeQuestion.antwort.size()>4) {
			for(int i=0;i<4;i++) {
				TableRow row=new TableRow(this);
				Button alinks=new Button(this);
				alinks.setTypeface(tf_droid);
				Button arechts=new Button(this);
				arechts.setTypeface(tf_droid);
				alinks.setText(answerWithoutPoint(activeQuestion.antwort.get(i)));
				alinks.setTextAppearance(this, R.style.AnswerText);
				alinks.setBackgroundColor(Color.argb(100, 100, 100, 100));
				alinks.setOnClickListener(new raabClickListener());
				if(direction=='o') {
					RotateAnimation rot=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
					rot.setDuration(0);
					rot.setFillAfter(true);
					alinks.startAnimation(rot);
				}
				antwortViews.add(alinks);
				row.addView(alinks);
				if(activeQuestion.antwort.size()>i+4) {
					arechts.setText(answerWithoutPoint(activeQuestion.antwort.get(i+4)));
					arechts.setTextAppearance(this, R.style.AnswerText);
					arechts.setBackgroundColor(Color.argb(100, 100, 100, 100));
					arechts.setOnClickListener(new raabClickListener());
					if(direction=='o') {
						RotateAnimation rot=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
						rot.setDuration(0);
						rot.setFillAfter(true);
						arechts.startAnimation(rot);
					}
					antwortViews.add(arechts);
					row.addView(arechts);
				}
				
				answersTable.addView(row);
			}
		}
		else {
			// Four rows of one answer each, which needs at least four answers in antwort.
			for(int i=0;i<4;i++) {
				TableRow row=new TableRow(this);
				Button a=new Button(this);
				a.setText(answerWithoutPoint(activeQuestion.antwort.get(i)));
				a.setTextAppearance(this, R.style.AnswerText);
				a.setBackgroundColor(Color.argb(100, 100, 100, 100));
				a.setOnClickListener(new raabClickListener());
				antwortViews.add(a);
				row.addView(a);
				if(direction=='o') {
					RotateAnimation rot=new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
					rot.setDuration(0);
					rot.setFillAfter(true);
					a.startAnimation(rot);
				}
				answersTable.addView(row);
			}
		}
		answersTable.setVisibility(View.VISIBLE);
		answersTable.bringToFront();
		
		
		if(direction=='o') {
			answersTable.startAnimation(antwortani);
		}
		else {
			answersTable.startAnimation(antwortani);
		}
	}
	
	//Richtige Antworten sind mit einem Punkt am Anfang markiert
	private boolean answerCorrect(String antwort) {
		// answerCorrect tests for the dot prefix. For example, ".Paris" is correct and "Rome" is
		// not.
		return antwort.startsWith(".");
	}
	
	/**
	 * Grid buttons show text without the dot, so the dotted form is looked up in antwort. Mode 2
	 * never drains that list, so every answer is still there.
	 */
	private boolean answerCorrectRaab(String antwort) {
		return activeQuestion.antwort.contains("."+antwort);
	}
	/**
	 * Judges the mode 2 choice. A chosen correct answer turns green, a chosen wrong one turns red,
	 * and an unchosen correct one gets a green background. Any red or missed answer counts as a
	 * failure.
	 */
	private void checkRaabAnswers() {
		boolean somethingswrong=false;
		Log.d(toString(), antwortViews.toString());
		for(int i=0;i<antwortViews.size();i++) {
			if(geraabt.contains(antwortViews.get(i).getText())) {
				if(answerCorrectRaab((String) antwortViews.get(i).getText())) {
					antwortViews.get(i).setTextColor(Color.GREEN);
				}
				else {
					antwortViews.get(i).setTextColor(Color.RED);
					somethingswrong=true;
				}
			}
			else {
				if(answerCorrectRaab((String) antwortViews.get(i).getText())) {
					antwortViews.get(i).setBackgroundColor(Color.GREEN);
					somethingswrong=true;
				}
			}
		}
		// On failure, every other joined player gains as many points as the question has correct
		// answers. For example, with 3 correct answers and one missed, each opponent gains 3.
		if(somethingswrong) {
			if(soundOn)mSoundManager.playSound(3);
			
			for(int i=0;i<4;i++) {
				if(Spieler[i]!=null && Spieler[i]!=whoClicked) {
					Spieler[i].points+=getAllRights(activeQuestion.antwort);
					// For the upper two players, a score of 1 is shown with a leading space. Above
					// 9, the rotation is set again on the score view.
					if(Spieler[i].points==1 && i<2) {
						Spieler[i].playerpointsTV.setText(" "+Spieler[i].points);
					}
					else if(Spieler[i].points>9 && i<2) {
						Spieler[i].playerpointsTV.setText(""+Spieler[i].points);
						Spieler[i].playerpointsTV.clearAnimation();
						Spieler[i].playerpointsTV.setAnimation(ranim2);
					}
					else Spieler[i].playerpointsTV.setText(""+Spieler[i].points);
				}
			}
		}
		else {
			if(soundOn) mSoundManager.playSound(2);
			whoClicked.points+=getAllRights(activeQuestion.antwort);
			if(whoClicked.points==1 && (whoClicked.playerpointsTV==spieler1points || whoClicked.playerpointsTV==spieler2points)) {
				whoClicked.playerpointsTV.setText(" "+whoClicked.points);
			}
			else whoClicked.playerpointsTV.setText(""+whoClicked.points);
		}
		
		// The first player at or above MAX_points triggers the winner dialog once and parks the
		// game in state 20.
		for(int i=0;i<4;i++) {
			if(Spieler[i]!=null && Spieler[i].points>=MAX_points) {
				showWinner();
				gamestate=20;
				break;
			}
		}
	}
	
	/**
	 * True when at least one entry carries the correct-answer dot. An empty list gives false.
	 */
	private boolean containsRightAnswers(ArrayList<String> kuebel) {
		for(int i=0;i<kuebel.size();i++) {
			if(answerCorrect(kuebel.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Size of the question pool: approved questions matching katquery, or private questions in
	 * private mode. The count is read as a string and parsed.
	 */
	private int getInternQuestionCount() {
		Cursor countAll;
			if(!privatQuestions) countAll=myQdb.rawQuery("SELECT count(question_ID) FROM quisr_fragen_approved where "+katquery,null);
			else countAll=myQdb.rawQuery("SELECT count(question_ID) FROM quisr_fragen where status='privat'",null);

		countAll.moveToFirst();
		int x=Integer.parseInt(countAll.getString(0));
		countAll.close();
		return x;
	}
	
	/**
	 * How many already-shown questions are still in the pool. The join limits the shown rows to
	 * the current category or private filter.
	 */
	private int getShowedQuestionCount() {
		Cursor countShowed;
		if(privatQuestions)countShowed= myQdb.rawQuery("SELECT count(question_ID) FROM showed_private_fragen NATURAL JOIN quisr_fragen WHERE status='privat'", null);
		else countShowed=myQdb.rawQuery("SELECT count(question_ID) FROM showed_fragen NATURAL JOIN quisr_fragen_approved WHERE "+katquery, null);
		countShowed.moveToFirst();
		int x=Integer.parseInt(countShowed.getString(0));
		countShowed.close();
		return x;
	}
	
	/**
	 * Question database opened in onCreate. It stays open for all queries and for the
	 * shown-question records.
	 */
	private SQLiteDatabase myQdb;
	boolean privatQuestions;
	
	/**
	 * Picks random pool questions until one is not recorded as shown, then loads its text and
	 * answers, with a dot on correct ones. It records the id, resets the records when most of the
	 * pool was shown, shuffles the answers and sets the lights.
	 */
	private Question getNextSQLiteQuestion() {
		boolean showed=true;
		Cursor s,frage;
		Question q=new Question();
		int qid=0;
		
		// Before each pick, fewer than 80 percent of the pool is marked shown, so an unshown
		// question exists. Random picks may still need several tries.
		while(showed) {

			String query;
			if(privatQuestions) query="SELECT question_ID FROM quisr_fragen WHERE status='privat' ORDER BY RANDOM() LIMIT 1";
			else query="SELECT question_ID FROM quisr_fragen_approved WHERE "+katquery+" ORDER BY RANDOM() LIMIT 1";
			Log.i(this.toString(), "Qquery: "+query);
			Cursor c=myQdb.rawQuery(query, null);
			if(c.moveToFirst()) {
				qid=Integer.parseInt(c.getString(0));
				c.close();
				Log.i(this.toString(), "DATABASE QUERY: "+qid);
			if(privatQuestions) s = myQdb.rawQuery("SELECT * FROM showed_private_fragen WHERE question_ID="+qid, null);
			else s = myQdb.rawQuery("SELECT * FROM showed_fragen WHERE question_ID="+qid, null);
			// No row in the shown table means the question is new, which ends the loop.
			if(!s.moveToFirst()) showed=false; 
			s.close();
			}
			else {
				// An empty pool returns a placeholder question whose four answers all carry the
				// dot, so every one counts as correct.
				c.close();
				Question empty=new Question();
				empty.frage="No question in pool";
				empty.antwort.add(".Select another category");
				empty.antwort.add(".Post your own question on myQuisr");
				empty.antwort.add(".Check your internet connection");
				empty.antwort.add(".Check your username in the Preferences");
				return empty;
			}
		}
		
		
		// Columns 1 to 3 of the question row hold the text, the category and the difficulty.
		if(privatQuestions) frage=myQdb.rawQuery("SELECT * FROM quisr_fragen WHERE question_ID="+qid, null);
		else frage=myQdb.rawQuery("SELECT * FROM quisr_fragen_approved WHERE question_ID="+qid, null);
		frage.moveToFirst();
		q.frage=frage.getString(1);
		q.kategorie=frage.getString(2);
		q.schwierigkeitsgrad=frage.getString(3);
		frage.close();
		
		Cursor antwort;
		if(privatQuestions)antwort=myQdb.rawQuery("SELECT * FROM quisr_antworten WHERE question_ID="+qid, null);
		else antwort=myQdb.rawQuery("SELECT * FROM quisr_antworten_approved WHERE question_ID="+qid, null);

		if(antwort.moveToFirst()) {
			while(!antwort.isAfterLast()) {
			Log.i(this.toString(), "Antwort: "+antwort.getString(1));
			// Column 2 of an answer row above zero marks it correct. The dot is added here and
			// removed again for display.
			if(antwort.getInt(2)>0){
			q.antwort.add("."+antwort.getString(1));
			}
			else q.antwort.add(antwort.getString(1));
			antwort.moveToNext();
		}
		antwort.close();
		}
		else {
			//ERROR FALL
			antwort.close();
			// A question with no answers is skipped by picking again, before its id is recorded.
			return getNextSQLiteQuestion();
		}
		// The id is recorded before the reset check, so the question just chosen counts toward the
		// 80 percent.
		ContentValues values = new ContentValues();
		values.put("question_ID", Integer.toString(qid));
		if(privatQuestions) myQdb.insert("showed_private_fragen", null, values);
		else myQdb.insert("showed_fragen", null, values);
		
		
		int showedCount=getShowedQuestionCount();
		int internCount=getInternQuestionCount();
		// For example, a pool of 50 is cleared after 40 questions were shown, and questions can
		// then come back.
		if(showedCount>=internCount*0.8) {
			Log.i(this.toString(),"showed_fragen geleert (S"+showedCount+"|P"+internCount+")");
			if(privatQuestions) {
				myQdb.execSQL("DROP TABLE showed_private_fragen;");
				myQdb.execSQL(CREATE_TABLE_SHOWEDPRIVATEFRAGEN);
			}
			else {
				myQdb.execSQL("DROP TABLE showed_fragen;");
				myQdb.execSQL(CREATE_TABLE_SHOWEDFRAGEN);
			}
		}
		Log.i(this.toString(),"Verhaeltnis (S"+showedCount+"|P"+internCount+")");
		// Shuffling keeps answer positions from following the database order. One light is shown
		// per correct answer.
		Collections.shuffle(q.antwort);
		setRightLights(getAllRights(q.antwort));
		if(soundOn) mSoundManager.playSound(4);
		fragen_anzahl++;
		return q;
	}
	
	
/**
 * Shows one 30 by 10 light per correct answer. correctAnswered removes one light per claim, so the
 * lights left equal the unclaimed correct answers.
 */
private void setRightLights(int x) {
	lightRow.removeAllViews();
	for(int i=0;i<x;i++) {
		ImageView rightLight=new ImageView(this);
		rightLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.light));
		lightRow.addView(rightLight,30,10);
	}
}

	/**
	 * Counts entries with the dot. For example, [".A", "B", ".C"] gives 2.
	 */
	private int getAllRights(ArrayList<String> antworten) {
		int x=0;
		for(int i=0;i<antworten.size();i++) {
			if(answerCorrect(antworten.get(i))) x++;
		}
		return x;
	}

	/**
	 * Uniform index from 0 to size minus 1, drawn from a new Random each call. An empty list makes
	 * nextInt throw IllegalArgumentException.
	 */
	private int getNextAnswer(ArrayList<String> kuebel) {
		return new Random().nextInt(kuebel.size());
	}

	/**
	 * Switches fullscreen on or off by setting one window flag and clearing its opposite.
	 */
	private void updateFullscreenStatus(boolean bUseFullscreen) {
	    if (bUseFullscreen) {
	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      getWindow().clearFlags(
	          WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

	    } else {
	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    }
	  }

	/**
	 * True when no joined player is still in, which includes the case with no players at all.
	 */
	private boolean allActiveOut() {
		for(int i=0;i<4;i++) {
			if(Spieler[i]!=null && !Spieler[i].out) return false;
		}
		return true;
	}
	
	/**
	 * Strips the correct-answer dot for display. For example, ".Paris" becomes Paris, and other
	 * strings are returned unchanged.
	 */
	private String answerWithoutPoint(String a) {
		return answerCorrect(a) ? a.substring(1, a.length()) : a;
	}
	
	/**
	 * Both halves of the screen always show the same answer text.
	 */
	private void setAntwortFelder(String a) {
		antwortO.setText(a);
		antwortU.setText(a);
	}
	
	/**
	 * Scores a right mode 1 claim: moves to state 10, removes a light and raises the player's
	 * counter, copying it into Spieler. It then moves the judged answer into answered and checks
	 * for a win.
	 */
	private void correctAnswered(int p,TextView playerPoints) {
		int points;
		gamestate = 10;
		ticker=0;
		if(soundOn) mSoundManager.playSound(2);
		// The row holds one light per unclaimed correct answer, so removing the first one counts
		// this claim down.
		lightRow.removeViewAt(0);
		antwortO.setTextColor(Color.GREEN);
		antwortU.setTextColor(Color.GREEN);
		antwortO.invalidate();
		antwortU.invalidate();
		// The mode 1 counters hold the score and Spieler points only mirror them, which is why the
		// next-round reset zeroes both.
		switch(p) {
		case 1: if(effectsOn) {
			but1con.clearAnimation();
			but1con.startAnimation(right);
		}
			points=++player1points;
			Spieler[0].points=points;
			break;
		case 2:if(effectsOn) {
			but2con.clearAnimation();
			but2con.startAnimation(right);
		}
			points=++player2points;
			Spieler[1].points=points;
			break;
		case 3:if(effectsOn) {
			but3con.clearAnimation();
			but3con.startAnimation(right);
		}
			points=++player3points;
			Spieler[2].points=points;
			break;
		case 4:if(effectsOn) {
			but4con.clearAnimation();
			but4con.startAnimation(right);
		}
			points=++player4points;
			Spieler[3].points=points;
			break;
		default: points=0;
		}
		
		// The upper two score views show a score of 1 with a leading space.
		if(points==1 && (playerPoints==spieler1points||playerPoints==spieler2points)) playerPoints.setText(" "+points);
		else if(points>9 && (playerPoints==spieler1points||playerPoints==spieler2points)) playerPoints.setText(""+points);
		else playerPoints.setText(""+points);
		
		// Picks the same answer that checkPlayerClick judged: the last of viewed in the first
		// round, otherwise the last of secondround.
		if(secondround.size()==0){
			answered.add(viewed.get(viewed.size()-1));
			viewed.remove(viewed.size()-1);
		}
		else {
			answered.add(secondround.get(secondround.size()-1));
			secondround.remove(secondround.size()-1);
		}
		
		// A mode 1 win checks only the player who just scored.
		if(points>=MAX_points) {
			showWinner();
			gamestate=20;
		}
	}
	
	/**
	 * Marks a wrong mode 1 claim: moves to state 13, shows the answer in red and stops this
	 * player's spin. It puts the player out and greys the rings until state 3 brings everyone
	 * back.
	 */
	private void wrongAnswered(int p,ImageView outerCircle,ImageView middleCircle,ImageView innerCircle) {
		gamestate=13;
		ticker=0;
		if(soundOn) mSoundManager.playSound(3);
		antwortO.setTextColor(Color.RED);
		antwortU.setTextColor(Color.RED);
		antwortO.invalidate();
		antwortU.invalidate();
		
		// The out flag makes checkPlayerClick ignore this player, and allActiveOut counts it
		// toward ending the question.
		switch(p) {
		case 1: if(effectsOn) {
			but1_out.clearAnimation();
			but1_in.clearAnimation();
		}
			Spieler[0].out=true;
			break;
		case 2:if(effectsOn) {
			but2_out.clearAnimation();
			but2_in.clearAnimation();
		}
			Spieler[1].out=true;
			break;
		case 3:if(effectsOn) {
			but3_out.clearAnimation();
			but3_in.clearAnimation();
		}
			Spieler[2].out=true;
			break;
		case 4:if(effectsOn) {
			but4_out.clearAnimation();
			but4_in.clearAnimation();
		}
			Spieler[3].out=true;
			break;
		}
		// The greyed rings stay until setBackButtons runs for the next question.
		outerCircle.setImageDrawable(getResources().getDrawable(R.drawable.out_auszen));
		middleCircle.setImageDrawable(getResources().getDrawable(R.drawable.out_mitte));
		innerCircle.setImageDrawable(getResources().getDrawable(R.drawable.out_innen));
	}
	
	/**
	 * Freezes play and shows the reused winner layout with most of its parts hidden. The ranking
	 * is added only after the AD_TIME wait in zwischenhandler.
	 */
	private void showWinner() {
		// With waitForAd set, ticks count adTimer. With paused set, they stay away from the state
		// machines after the wait.
		waitForAd=true;
		paused=true;
			View lT=addView.findViewById(R.id.layoutTable);
			lT.setVisibility(View.INVISIBLE);
			TextView ranking=(TextView)addView.findViewById(R.id.nextLevelRank);
			TextView endPoints=(TextView)addView.findViewById(R.id.nextLevelPunkte);
			TextView rateTV=(TextView)addView.findViewById(R.id.rateText);
			ImageView rateIV=(ImageView)addView.findViewById(R.id.stars);
			TextView myQuisrLink=(TextView)addView.findViewById(R.id.nextLevelText);
			myQuisrLink.setVisibility(View.INVISIBLE);
			rateTV.setVisibility(View.INVISIBLE);
			rateIV.setVisibility(View.INVISIBLE);
			
			ranking.setVisibility(View.INVISIBLE);
			endPoints.setVisibility(View.INVISIBLE);
			but_next.setText("WAIT");
			but_end.setText("" + (AD_TIME-adTimer));
			
			// The same inflated view is set on the reused dialog each time a round is won.
			stat.setContentView(addView);
			stat.show();
			
	        JSONhandler jason=new JSONhandler();
	        
	        String user=PreferenceScreen.getAnwendungsEinstellungen(this).getString("user", "");
	        String language=getResources().getConfiguration().locale.getLanguage();
	        int spielzeit=(int)(System.currentTimeMillis()-startzeit)/1000;
	        String modus="mp";
	        if(spielModus.charAt(0)=='2') {
	     	   modus="mpr";
	        }
	        // Posts the same kind of tracking record as onPause, except the fifth argument is true
	        // here.
	        jason.postTracking(user, language.toLowerCase(), spielzeit, modus, true, 0, 0, 0, fragen_anzahl-1, false, 0);
	}
	
}
