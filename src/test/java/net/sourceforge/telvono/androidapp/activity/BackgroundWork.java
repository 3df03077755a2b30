/*
 * Executor that, when constructed, installs itself as the executor behind Robolectric's paused
 * AsyncTask shadow, so AsyncTask background work is queued here instead of running. run() drains
 * the queue in order, including work queued while draining, then idles the main looper so that
 * onPostExecute and other posted callbacks run.
 */
package net.sourceforge.telvono.androidapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Holds the app's AsyncTasks until run() is called, so that a test decides
 * when their background work happens.
 */
public class BackgroundWork implements Executor {
	private final List<Runnable> mQueued = new ArrayList<Runnable>();

	public BackgroundWork() {
		ShadowPausedAsyncTask.overrideExecutor(this);
	}

	@Override
	public void execute(Runnable work) {
		mQueued.add(work);
	}

	/**
	 * Runs the queued background work, then what it handed to the main
	 * thread.
	 */
	public void run() {
		while (!mQueued.isEmpty()) {
			mQueued.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
