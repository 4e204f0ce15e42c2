/*
 * Exercises Game's state machine without any UI. setTeams fills the hat, startRound draws a word
 * and runs the round timer on the main looper, and confirmRound scores a round and passes the
 * turn. The listener only counts bells, and idleFor moves Robolectric's looper clock so the timer
 * callbacks fire in test time.
 */
package com.evvotor.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  private Game game;
  private int bells;

  @Before
  public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    game = new Game(context, context.getSharedPreferences("game", Context.MODE_PRIVATE));
    game.setGameTimerListener(new GameTimerListener() {
      public void onTick(long millisUntilFinished) {}

      public void onBell() {
        bells++;
      }

      public void onFinish() {}
    });
  }

  @Test
  public void roundStartsOnlyBeforeARoundAndAnEmptyHatEndsTheGame() {
    assertNull(game.startRound());
    assertEquals(Game.GameState.SETUP_TEAMS, game.getState());
    game.setTeams(teams());
    // Once teams exist, an empty hat gives startRound no word, and that must end the game instead
    // of opening a round.
    game.hat.clear();
    assertNull(game.startRound());
    assertEquals(Game.GameState.GAME_OVER, game.getState());
  }

  @Test
  public void pauseAfterTheBellRingsNoSecondBellAndReturnsTheWord() {
    game.setTeams(teams());
    game.startRound();
    // 15.1 s of looper time rings the bell once. Pausing after that must freeze the game, and
    // unPause must close the round without a second bell.
    idleFor(15100);
    assertEquals(1, bells);
    game.pause();
    idleFor(5000);
    assertEquals(Game.GameState.PAUSE, game.getState());
    game.unPause();
    assertTrue(game.bellRang());
    idleFor(500);
    assertEquals(1, bells);
    assertEquals(Game.GameState.AFTER_ROUND, game.getState());
    // All 20 words are back in the hat and no word is current, so a pause past the bell returns
    // the shown word to the hat instead of scoring it.
    assertEquals(20, game.hat.size());
    assertNull(game.getCurrentWord());
  }

  @Test
  public void confirmedRoundScoresAndPassesTheTurnUntilTheHatIsEmpty() {
    game.setTeams(teams());
    // Two guesses and one discard score 2 × 10 − 1 × 10 = 10 for team 0, and the turn passes to
    // team 1.
    game.confirmRound(new ArrayList<>(Arrays.asList("a", "b")), new ArrayList<>(Arrays.asList("c")));
    assertEquals(10, game.getTeams().get(0).getScore());
    assertEquals(1, game.getCurrentTeamIndex());
    assertEquals(Game.GameState.BEFORE_ROUND, game.getState());
    game.confirmRound(new ArrayList<String>(), new ArrayList<String>());
    assertEquals(0, game.getCurrentTeamIndex());
    // Each confirm advances the round number from 1, and the turn wraps from team 1 back to team
    // 0.
    assertEquals(3, game.getRoundNumber());
    game.hat.clear();
    game.confirmRound(new ArrayList<String>(), new ArrayList<String>());
    assertEquals(Game.GameState.GAME_OVER, game.getState());
    // With the hat empty the game ends, and the turn stays with team 0 instead of passing.
    assertEquals(0, game.getCurrentTeamIndex());
  }

  @Test
  public void wordCountRedrawsTheHatOnlyBeforeARound() {
    game.setWordCount(5);
    assertEquals(0, game.hat.size());
    game.setTeams(teams());
    game.setWordCount(10);
    assertEquals(10, game.hat.size());
    game.startRound();
    game.setWordCount(15);
    // A word-count change during a round does not redraw the hat. The 9 is the earlier 10 minus
    // the word that startRound drew.
    assertEquals(9, game.hat.size());
  }

  private static ArrayList<Team> teams() {
    return new ArrayList<>(Arrays.asList(
        new Team(Arrays.asList("Ann", "Bob")), new Team(Arrays.asList("Bob", "Ann"))));
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
