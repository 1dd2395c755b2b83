/*
 * Robolectric tests of the launch chain. SplashLogoActivity opens LogoAnimationActivity after its
 * timer, and the animation opens SplashActivity, which then opens MainActivity. Each test builds
 * the activities it needs and drives them by hand: it calls lifecycle steps, fires video and
 * dialog callbacks, and sleeps to let timers expire. The splash tests cut the network, set the
 * free space, or serve Host.SAMPLE through UpdateServer to reach each branch. One test checks the
 * Facebook key hash by planting a signature in the shadow package manager.
 */
package com.dalvolin.unchartedoceans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.VideoView;
import com.dalvolin.utils.AppUtils;
import com.dalvolin.utils.FacebookUtils;
import java.io.File;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import updateserver.UpdateServer;

/** The launch: logo, animation, the splash's checks, copy, Back and page calls, the key hash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * One application context per test; Robolectric resets preferences between tests, so flags such
   * as voyage_anim and isCopyed start unset in each one.
   */
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * A single key-down event is shared by every Back check; only its key code matters to the
   * onKeyDown calls.
   */
  private final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

  @Test
  public void logoIgnoresBackAndOpensTheAnimationAfterFiveSeconds() throws Exception {
    SplashLogoActivity logo = Robolectric.setupActivity(SplashLogoActivity.class);
    // True means the logo consumed Back, and not finishing shows that Back did not close it.
    assertTrue(logo.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertFalse(logo.isFinishing());

    Intent next = Host.waitForStart(logo);
    assertEquals(LogoAnimationActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(logo.isFinishing());
  }

  @Test
  public void logoTimerFiredWhileStoppedSwitchesOnResume() throws Exception {
    // Stopped before its five-second timer can fire, so any switch must wait for the activity to
    // come back.
    ActivityController<SplashLogoActivity> controller =
        Robolectric.buildActivity(SplashLogoActivity.class).setup().pause().stop();
    // 5500 ms is the five seconds plus a 500 ms margin, so the timer has surely fired while the
    // activity is stopped.
    Thread.sleep(5500);
    assertNull(shadowOf(controller.get()).getNextStartedActivity());

    // The switch happens only on resume, so a timer that fires in the background is remembered
    // rather than lost.
    controller.restart().resume();
    assertEquals(LogoAnimationActivity.class.getName(),
        shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void animationPlaysOnceThenOpensSplashAndLaterLaunchesSkipIt() {
    LogoAnimationActivity first = Robolectric.setupActivity(LogoAnimationActivity.class);
    VideoView video = first.findViewById(R.id.videoview);
    // The video URI names the raw resource by its numeric id, not by its file name.
    assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.logo_animation,
        shadowOf(video).getVideoURIString());
    assertTrue(first.onKeyDown(KeyEvent.KEYCODE_BACK, back));

    // Playback end is simulated by calling the listener with a null player, so this passes only
    // while the listener leaves that argument unused.
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    assertEquals(SplashActivity.class.getName(),
        shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    // Completion stores "done" under voyage_anim; the next launch reads this flag to skip the
    // animation.
    assertEquals("done", AppUtils.getString(app, "voyage_anim"));

    LogoAnimationActivity later = Robolectric.setupActivity(LogoAnimationActivity.class);
    // Finishing straight from setup shows the skip happens during creation, before any video
    // plays.
    assertTrue(later.isFinishing());
    assertEquals(SplashActivity.class.getName(),
        shadowOf(later).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void animationKeepsItsPositionOverPauseAndOpensSplashOnError() {
    ActivityController<LogoAnimationActivity> controller =
        Robolectric.buildActivity(LogoAnimationActivity.class).setup();
    VideoView video = controller.get().findViewById(R.id.videoview);
    // The position is set to 1200 ms, moved to 0 while paused, and must come back as 1200 ms on
    // resume. That proves the activity saves the position on pause and seeks back to it on resume.
    video.seekTo(1200);
    controller.pause();
    video.seekTo(0);
    controller.resume();
    assertEquals(1200, video.getCurrentPosition());
    assertTrue(video.isPlaying());

    // Any error code is enough here; returning true marks the error as handled, and the splash
    // opens instead of the system's error dialog.
    assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
    assertEquals(SplashActivity.class.getName(),
        shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void withoutNetworkTheSplashShowsADialogWhoseButtonCloses() {
    SplashActivity splash = splashWithoutNetwork();
    // The background is matched by the resource id it was created from, not by comparing pixels.
    assertEquals(R.drawable.page_background, shadowOf(
        splash.findViewById(R.id.splashWebview).getBackground()).getCreatedFromResId());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.str_disconnect_network),
        shadowOf(dialog).getMessage().toString());

    Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(splash.isFinishing());
  }

  @Test
  public void underFiftyMegabytesFreeTheFirstRunShowsADialogThatExits() {
    // 49 is one below the 50 used in the next test, so the pair pins the threshold: 49 refuses to
    // run and 50 copies.
    Host.freeSpace(app, 49);
    SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.str_short_available_memory),
        shadowOf(dialog).getMessage().toString());

    Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(splash.isFinishing());
    // A refusal copies nothing, so no asset appears in the files directory.
    assertFalse(new File(app.getFilesDir(), "index.html").exists());
  }

  @Test
  public void firstRunCopiesTheAssetsThenUpdatesAndOpensTheGame() throws Exception {
    // Without this server the update step after the copy could not finish; the finally block stops
    // it even when an assertion fails.
    UpdateServer server = Host.serve(Host.SAMPLE);
    try {
      Host.freeSpace(app, 50);
      SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

      Intent next = Host.waitForStart(splash);
      assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
      // isCopyed in the "voyage" preferences marks the copy as done, and UpdateTest sets it to
      // skip straight to the update.
      assertTrue(app.getSharedPreferences("voyage", Context.MODE_PRIVATE)
          .getBoolean("isCopyed", false));
      for (String asset : new String[] {"index.html", "loading_bg.png", "boat.png"}) {
        assertTrue(asset, new File(app.getFilesDir(), asset).isFile());
      }
      // Files in asset subfolders are copied too, keeping their relative paths.
      assertTrue(new File(app.getFilesDir(), "data/ships.txt").isFile());
    } finally {
      server.stop();
    }
  }

  @Test
  public void backOnTheSplashAsksToExitWhereCancelStaysAndOkCloses() {
    SplashActivity splash = splashWithoutNetwork();
    assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.str_exit_tips), shadowOf(exit).getMessage().toString());
    // Cancel only dismisses the prompt and leaves the splash running.
    Host.click(exit, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(splash.isFinishing());

    // A second Back opens a new prompt, so the latest dialog is looked up again rather than
    // reusing exit.
    splash.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    Host.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(splash.isFinishing());
  }

  @Test
  public void theSplashPageGetsTheDeviceWidthAndItsReloadExits() {
    SplashActivity splash = splashWithoutNetwork();
    // The page call reports the display's width in pixels.
    assertEquals(app.getResources().getDisplayMetrics().widthPixels, splash.getDeviceWidth());
    splash.reload();
    assertTrue(splash.isFinishing());
  }

  @Test
  public void theFacebookKeyHashIsTheBase64OfTheSigningCertificatesSha1() throws Exception {
    // With no signing certificate set, the result is an empty string.
    assertEquals("", FacebookUtils.getHashKey(app));

    // Any bytes serve as the certificate, because the expected hash is computed from the same
    // bytes rather than written out.
    byte[] certificate = {1, 2, 3};
    PackageInfo info = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName());
    info.signatures = new Signature[] {new Signature(certificate)};
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate);
    // NO_WRAP leaves out the trailing newline that the default Base64 flags add.
    assertEquals(Base64.encodeToString(sha1, Base64.NO_WRAP), FacebookUtils.getHashKey(app));
  }

  private SplashActivity splashWithoutNetwork() {
    ConnectivityManager manager =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network is what the splash treats as having no connection.
    shadowOf(manager).setActiveNetworkInfo(null);
    SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
    // Runs the tasks posted to the main looper, so the no-network dialog exists before the caller
    // looks for it.
    shadowOf(Looper.getMainLooper()).idle();
    return splash;
  }
}
