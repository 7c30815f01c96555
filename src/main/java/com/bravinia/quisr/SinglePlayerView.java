/*
 * Runs a timed single-player quiz round. Random unseen questions come from a per-language SQLite
 * file, and four answers are shown at a time; picks are scored while a time bar shrinks until it
 * runs out. A PlayThread sends ticks to zwischenhandler, which moves the bar, lowers the
 * question's points and calls updateGame. The gamestate field (0 load next, 1 await picks, 2 show
 * missed answers, 10 game over) links updateGame to the answer click listeners and animation
 * callbacks. HighscoreThread and loadMySqlQuestions workers report back through their own
 * handlers, which retire them, and each highscore reply rescales the opponent bar. When the bar
 * fills, showStats pauses play, posts score and tracking data and shows a ranking dialog whose
 * buttons restart the round or end the activity.
 */
package com.bravinia.quisr;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps all round state in fields shared by the tick handler, the click listeners and the
 * animation callbacks; all of these run on the main thread, so the fields are never touched from
 * two threads at once by this class.
 */
public class SinglePlayerView extends Activity {

	/**
	 * A full bar lasts TIME_FAKTOR*(1-LEVEL_FAKTOR*level) ticks: 140*0.92 = 128.8 at level 1, so
	 * the bar fills on tick 129, and 140*0.6 = 84 at level 5 (see updateZeitbalken).
	 */
	static final int TIME_FAKTOR=140;
	/**
	 * Share of the screen width the bar starts used up; at 0.0 every round begins with ticker 0.
	 */
	static final float START_DEFIZIT = 0.0f;
	
	/**
	 * Each correct pick takes RIGHT_FAKTOR*widthPixels off ticker. On a 480-pixel screen that is
	 * 144, more than the 128.8 ticks of a whole level-1 bar, so such a pick always empties the bar
	 * and updateZeitbalken clamps ticker back to 0.
	 */
	static final float RIGHT_FAKTOR = 0.3f;
	static final float LEVEL_FAKTOR = 0.08f;
	/**
	 * Fully correct questions needed for one level-up; updateGame resets the count when it raises
	 * the level.
	 */
	static final int LEVEL_ANSWERS = 3;
	/**
	 * Number of cases in getNewTip; draws come from 0 to TIPS-1.
	 */
	static final int TIPS = 10;
	
	/**
	 * Ticks the freeze joker holds the clock: freezeTimer counts from 0 and the freeze ends on the
	 * tick it passes 20, the 21st frozen tick.
	 */
	static final int FREEZE_TIME = 20;
	
	/**
	 * Length of the countdown on the result dialog's buttons; at 0 the first tick after showStats
	 * already unlocks them.
	 */
	static final int AD_TIME = 0;
	/**
	 * Ticks per unit of richtigeAntwortAnzahl that the missed answers stay on screen in gamestate
	 * 2.
	 */
	static final int RIGHT_SHOWTIME =4;
	
	/**
	 * Per-round usage counts (questions shown, each joker, tips shown) sent with postTracking;
	 * but_next zeroes all five for a new round.
	 */
	public int fragen_anzahl = 0;
    public int freeze_anzahl = 0;
    public int fifty_anzahl = 0;
    public int next_anzahl = 0;
    public int tipps_anzahl = 0;
	
    private DisplayMetrics dm;
    private SQLiteDatabase myQdb;
	/**
	 * Time bar; updateZeitbalken sets its right margin from ticker, and a margin of the full
	 * screen width ends the game.
	 */
	ImageView zeitbalken;
	/**
	 * Opponent bar: its right margin falls from the screen width toward 0 as points climb from
	 * startPoints to nextOpponentPoints.
	 */
	ImageView gegnerbalken;
	TableLayout lights;
	TableRow lightRow;
	/**
	 * Index 0 freeze, 1 removes wrong answers, 2 skips the question. A joker counts as used while
	 * its view is INVISIBLE, which the joker-chance logic in updateGame and AntwortClickListener
	 * relies on.
	 */
	ImageView[] jokers;
	public TextView nextPoints,levelBox,infoBox,multiBox,
					userTV,nextOpponentTV,
					jokerChanceTV,myPoints;
	TextView richtigBox,fragenBox,multiplikatorTV,myQuisrLink;
	public TextView[] pointsTV;
	public Button but_next,but_end;
	public View addView;
	public ImageView icy;
	public Dialog alert,tippDialog;
	/**
	 * Answers in activeQuestion.antwort carry a leading '.' when correct; every correctness check
	 * in this class reads that prefix, and shown texts have it stripped.
	 */
	Question activeQuestion;
	/**
	 * Points a correct pick earns. Set to multiplikator*100+level*50 for each new question, then
	 * lowered by 2 on each unfrozen tick while above 10.
	 */
	public int questionPoints;
	/**
	 * Elapsed time of the current bar in ticks; it rises by one per unfrozen tick and drops on
	 * correct picks.
	 */
	int ticker;
	/**
	 * Wall-clock start of play in milliseconds; it stays 0 until the tips dialog closes or, with
	 * tips off, until play starts in onCreate.
	 */
	long startzeit = 0;
	/**
	 * While true, ticks only run the result-dialog countdown; bar, point decay and game state
	 * stand still.
	 */
	boolean paused =false;
	/**
	 * Fully correct questions since the last level-up.
	 */
	public int questionsAnswered=0;
	private boolean privatQuestions=false;
	/**
	 * Sends the highscore and tracking posts from showStats and onPause.
	 */
	private JSONhandler jason = new JSONhandler();
	
	/**
	 * 0 loads the next question on the next tick, 1 waits for picks, 2 shows the missed correct
	 * answers, 10 marks game over; updateGame only has work for 0 and 2.
	 */
	public int gamestate =0;
	/**
	 * Ticks spent in gamestate 2; each wrong pick resets it to 0.
	 */
	public int stateTicker=0;
	/**
	 * Armed by updateGame while a joker is used. The next fully correct question gives one used
	 * joker back, and a wrong pick forfeits the chance.
	 */
	public boolean jokerChance = false;
	/**
	 * Questions loaded since jokerChance was last armed.
	 */
	public int chanceCounter = 0;
	/**
	 * Fully correct questions in a row. Reaching 3, 5, 7 and 9 raises multiplikator to 2, 3, 4 and
	 * 5, and a question with a wrong pick resets both fields.
	 */
	public int inaRow = 0;
	public int multiplikator = 1;
	
	public String user = "";
	public String ranking = ".";
	/**
	 * Score of the next opponent, replaced by each highscore reply.
	 */
	public int nextOpponentPoints = 1000;
	public String nextOpponent = "Challenger";
	public int level =1;
    	
    /**
     * At most one highscore lookup runs at a time: highscoreHandler nulls this field when the
     * reply arrives, and new lookups start only while it is null.
     */
    volatile HighscoreThread hsThread;
    
    /**
     * Pairs of question id and "1" for a fully correct question or "0" for each wrong pick; this
     * class only logs them.
     */
    public ArrayList<NameValuePair> qList = new ArrayList<NameValuePair>();
    public int tries = 0;

    /**
     * Result-dialog countdown: while waitForAd is set, each tick shows AD_TIME-adTimer on the end
     * button and advances adTimer; passing AD_TIME unlocks both buttons.
     */
    public int adTimer = 0;
    public boolean waitForAd = false;
    
    /**
     * Answer views. Slots 0 to 3 are wired in onCreate, and the loops over all 8 skip the null
     * slots.
     */
    public TextView[] antwortFeld = new TextView[8];
    /**
     * Picked answers of the current question whose animation has ended; once it reaches the number
     * of correct answers the question is over.
     */
    public int answersOut = 0;
    
    /**
     * Read once in onCreate, so a preference change only applies to the next session.
     */
    private boolean effectsOn;
    private boolean soundOn;
    private boolean tipsOn;
    /**
     * Only created when soundOn is true, and every playSound call below is guarded by soundOn.
     */
    private SoundManager mSoundManager;
    
    /**
     * Holds each question id already shown. getNextSQLiteQuestion redraws ids found here, and it
     * drops and recreates the table once 80% of the pool has been shown.
     */
    final String CREATE_TABLE_SHOWEDFRAGEN = "CREATE TABLE IF NOT EXISTS " + "showed_fragen" +
	" (question_ID INTEGER PRIMARY KEY," +
	"showed INTEGER DEFAULT 1);";
    final String CREATE_TABLE_SHOWEDPRIVATEFRAGEN = "CREATE TABLE IF NOT EXISTS " + "showed_private_fragen" +
	" (question_ID INTEGER PRIMARY KEY," +
	"showed INTEGER DEFAULT 1);";
    
    /**
     * Raw (dotted) answers already put on screen for the current question, so the refill in
     * AnswerAnimationListener never shows one twice. userAnswers holds the plain texts picked,
     * which richtigeAntworten leaves out.
     */
    ArrayList<String> showedAnswers = new ArrayList<String>();
    public ArrayList<String> userAnswers = new ArrayList<String>();
    /**
     * Set by any wrong pick in the current question; it blocks level and streak progress and sends
     * the question through gamestate 2.
     */
    public boolean somethingsWrong =false;
    
    /**
     * Created on the activity's main thread, so messages are handled there. A message means the
     * loader is done and is retired: the field is nulled before interrupt so later null checks
     * treat it as gone.
     */
    final Handler loadedHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		    if (loadthread != null){
			    Thread moribund = loadthread;
			    loadthread = null;
			    moribund.interrupt();
		    }
		    Log.i(this.toString(),"NEW QUESTIONS LOADED");
	    }
    };
    
    /**
     * Handles the reply bundle (score, user, ranking) of a HighscoreThread lookup and retires that
     * thread; this lets AntwortClickListener start the next lookup.
     */
    final Handler highscoreHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		    if (hsThread != null){
			    Thread moribund = hsThread;
			    hsThread = null;
			    moribund.interrupt();
		    }
		    Bundle b = msg.getData();
		    // A blank score keeps the previous nextOpponentPoints.
		    if (!TextUtils.isEmpty(b.getString("score")))
		    	nextOpponentPoints = Integer.parseInt(b.getString("score"));
		    nextOpponent = b.getString("user");
		    // Rebasing startPoints to the current score puts the opponent bar back at empty: the
		    // margin below becomes widthPixels - 0 = widthPixels.
		    startPoints = points;
		    // The ranking arrives zero-based, so 0 is shown as "1. ". showStats later parses this
		    // number back out of nextOpponentTV.
		    String ranking = (b.getInt("ranking")+1)+". ";
		    // Names over 12 characters become their first 10 plus "...", so a 15-character name
		    // shows as 13.
		    if(nextOpponent.length() > 12)
		    	nextOpponent = nextOpponent.substring(0, 10) + "...";
		    nextOpponentTV.setText(ranking + nextOpponent);
		    nextPoints.setText(""+nextOpponentPoints);
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gegnerbalken.getLayoutParams();
		    // Fill share is (points-startPoints)/(nextOpponentPoints-startPoints). Example with
		    // startPoints 500 and an opponent at 750: 625 points on a 480-pixel screen gives
		    // 480-0.5*480 = 240.
		    int marginRight = (int) (dm.widthPixels - ((float)points-startPoints)/((float)nextOpponentPoints-startPoints)*dm.widthPixels);
		    Log.i(getBaseContext().toString(),"GegnerbalkenMargin: "+marginRight+" P:"+points+" N:"+nextOpponentPoints);
		    params.rightMargin = marginRight;
		    gegnerbalken.setLayoutParams(params);
		    Log.i(this.toString(),"HIGHSCORE CHANGED");
	    }
    };
    
    /**
     * Tick handler handed to PlayThread, where each message is one game tick. The countdown block
     * comes before the paused check, so the result dialog unlocks even though the game is stopped.
     */
    final Handler zwischenhandler = new Handler(){
	@Override
           public void handleMessage(Message m) {
                   if (waitForAd){
                	   Log.i(this.toString(),"waitForAd: "+adTimer);
            		   but_next.setText(getResources().getString(R.string.dialog_wait));
            		   but_end.setText(""+(AD_TIME-adTimer));
                	   adTimer +=1;
                	   if (adTimer>AD_TIME){
                		   but_next.setTextColor(Color.WHITE);
                		   but_end.setTextColor(Color.WHITE);
                		   but_next.setText(getResources().getString(R.string.dialog_new));
                		   but_next.setClickable(true);
                		   but_end.setText(getResources().getString(R.string.dialog_end));
                		   but_end.setClickable(true);
                		   waitForAd = false;
                		   // Once unlocked, the rank, points and rating views that showStats hid
                		   // are revealed; the nextLevelText link stays hidden.
                		   TextView ranktext = (TextView)addView.findViewById(R.id.nextLevelText);	
              		    	TextView ranking = (TextView)addView.findViewById(R.id.nextLevelRank);
              		    	TextView endPoints = (TextView)addView.findViewById(R.id.nextLevelPunkte);
              		    	TextView rateTV = (TextView)addView.findViewById(R.id.rateText);
                            ImageView rateIV = (ImageView)addView.findViewById(R.id.stars);
              		    	myQuisrLink = (TextView)addView.findViewById(R.id.nextLevelText);
              		    	myQuisrLink.setVisibility(TextView.INVISIBLE);
              		    	ranktext.setVisibility(TextView.VISIBLE);
        		    		ranking.setVisibility(TextView.VISIBLE);
        		    		endPoints.setVisibility(TextView.VISIBLE);
        		    		rateTV.setVisibility(TextView.VISIBLE);
                            rateIV.setVisibility(TextView.VISIBLE);
                	   }
                   }
                   // Frozen ticks leave ticker and questionPoints alone and only count toward
                   // FREEZE_TIME.
                   if (!paused){
                	   if(!freezer){
                		   ticker+=1;
                		   // Both start formulas give even values, so the decay always stops at
                		   // 10. Example: 150 reaches 10 after 70 ticks.
                		   if (questionPoints>10)
                			   questionPoints -= 2;
                	   }else{
                		   freezeTimer++;
                		   if (freezeTimer >FREEZE_TIME){
                			   freezer = false;
                			   if (effectsOn)
                				   icy.setVisibility(ImageView.INVISIBLE);
                		   }
                	   }
                	   // The bar comes first: a tick that fills it runs showStats and sets
                	   // gamestate 10, and then updateGame finds no case to run.
                	   updateZeitbalken();
                	   updateGame();
                   }
          }            
	};

	/**
	 * freezeTimer counts ticks since the freeze joker was used, and freezer is true for the whole
	 * freeze.
	 */
	public int freezeTimer = 0;
	public boolean freezer = false;
	public int answered = 0;
	int tickfaktor = 0;
	/**
	 * Tick source. It is started when the tips dialog closes, or at once in onCreate when tips are
	 * off.
	 */
	volatile PlayThread thread;
	volatile loadMySqlQuestions loadthread;
	/**
	 * Set by onResume to switch the app language; the local variable of the same name in onCreate
	 * is a separate ISO3 language string.
	 */
	private Locale locale=null;
	/**
	 * startPoints is the score when the last highscore reply arrived, the zero point of the
	 * opponent bar.
	 */
	int points = 0;
	int startPoints = 0;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the no-title, fullscreen and
        // keep-screen-on flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateFullscreenStatus(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.singleplayer);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // With START_DEFIZIT at 0.0 this is always 0.
        ticker = (int) (dm.widthPixels*START_DEFIZIT);
        // Makes the volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Typeface tf_orbi = Typeface.createFromAsset(getAssets(),"fonts/Orbitron-Medium.ttf");
    	Typeface tf_droid = Typeface.createFromAsset(getAssets(),"fonts/DroidSerif-Regular.ttf");
    	// ISO3 language codes such as "deu", "fra" or "spa" are matched by prefix to choose the
    	// question file; any other language falls back to the English file.
    	String locale = getResources().getConfiguration().locale.getISO3Language();
        String dataB="";
        if (locale.startsWith("de"))
    	    dataB = "Quisr4DataDE.db";
    	else if(locale.startsWith("fr"))
    	    dataB = "Quisr4DataFR.db";
    	else if(locale.startsWith("sp"))
    	    dataB = "Quisr4DataES.db";
    	else
    	    dataB = "Quisr4DataEN.db";

    	
    	SQLiteDatabase mySecureDB = openOrCreateDatabase("secure",
                SQLiteDatabase.CREATE_IF_NECESSARY, null);
        String DB_DESTINATION = getDatabasePath(dataB).getPath();

        // The question database is copied out of the assets only when it cannot be opened
        // read-only at its path in the databases folder.
        try {
            SQLiteDatabase readDB = SQLiteDatabase.openDatabase(DB_DESTINATION, null,SQLiteDatabase.OPEN_READONLY);
            readDB.close();
        } catch (SQLiteException e) {
            // database doesn't exist, so we copy it from the assets.
            try {
                    // Copied in 1 KB chunks until read returns -1.
                    InputStream inputStream = getAssets().open(dataB);
                    OutputStream outputStream = new FileOutputStream(
                                    DB_DESTINATION);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
            } catch (IOException ex) {
                    // Without the file no question can be loaded, so a failed copy stops the app
                    // with an Error.
                    throw new Error("Unable to copy database");
            }
        }
        // Opened read-write because the showed_fragen table lives in this file and gets an insert
        // for each question shown.
        myQdb = openOrCreateDatabase(dataB, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        myQdb.setVersion(1);
        myQdb.setLocale(Locale.getDefault());
        myQdb.setLockingEnabled(false);
        // The seen-question table must exist before the first getNextSQLiteQuestion call below.
        myQdb.execSQL(CREATE_TABLE_SHOWEDFRAGEN);
        mySecureDB.close();
        SharedPreferences einstellungen = PreferenceScreen.getAnwendungsEinstellungen(this);
        user = einstellungen.getString("user", "");

        effectsOn = einstellungen.getBoolean("checkboxEffects", true);
        soundOn = einstellungen.getBoolean("checkboxSound", true);
        tipsOn = einstellungen.getBoolean("checkboxTips", true);
        
        // The loader gets a two-letter code from the same prefix test as the file choice, so the
        // question file and the loader's language match.
        if (locale.startsWith("de"))
        	loadthread = new loadMySqlQuestions(loadedHandler,myQdb,"de", privatQuestions,user);
        else if(locale.startsWith("fr"))
    	    loadthread = new loadMySqlQuestions(loadedHandler,myQdb,"fr", privatQuestions,user);
    	else if(locale.startsWith("sp"))
    	    loadthread = new loadMySqlQuestions(loadedHandler,myQdb,"es", privatQuestions,user);
    	else
    		loadthread = new loadMySqlQuestions(loadedHandler,myQdb,"en", privatQuestions,user);
        // setRunning(true) is set before start so the worker sees its run flag from its first
        // step.
        loadthread.setRunning(true);
        loadthread.start();
        
        if (soundOn){
        	mSoundManager = new SoundManager();
        	mSoundManager.initSounds(getBaseContext());
        	loadSounds();
        }
        zeitbalken = (ImageView) findViewById(R.id.zeitbalken);
        gegnerbalken = (ImageView) findViewById(R.id.gegnerbalken);
        lightRow = (TableRow) findViewById(R.id.lightrow);
        jokers = new ImageView[3];
        jokers[0] = (ImageView) findViewById(R.id.jokerfreeze);
        jokers[1] = (ImageView) findViewById(R.id.jokeranswer);
        jokers[2] = (ImageView) findViewById(R.id.jokerquestion);
        
        jokerChanceTV = (TextView) findViewById(R.id.joker_chance);
        jokerChanceTV.setTypeface(tf_orbi);
        multiplikatorTV = (TextView) findViewById(R.id.multiplikator);
        multiplikatorTV.setTypeface(tf_orbi);
        myPoints = (TextView) findViewById(R.id.myPoints);
        myPoints.setTypeface(tf_orbi);
        myPoints.setText(""+0);
        nextPoints = (TextView) findViewById(R.id.nextPoints);
        nextPoints.setTypeface(tf_orbi);
        nextPoints.setText("");
        nextOpponentTV = (TextView) findViewById(R.id.nextUser);
        nextOpponentTV.setTypeface(tf_orbi);
        nextOpponentTV.setText("");
        points = 0;
        
        
        // First lookup with 0; its reply sets the first opponent and the opponent-bar baseline.
        if (hsThread == null){
            hsThread = new HighscoreThread(highscoreHandler,0);
            hsThread.setRunning(true);
            hsThread.start();
        }
    
        userTV = (TextView) findViewById(R.id.myUser);
        userTV.setTypeface(tf_orbi);
        userTV.setText(user);
        pointsTV = new TextView[4];
        pointsTV[0] = (TextView) findViewById(R.id.points1);
        pointsTV[1] = (TextView) findViewById(R.id.points2);
        pointsTV[2] = (TextView) findViewById(R.id.points3);
        pointsTV[3] = (TextView) findViewById(R.id.points4);
        levelBox = (TextView) findViewById(R.id.level);
        levelBox.setTypeface(tf_orbi);
        levelBox.setText("LEVEL "+level);
        
        infoBox = (TextView) findViewById(R.id.infoBox);
        infoBox.setTypeface(tf_orbi);
        multiBox = (TextView) findViewById(R.id.multiBox);
        multiBox.setTypeface(tf_orbi);
        
        richtigBox = (TextView) findViewById(R.id.richtigBox);
        richtigBox.setTypeface(tf_droid);
        fragenBox = (TextView) findViewById(R.id.fragenBox);
        fragenBox.setTypeface(tf_droid);
        antwortFeld[0] = (TextView) findViewById(R.id.antwort1);
        antwortFeld[0].setOnClickListener(new AntwortClickListener());
        antwortFeld[0].setTypeface(tf_droid);
        antwortFeld[1] = (TextView) findViewById(R.id.antwort2);
        antwortFeld[1].setOnClickListener(new AntwortClickListener());
        antwortFeld[1].setTypeface(tf_droid);
        antwortFeld[2] = (TextView) findViewById(R.id.antwort3);
        antwortFeld[2].setOnClickListener(new AntwortClickListener());
        antwortFeld[2].setTypeface(tf_droid);
        antwortFeld[3] = (TextView) findViewById(R.id.antwort4);
        antwortFeld[3].setOnClickListener(new AntwortClickListener());
        antwortFeld[3].setTypeface(tf_droid);
        icy = (ImageView) findViewById(R.id.icy);
        
        // The first question is loaded before any tick, so the board is filled while the tips
        // dialog is still up.
        activeQuestion = getNextSQLiteQuestion();
        fragenBox.setText(activeQuestion.frage);
        // With more than four answers, orderAnswers first moves a correct one into the four
        // visible slots.
        if (activeQuestion.antwort.size()>4){
        	activeQuestion.antwort = orderAnswers(activeQuestion.antwort);
        }
        for(int i=0;i<4;i++){
            // Fields show the text without the '.' marker, while showedAnswers keeps the raw form
            // used by the refill logic.
            antwortFeld[i].setText(answerWithoutPoint(activeQuestion.antwort.get(i)));
            antwortFeld[i].setClickable(true);
            showedAnswers.add(activeQuestion.antwort.get(i));
        }
        setBackAntworten();
        
        // Example: level 1 at x1 gives 150.
        questionPoints = multiplikator*100+level*50;
        // Waits for picks; the tick that loads the next question comes only after the answer
        // animations end.
        gamestate = 1;
        
        // Result dialog built once and reused for every game over. It cannot be cancelled, so only
        // its two buttons leave it.
        alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        addView = inflater.inflate(R.layout.nextlevel, null);
        but_next = (Button) addView.findViewById(R.id.but_next);
        but_end = (Button) addView.findViewById(R.id.but_end);
        alert.setContentView(addView);
        alert.setTitle("Ranking");
        alert.setCancelable(false);
        but_next.setTypeface(tf_orbi);
        but_end.setTypeface(tf_orbi);
        
        // Ends the session: each worker is retired with the null-then-interrupt pattern, then the
        // activity finishes.
        but_end.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        alert.cancel();
                        if (thread != null){
                                Thread moribund = thread;
                                thread = null;
                                moribund.interrupt();
                        }
                		if (loadthread != null){
                		    Thread moribund = loadthread;
                		    loadthread = null;
                            moribund.interrupt();
                		}
                    	
                    	if (hsThread != null){
                    	    Thread moribund = hsThread;
                    	    hsThread = null;
                            moribund.interrupt();
                    	}
                        finish();
                }
        });
       
        // Starts a new round in the same activity. showStats does not stop the tick thread, so
        // clearing paused resumes the ticks, and gamestate 0 makes the next tick load a fresh
        // question.
        but_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    if (thread == null){
                            thread = new PlayThread(zwischenhandler);
                            thread.setRunning(true);
                    }
                    if (hsThread == null){
                        hsThread = new HighscoreThread(highscoreHandler,0);
                        hsThread.setRunning(true);
                        hsThread.start();
                    }
                    paused = false;
                    gamestate = 0;
                    points = 0;
                
                    level = 1;
                    levelBox.setText("LEVEL "+level);
                            
                    inaRow = 0;
                    multiplikator = 1;
                    multiplikatorTV.setVisibility(TextView.INVISIBLE);
                    // Replaced on the next tick, where updateGame case 0 recomputes questionPoints
                    // as multiplikator*100+level*50.
                    questionPoints = level*100*multiplikator;
                    ticker = (int) (dm.widthPixels*START_DEFIZIT);
                    for (int i=0;i<3;i++){
                    	jokers[i].setVisibility(ImageView.VISIBLE);
                    }
                    // With every joker back, a chance still pending from the last round has none
                    // to give back.
                    jokerChance = false;
                    jokerChanceTV.setVisibility(TextView.INVISIBLE);
                    adTimer = 0;
                    but_next.setClickable(false);
                    myPoints.setText("0");
                    // The round's play time for tracking is measured from here.
                    startzeit = System.currentTimeMillis();
                    fragen_anzahl = tipps_anzahl= next_anzahl = fifty_anzahl = freeze_anzahl =0;
                    alert.cancel();
            }
        });
    
        if(tipsOn){
            /*
             * DIALOG TIPPS ANZEIGEN
             */
        	tippDialog = new Dialog(this);
            // The tip dialog is built only when tips are enabled; otherwise play starts
            // immediately in the else branch below.
            tippDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View tippView = inflater.inflate(R.layout.tipp, null);
            Button but_nextTip = (Button) tippView.findViewById(R.id.but_next_tipp);
            Button but_endTip = (Button) tippView.findViewById(R.id.but_play);
            CheckBox tipBox = (CheckBox) tippView.findViewById(R.id.checkBoxTips); 
            TextView tipHeader = (TextView) tippView.findViewById(R.id.tippHeader);
            but_nextTip.setTypeface(tf_orbi);
            but_endTip.setTypeface(tf_orbi);
            tipHeader.setTypeface(tf_orbi);
            tippDialog.setContentView(tippView);
            but_nextTip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getNewTip();
                }
            });
        
            but_endTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tippDialog.cancel();
            }
            });
    
            // Writes the preference at once, but this session's tipsOn is unchanged; the choice
            // applies from the next onCreate.
            tipBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = einstellungen.edit();
                    editor.putBoolean("checkboxTips", isChecked);
                    editor.commit();
                }
            });
            
            // Closing the tips dialog, with its play button or with back, is what starts play: it
            // creates and starts the tick thread, starts the clock and counts the first question.
            tippDialog.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    icy.setVisibility(ImageView.INVISIBLE);
                    thread = new PlayThread(zwischenhandler);
                    thread.setRunning(true);
                    thread.start();
                    startzeit = System.currentTimeMillis();
                    fragen_anzahl++;
                }
            });
            // The first tip appears with the dialog and counts toward tipps_anzahl like the later
            // ones.
            getNewTip();
            tippDialog.show();
        }
        else{
            if (thread == null){
                thread = new PlayThread(zwischenhandler);
                thread.setRunning(true);
                thread.start();
            }
            startzeit = System.currentTimeMillis();   
            fragen_anzahl++;
        }
    }
    
    /**
     * Index of the tip on screen. It starts at 0, so the first draw never shows tip 0.
     */
    public int tipShown = 0;
    /**
     * Shows a random tip that differs from the one on screen and counts it in tipps_anzahl.
     */
    public void getNewTip(){
        tipps_anzahl++;
        TextView tipHeader = (TextView) tippDialog.findViewById(R.id.tippHeader);
        TextView tipText = (TextView) tippDialog.findViewById(R.id.tippText);
        ImageView tipImage = (ImageView) tippDialog.findViewById(R.id.tip_image);
        int newTip;
        Random r = new Random();
        // Redraws while equal; with TIPS at 10 each draw repeats with chance 1/10.
        do{
            newTip = r.nextInt(TIPS);
        }while(tipShown == newTip);
        tipShown = newTip;
        switch(newTip){
        
        case 0:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_joker_header));
            tipText.setText(getResources().getString(R.string.tips_joker));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_joker));
            break;
        
        case 1:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_time_header));
            tipText.setText(getResources().getString(R.string.tips_time));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_time));
            break;
            
        case 2:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_answer_header));
            tipText.setText(getResources().getString(R.string.tips_answer));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_answers));
            break;
            
        // The freeze tip previews the joker with the ice overlay and both freeze sounds; every
        // other tip hides the overlay again.
        case 3:
            icy.setVisibility(ImageView.VISIBLE);
            if (soundOn){
         	   mSoundManager.playSound(4);
         	   mSoundManager.playSound(7);
            }
            tipHeader.setText(getResources().getString(R.string.tips_freeze_header));
            tipText.setText(getResources().getString(R.string.tips_freeze));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.joker_freeze));
            break;
            
        case 4:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_answerjoker_header));
            tipText.setText(getResources().getString(R.string.tips_answerjoker));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.joker_answer));
            break;
            
        case 5:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_next_header));
            tipText.setText(getResources().getString(R.string.tips_next));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.joker_question));
            break;
            
        case 6:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_post_header));
            tipText.setText(getResources().getString(R.string.tips_post));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_post));
            break;
            
        case 7:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_hs_header));
            tipText.setText(getResources().getString(R.string.tips_hs));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_hs));
            break;
            
        case 8:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_hall_header));
            tipText.setText(getResources().getString(R.string.tips_hall));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_hall));
            break;
            
        case 9:
            icy.setVisibility(ImageView.INVISIBLE);
            tipHeader.setText(getResources().getString(R.string.tips_flag_header));
            tipText.setText(getResources().getString(R.string.tips_flag));
            tipImage.setImageDrawable(getResources().getDrawable(R.drawable.tips_flag));
            break;
        }
    }
        	/**
        	 * Ids used with playSound: 2 R.raw.right, 3 R.raw.wrong, 4 R.raw.freeze, 5
        	 * R.raw.answerjoker, 6 R.raw.nextquestion, 7 R.raw.brr.
        	 */
        	private void loadSounds() {
        		mSoundManager.addSound(2, R.raw.right);
        		mSoundManager.addSound(3, R.raw.wrong);
        		mSoundManager.addSound(4, R.raw.freeze);
        		mSoundManager.addSound(5, R.raw.answerjoker);
        		mSoundManager.addSound(6, R.raw.nextquestion);
        		mSoundManager.addSound(7, R.raw.brr);
        	}
    /**
     * Runs on each unpaused tick after the bar update; only states 0 and 2 do work, and all other
     * states wait for listeners to change gamestate.
     */
    private void updateGame() {
	    switch (gamestate){
	    // Closes out the finished question (level, streak, joker chance) and loads the next one
	    // within a single tick.
	    case 0:
	    	fragen_anzahl++;
	    	richtigBox.setVisibility(TextView.INVISIBLE);
	    	userAnswers.clear();
	    	showedAnswers.clear();
	    	// Only a question without a wrong pick may raise the level or the multiplier; a wrong
	    	// pick resets the streak instead.
	    	if (!somethingsWrong){
	    		// Example: the third fully correct question since the last level-up raises the
	    		// level on this tick and restarts the count at 0.
	    		if (questionsAnswered>= LEVEL_ANSWERS){
	    			level +=1;
	    			infoBox.clearAnimation();
	    			infoBox.setVisibility(TextView.VISIBLE);
		    		Animation info;
		    		// With effects off an empty animation still runs, so its end listener can hide
		    		// the box.
		    		if (effectsOn)
		    			 info = AnimationUtils.loadAnimation(getBaseContext(), R.anim.info);
		    		else
		    			info = AnimationUtils.loadAnimation(getBaseContext(), R.anim.leer);
				    		
			   		
			        info.setAnimationListener(new AnimationListener() {
					    
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation) {}
						
						public void onAnimationEnd(Animation arg0) {
							if (effectsOn){
							Animation infoout = AnimationUtils.loadAnimation(getBaseContext(), R.anim.infoout);
			    			infoout.setFillAfter(true);
			    			infoBox.clearAnimation();
				    		infoBox.startAnimation(infoout);
							}else{
								infoBox.setVisibility(TextView.INVISIBLE);
							}
						}
					});
			            
			        infoBox.startAnimation(info);
			        levelBox.setText("LEVEL "+level);
	    			questionsAnswered = 0;
	    		}
	    		// Exact matches only: at 4 in a row the x2 set at 3 simply stays, and past 9 the
	    		// x5 stays.
	    		if (inaRow == 3){
	    			setMulti(3,2);
	    		}
	    		if (inaRow == 5){
	    			setMulti(5,3);
	    		}
	    		if (inaRow == 7){
	    			setMulti(7,4);
	    		}
	    		if (inaRow == 9){
	    			setMulti(9,5);
	    		}
			}else{
				inaRow = 0;
	    		multiplikator = 1;
	    		multiplikatorTV.setVisibility(TextView.INVISIBLE);
			}
	    	
            // Example: level 2 at x3 gives 300+100 = 400.
            questionPoints = multiplikator*100+level*50;
	    	answersOut = 0;
	    	answered = 0;
	    	somethingsWrong = false;
	    	chanceCounter +=1;
	    	// From the second question after the last arming, each new question with a used joker
	    	// arms jokerChance with chance 1/2; the counter resets only when it arms.
	    	if (chanceCounter>=2 && (jokers[0].getVisibility() == ImageView.INVISIBLE ||
	    			jokers[1].getVisibility() == ImageView.INVISIBLE ||
	    			jokers[2].getVisibility() == ImageView.INVISIBLE )){
	    		Random r= new Random();
	    		if (r.nextInt(2)==1){
		    		jokerChance = true;
		    		chanceCounter = 0;
		    		jokerChanceTV.clearAnimation();
			    	jokerChanceTV.setTextColor(Color.WHITE);
			    	jokerChanceTV.setVisibility(TextView.VISIBLE);
	    		}
	    	}
	    	
	    	activeQuestion = getNextSQLiteQuestion();
	    	fragenBox.setText(activeQuestion.frage);
	    	if (activeQuestion.antwort.size()>4){
	        	activeQuestion.antwort = orderAnswers(activeQuestion.antwort);
	        }
	    	for(int i=0;i<4;i++){
	    	    antwortFeld[i].setText(answerWithoutPoint(activeQuestion.antwort.get(i)));
	    	    antwortFeld[i].setClickable(true);
	    	    showedAnswers.add(activeQuestion.antwort.get(i));
	    	}
	    	setBackAntworten();
	    	gamestate =1;
	    	break;
	    // Shows the correct answers the player missed for RIGHT_SHOWTIME*richtigeAntwortAnzahl
	    // ticks, then returns to state 0. Example: one missed answer gives 4*2 = 8 ticks.
	    case 2:
	    	if (stateTicker ==0){
	    		antwortenAusblenden();
	    		richtigBox.setText(richtigeAntworten());
	    		richtigBox.setVisibility(TextView.VISIBLE);
	    	}
	    	if (stateTicker>=(richtigeAntwortAnzahl(userAnswers)*RIGHT_SHOWTIME)){
	    		richtigBox.setVisibility(TextView.INVISIBLE);
	    		gamestate = 0;
	    	}
	    	stateTicker +=1;
	    }
    	
    }
    
    
    /**
     * Sets multiplikator, shows the "x" badge and a short "N in a Row" banner; row only feeds the
     * banner text.
     */
    private void setMulti(int row,int multi) {
    	multiplikator = multi;
    	multiplikatorTV.setText("x"+multi);
    	multiplikatorTV.setVisibility(TextView.VISIBLE);
    	multiBox.clearAnimation();
    	multiBox.setText(row+" in a Row -> x"+multi);
		multiBox.setVisibility(TextView.VISIBLE);
		Animation info;
		if (effectsOn)
			 info = AnimationUtils.loadAnimation(getBaseContext(), R.anim.info);
		else
			info = AnimationUtils.loadAnimation(getBaseContext(), R.anim.leer);
    		
        info.setAnimationListener(new AnimationListener() {
		    
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation arg0) {
				if (effectsOn){
					Animation infoout = AnimationUtils.loadAnimation(getBaseContext(), R.anim.infoout);
	    			infoout.setFillAfter(true);
	    			multiBox.clearAnimation();
		    		multiBox.startAnimation(infoout);
				}
				else
					multiBox.setVisibility(TextView.INVISIBLE);
			}
		});
            
        multiBox.startAnimation(info);
	}


	/**
	 * Ensures a correct answer is among the first four shown, working in place on the list it
	 * returns. If slots 0 to 3 hold none, the first dotted answer from index 4 on is swapped into
	 * a random slot 0 to 3. Example: a correct answer at index 5 and a draw of 2 swap indices 2
	 * and 5.
	 */
	private ArrayList<String> orderAnswers(ArrayList<String> antwort) {
		for (int i=0;i<4;i++){
			if (antwort.get(i).startsWith(".")){
				return antwort;
			}
		}
		for (int i=4;i<antwort.size();i++){
			if (antwort.get(i).startsWith(".")){
				Random r = new Random();
				int a = r.nextInt(4);
				String tausch = antwort.get(a);
				antwort.set(a,antwort.get(i));
				antwort.set(i,tausch);
				return antwort;
			}
		}
		return null;
		
	}

	/**
	 * Game-over step called from updateZeitbalken when the bar is full. It pauses play, starts the
	 * dialog countdown, hides the result details until the countdown reveals them, and posts score
	 * and tracking.
	 */
	private void showStats() {
    	paused = true;
    	waitForAd = true;
    	TextView ranking = (TextView)addView.findViewById(R.id.nextLevelRank);
    	TextView endPoints = (TextView)addView.findViewById(R.id.nextLevelPunkte);
    	TextView rateTV = (TextView)addView.findViewById(R.id.rateText);
        ImageView rateIV = (ImageView)addView.findViewById(R.id.stars);
    	rateTV.setVisibility(TextView.INVISIBLE);
        rateIV.setVisibility(ImageView.INVISIBLE);
    	SpannableString content = new SpannableString(getResources().getString(R.string.rateQuisr));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        rateTV.setText(content);
        rateTV.setOnClickListener(new rateClickListener());
        rateIV.setOnClickListener(new rateClickListener());
    	
    	ranking.setVisibility(TextView.INVISIBLE);
    	endPoints.setVisibility(TextView.INVISIBLE);
    	// nextOpponentTV holds "N. name" from the highscore reply, and N is read back up to the
    	// first dot. Example: "3. Name" shows "4.", while N of 1 shows NEW HIGHSCORE.
    	String rank = (String) nextOpponentTV.getText();
		if (rank != ""){
			int r = Integer.parseInt(rank.substring(0, rank.indexOf(".")));
			if (r>1){
				ranking.setText(""+(++r) +".");
			}else 
				ranking.setText("NEW HIGHSCORE");
		}else
			ranking.setText("NO POINTS");
		endPoints.setText("" + points + " points");
    	but_next.setClickable(false);
    	but_end.setClickable(false);
        alert.show();
	    myQuisrLink = (TextView)addView.findViewById(R.id.nextLevelText);
	    myQuisrLink.setVisibility(TextView.INVISIBLE);
	    SpannableString content1 = new SpannableString(getResources().getString(R.string.highscore));
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        myQuisrLink.setText(content1);
        myQuisrLink.setOnClickListener(new myQuisrClickListener());

        String country = getResources().getConfiguration().locale.getCountry();
    	String language = getResources().getConfiguration().locale.getLanguage();
    	// Only the first two letters of the language code are sent.
    	language = language.substring(0, 2);
    	Log.i(this.toString(),"LANGUAGE: "+language);
    	// A zero-point game posts no highscore. Tracking is posted either way, flagged true here
    	// and false from onPause.
    	if (points > 0)
    		jason.postHighscore(user, points, country.toLowerCase(),language.toLowerCase(),"android");
    	int spielzeit = (int) (System.currentTimeMillis()-startzeit)/1000;
    	if (startzeit < 0)
    		startzeit = 0;
    	jason.postTracking(user, language.toLowerCase(), spielzeit, "sp", true, freeze_anzahl, fifty_anzahl, next_anzahl,fragen_anzahl,tipsOn,tipps_anzahl);
    	Log.i(this.toString(),qList.toString());
	}

	
	
	/**
	 * Draws random question ids until one is not in the seen table, then loads its text and
	 * answers, marks it seen and returns it with the answers shuffled and the correct ones
	 * dot-prefixed. An empty pool yields a placeholder question instead.
	 */
	private Question getNextSQLiteQuestion() {
		Question q = new Question();
		int qid=0;
		boolean showed = true;
		// Each pass is one random draw, and a seen id just loops again. The 80% reset below keeps
		// more than a fifth of the pool unseen before every draw.
		while(showed){
			String query = "";
			if(privatQuestions){
				query = "SELECT question_ID FROM quisr_fragen WHERE status='privat' ORDER BY RANDOM() LIMIT 1";
			}else
				query = "SELECT question_ID FROM quisr_fragen_approved ORDER BY RANDOM() LIMIT 1";
			Cursor c = myQdb.rawQuery(query, null);
			if(c.moveToFirst()){
				qid = Integer.parseInt(c.getString(0));
				c.close();
				Log.i(this.toString(),"DATABASE QUERY: " + qid);
				Cursor s;
				if(privatQuestions)
					s = myQdb.rawQuery("SELECT * FROM showed_private_fragen WHERE question_ID="+qid, null);
				else
					s = myQdb.rawQuery("SELECT * FROM showed_fragen WHERE question_ID="+qid, null);
				if(!s.moveToFirst())
					showed = false;
				s.close();
			}else{
				c.close();
				Question empty = new Question();
				empty.frage ="No question in pool";
				empty.antwort.add(".Select another category");
				empty.antwort.add(".Post your own question on myQuisr");
				empty.antwort.add(".Check your internet connection");
				empty.antwort.add(".Check your username in the Preferences");
				return empty;
			}
		}
		Cursor frage;
		if(privatQuestions)
			frage = myQdb.rawQuery("SELECT * FROM quisr_fragen WHERE question_ID="+qid, null);
		else
			frage = myQdb.rawQuery("SELECT * FROM quisr_fragen_approved WHERE question_ID="+qid, null);
		frage.moveToFirst();
		// Question columns are read by position 0 to 3.
		q.id = frage.getInt(0);
		q.frage = frage.getString(1);
		q.kategorie = frage.getString(2);
		q.schwierigkeitsgrad = frage.getString(3);
		frage.close();
		
		Cursor antwort;
		if(privatQuestions)
			antwort = myQdb.rawQuery("SELECT * FROM quisr_antworten WHERE question_ID="+qid, null);
		else
			antwort = myQdb.rawQuery("SELECT * FROM quisr_antworten_approved WHERE question_ID="+qid, null);
		if(antwort.moveToFirst()){
			while(!antwort.isAfterLast()){
			    
				// In an answer row, column 2 above 0 marks a correct answer and becomes the
				// leading '.'; column 1 is the text.
				if (antwort.getInt(2)>0)
					q.antwort.add("."+antwort.getString(1));
				else
					q.antwort.add(antwort.getString(1));
			    
				antwort.moveToNext();
			}
			antwort.close();
			// A question is recorded as seen only after its answers load, so one with no answer
			// rows is never marked seen.
			ContentValues values = new ContentValues();
			values.put("question_ID", Integer.toString(qid));
			if(privatQuestions)
				myQdb.insert("showed_private_fragen", null, values);
			else
				myQdb.insert("showed_fragen", null, values);
			int showedCount = getShowedQuestionCount();
			int internCount = getInternQuestionCount();
			// Example: with 500 questions in the pool, the table is dropped when the 400th is
			// recorded, so questions repeat only after 80% have been shown.
			if (showedCount >= 0.8*internCount){
			    Log.i(this.toString(), "showed_fragen geleert (S"+showedCount+"|P"+internCount+")");
			    if (privatQuestions){
			    	myQdb.execSQL("DROP TABLE showed_private_fragen;");
			    	myQdb.execSQL(CREATE_TABLE_SHOWEDPRIVATEFRAGEN);
			    }
			    else{
			    	myQdb.execSQL("DROP TABLE showed_fragen;");
			    	myQdb.execSQL(CREATE_TABLE_SHOWEDFRAGEN);
			    }
			}
			Log.i(this.toString(),"Verhaeltnis (S"+showedCount+"|P"+internCount+")");
			// One light per correct answer; the count does not depend on order, so it can be taken
			// before the shuffle.
			setRightLights(getAllRights(q.antwort));
			// Shuffling scatters the correct answers, and callers then use orderAnswers to keep
			// one in the visible four.
			Collections.shuffle(q.antwort);
			return q;
		}else{
			antwort.close();
			return getNextSQLiteQuestion();
		}
		
	}
	
	
	/**
	 * Counts the dot-marked answers, which is how many picks the question allows.
	 */
	private int getAllRights(ArrayList<String> a){
		int x = 0;
		for (int i=0;i<a.size();i++){
			if (answerCorrect(a.get(i)))
				x+=1;
		}
		return x;
	}
		
	/**
	 * Strips the '.' marker from correct answers for display; wrong answers pass through
	 * unchanged.
	 */
	private String answerWithoutPoint(String a){
		if(answerCorrect(a))
			return a.substring(1, a.length());
		else
			return a;
	}

	/**
	 * Rebuilds the light row with one R.drawable.light per correct answer; each pick later swaps
	 * one for a green or red light.
	 */
	private void setRightLights(int x) {
		lightRow.removeAllViews();
		for(int i=0;i<x;i++){
			ImageView rightLight = new ImageView(this);
			rightLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.light));
			lightRow.addView(rightLight, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		
	}

	private boolean answerCorrect(String antwort) {
		if(antwort.startsWith("."))
			return true;
		else 
			return false;
	}

	/**
	 * Hides every wired answer field for state 2, skipping null slots.
	 */
	public void antwortenAusblenden()
    {
	    for(int i=0;i<8;i++){
	    	if (antwortFeld[i] != null){
    			antwortFeld[i].clearAnimation();
	    		antwortFeld[i].setVisibility(TextView.INVISIBLE);
	    	}
		}
    }
    
    /**
     * Lists the correct answers the player did not pick, one per line with the last newline
     * trimmed. Example: correct ".A" and ".B" with "A" picked gives "B".
     */
    public String richtigeAntworten(){
    	String righty="";
    	Log.i(this.toString(),userAnswers.toString());
    	for(int i=0;i<activeQuestion.antwort.size();i++){
    		if (activeQuestion.antwort.get(i).startsWith("."))
    			if(!userAnswers.contains(answerWithoutPoint(activeQuestion.antwort.get(i))))
    				righty += answerWithoutPoint(activeQuestion.antwort.get(i))+"\n";
		}
    	if(righty.endsWith("\n"))
    		righty = righty.substring(0, righty.length()-1);
    	return righty;
    	
    }
    
    /**
     * Returns 1 plus the number of correct answers not picked, so state 2 lasts at least
     * RIGHT_SHOWTIME ticks. Example: two missed gives 3, which is 12 ticks.
     */
    public int richtigeAntwortAnzahl(ArrayList<String> userAnswers){
    	int z =1;
    	for(int i=0;i<activeQuestion.antwort.size();i++){
    		if (activeQuestion.antwort.get(i).startsWith(".")){
    			if(!userAnswers.contains(answerWithoutPoint(activeQuestion.antwort.get(i))))
    				z += 1;
    		}
    	}

    	return z;
    }
    
    /**
     * Restores white text and visibility on the four answer fields after the last question's
     * animations.
     */
    public void setBackAntworten(){
	    for(int i=0;i<4;i++){
	    	if (antwortFeld[i] != null){
	    		antwortFeld[i].setTextColor(Color.WHITE);
	    		antwortFeld[i].clearAnimation();
	    		antwortFeld[i].setVisibility(TextView.VISIBLE);
	    	}
		}
    }
    
    
    /**
     * Margin is widthPixels*ticker/(TIME_FAKTOR*(1-LEVEL_FAKTOR*level)). Example on a 480-pixel
     * screen at level 1: ticker 64 gives 480*64/128.8 = 238.
     */
    private void updateZeitbalken() {
	 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zeitbalken.getLayoutParams();
	    int marginRight = (int) (dm.widthPixels * (ticker/(TIME_FAKTOR * (1-LEVEL_FAKTOR*level))));
	    params.rightMargin = marginRight;
	    // A full-width margin means time is up, so the game-over dialog opens and state 10 stops
	    // updateGame.
	    if (marginRight >=  dm.widthPixels){
	    	ticker = 0;
	    	showStats();
	    	gamestate = 10;
	    }
	    // A negative margin comes from a correct pick pushing ticker below 0; resetting it means
	    // time beyond a full bar is not banked.
	    if (marginRight <0){
	    	ticker = 0;
	    }
	    zeitbalken.setLayoutParams(params);
	    
	    // Green under a third of the width, red past 66%, yellow between; while frozen, the cyan
	    // set by the joker stays.
	    if (!freezer){
		    if (marginRight < dm.widthPixels/3){
		    	zeitbalken.setBackgroundColor(Color.GREEN);
		    }else if (marginRight > dm.widthPixels*0.66f){
		    	zeitbalken.setBackgroundColor(Color.RED);
		    }else{
		    	zeitbalken.setBackgroundColor(Color.YELLOW);
		    }
	    }
    }
    
    
    /**
     * Freeze joker: halts ticker and point decay for FREEZE_TIME ticks. Hiding the clicked view
     * marks the joker used, and the extra sound 7 plays with chance 1 in 3.
     */
    public void onJokerFreezeClick(View v){
    	freeze_anzahl++;
    	if (soundOn){
    		mSoundManager.playSound(4);
    		if (new Random().nextInt(3)==1)
    			mSoundManager.playSound(7);
    	}
    	if (effectsOn)
    		icy.setVisibility(ImageView.VISIBLE);
		v.setVisibility(ImageView.INVISIBLE);
    	freezeTimer = 0;
    	freezer = true;
    	zeitbalken.setBackgroundColor(Color.CYAN);
    	
    }
    
    /**
     * Removes up to two wrong answers. falsche collects the fields whose shown text is in antwort
     * without a dot, and random slots are drawn until two are picked or none are left. Example:
     * with three wrong answers shown two go; with one, only that one.
     */
    public void onJokerAnswerClick(View v){
    	fifty_anzahl++;
    	if (soundOn)
    		mSoundManager.playSound(5);
    	ArrayList<Integer> falsche = new ArrayList<Integer>();
    	ArrayList<Integer> throwOut = new ArrayList<Integer>();
    	for (int i=0;i<4;i++){
    		if (activeQuestion.antwort.contains(antwortFeld[i].getText()))
    			falsche.add(i);
    	}
    	Random r = new Random();
    	Log.i(this.toString(),"falsche: "+falsche.toString());
    	int q;
    	do{
    		Log.i(this.toString(),"Searching wrong answers");
    		q = r.nextInt(4);
    		if (falsche.contains(q)){
    			throwOut.add(q);
    			falsche.remove(falsche.indexOf(q));
    		}
    	}while (throwOut.size()<2 && !falsche.isEmpty());
    	Log.i(this.toString(),"out: "+throwOut.toString());
    	for (int i=0;i<throwOut.size();i++){
    		TextView a = antwortFeld[throwOut.get(i)];
    		a.setTextColor(Color.RED);
    		// With effects the field animates out and is made unclickable; without them it is
    		// simply hidden.
    		if (effectsOn){
	    		Animation outAni = AnimationUtils.loadAnimation(getBaseContext(), R.anim.wrong_answer);
				Interpolator outInter = new AnticipateInterpolator();
				outAni.setInterpolator(outInter);
				outAni.reset();
				a.clearAnimation();
				a.startAnimation(outAni);
				a.setClickable(false);
    		}else{
    			a.setVisibility(TextView.INVISIBLE);
    		}
    	}
    	v.setVisibility(ImageView.INVISIBLE);
    	
    }
    
    /**
     * Skips the question: gamestate 0 loads a new one on the next tick without counting this one
     * as answered. The streak survives unless a wrong pick was already made.
     */
    public void onJokerQuestionClick(View v){
    	next_anzahl++;
    	if (soundOn)
    		mSoundManager.playSound(6);
		gamestate = 0;
		v.setVisibility(ImageView.INVISIBLE);
    	
    }
    
    
    /**
     * Shows p in the score view without changing points.
     */
    public void setPoints(int p){
	    	myPoints.setText(""+p);    	
    }
    
    /**
     * One instance per answer field. Each pick is scored at once, and the end of its animation, in
     * AnswerAnimationListener, decides whether the field is refilled or the question ends.
     */
    class AntwortClickListener implements OnClickListener {
	    	public boolean backchecker =false;
			public void onClick(View v) {
				// A field takes one pick and becomes clickable again only when it is refilled.
				v.setClickable(false);
				// The player gets as many picks as the question has correct answers, right or
				// wrong; further clicks are ignored.
				if(answered < getAllRights(activeQuestion.antwort)){
					answered+=1;
					TextView a = (TextView) v;
					userAnswers.add((String)a.getText());
					if(checkAnswer(a)){
						// The last pick of a question with no wrong pick makes it fully correct,
						// which brings level progress, streak and the joker payout.
						if(answered == getAllRights(activeQuestion.antwort) && !somethingsWrong ){
							questionsAnswered +=1;
							inaRow+=1;
							//richtig beantwortet
							qList.add(new BasicNameValuePair(Integer.toString(activeQuestion.id),"1"));
							Log.i(this.toString(),qList.toString());
							if(jokerChance){
								Random j = new Random();
								int jok_index;
								// This loop ends because jokerChance is only armed while some
								// joker is INVISIBLE, and but_next, which shows them all, also
								// clears jokerChance.
								do{
									jok_index = j.nextInt(3);
								}while (jokers[jok_index].getVisibility() == ImageView.VISIBLE);
								jokers[jok_index].setVisibility(ImageView.VISIBLE);
								jokerChanceTV.setTextColor(Color.GREEN);
					    		Animation joker;
					    		if (effectsOn){
						    		joker = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_answer); 
									Interpolator interpolator = new AnticipateInterpolator();
									joker.setInterpolator(interpolator);
					    		}
					    		else{
					    			joker = AnimationUtils.loadAnimation(getBaseContext(), R.anim.leer);
					    			joker.setAnimationListener(new AnimationListener() {
									    
										public void onAnimationStart(Animation animation) {}
										public void onAnimationRepeat(Animation animation) {}
										
										public void onAnimationEnd(Animation arg0) {
											jokerChanceTV.setVisibility(TextView.INVISIBLE);
										}
									});
					    		}
								joker.reset();
								jokerChanceTV.clearAnimation();
								jokerChanceTV.startAnimation(joker);
								jokerChance = false;
							}
						}
						if ( soundOn){
							mSoundManager.playSound(2);
						}
				        // The first light is removed and a green one appended, so the row keeps
				        // one light per correct answer while filling with results.
				        lightRow.removeViewAt(0);
				        ImageView rightLight = new ImageView(getBaseContext());
				        rightLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green));
				        lightRow.addView(rightLight, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				        			
			    		a.setTextColor(Color.GREEN);
			    		Animation r;
			    		if (effectsOn){
				    		r = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_answer); 
							Interpolator interpolator = new AnticipateInterpolator();
							r.setInterpolator(interpolator);
							r.reset();
			    		}
			    		else{
			    			r= AnimationUtils.loadAnimation(getBaseContext(), R.anim.leer);
			    		}
			    		
			        	// The listener's onAnimationEnd advances the question. Even with effects
			        	// off the empty animation runs, so the end event still fires.
			        	r.setAnimationListener(new AnswerAnimationListener(0,a));
			            a.clearAnimation();
			            a.startAnimation(r);
			            // Example on a 480-pixel screen: ticker drops by 144, and a negative
			            // result is clamped to 0 by updateZeitbalken.
			            ticker = (int) (ticker - RIGHT_FAKTOR*dm.widthPixels);
			    		// The field shows the points won until it is refilled or hidden.
			    		a.setText("+"+questionPoints);
			    		points+=questionPoints;
			    		myPoints.setText(""+points);
					}else{
						
						if (soundOn){
						mSoundManager.playSound(3);
						}
						// Each wrong pick records a "0" for this question.
						qList.add(new BasicNameValuePair(Integer.toString(activeQuestion.id),"0"));
						Log.i(this.toString(),qList.toString());
				        if (jokerChance){
				        	jokerChanceTV.setTextColor(Color.RED);
				    		Animation joker;
				    		if (effectsOn){
					    		joker = AnimationUtils.loadAnimation(getBaseContext(), R.anim.wrong_answer); 
								Interpolator interpolator = new AnticipateInterpolator();
								joker.setInterpolator(interpolator);
				    		}
				    		else{
				    			joker = AnimationUtils.loadAnimation(getBaseContext(), R.anim.leer);
				    			joker.setAnimationListener(new AnimationListener() {
								    
									public void onAnimationStart(Animation animation) {}
									public void onAnimationRepeat(Animation animation) {}
									
									public void onAnimationEnd(Animation arg0) {
										jokerChanceTV.setVisibility(TextView.INVISIBLE);
									}
								});
				    		}
							joker.reset();
							jokerChanceTV.clearAnimation();
							jokerChanceTV.startAnimation(joker);
							jokerChance = false;
				        }		
				        lightRow.removeViewAt(0);
				        ImageView rightLight = new ImageView(getBaseContext());
				        rightLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_red));
				        lightRow.addView(rightLight, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				        			
				        userAnswers.add((String)a.getText());
				        somethingsWrong = true;
			    		a.setTextColor(Color.RED);
			    		Animation r;
			    		if (effectsOn){
			    		r = AnimationUtils.loadAnimation(getBaseContext(), R.anim.wrong_answer); 
						Interpolator interpolator = new AnticipateInterpolator();
						r.setInterpolator(interpolator);
						r.reset();
			    		}else{
			    			r = AnimationUtils.loadAnimation(getBaseContext(), R.anim.leer);
			    		}
			    			
			    		// Restarts the state-2 timer that runs once all picks have played out.
			    		stateTicker = 0;
			        	r.setAnimationListener(new AnswerAnimationListener(2,a));
			    		a.setText("-"+10);
			    		// A wrong pick costs 10 points, and the score never goes below 0.
			    		points-=10;
			    		if (points < 0)
			    			points = 0;
			    		myPoints.setText(""+points);
			           	a.clearAnimation();
				        a.startAnimation(r);
					}
					// The opponent bar is recomputed after every pick with the same formula as in
					// highscoreHandler.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gegnerbalken.getLayoutParams();
				    int marginRight = (int) (dm.widthPixels - ((float)points-startPoints)/((float)nextOpponentPoints-startPoints)*dm.widthPixels);
				    Log.i(getBaseContext().toString(),"GegnerbalkenMargin: "+marginRight+" P:"+points+" N:"+nextOpponentPoints);
				    params.rightMargin = marginRight;
				    gegnerbalken.setLayoutParams(params);
				    // Passing the opponent asks for the next one, but only while no lookup is
				    // running. The target is points+250 under 1000, points+level*250 from 1000 and
				    // points itself from 10000; for example, 1200 points at level 3 gives 1950.
				    if (points > nextOpponentPoints && hsThread == null){
				    	int nP = 0;
				    	if (points < 1000)
				    		nP = points + 250;
				    	if (points >= 1000)
				    		nP = points + level*250;
				    	if (points>=10000)
				    		nP = points;
				    	hsThread = new HighscoreThread(highscoreHandler,nP);
			            hsThread.setRunning(true);
			            hsThread.start();
				    }
				}
			}

			/**
			 * A pick is correct when the dotted form of the shown text is in the answer list;
			 * shown texts never carry the dot.
			 */
			private boolean checkAnswer(TextView v) {
				String answer = (String) v.getText();
				answer = "."+answer;
				if (activeQuestion.antwort.contains(answer))
					return true;
				else 
					return false;
			}
       
			/**
			 * Handles the end of a picked answer's animation. nextGameState only chooses the
			 * "back" animation (0 right, 2 wrong); the next state is decided from somethingsWrong.
			 */
			class AnswerAnimationListener implements AnimationListener{
    			int nextGameState;
    			TextView tv;
                public AnswerAnimationListener(int ngs,TextView v){
                        this.nextGameState = ngs;
                        tv = v;
                }

                public void onAnimationEnd(Animation arg0) {
                        // backchecker makes an end event that clearAnimation() below fires again
                        // into this listener a no-op; it is cleared right after that call, so the
                        // end of the next answer in this field still counts.
                        if ( !backchecker){
	                    	answersOut +=1;
	                        Log.i(getBaseContext().toString(),"answersOut++");
	                        Log.i(getBaseContext().toString(),"ANSWERS OUT: "+answersOut);
	                        // More picks are due, so the field is refilled with a further answer
	                        // beyond the first four and offers a new choice.
	                        if (answersOut < getAllRights(activeQuestion.antwort)){
	                        	backchecker =true;
	                        	tv.setTextColor(Color.WHITE);
	                        	tv.clearAnimation();
	                        	backchecker =false;
	                        	Animation back =null;
	                        	boolean onetrue = false;
	                        	if (effectsOn){
		                        	if (nextGameState ==0){
		                	    		back = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_answer_back); 
		                			}else{
		                				back = AnimationUtils.loadAnimation(getBaseContext(), R.anim.wrong_answer_back); 
		                			}
		                			back.reset();
	                        	}
	                        	
	                    		try{
	                    			int offset = 0;
	                    			// Walks on from index answersOut+3 to an answer not yet shown,
	                    			// stopping only when at least one field shows a correct
	                    			// answer. Example: after the first pick answersOut is 1 and
	                    			// index 4 is tried first. Past the end of the list the field
	                    			// is blanked and hidden, and the next get throws into the
	                    			// catch below, so the field stays hidden.
	                    			do{
	                    				if ((answersOut+3+offset) >= activeQuestion.antwort.size()){
		                    	    		tv.setVisibility(TextView.INVISIBLE);
		                    	    		tv.setText("");
		                    	    		onetrue = true;
		                    	    	}else	
		                    	    		tv.setText(answerWithoutPoint(activeQuestion.antwort.get(answersOut+3+offset)));
		                    	    	
		                    	    	// Scans all four fields for a correct answer, since
		                    	    	// another field may already offer one.
		                    	    	for(int i=0;i<4;i++){
		    			    			String antwort = "."+antwortFeld[i].getText();
		    			    			if (activeQuestion.antwort.contains(antwort)){
		    			    				onetrue = true;
		    			    			}
		    			    		}
		                    	    	
		                    	    	// An answer already shown forces another step, even if a
		                    	    	// correct one is on screen.
		                    	    	if (showedAnswers.contains(activeQuestion.antwort.get(answersOut+3+offset))){
		                    	    		onetrue = false;
		                    	    	}
		                    	    	offset++;
	                    			}while(!onetrue);
	                    			// Steps back to the index of the answer that ended the loop,
	                    			// so that answer is the one recorded as shown.
	                    			offset--;
	                    			showedAnswers.add(activeQuestion.antwort.get(answersOut+3+offset));
	                    			
	                    			if (effectsOn)
	                    				tv.startAnimation(back);
	            	                tv.setClickable(true);
	                    		}catch(Exception e){
	                    			Log.e(this.toString(), "INDEX OUT OF BOUNDS");
	                    		}
	            	                
	                    	}else{
						    	// All picks have played out: state 2 shows the missed answers if
						    	// any pick was wrong, otherwise state 0 loads the next question.
						    	if (somethingsWrong){
			                		gamestate = 2;
			                	}else
			                		gamestate = 0;
	                        }
                        }else
                        	backchecker = false;
                }
                public void onAnimationRepeat(Animation arg0) {}
                public void onAnimationStart(Animation animation) {}
        }
	}
	
	/**
	 * Back ends the session in any state but 10; at game over it is consumed here and does
	 * nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(this.toString(),"KEYDOWN");
			if (gamestate !=10){
				if (thread != null){
		    		Thread moribund = thread;
		    		thread = null;
		            moribund.interrupt();
				}
				if(loadthread !=null){
		    		Thread moribund = loadthread;
		    		loadthread = null;
		            moribund.interrupt();
		    	}
		    	if (hsThread != null){
		    	    Thread moribund = hsThread;
		    	    hsThread = null;
		            moribund.interrupt();
		    	}
				finish();
			}
			return true;
		   }else 
		      return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Any pause ends the session. Tracking is posted with the flag false, every worker is retired
	 * and the activity finishes, so leaving the screen ends the round.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		String language = getResources().getConfiguration().locale.getLanguage();
    	// Before the clock starts (tips dialog still up) startzeit is 0 and no time was played.
    	int spielzeit = startzeit > 0 ? (int) ((System.currentTimeMillis()-startzeit)/1000) : 0;
    	if (startzeit < 0)
    		startzeit = 0;
    	jason.postTracking(user, language.toLowerCase(), spielzeit, "sp", false, freeze_anzahl, fifty_anzahl, next_anzahl,fragen_anzahl,tipsOn,tipps_anzahl);
		if (thread != null){
    		Thread moribund = thread;
    		thread = null;
            moribund.interrupt();
    	}
		if(loadthread !=null){
    		Thread moribund = loadthread;
    		loadthread = null;
            moribund.interrupt();
    	}
    	if (hsThread != null){
    	    Thread moribund = hsThread;
    	    hsThread = null;
            moribund.interrupt();
    	}
		finish();
	}

    /**
     * Size of the question pool, the base of the 80% reset in getNextSQLiteQuestion.
     */
    private int getInternQuestionCount() {
	Cursor countAll ;
	int x= 0;
	if(!privatQuestions)
	    countAll = myQdb.rawQuery("SELECT count(question_ID) FROM quisr_fragen_approved", null);
	else
	    countAll = myQdb.rawQuery("SELECT count(question_ID) FROM quisr_fragen where status='privat'", null);
	countAll.moveToFirst();
	x = Integer.parseInt(countAll.getString(0));
        countAll.close();
	return x;
    } 

    /**
     * NATURAL JOIN matches on the columns both tables share, so the count only includes seen ids
     * that are still present in the question table.
     */
    private int getShowedQuestionCount(){
	Cursor countShowed;
	int x =0;
	if(privatQuestions)
	    countShowed = myQdb.rawQuery("SELECT count(question_ID)" +
		    " FROM showed_private_fragen NATURAL JOIN quisr_fragen", null);
	else
	    countShowed = myQdb.rawQuery("SELECT count(question_ID)" +
		    " FROM showed_fragen NATURAL JOIN quisr_fragen_approved", null);
	countShowed.moveToFirst();
	x = Integer.parseInt(countShowed.getString(0));
        countShowed.close();
	return x;
    }
    
    /**
     * Starts the activity named in the intent, with request code 0, from the result dialog's link.
     */
    class myQuisrClickListener implements OnClickListener {
	public void onClick(View v) {
		    Intent myIntent = new Intent(v.getContext(), MyQuisr.class);
		    startActivityForResult(myIntent, 0);
	}

    }
    
    /**
     * Applies a language set in preferences ("sys" keeps the system one) by updating the resource
     * configuration, then clears paused.
     */
    @Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceScreen.getAnwendungsEinstellungen(this);
		String lang = settings.getString("languagePref", "sys");
		Configuration config = getBaseContext().getResources().getConfiguration();
		if (!"sys".equals(lang) && !config.locale.getLanguage().equals(lang)) {
		    locale = new Locale(lang);
		    Locale.setDefault(locale);
		    config.locale = locale;
		    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    
		}
	    Log.d(this.toString(), "onResume()");
	    paused = false;
	}

	/**
	 * Adds and clears the two fullscreen flags as a pair, so the window is never left with both
	 * flags set.
	 */
	private void updateFullscreenStatus(boolean bUseFullscreen)
    {
    	if(bUseFullscreen)
    	{
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	}
    	else
    	{
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }
    
    /**
     * Opens this package's store listing with an ACTION_VIEW intent from the rating text or stars.
     */
    class rateClickListener implements OnClickListener {
	public void onClick(View v) {
            String search = "market://details?id=com.bravinia.quisr";
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(search));
            	startActivity(intent);
    	}

}
    
}
