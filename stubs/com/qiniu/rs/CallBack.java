// Stand-in for the storage SDK's upload callback (com.qiniu.rs.CallBack).
package com.qiniu.rs;

public abstract class CallBack {
	public abstract void onProcess(long current, long total);

	public abstract void onSuccess(UploadCallRet ret);

	public abstract void onFailure(CallRet ret);

	public abstract void onAuthz(String key, String etag, boolean ret);
}
