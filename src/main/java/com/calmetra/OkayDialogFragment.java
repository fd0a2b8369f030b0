/*
 * A fragment with one Okay button. Pressing it asks the main activity to switch to the News
 * screen, so the user leaves this screen and the news is loaded again.
 */
package com.calmetra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shown in place of the current screen when the portal's host can't be found. Okay tries News again.
 */
public class OkayDialogFragment extends Fragment
{
    public static OkayDialogFragment newInstance()
    {
        return new OkayDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.okay_dialog, container, false);

        Button okayButton = (Button)view.findViewById(R.id.btnOkay);
        okayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.getMainActivity().ChangeFragment(MainActivity.MainMenuButtons.News);
            }
        });

        return view;
    }
}
