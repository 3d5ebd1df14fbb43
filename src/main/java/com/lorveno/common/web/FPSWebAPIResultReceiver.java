package com.lorveno.common.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Result receiver handed to the web services with each request. Every result is passed on to the
 * receiver that was set; without one the result is dropped.
 */
public class FPSWebAPIResultReceiver extends ResultReceiver {

	private Receiver mReceiver = null;

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public FPSWebAPIResultReceiver(Handler handler) {
		// The handler sets the thread onReceiveResult runs on.
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Results that arrive before setReceiver, or while the receiver is null, are lost rather
		// than queued.
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
