/*
 * Word list drawn from at random: drawWord removes and returns a uniformly chosen word, or null
 * when empty, and returnWord appends a word back so it can be drawn again.
 */
package com.evvotor.hat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class Hat extends ArrayList<String> {
  private static final long serialVersionUID = 1L;
  private Random random;

  public Hat(Collection<String> collection) {
    super(collection);
    random = new Random();
  }

  public Hat(int capacity) {
    super(capacity);
    random = new Random();
  }

  public Hat() {
    super();
    random = new Random();
  }

  public String drawWord() {
    String word = null;
    if (!isEmpty()) {
      int index = random.nextInt(size());
      word = remove(index);
    }
    return word;
  }

  public void returnWord(String word) {
    add(word);
  }
}
