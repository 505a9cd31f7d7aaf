/*
 * A CountDownTimer with empty tick and finish handlers; startTimer marks the static idle flag
 * false, optionally records the wall-clock start in static startTime, then starts counting.
 */
package com.ixtalor.paysdk.util;

import android.os.CountDownTimer;

public class CountdownTimer extends CountDownTimer {

  public static long startTime = 0;
  public static boolean idle = true;

  public CountdownTimer(long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
  }

  @Override
  public void onTick(long millisUntilFinished) {

  }

  @Override
  public void onFinish() {

  }

  public void startTimer(boolean restartTime) {
    if (restartTime) startTime = System.currentTimeMillis();
    idle = false;
    start();
  }
}
