/*
 * Checks both list adapters under Robolectric against a real SQLite database opened from a bare
 * activity. The conversation tests show that type 0 rows appear on the left under the recipient's
 * name and type 1 rows on the right under the player's name, and that building an adapter for a
 * new player makes an empty table. The friend test shows that a row copies the drawables and texts
 * of its prepared view. The helpers text and assertRow are shared with MainActivityTest.
 */
package synobex.apounce2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	SQLiteDatabase database = activity.openOrCreateDatabase("test.db", Activity.MODE_PRIVATE, null);

	@Test
	public void conversationDrawsIncomingLeftAndOutgoingRight() {
		database.execSQL("CREATE TABLE Alice (_id INTEGER PRIMARY KEY, MessageType NUMERIC, MessageData TEXT)");
		// Type 0 is drawn as incoming and type 1 as outgoing, as the row assertions below show.
		database.execSQL("INSERT INTO Alice (MessageType, MessageData) VALUES (0, 'Bob: hi'), (1, 'Bob: hello')");
		ConversationAdapter adapter = new ConversationAdapter(activity, database,
				"SELECT _id, MessageType, MessageData FROM Alice", "Alice", "Bob", 0);

		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, null);
		assertRow(row, "Bob", "Bob: hi", Gravity.LEFT);
		// Passing the first row back as convertView checks that a reused view is fully rebound to
		// the second message.
		assertRow(adapter.getView(1, row, null), "Alice", "Bob: hello", Gravity.RIGHT);
		// The constructor without player and recipient still counts every row of the query.
		assertEquals(2, new ConversationAdapter(activity, database, "SELECT _id, MessageType, MessageData FROM Alice", 0).getCount());
	}

	@Test
	public void conversationOfANewPlayerMakesItsTable() {
		ConversationAdapter adapter = new ConversationAdapter(activity, database,
				"SELECT _id, MessageType, MessageData FROM Blue_Fox_", "Blue-Fox2", "Bob", 0);
		assertEquals(0, adapter.getCount());

		database.execSQL("INSERT INTO Blue_Fox_ (MessageType, MessageData) VALUES (0, 'Bob: hi')");
		adapter.requery();
		assertRow(adapter.getView(0, null, null), "Bob", "Bob: hi", Gravity.LEFT);
	}

	@Test
	public void friendRowCopiesThePreparedView() {
		View prepared = activity.getLayoutInflater().inflate(R.layout.friend, null);
		((ImageView)prepared.findViewById(R.id.ivStatus)).setImageResource(R.drawable.online);
		((TextView)prepared.findViewById(R.id.tvFriend)).setText("Bob");
		((TextView)prepared.findViewById(R.id.tvLastOnline)).setText("12:00");
		((ImageView)prepared.findViewById(R.id.ivMsg)).setImageResource(R.drawable.message);
		ArrayList<View> friends = new ArrayList<View>();
		friends.add(prepared);

		View row = new FriendAdapter(activity, R.layout.friend, friends).getView(0, null, null);
		for (int id : new int[] {R.id.ivStatus, R.id.ivMsg}) {
			// assertSame requires the row to share the prepared view's Drawable objects rather
			// than load new ones.
			assertSame(((ImageView)prepared.findViewById(id)).getDrawable(), ((ImageView)row.findViewById(id)).getDrawable());
		}
		assertEquals("Bob", text(row, R.id.tvFriend));
		assertEquals("12:00", text(row, R.id.tvLastOnline));
	}

	static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	static void assertRow(View row, String name, String message, int gravity) {
		assertEquals(name, text(row, R.id.tvPlayer));
		assertEquals(message, text(row, R.id.tvMsg));
		// Masking keeps only the horizontal part of the gravity, so vertical flags cannot break
		// the comparison.
		assertEquals(gravity, ((TextView)row.findViewById(R.id.tvMsg)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}
}
