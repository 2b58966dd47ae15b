/*
 * Reads whole files into byte arrays. When opening or reading fails it logs through Debug.warning
 * and returns an empty array, so a failure looks the same as an empty file.
 */
package com.nortavia.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtil {

	public static final byte[] load(String fileName) {
		try {
			return load(new FileInputStream(fileName));
		} catch (Exception e) {
			Debug.warning(e);
		}
		return new byte[0];
	}

	public static final byte[] load(File file) {
		try {
			return load(new FileInputStream(file));
		} catch (Exception e) {
			Debug.warning(e);
		}
		return new byte[0];
	}

	public static final byte[] load(FileInputStream fin) {
		// Reads in 512 KiB chunks; read() returns -1 at end of file, which ends the loop.
		byte[] readBuf = new byte[1024 * 512];
		int readCnt = 0;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			readCnt = fin.read(readBuf);
			while (readCnt > 0) {
				bout.write(readBuf, 0, readCnt);
				readCnt = fin.read(readBuf);
			}
			fin.close();
			return bout.toByteArray();
		} catch (Exception e) {
			Debug.warning(e);
			// Closes the stream only on failure; on success it was closed above.
			TL.close(fin);
		}
		return new byte[0];
	}
	
	public static final boolean isXMLFileName(String name) {
		// Checks only the lowercased ending, so both "data.XML" and "notxml" match.
		return StringUtil.hasData(name) && name.toLowerCase().endsWith("xml");
	}
}
