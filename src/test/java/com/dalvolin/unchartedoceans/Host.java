/*
 * Helpers shared by the tests and LaunchExample: starting the update server and routing HTTP to
 * it, setting the free storage, and waiting on the main looper while worker threads finish. Every
 * wait idles the main looper in a loop, so runnables that background threads posted are actually
 * run.
 */
package com.dalvolin.unchartedoceans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import org.robolectric.shadows.ShadowStatFs;
import updateserver.UpdateServer;

/** The host's part that tests and the start share: the server stand-in, storage, waiting. */
final class Host {
  /**
   * Relative to the working directory of the test run.
   */
  static final File SAMPLE = new File("stubs/sample");

  private Host() {}

  /** Starts the update-server stand-in on folder and sends this JVM's HTTP requests to it. */
  static UpdateServer serve(File folder) throws IOException {
    UpdateServer server = new UpdateServer(folder);
    // Sending all of this JVM's HTTP through the server as a proxy lets the app keep its own host
    // names and still reach the folder. A later serve call replaces these properties.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    return server;
  }

  /** Gives the files dir that many MB free (StatFs blocks of 4096 bytes). */
  static void freeSpace(Context context, int megabytes) {
    // 256 blocks of 4096 bytes make 1 MB, so 1024 MB gives 262144 blocks. The total, free and
    // available counts are all equal, so all the space reads as free.
    int blocks = megabytes * 256;
    ShadowStatFs.registerStats(context.getFilesDir(), blocks, blocks, blocks);
  }

  /** Runs the main looper until the activity starts another one, and returns its intent. */
  static Intent waitForStart(final Activity activity) throws Exception {
    final Intent[] started = new Intent[1];
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        started[0] = shadowOf(activity).getNextStartedActivity();
        return started[0] != null;
      }
    });
    return started[0];
  }

  /** Clicks the dialog's button (AlertDialog.BUTTON_POSITIVE, ...) and runs what it posts. */
  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds; fails after 20 s. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Idles first, so the condition sees everything the main thread was asked to run.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      // Short sleeps give worker threads time between checks. The deadline is checked only after
      // the condition fails, so a condition that already holds always passes.
      Thread.sleep(20);
    }
  }
}
