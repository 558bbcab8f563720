/*
 * Sends one file to a socket server over two connections and reports whether the server confirmed
 * it whole. The first connection sends a Type=1 header, reads back an id and a resume offset, and
 * streams the rest of the file. After a wait, the second connection sends a Type=2 header with the
 * file's CRC32 and reads back a completion flag and the server's checksum. The database helper
 * stores the server id per file, so a retry sends it as sourceid and resumes. A partial wake lock
 * is held from start to finish.
 */
package com.melrolia.AprUploadService.service.upload;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.melrolia.AprUploadService.common.Util;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.net.SocketFactory;

public class UploadLog {
	private UploadLogDBHelper dbHelper = null;
	boolean m_blPolicyChanged = false;
	PowerManager.WakeLock SleepPolicy = null;

	
	/**
	 * Returns true only when the rest of the file was sent, the server answered "yes" and both
	 * checksums match. Any exception gives false, and a missing file gives false without
	 * connecting.
	 */
	public synchronized boolean uploadAprLogNoThread(Context context,
			String sUploadFilePath) {
		boolean bResult = false;
		File uploadFile = new File(sUploadFilePath);
		OutputStream outStream = null;
		RandomAccessFile fileInStream = null;
		PushbackInputStream inStream = null;
		Socket socket = null;
		if (uploadFile.exists()) {
			try {
				setSleepPolicy(context);
				dbHelper = new UploadLogDBHelper(context);

				String sourceid = dbHelper.getBindId(uploadFile);
				// For a file without a stored id this is, for example,
				// "Type=1;Content-Length=5000;filename=a.log;sourceid=\r\n".
				String head = "Type=1" + ";" + "Content-Length="
						+ uploadFile.length() + ";"
						+ "filename=" + uploadFile.getName() + ";"
						+ "sourceid=" + (sourceid == null ? "" : sourceid)
						+ "\r\n";

				SocketFactory socketFactory = SocketFactory.getDefault();

				socket = socketFactory.createSocket();

				String szSocketServer = Util.GetSocketServerLocation(context);
				SocketAddress remoteaddr = new InetSocketAddress(szSocketServer,
						8787);

				socket.connect(remoteaddr, 60000);
				socket.setSoTimeout(60000);
				outStream = socket.getOutputStream();
				outStream.write(head.getBytes());

				inStream = new PushbackInputStream(socket.getInputStream());
				String response = StreamTool.readLine(inStream);
				// The reply is read as two ';'-separated key=value fields, keeping only the text
				// after the first '=': the id, then the byte offset to resume from. A reply with
				// fewer fields throws and counts as a failure.
				String[] items = response.split(";");
				String responseid = items[0].substring(items[0].indexOf("=") + 1);
				String position = items[1].substring(items[1].indexOf("=") + 1);

				// Stored only on the first attempt, so later retries send this id as sourceid.
				if (sourceid == null) {
					dbHelper.save(responseid, uploadFile);
				}

				// Resume from the position the server reported.
				fileInStream = new RandomAccessFile(uploadFile, "r");
				fileInStream.seek(Integer.valueOf(position));

				byte[] buffer = new byte[4096];
				int len = -1;
				// Counting starts at the resume offset, so it reaches the file length only when
				// the remainder was fully sent. For example, offset 2000 on a 5000-byte file reads
				// 3000 bytes and ends at 5000.
				int length = Integer.valueOf(position);

				int ncount = 0;
				while ((len = fileInStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);

					outStream.flush();
					length += len;

					// Yields on the first chunk and then on every 8000th chunk.
					if (ncount % 8000 == 0)
						Thread.yield();

					ncount++;
				}

				// The wait before verification grows with size: above 3 MiB (3,145,728 bytes) it
				// is 60 s, above 1 MiB it is 45 s, and otherwise 10 s.
				if (length == uploadFile.length()) {
					if (length > 1024 * 1024 * 3) {
						Thread.sleep(60000);
					} else if (length > 1024 * 1024) {
						Thread.sleep(45000);
					} else {
						Thread.sleep(10000);
					}

					// The first connection is closed before the second opens, and the fields are
					// nulled so that finally does not close them again.
					if (fileInStream != null) {
						fileInStream.close();
						fileInStream = null;
					}

					if (outStream != null) {
						outStream.close();
						outStream = null;
					}

					if (inStream != null) {
						inStream.close();
						inStream = null;
					}

					if (socket != null) {
						socket.close();
						socket = null;
					}

					if (sourceid == null) {
						sourceid = responseid;
					}

					Thread.sleep(1000);
					long checksumCRC = getFileCRCValue(sUploadFilePath);
					String checkhead = "Type=2" + ";"
							+ "Content-Length=" + uploadFile.length()
							+ ";" + "filename=" + uploadFile.getName() + ";"
							+ "sourceid=" + (sourceid == null ? "" : sourceid)
							+ ";" + "CRC-Checksun=" + checksumCRC + "\r\n";
					socket = socketFactory.createSocket();
					socket.connect(remoteaddr, 30000);
					socket.setSoTimeout(30000);
					outStream = socket.getOutputStream();
					outStream.write(checkhead.getBytes());

					inStream = new PushbackInputStream(socket.getInputStream());
					String checkresponse = StreamTool.readLine(inStream);
					// The first field is the completion flag and the second is the server's
					// checksum, which is compared with the local CRC.
					String[] checkitems = checkresponse.split(";");
					String filecomplete = checkitems[0].substring(checkitems[0].indexOf("=")+1);
					long lserverchecksum = Long.parseLong(checkitems[1].substring(checkitems[1].indexOf("=")+1).trim());
				    filecomplete = filecomplete.trim();
					if (filecomplete.equals("yes")) {
						// The stored record is removed whenever the server reports the file
						// complete, even when the checksums differ.
						dbHelper.delete(uploadFile);
						if(lserverchecksum == checksumCRC){
							bResult = true;
						}else{
							bResult = false;
						}
					} else {
						bResult = false;
					}
				}
			} catch (Exception e) {
				Log.i("com.melrolia.AprUploadService.service.upload.UploadLog",
						"Upload " + sUploadFilePath + " fail: " + e.toString());
				bResult = false;
			} finally {
				try {
					rollbackSleepPolicy();
					if (dbHelper != null) {
						dbHelper.close();
					}
					if (fileInStream != null) {
						fileInStream.close();
					}
					if (outStream != null) {
						outStream.close();
					}
					if (inStream != null) {
						inStream.close();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return bResult;
	}
	
	/**
	 * Reads the whole file in 128-byte chunks through CRC32 and returns 0 if opening or reading
	 * fails.
	 */
	public long getFileCRCValue(String sUploadFilePath){
		long checksum = 0;
		CheckedInputStream cis = null;
		try{
			cis = new CheckedInputStream(new FileInputStream(sUploadFilePath),new CRC32());
			byte[] buf = new byte[128];
			while ( cis.read(buf)>= 0 ) ;
			checksum = cis.getChecksum().getValue();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(cis!=null){
			try{
				cis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return checksum;
	}

	/**
	 * The wake lock is created once per instance and acquired on every call; the flag records that
	 * a release is owed.
	 */
	private synchronized void setSleepPolicy(Context context) {
		if (SleepPolicy == null) {
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			SleepPolicy = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"com.melrolia.automachine.upload.UploadLog");
		}
		SleepPolicy.acquire();
		m_blPolicyChanged = true;
	}

	/**
	 * Releases only after a successful acquire, so the finally block may call this even when
	 * setSleepPolicy threw.
	 */
	private synchronized void rollbackSleepPolicy() {
		if (m_blPolicyChanged) {
			if (SleepPolicy != null) {
				SleepPolicy.release();
				m_blPolicyChanged = false;
			}
		}
	}
}
