/*
 * Screen with a toggle that shows whether Gcm notifications are enabled, plus a Continue button.
 * Continue starts a SaveNotificationsTask with the toggle's state: its background step either
 * turns notifications on, or disables them and unregisters, and its UI-thread finish pops back or
 * opens News depending on mPop. Flipping the toggle saves nothing; only Continue applies it.
 */
package com.calmetra;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.calmetra.api.Gcm;

/**
 * Turns push notifications on or off.
 */
public class ToggleNotificationsFragment extends Fragment
{
    public static ToggleNotificationsFragment newInstance()
    {
        return new ToggleNotificationsFragment();
    }

    /**
     * When pop is true, Continue pops this fragment off the back stack instead of opening the news.
     * As in RegisterFragment, the flag is kept only in the field.
     */
    public static ToggleNotificationsFragment newInstance(boolean pop)
    {
        ToggleNotificationsFragment frag = new ToggleNotificationsFragment();
        frag.mPop = pop;

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.toggle_notifications, container, false);

        final ToggleButton notificationToggle = (ToggleButton)view.findViewById(R.id.btnNotificationToggle);
        // The starting state comes from Gcm, so reopening the screen shows the saved setting
        // rather than the layout's default.
        notificationToggle.setChecked(Gcm.notificationsEnabled());

        Button continueButton = (Button)view.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle is read at click time. Each click starts a new task, so two quick
                // clicks run two saves and two navigations.
                new SaveNotificationsTask(notificationToggle.isChecked()).execute();
            }
        });

        return view;
    }

    /**
     * Registers or unregisters off the UI thread, then leaves this screen.
     */
    private class SaveNotificationsTask extends AsyncTask<Void, Void, Void>
    {
        private boolean mTurnOn = false;

        public SaveNotificationsTask(boolean turnOn)
        {
            mTurnOn = turnOn;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // On runs only turnOnNotifications. Off first clears the enabled flag and then
            // unregisters.
            if (mTurnOn)
            {
                Gcm.turnOnNotifications();
            }
            else
            {
                Gcm.ableNotifications(false);
                Gcm.unRegister();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // This runs on the UI thread once the Gcm calls have returned, so the screen is left
            // only after the change is done. getActivity needs the fragment to still be attached.
            if (mPop)
                getActivity().getSupportFragmentManager().popBackStack();
            else
                MainActivity.getMainActivity().ChangeFragment(MainActivity.MainMenuButtons.News);
        }
    }

    /**
     * Defaults to false, so a fragment made by newInstance() goes on to News after Continue.
     */
    private boolean mPop = false;
}
