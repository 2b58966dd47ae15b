// Stand-in for the storage SDK's upload task: only the file kinds callers name.
package com.qiniu.utils;

public class UploadTask {
	public enum FileType {
		FILE, AMR, MP3, IMG
	}
}
