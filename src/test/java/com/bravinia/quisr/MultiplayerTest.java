/*
 * Robolectric tests for GameView's multiplayer play, reached from Init's multiplayer button after
 * modusPref and pointPref are set. The buzzer tests use mode "1" and the claim tests use mode "2".
 * The game's clock thread is stopped, and the test advances play by sending ticks to
 * zwischenhandler, so every step follows the test's own count. Helpers seat players by touching a
 * seat while a colour is on offer, tick until a right or wrong answer is open to a buzz, and pick
 * answers for a claim. The tests then read points, seat drawables, the revealed answers and the
 * board dialog. Private questions are posted to the test server's myquisr page and loaded by the
 * game's load thread, which the tests wait out.
 */
package com.bravinia.quisr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buzzer mode, claim mode, private questions: GameView and the rules it rests on. */
public class MultiplayerTest extends QuisrTest {

	/** The test sends the ticks, so the clock thread is stopped. */
	GameView game(String modus, String points) {
		prefs().edit().putString("modusPref", modus).putString("pointPref", points).commit();
		GameView g = startFrom(start(Init.class, null).findViewById(R.id.but_start_multi), GameView.class);
		Thread clock = g.thread;
		g.thread = null;
		clock.interrupt();
		return g;
	}

	static void touch(View seat) {
		// Sends only an ACTION_DOWN at (10, 10) inside the seat view, with down and event times of
		// 0; no up event follows.
		seat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** Waits for the next colour on offer and takes it with the seat. */
	static void join(GameView g, View seat) {
		// While g.locked holds, no colour is on offer. Up to 12 ticks wait for it to clear; if it
		// never clears, the touch happens anyway and later assertions catch the empty seat.
		for (int n = 0; n < 12 && g.locked; n++) tick(g.zwischenhandler, 1);
		touch(seat);
	}

	static GameView twoSeats(GameView g) {
		join(g, g.but3con);
		join(g, g.but4con);
		// Pressing start with two seats taken begins the first question.
		g.findViewById(R.id.but_startgame_unten).performClick();
		return g;
	}

	static String current(GameView g) {
		// The answer shown last is the newest entry of secondround once that list has any, else
		// the newest entry of viewed.
		return g.secondround.isEmpty() ? g.viewed.get(g.viewed.size() - 1) : g.secondround.get(g.secondround.size() - 1);
	}

	/** Ticks until an answer that is right (or wrong) is up and open to a buzz. */
	static void waitForAnswer(GameView g, boolean right) {
		for (int n = 0; n < 300; n++) {
			tick(g.zwischenhandler, 1);
			// An answer is open once the answer area is visible, the game is unlocked and at least
			// one answer has been shown. Right answers carry a leading ".", which startsWith
			// matches against the wanted kind; after 300 ticks the test fails.
			if (g.answersCon.getVisibility() == View.VISIBLE && !g.locked && !g.viewed.isEmpty() && current(g).startsWith(".") == right) return;
		}
		fail("no such answer came up");
	}

	static int drawable(ImageView v) {
		// Gives the resource id the view's drawable was created from, for comparing seats with the
		// colour drawables.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		// Searches depth first for the first ListView under v; a view that is not a ViewGroup ends
		// the loop at once, and null means none was found.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void buzzerRoundFromMainMenu() {
		// Every category except Science is switched off, so each question of the round is a
		// Science one.
		prefs().edit().putBoolean("checkboxHistory", false).putBoolean("checkboxGeo", false).putBoolean("checkboxBio", false)
				.putBoolean("checkboxArt", false).putBoolean("checkboxSport", false).putBoolean("checkboxEntertainment", false)
				.putBoolean("checkboxMisc", false).commit();
		// The game runs to 2 points. Seat 3 buzzes one right answer for 1 point, then seat 4
		// buzzes two right answers and reaches 2.
		GameView g = twoSeats(game("1", "2"));
		assertEquals(R.drawable.blau_auszen, drawable(g.but3_out));
		assertEquals(R.drawable.gelb_auszen, drawable(g.but4_out));
		assertEquals(View.INVISIBLE, g.findViewById(R.id.but_startgame_unten).getVisibility());
		assertEquals("Science", g.activeQuestion.kategorie);
		assertEquals(g.activeQuestion.frage, g.frageU.getText().toString());

		waitForAnswer(g, true);
		touch(g.but3con);
		assertEquals("1", g.spieler3points.getText().toString());
		waitForAnswer(g, true);
		touch(g.but4con);
		waitForAnswer(g, true);
		touch(g.but4con);
		assertEquals("2", g.spieler4points.getText().toString());
		assertEquals("Science", g.activeQuestion.kategorie);

		// One more tick after the winning point brings up the board dialog. Its list holds both
		// players, with seat 4's 2 points before seat 3's 1.
		tick(g.zwischenhandler, 1);
		ListView board = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals(2, board.getAdapter().getCount());
		assertEquals(2, ((Player) board.getAdapter().getItem(0)).points);
		assertEquals(1, ((Player) board.getAdapter().getItem(1)).points);
		assertTrue(board.getAdapter().getView(0, null, board) instanceof StatAdapterView);

		// The next button sets the points back to "0" and closes the board; the end button
		// finishes the game.
		g.but_next.performClick();
		assertEquals("0", g.spieler4points.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		g.but_end.performClick();
		assertTrue(g.isFinishing());

		// With Science off as well no category is left, and the game shows "No question in pool"
		// as its question.
		prefs().edit().putBoolean("checkboxScience", false).commit();
		assertEquals("No question in pool", twoSeats(game("1", "2")).activeQuestion.frage);
	}

	@Test
	public void seatsJoinOnOfferedColourAndTwoAreNeeded() {
		GameView g = game("1", "8");
		// A touch while no colour is on offer takes no seat, so the seat's points view stays
		// invisible.
		touch(g.but3con);
		assertEquals(View.INVISIBLE, g.spieler3points.getVisibility());
		join(g, g.but3con);
		assertEquals(View.VISIBLE, g.spieler3points.getVisibility());
		// One seat is too few: start gives the minSpieler toast and the button stays visible.
		g.findViewById(R.id.but_startgame_unten).performClick();
		assertEquals(g.getString(R.string.minSpieler), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, g.findViewById(R.id.but_startgame_unten).getVisibility());
		join(g, g.but1con);
		// Colours follow the order of joining: the second seat gets yellow, here seat 1 just as
		// seat 4 in twoSeats.
		assertEquals(R.drawable.gelb_auszen, drawable(g.but1_out));
		g.findViewById(R.id.but_startgame_oben).performClick();
		assertEquals(View.INVISIBLE, g.findViewById(R.id.but_startgame_oben).getVisibility());
	}

	@Test
	public void fastSpeedOffersColoursSooner() {
		// At speed "3" the game is still locked after three ticks, and the fourth tick puts the
		// first colour on offer.
		prefs().edit().putString("speedPref", "3").commit();
		GameView g = game("1", "8");
		tick(g.zwischenhandler, 3);
		assertTrue(g.locked);
		tick(g.zwischenhandler, 1);
		assertFalse(g.locked);
	}

	@Test
	public void wrongBuzzPutsSeatOutAndAllOutRevealsRightAnswers() {
		GameView g = twoSeats(game("1", "8"));
		Question q = g.activeQuestion;
		// Seat 3 buzzes a wrong answer and is put out. Its next buzz on a wrong answer leaves the
		// game unlocked, so an out seat's touch is ignored. Seat 4 then buzzes the same wrong
		// answer and is out too.
		waitForAnswer(g, false);
		touch(g.but3con);
		assertEquals(R.drawable.out_auszen, drawable(g.but3_out));
		waitForAnswer(g, false);
		touch(g.but3con);
		assertFalse(g.locked);
		touch(g.but4con);
		assertEquals(R.drawable.out_auszen, drawable(g.but4_out));
		// With both seats out, ticks reveal the right answers, still for the same question.
		for (int n = 0; n < 10 && g.rightAnswersO.getVisibility() != View.VISIBLE; n++) tick(g.zwischenhandler, 1);
		assertSame(q, g.activeQuestion);
		assertEquals(View.VISIBLE, g.rightAnswersO.getVisibility());
		ArrayList<String> all = new ArrayList<>(q.antwort);
		all.addAll(g.viewed);
		all.addAll(g.secondround);
		List<String> revealed = Arrays.asList(g.rightAnswersO.getText().toString().split("\n"));
		// An answer appears in the revealed list exactly when it is marked right; the leading "."
		// is stripped first because the list shows plain text.
		for (String a : all) assertEquals(a.startsWith("."), revealed.contains(a.replaceFirst("^\\.", "")));
		assertEquals("0", g.spieler3points.getText().toString());
	}


	/** The claimer picks every right answer, and a wrong one too unless allRight, then taps its seat again. */
	static Button pickAndSubmit(GameView g, View seat, boolean allRight) {
		Button wrong = null;
		// A button is right when its text with a "." in front is among the question's answers.
		// Each right button is clicked, and the last other button is kept as the wrong one.
		for (Button b : g.antwortViews) {
			if (g.activeQuestion.antwort.contains("." + b.getText())) b.performClick();
			else wrong = b;
		}
		if (!allRight) wrong.performClick();
		// Four ticks pass between the picks and the second touch on the seat, which submits the
		// claim.
		tick(g.zwischenhandler, 4);
		touch(seat);
		return wrong;
	}

	@Test
	public void claimScoresClaimerWhenAllRightElseTheOthers() {
		// Claim mode to 99 points, so no round ends. Seat 3's touch claims the question: seat 4
		// shows out and the answer table opens.
		GameView g = twoSeats(game("2", "99"));
		int rights = rights(g.activeQuestion);
		touch(g.but3con);
		assertEquals(R.drawable.out_auszen, drawable(g.but4_out));
		assertEquals(View.VISIBLE, g.answersTable.getVisibility());
		pickAndSubmit(g, g.but3con, true);
		// A claim with every right answer picked and none wrong gives the claimer one point per
		// right answer, as counted by rights.
		assertEquals("" + rights, g.spieler3points.getText().toString());
		assertEquals("0", g.spieler4points.getText().toString());

		// Up to 40 ticks wait for the answer table to close before the next question is claimed.
		for (int n = 0; n < 40 && g.answersTable.getVisibility() == View.VISIBLE; n++) tick(g.zwischenhandler, 1);
		int more = rights(g.activeQuestion);
		touch(g.but4con);
		Button wrong = pickAndSubmit(g, g.but4con, false);
		assertEquals(Color.RED, wrong.getCurrentTextColor());
		// Seat 4's claim includes a wrong pick, which turns red. That question's right answers go
		// to seat 3, the only other player, giving rights + more, while seat 4 stays at 0.
		assertEquals("" + (rights + more), g.spieler3points.getText().toString());
		assertEquals("0", g.spieler4points.getText().toString());
	}

	@Test
	public void eachClaimStartsWithNothingPicked() throws Exception {
		prefs().edit().putString("user", "carol").putBoolean("checkboxPrivat", true).commit();
		// Both posted questions have a single right answer, so a clean claim on either scores
		// exactly one point.
		postOwnQuestion(address, "carol", "Which colour is the sky?", ".Blue\nRed\nGreen\nBlack");
		postOwnQuestion(address, "carol", "Which colour is grass?", ".Green\nBlue\nRed\nBlack");
		GameView g = game("2", "99");
		waitFor(() -> g.loadthread == null);
		twoSeats(g);
		touch(g.but3con);
		pickAndSubmit(g, g.but3con, true);
		assertEquals("1", g.spieler3points.getText().toString());
		for (int n = 0; n < 40 && g.answersTable.getVisibility() == View.VISIBLE; n++) tick(g.zwischenhandler, 1);
		touch(g.but3con);
		pickAndSubmit(g, g.but3con, true);
		// Reaching 2 only by one more clean claim shows that the first claim's picks were not kept
		// for the second question.
		assertEquals("2", g.spieler3points.getText().toString());
		assertEquals("0", g.spieler4points.getText().toString());
	}

	static void postOwnQuestion(String address, String user, String frage) throws Exception {
		// The default answers have two right ones, Blue and Azure, and two wrong ones.
		postOwnQuestion(address, user, frage, ".Blue\nRed\nGreen\n.Azure");
	}

	static void postOwnQuestion(String address, String user, String frage, String antworten) throws Exception {
		// Posts the question as form data to the user's myquisr page, the page MyQuisr shows; the
		// request is counted as done only on HTTP 200.
		HttpURLConnection con = (HttpURLConnection) new URL(address + "myquisr?user=" + user).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("kategorie=Science&language=en&frage=" + URLEncoder.encode(frage, "UTF-8")
					+ "&antworten=" + URLEncoder.encode(antworten, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, con.getResponseCode());
	}

	@Test
	public void privateQuestionsAreLoadedAndPlayed() throws Exception {
		// private questions are played whatever categories are checked
		prefs().edit().putString("user", "carol").putBoolean("checkboxPrivat", true).putBoolean("checkboxScience", false).commit();
		// This question has two answers, and both are right.
		postOwnQuestion(address, "carol", "What colour is a clear sky?", ".Blue\n.Azure");
		GameView g = game("1", "8");
		waitFor(() -> g.loadthread == null);
		twoSeats(g);
		Question q = g.activeQuestion;
		assertEquals("What colour is a clear sky?", q.frage);
		assertTrue(q.antwort.contains(".Azure"));
		// the last answer comes up when the only one shown before was buzzed right
		waitForAnswer(g, true);
		touch(g.but3con);
		waitForAnswer(g, true);
		touch(g.but4con);
		assertEquals("1", g.spieler4points.getText().toString());
		// Up to 40 ticks wait for the question object to change. The new question has the same
		// text, because no other question is in play.
		for (int n = 0; n < 40 && g.activeQuestion == q; n++) tick(g.zwischenhandler, 1);
		assertEquals("What colour is a clear sky?", g.activeQuestion.frage);

		postOwnQuestion(address, "carol", "Which colour has the sea?");
		GameView again = game("1", "8");
		waitFor(() -> again.loadthread == null);
		// Two private rows after the second game's load mean the first question was not stored a
		// second time.
		assertEquals(2, count(again, "Quisr4DataEN.db", "SELECT count(*) FROM quisr_fragen WHERE status='privat'"));
	}
}
