/*
 * Tests SynobexService against a plain loopback ServerSocket and records in `heard` what a
 * registered SynobexBroadcastReceiver passes on. The first test follows one connection: the
 * greeting split over two writes, the Login broadcast, the welcome line that gives "connected", a
 * sent command, then "disconnected" after a normal close and again after a reset. The second test
 * feeds processData each server line form directly and checks which lines produce broadcasts and
 * in what form. await is also used by MainActivityTest.
 */
package synobex.apounce2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SynobexServiceTest {
	ServerSocket gameServer;
	ServiceController<SynobexService> service = Robolectric.buildService(SynobexService.class).create();
	SynobexBroadcastReceiver receiver = new SynobexBroadcastReceiver();
	// What the listeners heard, in order.
	List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Port 80 on loopback only, with a backlog of 50; the timeout makes accept fail after five
		// seconds rather than hang.
		gameServer = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
		gameServer.setSoTimeout(5000);
		// The data listener stores raw broadcast strings, so `heard` mixes "aPounce::" entries
		// with the connected and disconnected markers in arrival order.
		receiver.setOnDataReceivedListener(heard::add);
		receiver.setOnConnectedListener(() -> heard.add("connected"));
		receiver.setOnDisconnectedListener(() -> heard.add("disconnected"));
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(receiver.INTENT_BEHAVE));
	}

	@After
	public void tearDown() throws Exception {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		service.destroy();
		gameServer.close();
	}

	@Test
	public void talksWithTheServerAndConnectsAgainAfterItCloses() throws Exception {
		service.get().onStartCommand(new Intent(receiver.INTENT_START), 0, 0);
		Socket connection = gameServer.accept();
		connection.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		// One line in two pieces.
		connection.getOutputStream().write("Dragon".getBytes());
		// The pause makes the two writes likely to arrive separately, so the service must join
		// them into the one line "Dragonroar".
		Thread.sleep(100);
		connection.getOutputStream().write("roar\n".getBytes());
		// The completed greeting line gives the Login broadcast.
		await(() -> heard.contains("aPounce::Login"));
		// A line starting with "]w" counts as the welcome and gives the connected callback.
		connection.getOutputStream().write("]wWelcome\n".getBytes());
		await(() -> heard.contains("connected"));
		service.get().onStartCommand(new Intent(receiver.INTENT_SEND).putExtra("DataToSend", "wh Bob hi"), 0, 0);
		// The service writes "gomap {" first, then the queued command unchanged.
		assertEquals("gomap {", in.readLine());
		assertEquals("wh Bob hi", in.readLine());

		connection.close();
		await(() -> heard.contains("disconnected"));
		// Clearing the list means the next "disconnected" must come from the second connection.
		heard.clear();
		service.get().onStartCommand(new Intent(receiver.INTENT_START), 0, 0);
		Socket reset = gameServer.accept();
		// A zero linger time makes close send a reset instead of a normal end of stream, so this
		// checks that a reset also reports a disconnect.
		reset.setSoLinger(true, 0);
		reset.close();
		await(() -> heard.contains("disconnected"));
	}

	@Test
	public void eachServerLineFormGivesItsBroadcast() {
		service.get().processData("(<font color='whisper'>[ <name shortname='bob' src='whisper-from'>Bob</name> whispers, \"hi there\" to you. ]</font>");
		service.get().processData("(<font color='whisper'>[ You whisper \"hello\" to <name shortname='bob' forced src='whisper-to'>Bob</name>. ]</font>");
		service.get().processData("(<font color='error'>Sorry, there are no furres around right now with a name starting with Nobody!  -- Beekin the Help Dragon</font>");
		// Of this line and the next two, only "]%0Bob" gives a broadcast: an empty status and a
		// non-digit flag give none, like the unknown line.
		service.get().processData("]%0Bob");
		service.get().processData("]%");
		service.get().processData("]%xBob");
		service.get().processData("unknown line");
		// Broadcasts are delivered on the main looper, so it has to run idle before `heard` is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("aPounce::Whisper-from->Bob: hi there", "aPounce::Whisper-to->Bob: hello",
				"aPounce::No-whisper->Nobody", "aPounce::Status->0Bob"), heard);
	}

	// Runs the main looper until the condition holds, for five seconds at most.
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checking once more after the loop turns a timeout into a failed assertion.
		assertTrue(condition.getAsBoolean());
	}
}
