/*
 * Receives the start, success or failure of an IAuth request.
 */
package com.calmetra.api;

public interface IAuthCallback {
	void onSuccess(AuthSuccess success);
	void onError(AuthError error);
	void onPreExecute();
}
