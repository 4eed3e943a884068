/*
 * Runs one background job per fragment instance, started in onCreate, and keeps it alive across
 * activity recreation by retaining the instance. The inner AsyncTask calls doBackgroundWork on a
 * worker thread and stores the result or exception in outer fields. Back on the main thread,
 * endTask dismisses the progress UI and sends the outcome down the success, cancel or error path.
 * The host activity must implement OnTaskCompleteListener, because it is cast without a check.
 * Outcomes reach it through detach, which reports and then removes the fragment; onResume delivers
 * again an outcome that finished while no active activity could take it.
 */
package com.gartaro.mobile.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

public abstract class TaskFragment<T> extends Fragment implements
DialogInterface.OnCancelListener
{

	/**
	 * The host activity implements this: setInProgress drives its own busy indicator when no
	 * progress dialog is used, and isActive decides whether outcomes are delivered and the
	 * fragment removed.
	 */
	public static interface OnTaskCompleteListener
	{
		void setInProgress(boolean inProgress);
		boolean isActive();
		void onTaskComplete(TaskFragment<?> frag);
		void onTaskError(TaskFragment<?> frag);
	}

	private BaseTask task;
	private ProgressDialog progress;
	private Exception exception;
	private boolean userCancelled;
	private T result;

	// this is for knowing when the callbacks can be called
	boolean mReady = false;
	boolean mQuitting = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The instance is retained, so the task, result and exception survive configuration
		// changes, and onCreate, and with it execute, runs once per instance.
		setRetainInstance(true);
		task = new BaseTask();
		task.execute();
		Log.d(getClass().getSimpleName(), "NEW TASK FRAGMENT");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// This runs again for each new activity, so the progress UI is rebuilt for whichever
		// activity is attached while the task still runs.
		if (task.isRunning())
		{
			if (shouldShowProgressDialog())
			{
				progress = new ProgressDialog(getActivity());
				String title = getProgressTitle();
				if (!TextUtils.isEmpty(title))
					progress.setTitle(title);
				progress.setCancelable(isCancellable());
				// Cancelling the dialog, for example with Back, reaches onCancel and stops the
				// task.
				progress.setOnCancelListener(this);
				progress.setMessage(getProgressMessage());
				progress.show();
			}
			else
				((OnTaskCompleteListener) getActivity()).setInProgress(true);
		}

		// An error recorded while no activity was attached is shown once the new activity exists.
		if (exception != null)
			onTaskError();

		// mReady is written under the task's monitor, the same lock that onDestroy and onDetach
		// take.
		synchronized (task)
		{
			mReady = true;
		}
	}



	protected void updateProgressMessage(String msg)
	{
		if (progress != null)
			progress.setMessage(msg);
	}

	private boolean mUseProgressDialog = true;
	private boolean mUseErrorDialog = true;



	protected String getProgressMessage()
	{
		return "Please wait...";
	}



	protected String getProgressTitle()
	{
		return "Progress";
	}



	protected boolean isCancellable()
	{
		return true;
	}



	protected void onPreTaskStart()
	{
	}

	public abstract T doBackgroundWork() throws Exception;



	protected void onTaskStartInBackground()
	{
	}



	protected void onTaskSuccess(T result)
	{
	}



	protected String getPositiveButtonErrorDialogTitle()
	{
		return "Close";
	}



	protected String getNegativeButtonErrorDialogTitle()
	{
		return null;
	}



	protected DialogInterface.OnClickListener getErrorDialogPositiveOnClickListener()
	{
		return null;
	}



	protected DialogInterface.OnClickListener getErrorDialogNegativeOnClickListener()
	{
		return null;
	}



	protected String getErrorDialogTitle()
	{
		return "Oops..";
	}



	protected void onTaskError()
	{
		Activity activity = getActivity();

		if (activity != null)
		{
			if (shouldShowErrorDialog())
			{
				if (getFragmentManager().findFragmentByTag(getErrorTag()) == null)
				{
					// The dialog holds this fragment through the fragment manager, so its buttons
					// can find it after recreation; the tag check keeps one error dialog per
					// subclass.
					ErrorDialog dlg = ErrorDialog.newInstance(getErrorDialogTitle(), getErrorMessage(), getPositiveButtonErrorDialogTitle(), getNegativeButtonErrorDialogTitle(), this);
					// The dialog cannot be cancelled, so a button press, which calls detach, is
					// the only way to close it.
					dlg.setCancelable(false);
					getFragmentManager().beginTransaction().add(dlg, getErrorTag()).commit();
				}
			}
			else
				detach(false);// this method is only called when the task failed
		}
	}



	private String getErrorTag()
	{
		// A subclass named LoginTask gets the tag "LoginTask.Error".
		return getClass().getSimpleName() + ".Error";
	}



	protected boolean shouldShowErrorDialog()
	{
		return mUseErrorDialog;
	}



	public void setUseErrorDialog(boolean useErrorDialog)
	{
		this.mUseErrorDialog = useErrorDialog;
	}



	protected void onTaskEnd()
	{
	}



	public String getErrorMessage()
	{
		return exception.getMessage();
	}



	public T getResult()
	{
		return result;
	}



	public void setUseProgressDialogVisible(boolean useProgressDialog)
	{
		mUseProgressDialog = useProgressDialog;
	}



	public boolean shouldShowProgressDialog()
	{
		return mUseProgressDialog;
	}



	protected void onDetach(boolean success)
	{

	}



	/**
	 * detaches the fragment from the parent activity
	 */
	final void detach(boolean success)
	{
		onDetach(success);
		OnTaskCompleteListener listener = (OnTaskCompleteListener) getActivity();
		// With no activity, or an inactive one, nothing is reported and the fragment stays, so a
		// later onResume can deliver the outcome; the onDetach hook runs in either case.
		if (listener != null && listener.isActive())
		{
			if (success)
				listener.onTaskComplete(this);
			else
				listener.onTaskError(this);
			FragmentManager mgr = getFragmentManager();
			if (mgr != null)
				mgr.beginTransaction().remove(this).commit();
		}
	}



	protected boolean isTaskListenerActive()
	{
		return getActivity() != null && ((OnTaskCompleteListener) getActivity()).isActive();
	}



	protected String getSafeString(int resId, String fallBack)
	{
		return getActivity() != null ? getActivity().getString(resId) : fallBack;
	}



	public static class ErrorDialog extends DialogFragment
	{

		public static ErrorDialog newInstance(String title, String message, String positiveBtn, String negativeBtn, TaskFragment<?> parent)
		{
			ErrorDialog dlg = new ErrorDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			args.putString("pos", positiveBtn);
			args.putString("neg", negativeBtn);
			// putFragment stores a reference that getFragment turns back into the parent fragment
			// inside the click handlers.
			parent.getFragmentManager().putFragment(args, "parent", parent);
			dlg.setArguments(args);
			return dlg;
		}



		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Bundle args = getArguments();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getString("title")).setMessage(args.getString("message"));
			// An empty or null label leaves the button out; with the default labels only the
			// positive "Close" button appears.
			if (!TextUtils.isEmpty(args.getString("pos")))
				builder.setPositiveButton(args.getString("pos"), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						TaskFragment<?> parent = (TaskFragment<?>) getFragmentManager().getFragment(getArguments(), "parent");
						DialogInterface.OnClickListener listener = parent.getErrorDialogPositiveOnClickListener();
						if (listener != null)
							listener.onClick(dialog, which);
						// Whichever button is pressed, the failure is reported and the fragment
						// removed after the subclass listener runs.
						parent.detach(false);
					}
				});
			if (!TextUtils.isEmpty(args.getString("neg")))
				builder.setNegativeButton(args.getString("neg"), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						TaskFragment<?> parent = (TaskFragment<?>) getFragmentManager().getFragment(getArguments(), "parent");
						DialogInterface.OnClickListener listener = parent.getErrorDialogNegativeOnClickListener();
						if (listener != null)
							listener.onClick(dialog, which);
						parent.detach(false);
					}
				});

			return builder.create();
		}
	}



	public Exception getError()
	{
		return exception;
	}



	protected class BaseTask extends AsyncTask<Void, Void, T>
	{
		private boolean running;



		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			onPreTaskStart();
			// This is set on the main thread inside execute, so isRunning is already true when
			// onActivityCreated first checks it.
			running = true;
		}



		@Override
		protected void onPostExecute(T res)
		{
			onTaskEnded(res);
		}



		private void onTaskEnded(T res)
		{
			running = false;
			result = res;
			endTask(true);
		}



		// first is false when onResume delivers the outcome again; the hooks then do not rerun.
		private void endTask(boolean first)
		{
			if (progress != null)
				progress.dismiss();

			Activity activity = TaskFragment.this.getActivity();
			if (activity != null)
				((OnTaskCompleteListener) getActivity()).setInProgress(false);

			if (first)
				onTaskEnd();
			// Cancellation by the user takes priority; success needs no stored exception, and
			// otherwise the error path runs, including for forceCancel.
			if (userCancelled)
				detach(false);
			else if (exception == null)
			{
				if (first)
					onTaskSuccess(result);
				detach(true);
			}
			else
				onTaskError();
		}



		@Override
		protected T doInBackground(Void... params)
		{
			onTaskStartInBackground();
			T res = null;
			try
			{
				res = doBackgroundWork();
			}
			catch (Exception ex)
			{
				// The exception is kept instead of thrown, so the task still ends with a null
				// result and endTask takes the error path.
				exception = ex;
				Log.d(getClass().getName(), "", ex);
			}
			return res;
		}



		public boolean isRunning()
		{
			return running;
		}



		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled task ends through the same path with a null result; userCancelled or the
			// exception from forceCancel picks the branch.
			onTaskEnded(null);
		}
	}



	@Override
	public void onCancel(DialogInterface dialog)
	{
		cancelTask();
		// onCancelled is posted later to the main thread, so this flag is already set when endTask
		// reads it.
		userCancelled = true;
	}



	private boolean cancelTask()
	{
		boolean res = true;
		// Returns false when the task has already finished, so nothing is cancelled.
		if (task != null && task.isRunning())
			task.cancel(true);
		else
			res = false;
		return res;
	}



	protected boolean forceCancel(String reason)
	{
		boolean res = cancelTask();
		// The reason is recorded only when the cancel took effect, and it becomes the error
		// dialog's message.
		if (res)
			exception = new RuntimeException(reason);
		return res;
	}



	@Override
	public void onResume()
	{
		super.onResume();
		// finish a task that is no longer running
		if (task != null && !task.isRunning())
			task.endTask(false);
	}



	public void restart()
	{
		synchronized (task)
		{
		}
	}



	@Override
	public void onDestroy()
	{
		synchronized (task)
		{
			mReady = false;
			mQuitting = true;
		}

		Log.d(getClass().getSimpleName(), "DESTROY TASK FRAGMENT");
		super.onDestroy();
	}



	@Override
	public void onDetach()
	{
		synchronized (task)
		{
			mReady = false;
			// The dialog belongs to the departing activity, so it is dismissed and dropped;
			// onActivityCreated creates a new one if the task is still running.
			if (progress != null)
			{
				progress.dismiss();
				progress = null;
			}
		}
		super.onDetach();
	}

}
