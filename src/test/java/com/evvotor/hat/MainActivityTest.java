/*
 * Drives MainActivity under Robolectric as a player would, through clicks, key events, list taps,
 * seek-bar drags and dialog buttons, across the ViewFlipper pages from intro to game over.
 * Assertions read the views, the activity's private Game and SoundPool, its preferences,
 * vibration, toasts, logs and started intents. The main looper is paused, so every helper idles it
 * after acting to run posted work. Timed steps use idleFor to move the clock past timers.
 */
package com.evvotor.hat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The tests reach list rows through getChildAt, which returns only rows that are laid out. The
 * 1000dp-tall configuration gives the lists room for those rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {
  private MainActivity activity;
  private Game game;

  @Before
  public void start() {
    // setup runs create, start, resume and layout. Tests call start() again to get a new activity,
    // which must load what the previous one saved.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    game = ReflectionHelpers.getField(activity, "game");
  }

  @Test
  public void startShowsIntroWithVersion() {
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(MainActivity.Page.INTRO.ordinal(), flipper().getDisplayedChild());
    String version = text(R.id.textViewVersion);
    assertEquals("1.0", version);
    System.out.println("MainActivity opened on its intro page, version " + version);

    click(R.id.imageButtonIntro);
    assertEquals(MainActivity.Page.PLAYERS.ordinal(), flipper().getDisplayedChild());
  }

  @Test
  public void playersAreAddedOnTopCheckedAndRemovedWithTheirMarks() {
    click(R.id.imageButtonIntro);
    addPlayers("Ann");
    EditText name = (EditText) view(R.id.editTextAddPlayer);
    name.setText("Bob");
    // Besides the add button, the IME done action and the Enter key below each add the typed name.
    name.onEditorAction(EditorInfo.IME_ACTION_DONE);
    name.setText("  ");
    click(R.id.imageButtonAddPlayer);
    // A blank name is not added, but the field is still emptied.
    assertEquals("", name.getText().toString());
    name.setText("Cid");
    name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    // The newest name goes on top, and every added player starts checked.
    assertEquals(Arrays.asList("Cid", "Bob", "Ann"), players());
    assertEquals(3, list(R.id.listViewPlayers).getCheckedItemCount());

    // Cid is unchecked and then removed. Bob and Ann must stay checked, so the marks follow the
    // players as the rows shift up.
    tapRow(R.id.listViewPlayers, 0);
    list(R.id.listViewPlayers).getChildAt(0).performLongClick();
    dialogButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Bob", "Ann"), players());
    assertTrue(list(R.id.listViewPlayers).isItemChecked(0));
    assertTrue(list(R.id.listViewPlayers).isItemChecked(1));
    assertEquals(View.VISIBLE, view(R.id.buttonCreateTeams).getVisibility());
  }

  @Test
  public void playerOrderIsSavedWithTheTeamsAndLoadedAtNextStart() {
    click(R.id.imageButtonIntro);
    addPlayers("Ann", "Cid", "Bob");
    // Row 1 is Cid, since newer names sit on top. Unchecking him leaves Ann and Bob to form the
    // teams.
    tapRow(R.id.listViewPlayers, 1);
    click(R.id.buttonCreateTeams);
    addPlayers("Zed");
    start();
    // Zed, added after the teams were made, is absent. The reloaded list puts the checked Ann and
    // Bob before the unchecked Cid.
    assertEquals(Arrays.asList("Ann", "Bob", "Cid"), players());
  }

  @Test
  public void createTeamsShowsOnlyWhenTheModeCanBuildTeams() {
    click(R.id.imageButtonIntro);
    addPlayers("Ann", "Bob", "Cid");
    // Three players are not enough for the starting mode, but EVERYONE accepts them.
    assertEquals(View.INVISIBLE, view(R.id.buttonCreateTeams).getVisibility());
    ((Spinner) view(R.id.spinnerTeamMode)).setSelection(TeamBuilder.TeamMode.EVERYONE.ordinal());
    // An AdapterView reports its selection through a posted callback, so the looper must run
    // before the button updates.
    idle();
    assertEquals(View.VISIBLE, view(R.id.buttonCreateTeams).getVisibility());
    tapRow(R.id.listViewPlayers, 0);
    tapRow(R.id.listViewPlayers, 1);
    // With two of the three unchecked, one player is left, and EVERYONE rejects that.
    assertEquals(View.INVISIBLE, view(R.id.buttonCreateTeams).getVisibility());
  }

  @Test
  public void settingsAreMirroredSavedAndReadBack() {
    click(R.id.imageButtonIntro);
    ((Spinner) view(R.id.spinnerTeamMode)).setSelection(2);
    ((Spinner) view(R.id.spinnerDictionary)).setSelection(1);
    // Index 2 of the team-mode spinner is EVERYONE and index 1 of the dictionary spinner is
    // russian-hard, as the stored preferences below confirm.
    idle();
    // The dictionary choice shows on two spinners that mirror each other. Choosing a dictionary
    // loads it into the game with a 20-word hat.
    assertEquals(1, ((Spinner) view(R.id.spinnerDictionary2)).getSelectedItemPosition());
    assertEquals("russian-hard", game.getDictionary().getName());
    assertEquals(20, game.hat.size());
    // Timeout progress 5 shows 30 seconds and sets 30000 ms. Word-count progress 1 gives 10 words,
    // and progress 0 gives 5 in the game-over test.
    drag(R.id.seekBarTimeout, 5);
    assertEquals("30", text(R.id.textViewTimeout));
    assertEquals(30000, game.getTimeout());
    drag(R.id.seekBarWordCount2, 1);
    assertEquals("10", text(R.id.textViewWordCount));
    assertEquals(10, game.getWordCount());

    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
    assertEquals("EVERYONE", preferences.getString("pref_team_mode", null));
    assertEquals("russian-hard", preferences.getString("pref_dictionary", null));
    // After the restart, the copy of each control that was not touched must show the saved value,
    // so both copies are restored.
    start();
    assertEquals(2, ((Spinner) view(R.id.spinnerTeamMode)).getSelectedItemPosition());
    assertEquals(1, ((Spinner) view(R.id.spinnerDictionary2)).getSelectedItemPosition());
    assertEquals(5, ((SeekBar) view(R.id.seekBarTimeout2)).getProgress());
    assertEquals(1, ((SeekBar) view(R.id.seekBarWordCount)).getProgress());
    assertEquals("10", text(R.id.textViewWordCount2));
  }

  @Test
  public void teamsAreListedShuffledAndReversed() {
    createTeams("Ann", "Bob", "Cid", "Dan");
    assertEquals(MainActivity.Page.TEAMS.ordinal(), flipper().getDisplayedChild());
    assertEquals(2, list(R.id.listViewTeams).getCount());
    List<Team> before = new ArrayList<>(game.getTeams());
    click(R.id.buttonReorderTeams);
    // Reordering two teams swaps them, both in the game and in the list on screen.
    assertEquals(Arrays.asList(before.get(1), before.get(0)), game.getTeams());
    assertEquals(before.get(1), list(R.id.listViewTeams).getItemAtPosition(0));

    HashSet<String> arrangements = new HashSet<>();
    // A shuffle can repeat the current order, so the loop clicks up to 40 times until two
    // different arrangements appear. The team count must never change.
    for (int i = 0; i < 40 && arrangements.size() < 2; i++) {
      click(R.id.buttonShuffleTeams);
      assertEquals(2, game.getTeams().size());
      arrangements.add(game.getTeams().toString());
    }
    assertEquals(2, arrangements.size());
  }

  @Test
  public void roundDrawsGuessesDiscardsAndEndsAfterTheBell() {
    createTeams("Ann", "Bob");
    click(R.id.buttonStartGame);
    assertEquals(MainActivity.Page.ROUND.ordinal(), flipper().getDisplayedChild());
    assertEquals("Round 1\nBob, Ann", text(R.id.textViewTeam));
    // The first hat click starts the round, plays the clock sound and draws the first word, which
    // is shown padded with a space on each side.
    click(R.id.imageButtonHat);
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.clock_fade_out));
    String first = game.getCurrentWord();
    assertEquals(" " + first + " ", text(R.id.textViewWord));
    assertTrue(view(R.id.textViewCountdown).getWidth() > 0);

    // Each later hat click counts the current word as guessed. The player gets a +10 bubble, the
    // correct sound, a 40 ms vibration with no delay, and a new word.
    click(R.id.imageButtonHat);
    assertEquals("+10", text(R.id.textViewBubble));
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.correct));
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    assertArrayEquals(new long[] {0, 40}, shadowOf(vibrator).getPattern());
    assertEquals(Arrays.asList(first), game.getGuessed());
    assertNotEquals(first, game.getCurrentWord());

    click(R.id.textViewDiscardWord);
    // The bubble uses U+2212, the minus sign, not a hyphen.
    assertEquals("\u221210", text(R.id.textViewBubble));
    // The discard is recorded only after a short delay, so 300 ms of looper time passes before the
    // check.
    idleFor(300);
    assertEquals(1, game.getDiscarded().size());
    // A horizontal fling of 500 is a second way to discard.
    activity.onFling(null, null, 500, 0);
    idleFor(300);
    assertEquals(2, game.getDiscarded().size());
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.wrong));

    // After 16 s the timer has run out: the countdown reads 0.00, the bell plays and the
    // after-round page opens.
    idleFor(16000);
    assertEquals("0.00", text(R.id.textViewCountdown));
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.bell));
    assertEquals(MainActivity.Page.AFTER_ROUND.ordinal(), flipper().getDisplayedChild());
  }

  @Test
  public void afterRoundMovesReportsAndScoresWords() {
    createTeams("Ann", "Bob");
    click(R.id.buttonStartGame);
    // Three clicks: one starts the round and two guess words.
    click(R.id.imageButtonHat);
    click(R.id.imageButtonHat);
    click(R.id.imageButtonHat);
    idleFor(16000);
    assertEquals(View.VISIBLE, view(R.id.textViewNoDiscarded).getVisibility());
    // Tapping a guessed row moves its word to the discarded list, and each list's empty-state
    // label follows its contents.
    tapRow(R.id.listViewGuessed, 0);
    assertEquals(1, game.getGuessed().size());
    assertEquals(1, game.getDiscarded().size());
    assertEquals(View.INVISIBLE, view(R.id.textViewNoDiscarded).getVisibility());

    String reported = game.getGuessed().get(0);
    // A long click on a guessed word offers to report it. Confirming removes it from the round,
    // bans it in the dictionary, shows a thank-you toast and writes the word to the log.
    list(R.id.listViewGuessed).getChildAt(0).performLongClick();
    dialogButton(AlertDialog.BUTTON_POSITIVE);
    assertTrue(game.getGuessed().isEmpty());
    assertEquals(View.VISIBLE, view(R.id.textViewNoGuessed).getVisibility());
    assertFalse(game.getDictionary().draw(100).contains(reported));
    assertEquals(activity.getString(R.string.report_word_thanks), ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(reported)));

    click(R.id.buttonNextTeam);
    idle();
    // Team 0 ends with no guesses and one discard: 0 − 10 = −10. Round 2 belongs to the other
    // team, Ann, Bob.
    assertEquals(-10, game.getTeams().get(0).getScore());
    assertEquals(MainActivity.Page.ROUND.ordinal(), flipper().getDisplayedChild());
    assertEquals("Round 2\nAnn, Bob", text(R.id.textViewTeam));
  }

  @Test
  public void gameOverRanksTeamsPlaysAgainAndRates() {
    createTeams("Ann", "Bob");
    // Progress 0 sets a five-word hat, so the game ends inside the second round.
    drag(R.id.seekBarWordCount2, 0);
    click(R.id.buttonStartGame);
    click(R.id.imageButtonHat);
    click(R.id.imageButtonHat);
    idleFor(16000);
    click(R.id.buttonNextTeam);
    idle();
    click(R.id.imageButtonHat);
    // Round 2 starts with four words left after the one guessed in round 1. Guessing all four
    // empties the hat, which opens the after-round page before the bell, and the next-team button
    // now reads game over.
    for (int i = 0; i < 4; i++) click(R.id.imageButtonHat);
    assertEquals(MainActivity.Page.AFTER_ROUND.ordinal(), flipper().getDisplayedChild());
    assertEquals(activity.getString(R.string.game_over), text(R.id.buttonNextTeam));
    click(R.id.buttonNextTeam);
    idle();
    assertEquals(MainActivity.Page.GAME_OVER.ordinal(), flipper().getDisplayedChild());
    View winner = list(R.id.listViewTeamScore).getChildAt(0);
    assertEquals("1", ((TextView) winner.findViewById(R.id.place)).getText().toString());
    assertEquals("Ann, Bob", ((TextView) winner.findViewById(R.id.name)).getText().toString());
    // Ann, Bob guessed four words, 4 × 10 = 40, and rank first.
    assertEquals("40", ((TextView) winner.findViewById(R.id.score)).getText().toString());

    assertEquals(View.VISIBLE, view(R.id.buttonRate).getVisibility());
    // checkActivities makes startActivity fail for intents that nothing resolves, so the resolvers
    // registered below decide which link opens.
    shadowOf(activity.getApplication()).checkActivities(true);
    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.evvotor.hat"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, resolver("browser"));
    click(R.id.buttonRate);
    // With only a browser able to handle the web link, rating opens the http page.
    Intent web = shadowOf(activity).getNextStartedActivity();
    assertEquals("http", web.getData().getScheme());
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evvotor.hat"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, resolver("store"));
    click(R.id.buttonRate);
    // Once an app can handle the market link, rating opens that link instead.
    assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    // Rating stores show_rate as false in the activity's preferences.
    assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("show_rate", true));

    click(R.id.buttonPlayAgain);
    assertEquals(MainActivity.Page.TEAMS.ordinal(), flipper().getDisplayedChild());
    // Play again returns to the teams page and redraws a five-word hat.
    assertEquals(5, game.hat.size());
  }

  @Test
  public void rateButtonWaitsFiveDaysAfterInstall() {
    // An install time of now keeps the app under five days old, so the rate button must be gone.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
        .firstInstallTime = System.currentTimeMillis();
    createTeams("Ann", "Bob");
    click(R.id.buttonStartGame);
    game.hat.clear();
    // With the hat already empty, the first hat click ends the game instead of starting a round.
    click(R.id.imageButtonHat);
    assertEquals(MainActivity.Page.GAME_OVER.ordinal(), flipper().getDisplayedChild());
    assertEquals(View.GONE, view(R.id.buttonRate).getVisibility());
  }

  @Test
  public void backPausesTheRoundLeavesTheTeamsPageAndAsksElsewhere() {
    createTeams("Ann", "Bob");
    back();
    assertEquals(MainActivity.Page.PLAYERS.ordinal(), flipper().getDisplayedChild());
    click(R.id.buttonCreateTeams);
    click(R.id.buttonStartGame);
    click(R.id.imageButtonHat);
    // Back during a round pauses it, plays the wrong sound and asks the player; the negative
    // answer resumes the round.
    back();
    assertEquals(Game.GameState.PAUSE, game.getState());
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.wrong));
    dialogButton(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(Game.GameState.ROUND, game.getState());
    back();
    // Cancelling that dialog counts as leaving and finishes the activity.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    idle();
    assertTrue(activity.isFinishing());

    start();
    click(R.id.imageButtonIntro);
    // On the players page, back asks first, and only the positive answer finishes the activity.
    back();
    assertFalse(activity.isFinishing());
    dialogButton(AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void rulesItemOpensDialogWithClickableLinks() {
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_rules));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    TextView message = (TextView) shadowOf(dialog).getView();
    assertEquals(activity.getText(R.string.rules_text).toString(), message.getText().toString());
    // The rules text carries one link, and LinkMovementMethod makes it clickable.
    assertEquals(1, message.getUrls().length);
    assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    // getTextSize is in pixels. 18 matches 18sp at Robolectric's default density and font scale,
    // where the two are equal.
    assertEquals(18f, message.getTextSize(), 0.01f);
  }

  private static ResolveInfo resolver(String packageName) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".View";
    return info;
  }

  private void createTeams(String... names) {
    click(R.id.imageButtonIntro);
    addPlayers(names);
    click(R.id.buttonCreateTeams);
  }

  private void addPlayers(String... names) {
    for (String name : names) {
      ((EditText) view(R.id.editTextAddPlayer)).setText(name);
      click(R.id.imageButtonAddPlayer);
    }
    idle();
  }

  private List<String> players() {
    ListView list = list(R.id.listViewPlayers);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
    return names;
  }

  /**
   * Idles first so the list has laid out its rows, then clicks the row view at that position.
   * getChildAt counts on-screen rows, so positions match only while the list is not scrolled.
   */
  private void tapRow(int listId, int position) {
    idle();
    ListView list = list(listId);
    list.performItemClick(list.getChildAt(position), position, position);
    idle();
  }

  private void drag(int seekBarId, int progress) {
    SeekBar seekBar = (SeekBar) view(seekBarId);
    seekBar.setProgress(progress);
    // The listener is also called with fromUser true, as a real drag would report it.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    idle();
  }

  private void back() {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
  }

  private static void dialogButton(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    idle();
  }

  private android.media.SoundPool soundPool() {
    return ReflectionHelpers.getField(activity, "soundPool");
  }

  private void click(int id) {
    view(id).performClick();
    idle();
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private ViewFlipper flipper() {
    return (ViewFlipper) view(R.id.flipper);
  }

  private ListView list(int id) {
    return (ListView) view(id);
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
