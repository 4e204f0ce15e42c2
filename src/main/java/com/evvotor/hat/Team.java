/*
 * Holds a team's player names as the list itself, plus hats of the words it guessed and discarded
 * across rounds. The score nets discards against guesses and multiplies by WOW_FACTOR, and
 * compareTo orders teams by descending score; reset clears the words but keeps the players.
 */
package com.evvotor.hat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

public class Team extends ArrayList<String> implements Comparable<Team> {
  public static final int WOW_FACTOR = 10;
  private static final long serialVersionUID = 1L;
  protected Hat guessedWords;
  protected Hat discardedWords;

  public Team() {
    super();

    guessedWords = new Hat();
    discardedWords = new Hat();
  }

  public Team(Collection<? extends String> collection) {
    super(collection);

    guessedWords = new Hat();
    discardedWords = new Hat();
  }

  public int getScore() {
    // Seven guessed and two discarded give (7 - 2) * 10 = 50; more discards than guesses make it
    // negative.
    return (guessedWords.size() - discardedWords.size()) * WOW_FACTOR;
  }

  @Override
  public String toString() {
    return TextUtils.join(", ", this);
  }

  public void guess(String word) {
    guessedWords.add(word);
  }

  public void guess(Collection<String> guess) {
    guessedWords.addAll(guess);
  }

  public void discard(String word) {
    discardedWords.add(word);
  }

  public void discard(Collection<String> discard) {
    discardedWords.addAll(discard);
  }

  @Override
  public int compareTo(Team another) {
    return another.getScore() - getScore();
  }

  public void reset() {
    guessedWords.clear();
    discardedWords.clear();
  }
}
