// Stand-in for the storage SDK's call result: HTTP status and response text.
package com.qiniu.rs;

public class CallRet {
	protected final int statusCode;
	protected final String response;

	public CallRet(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	@Override
	public String toString() {
		return statusCode + ": " + response;
	}
}
