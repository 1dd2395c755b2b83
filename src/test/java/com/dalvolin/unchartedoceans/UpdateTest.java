/*
 * Robolectric tests of the resource update that SplashActivity runs once its assets are marked as
 * copied. Each test writes a local md5.txt and local files into the app's files directory, then
 * serves either Host.SAMPLE or a TemporaryFolder through UpdateServer. The tests wait for the
 * splash to reach one of its outcomes: the update dialog and then MainActivity, MainActivity
 * directly, or the update-failed prompt. The files are then compared with the served copies. The
 * static helpers read and write text files as UTF-8, and other tests in the package can use them
 * as well.
 */
package com.dalvolin.unchartedoceans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.dalvolin.view.UpdateApplicationDialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import updateserver.UpdateServer;

/** The resource update that the splash starts on a later launch. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  static final String OLD_MD5 = "00000000000000000000000000000000";

  /**
   * A fresh, empty server root for each test; the tests that serve it put in only the files they
   * write.
   */
  @Rule public TemporaryFolder serverDir = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private final File files = app.getFilesDir();

  @Before
  public void assetsAreCopied() {
    // Marking the copy as done sends the splash to the update instead of the first-run copy;
    // commit() stores the value before the activity reads it.
    app.getSharedPreferences("voyage", Context.MODE_PRIVATE)
        .edit().putBoolean("isCopyed", true).commit();
  }

  @Test
  public void changedAndNewFilesAreDownloadedThenTheGameOpens() throws Exception {
    // md5.txt holds a number on its first line, then one "path digest" line per file; this local
    // entry disagrees with the served list, so the file counts as changed.
    write("md5.txt", "1\n/data/welcome.txt " + OLD_MD5 + "\n");
    write("data/welcome.txt", "old welcome\n");
    UpdateServer server = Host.serve(Host.SAMPLE);
    try {
      final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
      // The update dialog is shown from the update work, not during setup, so the test waits for
      // it.
      Host.waitFor(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return ShadowDialog.getLatestDialog() instanceof UpdateApplicationDialog;
        }
      });
      UpdateApplicationDialog dialog = (UpdateApplicationDialog) ShadowDialog.getLatestDialog();
      // Back on the update dialog is consumed and opens the exit prompt; Cancel then lets the
      // download carry on.
      assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK,
          new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(app.getString(R.string.str_exit_tips), shadowOf(exit).getMessage().toString());
      Host.click(exit, AlertDialog.BUTTON_NEGATIVE);

      Intent next = Host.waitForStart(splash);
      assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
      // The progress text must reach exactly 100%, with two spaces before the number.
      assertEquals("Update Progress  100%", dialog.text.getText().toString());
      // After the update, the local list, the changed file and the file that was new all equal the
      // served copies.
      for (String path : new String[] {"md5.txt", "data/welcome.txt", "data/ships.txt"}) {
        assertEquals(path, sample(path), read(path));
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void withNothingChangedTheGameOpensWithoutTheUpdateDialog() throws Exception {
    // A local list identical to the served one leaves nothing to download.
    write("md5.txt", sample("md5.txt"));
    UpdateServer server = Host.serve(Host.SAMPLE);
    try {
      SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
      Intent next = Host.waitForStart(splash);
      assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
      // Also holds when no dialog was ever shown, since null is not an instance of anything.
      assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateApplicationDialog);
    } finally {
      server.stop();
    }
  }

  @Test
  public void aFileWhoseMd5NeverMatchesEndsInTheFailedPromptAndKeepsTheLocalList()
      throws Exception {
    String local = "1\n/data/welcome.txt " + OLD_MD5 + "\n";
    write("md5.txt", local);
    // The served list declares a digest that the served file's content does not have, so every
    // download of it fails its check.
    serverFile("md5.txt", "2\n/data/welcome.txt 11111111111111111111111111111111\n");
    serverFile("data/welcome.txt", "corrupt\n");
    UpdateServer server = Host.serve(serverDir.getRoot());
    try {
      SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
      waitForUpdateFailed();
      // Time for the download thread to go on, were it to open the game after the prompt.
      Thread.sleep(1500);
      // Runs anything the download thread posted; the second sleep and idle catch a start that was
      // posted while the first ran.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(splash).getNextStartedActivity());
      // A failed file leaves the local list as it was, so the next launch tries the same update
      // again.
      assertEquals(local, read("md5.txt"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void aListThatCannotBeFetchedEndsInTheFailedPromptWhoseOkCloses() throws Exception {
    // Nothing is written to the root, so the request for md5.txt gets a 404.
    UpdateServer server = Host.serve(serverDir.getRoot());
    try {
      SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
      AlertDialog prompt = waitForUpdateFailed();
      Host.click(prompt, AlertDialog.BUTTON_POSITIVE);
      // OK on the failed prompt closes the splash without opening the game.
      assertTrue(splash.isFinishing());
      assertNull(shadowOf(splash).getNextStartedActivity());
    } finally {
      server.stop();
    }
  }

  /** Waits for the update-failed prompt and returns it. */
  static AlertDialog waitForUpdateFailed() throws Exception {
    // Matching the message tells this prompt apart from other alert dialogs such as the exit
    // prompt, and isShowing skips one that has already been dismissed.
    final String failed = RuntimeEnvironment.getApplication().getString(R.string.str_update_failed);
    Host.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing()
            && failed.equals(shadowOf((AlertDialog) latest).getMessage().toString());
      }
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String sample(String path) throws Exception {
    return read(Host.SAMPLE, path);
  }

  private String read(String path) throws Exception {
    return read(files, path);
  }

  static String read(File dir, String path) throws Exception {
    // Reads the whole file as UTF-8.
    return Files.readString(new File(dir, path).toPath());
  }

  private void write(String path, String text) throws Exception {
    writeTo(files, path, text);
  }

  private void serverFile(String path, String text) throws Exception {
    writeTo(serverDir.getRoot(), path, text);
  }

  static void writeTo(File dir, String path, String text) throws Exception {
    File file = new File(dir, path);
    // Makes the parent folders, so nested paths such as data/welcome.txt can be written into an
    // empty directory.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
