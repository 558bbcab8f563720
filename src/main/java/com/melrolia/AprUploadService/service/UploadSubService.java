/*
 * Scans the upload folder, trims it to a size limit, and queues its new files as tasks that are
 * uploaded one task at a time on a worker thread. onStart builds a task and sends message 105 if
 * no upload chain is running. Message 105 runs onUploading, which starts a thread for the queue
 * head. Each thread uploads its files, removes the head task and sends 105 again, until an empty
 * queue sends 108 to stop the service. The static queue and name set are shared by all instances,
 * and every change to them happens while holding the mUploadTask lock.
 */
package com.melrolia.AprUploadService.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.melrolia.AprUploadService.common.Util;
import com.melrolia.AprUploadService.data.UploadFileInfo;
import com.melrolia.AprUploadService.data.UploadTask;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.service.upload.UploadLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

public class UploadSubService extends Service {
	/**
	 * Set when the first 105 of a chain is sent, and cleared when the queue runs empty or the
	 * service is destroyed, so that repeated starts never begin a second chain.
	 */
	private static boolean isUploading = false;

	/**
	 * The queue is also the lock for itself, its tasks' files and mUploadFiles, which the main
	 * thread and the upload threads of every instance change.
	 */
	private static final ArrayList<UploadTask> mUploadTask = new ArrayList<UploadTask>();
	/**
	 * Names of files already placed in some task; a name leaves the set when its file is deleted,
	 * or when onCompleteUpload clears the whole set.
	 */
	private static HashSet<String> mUploadFiles = new HashSet<String>();
	/**
	 * 100 * 1000000 = 100,000,000 bytes, the folder size above which checkBufferedSize deletes the
	 * oldest files.
	 */
	private static int UPLOAD_BUFFERED_SIZE = 100 * 1000000;
	private final Messenger mService = new Messenger(new subServiceHandler());
	private String TAG = "com.melrolia.AprUploadService.UploadSubService";
	/**
	 * Task the running thread works on; onUploading compares its ID with the queue head to tell
	 * whether a new thread is needed.
	 */
	private UploadTask mCurUpTask = null;

	/**
	 * Runs under the mUploadTask lock taken in onStart.
	 */
	private void onStartToUpload() {
		Context context = getApplicationContext();
		UploadTask uploadTask = new UploadTask();

		File tmpUploadFolder = Util.getUploadFolder(context);
		// Trimming runs before the folder is listed, so files deleted for size never enter the new
		// task.
		checkBufferedSize(context, tmpUploadFolder.getAbsolutePath());

		File[] uploadFiles = tmpUploadFolder.listFiles();

		if (uploadFiles != null) {
			for (File file : uploadFiles) {
				// Skipping names already in mUploadFiles keeps a file from being queued twice
				// while an earlier task still holds it.
				if (!mUploadFiles.contains(file.getName())) {
					mUploadFiles.add(file.getName());
					uploadTask.addFile(file);
				}
			}

			// A millisecond timestamp, which onUploading uses to tell the queue head apart from
			// mCurUpTask.
			uploadTask.ID = new Date().getTime();

			if (mUploadTask.size() == 0) {
				mUploadTask.add(uploadTask);
			} else {
				// A second filter drops names already held by a queued task. A task left empty by
				// this filter is not queued, but when the queue was empty the task is added even
				// if empty.
				Set<String> fileNames = uploadTask.getUploadFileNames();

				Iterator<String> nameIt = fileNames.iterator();
				Set<String> namesToBeDelete = new HashSet<String>();
				while (nameIt.hasNext()) {
					String name = nameIt.next();
					if (isInUploadTaskFiles(mUploadTask, name)) {
						namesToBeDelete.add(name);
					}
				}
				for (String deleteName : namesToBeDelete) {
					uploadTask.removeFile(deleteName);
				}

				if (uploadTask.getUploadFileCount() > 0) {
					mUploadTask.add(uploadTask);
				}
			}

			if (!isUploading) {
				isUploading = true;
				Util.deliverMessage(mService, 105, null, null);
			}
		}
	}

	/**
	 * The head stays in the queue until its worker removes it, so a 105 arriving while the head ID
	 * still equals mCurUpTask starts nothing. For example, with head 1000 and current 1000 nothing
	 * starts; once the worker removes it and head 2000 appears, the next 105 starts a thread for
	 * 2000.
	 */
	private void onUploading() {
		if (mUploadTask.size() > 0) {
			boolean isNeedNewTask = false;
			if (mCurUpTask == null) {
				isNeedNewTask = true;
				mCurUpTask = mUploadTask.get(0);
			} else if (mCurUpTask.ID != mUploadTask.get(0).ID) {
				isNeedNewTask = true;
				mCurUpTask = mUploadTask.get(0);
			}

			if (isNeedNewTask) {
				UploadFileHandler uploadHandler = new UploadFileHandler();
				uploadHandler.uploadFiles = mCurUpTask.getUploadFiles();

				Thread uploadFileThread = new Thread(uploadHandler);
				uploadFileThread.setName("UPT:" + uploadFileThread.getName());
				uploadFileThread.start();
			}
		} else {
			// The queue is empty, so the chain ends and 108 asks the service to stop.
			isUploading = false;
			mCurUpTask = null;
			Util.deliverMessage(mService, 108, null, null);
		}
	}

	private boolean isInUploadTaskFiles(ArrayList<UploadTask> uploadTasks,
			String fileName) {
		boolean isInTasks = false;
		for (UploadTask uploadTask : uploadTasks) {
			if (uploadTask.containFile(fileName)) {
				isInTasks = true;
				break;
			}
		}

		return isInTasks;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mService.getBinder();
	}

	/**
	 * Each start command rescans the folder; the lock is needed because upload threads remove
	 * names and tasks concurrently.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		synchronized (mUploadTask) {
			onStartToUpload();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isUploading is static and outlives the instance, so it is reset here to let the next
		// start begin a new chain.
		isUploading = false;
	}

	/**
	 * Runs for message 108 under the lock; clearing the names lets files still in the folder, such
	 * as those kept for resend, be queued on the next start.
	 */
	private void onCompleteUpload() {
		mUploadFiles.clear();
		this.stopSelf();
	}

	class subServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				synchronized (mUploadTask) {
					onUploading();
				}
				break;
			case 108:
				synchronized (mUploadTask) {
					onCompleteUpload();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Uploads one task's files in order. A file whose upload succeeded is removed from the
	 * database, disk, name set and task, and its result is broadcast unless it is marked for
	 * resend. A file that failed or is not allowed is removed the same way and broadcast as a
	 * failure, unless it is marked for resend. A resend file stays on disk and in mUploadFiles
	 * until onCompleteUpload clears the set.
	 */
	class UploadFileHandler implements Runnable {
		public ArrayList<File> uploadFiles;

		Util util = new Util();

		@Override
		public void run() {
			UploadLogDBHelper dbHelper = null;
			try {
				if (uploadFiles != null) {
					UploadLog uploadHelper = new UploadLog();
					boolean isSuccess = false;
					Context context = getApplicationContext();
					dbHelper = new UploadLogDBHelper(context);

					for (File file : uploadFiles) {
						if (file.exists()) {
							// Read before the upload because a successful upload deletes this
							// record.
							UploadFileInfo uploadFileInfo = dbHelper
									.getUploadFileInfo(file.getName());
							if (util.isAllowedUpload(context, file.getName())) {
								isSuccess = uploadHelper.uploadAprLogNoThread(
										context, file.getAbsolutePath());
								if (isSuccess) {
									try {
										dbHelper.deleteUploadFile(file
												.getName());
									} catch (Exception ex) {
										Log.i(TAG,
												"UploadFileHandler: dbHelper.deleteUploadFile("
														+ file.getName()
														+ ") Msg: "
														+ ex.toString());
									}

									file.delete();
									synchronized (mUploadTask) {
										mUploadFiles.remove(file.getName());
										mCurUpTask.removeFile(file.getName());
									}
									if (!uploadFileInfo.isResend)
										sendUploadResultBroadcast(context,
												uploadFileInfo.oriFileName,
												isSuccess);
								} else {
									// Failed uploads are kept only when they are marked for resend.
									if (!uploadFileInfo.isResend) {
										try {
											dbHelper.deleteUploadFile(file
													.getName());
										} catch (Exception ex) {
											Log.i(TAG,
													"UploadFileHandler: dbHelper.deleteUploadFile("
															+ file.getName()
															+ ") Msg: "
															+ ex.toString());
										}

										file.delete();
										synchronized (mUploadTask) {
											mUploadFiles.remove(file.getName());
											mCurUpTask.removeFile(file.getName());
										}
										sendUploadResultBroadcast(context,
												uploadFileInfo.oriFileName,
												isSuccess);
									}
								}
							} else {
								// Uploading is not allowed for this file; drop it unless marked for resend.
								if (!uploadFileInfo.isResend) {
									try {
										dbHelper.deleteUploadFile(file
												.getName());
									} catch (Exception ex) {
										Log.i(TAG,
												"UploadFileHandler: dbHelper.deleteUploadFile("
														+ file.getName()
														+ ") Msg: "
														+ ex.toString());
									}
									file.delete();
									synchronized (mUploadTask) {
										mUploadFiles.remove(file.getName());
										mCurUpTask.removeFile(file.getName());
									}
									sendUploadResultBroadcast(context,
											uploadFileInfo.oriFileName,
											isSuccess);
								}
							}
						}
					}

					if (dbHelper != null) {
						dbHelper.close();
					}

					// Both branches remove the finished head task and send 105, so onUploading
					// moves to the next task or ends the chain.
					if (util.isAllowedUpload(context)) {
						synchronized (mUploadTask) {
							if (mUploadTask.size() > 0)
								mUploadTask.remove(0);
						}
						Util.deliverMessage(mService, 105, null, null);
					} else {
						synchronized (mUploadTask) {
							if (mUploadTask.size() > 0)
								mUploadTask.remove(0);
						}
						Util.deliverMessage(mService, 105, null, null);
					}
				}
			} catch (Exception ex) {
				Log.i(TAG, "UploadFileHandler:Run Msg: " + ex.toString());
				if (dbHelper != null) {
					dbHelper.close();
				}
				// The failed task leaves the queue too, so that 105 starts the next one.
				synchronized (mUploadTask) {
					if (mUploadTask.size() > 0)
						mUploadTask.remove(0);
				}
				Util.deliverMessage(mService, 105, null, null);
			}
		}
	}

	/**
	 * Groups files by lastModified time, sorts the times ascending and deletes the oldest files
	 * until the deleted bytes exceed the excess. With a total of 130,000,000 bytes (excess
	 * 30,000,000) and oldest files of 20M then 15M, it deletes 20M (not above 30M), then 15M
	 * (35M), then stops.
	 */
	private void checkBufferedSize(Context context, String uploadFolder) {
		File upFolder = new File(uploadFolder);
		if (upFolder.exists()) {
			File[] listFiles = upFolder.listFiles();
			long totalFileSize = 0;
			LinkedHashMap<Long, LinkedList<File>> lastModifyHM = new LinkedHashMap<Long, LinkedList<File>>();
			ArrayList<Long> timeList = new ArrayList<Long>();
			for (File file : listFiles) {
				long lastModify = file.lastModified();
				// timeList holds each distinct time once, and each time is a key in lastModifyHM
				// for all files sharing it.
				if (!timeList.contains(lastModify)) {
					timeList.add(lastModify);
				}
				totalFileSize += file.length();
				if (lastModifyHM.containsKey(lastModify)) {
					LinkedList<File> tmpList = lastModifyHM.get(lastModify);
					tmpList.add(file);
					lastModifyHM.put(lastModify, tmpList);
				} else {
					LinkedList<File> tmpList = new LinkedList<File>();
					tmpList.add(file);
					lastModifyHM.put(lastModify, tmpList);
				}
			}

			Comparator<Long> longComparator = new LongComparator();
			// Delete the oldest files until the folder fits the buffer size.
			if (totalFileSize > UPLOAD_BUFFERED_SIZE) {
				UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
				Long diffSize = totalFileSize - UPLOAD_BUFFERED_SIZE;
				try {
					Collections.sort(timeList, longComparator);
				} catch (IllegalArgumentException ex) {
					Log.i(TAG,
							"Collections.sort(timeList, longComparator): "
									+ ex.toString());
				}
				Long deleteSize = Long.valueOf(0);
				for (Long time : timeList) {
					LinkedList<File> fileTmp = lastModifyHM.get(time);
					for (File file : fileTmp) {
						if (deleteSize > diffSize) {
							break;
						}

						deleteSize += file.length();
						dbHelper.delete(file);
						try {
							dbHelper.deleteUploadFile(file.getName());
						} catch (Exception ex) {
							Log.i(TAG,
									"checkBufferedSize:dbHelper.deleteUploadFile("
											+ file.getName() + ") Msg: "
											+ ex.toString());
						}
						file.delete();
					}
					if (deleteSize > diffSize) {
						break;
					}
				}

				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
	}

	/**
	 * Orders times ascending, so the oldest modification time comes first.
	 */
	private class LongComparator implements Comparator<Long> {
		public LongComparator() {
		}

		@Override
		public int compare(Long o1, Long o2) {
			return o1 == o2 ? 0 : o1 > o2 ? 1 : -1;
		}
	}

	/**
	 * Broadcasts extras fileName and uploadResult, then pauses the calling worker thread for 100
	 * ms.
	 */
	private void sendUploadResultBroadcast(Context context, String fileName,
			boolean isUploadSuccess) {
		Intent rtnIntent = new Intent(
				"com.melrolia.AprUploadService.brocast.upload.result");
		Bundle bundle = new Bundle();
		bundle.putString("fileName", fileName);
		bundle.putBoolean("uploadResult", isUploadSuccess);
		rtnIntent.putExtras(bundle);
		context.sendBroadcast(rtnIntent);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			Log.i(TAG, "sendUploadResultBroadcast:  exception= " + ex.getMessage());
		}
	}
}
