/*
 * Runs a TaskFragment whose background work blocks on a latch, so each test decides exactly when
 * the work ends. The AsyncTask executor is replaced with one that starts and remembers a new
 * thread. start launches the job through FragmentUtils and checks the progress dialog. finishWork
 * releases the latch, joins the thread and drains the main looper, so the fragment's callbacks
 * arrive in order. Host records every callback, and the tests assert their sequence and that the
 * task fragment is removed afterwards.
 */
package com.gartaro.mobile.tasks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.app.ActionBarActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {

    /**
     * isActive decides whether the listener receives the outcome now; each callback is recorded in
     * calls for the order checks.
     */
    public static class Host extends ActionBarActivity implements TaskFragment.OnTaskCompleteListener {
        boolean active = true;
        final List<String> calls = new ArrayList<>();
        @Override public void setInProgress(boolean inProgress) {}
        @Override public boolean isActive() { return active; }
        @Override public void onTaskComplete(TaskFragment<?> f) { calls.add("complete:" + f.getResult()); }
        @Override public void onTaskError(TaskFragment<?> f) { calls.add("error"); }
    }

    /**
     * The work blocks on release, so the test decides when it ends; it then either throws with
     * failure as its message or returns done.
     */
    public static class Job extends TaskFragment<String> {
        final CountDownLatch release = new CountDownLatch(1);
        String failure;
        @Override public String doBackgroundWork() throws Exception {
            release.await();
            if (failure != null) throw new Exception(failure);
            return "done";
        }
        @Override protected void onTaskEnd() { ((Host) getActivity()).calls.add("end"); }
        @Override protected void onTaskSuccess(String result) { ((Host) getActivity()).calls.add("success:" + result); }
    }

    private Thread worker;
    private ActivityController<Host> controller;
    private Host host;
    private final Job job = new Job();

    @Before
    public void setUp() {
        // Every AsyncTask runs on a new thread kept in worker, so the tests can join it.
        ShadowPausedAsyncTask.overrideExecutor(r -> (worker = new Thread(r)).start());
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
    }

    /** Starts the job, checks its progress dialog while the work runs, and returns the dialog. */
    private ProgressDialog start() {
        FragmentUtils.startTask(host.getSupportFragmentManager(), job);
        // Lets the fragment transaction run and the progress dialog appear.
        idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Progress", shadowOf(progress).getTitle());
        assertEquals("Please wait...", shadowOf(progress).getMessage());
        return progress;
    }

    private void finishWork() throws InterruptedException {
        job.release.countDown();
        // Joining before idling makes sure the result has been posted to the main looper.
        worker.join();
        idleMainLooper();
    }

    private boolean attached() {
        return host.getSupportFragmentManager().findFragmentByTag("task") != null;
    }

    @Test
    public void success() throws Exception {
        ProgressDialog progress = start();
        finishWork();
        assertFalse(progress.isShowing());
        // The fragment's own end and success hooks run before the listener's onTaskComplete.
        assertEquals(asList("end", "success:done", "complete:done"), host.calls);
        assertFalse(attached());
    }

    @Test
    public void failureShowsErrorDialog() throws Exception {
        job.failure = "No network";
        start();
        finishWork();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops..", shadowOf(error).getTitle());
        assertEquals("No network", shadowOf(error).getMessage());
        // The listener hears of the error only when Close is pressed.
        assertEquals(asList("end"), host.calls);
        assertEquals("Close", error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(asList("end", "error"), host.calls);
        assertFalse(attached());
    }

    @Test
    public void cancellingProgressEndsInError() throws Exception {
        ProgressDialog progress = start();
        progress.cancel();
        idleMainLooper();
        // The latch is never released, so join returning shows that cancelling ends the blocked
        // work.
        worker.join();
        idleMainLooper();
        assertEquals(asList("end", "error"), host.calls);
        // No error dialog follows a cancel; the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(attached());
    }

    @Test
    public void inactiveListenerGetsOutcomeOnResume() throws Exception {
        host.active = false;
        start();
        finishWork();
        // The fragment's own hooks run at once, but the listener's result waits and the fragment
        // stays attached.
        assertEquals(asList("end", "success:done"), host.calls);
        assertTrue(attached());
        controller.pause();
        host.active = true;
        // Resuming with an active listener delivers the held result and removes the fragment.
        controller.resume();
        idleMainLooper();
        assertEquals(asList("end", "success:done", "complete:done"), host.calls);
        assertFalse(attached());
    }
}
