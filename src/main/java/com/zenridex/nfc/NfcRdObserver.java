/*
 * Receives Observable notifications whose text has the form uid;type and passes the parsed uid and
 * integer type to the listener given at construction.
 */
package com.zenridex.nfc;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class NfcRdObserver implements Observer {
	private static final String TAG = "NfcRdObserver";
	private NfcRdlistener mNfcRdlistener = null;
	
	public NfcRdObserver(NfcRdlistener nfcRdlistener){
		mNfcRdlistener = nfcRdlistener;
	}

	@Override
	public void update(Observable observable, Object data) {
		String datas = data.toString();
		Log.e(TAG, "update: "+datas);
		// For example "04A1;2" gives uid "04A1" and type 2; text with no semicolon or a
		// non-numeric type throws here.
		String[] strs = datas.split(";");
		String uid = strs[0];
    	int type = Integer.parseInt(strs[1]);
    	mNfcRdlistener.onSwipe(uid, type);
		
	}

}
