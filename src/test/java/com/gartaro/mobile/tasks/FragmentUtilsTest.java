/*
 * Exercises the static FragmentUtils helpers inside the TaskFragmentTest.Host activity: adding
 * fragments, showing one dialog under a fixed tag, marking mandatory labels and spotting blank
 * text.
 */
package com.gartaro.mobile.tasks;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    private final FragmentManager mgr =
            Robolectric.setupActivity(TaskFragmentTest.Host.class).getSupportFragmentManager();

    @Test
    public void addFragmentStacksOnlyOverAnotherFragment() {
        // The first add, with stacking asked for, creates no back stack entry, since there is
        // nothing to go back to.
        FragmentUtils.addFragment(mgr, new Fragment(), true);
        // Commits are applied later, so pending transactions are run before each check.
        mgr.executePendingTransactions();
        assertEquals(0, mgr.getBackStackEntryCount());
        Fragment second = new Fragment();
        FragmentUtils.addFragment(mgr, second, true);
        mgr.executePendingTransactions();
        assertEquals(1, mgr.getBackStackEntryCount());
        assertSame(second, mgr.findFragmentById(android.R.id.content));
        // Without stacking, no entry is added, even over another fragment.
        FragmentUtils.addFragment(mgr, new Fragment(), false);
        mgr.executePendingTransactions();
        assertEquals(1, mgr.getBackStackEntryCount());
    }

    @Test
    public void showDialogKeepsOnlyTheFirst() {
        DialogFragment first = new DialogFragment(), second = new DialogFragment();
        FragmentUtils.showDialog(mgr, first);
        mgr.executePendingTransactions();
        // The tag dlg is already taken, so this dialog is never added.
        FragmentUtils.showDialog(mgr, second);
        mgr.executePendingTransactions();
        assertSame(first, mgr.findFragmentByTag("dlg"));
        assertFalse(second.isAdded());
    }

    @Test
    public void labelsAndEmptiness() {
        LinearLayout form = new LinearLayout(Robolectric.setupActivity(TaskFragmentTest.Host.class));
        TextView label = new TextView(form.getContext());
        label.setId(7);
        label.setText("Name");
        form.addView(label);
        // Appends * to the text of the view with id 7 in the form.
        FragmentUtils.setMandatoryLabels(form, 7);
        assertEquals("Name*", label.getText().toString());
        assertTrue(FragmentUtils.isEmpty(null));
        // Blank means null or whitespace only; surrounding spaces do not hide a letter.
        assertTrue(FragmentUtils.isEmpty(" \t\n"));
        assertFalse(FragmentUtils.isEmpty(" a "));
    }
}
