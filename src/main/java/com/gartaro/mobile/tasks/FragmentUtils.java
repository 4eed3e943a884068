/*
 * Static helpers for fragment transactions and form fields: they swap the fragment that fills the
 * screen's content area, add a task fragment or a single dialog by tag, append text to labels, and
 * read trimmed input.
 */
package com.gartaro.mobile.tasks;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class FragmentUtils
{

	public static void addFragment(FragmentManager mgr, Fragment frg, boolean addToStack)
	{
		FragmentTransaction ft = mgr.beginTransaction();
		ft.replace(android.R.id.content, frg);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The replaced fragment goes on the back stack only if one already fills the content area,
		// so the first screen is never pushed and Back cannot return to an empty container.
		if (addToStack && mgr.findFragmentById(android.R.id.content) != null)
			ft.addToBackStack(null);
		ft.commit();
	}



	public static void startTask(FragmentManager mgr, TaskFragment<?> taskFragment)
	{
		mgr.beginTransaction().add(taskFragment, "task").commit();
	}



	public static void showDialog(FragmentManager mgr, DialogFragment dialogFragment)
	{
		// The shared "dlg" tag allows one dialog added here at a time; a call made while one is
		// present does nothing.
		if (mgr.findFragmentByTag("dlg") == null)
			mgr.beginTransaction().add(dialogFragment, "dlg").commit();
	}



	public static void fixLabelsFormat(View v, String format, int ...ids)
	{
		for (int id:ids)
		{
			TextView txt = (TextView) v.findViewById(id);
			// Each label's current text fills the format, so "%s*" turns "Name" into "Name*".
			txt.setText(String.format(format, txt.getText()));
		}
	}



	public static void setMandatoryLabels(View v, int ...ids)
	{
		fixLabelsFormat(v, "%s*", ids);
	}



	public static boolean isEmpty(String s)
	{
		// Whitespace-only input counts as empty, so "  " gives true, as does null.
		return s == null || s.trim().length() == 0;
	}



	public static String getText(EditText text)
	{
		return text.getEditableText().toString().trim();
	}

}
