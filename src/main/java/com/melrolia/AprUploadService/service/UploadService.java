/*
 * Receives upload requests from agent apps over a Messenger, reads each requested file from its
 * agent through a pipe into app-private storage, then turns the stored zips into upload files.
 * Every step is a message on one handler: 100 queues a ReadTask, 103 starts the head task by
 * binding its agent, 1 hands the agent a pipe for its next file or finishes the task, 101 starts a
 * thread that copies from that pipe, 102 unbinds and moves to the next task, and 109 processes
 * stored zips once the queue is empty. The static queue, received-name set and abandon and reading
 * flags are shared by the handler and the worker threads. A task still running more than ten
 * minutes after it started is abandoned, with all stored files, when a new request arrives.
 */
package com.melrolia.AprUploadService.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.melrolia.AprUploadService.common.CommonFunction;
import com.melrolia.AprUploadService.common.Util;
import com.melrolia.AprUploadService.data.ReadTask;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.helper.DUTInfoGenerator;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UploadService extends Service{
	/**
	 * Tasks waiting to run, oldest first; the running task is taken from index 0 and
	 * UnbindCurrentAgent removes it when done. Static, so onDestroy clears it for later instances.
	 */
	private static final ArrayList<ReadTask> mReadingTask = new ArrayList<ReadTask>();
	/**
	 * Names of files already queued by any request; a name seen again is left out of the new task.
	 * Cleared on abandon, on destroy, and when the queue empties holding more than 1024 names.
	 */
	private static HashSet<String> mReceiveFiles =  new HashSet<String>();
	private static int UPLOAD_BUFFERED_SIZE = 100000000;// Size : 100M
	/**
	 * Set by a timed-out request so running copies in streamCopy stop at their next chunk; cleared
	 * when the next copy starts.
	 */
	private static boolean isAbandon = false;
	/**
	 * True while a task chain runs; a request finding it false posts 103 to start reading, one
	 * finding it true leaves its task queued for the 102 step to reach.
	 */
	private static boolean isReading = false;

	/**
	 * Its handler receives both agents' messages and the ones this service posts to itself, so all
	 * message cases run in turn on one thread.
	 */
	private final Messenger mService = new Messenger(new serviceHandler());
	private String TAG = UploadService.class.getName();
	/**
	 * Pipe pairs keyed by the file being read: index 1 is the write end passed to the agent, index
	 * 0 the read end copied by ReadFileDescriptor, which closes both and removes the entry.
	 */
	private HashMap<String, ParcelFileDescriptor[]> pipesHM = new HashMap<String, ParcelFileDescriptor[]>();

	private String UPLOAD_AGENT_PACKAGE = "uploadAgentPackage";
	private String UPLOAD_AGENT = "uploadAgent";
	private String UPLOAD_IS_FORCE_UPLOAD_TYPE = "uploadType";
	private String UPLOAD_IS_RESEND_TYPE = "resendType";

	private String COMPLETE_READ_FILES = "completeReadFiles";

    /**
     * The running task, or null; ReadingStatus 2 marks it finished so message 103 may replace it.
     */
    private ReadTask mTask = null;

    // Lock shared by the upload file generators
    private final String KeyStone = "keystone";
    //------------------------------------------
    //  Message handler
    //------------------------------------------
	class serviceHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
	    	switch (msg.what) {
				case 1:
					// Message 1 asks for the current task's next file; it is ignored when the
					// queue is empty, no task runs, or its agent isn't bound.
					if (mReadingTask.size() > 0 && mTask != null && mTask.Bound) {
						synchronized(mTask){
		    				onAgentStartWriteData();
						}
		            	
					}
					break;
				case 101:
					
					// Message 101 starts copying the current file from its pipe, under the same
					// guard as message 1.
					if(mReadingTask.size() > 0 && mTask != null && mTask.Bound){
						synchronized(mTask){
							onServiceStartReadData();
						}
					}

					break;
		    	// Message 199 tells bound agents to stop and drops every queued task.
		    	case 199:
		    		onServiceOff();
		    		break;
		    	case 100:
					if( mTask != null ){ // Abandon the current task if it has been running too long
						long nNow = new Date().getTime();
						// Example: a task started 660000 ms ago exceeds the 600000 ms limit, so
						// every queued task and stored file is dropped before the new request is
						// queued.
						if(nNow - ReadTask.TaskStartTime > 600000L) 
						{
							isAbandon = true;
							AbandonTask();
							// AbandonTask cleared the queue but left mTask, so it is marked
							// finished and dropped here.
							mTask.ReadingStatus = 2;
							mTask = null;
						}
						else
						{
							isAbandon = false;
						}
					} 
					else
					{
						// With no task running no chain is active, so the flag is reset and the
						// 103 below starts the new request.
						isAbandon = false;
						isReading = false;
					}
	            	Bundle data = msg.getData();
	            	ExploreUploadBundle(data);
		            if(!isReading)
		            {
			            isReading = true;
		        		Util.deliverMessage(mService, 103, null, null);
		            }
						
					break;
		    	case 102:
		    		UnbindCurrentAgent();
		    		break;
		    	case 103:
		    		// Starts the head task only when nothing runs or the current one is finished;
		    		// its start time feeds the timeout check in message 100.
		    		if(mReadingTask.size() > 0)
		    		{
			    		if(mTask == null || mTask.ReadingStatus == 2 )
			    		{
			    			mTask = mReadingTask.get(0);
			    			mTask.ReadingStatus = 1;
			    			ReadTask.TaskStartTime = (new Date()).getTime();
			    			synchronized(mTask)
			    			{
				    			onPreparedToRead();
			    			}
			    		}
		    		}
		    		
		    		break;
		    	// Message 109 arrives once the queue has emptied, from UnbindCurrentAgent.
		    	case 109:
		    		onStartToGeneratorFile();
		    		break;
		        default:
					super.handleMessage(msg);
	    	}
		}
	}
	/**
	 * A bound agent is asked for data at once; otherwise binding to the task's component is
	 * requested with the task's Connection, and no reading starts here.
	 */
	private void onPreparedToRead()
	{
		if(mTask.Bound)
			onAgentStartWriteData();
		else
		{
			Intent intent = new Intent().setComponent(mTask.getComponent());
			bindService(intent, mTask.Connection, Context.BIND_AUTO_CREATE); 
		}
	}

	private void onServiceStartReadData()
	{
		// Runs only if message 1 made a pipe for the current file; the copy gets its own thread so
		// the handler stays free for the messages it posts.
		if(pipesHM.get(mTask.currentReadFile) != null)
		{
			// An abandon stops the copies running when it happens, not the new task's copies.
			isAbandon = false;
			UploadService.ReadFileDescriptor rFD = new UploadService.ReadFileDescriptor();
			rFD.FileName = mTask.currentReadFile;
			rFD.FileSize = mTask.currentReadFileSize;

			Thread th = new Thread(rFD);
			th.setName("RFT:"+ th.getName());
			th.start();
		}
	}

    @SuppressLint("NewApi")
	private void onAgentStartWriteData()
    {
        try {
        	// Takes the next file off the task; null means the task has no files left.
        	Bundle data = GenerateCurrentUploadFile();
        	if(data != null)
        	{
	        	if(mTask != null) 
	        	{
	        		synchronized(pipesHM)
	        		{
		        		// createPipe gives the read end at index 0 and the write end at index 1;
		        		// the pair is stored before the agent hears of it so message 101 can find
		        		// it.
		        		pipesHM.put(mTask.currentReadFile, ParcelFileDescriptor.createPipe());
	        		}
					if(pipesHM.get(mTask.currentReadFile) != null)
					{
        				// Message 1 to the agent carries the file name and the write end the agent
        				// fills.
        				Util.deliverMessage(mTask.Agent, 1, data, pipesHM.get(mTask.currentReadFile)[1]);
					}
	        	}
        	}
        	else
        	{
        		onCompleteRead();
        	}
		} catch (IOException e) {
			// A failed pipe ends the task: status 2 lets the next 103 replace it, and the cleared
			// flag lets the next request post 103.
			isReading = false;
			if(mTask != null)
			{
				mTask.ReadingStatus = 2;
			}
		}
    }

	/**
	 * Sends the agent message 3 with the names copied in this task, only when there is at least
	 * one, then posts 102 to unbind and move on even when none were.
	 */
	private void onCompleteRead()
	{
		Bundle data = new Bundle();
		if(mTask != null)
		{
			int nSize = mTask.completeReadFiles.size();
			if(nSize > 0)
			{
				CharSequence[] sUploadFilePath = new CharSequence[nSize];

				Iterator<String> it = mTask.completeReadFiles.iterator();

				int i = 0;
				while(it.hasNext())
				{
	                sUploadFilePath[i] = it.next();
	                i++;
	            }
	            data.putCharSequenceArray(COMPLETE_READ_FILES, sUploadFilePath);
	            Util.deliverMessage(mTask.Agent, 3, data, null);
	        }
		}
		Util.deliverMessage(mService, 102, null, null);
	}

	private void onStartToGeneratorFile()
	{
		Thread th = new Thread(new UploadFileGenerator());
		th.setName("GFT:"+ th.getName());
		th.start();
	}

	/**
	 * Copies FileSize bytes from the pipe's read end into an app-private file of the same name;
	 * MODE_PRIVATE replaces any earlier file of that name.
	 */
	class ReadFileDescriptor implements Runnable
	{
		public String FileName;
		public long FileSize;

    	@Override
    	public void run()
    	{
    		UploadLogDBHelper dbHelper = new UploadLogDBHelper(getApplicationContext());
			FileInputStream is = null;
			FileOutputStream os = null;
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			if(pipesHM.get(FileName) != null){
				try
				{
					is = new FileInputStream(pipesHM.get(FileName)[0].getFileDescriptor());
					os = cw.openFileOutput(FileName, Context.MODE_PRIVATE);

					streamCopy(is, os, FileSize);
				}
				catch(Exception ex)
				{
					Log.i(TAG, "ReadFileDescriptor: Copy fail: " + ex.toString() + " if mTask: " + (mTask==null));
					// A failed copy ends the task through message 102.
					Util.deliverMessage(mService, 102, null, null);
				}
				finally
				{
					// The name is recorded after success and failure alike, so message 3 lists
					// every file tried in this task.
					if(mTask != null && !mTask.completeReadFiles.contains(FileName)){	
						mTask.completeReadFiles.add(FileName);
					}

					try
					{
						if(is != null){
							is.close();
						}
						
						if(os != null){
							os.flush();
							os.close();
						}

						// Closes this service's copies of both ends, the write end included,
						// before the entry is dropped.
						ParcelFileDescriptor[] pipes = pipesHM.get(FileName);
						if( pipes != null){
							pipes[0].close();
							pipes[1].close();
						}
						
						synchronized(pipesHM)
						{
							pipesHM.remove(FileName);
						}
					}
					catch(IOException ex)
					{
						Log.i(TAG, "ReadFileDescriptor:Close BufferedReader fail"+ ex.getMessage());
						Util.deliverMessage(mService, 102, null, null);
					}

					// The handler asks for the agent's next file or completes the task (message 1),
					// so the task, the queue and the pipes change on its thread alone. After a
					// failure the 102 posted above runs first, and this message finds no task.
					Util.deliverMessage(mService, 1, null, null);
				}
				
			}
		}
	}

	/**
	 * Stops once avFileLen bytes are counted, or as soon as a timeout sets isAbandon, checked
	 * every 256-byte chunk. A pipe that ends before avFileLen bytes fails the copy.
	 */
	private void streamCopy(InputStream in, OutputStream out, Long avFileLen) throws IOException {
		// Example: 600 bytes arriving as reads of 256, 256 and 88 end the loop with len 600; a
		// zero avFileLen copies nothing and never reads the pipe.
		byte[] buf = new byte[256];
		int count;

		int len = 0;

		while (len < avFileLen && !isAbandon) {
			count = in.read(buf);
			if (count == -1)
				throw new EOFException("pipe ended after " + len + " of " + avFileLen + " bytes");
			len += count;
			out.write(buf, 0, count);
		}
	}
    //------------------------------------------
    //    Basic override function
    //------------------------------------------
    @Override 
    public IBinder onBind(Intent intent) 
    { 
        // Clients reach the service only through the handler's Messenger.
        return mService.getBinder(); 
    }  
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Marks the running task finished, unbinds each bound agent and closes each open pipe; the
		// static queue and received-name set are emptied too.
		isReading = false;
		if(mTask != null) {
			mTask.ReadingStatus = 2;
			mTask = null;
		}

		for(ReadTask task : mReadingTask)
		{
			if(task.Bound)
			{
				unbindService(task.Connection);
				task.Bound = false;
			}
		}
		mReadingTask.clear();
		
    	synchronized(pipesHM)
    	{
			if(pipesHM.size() > 0)
			{
				Iterator<String> it = pipesHM.keySet().iterator();
	            while(it.hasNext())
	            {	
	            	String key= it.next();
	        		ParcelFileDescriptor[] pipes = pipesHM.get(key);
	        		if(pipes != null){
		        		try{
		        			pipes[0].close();
		        			pipes[1].close();
		        		}
		        		catch(IOException ex)
		        		{
		        			Log.i(TAG, ex.toString());
		        		}
	        		}
	            }
	            pipesHM.clear();
	        }
    	}
    	mReceiveFiles.clear();
	}

    //------------------------------------------
    //  Upload function
    //------------------------------------------
	private void ExploreUploadBundle(Bundle data)
	{
		// Both flag arrays are optional; when present, they and uploadSizes need an entry for each
		// name in uploadFileNames, since all are indexed in step with it.
		boolean[] isForceUploadFiles = null;
		if(data.containsKey(UPLOAD_IS_FORCE_UPLOAD_TYPE)){
			isForceUploadFiles = data.getBooleanArray(UPLOAD_IS_FORCE_UPLOAD_TYPE);
		}
    		
		boolean[] resendFiles = null;
		if(data.containsKey(UPLOAD_IS_RESEND_TYPE)){
			resendFiles = data.getBooleanArray(UPLOAD_IS_RESEND_TYPE);
		}		
		// One ReadTask per request, holding only names not seen before.
		ReadTask task = new ReadTask(getApplicationContext(), mService);

		task.uploadFolder = data.getString("uploadFolder");
		task.agentPackageName = data.getString(UPLOAD_AGENT_PACKAGE);	
		task.agentClassName = data.getString(UPLOAD_AGENT);
		CharSequence[] oriFiles = data.getCharSequenceArray("uploadFileNames");
		long[] uploadSizes = data.getLongArray("uploadSizes");
		
		// for ForceUpload or Resend Query.
		Context context =getApplicationContext();
		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
		DUTInfoGenerator dut = new DUTInfoGenerator();
		final String deviceName = dut.getDeviceModel(context);
		final String deviceImei = DUTInfoGenerator.getDeviceId(context);
		
		// Defaults are not forced and resend. Each name is logged with its upload name in the
		// database, and a failed insert is only logged and keeps the file in the task.
		for(int i = 0; i < oriFiles.length; i++){
			boolean isForceUpload = false;
			boolean isResend = true;
			if(isForceUploadFiles != null){
				isForceUpload = isForceUploadFiles[i];
			}
			
			if(resendFiles != null){
				isResend = resendFiles[i];
			}
			
			try{
				String newFileName = getUploadFileName(deviceName, deviceImei, (String)oriFiles[i]);
            	dbHelper.insertFileInfo((String)oriFiles[i], newFileName, isForceUpload, isResend);
			}catch (Exception ex){
				Log.i(TAG + "ExploreUploadBundle", "dbHelper.insertFileInfo("+oriFiles[i]+") Msg: "+ ex.toString());
			}
			// for ForceUpload or Resend End
			
			if(!mReceiveFiles.contains(oriFiles[i])){
				task.readFiles.put((String)oriFiles[i], uploadSizes[i]);
				mReceiveFiles.add((String)oriFiles[i]);
			}
		}
		
		if(dbHelper != null){
			dbHelper.close();
		}
		
		if(task.readFiles.size() > 0){
			// taskID is the position the task takes in the queue, counting from 1.
			task.taskID = mReadingTask.size() + 1;
			mReadingTask.add(task);			
		}
	}

	/**
	 * Builds model_sip_imei_ts.zip. Example: "ab_123.zip" gives model_ab_imei_123.zip; "a_b_c.zip"
	 * splits into three parts, so sip stays NAN and ts is "b". A name not ending in .zip gives an
	 * empty string.
	 */
	private String getUploadFileName(String projectModel, String imei, String oldFileName){
		String newFileName = "";
		if(oldFileName.endsWith(".zip")){
			String sip = "NAN";
			String ts = "";
			// replace drops every ".zip" in the name, not only the final one.
			String [] set = oldFileName.replace(".zip", "").split("_");
			if(set.length == 2)
				sip = set[0];

			// A name with no underscore has no sip, and all of it stands for the time stamp.
			ts = set.length > 1 ? set[1] : set[0];
			newFileName = projectModel + "_" + sip + "_" + imei + "_" + ts +".zip";
		}

		return newFileName;
	}

	/**
	 * Removes one name from the current task's readFiles, in that map's iteration order, and makes
	 * it currentReadFile; returns null when the queue is empty or the task has no names left.
	 */
	private Bundle GenerateCurrentUploadFile()
	{
		Bundle data = null;
		if(mReadingTask.size() > 0){
			Iterator<String> itLocal = mTask.readFiles.keySet().iterator();
			if(itLocal.hasNext())
			{
				data = new Bundle();
				String currentUploadFile = itLocal.next();
				long currentUploadFileSize = mTask.readFiles.get(currentUploadFile);
				
				mTask.readFiles.remove(currentUploadFile);
				mTask.currentReadFile = currentUploadFile;
				mTask.currentReadFileSize = currentUploadFileSize;
				data.putCharSequence("currentUploadFile", mTask.currentReadFile);
			}
		}
		return data;	
	}

	/**
	 * Ends the current task: unbinds its agent, removes the queue head, then posts 103 for the
	 * next task or, with the queue empty, clears the reading flag and posts 109 to process stored
	 * zips.
	 */
	private void UnbindCurrentAgent()
	{
		if(mTask != null)
		{
            if( mTask.Bound)
			{
				try{
					unbindService(mTask.Connection);
				}
				catch(Exception ex)
				{
					Log.i(TAG, "UnbindCurrentAgent: unbindService(mTask.Connection) faile"+ ex.toString());
				}
				
				mTask.Bound = false;	
			}

			mTask.ReadingStatus = 2;
			mTask = null;
		}

		if(mReadingTask.size() > 0)
			mReadingTask.remove(0);

		if(mReadingTask.size() > 0)
		{
			Util.deliverMessage(mService, 103,null, null);
		}
	    else{
	    	isReading = false;			
			
			// keep the set of received file names from growing without bound
			if(mReceiveFiles.size() > 1024){
				mReceiveFiles.clear();
			}
			
	    	Util.deliverMessage(mService, 109,null, null);
	    }
	}

    //------------------------------------------
    //  Cancel function
    //------------------------------------------
	private void onServiceOff()
	{
		// Each bound agent gets message 99 before it is unbound; tasks whose agents were never
		// bound are dropped without a message.
		for(ReadTask task : mReadingTask)
		{
			if(task.Bound)
			{
				Util.deliverMessage(task.Agent, 99,null, null);
				unbindService(task.Connection);
				task.Bound = false;	
			}
		}
		mReadingTask.clear();

		if(mTask != null) {
			mTask.ReadingStatus = 2;
			mTask = null;
		}
	}

	private void AbandonTask()
	{
		// Agents are told to stop and unbound.
		for(ReadTask task : mReadingTask)
		{
			if(task.Bound)
			{
				Util.deliverMessage(task.Agent, 99,null, null);
				unbindService(task.Connection);
				task.ReadingStatus = 2;
				task.Bound = false;	
			}
		}
		
		// Every plain file in the file folder is deleted along with its database record, partly
		// copied ones included; subfolders are left.
		Context context = getApplicationContext();
		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
		File fileFolder = Util.getFileFolder(context);
        File[]files = fileFolder.listFiles();
        
		for ( File file : files )
        {
            if ( file.isDirectory() ) continue;
            else{
            	file.delete();
    			try
    			{
    				dbHelper.deleteOriFile(file.getName());
    			}
    			catch(Exception ex)
    			{
    				Log.i(TAG, "AbandonTask dbHelper.deleteOriFile("+file.getName()+"): "+ex.toString());
    			}
            }            	
        }
		
		if(dbHelper != null){
			dbHelper.close();
		}
		// Forgetting the names lets a later request queue the same files again.
		mReceiveFiles.clear();
		mReadingTask.clear();
		isReading = false;
	}

    //------------------------------------------
    //  runnable class
    //------------------------------------------
	class UploadFileGenerator implements Runnable
	{
    	@Override
    	public void run()
    	{
    		HashMap<String,File> listFile = new HashMap<String,File>();

    		synchronized(KeyStone)
    		{
	    		Context context = getApplicationContext();
	    		SharedPrefHelper sph = new SharedPrefHelper();
	    		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
	    		// The mode is read once and holds for the whole pass.
	    		boolean isUploadCTA = sph.isCTAMode(context);
	    		DUTInfoGenerator dut = new DUTInfoGenerator();
	    		final String deviceModel = dut.getDeviceModel(context);
	    		final String deviceImei = DUTInfoGenerator.getDeviceId(context);
	    		Util util = new Util();

	    		File fileFolder =  Util.getFileFolder(context);
	    		File uploadFileFolder = Util.getUploadFolder(context);
	            // Only existing non-directory .zip files are collected, keyed by name.
	            File[]files = fileFolder.listFiles();
	            
	            for ( File file : files )
	            {
	                if ( file.getName().endsWith(".zip")){
		                	if(!file.isDirectory() && file.exists()){
		                		listFile.put(file.getName(), file);
		                	}
	                	}
	            }

	           for(String name : listFile.keySet())
	           {
	            	File file = listFile.get(name);
	            	
	            	// Checked again before use, as the file may be gone by now.
	            	if(file.exists()){
		            	// Normal mode stamps each zip with a fresh device-info text file, then
		            	// moves it into the upload folder under its upload name; CTA mode deletes
		            	// it and its database record instead.
		            	if(!isUploadCTA){
		            		CommonFunction.updateUpTime(context, false, "UploadService", true);
		            		DUTInfoGenerator.DUTInfo info = dut.generateDUTInfo(context);
		            		File txtFile = new File(fileFolder, DUTInfoGenerator.DUTINFO_FILE_NAME);
		            		String content = dut.convertToUploadStringFormat(info);
		            		dut.convertStringToFile(content, txtFile);
		            		util.addFilesToZip(file, new File[]{txtFile});
		            		txtFile.delete();
	            	
		            		String newFileName = getUploadFileName(deviceModel, deviceImei, file.getName());
		            		
		            		File upLogFile = new File(uploadFileFolder.getAbsolutePath(), newFileName);
		            		file.renameTo(upLogFile);
		            	}else{
		            		file.delete();
		            		try{
		            			dbHelper.deleteOriFile(name);
		            		}catch(Exception ex){
		            			Log.i(TAG, "Exception Happen in UploadFileGenerator: "+ex.toString());
		            		}
		            	}
	            	}
	            }
	            
	            if(dbHelper != null){
	    			dbHelper.close();
	    		}
	            
	            // UploadSubService starts only in normal mode, after every zip has been handled.
	            if(!isUploadCTA){
				    Intent intent= new Intent(context, UploadSubService.class);
				    startService(intent);
		        }
	    	}
    	}
	}
}
