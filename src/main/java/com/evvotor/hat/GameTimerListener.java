/*
 * Round timer callbacks: remaining milliseconds per tick, the bell, round end.
 */
package com.evvotor.hat;

public interface GameTimerListener {
  void onTick(long millisUntilFinished);

  void onBell();

  void onFinish();
}
