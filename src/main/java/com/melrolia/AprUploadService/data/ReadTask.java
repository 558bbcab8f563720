/*
 * Holds the state of one read task and binds it to an agent service through Android's
 * ServiceConnection and Messenger. When the connection comes up, the callback stores the agent's
 * Messenger, marks the task bound and sends message type 1 to the Messenger given at construction.
 * deliverMessage packs an optional Bundle and pipe descriptor into a Message for any Messenger.
 */
package com.melrolia.AprUploadService.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadTask {
    /**
     * Static, so one start time is shared by every ReadTask instance.
     */
    public static long TaskStartTime = 0;

    public int taskID = 0;
    public HashMap<String, Long> readFiles = new HashMap<String, Long>();
    public ArrayList<String> completeReadFiles = new ArrayList<String>();
    public String uploadFolder = null;
    
    public String agentPackageName = "";
    public String agentClassName = "";
    
    public Messenger Agent = null;
    /**
     * The service Messenger that is told, with message type 1, when the agent connects.
     */
    private Messenger mService= null;
    public boolean Bound = false;
    public int ReadingStatus = 0;
    public String currentReadFile=null;
    public long currentReadFileSize=0;
    private Context mContext = null;
    
    public ReadTask (Context context, Messenger service) {
    	mService = service;
    	mContext = context;
    }
    
    /**
     * Builds a Message with what = MsgType and both args 0, attaching the bundle and the pipe only
     * when they are non-null. A RemoteException is printed and swallowed, so callers get no
     * failure signal; a null messenger throws NullPointerException.
     */
    public void deliverMessage (Messenger messenger, int MsgType, Bundle data, ParcelFileDescriptor pipe) {
		Message msg = Message.obtain(null, MsgType, 0, 0);
		try {
			if (data != null) {
				msg.setData(data);
			}
			if (pipe != null) {
				msg.obj = pipe;
			}
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Both name fields default to empty strings, so set them before using this component.
     */
    public ComponentName getComponent () {
    	return new ComponentName(agentPackageName, agentClassName);
    }
    
    /**
     * Its callbacks keep Agent and Bound in step with the connection state.
     */
    public ServiceConnection Connection = new ServiceConnection() {
    	
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		Agent = new Messenger(service);
    		Bound = true;
    		// Runs after Agent is assigned, so whoever handles message 1 can already use Agent.
    		deliverMessage(mService, 1, null, null);
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		Agent = null;
    		Bound = false;
    	}
    };
	

}
