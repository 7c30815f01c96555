/*
 * Robolectric tests for the launcher activity Init and the screens it opens, run against a test
 * server at the inherited address. Each test seeds shared preferences, and sometimes the server
 * through JSONhandler, then starts an activity and checks preferences, toasts, dialogs and loaded
 * URLs. Server answers arrive off the UI thread, so any check that depends on one first waits
 * through waitFor or toast. A test that cuts the server with noServer sets quisr.server back to
 * address before it relies on the server again.
 */
package com.bravinia.quisr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Init's main menu and what starts from it: board, register, log in, sound, settings, page, exit. */
public class MainMenuTest extends QuisrTest {

	/**
	 * Asserts that the package's launch intent names Init before starting it, so a launcher entry
	 * that points elsewhere fails here.
	 */
	Init launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bravinia.quisr");
		assertEquals(Init.class.getName(), launcher.getComponent().getClassName());
		return start(Init.class, launcher);
	}

	static String text(Init init, int id) {
		return ((TextView) init.findViewById(id)).getText().toString();
	}

	/**
	 * Four descending scores give a known board: alice, bob and carol fill the top three, and dave
	 * at 100 stays below them.
	 */
	static void postScores() {
		JSONhandler jason = new JSONhandler();
		jason.postHighscore("alice", 500, "us", "en", "android");
		jason.postHighscore("bob", 300, "us", "en", "android");
		jason.postHighscore("carol", 200, "us", "en", "android");
		jason.postHighscore("dave", 100, "us", "en", "android");
	}

	@Test
	public void mainMenuShowsTopThreeAndOwnPlace() throws Exception {
		postScores();
		prefs().edit().putString("user", "carol").commit();
		Init init = launch();
		// The board text stays empty until the server has answered, so the test waits for it
		// before comparing.
		waitFor(() -> text(init, R.id.infoHighScore).length() > 0);
		// The top three are numbered and joined by " | ", and carol's own line repeats her third
		// place with her score.
		assertEquals("1. alice 500 | 2. bob 300 | 3. carol 200", text(init, R.id.infoHighScore));
		assertEquals("3. carol 200", text(init, R.id.infoMyScore));
		// A stored user means no first-start dialog appears.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void mainMenuWithoutServerOrUser() throws Exception {
		// With no server every JSONhandler call returns its no-answer value, and the menu shows
		// the error strings instead of scores.
		noServer();
		prefs().edit().putString("user", "carol").commit();
		Init init = launch();
		waitFor(() -> text(init, R.id.infoHighScore).length() > 0);
		assertEquals(init.getString(R.string.start_error), text(init, R.id.infoHighScore));
		assertEquals(init.getString(R.string.start_error1), text(init, R.id.infoMyScore));

		// The server is restored before the next launch, so the start_erroru text that follows
		// comes from the missing user, not from a missing server.
		System.setProperty("quisr.server", address);
		postScores();
		// Clearing the preferences removes the stored user, which is why Init shows its
		// first-start alert.
		prefs().edit().clear().commit();
		Init first = launch();
		waitFor(() -> text(first, R.id.infoHighScore).length() > 0);
		assertEquals(first.getString(R.string.start_erroru), text(first, R.id.infoMyScore));
		assertTrue(first.alert.isShowing());
	}

	/** Waits for the toast that the server's answer brings; the dialogs ask it off the UI thread. */
	static void toast(String text) throws InterruptedException {
		// Polls until the latest toast equals the expected text, so an older toast with other text
		// does not end the wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The user is stored with the hash of the password, and the dialog is closed. */
	static void assertStored(String user, String pwd, Dialog alert) {
		assertEquals(user, prefs().getString("user", ""));
		assertEquals(PreferenceScreen.passwordHash(user, pwd), prefs().getString("password", ""));
		assertFalse(alert.isShowing());
	}

	@Test
	public void registerInFirstStartDialog() throws Exception {
		Init init = launch();
		// addView is the form inside the first-start alert; the test types into its fields
		// directly.
		View form = init.addView;
		type(form, R.id.userinput, "erin");
		type(form, R.id.pwdinput, "ab");
		type(form, R.id.pwdcheck, "ab");
		form.findViewById(R.id.login_ok).performClick();
		// A two-character password is refused before any server call, so this toast is already the
		// latest one when the click returns.
		assertEquals("Password too short", ShadowToast.getTextOfLatestToast());
		type(form, R.id.pwdinput, "abc");
		form.findViewById(R.id.login_ok).performClick();
		// "abc" against the check field's "ab" gives the mismatch toast, and nothing is stored
		// yet.
		assertEquals("Passwords doesn't match", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("user", ""));

		type(form, R.id.pwdcheck, "abc");
		form.findViewById(R.id.login_ok).performClick();
		// Once both fields match, registration goes to the server off the UI thread, so right
		// after the click the latest toast is still the earlier mismatch one. The thank-you toast
		// is awaited next.
		assertEquals("Passwords doesn't match", ShadowToast.getTextOfLatestToast());
		toast("Thank you erin");
		// The default "abc" makes this fail both when no password is stored and when the plain
		// text is stored.
		assertNotEquals("abc", prefs().getString("password", "abc"));
		assertStored("erin", "abc", init.alert);
		// checkUser answering 1 confirms on the server itself that erin was registered with "abc".
		assertEquals(1, new JSONhandler().checkUser("erin", "abc"));
	}

	@Test
	public void registerInSettingsProfile() throws Exception {
		// alice is registered beforehand, so the profile form's attempt with that name must be
		// refused.
		new JSONhandler().regUser("alice", "secret");
		PreferenceScreen settings = start(PreferenceScreen.class, null);
		Preference profil = settings.findPreference("profilPref");
		profil.getOnPreferenceClickListener().onPreferenceClick(profil);
		assertTrue(settings.alert.isShowing());
		View form = settings.addView;
		type(form, R.id.userinput, "alice");
		type(form, R.id.pwdinput, "abc");
		type(form, R.id.pwdcheck, "abc");
		form.findViewById(R.id.login_ok).performClick();
		// No toast right after the click shows that the check runs off the UI thread. The refusal
		// toast comes later, and no user is stored.
		assertNull(ShadowToast.getTextOfLatestToast());
		toast("User alice already exits");
		assertEquals("", prefs().getString("user", ""));

		// Only the name changes; both password fields still hold "abc", so frank is registered
		// with that password.
		type(form, R.id.userinput, "frank");
		form.findViewById(R.id.login_ok).performClick();
		toast("Thank you frank");
		assertStored("frank", "abc", settings.alert);
	}

	@Test
	public void logInThroughTheLink() throws Exception {
		new JSONhandler().regUser("frank", "pwd1");
		Init init = launch();
		View form = init.addView;
		// The link turns the same form into a log-in form: a new title, two rows in the inner
		// table and no password-check field.
		form.findViewById(R.id.loginText).performClick();
		assertEquals(init.getString(R.string.login_title2), shadowOf(init.alert).getTitle());
		assertEquals(2, ((TableLayout) form.findViewById(R.id.regInnerLayout)).getChildCount());
		assertNull(form.findViewById(R.id.pwdcheck));

		type(form, R.id.userinput, "frank");
		type(form, R.id.pwdinput, "nope");
		form.findViewById(R.id.login_ok).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		toast("wrong password for user frank");
		// Cutting the server makes the same click yield the no-connection toast instead of the
		// wrong-password one, and still nothing is stored.
		noServer();
		form.findViewById(R.id.login_ok).performClick();
		toast("no connection to server");
		assertEquals("", prefs().getString("user", ""));

		// The name field still holds "frank", so only the password is retyped before logging in.
		System.setProperty("quisr.server", address);
		type(form, R.id.pwdinput, "pwd1");
		form.findViewById(R.id.login_ok).performClick();
		toast("Welcome frank");
		assertStored("frank", "pwd1", init.alert);
	}

	@Test
	public void soundAndEffectsButtonsFlip() {
		prefs().edit().putString("user", "carol").commit();
		Init init = launch();
		View sound = init.findViewById(R.id.but_sound);
		View fx = init.findViewById(R.id.but_fx);
		// Each click flips both the stored boolean and the button's drawable. Effects are clicked
		// twice to show that the flip also goes back.
		assertEquals(R.drawable.soundon, shadowOf(sound.getBackground()).getCreatedFromResId());
		sound.performClick();
		// The default passed to getBoolean is the opposite of the expected value, so a key that
		// was never written fails the check.
		assertFalse(prefs().getBoolean("checkboxSound", true));
		assertEquals(R.drawable.soundoff, shadowOf(sound.getBackground()).getCreatedFromResId());
		fx.performClick();
		assertFalse(prefs().getBoolean("checkboxEffects", true));
		assertEquals(R.drawable.fxoff, shadowOf(fx.getBackground()).getCreatedFromResId());
		fx.performClick();
		assertTrue(prefs().getBoolean("checkboxEffects", false));
		assertEquals(R.drawable.fxon, shadowOf(fx.getBackground()).getCreatedFromResId());
	}

	@Test
	public void settingsHoldEveryPreferenceTheGamesRead() {
		prefs().edit().putString("user", "carol").commit();
		// Settings are opened through the menu button, which also tests that the button leads to
		// PreferenceScreen.
		PreferenceScreen settings = startFrom(launch().findViewById(R.id.but_pref), PreferenceScreen.class);
		for (String key : new String[] {"languagePref", "modusPref", "speedPref", "pointPref"}) {
			assertTrue(key, settings.findPreference(key) instanceof ListPreference);
		}
		for (String key : new String[] {"checkboxSound", "checkboxEffects", "checkboxTips", "checkboxHistory", "checkboxGeo",
				"checkboxBio", "checkboxArt", "checkboxSport", "checkboxEntertainment", "checkboxScience", "checkboxMisc", "checkboxPrivat"}) {
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
		}
		assertNotNull(settings.findPreference("profilPref"));
		ListPreference language = (ListPreference) settings.findPreference("languagePref");
		// The language entries start with "sys", which is also the default, and the points default
		// is "8".
		assertEquals(Arrays.asList("sys", "en", "de", "fr", "es"), Arrays.asList(language.getEntryValues()));
		assertEquals("sys", language.getValue());
		assertEquals("8", ((ListPreference) settings.findPreference("pointPref")).getValue());

		((ListPreference) settings.findPreference("modusPref")).setValue("2");
		((CheckBoxPreference) settings.findPreference("checkboxPrivat")).setChecked(true);
		// The read defaults differ from the values just set, so these checks pass only if setValue
		// and setChecked wrote through to the shared preferences.
		assertEquals("2", prefs().getString("modusPref", "1"));
		assertTrue(prefs().getBoolean("checkboxPrivat", false));
	}

	@Test
	public void myPageShowsStoredUsersPage() {
		prefs().edit().putString("user", "carol").commit();
		MyQuisr page = startFrom(launch().findViewById(R.id.but_buy), MyQuisr.class);
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The expected URL is address followed by "myquisr?user=" and the encoded name; "carol"
		// needs no escaping, so the string is plain.
		assertEquals(address + "myquisr?user=carol", shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.backToQuisr).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void myPageWithoutUserAlerts() {
		MyQuisr page = start(MyQuisr.class, null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.alert_mq_header), shadowOf(alert).getTitle());
		// With no stored user the alert is shown and the WebView never receives a URL.
		assertNull(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the work the dialog click queued, so finishing is visible to the check after
		// it.
		idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void backAsksBeforeExit() {
		prefs().edit().putString("user", "carol").commit();
		Init init = launch();
		// onKeyDown returns true for back, meaning the key is consumed and the exit dialog opens
		// instead of leaving.
		assertTrue(init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(init.getString(R.string.exit_title), shadowOf(exit).getTitle());
		// The negative button only closes the dialog: the process is not killed and the activity
		// does not finish.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(init.isFinishing());

		init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second back press followed by the positive button kills the process.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
