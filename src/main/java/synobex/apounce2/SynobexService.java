package synobex.apounce2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SynobexService extends Service {
	Context context;
	LocalBroadcastManager lbm;
	Socket sckServer;
	DataOutputStream dosServer;
	Thread tServer;
	// Writes the data the app hands in, in order, off the main thread.
	ExecutorService esSend = Executors.newSingleThreadExecutor();
	
	final String[] STATUS = {"offline", "online"}; 
	
	// Tags for the broadcast data.
    final String DR_LOGIN = "Login";
    final String DR_MSGINC = "Whisper-from";
    final String DR_MSGOUT = "Whisper-to";
    final String DR_MSGNOT = "No-whisper";
    final String DR_STATUS = "Status";

    // Data types.
    final int DT_MSGINC = 0; // Incoming message.
    final int DT_LOGIN = 1; // Login.
    final int DT_MSGOUT = 2; // Outgoing message.
    final int DT_MSGNOT = 3; // No such whisper.
    final int DT_STATUS = 4; // Status change (online, offline).
    
    // Intent action strings.
    final String INTENT_BEHAVE = "synobex.apounce.behave";
    final String INTENT_START = "synobex.apounce.start";
    final String INTENT_SEND = "synobex.apounce.pouncesend";
    
    // Game server host and ports.
    final String IP_GAMESERVER = "lightbringer.synobex.com";
    final int[] PORT_GAMESERVER = new int[] {6500, 5000, 2300, 80, 22, 21};
    
	// Broadcast messages.
    final int BM_ERR_CREATESERVERSOCKET = 0;
    final int BM_DATARECEIVED = 1;
    final int BM_CONNECTED = 2;
    final int BM_DISCONNECTED = 3;
    
    // Player statuses.
    final int STATUS_OFFLINE = 0;
    final int STATUS_ONLINE = 1;
	
	/**
	 * Runs on tServer. It connects, then reads up to 1024 bytes at a time and passes each
	 * newline-separated line to processData; a line still missing its newline waits for the next
	 * read. BM_DISCONNECTED is sent when the read loop ends or the connection fails.
	 */
	Runnable rServer = new Runnable() {
		@Override
		public void run() {
			try {
				InetAddress saGameServer = InetAddress.getByName(IP_GAMESERVER);
				
				// Index 3 of PORT_GAMESERVER is port 80.
				sckServer = new Socket(saGameServer, PORT_GAMESERVER[3]);
				
				DataInputStream disServer = new DataInputStream(sckServer.getInputStream());
				BufferedInputStream bisServer = new BufferedInputStream(disServer);
				dosServer = new DataOutputStream(sckServer.getOutputStream());
				String sRest = "";
				
				while (sckServer.isConnected()) {
					byte[] byteServer = new byte[1024];
					
					int iRead = bisServer.read(byteServer);
					
					// The server closed the connection.
					if (iRead == -1) {
						break;
					}
					
					// Bytes are decoded with the platform default charset.
					String sServer = sRest + new String(byteServer, 0, iRead);
					
					String[] sLines = sServer.split("\\n", -1);
					
					for (int s = 0; s < sLines.length - 1; s++) {
						processData(sLines[s]);
					}
					sRest = sLines[sLines.length - 1];
				}
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Intent intentDisconnect = new Intent();
			intentDisconnect.setAction(INTENT_BEHAVE);
			intentDisconnect.putExtra("BroadcastMessage", BM_DISCONNECTED);
			lbm.sendBroadcast(intentDisconnect);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate () {
		context = this;
		lbm = LocalBroadcastManager.getInstance(context);
		
		try {
			sckServer = new Socket();
			sckServer.setKeepAlive(true);
			sckServer.setReceiveBufferSize(1024);
			sckServer.setSendBufferSize(1024);
			
			tServer = new Thread(rServer);
		} catch (IOException e) {
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(INTENT_BEHAVE);
			intentBroadcast.putExtra("BroadcastMessage", BM_ERR_CREATESERVERSOCKET);
			
			lbm.sendBroadcast(intentBroadcast);
			
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		// Closing the socket makes a read blocked in rServer end, which stops that thread.
		if (!sckServer.isClosed()) {
			try {
				// A socket that never connected has nothing to shut down, only to close.
				if (sckServer.isConnected()) {
					sckServer.shutdownInput();
					sckServer.shutdownOutput();
				}
				sckServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		esSend.shutdown();
	}
	
	@Override
	public void onStart (Intent intent, int startId) {
		handleCommand(intent);
	}

	/**
	 * Overridden without calling super, so onStart is not reached from here and each start request
	 * is handled once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
	}
	
	public void handleCommand(Intent intent) {
		if (intent != null) {
    		String sAction = intent.getAction();
    		final String sExtra = intent.getStringExtra("DataToSend");
    		
    		if (sAction.contentEquals(INTENT_SEND) && sExtra != null) {
    			// The new line character is important! The socket is written off the main thread.
    			esSend.execute(new Runnable() {
    				@Override
    				public void run() {
    					sendData(sExtra + '\n');
    				}
    			});
    		}
    		
    		// tServer exists only if the socket setup in onCreate succeeded. A thread that is
    		// still running is not started again.
    		if (tServer != null && sAction.contentEquals(INTENT_START)) {
    			if (!tServer.isAlive()) {
    				tServer = new Thread(rServer);
    				tServer.start();
    			}
    		} 
    	}
	}
	
	// Process received data and broadcast predefined broadcasts.
	public void processData(String sDataChunk) { 
		boolean bBroadcast = false;
		if (sDataChunk != null) {
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(INTENT_BEHAVE);
			
			// Each branch turns one server line into an INTENT_BEHAVE broadcast. Data is
			// "aPounce::" + tag + "->" + payload, e.g. "aPounce::Whisper-from->Sender: text". A
			// line matching no branch sends nothing.
			if (sDataChunk.contentEquals("Dragonroar")){
				intentBroadcast.putExtra("BroadcastMessage", BM_DATARECEIVED);
				intentBroadcast.putExtra("BroadcastData", "aPounce::" + DR_LOGIN);
				
				bBroadcast = true;
				
			} else if (sDataChunk.startsWith("(<font color='whisper'>[ <name shortname='")) {
				// Incoming whisper.
				String sSender = sDataChunk.substring(sDataChunk.indexOf("' src='whisper-from'>", 41) + 21, 
						sDataChunk.indexOf("</name>", 41 + 22));
				
				// The sender lies between the 21-character marker "' src='whisper-from'>" and the
				// next "</name>". Both searches start inside the 42-character prefix. The message
				// is the text between the first and last double quote.
				String textMessage = sDataChunk.substring(sDataChunk.indexOf('\"') + 1, sDataChunk.lastIndexOf('\"'));
				
				intentBroadcast.putExtra("BroadcastMessage", BM_DATARECEIVED);
				intentBroadcast.putExtra("BroadcastData", "aPounce::" + DR_MSGINC + "->" + sSender + ": " + textMessage);
				
				bBroadcast = true;
				
			} else if (sDataChunk.startsWith("(<font color='whisper'>[ You whisper ")) {
				// Outgoing whisper.
				String sRecipient = sDataChunk.substring(sDataChunk.lastIndexOf("' forced src='whisper-to'>") + 26, 
						sDataChunk.lastIndexOf("</name>"));
				// The recipient runs from after the 26-character marker "' forced
				// src='whisper-to'>" to the last "</name>". The message runs from the first quote
				// to the quote before " to <name shortname='".
				String textMessage = sDataChunk.substring(sDataChunk.indexOf('\"') + 1, sDataChunk.lastIndexOf("\" to <name shortname='"));
				
				intentBroadcast.putExtra("BroadcastMessage", BM_DATARECEIVED);
				intentBroadcast.putExtra("BroadcastData", "aPounce::" + DR_MSGOUT + "->" + sRecipient + ": " + textMessage);
				
				bBroadcast = true;
				
			} else if (sDataChunk.startsWith("(<font color='error'>Sorry, there are no furres around right now with a name starting with ") && sDataChunk.endsWith("!  -- Beekin the Help Dragon</font>")) {
				// 91 is the length of the fixed prefix, so the name starts right after it and ends
				// at the "!" that opens the suffix.
				String sRecipient = sDataChunk.substring(91, sDataChunk.lastIndexOf("!"));
				
				intentBroadcast.putExtra("BroadcastMessage", BM_DATARECEIVED);
				intentBroadcast.putExtra("BroadcastData", "aPounce::" + DR_MSGNOT + "->" + sRecipient);
				
				bBroadcast = true;
				
			} else if (sDataChunk.startsWith("]%") && sDataChunk.length() > 2 && Character.isDigit(sDataChunk.charAt(2))) {
				// The layout is "]%", one status digit, then the name. "]%1Name" gives status 1
				// and "aPounce::Status->1Name". A line with no digit at index 2 sends nothing.
				String sPlayer = sDataChunk.substring(3);
				int iStatus = Integer.valueOf(sDataChunk.substring(2, 3));
				
				intentBroadcast.putExtra("BroadcastMessage", BM_DATARECEIVED);
				intentBroadcast.putExtra("BroadcastData", "aPounce::" + DR_STATUS + "->" + String.valueOf(iStatus) + sPlayer);
				
				bBroadcast = true;
				
			} else if (sDataChunk.startsWith("]w")) {	
				intentBroadcast.putExtra("BroadcastMessage", BM_CONNECTED);
				
				bBroadcast = true;
				
				// Connected...
				sendData("gomap {\n");
			}
			
			if (bBroadcast) {
				lbm.sendBroadcast(intentBroadcast);
			}
		}
	}
	
	// Method to send data from the service through the server socket.
	public void sendData(String sDataToSend) {
		// Writes only when the stream exists and the socket is connected. Nothing is queued, so
		// data sent earlier is dropped, and a failed write is only printed. The bytes use the
		// platform default charset.
		if (dosServer != null) {
			if (sckServer != null) {
				if (sDataToSend != null) {
					if (sckServer.isConnected()) {
						try {
							dosServer.write(sDataToSend.getBytes());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
