package au.com.meltefen.util;

/**
 * Thread helpers.
 */
public final class ThreadUtil {

	private ThreadUtil() {}

	/**
	 * Sleeps the whole time even when interrupted; an interrupt is kept and set again on return.
	 */
	public static void uninterruptedSleep(long ms) {
		boolean interrupted = false;
		// The deadline uses nanoTime, which clock changes do not move; 1 ms is 1,000,000 ns.
		long end = System.nanoTime() + ms * 1000000L;
		// After each wake-up it sleeps again for the time left; a ms of 0 or less does not sleep
		// at all.
		for (long left = ms; left > 0; left = (end - System.nanoTime()) / 1000000L) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	/**
	 * Sleeps; an interrupt ends it with InterruptedException.
	 */
	public static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/**
	 * Rethrows the very throwable, checked or not, without declaring it.
	 */
	public static void throwAsUnchecked(Throwable throwable) {
		// The RuntimeException type argument lets the throw compile without a throws clause. The
		// cast is erased at run time, so the throwable passed in is the one thrown.
		ThreadUtil.<RuntimeException>throwAs(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwAs(Throwable throwable) throws T {
		throw (T) throwable;
	}

}
