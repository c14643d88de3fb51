/*
 * Lists friends whose data sits in views prepared ahead of time. getView does not show those views
 * directly: it inflates or reuses a friend row and copies the status icon, name, last-online text
 * and message icon from the prepared view at the same position.
 */
package synobex.apounce2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/* Array adapter that copies the contents of prepared friend views into recycled list rows. */
public class FriendAdapter extends ArrayAdapter<View> {
	Context context;
	ArrayList<View> friends;
	int resource;
	
	public FriendAdapter(Context context, int resource, ArrayList<View> friends){
		super(context, resource, friends);
		
		this.context = context;
		this.resource = resource;
		this.friends = friends;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			view = inflater.inflate(R.layout.friend, null);
		}
		
		View vFriend = this.friends.get(position);
		
	    // In each pair, index 0 is the prepared source view and index 1 is the row that gets
	    // shown.
	    ImageView[] ivStatus = {(ImageView)vFriend.findViewById(R.id.ivStatus), 
	    						(ImageView)view.findViewById(R.id.ivStatus)};
        TextView[] tvFriend = {(TextView) vFriend.findViewById(R.id.tvFriend), 
	    						(TextView)view.findViewById(R.id.tvFriend)};
        TextView[] tvOnline = {(TextView) vFriend.findViewById(R.id.tvLastOnline), 
	    						(TextView)view.findViewById(R.id.tvLastOnline)};
        ImageView[] ivMsg = {(ImageView)vFriend.findViewById(R.id.ivMsg), 
	    						(ImageView)view.findViewById(R.id.ivMsg)};
        
        // Drawables are shared with the source view, not copied. Text is copied with toString,
        // which drops any styling spans.
        ivStatus[1].setImageDrawable(ivStatus[0].getDrawable());
        tvFriend[1].setText(tvFriend[0].getText().toString());
        tvOnline[1].setText(tvOnline[0].getText().toString());
        ivMsg[1].setImageDrawable(ivMsg[0].getDrawable());

		return view;
	}
}
