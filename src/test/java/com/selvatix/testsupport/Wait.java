package com.selvatix.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Bounded waits for work on background threads whose callbacks are posted to the main looper. */
public final class Wait {

	private Wait() {
	}

	/** Runs the main looper until cond holds; fails after 20 s. */
	public static void until(BooleanSupplier cond) {
		until(cond, null, null);
	}

	/**
	 * Same, and hands service the services the app starts that deliver accepts (Robolectric only
	 * records started services).
	 */
	public static void until(BooleanSupplier cond, Service service, Predicate<Intent> deliver) {
		poll(cond, false, service, deliver);
	}

	/** Runs the main looper, its clock 50 ms on each round, until cond holds; fails after 20 s. */
	public static void untilClock(BooleanSupplier cond) {
		untilClock(cond, null);
	}

	/** Same, and hands service every service the app starts. */
	public static void untilClock(BooleanSupplier cond, Service service) {
		poll(cond, true, service, i -> true);
	}

	/** Without the clock the looper runs before each check, with it after. */
	private static void poll(BooleanSupplier cond, boolean clock, Service service, Predicate<Intent> deliver) {
		long deadline = System.currentTimeMillis() + 20000;
		int startId = 0;
		while (true) {
			if (!clock) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("condition not met within 20 s", System.currentTimeMillis() < deadline);
			if (clock) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			Intent started;
			while (service != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (deliver.test(started)) {
					service.onStartCommand(started, 0, ++startId);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
