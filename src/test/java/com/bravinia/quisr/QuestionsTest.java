/*
 * Tests language choice, the loadQuestions thread that turns text lines into questions, and
 * JSONhandler's storing and no-answer values. asked looks a question up in the stub file for a
 * language, in which the third ";"-separated field of a line is the question text. The tests count
 * rows in the per-language SQLite databases or in a database held in memory.
 */
package com.bravinia.quisr;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Language, the question stream, and JSONhandler's storing and no-answer values. */
public class QuestionsTest extends QuisrTest {

	static boolean asked(String language, String frage) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs", "questions_" + language + ".txt"))) {
			if (line.split(";")[2].equals(frage)) return true;
		}
		return false;
	}

	@Test
	public void chosenLanguageOpensItsDatabaseAndAsksTheServerInIt() throws Exception {
		prefs().edit().putString("languagePref", "fr").putString("user", "carol").commit();
		Init init = start(Init.class, null);
		// "fr" sets the app locale and the database name, Quisr4DataFR.db. After loading it holds
		// 15 approved questions, and no EN database is created.
		assertEquals("fr", init.getResources().getConfiguration().locale.getLanguage());
		SinglePlayerView sp = startFrom(init.findViewById(R.id.but_start), SinglePlayerView.class);
		assertTrue(sp.activeQuestion.frage, asked("fr", sp.activeQuestion.frage));
		waitFor(() -> sp.loadthread == null);
		assertEquals(15, count(sp, "Quisr4DataFR.db", "SELECT count(*) FROM quisr_fragen_approved"));
		assertFalse(sp.getDatabasePath("Quisr4DataEN.db").exists());

		// Spanish with one point to win. The last tracking post the test server received after the
		// buzz carries "es".
		prefs().edit().putString("languagePref", "es").putString("pointPref", "1").commit();
		GameView g = start(GameView.class, null);
		waitFor(() -> g.loadthread == null);
		assertEquals(15, count(g, "Quisr4DataES.db", "SELECT count(*) FROM quisr_fragen_approved"));
		assertFalse(g.getDatabasePath("Quisr4DataEN.db").exists());
		MultiplayerTest.twoSeats(g);
		assertTrue(g.activeQuestion.frage, asked("es", g.activeQuestion.frage));
		MultiplayerTest.waitForAnswer(g, true);
		MultiplayerTest.touch(g.but3con);
		assertEquals("es", server.tracking.get(server.tracking.size() - 1).get("language"));
	}

	@Test
	public void streamOfLinesBecomesQuestionsReadyOnceAfterTheTenth() throws Exception {
		// One-element arrays let the handler and the exception handler write results back to the
		// test.
		int[] ready = {0};
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				ready[0] += msg.getData().getInt("ready");
			}
		};
		loadQuestions loader = new loadQuestions(new FileInputStream("stubs/questions_en.txt"), handler);
		Throwable[] died = {null};
		loader.setUncaughtExceptionHandler((t, e) -> died[0] = e);
		loader.start();
		loader.join();
		idle();
		assertNull(died[0]);
		// The loader's thread finished without an exception, its "ready" values add up to 1 after
		// the 15 lines, and the first line gives category, difficulty, text and four answers.
		assertEquals(1, ready[0]);
		assertEquals(15, loader.getQuestions().size());
		Question q = loader.getQuestions().get(0);
		assertEquals("History", q.kategorie);
		assertEquals("1", q.schwierigkeitsgrad);
		assertEquals("In which year did the Berlin Wall fall?", q.frage);
		assertEquals(Arrays.asList(".1989", "1991", "1985", "1961"), q.antwort);

		String nine = "";
		// Nine lines, each with an empty field between ".a" and "b". The total stays 1, so no
		// ready signal came for fewer than ten lines, and the empty field is dropped.
		for (int i = 0; i < 9; i++) nine += "Art;2;Question " + i + ";.a;;b\n";
		loader = new loadQuestions(new ByteArrayInputStream(nine.getBytes("UTF-8")), handler);
		loader.start();
		loader.join();
		idle();
		assertEquals(1, ready[0]);
		assertEquals(9, loader.getQuestions().size());
		assertEquals(Arrays.asList(".a", "b"), loader.getQuestions().get(8).antwort);
	}

	@Test
	public void fetchedQuestionsAreStoredOnceWithRightAnswersMarked() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		new loadMySqlQuestions(new Handler(Looper.getMainLooper()), db, "en", false, "");
		JSONhandler jason = new JSONhandler();
		// From "12" the server gives the last 3 of 15, starting with id 13. The right answer is
		// stored without its "." and with richtig set to 1.
		ArrayList<Question> fetched = jason.getJSONquestions(db, "en", null, "12");
		assertEquals(3, fetched.size());
		assertEquals(13, fetched.get(0).id);
		assertEquals(Arrays.asList(".Badminton", "Tennis", "Squash", "Table tennis"), fetched.get(0).antwort);
		assertEquals(1, count(db, "SELECT richtig FROM quisr_antworten_approved WHERE question_ID=13 AND answer='Badminton'"));
		// Fetching from "0" returns all 15 questions, yet the counts stay at 15 questions and 4
		// answers for question 13, so rows already stored are not added again.
		assertEquals(15, jason.getJSONquestions(db, "en", null, "0").size());
		assertEquals(15, count(db, "SELECT count(*) FROM quisr_fragen_approved WHERE status='approved'"));
		assertEquals(4, count(db, "SELECT count(*) FROM quisr_antworten_approved WHERE question_ID=13"));
	}

	@Test
	public void withoutServerEveryCallGivesItsNoAnswerValue() {
		// With no server regUser returns -1, checkUser -1, counts, score and rank 0, and the lists
		// are empty. Both post calls return without throwing.
		noServer();
		JSONhandler jason = new JSONhandler();
		SQLiteDatabase db = SQLiteDatabase.create(null);
		new loadMySqlQuestions(new Handler(Looper.getMainLooper()), db, "en", true, "carol");
		assertNotEquals(0, jason.regUser("erin", "abc"));
		assertEquals(-1, jason.checkUser("erin", "abc"));
		assertTrue(jason.getHighscore().isEmpty());
		assertEquals(0, jason.getUserScore("erin"));
		assertEquals(0, jason.getUserRanking("erin"));
		assertEquals("", jason.getNextHighscore(0).getName());
		assertEquals("0", jason.getNextHighscore(0).getValue());
		assertEquals(0, jason.getJSONquestionCount("en"));
		assertTrue(jason.getJSONquestions(db, "en", null, "0").isEmpty());
		assertEquals(0, jason.getJSONuserQuestionCount("en", "carol"));
		jason.loadJSONuserQuestions(db, "en", "carol");
		assertEquals(0, count(db, "SELECT count(*) FROM quisr_fragen"));
		jason.postHighscore("erin", 100, "us", "en", "android");
		jason.postTracking("erin", "en", 10, "sp", true, 0, 0, 0, 1, true, 1);
	}
}
