/*
 * Checks GameView's loading value as files load on a 720 by 1280 view. Going by the asserts, with
 * ten files loading starts at 15 and each file adds 64, and file 9 and any later file both give
 * 600. With three files, repeated loads stop at 646. With zero files, loading stays at 15.
 */
package com.dalvolin.download;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update bar's steps: one file's width a file, clamped to the bar, the last file at its end. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
  private final Activity activity = Robolectric.setupActivity(Activity.class);

  @Test
  public void eachFileAdvancesOneStepAndTheLastJumpsToTheEnd() {
    GameView view = new GameView(activity, 720, 1280, 10);
    view.loadFile(1);
    assertEquals(15 + 64, view.loading);
    view.loadFile(2);
    assertEquals(15 + 128, view.loading);
    view.loadFile(9);
    assertEquals(720 - 120, view.loading);
    view.loadFile(11);
    assertEquals(720 - 120, view.loading);
  }

  @Test
  public void progressIsClampedToTheBarAndNoFilesNeverAdvance() {
    GameView view = new GameView(activity, 720, 1280, 3);
    for (int i = 0; i < 4; i++) {
      view.loadFile(3);
    }
    assertEquals(720 - 74, view.loading);

    GameView empty = new GameView(activity, 720, 1280, 0);
    empty.loadFile(0);
    assertEquals(15, empty.loading);
  }
}
