/*
 * Contract for a sign-in backend: which form fields and options the screen offers, plus
 * asynchronous signIn and register calls that report through an IAuthCallback.
 */
package com.calmetra.api;

public interface IAuth {
	boolean isFacebookDisabled();
	boolean hasEmailField();
	boolean hasUsernameField();
	void signIn(String username, String password, IAuthCallback callback);
	void register(
		String email, 
		String password1, 
		String password2, 
		String firstname, 
		String lastname, 
		String username, 
		boolean enableNotifications,
		IAuthCallback callback
	);
}
