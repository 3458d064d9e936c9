// Stand-in for the QZone open API callback.
package com.tencent.tauth.http;

public interface Callback {

	public void onSuccess(Object obj);

	public void onFail(int ret, String msg);
}
