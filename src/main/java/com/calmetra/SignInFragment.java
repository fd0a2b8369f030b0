/*
 * Sign-in screen. onCreateView takes the auth provider from MtsApp and wires two buttons. Sign In
 * hides the keyboard and passes both typed fields to the provider's signIn with a callback: a
 * modal progress dialog before the request, then either success (the main menu's Sign row is
 * relabelled to sign out and the screen pops back or opens News) or error (the provider's message
 * appears in a toast). Register swaps in RegisterFragment. mAuth must be set by onCreateView
 * before either button can run, and mPop is set only by newInstance(boolean).
 */
package com.calmetra;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calmetra.api.AuthError;
import com.calmetra.api.AuthSuccess;
import com.calmetra.api.IAuth;
import com.calmetra.api.IAuthCallback;

/**
 * Sign in screen: the identity and password go to the IAuth provider.
 */
public class SignInFragment extends Fragment
{
    public static SignInFragment newInstance()
    {
        return new SignInFragment();
    }

    /**
     * When pop is true, a successful sign in pops this fragment off the back stack, back to the
     * screen that opened it, instead of opening the news. As in RegisterFragment, the flag is kept
     * only in the field.
     */
    public static SignInFragment newInstance(boolean pop)
    {
        SignInFragment frag = new SignInFragment();
        frag.mPop = pop;

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sign_in, container, false);
        // The provider is fetched again on every view creation, and its hasUsernameField choice
        // below decides what the identity box asks for.
        mAuth = MtsApp.getAuthProvider();

        mIdentityTextBox = (EditText)view.findViewById(R.id.etUsername);
        mPasswordTextBox = (EditText)view.findViewById(R.id.etPassword);
        Button signInButton = (Button)view.findViewById(R.id.btnSignIn);
        Button registerButton = (Button)view.findViewById(R.id.btnRegister);

        // A provider with a username field shows the Username hint; otherwise the same box asks
        // for an Email.
        mIdentityTextBox.setHint(mAuth.hasUsernameField() ? R.string.Username : R.string.Email);

        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ExecuteSignInTask();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.getMainActivity().ChangeFragment(RegisterFragment.newInstance());
            }
        });

        return view;
    }

    /**
     * Hides the keyboard, then hands the fields to the provider. The progress dialog and the
     * outcome are driven by the callbacks.
     */
    private void ExecuteSignInTask()
    {
        // Focus is read from the activity's window rather than this fragment's view. When nothing
        // has focus, the keyboard is taken as closed and this step is skipped.
        View view = MainActivity.getMainActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) MainActivity.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Both boxes drop focus before the keyboard is hidden, so neither keeps the cursor
            // once the window token is released.
            mIdentityTextBox.clearFocus();
            mPasswordTextBox.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The texts are passed exactly as typed: they are not trimmed and not checked for empty.
        // Any such rule is left to the provider, which reports failures through onError.
        mAuth.signIn(
                mIdentityTextBox.getText().toString(),
                mPasswordTextBox.getText().toString(),
                new IAuthCallback() {
                    @Override
                    public void onPreExecute() {
                        mProgressDialog = new ProgressDialog(MainActivity.getMainActivity());
                        mProgressDialog.setTitle("Signing In...");
                        mProgressDialog.setMessage("Please wait.");
                        // The dialog is not cancelable, so Back can't close it. Only
                        // dismissProgressDialog does, from the success or error callback.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.show();
                    }

                    @Override
                    public void onSuccess(AuthSuccess success) {
                        dismissProgressDialog();
                        // getResources and getActivity below need this fragment to still be
                        // attached when the callback arrives.
                        MainActivity.getMainActivity().changeMainMenuButtonText(MainActivity.MainMenuButtons.Sign, getResources().getString(R.string.MainMenuSignOutButton));
                        // With mPop true the back stack returns to the screen that opened sign in.
                        // With false the News screen replaces it.
                        if (mPop)
                            getActivity().getSupportFragmentManager().popBackStack();
                        else
                            MainActivity.getMainActivity().ChangeFragment(MainActivity.MainMenuButtons.News);
                    }

                    @Override
                    public void onError(AuthError error) {
                        dismissProgressDialog();
                        Toast toast = Toast.makeText(MainActivity.getMainActivity(), error.getErrorDesc(), Toast.LENGTH_LONG);
                        // The toast is pinned to the left edge, vertically centred and shifted 110
                        // pixels down from the centre.
                        toast.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 110);
                        toast.show();
                    }
                }
        );
    }

    /**
     * The null check covers a callback that arrives before any dialog was built. The field is
     * never cleared, so a later call dismisses the same dialog again.
     */
    private void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    private EditText mIdentityTextBox = null;
    private EditText mPasswordTextBox = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set in onCreateView. ExecuteSignInTask dereferences it without a check.
     */
    private IAuth mAuth = null;
    /**
     * Defaults to false, so a fragment made by newInstance() always goes on to News after signing
     * in.
     */
    private boolean mPop = false;
}
