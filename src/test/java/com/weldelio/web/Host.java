package com.weldelio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests need of the host: the shop's stand-in and waiting on the main looper. */
public class Host {

	/** A copy of stubs/shop, for the shop server's stand-in, which the test may change. */
	public static File shopData() throws IOException {
		// The stubs.dir system property overrides the default relative folder.
		Path from = new File(System.getProperty("stubs.dir", "stubs"), "shop").toPath();
		Path to = Files.createTempDirectory("shop");
		// Closing the walk releases its directory handles. Files.walk yields a directory before
		// its contents, so each parent exists before files are copied into it.
		try (var paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The first path is the root itself. It maps to the empty relative path, that is
				// the temp folder, which createDirectories accepts as existing.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		return to.toFile();
	}

	public static void edit(File data, String name, String from, String to) throws IOException {
		Path file = new File(data, name).toPath();
		// Replaces every occurrence. If from is absent, the file is rewritten unchanged.
		Files.writeString(file, Files.readString(file).replace(from, to));
	}

	/** Runs the main looper until the condition holds, at most 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 50 ms give the 15 s limit. The looper is idled before each check so posted
		// callbacks can run.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Runs the action, which must ask the JVM to exit with status 0; the exit is refused. */
	@SuppressWarnings("removal")
	public static void assertExits(Runnable action) {
		// checkPermission allows everything else, so only exit is refused. The manager is removed
		// in finally even when an assert fails.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			fail("no exit");
		} catch (SecurityException exit) {
			// Any non-zero status fails here with its message.
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** The next activity the app asked Android for, waiting for it. */
	public static Intent nextActivity() throws InterruptedException {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes what it returns, so each call yields the next activity.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}
}
