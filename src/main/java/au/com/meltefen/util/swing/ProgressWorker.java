/*
 * Runs a ProgressTask on a SwingWorker background thread and routes its callbacks onto the event
 * dispatch thread. doInBackground first sets the worker and runs init on the EDT, then runs the
 * task. Afterwards it publishes a marker and blocks until process has reached it, so every earlier
 * update is delivered before the result handlers run. done picks handleResult, handleException or
 * handleCancellation, then publishes a second marker whose processing runs complete() and releases
 * completeLatch for waiters. Because done can be called before doInBackground has returned, the
 * two flags guarded by the publisher's lock defer it until then.
 */
package au.com.meltefen.util.swing;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressWorker<T> extends SwingWorker<T, ProgressUpdate> {

	private static final Logger log = LoggerFactory.getLogger(ProgressWorker.class);

	/**
	 * Shared counter giving each worker a number, so log lines from concurrent workers can be told
	 * apart.
	 */
	private static final AtomicInteger idGen = new AtomicInteger();

	/**
	 * Both markers are matched by reference in process, so a task's own update with the same text
	 * is never mistaken for one.
	 */
	private static final ProgressUpdate doInBackgroundMarker = new ProgressUpdate("doInBackgroundMarker");

	private static final ProgressUpdate completeMarker = new ProgressUpdate("completeMarker");

	private final int id = idGen.incrementAndGet();

	private final ProgressTask<T> task;

	private final ProgressPublisher publisher = new ProgressPublisher();

	private final CountDownLatch doInBackgroundLatch = new CountDownLatch(1);

	/**
	 * doInBackgroundComplete and doneCalled are only read and written while holding the
	 * publisher's lock, which settles the race between done and the finally block of
	 * doInBackground.
	 */
	private boolean doInBackgroundComplete;

	private boolean doneCalled;

	/**
	 * Set by each handle* method before it delegates, and checked after dispatch to detect
	 * overrides that never reached them.
	 */
	private boolean handlerCalled;

	private final CountDownLatch completeLatch = new CountDownLatch(1);

	/**
	 * Must be called on the EDT, otherwise it throws AssertionError.
	 */
	public static <T> ProgressWorker<T> invoke(ProgressTask<T> task) {
		SwingUtil.assertIsEventDispatchThread();
		ProgressWorker<T> w = new ProgressWorker<T>(task);
		w.execute();
		return w;
	}

	protected ProgressWorker(ProgressTask<T> task) {
		this.task = task;
	}

	protected void init() {
		log.debug("(" + id + ") ProgressTask.init() - " + task.getClass().getName());
		task.init();
	}

	@Override
	protected final T doInBackground() throws Exception {
		try {
			// An exception from init leaves here wrapped in InvocationTargetException, which is
			// what handleException then receives as the cause.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					task.setWorker(ProgressWorker.this);
					init();
				}
			});
			log.debug("(" + id + ") ProgressTask.doInBackground() - " + task.getClass().getName());
			// execute sub-classed long running task
			T result = task.doInBackground(publisher);
			// publish marker behind all earlier updates
			publisher.update(doInBackgroundMarker);
			// wait until the EDT has processed all earlier updates
			doInBackgroundLatch.await();
			return result;
		} finally {
			// Runs on success, failure or interruption, since cancel(true) can interrupt the latch
			// wait.
			synchronized (publisher) {
				doInBackgroundComplete = true;
				// if done has already been called then call it in EDT
				if (doneCalled) {
					// done already ran and returned early, so it is queued again now that the
					// background work is over.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							done();
						}
					});
				}
			}
		}
	}

	@Override
	protected final void done() {
		synchronized (publisher) {
			doneCalled = true;
			if (!doInBackgroundComplete) {
				// doInBackground() is still running, execute done() later via invokeLater(), after it completes
				return;
			}
			try {
				if (isCancelled()) {
					handleCancellation();
				} else {
					// With no cancellation, get() yields the task's result or throws
					// ExecutionException wrapping what doInBackground threw.
					handleResult(get());
				}
			} catch (ExecutionException ex) {
				handleException(ex.getCause());
			} catch (InterruptedException ex) {
				throw new RuntimeException("swing event dispatch thread interrupted", ex);
			} finally {
				// Published even if a handler throws, so complete() and anyone in awaitCompletion
				// still proceed.
				publisher.update(completeMarker);
			}
			if (!handlerCalled) {
				log.error("ProgressTask.handle*() not called from overidden implementation");
			}
		}
	}

	protected void handleResult(T result) {
		handlerCalled = true;
		log.debug("(" + id + ") ProgressTask.handleResult() - " + task.getClass().getName());
		task.handleResult(result, publisher);
	}

	protected void handleException(Throwable throwable) {
		handlerCalled = true;
		log.debug("(" + id + ") ProgressTask.handleException() - " + task.getClass().getName());
		task.handleException(throwable, publisher);
	}

	protected void handleCancellation() {
		handlerCalled = true;
		log.debug("(" + id + ") ProgressTask.handleCancellation() - " + task.getClass().getName());
		task.handleCancellation(publisher);
	}

	// Handles the internal markers and passes all other updates on to process(ProgressUpdate)
	@Override
	protected final void process(List<ProgressUpdate> updates) {
		// Several published values may arrive in one list, and markers are handled in their place
		// in that order.
		for (ProgressUpdate update : updates) {
			if (update == doInBackgroundMarker) {
				// all earlier updates are processed, let doInBackground() return
				doInBackgroundLatch.countDown();
			} else if (update == completeMarker) {
				// wake up anything waiting for completion
				complete();
				// Counted down after complete() returns, so awaitCompletion only wakes once the
				// task's cleanup has run.
				completeLatch.countDown();
			} else {
				// normal update
				process(update);
			}
		}
	}

	/**
	 * Hook for subclasses; by default, normal updates are ignored.
	 */
	protected void process(ProgressUpdate update) {
	}

	protected void complete() {
		log.debug("(" + id + ") ProgressTask.complete() - " + task.getClass().getName());
		task.complete();
	}

	// checks if a handler method was called
	public final boolean isHandlerCalled() {
		return handlerCalled;
	}

	public final boolean isComplete() {
		return completeLatch.getCount() == 0L;
	}

	/**
	 * Must not be called on the EDT, since the latch is only released by processing on that
	 * thread.
	 */
	public final void awaitCompletion() throws InterruptedException {
		completeLatch.await();
	}

	/**
	 * Returns false if the timeout passes before completion.
	 */
	public final boolean awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException {
		return completeLatch.await(timeout, unit);
	}

	/**
	 * Exposes SwingWorker's protected publish to the task as a ProgressListener.
	 */
	private class ProgressPublisher implements ProgressListener {
		public void update(ProgressUpdate value) {
			publish(value);
		}
	}

}
