/*
 * Stand-in for the game server, which can't be had here. It speaks the lines that SynobexService
 * reads: it greets each connection, logs players in (no password check: sign-in is not rebuilt),
 * tells who is online and relays whispers. Run alone: java stubs/GameServer.java (port 80 on
 * 127.0.0.1).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer extends Thread {
	final ServerSocket serverSocket;
	// The sockets of the players who are logged in, by name.
	final Map<String, Socket> players = new LinkedHashMap<>();

	public GameServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		new GameServer(80).run();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			// Closed.
		}
	}

	// Stops listening and ends every player's connection.
	public synchronized void close() throws IOException {
		serverSocket.close();
		for (Socket socket : players.values()) {
			socket.close();
		}
	}

	void serve(Socket socket) {
		String name = null;
		try (socket) {
			send(socket, "Dragonroar");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				String[] words = line.split(" ", 3);
				if (words[0].equals("connect") && words.length > 1 && name == null) {
					name = words[1];
					logIn(name, socket);
				} else if (words[0].equals("wh") && words.length == 3 && name != null) {
					whisper(name, socket, words[1], words[2]);
				}
			}
		} catch (IOException e) {
			// The connection ended.
		}
		if (name != null) {
			logOut(name);
		}
	}

	synchronized void logIn(String name, Socket socket) throws IOException {
		send(socket, "]wWelcome, " + name);
		for (Map.Entry<String, Socket> player : players.entrySet()) {
			send(socket, "]%1" + player.getKey());
			send(player.getValue(), "]%1" + name);
		}
		players.put(name, socket);
	}

	synchronized void logOut(String name) {
		players.remove(name);
		for (Socket socket : players.values()) {
			try {
				send(socket, "]%0" + name);
			} catch (IOException e) {
				// That player is leaving too.
			}
		}
	}

	synchronized void whisper(String sender, Socket socket, String recipient, String text) throws IOException {
		for (Map.Entry<String, Socket> player : players.entrySet()) {
			String name = player.getKey();
			if (name.equalsIgnoreCase(recipient)) {
				send(socket, "(<font color='whisper'>[ You whisper \"" + text + "\" to <name shortname='" + name.toLowerCase()
						+ "' forced src='whisper-to'>" + name + "</name>. ]</font>");
				send(player.getValue(), "(<font color='whisper'>[ <name shortname='" + sender.toLowerCase() + "' src='whisper-from'>"
						+ sender + "</name> whispers, \"" + text + "\" to you. ]</font>");
				return;
			}
		}
		send(socket, "(<font color='error'>Sorry, there are no furres around right now with a name starting with " + recipient
				+ "!  -- Beekin the Help Dragon</font>");
	}

	static void send(Socket socket, String line) throws IOException {
		socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
