package com.bravinia.quisr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.QuisrServer;

/** Runs each test against a fresh stand-in server; activities started here are paused after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class QuisrTest {

	QuisrServer server;
	String address;
	ArrayList<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new QuisrServer(0);
		address = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("quisr.server", address);
	}

	@After
	public void stopAll() {
		for (ActivityController<?> c : started) c.pause();
		server.stop();
	}

	/** Points the game at a port where nothing listens. */
	static void noServer() {
		System.setProperty("quisr.server", "http://127.0.0.1:1/");
	}

	static SharedPreferences prefs() {
		return PreferenceScreen.getAnwendungsEinstellungen(RuntimeEnvironment.getApplication());
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Clicks the view and starts the activity that the click asked for. */
	<T extends Activity> T startFrom(View view, Class<T> type) {
		view.performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(next.getComponent().getClassName().equals(type.getName()));
		return start(type, next);
	}

	/** Runs the main looper until done holds; the server answers on other threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations run to their end. */
	static void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** One clock tick, as PlayThread sends it. */
	static void tick(Handler handler, int times) {
		for (int i = 0; i < times; i++) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("tick", 1);
			msg.setData(b);
			handler.handleMessage(msg);
		}
	}

	static int rights(Question q) {
		int n = 0;
		for (String a : q.antwort) if (a.startsWith(".")) n++;
		return n;
	}

	static int count(SQLiteDatabase db, String query) {
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Counts in the question database that the game copied into its databases folder. */
	static int count(Context context, String dataB, String query) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(dataB).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int n = count(db, query);
		db.close();
		return n;
	}

	static void type(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}
}
