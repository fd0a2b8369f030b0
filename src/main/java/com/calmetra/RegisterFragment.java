/*
 * Shows a registration form and signs the user up either from the typed fields or through a
 * Facebook login. onCreateView hides the fields the auth provider does not use, wires the sign-up
 * button to ExecuteRegistrationTask, and registers a Facebook login callback whose Graph profile
 * request feeds FacebookAuthTask. Both paths bracket their work with startRegTask, which shows a
 * modal progress dialog, and finishRegTask, which dismisses it and then either puts the
 * notifications fragment in place or shows a toast. The login result only reaches the Facebook
 * callback because onActivityResult forwards it to mCallbackManager, which onCreateView creates
 * first. mPop, set by the factory, chooses how the notifications fragment replaces this one.
 */
package com.calmetra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calmetra.api.AuthError;
import com.calmetra.api.AuthSuccess;
import com.calmetra.api.IAuth;
import com.calmetra.api.IAuthCallback;
import com.calmetra.api.User;

import java.util.Arrays;

import org.json.JSONObject;

public class RegisterFragment extends Fragment
{
    private static final String TAG = "===Register===";

    public static RegisterFragment newInstance()
    {
        return new RegisterFragment();
    }

    /**
     * Factory for a fragment that should be popped after a successful registration; with pop true,
     * finishRegTask pops the back stack before adding the notifications fragment. mPop is set as a
     * plain field, not through the arguments bundle.
     */
    public static RegisterFragment newInstance(boolean pop)
    {
        RegisterFragment frag = new RegisterFragment();
        frag.mPop = pop;

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // Create the UI for the registration page.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.register, container, false);
        // The auth provider decides which optional fields are shown and performs the actual
        // register call, so it is kept in mAuth for ExecuteRegistrationTask.
        mAuth = MtsApp.getAuthProvider();

        Button signUpButton = (Button)view.findViewById(R.id.btnSignIn);
        mEmailTextBox = (EditText)view.findViewById(R.id.etEmail);
        mUsernameTextBox = (EditText)view.findViewById(R.id.etUsername);
        mPasswordTextBox = (EditText)view.findViewById(R.id.etPassword);
        mConfirmPasswordTextBox = (EditText)view.findViewById(R.id.etConfirmPassword);
        mFirstnameTextBox = (EditText)view.findViewById(R.id.etFirstname);
        mLastnameTextBox = (EditText)view.findViewById(R.id.etLastname);
        mNotificationToggle = (ToggleButton)view.findViewById(R.id.btnNotificationToggle);
        LinearLayout btnFacebookSignIn = (LinearLayout)view.findViewById(R.id.btnFacebookSignIn);

        // Hiding only changes visibility: ExecuteRegistrationTask still reads the text of hidden
        // fields and passes it to register.
        if (!mAuth.hasEmailField())
            mEmailTextBox.setVisibility(View.GONE);
        if (!mAuth.hasUsernameField())
            mUsernameTextBox.setVisibility(View.GONE);
        if (mAuth.isFacebookDisabled()) {
            LinearLayout facebookLayout = (LinearLayout)view.findViewById(R.id.facebookLayout);
            facebookLayout.setVisibility(View.GONE);
        }
        
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                ExecuteRegistrationTask();
            }
        });

        // The callback manager has to exist before the login flow starts, because onActivityResult
        // hands every activity result to it.
        mCallbackManager = CallbackManager.Factory.create();
        final LoginManager loginManager = LoginManager.getInstance();

        // This callback fires once the login activity's result has been forwarded through
        // onActivityResult; a successful login starts the profile request below.
        loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Log.d(TAG, "Access Token: " + loginResult.getAccessToken());

                // Asks asynchronously for the logged-in user's profile; the fields bundle set
                // below decides which keys come back in the JSON object.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse response)
                            {
                                if (user == null)
                                {
                                    makeToast("Unable to register with facebook");
                                }
                                else
                                {
                                    Log.d(TAG, user.toString());

                                    // Only the id is checked here; getString throws when email or
                                    // a name is missing, so those cases land in the catch and show
                                    // the same toast.
                                    if (user.has("id") == false)
                                    {
                                        // No id was returned for the user.
                                        makeToast("Unable to register with facebook");
                                    }
                                    else
                                    {
                                        try
                                        {
                                            String facebookId = user.getString("id");
                                            String email = user.getString("email");
                                            String firstname = user.getString("first_name");
                                            String lastname = user.getString("last_name");

                                            // The sign-in call runs off the main thread in
                                            // FacebookAuthTask, which reuses the same progress
                                            // dialog and finish handling as the form path.
                                            new FacebookAuthTask(facebookId, email, firstname, lastname).execute();
                                        }
                                        catch (Exception e)
                                        {
                                            makeToast("Unable to register with facebook");
                                        }
                                    }
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // These names must match the keys read in onCompleted; any field left out of the
                // reply makes its getString call throw.
                parameters.putString("fields", "id,name,email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled login does nothing, leaving the form as it was.
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException e)
            {
                // Login errors are only logged; the user gets no toast for them.
                Log.e(TAG, "Facebook Error: " + e.getMessage());
            }
        });

        btnFacebookSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing the fragment routes the login activity's result back to this fragment's
                // onActivityResult; the email permission is what lets the profile request return
                // an email.
                loginManager.logInWithReadPermissions(RegisterFragment.this, Arrays.asList("public_profile", "email"));
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Without this forward the FacebookCallback registered in onCreateView never runs.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Hides the keyboard, then hands every form value to mAuth.register. The provider reports back
     * through IAuthCallback: onPreExecute opens the progress dialog, and onSuccess or onError
     * close it through finishRegTask. Both password fields are passed, so any comparison between
     * them happens inside register.
     */
    private void ExecuteRegistrationTask(){
        // Get the current focus of the activity
        View view = MainActivity.getMainActivity().getCurrentFocus();
        if(view!=null) // make sure view is not null
        {
            // Get the InputMethod Manager that controls the keyboard
            InputMethodManager imm = (InputMethodManager) MainActivity.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is cleared from the email and password boxes before the keyboard is hidden.
            mEmailTextBox.clearFocus();
            mPasswordTextBox.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The username and email text are read even when onCreateView hid those boxes.
        mAuth.register(
                mEmailTextBox.getText().toString(),
                mPasswordTextBox.getText().toString(),
                mConfirmPasswordTextBox.getText().toString(),
                mFirstnameTextBox.getText().toString(),
                mLastnameTextBox.getText().toString(),
                mUsernameTextBox.getText().toString(),
                mNotificationToggle.isChecked(),
                new IAuthCallback() {
                    @Override
                    public void onPreExecute() {
                        // Called before the provider starts its work, so the dialog is up while
                        // the request runs.
                        startRegTask();
                    }

                    @Override
                    public void onSuccess(AuthSuccess success) {
                        finishRegTask(true, "");
                    }

                    @Override
                    public void onError(AuthError error) {
                        // The provider's error description becomes the toast text in
                        // finishRegTask.
                        finishRegTask(false, error.getErrorDesc());
                    }
                }
        );
    }

    /**
     * The dialog is indeterminate and cannot be cancelled, so it blocks the form until
     * finishRegTask dismisses it. Each call creates a new dialog and overwrites mProgressDialog.
     */
    private void startRegTask()
    {
        mProgressDialog = new ProgressDialog(MainActivity.getMainActivity());
        mProgressDialog.setTitle("Registering...");
        mProgressDialog.setMessage("Please wait.");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    /**
     * Shared end point of both registration paths; errorDesc is used only when success is false.
     */
    private void finishRegTask(Boolean success, String errorDesc) {

        // The null check covers a call that arrives before startRegTask ever created a dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (success) {
            // Switch the main menu sign button to "sign out".
            MainActivity.getMainActivity().changeMainMenuButtonText(MainActivity.MainMenuButtons.Sign, getResources().getString(R.string.MainMenuSignOutButton));
            if (mPop) {
                // Pop this fragment off and add the notifications fragment in its place.
                FragmentManager fragMan = getActivity().getSupportFragmentManager();
                // The transaction is begun before popBackStackImmediate removes this fragment's
                // entry at once; the replace then adds the notifications fragment to the main
                // frame with its own back-stack entry, so Back returns to whatever was below this
                // fragment.
                FragmentTransaction fragTran = fragMan.beginTransaction();
                ToggleNotificationsFragment frag = ToggleNotificationsFragment.newInstance(true);
                fragMan.popBackStackImmediate();
                fragTran.replace(R.id.flMainFrag, frag).addToBackStack(null).commit();
            }
            else {
                // Otherwise MainActivity performs the swap, and the notifications fragment is
                // built with its default factory instead of newInstance(true).
                MainActivity.getMainActivity().ChangeFragment(ToggleNotificationsFragment.newInstance());
            }
        } else {
            makeToast(errorDesc);
        }
    }

    /**
     * Static, so the anonymous callbacks and FacebookAuthTask can call it. The toast is anchored
     * to the left edge, vertically centred, and shifted down by 110 pixels.
     */
    private static void makeToast(String message)
    {
        Toast toast = Toast.makeText(MainActivity.getMainActivity(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 110);
        toast.show();
    }

    /**
     * Runs the Facebook sign-in on a background thread, bracketed by the same dialog handling as
     * the form path.
     */
    private class FacebookAuthTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The empty defaults are always replaced by the constructor.
         */
        private String mFacebookId = "";
        private String mEmail = "";
        private String mFirstname = "";
        private String mLastname = "";

        public FacebookAuthTask(String facebookId, String email, String firstname, String lastname)
        {
            mFacebookId = facebookId;
            mEmail = email;
            mFirstname = firstname;
            mLastname = lastname;
        }

        @Override
        protected void onPreExecute()
        {
            startRegTask();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs off the main thread; the returned flag decides the branch taken in
            // finishRegTask.
            return User.signInWithFacebook(mFacebookId, mEmail, mFirstname, mLastname);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Every failure shows the same generic message, because signInWithFacebook returns
            // only a flag.
            finishRegTask(success, "An unknown error occurred during registration.");
        }
    }

    /**
     * View references are set in onCreateView and read when the sign-up button is pressed.
     */
    private EditText mEmailTextBox = null;
    private EditText mUsernameTextBox = null;
    private EditText mPasswordTextBox = null;
    private EditText mConfirmPasswordTextBox = null;
    private EditText mFirstnameTextBox = null;
    private EditText mLastnameTextBox = null;
    private ToggleButton mNotificationToggle = null;
    private CallbackManager mCallbackManager = null;
    /**
     * Created by startRegTask and dismissed by finishRegTask.
     */
    private ProgressDialog mProgressDialog = null;
    private IAuth mAuth = null;
    /**
     * Set only through newInstance(boolean); false selects the MainActivity.ChangeFragment route
     * after success.
     */
    private boolean mPop = false;
}
