/*
 * Drives MainActivity end to end against stubs.GameServer, with SynobexService run by hand. start
 * fills in the player's name and password, presses Connect and waits for the Connected toast.
 * await passes queued start intents to one service instance before each check. The tests cover a
 * whisper round trip with a second player on a raw socket, leaving the app while keeping the
 * stored history, and the Disconnected toast when the server closes.
 */
package synobex.apounce2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	GameServer gameServer;
	ActivityController<MainActivity> activity;
	ServiceController<SynobexService> service;

	@Before
	public void setUp() throws Exception {
		// A fresh server each test means no logged-in players carry over between tests.
		gameServer = new GameServer(80);
		gameServer.start();
	}

	@After
	public void tearDown() throws Exception {
		activity.destroy();
		service.destroy();
		gameServer.close();
	}

	@Test
	public void whispersWithAFriend() throws Exception {
		MainActivity alice = start("Alice");
		Socket bob = logIn("Bob");
		BufferedReader bobIn = new BufferedReader(new InputStreamReader(bob.getInputStream()));
		// Bob sends a raw server command, just as the app would through the service.
		bob.getOutputStream().write("wh Alice hi Alice\n".getBytes());
		ListView lvFriends = (ListView)alice.findViewById(R.id.lvFriends);
		ListView lvConversation = (ListView)alice.findViewById(R.id.lvConversation);
		// One conversation row means the whisper was broadcast, inserted and requeried.
		await(() -> lvConversation.getCount() == 1);

		View friend = lvFriends.getAdapter().getView(0, null, lvFriends);
		assertEquals("Bob", AdaptersTest.text(friend, R.id.tvFriend));
		assertEquals(R.drawable.online, status(friend));
		assertFalse(AdaptersTest.text(friend, R.id.tvLastOnline).isEmpty());
		// An incoming whisper sets the unread marker on the sender's row.
		assertNotNull(((ImageView)friend.findViewById(R.id.ivMsg)).getDrawable());
		assertEquals("Bob: hi Alice", AdaptersTest.text(lvConversation.getAdapter().getView(0, null, lvConversation), R.id.tvMsg));

		// Tapping the friend makes Bob the recipient and clears the marker, as the next assertion
		// checks.
		lvFriends.performItemClick(friend, 0, 0);
		assertNull(((ImageView)lvFriends.getAdapter().getView(0, null, lvFriends).findViewById(R.id.ivMsg)).getDrawable());
		((EditText)alice.findViewById(R.id.etMsg)).setText("hi Bob");
		alice.findViewById(R.id.btnSend).performClick();
		await(() -> lvConversation.getCount() == 2);
		// The outgoing row appears only after the server's Whisper-to echo, and its payload names
		// the recipient, hence "Bob: hi Bob".
		AdaptersTest.assertRow(lvConversation.getAdapter().getView(1, null, lvConversation), "Alice", "Bob: hi Bob", Gravity.RIGHT);
		// Lines such as Bob's welcome and status are skipped until the relayed whisper arrives;
		// the socket's read timeout bounds the wait.
		while (!bobIn.readLine().contains("Alice</name> whispers, \"hi Bob\" to you.")) { }

		bob.close();
		// Closing Bob's socket makes the server send an offline status for him.
		await(() -> status(lvFriends.getAdapter().getView(0, null, lvFriends)) == R.drawable.offline);
		// Sending again to the same recipient now gets the server's error line, which becomes the
		// not-online toast.
		alice.findViewById(R.id.btnSend).performClick();
		awaitToast("Bob is not online");
	}

	@Test
	public void leavingStopsTheServiceAndTheHistoryStays() throws Exception {
		start("Alice");
		logIn("Bob").getOutputStream().write("wh Alice hi Alice\n".getBytes());
		await(() -> activity.get().conversationAdapter.getCount() == 1);

		activity.destroy();
		// onDestroy must have called stopService.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		service.destroy();
		// The join lets the service's connection thread end, for up to five seconds, before the
		// check that it has.
		service.get().tServer.join(5000);
		assertFalse(service.get().tServer.isAlive());
		// destroyAdapter is expected to drop the adapter's cursor.
		assertNull(activity.get().conversationAdapter.cursor);

		// Clearing the field makes await build a new service for the second activity's start
		// intent.
		service = null;
		// The row from the first session is still in the database, so the new conversation list
		// starts with it.
		assertEquals(1, start("Alice").conversationAdapter.getCount());
	}

	@Test
	public void serverClosingIsShown() throws Exception {
		start("Alice");
		gameServer.close();
		awaitToast("Disconnected");
	}

	// Starts the app, types the player's name and a password, and taps Connect.
	MainActivity start(String player) throws Exception {
		// Resetting the toasts keeps an earlier "Connected" toast from satisfying the wait below.
		ShadowToast.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		((EditText)activity.get().findViewById(R.id.etPlayer)).setText(player);
		((EditText)activity.get().findViewById(R.id.etPassword)).setText("secret");
		activity.get().findViewById(R.id.btnConnect).performClick();
		// The Connected toast shows that the service got the server's welcome after sending the
		// login.
		awaitToast("Connected");
		return activity.get();
	}

	static int status(View friend) {
		// Reads back which drawable resource the status image was created from.
		return shadowOf(((ImageView)friend.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId();
	}

	// A second player, on a connection of its own.
	static Socket logIn(String player) throws Exception {
		Socket socket = new Socket("lightbringer.synobex.com", 80);
		// The read timeout makes a readLine fail after five seconds instead of hanging.
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("connect " + player + " secret\n").getBytes());
		return socket;
	}

	void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// Robolectric starts no service: each intent that the app started goes to the service, as Android would hand it on.
	void await(BooleanSupplier condition) throws Exception {
		SynobexServiceTest.await(() -> {
			// Each poll drains every queued start intent in order before testing the condition.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				if (service == null) {
					service = Robolectric.buildService(SynobexService.class).create();
				}
				service.get().onStartCommand(intent, 0, 0);
			}
			return condition.getAsBoolean();
		});
	}
}
