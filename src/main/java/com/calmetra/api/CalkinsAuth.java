/*
 * Signs users in and registers them against a remote user service, and reports each outcome
 * through IAuthCallback. Sign-in runs User.signIn on an AsyncTask and turns its boolean into an
 * AuthSuccess or a fixed AuthError. Registration first checks the form on the calling thread. It
 * then, in the background, asks whether the user may register, creates the account and signs the
 * new user in. Both entry methods start an AsyncTask, so they are to be called from the UI thread,
 * as AsyncTask.execute requires.
 */
package com.calmetra.api;

import android.os.AsyncTask;
import android.util.Log;

import com.calmetra.MtsApp;

import org.json.JSONObject;

public class CalkinsAuth implements IAuth {
    private static final String TAG = "==CalkinsAuth==";

    private static final String REGISTRATION_CHECK_URL = "https://registration.example/newzlib/jsp/ci/non_sub_check_jso.jsp?";
    private static final String REGISTRATION_URL = "https://registration.example/newzlib/jsp/common/create_general_user_jso.jsp?";

    /**
     * Site code sent as the site parameter with both registration requests.
     */
    private String mCalkinsSiteCode = "";

    public CalkinsAuth(String calkinsSiteCode) {
        mCalkinsSiteCode = calkinsSiteCode;
    }

    @Override
    public boolean isFacebookDisabled() {
        // Don't allow facebook accounts
        return true;
    }

    /**
     * register treats email and username as required, so the form has to offer both fields.
     */
    @Override
    public boolean hasEmailField() {
        return true;
    }

    @Override
    public boolean hasUsernameField() {
        return true;
    }

    @Override
    public void signIn(final String username, final String password, final IAuthCallback callback) {
        // callback.onPreExecute fires before the background work so the caller can show progress,
        // and the result is mapped only in onPostExecute.
        AsyncTask<Void, Void, Boolean> signIn = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                callback.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = User.signIn(username, password);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Any false from User.signIn becomes the same invalid-credentials message,
                // whatever caused it.
                if(success){
                    callback.onSuccess(new AuthSuccess());
                } else {
                    callback.onError(new AuthError("Invalid Username or Password"));
                }
            }
        };

        signIn.execute();
    }

    @Override
    public void register(final String email, String password1, String password2, final String firstname, final String lastname, final String username, boolean enableNotifications, final IAuthCallback callback) {
        // Runs synchronously and calls onError directly, without onPreExecute; a field holding
        // only whitespace counts as empty.
        if (email.trim().length() == 0 || password1.trim().length() == 0 || firstname.trim().length() == 0 || lastname.trim().length() == 0 || username.trim().length() == 0) {
            callback.onError(new AuthError("All fields are required"));
        } else if (!password1.trim().equals(password2.trim())) {
            callback.onError(new AuthError("Your passwords must match"));
        } else if (!MtsApp.isValidEmail(email)){
            callback.onError(new AuthError("You must enter a valid email"));
        } else {

            // Register new user.
            AsyncTask<Void, Void, String> register = new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    callback.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Stays null on success; any non-null value becomes the AuthError message in
                    // onPostExecute.
                    String errorMessage = null;

                    QueryBuilder builder = new QueryBuilder();
                    builder.addParam("callback", "?");
                    builder.addParam("site", mCalkinsSiteCode);
                    builder.addParam("email", email);
                    builder.addParam("lname", lastname);
                    builder.addParam("fname", firstname);

                    try {
                        // Check if user already exists
                        byte[] responseBytes = MtsApi.downloadStream(REGISTRATION_CHECK_URL + builder.toString());
                        String responseString = MtsApi.convertBytesToString(responseBytes);
                        // Two characters are cut from each end of the reply before parsing, so a
                        // 20-character reply keeps indices 2 through 17.
                        JSONObject response = MtsApi.convertStringToJsonObject(responseString.substring(2, responseString.length() - 2));

                        // Exit code 1091 gives the existing-account message, 0 lets registration
                        // go ahead, and any other code is rejected with a generic message.
                        if (response.getString("exitcode").equals("1091")) {
                            errorMessage = "It looks like you already have an account";
                        } else if (response.getString("exitcode").equals("0")) {
                            // Try to register
                            builder.addParam("login_id", username);
                            builder.addParam("password", password1);

                            // The create request reuses the check's builder after login_id and
                            // password have been added to it.
                            responseBytes = MtsApi.downloadStream(REGISTRATION_URL + builder.toString());
                            responseString = MtsApi.convertBytesToString(responseBytes);
                            responseString = responseString.substring(2, responseString.length() - 2);
                            response = MtsApi.convertStringToJsonObject(responseString);

                            // Check response
                            if (!response.getString("exitcode").equals("0")) {
                                // Error during registration process.
                                errorMessage = "An unknown error occurred; please try again later.";
                            }
                        } else {
                            // The service does not allow the user to sign up based on the parameters given
                            errorMessage = "Invalid Email or Password";
                        }
                    } catch (Exception e) {
                        // Any failure in either request ends here with the generic message,
                        // including a reply too short to trim or one without exitcode.
                        Log.e(TAG, e.getMessage());
                        errorMessage = "An unknown error occurred; please try again later.";
                    }

                    // Once the account is created, sign-in runs on this background thread; if it
                    // fails, an error is still reported even though the account exists.
                    if (errorMessage == null) {
                        // User was successfully created. Sign in now.
                        boolean success = User.signIn(username, password1);
                        if (!success) {
                            errorMessage = "An unknown error occurred; please try again later.";
                        }
                    }

                    return errorMessage;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    if (errorMessage == null) {
                        callback.onSuccess(new AuthSuccess());
                    } else {
                        callback.onError(new AuthError(errorMessage));
                    }
                }
            };

            register.execute();
        }
    }
}
