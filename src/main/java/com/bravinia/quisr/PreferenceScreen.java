/*
 * Settings screen whose profile entry opens one dialog for creating a server account or signing in
 * to one. The dialog's content is inflated once in onCreate, so its fields and the mode flag
 * persist between openings. The OK button sends the name and password through JSONhandler on a
 * worker thread and hashes the password with passwordHash. Back on the UI thread, it stores the
 * user name and hash in the shared preferences when the server reports success. LoginClickListener
 * moves the dialog from its first mode to the second by setting the flag and removing a row.
 */
package com.bravinia.quisr;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PreferenceScreen extends PreferenceActivity
{
	/**
	 * One dialog and one content view serve every click on the profile entry.
	 */
	Dialog alert ;
	View addView ;
	/**
	 * False routes OK to regUser, true to checkUser; only LoginClickListener sets it and nothing
	 * resets it, so the dialog stays in the second mode for this activity's life.
	 */
	boolean registered = false;
	TextView loginView;

	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  addPreferencesFromResource(R.xml.preferences);
	  // Same file name as the default preferences this screen edits, so the stored user and
	  // password hash sit beside its keys.
	  final SharedPreferences einstellungen = getAnwendungsEinstellungen(this);
	  
	  alert = new Dialog(this);
	  LayoutInflater inflater = LayoutInflater.from(PreferenceScreen.this);
	  // Inflated once with no parent; setContentView below reattaches this same view on each
	  // click, so typed text survives a cancel.
	  addView = inflater.inflate(R.layout.registration,null);
	  
	  
	  // The key must match an entry in R.xml.preferences; findPreference returns null otherwise
	  // and the next line throws.
	  Preference myPref = findPreference("profilPref");
	  myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	 
	   @Override
		public boolean onPreferenceClick(Preference pref) {
	  
		  alert.setContentView(addView);
		  alert.setTitle(getResources().getString(R.string.login_title));
		  
		  loginView = (TextView) addView.findViewById(R.id.loginText);
		  
		  // Wraps the current text so the whole link is underlined; this is redone on every
		  // opening.
		  SpannableString content = new SpannableString(loginView.getText());
		  content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		  loginView.setText(content);
		  loginView.setOnClickListener(new LoginClickListener());
		  Typeface tf_orbi = Typeface.createFromAsset(getAssets(), "fonts/Orbitron-Medium.ttf");
		  
          Button but_ok = (Button) addView.findViewById(R.id.login_ok);
          Button but_cancel = (Button) addView.findViewById(R.id.login_cancel);
          but_ok.setTypeface(tf_orbi);
          but_cancel.setTypeface(tf_orbi);
          
          but_cancel.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  alert.cancel();
              }
          });
 		  
          

          
          but_ok.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  if(!registered){
            	  EditText userInput   = (EditText) addView.findViewById(R.id.userinput);
            	  EditText pwdInput    = (EditText) addView.findViewById(R.id.pwdinput);
            	  EditText pwdCheck    = (EditText) addView.findViewById(R.id.pwdcheck);
            	  // Trimmed, so "  abc " counts as the three-character password "abc", and the
            	  // stored hash uses the trimmed form.
            	  String userValue      = userInput.getText().toString().trim();
                  String userPwd        = pwdInput.getText().toString().trim();
                  String userPwdCheck   = pwdCheck.getText().toString().trim();
                  
                  // Only the password length is checked: "ab" is rejected, "abc" passes on to the
                  // match test.
                  if(userPwd.length()<3){
                	  Toast.makeText(getApplicationContext(),
                              "Password too short", Toast.LENGTH_SHORT).show();
                  
                  }else if(!userPwd.equals(userPwdCheck)){
                	  Toast.makeText(getApplicationContext(),
                              "Passwords doesn't match", Toast.LENGTH_SHORT).show();
                  }else{
                	  JSONhandler jason = new JSONhandler();
                	  // The server call and the hashing run off the UI thread; the answer is shown on it.
                	  new Thread() {
                	   public void run() {
                	  // 0 counts as success; any other value is reported as a taken name.
                	  int reg = jason.regUser(userValue,userPwd);
                	  // Computed whatever reg is, though only the success branch uses it.
                	  String pwdHash = passwordHash(userValue, userPwd);
                	  runOnUiThread(new Runnable() {
                	   public void run() {
                	  // Runs on the UI thread because it touches toasts and the dialog;
                	  // einstellungen is captured from onCreate.
                	  if(reg==0){
                		  SharedPreferences.Editor editor = einstellungen.edit();
                          editor.putString("user", userValue);
                          editor.putString("password", pwdHash);
                          editor.commit();
	            		  Toast.makeText(getApplicationContext(),
	                              "Thank you " + userValue, Toast.LENGTH_SHORT).show();
	            		  alert.cancel();
                	  }else{
                		  Toast.makeText(getApplicationContext(),
	                              "User " + userValue + " already exits", Toast.LENGTH_SHORT).show(); 
                	  }
                	   }
                	  });
                	   }
                	  }.start();
                  }
                  
            	  }else{
            		   // Login mode reads no check field and applies no length rule.
            		   EditText userInput   = (EditText) addView.findViewById(R.id.userinput);
	             	   EditText pwdInput    = (EditText) addView.findViewById(R.id.pwdinput);
	             	   
	             	   String userValue      = userInput.getText().toString().trim();
	                   String userPwd        = pwdInput.getText().toString().trim();
	                   
	                   JSONhandler jason = new JSONhandler();
	             	   new Thread() {
	             	    public void run() {
	             	   int response = jason.checkUser(userValue, userPwd);
	             	   String pwdHash = passwordHash(userValue, userPwd);
	             	   runOnUiThread(new Runnable() {
	             	    public void run() {
	             	   // 1 is success, 0 a wrong password, and any other value is shown as a
	             	   // connection failure.
	             	   if(response==1){
	             		   Toast.makeText(getApplicationContext(),
		                              "Welcome " + userValue, Toast.LENGTH_SHORT).show();
	             		   SharedPreferences.Editor editor = einstellungen.edit();
	                       editor.putString("user", userValue);
	                       editor.putString("password", pwdHash);
	                       editor.commit();
	             		   alert.cancel();
	             		   
	             	   }else if(response==0){
	             		   Toast.makeText(getApplicationContext(),
		                              "wrong password for user " + userValue, Toast.LENGTH_SHORT).show();
                  }else{
	             		   Toast.makeText(getApplicationContext(),
		                              "no connection to server", Toast.LENGTH_SHORT).show();
                  }
	             	    }
	             	   });
	             	    }
	             	   }.start();
	             	   
            	  }
          }
          });
          alert.show();
	   
	  return true;
	   
	  }
	  });
	  

	  
	 }
	 
	 /**
	  * For a package name p this opens the private file "p_preferences"; each call with any
	  * context of the app gets the same file.
	  */
	 public static final SharedPreferences getAnwendungsEinstellungen(final ContextWrapper ctx) {
	  return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", MODE_PRIVATE);
	 }
	 
	 /**
	  * What is kept of a password: its PBKDF2 key, salted with the user name, in hex. The password
	  * itself goes only to the server.
	  */
	 static String passwordHash(String user, String pwd) {
	  try {
	   // 10000 iterations and a 160-bit output, that is 20 key bytes.
	   byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
	     new PBEKeySpec(pwd.toCharArray(), ("quisr:" + user).getBytes("UTF-8"), 10000, 160)).getEncoded();
	   // Signum 1 keeps the number positive; leading zero bytes are lost, so a key starting 0x0a
	   // gives hex starting "a" and the result can be shorter than 40 digits.
	   return new BigInteger(1, key).toString(16);
	  } catch (Exception e) {
	   // Any failure, such as the algorithm being unavailable, yields "", which the callers then
	   // store as the password.
	   return "";
	  }
	 }
	 
	/**
	 * Moves the open dialog to its second mode: new title, flag set, link hidden.
	 */
	class LoginClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
				alert.setTitle(getResources().getString(R.string.login_title2));
				registered = true;
				// Invisible views take no clicks, so the row removal below cannot run twice
				// through this link.
				loginView.setVisibility(View.INVISIBLE);				
				TableLayout regForm = (TableLayout) addView.findViewById(R.id.regInnerLayout);				
				// Removes the third child of the inner table; the removal lasts because addView is
				// reused.
				regForm.removeViewAt(2);
		}
		
	}

	}
