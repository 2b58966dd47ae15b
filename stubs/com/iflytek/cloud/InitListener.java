// Stand-in for the speech SDK's init callback.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
