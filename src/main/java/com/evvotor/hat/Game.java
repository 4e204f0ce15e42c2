/*
 * Runs one game of drawing words from a hat as a state machine: SETUP_TEAMS, then BEFORE_ROUND,
 * ROUND (with PAUSE) and AFTER_ROUND, cycling until an empty hat leads to GAME_OVER. setTeams
 * draws a fresh hat from the dictionary; startRound starts a countdown and hands out the first
 * word, guess and discard record the current word and draw the next, and confirmRound credits the
 * current team and passes play to the next. Dictionary, word count, timeout and team mode come
 * from shared preferences and are reloaded when those keys change. Optional listeners hear state
 * changes, timer ticks and the bell, and score updates.
 */
package com.evvotor.hat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Game implements Serializable, SharedPreferences.OnSharedPreferenceChangeListener {
  protected static final long EXTRA_TIME = 500;
  private static final long serialVersionUID = 1L;
  protected GameState state;
  protected Context context;
  protected ArrayList<String> players;
  protected ArrayList<Team> teams;
  protected Dictionary dictionary;
  protected Hat hat;
  protected long timeLeft;
  protected long timeout;
  protected int wordCount;
  protected int currentTeamIndex;
  protected int prevTeamIndex;
  protected ArrayList<String> guessedThisRound;
  protected ArrayList<String> discardedThisRound;
  protected String currentWord;
  protected GameStateListener gameStateListener;
  protected GameTimerListener gameTimerListener;
  protected GameScoreListener gameScoreListener;
  protected CountDownTimer timer;
  protected int roundNumber;
  protected boolean bellRang;
  protected TeamBuilder.TeamMode teamMode;

  public boolean bellRang() {
    return bellRang;
  }

  public Game(Context context, SharedPreferences sharedPreferences) {
    init(context, sharedPreferences);
  }

  public void init(Context context, SharedPreferences sharedPreferences) {
    // Preferences load first so timeout is set before timeLeft and the first timer are derived
    // from it.
    loadSharedPreferences(context, sharedPreferences);

    this.context = context;
    state = GameState.SETUP_TEAMS;

    players = new ArrayList<>();
    teams = new ArrayList<>();
    hat = new Hat();
    currentTeamIndex = 0;
    roundNumber = 0;
    timeLeft = timeout;
    guessedThisRound = new ArrayList<>();
    discardedThisRound = new ArrayList<>();
    initTimer(timeout);

    gameStateListener = null;
    gameTimerListener = null;
    gameScoreListener = null;

    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Changing the dictionary or word count redraws the whole hat at once, whatever the state;
    // timeout and team mode are only reloaded and apply where they are next read, such as the next
    // startRound.
    switch (key) {
      case "pref_dictionary":
      case "pref_word_count":
        loadSharedPreferences(context, sharedPreferences);
        hat = new Hat(dictionary.draw(wordCount));
        break;
      case "pref_timeout":
      case "pref_team_mode":
        loadSharedPreferences(context, sharedPreferences);
        break;
    }
  }

  private void loadSharedPreferences(Context context, SharedPreferences sharedPreferences) {
    // Each reload builds a new Dictionary, which runs its file check, and any copy or upgrade,
    // again.
    dictionary = new Dictionary(
        context,
        sharedPreferences.getString("pref_dictionary", "russian-easy")
    );
    teamMode = TeamBuilder.TeamMode.fromString(
        sharedPreferences.getString("pref_team_mode", "russian")
    );
    wordCount = sharedPreferences.getInt("pref_word_count", 20);
    // The preference is in seconds; the default 15 becomes 15000 ms.
    timeout = sharedPreferences.getInt("pref_timeout", 15) * 1000;
  }

  protected void initTimer(long duration) {
    // A negative duration means the bell already rang before a pause, so resuming does not ring it
    // again; unPause with timeLeft at -200 starts a 300 ms timer that only finishes.
    bellRang = (duration < 0);
    // the timer runs EXTRA_TIME past the timeout so the bell sounds before it finishes
    timer = new CountDownTimer(duration + EXTRA_TIME, 70) {

      @Override
      public void onTick(long millisUntilFinished) {
        // With a 15000 ms timeout the timer counts from 15500; a tick at 400 ms remaining gives
        // -100, which reports 0 and rings the bell once.
        timeLeft = millisUntilFinished - EXTRA_TIME;
        if (timeLeft >= 0) {
          if (gameTimerListener != null) gameTimerListener.onTick(timeLeft);
        } else if (!bellRang) {
          if (gameTimerListener != null) {
            gameTimerListener.onTick(0);
            gameTimerListener.onBell();
          }
          bellRang = true;
        }
      }

      @Override
      public void onFinish() {
        // The word on screen when time runs out goes back into the hat for a later round.
        hat.returnWord(currentWord);
        currentWord = null;
        setState(GameState.AFTER_ROUND);
        if (gameTimerListener != null) gameTimerListener.onFinish();
      }
    };
  }

  public void setPlayers(ArrayList<String> players) {
    this.players = players;
  }

  public void setTeams(ArrayList<Team> teams) {
    // Copies before clearing so that passing the list from getTeams itself does not empty it.
    ArrayList<Team> newTeams = new ArrayList<>(teams);
    this.teams.clear();
    this.teams.addAll(newTeams);
    // Scores are cleared and a fresh hat drawn, so a new team setup restarts play at round 1 with
    // team 0; prevTeamIndex -1 marks that no team has played yet.
    for (Team team : this.teams) team.reset();
    hat = new Hat(dictionary.draw(wordCount));
    currentTeamIndex = 0;
    prevTeamIndex = -1;
    currentWord = null;
    roundNumber = 1;
    timeLeft = timeout;
    setState(GameState.BEFORE_ROUND);
  }

  public void unsetTeams() {
    setState(GameState.SETUP_TEAMS);
  }

  public String startRound() {
    // Only acts in BEFORE_ROUND; in any other state it logs and returns the current word
    // unchanged.
    if (state == GameState.BEFORE_ROUND) {
      timeLeft = timeout;
      // Rebuilt each round so a changed timeout applies and bellRang starts false.
      initTimer(timeout);
      // An empty hat ends the game here instead of starting a round, and the method returns null.
      if (hat.isEmpty()) {
        currentWord = null;
        setState(GameState.GAME_OVER);
      } else {
        currentWord = hat.drawWord();
        guessedThisRound.clear();
        discardedThisRound.clear();
        timer.start();
        setState(GameState.ROUND);
      }
    } else {
      Log.d("Game", "startRound: wrong game state " + state.toString());
    }
    return currentWord;
  }

  public String guess() {
    guessedThisRound.add(currentWord);
    return drawNextWordOrGameOver();
  }

  public String discard() {
    discardedThisRound.add(currentWord);
    return drawNextWordOrGameOver();
  }

  protected String drawNextWordOrGameOver() {
    // Running out of words ends the round early; cancelling the timer keeps onFinish from firing
    // and returning a null word to the hat.
    if (hat.isEmpty()) {
      timer.cancel();
      currentWord = null;
      setState(GameState.AFTER_ROUND);
    } else {
      currentWord = hat.drawWord();
    }
    return currentWord;
  }

  public void pause() {
    timer.cancel();
    setState(GameState.PAUSE);
  }

  public void unPause() {
    // A cancelled CountDownTimer cannot resume, so a new one is built from the time left at the
    // last tick.
    initTimer(timeLeft);
    timer.start();
    setState(GameState.ROUND);
  }

  protected void confirmRound(ArrayList<String> confirmedGuess, ArrayList<String> confirmedDiscard) {
    // The lists passed in, not the ones recorded during the round, are what the current team is
    // credited with.
    guessedThisRound = confirmedGuess;
    discardedThisRound = confirmedDiscard;
    Team team = getCurrentTeam();
    team.guess(guessedThisRound);
    team.discard(discardedThisRound);
    guessedThisRound.clear();
    discardedThisRound.clear();
    roundNumber++;
    if (gameScoreListener != null) gameScoreListener.onScoreChanged(this);
    // After the last word's round the game ends without advancing the team index.
    if (hat.isEmpty()) {
      setState(GameState.GAME_OVER);
    } else {
      prevTeamIndex = currentTeamIndex;
      // Turns rotate through teams in order; with three teams, index 2 wraps to 0.
      currentTeamIndex = (currentTeamIndex + 1) % teams.size();
      setState(GameState.BEFORE_ROUND);
    }
  }

  public void reset() {
    hat = new Hat(dictionary.draw(wordCount));
    setState(GameState.SETUP_TEAMS);
  }

  public ArrayList<String> getGuessed() {
    return guessedThisRound;
  }

  public ArrayList<String> getDiscarded() {
    return discardedThisRound;
  }

  public int getWordCount() {
    return wordCount;
  }

  public void setWordCount(int suggestedWordCount) {
    wordCount = suggestedWordCount;
    // The hat is redrawn only between rounds and only when its size differs from the new count.
    if (state == GameState.BEFORE_ROUND && hat != null && hat.size() != wordCount) {
      hat = new Hat(dictionary.draw(wordCount));
    }
  }

  public String getCurrentWord() {
    return currentWord;
  }

  public void setGameStateListener(GameStateListener gameStateListener) {
    this.gameStateListener = gameStateListener;
  }

  public void removeGameStateListener() {
    gameStateListener = null;
  }

  public void setGameTimerListener(GameTimerListener gameTimerListener) {
    this.gameTimerListener = gameTimerListener;
  }

  public void removeGameTimerListener() {
    gameTimerListener = null;
  }

  public void setGameScoreListener(GameScoreListener gameScoreListener) {
    this.gameScoreListener = gameScoreListener;
  }

  public void removeGameScoreListener() {
    gameScoreListener = null;
  }

  public int getRoundNumber() {
    return roundNumber;
  }

  public long getTimeLeft() {
    return timeLeft;
  }

  public String getTimeLeftString() {
    // Seconds with two decimals, so 7250 ms shows as 7.25; Locale.ENGLISH keeps the dot as
    // separator.
    return String.format(Locale.ENGLISH, "%2.2f", (double) timeLeft / 1000);
  }

  public Team getCurrentTeam() {
    return teams.get(currentTeamIndex);
  }

  public Team getNextTeam() {
    // Null when the hat is empty, since no further round will be played.
    return hat.isEmpty() ? null : teams.get((currentTeamIndex + 1) % teams.size());
  }

  public int getCurrentTeamIndex() {
    return currentTeamIndex;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public TeamBuilder.TeamMode getTeamMode() {
    return teamMode;
  }

  public void setTeamMode(TeamBuilder.TeamMode teamMode) {
    this.teamMode = teamMode;
  }

  public Dictionary getDictionary() {
    return dictionary;
  }

  public void setDictionary(Dictionary dictionary) {
    this.dictionary = dictionary;
  }

  public GameState getState() {
    return state;
  }

  protected void setState(GameState newState) {
    GameState oldState = state;
    // Listeners hear only real transitions, with both the old and new state.
    if (oldState != newState) {
      this.state = newState;
      if (gameStateListener != null) gameStateListener.onStateChange(oldState, newState);
    }
  }

  public ArrayList<String> getPlayers() {
    return players;
  }

  public ArrayList<Team> getTeams() {
    return teams;
  }

  /**
   * Besides flagging the word in the dictionary, drops it from this round's lists so no team is
   * credited or charged for it.
   */
  public void ban(String word) {
    dictionary.ban(word);
    guessedThisRound.remove(word);
    discardedThisRound.remove(word);
  }

  public enum GameState {
    SETUP_TEAMS,
    BEFORE_ROUND,
    ROUND,
    AFTER_ROUND,
    PAUSE,
    GAME_OVER
  }
}
