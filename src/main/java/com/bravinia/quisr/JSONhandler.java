package com.bravinia.quisr;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the game's server. Every call posts its parameters to server+name of the call and
 * reads a JSON object back. The address is the system property quisr.server. Where no server
 * answers, each call returns its "no answer" value instead of throwing.
 */
public class JSONhandler {

	String server = System.getProperty("quisr.server", "http://localhost:8080/");

	/**
	 * Posts the parameters (name, value, name, value ...) to the action.
	 * @return
	 * 		the answer, an empty object when none came
	 */
	private JSONObject request(String action, Object... params) {
		try {
			String query = "";
			for (int i = 0; i < params.length; i += 2) {
				if (i > 0) query += "&";
				query += params[i] + "=" + URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8");
			}
			HttpURLConnection con = (HttpURLConnection) new URL(server + action).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				answer.write(buffer, 0, len);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		} catch (IOException e) {
			Log.e(this.toString(), "No answer to " + action + ": " + e);
		} catch (JSONException e) {
			Log.e(this.toString(), "Unreadable answer to " + action + ": " + e);
		}
		return new JSONObject();
	}

	/** @return 0 when the name was registered, else non-zero */
	public int regUser(String user, String pwd) {
		return request("regUser", "user", user, "pwd", pwd).optInt("result", -1);
	}

	/** @return 1 accepted, 0 wrong password or unknown name, -1 no answer */
	public int checkUser(String user, String pwd) {
		return request("checkUser", "user", user, "pwd", pwd).optInt("result", -1);
	}

	/** @return the board, best first: name with score as text */
	public ArrayList<BasicNameValuePair> getHighscore() {
		ArrayList<BasicNameValuePair> hs = new ArrayList<BasicNameValuePair>();
		JSONArray board = request("getHighscore").optJSONArray("board");
		for (int i = 0; board != null && i < board.length(); i++) {
			JSONObject entry = board.optJSONObject(i);
			hs.add(new BasicNameValuePair(entry.optString("user"), entry.optString("score")));
		}
		return hs;
	}

	public int getUserScore(String user) {
		return request("getUserScore", "user", user).optInt("score", 0);
	}

	/** @return the zero-based place of the user on the board */
	public int getUserRanking(String user) {
		return request("getUserRanking", "user", user).optInt("rank", 0);
	}

	/** @return the entry just above score, or the top one; an empty name and "0" without one */
	public BasicNameValuePair getNextHighscore(int score) {
		JSONObject op = request("getNextHighscore", "score", score);
		return new BasicNameValuePair(op.optString("user", ""), op.optString("score", "0"));
	}

	public int getJSONquestionCount(String language) {
		return request("getJSONquestionCount", "language", language).optInt("count", 0);
	}

	/**
	 * Fetches the approved questions from position internQuestions on and stores them.
	 * @return
	 * 		the fetched questions, right answers marked with a leading "."
	 */
	public ArrayList<Question> getJSONquestions(SQLiteDatabase db, String language, Handler loadedHandler, String internQuestions) {
		JSONArray questions = request("getJSONquestions", "language", language, "from", internQuestions).optJSONArray("questions");
		return store(db, questions, "quisr_fragen_approved", "quisr_antworten_approved", "approved");
	}

	public int getJSONuserQuestionCount(String language, String user) {
		return request("getJSONuserQuestionCount", "language", language, "user", user).optInt("count", 0);
	}

	/** Fetches the user's own questions into quisr_fragen and quisr_antworten. */
	public void loadJSONuserQuestions(SQLiteDatabase db, String language, String user) {
		JSONArray questions = request("loadJSONuserQuestions", "language", language, "user", user).optJSONArray("questions");
		store(db, questions, "quisr_fragen", "quisr_antworten", "privat");
	}

	public void postHighscore(String user, int points, String country, String language, String platform) {
		request("postHighscore", "user", user, "points", points, "country", country, "language", language, "platform", platform);
	}

	public void postTracking(String user, String language, int spielzeit, String modus, boolean finished, int freeze, int fifty, int next, int fragen, boolean tipsOn, int tipps) {
		request("postTracking", "user", user, "language", language, "spielzeit", spielzeit, "modus", modus, "finished", finished,
				"freeze", freeze, "fifty", fifty, "next", next, "fragen", fragen, "tipsOn", tipsOn, "tipps", tipps);
	}

	/**
	 * Stores each question with its answers; a question or answer already stored is skipped.
	 */
	private ArrayList<Question> store(SQLiteDatabase db, JSONArray questions, String fragen, String antworten, String status) {
		ArrayList<Question> myQuestions = new ArrayList<Question>();
		for (int i = 0; questions != null && i < questions.length(); i++) {
			JSONObject json = questions.optJSONObject(i);
			Question q = new Question();
			q.id = json.optInt("id");
			q.frage = json.optString("frage");
			q.kategorie = json.optString("kategorie");
			q.schwierigkeitsgrad = json.optString("schwierigkeitsgrad");
			ContentValues values = new ContentValues();
			values.put("question_ID", q.id);
			values.put("fragentext", q.frage);
			values.put("kategorie", q.kategorie);
			values.put("schwierigkeitsgrad", q.schwierigkeitsgrad);
			values.put("status", status);
			db.insertWithOnConflict(fragen, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			JSONArray answers = json.optJSONArray("antworten");
			for (int a = 0; answers != null && a < answers.length(); a++) {
				String answer = answers.optString(a);
				q.antwort.add(answer);
				values = new ContentValues();
				values.put("question_ID", q.id);
				values.put("answer", answer.startsWith(".") ? answer.substring(1) : answer);
				values.put("richtig", answer.startsWith(".") ? 1 : 0);
				db.insertWithOnConflict(antworten, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			myQuestions.add(q);
		}
		return myQuestions;
	}
}
