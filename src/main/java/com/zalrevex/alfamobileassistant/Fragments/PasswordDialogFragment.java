/*
 * Shows the password dialog as a DialogFragment, so the platform's fragment manager handles
 * showing and recreating it.
 */
package com.zalrevex.alfamobileassistant.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zalrevex.alfamobileassistant.Dialogs.Dialogs;
import com.zalrevex.alfamobileassistant.MainActivity;

public class PasswordDialogFragment extends DialogFragment {

    public static PasswordDialogFragment newInstance(MainActivity activity) {
        return new PasswordDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built from getActivity(), the activity the fragment is attached to when
        // the dialog is created.
        return Dialogs.createDialogPassword(getActivity());
    }
}
