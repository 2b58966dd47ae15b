// Stand-in for the storage SDK's upload result: the content hash and the stored key.
package com.qiniu.rs;

public class UploadCallRet extends CallRet {
	private final String hash;
	private final String key;

	public UploadCallRet(String hash, String key) {
		super(200, key);
		this.hash = hash;
		this.key = key;
	}

	public String getHash() {
		return hash;
	}

	public String getKey() {
		return key;
	}
}
