/*
 * Forwards integer codes from start intents to the upload service in another component, binding to
 * it on demand. onStart queues each code. If the binding already exists, it sends one code
 * straight away. If not, it binds, and onServiceConnected posts code 2 to this service's own
 * handler. That handler sends every queued code and then stops the service, and onDestroy drops
 * the binding.
 */
package com.melrolia.AprUploadService.receiver;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.melrolia.AprUploadService.common.Util;

import java.util.ArrayList;

public class MessageSender extends Service {
    private final String UPLOAD_SERVICE 				= 	"com.melrolia.AprUploadService.service.UploadService";
    private final String UPLOAD_SERVICE_PACKAGE 		= 	"com.melrolia.AprUploadService";
    private Messenger 	 mService 						=	 null;
    private boolean		 mServiceBound					= 	false;
    /**
     * Holds codes in arrival order. Codes that come in before the connection is made wait here
     * until the handler drains them.
     */
    private ArrayList<Integer> mMessageQue				= new ArrayList<Integer>();
    private String TAG									=   "com.melrolia.AprUploadService.receiver.MessageSender";

	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Intents with no Integer "message" extra are dropped before anything is queued or bound.
		if(intent == null || intent.getExtras() == null || intent.getExtras().get("message") == null) return;
		Integer message = (Integer) intent.getExtras().get("message");
		addMessage(message);
		// While bound, the code just queued is removed again and sent at once. Otherwise
		// bindService is called, and the send is deferred to the handler on code 2.
		if(mServiceBound)
			doSendMessage();
		else 
		{
			ComponentName comp = new ComponentName(UPLOAD_SERVICE_PACKAGE, UPLOAD_SERVICE);
		    Intent i = new Intent().setComponent(comp);
		    bindService(i, mConnection, Context.BIND_AUTO_CREATE);		
		}
	}

	private void doSendMessage()
	{
		Integer message =takeMessage();
		if(message != null)
			Util.deliverMessage(mService, message, null, null);
	}
	private void addMessage(Integer message)
	{
		mMessageQue.add(message);
	}
	
	/**
	 * Removes and returns the oldest code. It returns null when the queue is empty, and
	 * doSendMessage then sends nothing.
	 */
	private Integer takeMessage()
	{
		Integer message = null;
		if(mMessageQue.size() > 0)
		{
			message = mMessageQue.get(0);
			mMessageQue.remove(0);
		}
		return message;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mServiceBound)
		{
			unbindService(mConnection);
			mServiceBound = false;
		}	
	}

	class uploadHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				// upload service is bound and ready: send every message queued while binding
				case 2:
					while(mMessageQue.size() > 0)
						doSendMessage();
					stopSelf();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	   private ServiceConnection mConnection = new ServiceConnection() 
	    {
	        // Created with a no-argument Handler, so code 2 is handled on the thread that built
	        // this connection. mService is already set when the handler drains the queue.
	        private final Messenger mAgent = new Messenger(new uploadHandler());
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service) 
	        {
	            mService = new Messenger(service);
	            mServiceBound = true;
	            Util.deliverMessage(mAgent, 2, null, null);
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName className)
	        {
	            mService = null;
	            mServiceBound = false;
	        }
	    };
}
