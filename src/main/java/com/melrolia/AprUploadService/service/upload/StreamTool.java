/*
 * Reads CR-, LF- or CRLF-terminated lines from a byte stream, using the pushback stream to return
 * a byte read past a lone CR.
 */
package com.melrolia.AprUploadService.service.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

public class StreamTool {

	/**
	 * Reads one line ending at "\r\n", "\n", "\r" or the end of the stream, and returns it
	 * without the line end.
	 */
	public static String readLine(PushbackInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c == '\r') {
				int next = in.read();
				// For "c\rd", the byte after \r is 'd', which is pushed back so the next call
				// returns "d".
				if (next != '\n' && next != -1) {
					in.unread(next);
				}
				break;
			}
			line.write(c);
		}
		return line.toString();
	}
}
