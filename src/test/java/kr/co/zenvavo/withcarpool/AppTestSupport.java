/*
 * Test helpers that poll the main Looper for answers HttpRequester posts there, and that clear its
 * static singleton so each test builds a new one on its own application.
 */
package kr.co.zenvavo.withcarpool;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import kr.co.zenvavo.withcarpool.net.HttpRequester;

/**
 * Shared by the tests and the start: the app's requests answer on the main Looper, which runs
 * only when idled here.
 */
public final class AppTestSupport {
	private AppTestSupport() {}

	/**
	 * Runs the main Looper until the condition holds, for ten seconds at the most.
	 */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Returns false on timeout instead of throwing, so callers wrap it in assertTrue.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/**
	 * Drops the HttpRequester singleton, which would otherwise outlive the test's application.
	 */
	public static void resetHttpRequester() throws ReflectiveOperationException {
		// Depends on the static field being named dataLoader; renaming that field breaks this only
		// at run time.
		Field field = HttpRequester.class.getDeclaredField("dataLoader");
		field.setAccessible(true);
		field.set(null, null);
	}
}
