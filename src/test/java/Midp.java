import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs a MIDlet in MicroEmulator's Headless (memory RMS), started once per JVM
 * with the system class loader, so that tests read the MIDlet's statics.
 */
public class Midp {
	private static boolean started;

	/** Starts Headless with the MIDlet class and any further Headless options, unless it already runs. */
	public static synchronized void start(Class<?> midlet, String... options) throws InterruptedException {
		// Only the first call starts anything. Later calls return at once, even with another
		// MIDlet class or other options, so every test class in the JVM shares the first MIDlet.
		if (started) return;
		started = true;
		String[] args = new String[options.length + 3];
		args[0] = "--usesystemclassloader";
		args[1] = "--quiet";
		System.arraycopy(options, 0, args, 2, options.length);
		args[args.length - 1] = midlet.getName();
		// on a thread of its own, so the test thread keeps no MIDlet context
		Thread t = new Thread(() -> Headless.main(args));
		t.start();
		// The call returns only once Headless.main has returned on that thread.
		t.join();
	}

	/** Runs code on the MIDlet's event thread and waits for it to finish. */
	public static void run(Runnable code) throws Exception {
		FutureTask<Object> task = new FutureTask<>(code, null);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
		// A task not run within 10 seconds fails with TimeoutException; an exception thrown by
		// code comes back wrapped in ExecutionException.
		task.get(10, TimeUnit.SECONDS);
	}

	/** Waits up to ms milliseconds for the condition; tells whether it came true. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the clock, so it is tried at least once even when ms
			// is 0.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
		return true;
	}
}
