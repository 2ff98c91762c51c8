/*
 * Runs VolleySingleton.sendRequest against the test server started by JobTest and checks the reply
 * rules that every command depends on: token renewal, logging out on an unknown token, and
 * following a watch that has moved. Each test signs in first, then sends a command, then waits
 * until the answers list or the stored preferences show the outcome.
 */
package com.weldalia.mykijunior.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The reply rules of VolleySingleton that every job rests on, against the stand-in server. */
public class ProtocolRulesTest extends JobTest {

	/**
	 * Each success callback adds "ok " plus the response and each error callback adds "error "
	 * plus the response, in the order they arrive. The tests wait on the list's size to know that
	 * a reply came back.
	 */
	private final List<String> answers = new ArrayList<>();

	/**
	 * Creates a new account on the server and stores its URL, user name, password and token
	 * through Utils, so that requests go to the server's local HTTP port. It returns the email for
	 * the per-user server controls.
	 */
	private String signIn() throws Exception {
		String email = newEmail();
		String token = loggedInAccount(email, "secret1");
		Utils.setServerUrl("http://127.0.0.1:" + server.getHttpPort());
		Utils.setUserName(email);
		Utils.setUserPassword("secret1");
		Utils.setSecurityToken(token);
		return email;
	}

	private void send(String cmd) throws Exception {
		VolleySingleton.getInstance(app).sendRequest(cmd, new VolleyResponse() {
			@Override
			public void run() {
				answers.add("ok " + getResponse());
			}
		}, new VolleyResponse() {
			@Override
			public void run() {
				answers.add("error " + getResponse());
			}
		});
	}

	@Test
	public void tokenIsRenewedBeforeItExpiresAndWhenTheServerRefusesIt() throws Exception {
		String email = signIn();
		String first = Preferences.getString(app, "sToken", "");
		// With the stored expiry only 5 s away, the client must fetch a new token before sending.
		// The later check wants the new expiry more than 9 s ahead, which the old value cannot
		// meet.
		Preferences.put(app, "sTokenExpires", System.currentTimeMillis() + 5000);
		send("getDeviceList");
		idleUntil(() -> answers.size() == 1);
		assertTrue(answers.get(0).startsWith("ok {\"type\":\"hello\""));
		String second = Preferences.getString(app, "sToken", "");
		assertNotEquals(first, second);
		assertTrue(Preferences.getLong(app, "sTokenExpires", 0) > System.currentTimeMillis() + 9000);

		// The stored expiry is now well ahead, so the second renewal can only come from the server
		// refusing the current token.
		server.expireTokens(email);
		send("getDeviceList");
		idleUntil(() -> answers.size() == 2);
		assertTrue(answers.get(1).startsWith("ok {\"type\":\"hello\""));
		assertNotEquals(second, Preferences.getString(app, "sToken", ""));
	}

	@Test
	public void aTokenFetchedForACommandIsUsedOnceEvenIfShortLivedOrRefused() throws Exception {
		String email = signIn();
		// The token the client fetches for this command is short-lived, but the command must still
		// succeed with it.
		server.setTokenLife(email, 5);
		Preferences.put(app, "sTokenExpires", System.currentTimeMillis() + 5000);
		send("getDeviceList");
		idleUntil(() -> answers.size() == 1);
		assertTrue(answers.get(0).startsWith("ok {\"type\":\"hello\""));

		// the server keeps refusing the user's tokens
		server.setTokenLife(email, -60);
		// New tokens are now born already expired, while the local expiry claims 60 s remain. The
		// client sends, is refused, fetches a token that is also refused, and must then give up
		// with one error callback instead of renewing again.
		server.expireTokens(email);
		Preferences.put(app, "sTokenExpires", System.currentTimeMillis() + 60000);
		send("getDeviceList");
		idleUntil(() -> answers.size() == 2);
		assertEquals("error Permission denied", answers.get(1));
	}

	@Test
	public void unknownTokenLogsOutWithoutCallback() throws Exception {
		signIn();
		Utils.setSecurityToken("forged");
		send("getDeviceList");
		// The test waits for the token to be removed. The assertions below show that the password
		// is cleared too and that neither callback ran.
		idleUntil(() -> !Preferences.contains(app, "sToken"));
		assertFalse(Preferences.contains(app, "mPassword"));
		assertTrue(answers.isEmpty());
	}

	@Test
	public void setUrlMovesTheWatchAndResends() throws Exception {
		String email = signIn();
		server.addWatch("860000000000077", "4321");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", "860000000000077")
				.put("pin", "4321").put("sToken", Utils.getSecurityToken()));
		Utils.setWatchId("860000000000077");
		server.moveWatch("860000000000077", "http://localhost:" + server.getHttpPort());
		send("getSettings");
		idleUntil(() -> answers.size() == 1);
		assertTrue(answers.get(0).startsWith("ok {\"type\":\"settings\""));
		assertEquals("http://localhost:" + server.getHttpPort() + "/japi", Preferences.getString(app, "url_860000000000077", ""));
	}
}
