package com.bravinia.quisr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The single-player game and the rules it rests on. */
public class SinglePlayerTest extends QuisrTest {

	/** Without closing the tips dialog no clock thread runs: the test sends the ticks. */
	SinglePlayerView game(boolean effects) {
		prefs().edit().putBoolean("checkboxEffects", effects).commit();
		return start(SinglePlayerView.class, null);
	}

	static TextView shown(SinglePlayerView sp, boolean right) {
		for (int i = 0; i < 4; i++) {
			TextView a = sp.antwortFeld[i];
			if (a.getVisibility() == View.VISIBLE && a.isClickable() && sp.activeQuestion.antwort.contains("." + a.getText()) == right) return a;
		}
		return null;
	}

	/** Clicks every right answer of the question, as the fields offer them, until it is over. */
	static void answerRight(SinglePlayerView sp) {
		for (int n = 0; n < 10 && sp.gamestate == 1; n++) {
			shown(sp, true).performClick();
			animate();
		}
		assertEquals(0, sp.gamestate);
	}

	static int lastLight(SinglePlayerView sp) {
		return shadowOf(sp.lightRow.getChildAt(sp.lightRow.getChildCount() - 1).getBackground()).getCreatedFromResId();
	}

	@Test
	public void singlePlayerRoundFromMainMenu() throws Exception {
		new JSONhandler().postHighscore("alice", 500, "us", "en", "android");
		new JSONhandler().postHighscore("dave", 100, "us", "en", "android");
		prefs().edit().putString("user", "erin").commit();
		SinglePlayerView sp = startFrom(start(Init.class, null).findViewById(R.id.but_start), SinglePlayerView.class);

		assertTrue(sp.tippDialog.isShowing());
		int tip = sp.tipShown;
		sp.tippDialog.findViewById(R.id.but_next_tipp).performClick();
		assertNotEquals(tip, sp.tipShown);
		sp.tippDialog.findViewById(R.id.but_play).performClick();
		idle();
		assertFalse(sp.tippDialog.isShowing());
		Thread clock = sp.thread;
		assertTrue(clock.isAlive());
		sp.thread = null;
		clock.interrupt();

		for (int i = 0; i < 4; i++) assertTrue(sp.antwortFeld[i].getText().length() > 0);
		waitFor(() -> sp.loadthread == null && sp.nextOpponentTV.getText().length() > 0);
		assertEquals(15, count(sp, "Quisr4DataEN.db", "SELECT count(*) FROM quisr_fragen_approved"));
		assertEquals("2. dave", sp.nextOpponentTV.getText().toString());
		assertEquals("100", sp.nextPoints.getText().toString());

		shown(sp, true).performClick();
		assertEquals(150, sp.points);
		assertEquals(R.drawable.light_green, lastLight(sp));

		// a joker chance is still pending when the round ends; the next game gives every joker back
		sp.jokerChance = true;
		sp.ticker = 1000;
		tick(sp.zwischenhandler, 1);
		assertTrue(sp.alert.isShowing());
		assertEquals(150, new JSONhandler().getUserScore("erin"));
		Map<String, String> played = server.tracking.get(server.tracking.size() - 1);
		assertEquals("erin", played.get("user"));
		assertEquals("true", played.get("finished"));
		tick(sp.zwischenhandler, 1);
		assertEquals("3.", ((TextView) sp.addView.findViewById(R.id.nextLevelRank)).getText().toString());
		assertEquals("150 points", ((TextView) sp.addView.findViewById(R.id.nextLevelPunkte)).getText().toString());
		assertEquals(View.VISIBLE, sp.addView.findViewById(R.id.nextLevelText).getVisibility());

		sp.addView.findViewById(R.id.rateText).performClick();
		Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.bravinia.quisr", rate.getDataString());
		MyQuisr page = startFrom(sp.addView.findViewById(R.id.nextLevelText), MyQuisr.class);
		assertEquals(address + "myquisr?user=erin", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		sp.but_next.performClick();
		assertFalse(sp.alert.isShowing());
		assertEquals(0, sp.points);
		assertEquals(0, sp.gamestate);
		tick(sp.zwischenhandler, 1);
		assertEquals(1, sp.gamestate);
		answerRight(sp);
		assertFalse(sp.jokerChance);
		tick(sp.zwischenhandler, 1);

		sp.ticker = 1000;
		tick(sp.zwischenhandler, 1);
		sp.but_end.performClick();
		assertTrue(sp.isFinishing());
	}

	/** Clicks what right answers are left, lets the question end and ticks until the next one is up. */
	static void finish(SinglePlayerView sp) {
		for (int n = 0; n < 10 && sp.gamestate == 1 && shown(sp, true) != null; n++) {
			shown(sp, true).performClick();
			animate();
		}
		for (int n = 0; n < 60 && !(sp.gamestate == 1 && sp.answered == 0); n++) tick(sp.zwischenhandler, 1);
	}

	@Test
	public void clockTicksOnlyWhileRunning() throws Exception {
		int[] ticks = {0};
		PlayThread clock = new PlayThread(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				ticks[0] += msg.getData().getInt("tick");
			}
		});
		clock.setRunning(true);
		clock.pause();
		clock.start();
		Thread.sleep(800);
		idle();
		assertEquals(0, ticks[0]);
		clock.stoppause();
		waitFor(() -> ticks[0] > 0);
		clock.interrupt();
	}

	@Test
	public void rightAnswerScoresWrongOneCostsTen() {
		SinglePlayerView sp = game(false);
		sp.points = 25;
		shown(sp, false).performClick();
		assertEquals(15, sp.points);
		assertEquals(R.drawable.light_red, lastLight(sp));
		finish(sp);

		sp.points = 5;
		shown(sp, false).performClick();
		assertEquals(0, sp.points);
		finish(sp);

		sp.points = 0;
		tick(sp.zwischenhandler, 5);
		assertEquals(140, sp.questionPoints);
		TextView right = shown(sp, true);
		right.performClick();
		assertEquals(140, sp.points);
		assertEquals("+140", right.getText().toString());
		assertEquals(R.drawable.light_green, lastLight(sp));
	}

	@Test
	public void threeCleanQuestionsRaiseLevelAndStreakSetsMultiplier() {
		SinglePlayerView sp = game(false);
		for (int q = 0; q < 3; q++) {
			answerRight(sp);
			tick(sp.zwischenhandler, 1);
		}
		assertEquals(2, sp.level);
		assertEquals("LEVEL 2", sp.levelBox.getText().toString());
		assertEquals(2, sp.multiplikator);
		assertEquals("x2", sp.multiplikatorTV.getText().toString());
		assertEquals(2 * 100 + 2 * 50, sp.questionPoints);

		for (int q = 0; q < 2; q++) {
			answerRight(sp);
			tick(sp.zwischenhandler, 1);
		}
		assertEquals(3, sp.multiplikator);

		shown(sp, false).performClick();
		finish(sp);
		assertEquals(1, sp.multiplikator);
		assertEquals(0, sp.inaRow);
		assertEquals(View.INVISIBLE, sp.richtigBox.getVisibility());
	}

	@Test
	public void questionWithSeveralRightAnswersEndsWhenAllAreFound() {
		SinglePlayerView sp = game(true);
		// a right answer that is not among the four shown comes in through a field already answered
		for (int n = 0; n < 20 && rightsShown(sp) == rights(sp.activeQuestion); n++) finish(sp);
		int rights = rights(sp.activeQuestion);
		answerRight(sp);
		assertEquals(rights, sp.answersOut);
	}


	@Test
	public void jokersFreezeTakeOutTwoWrongAndSkip() {
		SinglePlayerView sp = game(false);
		sp.findViewById(R.id.jokerfreeze).performClick();
		assertEquals(View.INVISIBLE, sp.jokers[0].getVisibility());
		tick(sp.zwischenhandler, 21);
		assertEquals(0, sp.ticker);
		assertFalse(sp.freezer);
		tick(sp.zwischenhandler, 1);
		assertEquals(1, sp.ticker);

		sp.findViewById(R.id.jokeranswer).performClick();
		int out = 0;
		for (int i = 0; i < 4; i++) {
			TextView a = sp.antwortFeld[i];
			if (a.getVisibility() == View.INVISIBLE) {
				out++;
				assertFalse(sp.activeQuestion.antwort.contains("." + a.getText()));
			}
		}
		assertEquals(Math.min(2, 4 - rightsShown(sp)), out);

		Question before = sp.activeQuestion;
		sp.findViewById(R.id.jokerquestion).performClick();
		tick(sp.zwischenhandler, 1);
		assertNotSame(before, sp.activeQuestion);
		assertEquals(1, sp.gamestate);
	}

	static int rightsShown(SinglePlayerView sp) {
		int n = 0;
		for (int i = 0; i < 4; i++) if (sp.activeQuestion.antwort.contains("." + sp.antwortFeld[i].getText())) n++;
		return n;
	}

	@Test
	public void timeOutWithoutOpponentIsNewHighscoreAndBackEndsGame() throws Exception {
		prefs().edit().putString("user", "erin").commit();
		SinglePlayerView sp = game(true);
		waitFor(() -> sp.hsThread == null);
		assertEquals("1. ", sp.nextOpponentTV.getText().toString());
		sp.ticker = 1000;
		tick(sp.zwischenhandler, 2);
		assertEquals("NEW HIGHSCORE", ((TextView) sp.addView.findViewById(R.id.nextLevelRank)).getText().toString());
		assertEquals(0, new JSONhandler().getUserScore("erin"));
		assertTrue(sp.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(sp.isFinishing());

		sp.but_next.performClick();
		sp.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(sp.isFinishing());
	}
}
