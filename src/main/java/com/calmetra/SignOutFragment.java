/*
 * Shows the signed-in user's first and last names, read from User's static getters, with a Sign
 * Out button. The button clears User, sets the main menu's Sign row back to sign in, and then
 * opens News.
 */
package com.calmetra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calmetra.api.User;

/**
 * Names the signed-in user and signs them out.
 */
public class SignOutFragment extends Fragment
{
    public static SignOutFragment newInstance()
    {
        return new SignOutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sign_out, container, false);

        TextView name = (TextView)view.findViewById(R.id.tvSignedInName);
        // The names are joined with one space. A null name appears as the text "null", and an
        // empty one leaves a stray leading or trailing space.
        name.setText(User.getFirstName() + " " + User.getLastName());

        Button signOutButton = (Button)view.findViewById(R.id.btnSignOut);
        signOutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // User is cleared before the menu label and the screen change, so News opens with
                // nobody signed in.
                User.signOut();

                // Switch the main menu sign button back to "sign in" and go to the news.
                MainActivity.getMainActivity().changeMainMenuButtonText(MainActivity.MainMenuButtons.Sign, getResources().getString(R.string.MainMenuSignInButton));
                MainActivity.getMainActivity().ChangeFragment(MainActivity.MainMenuButtons.News);
            }
        });

        return view;
    }
}
