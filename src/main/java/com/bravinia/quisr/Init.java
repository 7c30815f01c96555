/*
 * Main menu activity that asks for an account, shows highscores and starts the game screens. If no
 * user name is stored, onCreate shows a registration dialog that can switch to login mode; the
 * server calls run on worker threads, and the results are applied on the UI thread, which stores
 * the user name and a password hash in the preferences. Each onResume reloads the user, language,
 * sound and effects settings and starts an HSthread. HSthread fetches the top list, the user's
 * score and the user's rank, then sends them in a Bundle to hsHandler, which fills the two
 * highscore text views. The Bundle keys usernameN, highscoreN, score and rank link the thread and
 * the handler.
 */
package com.bravinia.quisr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class Init extends Activity {
	private Locale locale = null;
	/**
	 * alert is the registration/login dialog, which is built only when no user is stored; dialog
	 * is the game mode chooser.
	 */
	Dialog alert, dialog;
	boolean effectsOn,soundOn;

	/**
	 * Empty means no account; onResume sets it from the preferences, and both HSthread and
	 * hsHandler read it.
	 */
	String user ="";
	TextView highscore,myScore;
	View addView;
	TextView loginView;
	/**
	 * False means the ok button registers a new account; only LoginClickListener changes it,
	 * setting it to true for login mode.
	 */
	boolean registered=false;
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may update views.
	 */
	Handler hsHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i(this.toString(), "NEW HIGHSCORE LOADED");
			Bundle hs = msg.getData();
			
			// username0 is absent when HSthread put no list entries, for example when the list
			// came back empty, so both views show the error strings.
			if (hs.getString("username0")==null) {
				highscore.setText(getResources().getString(R.string.start_error));
				myScore.setText(getResources().getString(R.string.start_error1));
			}
			else {
				// Only the first three entries are shown; Bundle.getInt yields 0 for a key that
				// was never put.
				highscore.setText("1. "+hs.getString("username0")+" "+hs.getInt("highscore0")+" | 2. "+hs.getString("username1")+" "+hs.getInt("highscore1")+" | 3. "+hs.getString("username2")+" "+hs.getInt("highscore2"));
								
				// rank arrives zero-based, so rank 0 with score 120 shows as "1. name 120".
				if (user.length()>0) myScore.setText((hs.getInt("rank")+1)+". "+user+" "+hs.getInt("score"));
				else myScore.setText(getResources().getString(R.string.start_erroru));
			}			
		}
	};

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateFullscreenStatus(true);

		setContentView(R.layout.main);
		
		
		highscore=(TextView)findViewById(R.id.infoHighScore);
		myScore=(TextView)findViewById(R.id.infoMyScore);
		
		final SharedPreferences einstellungen = PreferenceScreen.getAnwendungsEinstellungen(this);

        final Typeface tf_orbi = Typeface.createFromAsset(this.getAssets(),
                "fonts/Orbitron-Medium.ttf");
		
        // The dialog appears only while no user name is stored; the default "" covers a first
        // start.
        if (einstellungen.getString("user", "").length()==0) {	
        	
        	
        	
        	//DIALOG
			alert = new Dialog(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			addView = inflater.inflate(R.layout.registration, null);
			alert.setContentView(addView);
			alert.setTitle(getResources().getString(R.string.login_title));
			
			loginView = (TextView)addView.findViewById(R.id.loginText);			
			SpannableString content = new SpannableString(loginView.getText());
			// Underlining the whole text, span 0 to length, makes the login switch read as a link.
			content.setSpan(new UnderlineSpan(),0,content.length(),0);
			loginView.setText(content);			
		    loginView.setOnClickListener(new LoginClickListener());
		    
		    Button but_ok = (Button)addView.findViewById(R.id.login_ok);
			Button but_cancel = (Button)addView.findViewById(R.id.login_cancel);
			
			but_ok.setTypeface(tf_orbi);
			but_cancel.setTypeface(tf_orbi);
			
			but_cancel.setOnClickListener(new OnClickListener(){
				@Override
	            public void onClick(View v){
	                    alert.cancel();
	            }
	        });	    
			
			
			but_ok.setOnClickListener(new OnClickListener(){
				@Override
	            public void onClick(View v){
					
					// not switched to login: "registration" mode 
					if (registered==false) {
						EditText userInput = (EditText)addView.findViewById(R.id.userinput);
						EditText pwdInput= (EditText)addView.findViewById(R.id.pwdinput);
						EditText pwdCheck= (EditText)addView.findViewById(R.id.pwdcheck);
						String userValue = userInput.getText().toString().trim();
						String userPwd = pwdInput.getText().toString().trim();
						String userPwdCheck = pwdCheck.getText().toString().trim();
						// Checks use the trimmed input, so " ab " becomes "ab", length 2, and is
						// rejected as too short.
						if (userPwd.length()<3) {
							Toast.makeText(getApplicationContext(), "Password too short", Toast.LENGTH_SHORT).show();
						} else {
							if (!(userPwd.equals(userPwdCheck))) {
								Toast.makeText(getApplicationContext(), "Passwords doesn't match", Toast.LENGTH_SHORT).show();
							} else {
								JSONhandler jason = new JSONhandler();
								// The server call and the hashing run off the UI thread; the answer is shown on it.
								new Thread() {
									public void run() {
										// Both the network call and the hashing run here; only the
										// hash, never the typed password, goes into the
										// preferences.
										int reg = jason.regUser(userValue, userPwd);
										String pwdHash = PreferenceScreen.passwordHash(userValue, userPwd);
										runOnUiThread(new Runnable() {
											public void run() {
												// regUser returning 0 counts as success; any other
												// value is reported as an existing user.
												if (reg==0) {
													SharedPreferences.Editor editor = einstellungen.edit();
													editor.putString("user", userValue);
													editor.putString("password", pwdHash);
													editor.commit(); 
													Toast.makeText(getApplicationContext(), "Thank you "+userValue, Toast.LENGTH_SHORT).show();
													// A fresh HSthread reloads the highscore views once
													// the account is saved.
													HSthread hsThread = new HSthread(hsHandler);
													hsThread.start();
													alert.cancel();
												}
												else Toast.makeText(getApplicationContext(), "User "+userValue+" already exits", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}.start();
							}
						}
					}
					
					// switched to login: "login" mode 
					else {
						EditText userInput = (EditText)addView.findViewById(R.id.userinput);
						EditText pwdInput = (EditText)addView.findViewById(R.id.pwdinput);
						String userValue = userInput.getText().toString().trim();
						String userPwd = pwdInput.getText().toString().trim();
						JSONhandler jason = new JSONhandler();
						
						new Thread() {
							public void run() {
								// checkUser returns 1 for accepted and 0 for a wrong password; any
								// other value is reported as no connection.
								int response = jason.checkUser(userValue,userPwd);
								String pwdHash = PreferenceScreen.passwordHash(userValue, userPwd);
								runOnUiThread(new Runnable() {
									public void run() {
										if (response==1) {
											Toast.makeText(getApplicationContext(), "Welcome "+userValue, Toast.LENGTH_SHORT).show();
											SharedPreferences.Editor editor = einstellungen.edit();
											editor.putString("user", userValue);
											editor.putString("password", pwdHash);
											editor.commit(); 
											// After login, only the name is written to myScore;
											// the highscores are not reloaded here.
											myScore.setText(userValue);
											alert.cancel();
										}
										else if (response==0) Toast.makeText(getApplicationContext(), "wrong password for user "+userValue, Toast.LENGTH_SHORT).show();
										else Toast.makeText(getApplicationContext(), "no connection to server", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.start();
						}
					}
	        });	
			// Cancelling leaves no user stored, so the dialog returns on the next onCreate.
			alert.show();
        }
        
	        
	      
		TextView tv_start = (TextView)findViewById(R.id.but_start);
		TextView tv_start_multi = (TextView)findViewById(R.id.but_start_multi);
		TextView tv_credits = (TextView)findViewById(R.id.but_buy);
		TextView tv_pref = (TextView)findViewById(R.id.but_pref);

		tv_start.setTypeface(tf_orbi);
		tv_credits.setTypeface(tf_orbi);
		tv_pref.setTypeface(tf_orbi);
	    tv_start_multi.setTypeface(tf_orbi);

		getResources().getConfiguration().locale.getISO3Language();

		// Button and ClickListener for My Quisr
		Button myQuisrBtn = (Button) findViewById(R.id.but_buy);

		// but_buy is the same view as tv_credits, and it opens MyQuisr.
		myQuisrBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent(view.getContext(), MyQuisr.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});
		
		// The mode dialog is only built and wired here; each of its buttons starts a game activity
		// for a result with request code 0.
		dialog = new Dialog(this);
        dialog.setContentView(R.layout.choosemode);
        dialog.setTitle("CHOOSE GAMEMODE");
        dialog.setCancelable(true);
		
					
		Button button_mp = (Button) dialog.findViewById(R.id.but_mp);
	    button_mp.setTypeface(tf_orbi);
		
		button_mp.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), GameView.class);
				startActivityForResult(myIntent, 0);
		    }
		});
					
		Button button_sp = (Button) dialog.findViewById(R.id.but_sp);
				button_sp.setTypeface(tf_orbi);
			
		button_sp.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), SinglePlayerView.class);
				startActivityForResult(myIntent, 0);
		    }
		});
				
	    }
	
			
	/**
	 * Back is consumed by returning true, so the activity is not finished; a confirm dialog
	 * appears instead, and "yes" kills the whole process.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(this.toString(), "KEYDOWN");

			AlertDialog alertDialog;
			
			alertDialog = new AlertDialog.Builder(this).create();

		    alertDialog.setTitle(getResources().getString(R.string.exit_title));
		    alertDialog.setMessage(getResources().getString(R.string.exit_msg));
		    alertDialog.setIcon(R.drawable.icon);
		    alertDialog.setButton(getResources().getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  android.os.Process.killProcess(android.os.Process.myPid());
			      }
			});
		    
		    // The "no" listener is empty because an AlertDialog button dismisses the dialog by
		    // itself.
		    alertDialog.setButton2(getResources().getString(R.string.exit_no), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			      }
			});
		    
		    alertDialog.show(); 
		    
		    
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onResume() {
		// Settings are re-read on every resume, so changes made on the preference screen apply
		// when returning.
		super.onResume();
		final SharedPreferences einstellungen = PreferenceScreen.getAnwendungsEinstellungen(this);
		user = einstellungen.getString("user", "");
		
		String lang = einstellungen.getString("languagePref", "sys");
		
		effectsOn = einstellungen.getBoolean("checkboxEffects", true);
		soundOn = einstellungen.getBoolean("checkboxSound", true);
		
		//Locale Config
		Configuration config = getBaseContext().getResources().getConfiguration();
		// The locale changes only when the preference is not "sys" and differs from the current
		// one; for example, "de" on an English device sets the default locale and the resource
		// configuration to German.
		if (!"sys".equals(lang) && !config.locale.getLanguage().equals(lang)) {
			locale = new Locale(lang);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics()); 
		}
		//Mute Buttons
		Button butSound = (Button)findViewById(R.id.but_sound);
		if (soundOn) {
			butSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.soundon));
		} else butSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.soundoff));
		
		Button butFX = (Button)findViewById(R.id.but_fx);
		if (effectsOn) {
			butFX.setBackgroundDrawable(getResources().getDrawable(R.drawable.fxon));
		} else butFX.setBackgroundDrawable(getResources().getDrawable(R.drawable.fxoff));
		
		// Each resume starts a new one-shot thread to refresh the highscore views.
		HSthread hsThread = new HSthread(hsHandler);
		hsThread.start();
	}
	
	/**
	 * Flips the flag, commits it to the preferences, then swaps the icon to match, so the field,
	 * the stored value and the picture stay in step.
	 */
	public void checkSound(View view) {
		final SharedPreferences einstellungen = PreferenceScreen.getAnwendungsEinstellungen(this);
		SharedPreferences.Editor editor = einstellungen.edit();
		if (soundOn) {editor.putBoolean("checkboxSound", false);soundOn=false;}
		else {editor.putBoolean("checkboxSound", true);soundOn=true;}
		editor.commit(); 
		Button butSound = (Button)findViewById(R.id.but_sound);
		if (soundOn) {
			butSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.soundon));
		} else butSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.soundoff));
	}
	
	/**
	 * Does the same as checkSound, but for the effects flag and the fx icon.
	 */
	public void checkFX(View view) {
		final SharedPreferences einstellungen = PreferenceScreen.getAnwendungsEinstellungen(this);
		SharedPreferences.Editor editor = einstellungen.edit();
		if (effectsOn) {editor.putBoolean("checkboxEffects", false);effectsOn=false;}
		else {editor.putBoolean("checkboxEffects", true);effectsOn=true;}
		editor.commit(); 
		Button butFX = (Button)findViewById(R.id.but_fx);
		if (effectsOn) {
			butFX.setBackgroundDrawable(getResources().getDrawable(R.drawable.fxon));
		} else butFX.setBackgroundDrawable(getResources().getDrawable(R.drawable.fxoff));
	}


	/**
	 * These launchers take a View so they fit the click handler signature; FLAG_ACTIVITY_CLEAR_TOP
	 * reuses the target activity if it is already in the task and drops the activities above it.
	 */
	public void startSingleGame(View view) {
		Intent myIntent = new Intent(view.getContext(), SinglePlayerView.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	public void startMultiGame(View view) {
		Intent myIntent = new Intent(view.getContext(), GameView.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	public void startmyQuisr(View view) {
		Intent myIntent = new Intent(view.getContext(), MyQuisr.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	public void startPref(View view) {
		Intent myIntent = new Intent(view.getContext(), PreferenceScreen.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	/**
	 * Each branch sets one flag and clears its opposite, so the two fullscreen flags never both
	 * apply.
	 */
	private void updateFullscreenStatus(boolean bToFullscreen) {
		if (bToFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * One-shot worker: it makes three server calls in turn, then sends one message to the handler
	 * it was given.
	 */
	class HSthread extends Thread{
		Handler highscorehandler;
		JSONhandler jason = new JSONhandler();		
		public HSthread(Handler hsHandler) {
			this.highscorehandler = hsHandler;		
		}

		public void start() {
			super.start();
		}
		
		@Override
		public void run() {
			try {
				ArrayList<BasicNameValuePair> hs = jason.getHighscore();
				// Reads the outer user field, which onResume sets from the preferences.
				int score = jason.getUserScore(user);
				int rank = jason.getUserRanking(user);
				Message msg = highscorehandler.obtainMessage();
				Bundle b = new Bundle();
				try {
					// Entry i becomes highscoreI and usernameI, starting at index 0; a value that
					// is not an integer throws NumberFormatException, which is caught below, and
					// then no message is sent and the views keep their old text.
					for (int i=0;i<hs.size();i++) {
						b.putInt("highscore"+i,Integer.parseInt(hs.get(i).getValue()));
						b.putString("username"+i, hs.get(i).getName());
					}
					b.putInt("score", score);
					b.putInt("rank", rank);
					msg.setData(b);
					highscorehandler.sendMessage(msg);
				} catch (Exception e) {
					Log.i(this.toString(), "Error while sending Highscore");
				}
				// Object.finalize is declared to throw Throwable, which is why the outer catch of
				// Throwable is needed for this to compile.
				finalize();
			}
			catch (RuntimeException e) {  
				// A failure in any of the three JSONhandler calls lands here; nothing is sent, so
				// the views are left unchanged.
				Log.e(this.toString(), "A runtime exception was thrown while executing code in a background thread", e);
			}  
			catch (Throwable e) {  
				Log.e(this.toString(), "A finalize exception was thrown while executing code in a background thread", e);  
			e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Switches the dialog to login mode by changing the title, setting registered and removing the
	 * third row of regInnerLayout; the link is hidden, and an invisible view takes no clicks, so
	 * the row cannot be removed twice.
	 */
	class LoginClickListener implements OnClickListener {

	      public void onClick(View v) {
	    	  alert.setTitle(getResources().getString(R.string.login_title2));
	    	  registered=true;
	    	  loginView.setVisibility(View.INVISIBLE);
	    		
		  	  TableLayout layout = (TableLayout)addView.findViewById(R.id.regInnerLayout); 
		  	  layout.removeViewAt(2);
	       }

	}
	
	
	
}
