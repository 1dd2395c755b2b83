/*
 * Runs the app's start from the splash logo to the game screen as a device would, printing each
 * screen, dialog and line of update progress. Each round builds the activity named by the last
 * started intent, ends any video at once, and then waits in follow for the next intent. The round
 * that builds MainActivity prints the resource list and stops. A null intent, when a screen
 * finishes or shows an alert, ends the loop with a message; the server is stopped in every case.
 */
package com.dalvolin.unchartedoceans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;
import com.dalvolin.view.UpdateApplicationDialog;
import java.io.File;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import updateserver.UpdateServer;

/**
 * The start (README): does the host's part and no more. Serves -Dserver.dir (default
 * stubs/sample) with the update-server stand-in, gives the device 1 GB of free storage, launches
 * SplashLogoActivity and follows each screen that the app opens, printing it, up to the game
 * screen; then prints the files that the update brought into the files dir.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
  /**
   * The last dialog printed, so that each dialog is printed once.
   */
  private Dialog shown;
  /**
   * The last progress text printed, so that only changes are printed.
   */
  private String progress;

  @Test
  public void launch() throws Exception {
    // A -Dserver.dir folder replaces the sample.
    File folder = new File(System.getProperty("server.dir", Host.SAMPLE.getPath()));
    UpdateServer server = Host.serve(folder);
    System.out.println("update server stand-in: " + folder + " on 127.0.0.1:" + server.getPort());
    Host.freeSpace(RuntimeEnvironment.getApplication(), 1024);
    try {
      Intent next = new Intent(RuntimeEnvironment.getApplication(), SplashLogoActivity.class);
      while (next != null) {
        // The next screen is built with the started intent itself, so that intent's extras reach
        // it.
        Activity screen = Robolectric.buildActivity(
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
            .setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        if (screen instanceof MainActivity) {
          printUpdatedFiles(screen.getFilesDir());
          return;
        }
        VideoView video = screen.findViewById(R.id.videoview);
        // Calling the completion listener at once skips waiting out the video's length; a screen
        // that is already finishing is left alone.
        if (video != null && !screen.isFinishing()) {
          System.out.println("  the host plays " + shadowOf(video).getVideoURIString() + " to its end");
          shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        next = follow(screen);
      }
    } finally {
      server.stop();
    }
  }

  /** Runs the app until the screen opens another one, printing its dialogs; null when it ends. */
  private Intent follow(final Activity screen) throws Exception {
    final Intent[] started = new Intent[1];
    Host.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        started[0] = shadowOf(screen).getNextStartedActivity();
        printDialog();
        // An alert dialog waits for a tap that this run never gives, so showing one also ends the
        // wait.
        return started[0] != null || screen.isFinishing()
            || shown instanceof AlertDialog && shown.isShowing();
      }
    });
    if (started[0] == null) {
      System.out.println("the app stopped at this screen");
    }
    return started[0];
  }

  private void printDialog() {
    Dialog latest = ShadowDialog.getLatestDialog();
    // Compared by reference, so the same dialog object is printed once and a newly created one is
    // printed again.
    if (latest != shown && latest != null) {
      shown = latest;
      if (latest instanceof AlertDialog) {
        System.out.println("  dialog: " + shadowOf((AlertDialog) latest).getMessage());
      } else {
        System.out.println("  dialog: " + latest.getClass().getSimpleName());
      }
    }
    // The update dialog's text changes as files arrive; only changed text is printed.
    if (latest instanceof UpdateApplicationDialog) {
      String text = String.valueOf(((UpdateApplicationDialog) latest).text.getText());
      if (!text.equals(progress)) {
        progress = text;
        System.out.println("    " + text);
      }
    }
  }

  private static void printUpdatedFiles(File filesDir) throws Exception {
    // Runs whatever is still posted to the main looper before the files are read.
    shadowOf(Looper.getMainLooper()).idle();
    String[] lines = UpdateTest.read(filesDir, "md5.txt").split("\n");
    System.out.println("resources version " + lines[0] + " in " + filesDir + ":");
    for (int i = 1; i < lines.length; i++) {
      // Each line after the version starts with a path such as "/data/ships.txt", taken from
      // before the first space and joined under filesDir.
      File file = new File(filesDir, lines[i].split(" ")[0]);
      System.out.println("  " + lines[i].split(" ")[0] + " (" + file.length() + " bytes)");
    }
  }
}
