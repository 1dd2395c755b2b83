/*
 * Drives MainActivity under Robolectric the way the page would, with the update server serving a
 * temporary folder in each test. It checks the results that can be seen from outside: purchases in
 * IabHelper's OWNED and CONSUMED collections, the share chooser's intent and image file, the media
 * player's state, the update's files and page reload, and the exit dialog. Order answers are JSON
 * files written into the served folder. Orders are fetched on a worker thread, so the createOrder
 * helper waits for the progress dialog to close before a test goes on.
 */
package com.dalvolin.unchartedoceans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import com.dalvolin.inappbilling.IabHelper;
import com.dalvolin.inappbilling.Purchase;
import com.dalvolin.service.GoogleBillingService;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import updateserver.UpdateServer;

/** The game screen and the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
  @Rule public TemporaryFolder serverDir = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private UpdateServer server;

  @Before
  public void serveAndOwnNothing() throws Exception {
    // These collections are static and outlive each test, so they are emptied first.
    IabHelper.OWNED.clear();
    IabHelper.CONSUMED.clear();
    server = Host.serve(serverDir.getRoot());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void anOrderAnsweredWithSuccessIsBoughtWithItsOrderAsPayloadAndConsumed()
      throws Exception {
    // Status "success" with payType 30 is the combination this test expects to start a purchase.
    order("ok.json", "success");
    MainActivity game = Robolectric.setupActivity(MainActivity.class);
    assertEquals("file://" + app.getFilesDir() + "/index.html",
        shadowOf((WebView) game.findViewById(R.id.mainWebview)).getLastLoadedUrl());

    // The purchase finishes only when the billing result arrives, here RESULT_OK with an empty
    // intent.
    createOrder(game, "ok.json", 30);
    game.onActivityResult(GoogleBillingService.IN_APP_BILL_REQUESTCODE, Activity.RESULT_OK,
        new Intent());
    assertEquals(1, IabHelper.CONSUMED.size());
    Purchase purchase = IabHelper.CONSUMED.get(0);
    assertEquals("uo.gw.gold02", purchase.getSku());
    // The orderSn from the answer comes back as the payload, tying the purchase to its order.
    assertEquals("SN-ok.json", purchase.getDeveloperPayload());
    assertTrue(IabHelper.OWNED.isEmpty());
  }

  @Test
  public void anotherStatusPayTypeOrNoAnswerStartsNoPurchase() throws Exception {
    order("fail.json", "fail");
    order("ok.json", "success");
    MainActivity game = Robolectric.setupActivity(MainActivity.class);
    // Three orders that must each start nothing: status "fail", a success answer with payType 31,
    // and a file the server does not have.
    createOrder(game, "fail.json", 30);
    createOrder(game, "ok.json", 31);
    createOrder(game, "missing.json", 30);

    // A billing result after them shows that no purchase was pending.
    game.onActivityResult(GoogleBillingService.IN_APP_BILL_REQUESTCODE, Activity.RESULT_OK,
        new Intent());
    assertTrue(IabHelper.CONSUMED.isEmpty());
  }

  @Test
  public void anItemOwnedAtStartIsConsumed() {
    // An item already owned when the activity starts is consumed during setup, with no order and
    // no billing result.
    Purchase owned = new Purchase("uo.gw.vip1", "earlier order");
    IabHelper.OWNED.put(owned.getSku(), owned);
    Robolectric.setupActivity(MainActivity.class);
    assertEquals(owned, IabHelper.CONSUMED.get(0));
    assertTrue(IabHelper.OWNED.isEmpty());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void shareScreenOpensAChooserWithTheSavedScreenshot() throws Exception {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().shareScreen();
    // Runs what shareScreen posted; after that the chooser must have started.
    shadowOf(Looper.getMainLooper()).idle();

    Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    // The first four bytes of the PNG signature.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
    assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(image.toPath()), 4));

    // Destroying the activity deletes the shared image.
    controller.pause().stop().destroy();
    assertFalse(image.exists());
  }

  @Test
  public void musicPlaysLoopedPausesInTheBackgroundResumesAndStaysStopped() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // Every data source reports 60000 ms long with no preparation delay, so the player can
        // start and keep its position at once.
        return new ShadowMediaPlayer.MediaInfo(60000, 0);
      }
    });
    // The music file is put under the files dir's sound folder, where playMusic("theme.ogg") is
    // expected to find it.
    UpdateTest.writeTo(app.getFilesDir(), "sound/theme.ogg", "music");
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().playMusic("theme.ogg", 1);
    // The player is read by field name, so renaming mMusicService or mMediaPlayer breaks this
    // test.
    MediaPlayer music = ReflectionHelpers.getField(
        ReflectionHelpers.getField(controller.get(), "mMusicService"), "mMediaPlayer");
    assertTrue(music.isPlaying());
    assertTrue(music.isLooping());

    // 1500 ms of playing time pass, which pause and resume must keep: the position after resume is
    // 1500.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    controller.pause();
    assertFalse(music.isPlaying());
    controller.resume();
    assertTrue(music.isPlaying());
    assertEquals(1500, music.getCurrentPosition());

    controller.get().stopMusic();
    // A pause and resume after stopMusic must not start playback again.
    controller.pause().resume();
    assertFalse(music.isPlaying());
    assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(music).getState());
  }

  @Test
  public void checkUpdateDownloadsTheChangedFileAndReloadsThePage() throws Exception {
    // This test needs the sample resources, so the empty per-test folder is replaced.
    server.stop();
    server = Host.serve(Host.SAMPLE);
    // Copies the sample's ships.txt entry and everything after it, so only welcome.txt, listed
    // with OLD_MD5, differs from the server.
    String ships = "/data/ships.txt " + UpdateTest.sample("md5.txt").split("/data/ships.txt ")[1];
    UpdateTest.writeTo(app.getFilesDir(), "md5.txt",
        "1\n/data/welcome.txt " + UpdateTest.OLD_MD5 + "\n" + ships);
    MainActivity game = Robolectric.setupActivity(MainActivity.class);
    final WebView page = game.findViewById(R.id.mainWebview);

    game.checkUpdate();
    // The update runs on worker threads and ends with exactly one reload, so once the reload has
    // happened every earlier step has finished.
    Host.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return shadowOf(page).getReloadInvocations() == 1;
      }
    });
    assertEquals(UpdateTest.sample("data/welcome.txt"),
        UpdateTest.read(app.getFilesDir(), "data/welcome.txt"));
    assertEquals(UpdateTest.sample("md5.txt"), UpdateTest.read(app.getFilesDir(), "md5.txt"));
    // ships.txt matched the server, so it was never fetched.
    assertFalse(new File(app.getFilesDir(), "data/ships.txt").exists());
  }

  @Test
  public void backAsksToExitAndOkCloses() {
    MainActivity game = Robolectric.setupActivity(MainActivity.class);
    // true means the key was consumed and the activity did not finish on its own.
    assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.str_exit_tips), shadowOf(exit).getMessage().toString());
    Host.click(exit, AlertDialog.BUTTON_POSITIVE);
    assertTrue(game.isFinishing());
  }

  /** The game server's answer to an order, as a file that the stand-in serves. */
  private void order(String name, String status) throws Exception {
    // The answer holds status, thirdProductId and orderSn; orderSn is "SN-" plus the file name,
    // which the purchase test checks as the payload.
    UpdateTest.writeTo(serverDir.getRoot(), name, "{\"status\":\"" + status
        + "\",\"thirdProductId\":\"uo.gw.gold02\",\"orderSn\":\"SN-" + name + "\"}");
  }

  /** Asks for an order as the page does, and waits until its answer hides the progress dialog. */
  private void createOrder(MainActivity game, String name, int payType) throws Exception {
    game.createOrder("http://update.example/" + name, payType);
    // On the test's main thread runOnUiThread runs at once, so the dialog is already showing.
    final Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    // The dialog closes only once the order's message has been handled, which makes each order
    // finish before the next call.
    Host.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !progress.isShowing();
      }
    });
  }
}
