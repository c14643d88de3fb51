/*
 * Shows one conversation as a list of message rows read from a SQLite cursor. The constructors
 * that take a player first make sure a table named after that player exists, then run the query
 * and hand the cursor to the base adapter with changeCursor. getView reads the same cursor by
 * position, using column 1 for the message type and column 2 for the text. requery re-runs the
 * stored query and destroyAdapter closes the cursor, so the database and query must still be set
 * when requery is called.
 */
package synobex.apounce2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/* Cursor adapter that shows the messages of a conversation, stored in a per-player table. */
@SuppressLint("InflateParams")
public class ConversationAdapter extends CursorAdapter {
	/**
	 * The cursor getView reads. It is the same object passed to changeCursor, so the base
	 * adapter's row count matches it. setCursor changes only this field and leaves the base
	 * adapter's cursor as it was.
	 */
	Cursor cursor;
	Context context;
	SQLiteDatabase database;
	String player, query, recipient;
	int flags;
	
	// Data types.
	final int DT_MSGINC = 0; // Incoming message.
    final int DT_MSGOUT = 1; // Outgoing message.
    final int DT_STATUS = 2; // Status change (online, offline).
	
	/**
	 * Database and query stay null here until setDatabase and setQuery are called, and requery
	 * needs both.
	 */
	public ConversationAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		this.context = context;
		this.flags = flags;
		this.cursor = cursor;
	}
	
	/**
	 * Opens the one cursor from the query for getView and the base adapter. The query must read
	 * a table that exists, since this constructor is given no player to make one for.
	 */
	@SuppressWarnings("deprecation")
	public ConversationAdapter(Context context, SQLiteDatabase database, String query, int flags) {
		super(context, null, flags);

		this.context = context;
		this.database = database;
		this.query = query;
		this.flags = flags;
		
		// No player is given here, so there is no table to make: the query reads one that exists.
		this.cursor = this.database.rawQuery(this.query, null);
		this.changeCursor(this.cursor);
	}
	
	@SuppressWarnings("deprecation") 
	public ConversationAdapter(Context context, SQLiteDatabase database, String query, String player, int flags) {
		super(context, null, flags);

		this.context = context;
		this.database = database;
		this.player = player;
		this.query = query;
		this.flags = flags;
		
		// The table name is simplifyText(player), so player must not be null; "Ann Lee" is looked
		// up as "Ann_Lee". The table is created only when this lookup returns no row.
		Cursor cTableNames = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + simplifyText(this.player) + "'", null);
		
		if (cTableNames != null && cTableNames.getCount() == 0) {
			this.database.execSQL("CREATE TABLE IF NOT EXISTS " + simplifyText(this.player) + " (_id INTEGER PRIMARY KEY, MessageType NUMERIC, MessageData TEXT)");
		}
		
		cTableNames.close();
		
		// The query runs after the table is made, so a query on that table works even the first
		// time a player is seen.
		this.cursor = this.database.rawQuery(this.query, null);
		this.changeCursor(this.cursor);
	}
	
	@SuppressWarnings("deprecation")
	public ConversationAdapter(Context context, SQLiteDatabase database, String query, String player, String recipient, int flags) {
		super(context, null, flags);
		this.context = context;
		this.database = database;
		this.player = player;
		this.query = query;
		this.recipient = recipient;
		this.flags = flags;
		
		Cursor cTableNames = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + simplifyText(this.player) + "'", null);
		
		if (cTableNames != null && cTableNames.getCount() == 0) {
			this.database.execSQL("CREATE TABLE IF NOT EXISTS " + simplifyText(this.player) + " (_id INTEGER PRIMARY KEY, MessageType NUMERIC, MessageData TEXT)");
		}
		
		cTableNames.close();
		
		this.cursor = this.database.rawQuery(this.query, null);
		this.changeCursor(this.cursor);
	}

	/**
	 * Left empty, and newView returns null, because getView is overridden and the base class never
	 * calls either one.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) { }

	// Views are created and filled in getView(), below.
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) { 
		return null;
	}

	public String getPlayer() {
		return this.player;
	}
	
	@Override
	public View getView(int position, View vConvert, ViewGroup parent) {
		View view = vConvert;
		
		// A recycled row is reused as it is; only a missing row is inflated, with no parent.
		if (vConvert == null) {
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			view = inflater.inflate(R.layout.message, null);
		}
		
		TextView tvPlayer = (TextView)view.findViewById(R.id.tvPlayer);
		TextView tvMsg = (TextView)view.findViewById(R.id.tvMsg);
		
		RelativeLayout.LayoutParams lpPlayer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpMsg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Puts the message text under the name line.
		lpMsg.addRule(RelativeLayout.BELOW, R.id.tvPlayer);

		if (tvMsg != null && this.cursor != null) {
			if (this.cursor.moveToPosition(position)) {
				// Column 1 is MessageType. Only DT_MSGOUT (1) is right-aligned with the player's
				// name and 192 px of left padding. DT_MSGINC (0), DT_STATUS (2) and any other
				// value take the default branch: left-aligned, with the recipient's name and 192
				// px of right padding.
				switch (this.cursor.getInt(1)) {
				default:
					tvPlayer.setLayoutParams(lpPlayer);
					tvMsg.setLayoutParams(lpMsg);
					
					tvPlayer.setText(this.recipient);
					tvPlayer.setGravity(Gravity.LEFT);
					tvPlayer.setPadding(4, 4, 192, 4);
					
					tvMsg.setGravity(Gravity.LEFT);
					tvMsg.setPadding(4, 4, 192, 4);
					break;
					
				case DT_MSGOUT:
					tvPlayer.setLayoutParams(lpPlayer);
					tvMsg.setLayoutParams(lpMsg);
					
					tvPlayer.setText(this.player);
					tvPlayer.setGravity(Gravity.RIGHT);
					tvPlayer.setPadding(192, 4, 4, 4);
					
					tvMsg.setGravity(Gravity.RIGHT);
					tvMsg.setPadding(192, 4, 4, 4);
					break;
				}
				
				// Column 2 is MessageData, and both branches show it.
				tvMsg.setText(this.cursor.getString(2));
			}
        }

		return view;
	}
	
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}
	
	public void setPlayer(String player) {
		this.player = player;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	
	/**
	 * The base adapter still holds this same cursor, which is now closed.
	 */
	public void destroyAdapter() {
		this.cursor.close();
		this.cursor = null;
		this.context = null;
		this.flags = 0;
	}
	
	@SuppressWarnings("deprecation")
	public void requery() {
		// The old cursor is closed before a new one is opened from the stored query. changeCursor
		// gives the new cursor to the base adapter so the row count is right, and
		// notifyDataSetChanged redraws the list.
		this.cursor.close();
		this.cursor = this.database.rawQuery(this.query, null);
		
		this.changeCursor(this.cursor);
		this.notifyDataSetChanged();
	}
	
	// Replaces every character that is not an ASCII letter with an underscore, for use as a table name.
	public static String simplifyText(String sText) {
		StringBuilder sbText = new StringBuilder();
		
		// The range checks cover A–Z (65–90) and a–z (97–122), so digits and spaces become
		// underscores: "Kit-Kat 2" gives "Kit_Kat__". Because of this, "a1" and "a2" both map to
		// table "a_". An empty input gives an empty result.
		for (int iPos = 0; iPos < sText.length(); iPos++) {
			int iChar = sText.charAt(iPos);
			
			if ((iChar >= 65 && iChar <= 90) || (iChar >= 97 && iChar <= 122)) {
				sbText.append((char)iChar);
			} else {
				sbText.append("_");
			}
		}
		
		return sbText.toString();
	}
}
