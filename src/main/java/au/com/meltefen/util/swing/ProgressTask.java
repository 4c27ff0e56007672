package au.com.meltefen.util.swing;

import au.com.meltefen.util.ThreadUtil;

/**
 * Use with {@link ProgressWorker} to manage long running tasks. {@link #init()}, {@link #handleResult},
 * {@link #handleException}, {@link #handleCancellation} and {@link #complete} will be called on the swing event
 * dispatch thread.
 */
public abstract class ProgressTask<T> {

	private ProgressWorker<T> worker;

	/**
	 * Synchronized because the worker is set on the event dispatch thread but may be read from the
	 * background thread.
	 */
	protected final synchronized ProgressWorker<T> getWorker() {
		return worker;
	}

	final synchronized void setWorker(ProgressWorker<T> worker) {
		this.worker = worker;
	}

	/** Override to do initialisation on the swing thread. */
	public void init() {
	}

	/** Override to do work in the background. */
	public abstract T doInBackground(ProgressListener progress) throws Exception;

	/** Override to update the ui when the work is complete. */
	public void handleResult(T result, ProgressListener progress) {
	}

	/**
	 * Override to update the ui when either the task itself throws an exception or there is an error invoking the task.
	 */
	public void handleException(Throwable throwable, ProgressListener progress) {
		// By default the failure is rethrown unchecked on the event dispatch thread, so a task
		// that expects errors must override this.
		ThreadUtil.throwAsUnchecked(throwable);
	}

	/** Override to update the ui if the task is cancelled. */
	public void handleCancellation(ProgressListener progress) {
		// A task that can be cancelled must override this; the default throws on the event
		// dispatch thread.
		throw new UnsupportedOperationException("cancellation not supported");
	}

	/** Override to do cleanup after handle* is complete. */
	public void complete() {
	}

}
