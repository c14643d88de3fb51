/*
 * Receives the service's broadcasts and picks a listener from the integer BroadcastMessage extra.
 * Connected, data-received and disconnected messages each go to their own listener. Each listener
 * is optional and is skipped while unset, so nothing is delivered until the matching setter has
 * been called.
 */
package synobex.apounce2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the INTENT_BEHAVE broadcasts from SynobexService to whichever listeners are set. The BM_
 * values and action strings must match the service's own.
 */
public class SynobexBroadcastReceiver extends BroadcastReceiver {
	// Broadcast messages.
    final int BM_ERR_CREATESERVERSOCKET = 0;
    /**
     * BM_ERR_CREATESERVERSOCKET has no case in onReceive, so that broadcast reaches no listener.
     */
    final int BM_DATARECEIVED = 1;
    final int BM_CONNECTED = 2;
    final int BM_DISCONNECTED = 3;
        
    // Intent action strings.
    final String INTENT_BEHAVE = "synobex.apounce.behave";
    final String INTENT_START = "synobex.apounce.start";
    final String INTENT_SEND = "synobex.apounce.pouncesend";
	
	/**
	 * One listener of each kind. A later setter call replaces the earlier listener, and passing
	 * null turns that kind off.
	 */
	OnConnectedListener ocl;
	OnDataReceivedListener odrl;
	OnDisconnectedListener odl;
	
	public interface OnConnectedListener {
		public void onConnected();
	}

	public interface OnDataReceivedListener {
		public void onDataReceived(String sData);
	}
	
	public interface OnDisconnectedListener {
		public void onDisconnected();
	}
	
	// OnConnectedListener setter.
	public void setOnConnectedListener(OnConnectedListener ocl) {
		this.ocl = ocl;
	}
	
	// OnDataReceivedListener setter.
	public void setOnDataReceivedListener(OnDataReceivedListener odrl) {
		this.odrl = odrl;
	}
	
	// OnDisconnectedListener setter.
	public void setOnDisconnectedListener(OnDisconnectedListener odl) {
		this.odl = odl;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is checked here, so intents with any other action are ignored whatever filter
		// the receiver was registered with.
		if (this.INTENT_BEHAVE.equals(intent.getAction())) {
            // A missing extra gives -1, which matches no case, so nothing happens.
            int iMsg = intent.getIntExtra("BroadcastMessage", -1);
            
            switch (iMsg) {
            	case BM_DATARECEIVED:
            		// The data string is passed on unparsed; if the BroadcastData extra is absent,
            		// the listener gets null.
            		if (odrl != null && intent != null) {
            			// BroadcastData has the form "aPounce::<tag>->payload", built in
            			// SynobexService.processData.
            			odrl.onDataReceived(intent.getStringExtra("BroadcastData"));
            		}
            		break;
            		
            	case BM_CONNECTED:
            		if (ocl != null) {
            			ocl.onConnected();
            		}
            		break;
            		
            	case BM_DISCONNECTED:
            		if (odl != null) {
            			odl.onDisconnected();
            		}
            		break;
            }
        }
	}
}
