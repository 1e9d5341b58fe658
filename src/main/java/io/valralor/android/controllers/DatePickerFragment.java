/*
 * Wraps a platform DatePickerDialog in a DialogFragment so a caller can show a picker preset to a
 * given Calendar and receive the chosen date through its own listener. The show overload stores
 * both before calling the framework show, and onCreateDialog reads them when it builds the dialog.
 */
package io.valralor.android.controllers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    private Calendar calendar;

    public DatePickerDialog.OnDateSetListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With no calendar supplied, the dialog opens on today's date. Neither field is kept in a
        // bundle, so a dialog rebuilt by the framework also starts from today.
        if (calendar == null) calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog takes.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(requireContext(), listener, year, month, day);
    }

    public void show(FragmentManager fragmentManager, Calendar calendar, DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
        this.calendar = calendar;
        show(fragmentManager, "DatePickerFragment");
    }
}
