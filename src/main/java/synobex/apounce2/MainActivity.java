/*
 * Gives the user a friends list and a conversation list, sends every command to SynobexService as
 * a start intent, and reacts to the service's local broadcasts through SynobexBroadcastReceiver
 * callbacks. Connect builds the conversation adapter over the player's own table and starts the
 * service. When the service reports the Login prompt, the activity answers with the player's name
 * and password. Status and whisper broadcasts then update the prepared friend views in `friends`
 * and add rows to the player's table. `player` and `conversationAdapter` are set only by Connect,
 * so the whisper branches of onDataReceived depend on Connect having run first.
 */
package synobex.apounce2;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/* Launcher activity: joins the service, the broadcast receiver and both adapters. */
public class MainActivity extends Activity implements SynobexBroadcastReceiver.OnConnectedListener,
		SynobexBroadcastReceiver.OnDataReceivedListener, SynobexBroadcastReceiver.OnDisconnectedListener {
	SQLiteDatabase database;
	SynobexBroadcastReceiver receiver = new SynobexBroadcastReceiver();
	/**
	 * Holds inflated friend views rather than names; FriendAdapter draws its rows from them, and
	 * each view's tag is the friend's name, set in friendView.
	 */
	ArrayList<View> friends = new ArrayList<View>();
	FriendAdapter friendAdapter;
	ConversationAdapter conversationAdapter;
	/**
	 * player is set by Connect; recipient is set by tapping a friend and stays null until then.
	 */
	String player, recipient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The database keeps one table per player, named by ConversationAdapter.simplifyText, so
		// the history of a name survives restarts of the activity.
		database = openOrCreateDatabase("apounce.db", MODE_PRIVATE, null);

		friendAdapter = new FriendAdapter(this, R.layout.friend, friends);
		ListView lvFriends = (ListView)findViewById(R.id.lvFriends);
		lvFriends.setAdapter(friendAdapter);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View vFriend = friends.get(position);
				recipient = (String)vFriend.getTag();
				// The adapter exists only after Connect has been pressed, so a friend tapped
				// earlier is remembered only in `recipient`.
				if (conversationAdapter != null) {
					conversationAdapter.setRecipient(recipient);
				}
				((ImageView)vFriend.findViewById(R.id.ivMsg)).setImageDrawable(null);
				friendAdapter.notifyDataSetChanged();
			}
		});

		receiver.setOnConnectedListener(this);
		receiver.setOnDataReceivedListener(this);
		receiver.setOnDisconnectedListener(this);
		// Registration comes before Connect can start the service, so no broadcast from it is
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(receiver.INTENT_BEHAVE));

		findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player = text(R.id.etPlayer);
				// The player's name, simplified, becomes the table name inside the SQL text;
				// AdaptersTest shows "Blue-Fox2" turning into "Blue_Fox_" and the adapter making
				// that table when it is absent.
				String query = "SELECT _id, MessageType, MessageData FROM " + ConversationAdapter.simplifyText(player);
				conversationAdapter = new ConversationAdapter(MainActivity.this, database, query, player, recipient, 0);
				((ListView)findViewById(R.id.lvConversation)).setAdapter(conversationAdapter);
				// An INTENT_START intent makes the service open its connection to the game server.
				startService(new Intent(MainActivity.this, SynobexService.class).setAction(receiver.INTENT_START));
			}
		});

		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is stored here: the outgoing row is written only when the server echoes
				// the whisper back as a Whisper-to broadcast.
				send("wh " + recipient + " " + text(R.id.etMsg));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering first means the stopping service's disconnect broadcast no longer reaches
		// this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		stopService(new Intent(this, SynobexService.class));
		if (conversationAdapter != null) {
			conversationAdapter.destroyAdapter();
		}
		super.onDestroy();
	}

	@Override
	public void onConnected() {
		Toast.makeText(this, R.string.connected, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDisconnected() {
		Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
	}

	// sData is "aPounce::" + tag, then "->" + payload for every tag but Login.
	@Override
	public void onDataReceived(String sData) {
		// For "aPounce::Status->0Bob", the text after "::" is "Status->0Bob", and splitting with
		// limit 2 gives ["Status", "0Bob"], so a "->" inside message text stays in the payload; a
		// Login broadcast yields one element only.
		String[] tagPayload = sData.substring(sData.indexOf("::") + 2).split("->", 2);
		String tag = tagPayload[0];

		if (tag.equals("Login")) {
			// The Login prompt follows the server's greeting; the password is read from its field
			// at this moment rather than stored.
			send("connect " + player + " " + text(R.id.etPassword));
		} else if (tag.equals("Status")) {
			// The first payload character is the online flag and the rest is the name, so "1Bob"
			// marks Bob online; friendView adds a view the first time a name is seen.
			View vFriend = friendView(tagPayload[1].substring(1));
			((ImageView)vFriend.findViewById(R.id.ivStatus)).setImageResource(
					tagPayload[1].charAt(0) == '1' ? R.drawable.online : R.drawable.offline);
			((TextView)vFriend.findViewById(R.id.tvLastOnline)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
			friendAdapter.notifyDataSetChanged();
		} else if (tag.equals("Whisper-from") || tag.equals("Whisper-to")) {
			boolean incoming = tag.equals("Whisper-from");
			// The payload has the form "Name: text" in both directions, for example "Bob: hi
			// there", and is stored unchanged with the incoming or outgoing type.
			database.execSQL("INSERT INTO " + ConversationAdapter.simplifyText(player) + " (MessageType, MessageData) VALUES (?, ?)",
					new Object[] {incoming ? conversationAdapter.DT_MSGINC : conversationAdapter.DT_MSGOUT, tagPayload[1]});
			// Requerying reloads the cursor so the new row appears in the conversation list.
			conversationAdapter.requery();
			if (incoming) {
				// The sender is the text before the first ": ", so "Bob: hi there" gives "Bob".
				String sender = tagPayload[1].substring(0, tagPayload[1].indexOf(": "));
				((ImageView)friendView(sender).findViewById(R.id.ivMsg)).setImageResource(R.drawable.message);
				friendAdapter.notifyDataSetChanged();
			}
		} else if (tag.equals("No-whisper")) {
			Toast.makeText(this, getString(R.string.not_online, tagPayload[1]), Toast.LENGTH_SHORT).show();
		}
	}

	// The prepared view of a friend, inflated once and then updated.
	View friendView(String name) {
		// A linear search by tag; reusing the same view keeps its status, time and marker across
		// later updates.
		for (View vFriend : friends) {
			if (name.equals(vFriend.getTag())) {
				return vFriend;
			}
		}
		View vFriend = getLayoutInflater().inflate(R.layout.friend, null);
		vFriend.setTag(name);
		((TextView)vFriend.findViewById(R.id.tvFriend)).setText(name);
		friends.add(vFriend);
		return vFriend;
	}

	void send(String sData) {
		// The service writes the DataToSend extra to the server as one line.
		startService(new Intent(this, SynobexService.class).setAction(receiver.INTENT_SEND).putExtra("DataToSend", sData));
	}

	String text(int id) {
		return ((EditText)findViewById(id)).getText().toString();
	}
}
