/*
 * Callback given Game's old and new state on each real change.
 */
package com.evvotor.hat;

public interface GameStateListener {
  void onStateChange(Game.GameState oldState, Game.GameState newState);
}
