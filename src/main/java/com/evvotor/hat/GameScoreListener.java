/*
 * Callback fired by Game after a confirmed round credits a team.
 */
package com.evvotor.hat;

public interface GameScoreListener {
  void onScoreChanged(Game game);
}
