/*
 * Callbacks a client receives for service events, connection and disconnection.
 */
package com.fenvelin.libs.service;

public interface ServiceEventListener {

	void onEvent(int eventType, Object obj);
	void onServiceConnected(BaseService service);
	void onServiceDisconnected();

}
