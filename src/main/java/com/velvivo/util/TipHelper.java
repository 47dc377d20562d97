/*
 * Static shortcuts for device feedback: vibrate once or by a pattern, cancel vibration through the
 * system Vibrator service, or play a sound resource once.
 */
package com.velvivo.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class TipHelper {
  // 单次震动一次
  public static void Vibrate(Context context, long milliseconds) {
    Vibrator vib = (Vibrator) context
        .getSystemService(Context.VIBRATOR_SERVICE);
    vib.vibrate(milliseconds);
  }

  /**
   * repeat is the index in pattern to loop back to, or -1 to play the pattern once; a looping
   * pattern keeps going until StopVibrate is called.
   */
  public static void Vibrate(Context context, long[] pattern, int repeat) {
    Vibrator vib = (Vibrator) context
        .getSystemService(Context.VIBRATOR_SERVICE);
    vib.vibrate(pattern, repeat);
  }

  public static void StopVibrate(Context context) {
    Vibrator vib = (Vibrator) context
        .getSystemService(Context.VIBRATOR_SERVICE);
    vib.cancel();
  }

  public static void PlaySound(Context context, int resid) {
    MediaPlayer media = null;
    media = MediaPlayer.create(context, resid);
    if (media == null) {
      return;
    }
    // Each call makes its own player, which releases itself once playback ends; a resource that
    // MediaPlayer.create cannot open is skipped and no sound plays.
    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
    media.start();
  }
}
