/*
 * Builds, from the screen width, a fixed set of reusable view animations held in public final
 * fields: four horizontal slides that move a view in or out by one full parent width, three word
 * moves sized from the width, and a fading, growing bubble. Every animation is created once in the
 * constructor and nothing changes them later.
 */
package com.evvotor.hat;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class Animator {
  public final Animation
      inFromRight
      , outToLeft
      , inFromLeft
      , outToRight
      , pullWordAnimation
      , pushWordAnimation
      , discardWordAnimation
      , bubble;

  public Animator(final int screenWidth) {
    // Vertical travel for the word moves is a tenth of the screen width, so a 1080-pixel width
    // gives 108 pixels.
    final int wordHeight = screenWidth / 10;

    // RELATIVE_TO_PARENT 1.0 is one whole parent width, so this starts a view just past the right
    // edge and ends at its place; the other three slides mirror it, each over 250 ms.
    inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
    );
    inFromRight.setDuration(250);
    inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());

    outToLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, -1.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
    );
    outToLeft.setDuration(250);
    outToLeft.setInterpolator(new AccelerateDecelerateInterpolator());

    inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
    );
    inFromLeft.setDuration(250);
    inFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());

    outToRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 1.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
        , Animation.RELATIVE_TO_PARENT, 0.0f
    );
    outToRight.setDuration(250);
    outToRight.setInterpolator(new AccelerateDecelerateInterpolator());

    // These are absolute pixels: the word starts wordHeight below its place and rises into it,
    // while the push below does the reverse over 500 ms.
    pullWordAnimation = new TranslateAnimation(
        0.0f, 0.0f,
        wordHeight, 0.0f);
    pullWordAnimation.setStartOffset(0);
    pullWordAnimation.setDuration(250);
    pullWordAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

    pushWordAnimation = new TranslateAnimation(
        0.0f, 0.0f,
        0.0f, wordHeight
    );
    pushWordAnimation.setStartOffset(0);
    pushWordAnimation.setDuration(500);
    pushWordAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

    // Slides the word right by half the screen width, speeding up as it leaves.
    discardWordAnimation = new TranslateAnimation(
        0.0f, screenWidth / 2,
        0, 0.0f);
    discardWordAnimation.setStartOffset(0);
    discardWordAnimation.setDuration(250);
    discardWordAnimation.setInterpolator(new AccelerateInterpolator());

    // Passing true makes the set's decelerate interpolator apply to all three parts, which run
    // together for one second: fade from 0.6 opacity to none, grow to 1.5 times, and drift 15 left
    // and 25 up.
    AnimationSet as = new AnimationSet(true);
    Animation animation = new AlphaAnimation(0.6f, 0);
    animation.setDuration(1000);
    as.addAnimation(animation);
    animation = new ScaleAnimation(1, 1.5f, 1, 1.5f);
    animation.setDuration(1000);
    as.addAnimation(animation);
    animation = new TranslateAnimation(0, -15, 0, -25);
    animation.setDuration(1000);
    as.addAnimation(animation);
    as.setInterpolator(new DecelerateInterpolator());
    bubble = as;
  }
}
