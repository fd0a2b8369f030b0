/*
 * Email-and-password implementation of IAuth. It validates input on the caller's thread, runs
 * User.signIn or User.registerNewUser in an AsyncTask, and reports the boolean result to the
 * callback on the UI thread. Both calls must therefore be made from the UI thread, as
 * AsyncTask.execute requires.
 */
package com.calmetra.api;

import android.os.AsyncTask;

public class MtsAuth implements IAuth {
	public MtsAuth() {
	}
	
	@Override
	public boolean isFacebookDisabled() {
		return false;
	}
	
	@Override
	public boolean hasEmailField(){
		return true;
	}
	
	@Override
	public boolean hasUsernameField(){
		return false;
	}
	
	@Override
	public void signIn(final String username, final String password, final IAuthCallback callback){

		// An empty username or password fails at once, before onPreExecute, with the same message
		// as a rejected sign-in. A null argument throws to the caller.
		if (!((username.length()) == 0 || password.length() == 0)) {

			new AsyncTask<Void, Void, Boolean>() {
				
				@Override
				protected void onPreExecute() {
					callback.onPreExecute();
				}

				protected Boolean doInBackground(Void... args) {
					return User.signIn(username, password);
				}

				protected void onPostExecute(Boolean signedIn) {
					if (signedIn) {
						callback.onSuccess(new AuthSuccess());
					} 
					else {
						callback.onError(new AuthError("Invalid Email or Password"));
					}
				}
			}.execute();

		} 
		else {
			callback.onError(new AuthError("Invalid Email or Password"));
		}
	}

	@Override
	public void register(final String email, final String password1, String password2, final String firstname, final String lastname, String username, final boolean wantsNotifications, final IAuthCallback callback) {

		// Checks trimmed values but passes the untrimmed password1 on; e.g. ' pw ' and 'pw' pass
		// the match check, and ' pw ' is what is sent.
		if ((email.trim().length()) == 0 || password1.trim().length() == 0) {
			callback.onError(new AuthError("An Email and Password are required"));
			return;
		}
		if (!password1.trim().equals(password2.trim())) {
			callback.onError(new AuthError("Your passwords must match"));
			return;
		}
		
		// Unlike signIn, this task does not call callback.onPreExecute.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... args) {
				return User.registerNewUser(email, password1, firstname, lastname, wantsNotifications);
			}

			@Override
			protected void onPostExecute(Boolean registered) {
				if (registered) {
					callback.onSuccess(new AuthSuccess());
				} else {
					callback.onError(new AuthError("An unknown error has occurred during registration; please try again later."));
				}
			}
		}.execute();
	}
}
