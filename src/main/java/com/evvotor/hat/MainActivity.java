/*
 * Runs a team word-guessing game on one ViewFlipper whose pages are picked by the Page enum:
 * intro, player selection and settings, team list, the timed round, the round review and the final
 * scores. Player names, team mode, dictionary, timeout and word count are read from and written to
 * the activity's SharedPreferences. The settings controls appear on both the player page and the
 * team page, and each control updates its twin. Teams are built by TeamBuilder and handed to Game,
 * which holds the game state, the current words and the timer. The activity subscribes to Game's
 * state and timer listeners to switch pages, refresh the countdown and play sounds; taps on the
 * hat button and swipes feed guesses and discards back into Game.
 */
package com.evvotor.hat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.evvotor.hat.Game.GameState;
import com.evvotor.hat.TeamBuilder.TeamMode;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnGestureListener so that gDetector, fed from onTouchEvent, calls this activity's own
 * onFling for swipe discards.
 */
public class MainActivity extends ActionBarActivity implements OnGestureListener {

	/**
	 * Milliseconds the hat button stays disabled after each tap, so a fast second tap cannot draw
	 * or count another word.
	 */
	protected static final long	HAT_COOLDOWN		= 1000;

	/*
	 * seekbar creates steps by which timeValue increases. minimum is required
	 * so that timeValue is nonzero.
	 */
	private static final int	SEEKBAR_SCALE		= 5;
	/**
	 * seekBarToValue maps a position to position * SEEKBAR_SCALE + MIN_SEEKBAR, so position 0
	 * gives 5 and position 11 gives 60.
	 */
	private static final int	MIN_SEEKBAR			= 5;

	/**
	 * 1000 * 60 * 60 * 24 * 5 is 432,000,000 ms, which still fits in an int.
	 */
	private static final int	RATE_FIRST_SHOW		= 1000 * 60 * 60 * 24 * 5;	// five days

	private ViewFlipper			flipper;
	private ImageButton			buttonIntro;
	private EditText			editTextAddPlayer;
	private ImageButton			imageButtonAddPlayer;
	private Spinner				spinnerTeamMode;
	private Spinner				spinnerDictionary;
	private SeekBar				seekBarTimeout;
	private TextView			textViewTimeout;
	private SeekBar				seekBarWordCount;
	private TextView			textViewWordCount;

	private ListView			listViewPlayers;

	private Button				buttonCreateTeams;
	private Button				buttonShuffleTeams;
	private Button				buttonReorderTeams;
	private ListView			listViewTeams;
	private Button				buttonStartGame;
	private TextView			textViewTeamMode;
	private TextView			textViewTimeout2;
	private Spinner				spinnerDictionary2;
	private SeekBar				seekBarTimeout2;
	private TextView			textViewWordCount2;
	private SeekBar				seekBarWordCount2;

	private TextView			textViewWord;
	private TextView			textViewBubble;
	private ImageButton			imageButtonHat;
	private TextView			textViewDiscardWord;
	private TextView			textViewCountdown;
	private ProgressBar			progressBarCountdown;
	private TextView			textViewTeam;

	private TextView			textViewConfirm;
	private ListView			listViewGuessed;
	private ListView			listViewDiscarded;
	private TextView			textViewNoGuessed;
	private TextView			textViewNoDiscarded;
	private Button				buttonNextTeam;

	private ListView			listViewTeamScore;
	private Button				buttonRate;
	private Button				buttonPlayAgain;

	/**
	 * Every known player in display order, with the newest at index 0; it is loaded once from
	 * preferences and saved in the order from getPlayersPrioritized when teams are built.
	 */
	private ArrayList<String>	playerList;
	private ArrayAdapter<Team>	teamAdapter;
	/**
	 * These wrap the guessed and discarded lists from Game for the round under review and are
	 * rebuilt by each initAfterRoundView call.
	 */
	private ArrayAdapter<String>	guessedAdapter;
	private ArrayAdapter<String>	discardedAdapter;

	private TextView			textViewVersion;
	/**
	 * Read once in initViews and filled with the round number and the team name for the headers on
	 * both the round page and the review page.
	 */
	private String				roundAndTeamFormat;

	private Game				game;
	private Animator			animator;
	private GLSurfaceView		glHat;

	private GestureDetector		gDetector;
	float startSwipeX, finishSwipeX;

	private SoundPool			soundPool;
	private int					soundStart;
	private int					soundFinish;
	private int					soundCorrect;
	private int					soundWrong;

	private SharedPreferences	preferences;

	private Vibrator			vibrator;

	private ProgressDialog		progressDialog;
	/**
	 * Holds this activity, so anonymous listeners can pass it as a Context or call runOnUiThread
	 * on it.
	 */
	private MainActivity		mainActivity;
	private boolean				loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		// The progress dialog stays up while views and listeners are wired below and is dismissed
		// at the end of onCreate.
		progressDialog = null;
		mainActivity = this;
		loading = true;
		if (loading) {
			String loadingTitle = getResources().getString(R.string.loading);
			progressDialog = ProgressDialog.show(mainActivity, loadingTitle, "...");
			progressDialog.setCanceledOnTouchOutside(false);
		}

		preferences = getPreferences(MODE_PRIVATE);
		// Game must exist before any view wiring, because listeners set up by initViews,
		// initPlayerView and initTeamView read and change it.
		game = new Game(mainActivity, preferences);
		// The state is set before subscribeToGameEvents, so this change does not reach the
		// activity's state listener and no page flip happens here.
		game.setState(GameState.SETUP_TEAMS);
		// The layout must be set before initViews, because findViewById looks up views only in the
		// content view.
		setContentView(R.layout.activity_main);

		// initViews must run first, because the other init methods use the views and the animator
		// it creates. subscribeToGameEvents runs last, because its callbacks touch those views.
		initViews();
		initPlayerView();
		initTeamView();
		initSounds();
		subscribeToGameEvents();

		if (progressDialog != null) {
			progressDialog.dismiss();
		} else loading = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		boolean showDialog = true;

		// Only the rules item is handled here; any other item id is passed to the superclass.
		switch (item.getItemId()) {
		case R.id.action_rules:

			// setup text and make link clickable
			TextView message = new TextView(mainActivity);
			// The rules text is wrapped in a SpannableString so Linkify can mark web URLs;
			// LinkMovementMethod is what makes those links respond to taps.
			SpannableString s = new SpannableString(mainActivity.getText(R.string.rules_text));
			Linkify.addLinks(s, Linkify.WEB_URLS);
			message.setText(s);
			message.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
			message.setMovementMethod(LinkMovementMethod.getInstance());

			new AlertDialog.Builder(this)
			.setTitle(R.string.rules)
			.setView(message)
			.setPositiveButton(android.R.string.yes, null)
			.setIcon(R.drawable.question)
			.show();
			break;

		default:
			showDialog = false;
			break;

		}

		if (!showDialog) return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Frees the sounds loaded in initSounds; soundPool must not be used after this.
		soundPool.release();
		super.onDestroy();
	}

	private void initSounds() {
		// At most five sounds can play at once. The ids returned by load are the handles that
		// later play calls use.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundStart = soundPool.load(this, R.raw.clock_fade_out, 1);
		soundFinish = soundPool.load(this, R.raw.bell, 1);
		soundCorrect = soundPool.load(this, R.raw.correct, 1);
		soundWrong = soundPool.load(this, R.raw.wrong, 1);

		// Use the vibrator
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	/**
	 * Gives the dialog listeners in onBackPressed a way to run the default back behaviour, which
	 * closes the activity.
	 */
	public void superOnBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The cases fall through on purpose: every listed state reaches the same page check, and
		// ROUND first pauses the game.
		switch (game.getState()) {
		case ROUND:
			// A running round is paused before the exit dialog opens, so the timer does not keep
			// running while the user decides.
			game.pause();
		case PAUSE:

		case BEFORE_ROUND:
		case AFTER_ROUND:

		case SETUP_TEAMS:

		case GAME_OVER:

			// From the team page, back only returns to the player page; on every other page it
			// asks before leaving.
			if (flipper.getDisplayedChild() == Page.TEAMS.ordinal()) {
				showPreviousView(Page.PLAYERS);
			}

			else {
				// open dialog
				new AlertDialog.Builder(this)
				.setTitle(R.string.exit_game)
				.setMessage(R.string.sure_to_exit)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes leaves through the default back handling.
						superOnBackPressed();
					}

				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel pause on negative button
						if (game.getState() == GameState.PAUSE) {
							game.unPause();
						}
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or a tap outside also leaves, the same
						// as Yes.
						superOnBackPressed();
					}

				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
		// States not listed above ignore the back key.
		default:
			break;
		}
	}

	protected void initViews() {
		// The width passed to Animator is the one from getScreenWidth, so it is already cut to 80%
		// on wide screens.
		animator = new Animator(getScreenWidth());

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// This activity is both the context and the listener, so flings reach onFling through
		// onTouchEvent.
		gDetector = new GestureDetector(this, this);

		// start screen
		buttonIntro = (ImageButton) findViewById(R.id.imageButtonIntro);
		textViewVersion = (TextView) findViewById(R.id.textViewVersion);

		// player screen
		listViewPlayers = (ListView) findViewById(R.id.listViewPlayers);
		editTextAddPlayer = (EditText) findViewById(R.id.editTextAddPlayer);
		imageButtonAddPlayer = (ImageButton) findViewById(R.id.imageButtonAddPlayer);
		spinnerTeamMode = (Spinner) findViewById(R.id.spinnerTeamMode);
		spinnerDictionary = (Spinner) findViewById(R.id.spinnerDictionary);
		seekBarTimeout = (SeekBar) findViewById(R.id.seekBarTimeout);
		textViewTimeout = (TextView) findViewById(R.id.textViewTimeout);
		seekBarWordCount = (SeekBar) findViewById(R.id.seekBarWordCount);
		textViewWordCount = (TextView) findViewById(R.id.textViewWordCount);
		buttonCreateTeams = (Button) findViewById(R.id.buttonCreateTeams);

		// team screen
		buttonShuffleTeams = (Button) findViewById(R.id.buttonShuffleTeams);
		buttonReorderTeams = (Button) findViewById(R.id.buttonReorderTeams);
		listViewTeams = (ListView) findViewById(R.id.listViewTeams);
		textViewTeamMode = (TextView) findViewById(R.id.textViewTeamMode);
		spinnerDictionary2 = (Spinner) findViewById(R.id.spinnerDictionary2);
		textViewTimeout2 = (TextView) findViewById(R.id.textViewTimeout2);
		seekBarTimeout2 = (SeekBar) findViewById(R.id.seekBarTimeout2);
		textViewWordCount2 = (TextView) findViewById(R.id.textViewWordCount2);
		seekBarWordCount2 = (SeekBar) findViewById(R.id.seekBarWordCount2);
		buttonStartGame = (Button) findViewById(R.id.buttonStartGame);

		// round screen
		textViewTeam = (TextView) findViewById(R.id.textViewTeam);
		progressBarCountdown = (ProgressBar) findViewById(R.id.progressBarCountdown);
		textViewCountdown = (TextView) findViewById(R.id.textViewCountdown);
		textViewBubble = (TextView) findViewById(R.id.textViewBubble);
		textViewWord = (TextView) findViewById(R.id.textViewWord);
		imageButtonHat = (ImageButton) findViewById(R.id.imageButtonHat);
		textViewDiscardWord = (TextView) findViewById(R.id.textViewDiscardWord);

		// after round
		textViewConfirm = (TextView) findViewById(R.id.textViewConfirm);
		listViewGuessed = (ListView) findViewById(R.id.listViewGuessed);
		listViewDiscarded = (ListView) findViewById(R.id.listViewDiscarded);
		textViewNoGuessed = (TextView) findViewById(R.id.textViewNoGuessed);
		textViewNoDiscarded = (TextView) findViewById(R.id.textViewNoDiscarded);
		buttonNextTeam = (Button) findViewById(R.id.buttonNextTeam);

		// game over
		listViewTeamScore = (ListView) findViewById(R.id.listViewTeamScore);
		buttonRate = (Button) findViewById(R.id.buttonRate);
		buttonPlayAgain = (Button) findViewById(R.id.buttonPlayAgain);

		// fill version string
		try {
			// The version name is looked up by this class's Java package name, which has to equal
			// the application package for the lookup to succeed; on failure the label keeps its
			// layout text.
			String packageName = getClass().getPackage().getName();
			textViewVersion.setText(getPackageManager().getPackageInfo(packageName, 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// set word size relative to screen width
		float textSize = 0.9f * getScreenWidth() / 11f;
		textViewWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		buttonIntro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The create-teams button is refreshed before the player page is shown, so it
				// reflects the players already checked.
				updatePlayersVisibility();

				game.setState(GameState.SETUP_TEAMS);
				showNextView(Page.PLAYERS);
			}
		});

		imageButtonHat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled at once, and a background thread re-enables it after
				// HAT_COOLDOWN.
				imageButtonHat.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(HAT_COOLDOWN);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							// Re-enabling happens in finally, so an interrupted sleep still gives
							// the button back. It is posted to the UI thread because views may
							// only be changed there.
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									imageButtonHat.setEnabled(true);
								}
							});
						}
					}
				}).start();

				String drawnWord = null;

				// BEFORE_ROUND starts the round and draws its first word; ROUND counts the shown
				// word as guessed and draws the next. In any other state drawnWord stays null and
				// showNewWord ignores it.
				switch (game.getState()) {
				case BEFORE_ROUND:
					soundPool.play(soundStart, 1, 1, 0, 0, 1);
					drawnWord = game.startRound();
					break;
				case ROUND:
					soundPool.play(soundCorrect, 1, 1, 0, 0, 1);
					displayBubble(true);
					drawnWord = game.guess();
					break;

				default:
					break;
				}

				// No new word is shown once game.bellRang() reports true.
				if (!game.bellRang()) showNewWord(drawnWord);

				// The system bars are dimmed again on each tap, because the system can bring them
				// back.
				dimToolBars();
			}

		});

		roundAndTeamFormat = getResources().getString(R.string.round_and_team);
	}

	@SuppressLint("NewApi")
	protected void displayBubble(boolean guessed) {
		// Patterns alternate off and on times in ms: a guess waits 0 ms and then buzzes 40 ms,
		// while a discard buzzes 150 ms, pauses 40 ms and buzzes 120 ms.
		long[] vibPatternGuess = { 0, 40 };
		long[] vibPatternDiscard = { 0, 150, 40, 120 };
		final long[] vibPattern;
		if (guessed) {
			vibPattern = vibPatternGuess;
			// The bubble shows the score change as "+" or a Unicode minus sign followed by
			// Team.WOW_FACTOR, in grey for a guess and red for a discard.
			textViewBubble.setText("+" + Team.WOW_FACTOR);
			textViewBubble.setTextColor(Color.GRAY);
		} else {
			vibPattern = vibPatternDiscard;
			textViewBubble.setText("\u2212" + Team.WOW_FACTOR);
			textViewBubble.setTextColor(Color.RED);
		}

		textViewBubble.setVisibility(View.VISIBLE);
		textViewBubble.startAnimation(animator.bubble);

		// animator.bubble is one shared Animation, so each call replaces its listener. The
		// listener hides the bubble again when the animation ends.
		animator.bubble.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				textViewBubble.setVisibility(View.INVISIBLE);
			}
		});

		// Vibrator.hasVibrator only exists from API 11, so older devices vibrate without that
		// check. The repeat index -1 plays the pattern once.
		if (vibrator != null
				&& (android.os.Build.VERSION.SDK_INT < 11
				|| vibrator.hasVibrator())) vibrator.vibrate(vibPattern,
				-1);
	}

	@TargetApi(14)
	protected void dimToolBars() {
		// SYSTEM_UI_FLAG_LOW_PROFILE only exists from API 14; older devices keep their bars
		// unchanged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View decorView = getWindow().getDecorView();

			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	private void subscribeToGameEvents() {
		game.setGameTimerListener(new GameTimerListener() {

			@Override
			public void onTick(long millisUntilFinished) {
				progressBarCountdown.setVisibility(View.VISIBLE);
				textViewCountdown.setVisibility(View.VISIBLE);
				// Shows the seconds left with two decimals, so 7250 ms becomes "7.25".
				textViewCountdown.setText(String
						.format(Locale.ENGLISH, "%02.02f", millisUntilFinished / 1000d));
			}

			@Override
			public void onBell() {
				// The label is set to "0.00" by hand, because a countdown tick may not arrive at
				// exactly zero. The finish sound plays and the current word is animated away.
				textViewCountdown.setText("0.00");
				soundPool.play(soundFinish, 1, 1, 0, 0, 1);
				textViewWord
				.startAnimation(animator.pushWordAnimation);
			}

			@Override
			public void onFinish() {
				// Hides the countdown and the word once the timer has fully finished.
				progressBarCountdown.setVisibility(View.INVISIBLE);
				textViewCountdown.setVisibility(View.INVISIBLE);
				textViewWord.setVisibility(View.INVISIBLE);
			}

		});

		game.setGameStateListener(new GameStateListener() {

			@Override
			public void onStateChange(GameState oldState, GameState newState) {
				switch (newState) {
				// Each new round's page is reset here. The page is flipped only when coming from
				// AFTER_ROUND; for the first round the start button flips to the round page
				// itself.
				case BEFORE_ROUND:
					initRoundView();
					if (oldState == GameState.AFTER_ROUND) {
						showNextView(Page.ROUND);
					}
					break;
				case ROUND:
					// The team header gives way to the running countdown.
					textViewTeam.setVisibility(View.INVISIBLE);
					textViewCountdown.setVisibility(View.VISIBLE);
					progressBarCountdown.setVisibility(View.VISIBLE);
					break;
				case AFTER_ROUND:
					// The review lists are filled before the page flips, so the page never shows
					// stale words.
					initAfterRoundView();
					showNextView(Page.AFTER_ROUND);
					break;
				case PAUSE:
					soundPool.play(soundWrong, 1, 1, 0, 0, 1);
					break;
				case GAME_OVER:
					initGameOverView();
					showNextView(Page.GAME_OVER);
					break;
				default:
					break;
				}
			}
		});
	}

	protected void initAfterRoundView() {
		// These are Game's own lists. Taps below move words between them in place, and the same
		// lists are handed to confirmRound.
		final ArrayList<String> guessed = game.getGuessed();
		final ArrayList<String> discarded = game.getDiscarded();

		textViewConfirm.setText(String.format(Locale.ENGLISH, roundAndTeamFormat,
				game.getRoundNumber(), game.getCurrentTeam().toString()));

		// A null next team means no further turn, so the button reads game over instead of naming
		// the next team.
		Team next = game.getNextTeam();

		if (next == null) {
			buttonNextTeam.setText(R.string.game_over);
		} else {
			buttonNextTeam.setText(String.format(Locale.ENGLISH, "%s\n%s",
					getResources().getString(R.string.next_turn), next.toString()));
		}

		buttonNextTeam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// confirm the round via the UI thread queue
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Confirming passes the lists as the user corrected them; Game's state
						// listener then picks the next page.
						game.confirmRound(guessed, discarded);
					}
				});
			}
		});

		guessedAdapter = new ArrayAdapter<String>(this, R.layout.list_item, guessed);
		discardedAdapter = new ArrayAdapter<String>(this, R.layout.list_item, discarded);
		listViewGuessed.setAdapter(guessedAdapter);
		listViewGuessed.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tapped guessed word moves to the same row in the discarded list, capped at its
				// end. With guessed [a, b, c] and discarded [x], tapping c (row 2) inserts at
				// min(2, 1) = 1, giving [x, c].
				int insertPosition = Math.min(position, discarded.size());
				discarded.add(insertPosition, guessed.remove(position));
				updateAfterRoundView(guessed, discarded);
			}
		});
		listViewGuessed.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// handle report word
				reportWord(guessedAdapter.getItem(position));
				// Returning true consumes the long press, so the row's click listener does not
				// also move the word.
				return true;
			}
		});
		listViewDiscarded.setAdapter(discardedAdapter);
		listViewDiscarded.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The mirror of the guessed case: a discarded word goes back into the guessed list
				// at the same row, capped at its size.
				int insertPosition = Math.min(position, guessed.size());
				guessed.add(insertPosition, discarded.remove(position));
				updateAfterRoundView(guessed, discarded);
			}
		});
		listViewDiscarded.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// handle report word
				reportWord(discardedAdapter.getItem(position));
				return true;
			}
		});
		// Sets the empty-list labels for the starting lists.
		updateAfterRoundView(guessed, discarded);
	}

	protected void reportWord(final String word) {
		// The dictionary is captured before the dialog opens, so the log names the dictionary in
		// use when the report was started.
		final Dictionary dictionary = game.getDictionary();

		new AlertDialog.Builder(mainActivity)
		.setTitle(R.string.report_word_title)
		.setMessage(R.string.report_word_body)
		.setIcon(R.drawable.alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After the word is banned, the lists are read again from Game for the refresh.
				game.ban(word);

				updateAfterRoundView(game.getGuessed(), game.getDiscarded());

				// The word and dictionary name go into the Crashlytics log, and a non-fatal
				// exception is recorded so that log is sent along with it.
				Crashlytics.log(Log.INFO, "Word Report", String.format(Locale.ENGLISH, "'%s' in %s",
						word, dictionary.getName()));
				Crashlytics.logException(new RuntimeException("Word Report"));

				Toast.makeText(mainActivity, R.string.report_word_thanks, Toast.LENGTH_LONG).show();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.show();
	}

	protected void initGameOverView() {
		// The score list is rebuilt from Game each time the game ends.
		listViewTeamScore.setAdapter(new TeamScoreAdapter(this, game));

		buttonPlayAgain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The game is reset and the app slides back to the team page, so the same teams
				// can play again.
				game.reset();
				showPreviousView(Page.TEAMS);
			}
		});

		// The rate button only appears while displayRateButton allows it.
		buttonRate.setVisibility(displayRateButton() ? View.VISIBLE : View.GONE);

		buttonRate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is stored before the store opens, so the rate button stays hidden in
				// later games.
				Editor edit = preferences.edit();
				edit.putBoolean("show_rate", false);
				edit.commit();

				final String appName = mainActivity.getPackageName();
				// try the market app first, fall back to the web page
				final Uri marketUri = Uri.parse("market://details?id=" + appName);
				final Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id="
						+ appName);
				final Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				// Without an app for market: links, startActivity throws ActivityNotFoundException
				// and the store's web page is opened instead.
				try {
					startActivity(goToMarket);
				} catch (final ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, webUri));
				}
			}
		});
	}

	protected void updatePlayersVisibility() {
		ArrayList<String> players = getSelectedPlayers();
		// The selected item id is used as an index into TeamMode.values(); with an ArrayAdapter
		// the id equals the position, so the spinner entries must be in the same order as the
		// enum.
		TeamMode teamMode = TeamMode
				.values()[(int) spinnerTeamMode.getSelectedItemId()];

		// INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
		// when it appears.
		if (TeamBuilder.canBuildTeams(teamMode, players)) buttonCreateTeams
		.setVisibility(View.VISIBLE);
		else buttonCreateTeams.setVisibility(View.INVISIBLE);
	}

	protected void initPlayerView() {
		// The list is loaded from preferences only once, so names added since then are not lost.
		if (playerList == null) playerList = loadPlayerList();

		editTextAddPlayer.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Since && binds tighter than ||, this accepts Done, Search, or an Enter key-down
				// event. The inner test then skips Enter while Shift is held.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) if (event == null
								|| !event.isShiftPressed()) {
									// the user is done typing
									addPlayer();
								}
				// Returning false leaves the event unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});

		imageButtonAddPlayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addPlayer();
			}
		});

		// The selection map starts empty, so no player is checked when the page first appears.
		SparseBooleanArray selectedPlayers = new SparseBooleanArray(playerList.size());
		fillPlayerList(playerList, selectedPlayers);

		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.team_mode_spinner_item, R.id.text1, getResources().getStringArray(
						R.array.pref_team_mode_entries));
		spinnerAdapter.setDropDownViewResource(R.layout.team_mode_spinner_dropdown_item);

		spinnerTeamMode.setAdapter(spinnerAdapter);
		// The stored mode name defaults to "PAIRS" and is turned into a spinner position by its
		// enum ordinal.
		spinnerTeamMode.setSelection(TeamMode.fromString(
				preferences.getString("pref_team_mode", "PAIRS")).ordinal());

		spinnerTeamMode.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection saves the mode name, tells Game about it, and then rechecks
				// whether teams can be built.
				TeamMode teamMode = TeamMode.values()[position];
				Editor ed = preferences.edit();
				ed.putString("pref_team_mode", teamMode.toString());
				ed.commit();
				game.onSharedPreferenceChanged(preferences, "pref_team_mode");
				updatePlayersVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updatePlayersVisibility();
			}
		});

		// dictionary spinner
		final Resources res = getResources();
		// The spinner shows entries, but the value stored in preferences is the item at the same
		// index in pref_dictionary_values, so both arrays must line up.
		final List<String> dictionaryValues = Arrays.asList(res.getStringArray(

		R.array.pref_dictionary_values));

		ArrayAdapter<CharSequence> spinnerAdapter2 = new ArrayAdapter<CharSequence>(this,
				R.layout.dictionary_spinner_item, R.id.text1, getResources().getStringArray(
						R.array.pref_dictionary_entries));
		spinnerAdapter2.setDropDownViewResource(R.layout.dictionary_spinner_dropdown_item);

		spinnerDictionary.setAdapter(spinnerAdapter2);

		{
			String dict = preferences.getString(
					"pref_dictionary",
					res.getString(R.string.pref_dictionary_default));
			// The stored dictionary value is turned back into a position with indexOf on the
			// values array.
			spinnerDictionary.setSelection(dictionaryValues.indexOf(dict));
		}

		spinnerDictionary.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the team page's dictionary spinner on the same item as this one.
				spinnerDictionary2.setSelection(spinnerDictionary.getSelectedItemPosition());
				Editor ed = preferences.edit();
				ed.putString("pref_dictionary", dictionaryValues.get(position));
				ed.commit();
				game.onSharedPreferenceChanged(preferences, "pref_dictionary");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// The cast applies to getTimeout before the division, so 60000 ms becomes 60 seconds by
		// integer division.
		int timeout = (int) game.getTimeout() / 1000;
		textViewTimeout.setText(String.valueOf(timeout));
		seekBarTimeout.setProgress(seekBarToPosition(timeout));
		seekBarTimeout.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser) {
				textViewTimeout.setText(String.valueOf(seekBarToValue(progress)));
				// Only a user drag saves and applies the value. The twin bar is moved with
				// setProgress, so its listener sees fromUser false and only updates its label,
				// with no loop back.
				if (fromUser) {
					Editor ed = preferences.edit();
					ed.putInt("pref_timeout", seekBarToValue(progress));
					ed.commit();
					game.setTimeout(seekBarToValue(progress) * 1000);
					seekBarTimeout2.setProgress(progress);
					game.onSharedPreferenceChanged(preferences, "pref_timeout");
				}
			}
		});

		textViewWordCount.setText(String.valueOf(game.getWordCount()));
		seekBarWordCount.setProgress(seekBarToPosition(game.getWordCount()));
		seekBarWordCount.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser) {
				textViewWordCount.setText(String.valueOf(seekBarToValue(progress)));
				if (fromUser) {
					Editor ed = preferences.edit();
					ed.putInt("pref_word_count", seekBarToValue(progress));
					ed.commit();
					game.setWordCount(seekBarToValue(progress));
					seekBarWordCount2.setProgress(progress);
					game.onSharedPreferenceChanged(preferences, "pref_word_count");
				}
			}
		});

		buttonCreateTeams.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// keepOrder is true here; the shuffle button on the team page passes false.
				createTeamsIfPossible(true);
				showNextView(Page.TEAMS);
			}
		});
	}

	private ArrayList<String> loadPlayerList() {
		ArrayList<String> list = new ArrayList<String>();
		// Players are stored as one '|'-separated string; inside a name '%' is kept as "%25" and '|'
		// as "%7C".
		String names = preferences.getString("players", "").trim();

		// An empty or blank stored string gives an empty list, not one blank name.
		if (names.length() > 0) {
			// Escapes are undone with %7C first and %25 last. A saved "%257C" therefore has no
			// "%7C" to match and comes back as the literal name "%7C".
			for (String name : names.split("\\|"))
				list.add(name.replace("%7C", "|").replace("%25", "%"));
		}

		return list;
	}

	private void savePlayerList(ArrayList<String> players) {
		final StringBuilder all = new StringBuilder();
		for (int i = 0; i < players.size(); i++) {
			if (i > 0) all.append("|");
			// '%' is escaped before '|', so the "%" in a new "%7C" escape is not escaped again;
			// "A|B%" is saved as "A%7CB%25".
			all.append(players.get(i).replace("%", "%25").replace("|", "%7C"));
		}

		Editor ed = preferences.edit();
		ed.putString("players", all.toString());
		ed.commit();
	}

	protected void fillPlayerList(final ArrayList<String> list, final SparseBooleanArray selectedPlayersMap) {
		// A new adapter is built on each call, for example after addPlayer, replacing the old one.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_multiple_choice, list);

		listViewPlayers.setAdapter(adapter);
		listViewPlayers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listViewPlayers.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updatePlayersVisibility();
			}
		});
		listViewPlayers.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(mainActivity)
				.setTitle(R.string.remove_player)
				.setMessage(R.string.sure_to_exit)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								// With rows 1 and 3 of four checked, removing row 1 gives row 1
								// the state of old row 2 (unchecked) and row 2 the state of old
								// row 3 (checked); row 3 is then cleared.
								list.remove(position);
								// The check marks below the removed row move up one row with their players.
								for (int i = position; i < list.size(); i++)
									listViewPlayers.setItemChecked(i, listViewPlayers.isItemChecked(i + 1));
								// list.size() is now the index of the old last row, so its stale
								// check mark is cleared.
								listViewPlayers.setItemChecked(list.size(), false);
								adapter.notifyDataSetChanged();
								updatePlayersVisibility();
							}
						});
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {}

				})
				.setIcon(R.drawable.delete_player)
				.show();
				return true;
			}

		});

		// Restores the check marks from the map; positions not in the map stay unchecked.
		for (int i = 0; i < list.size(); i++) {
			if (selectedPlayersMap.get(i)) listViewPlayers.setItemChecked(i, true);
		}
	}

	protected void initTeamView() {
		// The adapter shows the list Game returns at this moment; updateTeamView later just
		// notifies this adapter.
		teamAdapter = new ArrayAdapter<Team>(this, R.layout.list_item, game.getTeams());
		listViewTeams.setAdapter(teamAdapter);
		buttonShuffleTeams.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createTeamsIfPossible(false);
			}
		});
		buttonReorderTeams.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reversed order is handed to Game, then the team list is redrawn.
				game.setTeams(TeamBuilder.reverseTeamOrder(game.getTeams()));
				updateTeamView(game);
			}
		});

		// The team-mode label on this page is kept hidden.
		textViewTeamMode.setVisibility(View.INVISIBLE);

		// copy spinner from first screen
		final Resources res = getResources();
		final List<String> dictionaryValues = Arrays.asList(res.getStringArray(

		R.array.pref_dictionary_values));

		ArrayAdapter<CharSequence> spinnerAdapter2 = new ArrayAdapter<CharSequence>(this,
				R.layout.dictionary_spinner_item, R.id.text1, getResources().getStringArray(
						R.array.pref_dictionary_entries));
		spinnerAdapter2.setDropDownViewResource(R.layout.dictionary_spinner_dropdown_item);

		spinnerDictionary2.setAdapter(spinnerAdapter2);

		{
			String dict = preferences.getString(
					"pref_dictionary",
					res.getString(R.string.pref_dictionary_default));
			spinnerDictionary2.setSelection(dictionaryValues.indexOf(dict));
		}

		// Mirrors the first page's dictionary spinner: it saves the matching value and selects the
		// same item there.
		spinnerDictionary2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinnerDictionary.setSelection(spinnerDictionary2.getSelectedItemPosition());
				Editor ed = preferences.edit();
				ed.putString("pref_dictionary", dictionaryValues.get(position));
				ed.commit();
				game.onSharedPreferenceChanged(preferences, "pref_dictionary");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

		});

		int timeout = (int) game.getTimeout() / 1000;
		textViewTimeout2.setText(String.valueOf(timeout));
		seekBarTimeout2.setProgress(seekBarToPosition(timeout));
		seekBarTimeout2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser) {
				textViewTimeout2.setText(String.valueOf(seekBarToValue(progress)));
				// Same fromUser guard as on the player page, so a drag here moves the twin bar
				// without that bar writing the value again.
				if (fromUser) {
					Editor ed = preferences.edit();
					ed.putInt("pref_timeout", seekBarToValue(progress));
					ed.commit();
					game.setTimeout(seekBarToValue(progress) * 1000);
					seekBarTimeout.setProgress(progress);
				}
			}
		});

		textViewWordCount2.setText(String.valueOf(game.getWordCount()));
		seekBarWordCount2.setProgress(seekBarToPosition(game.getWordCount()));
		seekBarWordCount2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser) {
				textViewWordCount2.setText(String.valueOf(seekBarToValue(progress)));
				if (fromUser) {
					Editor ed = preferences.edit();
					ed.putInt("pref_word_count", seekBarToValue(progress));
					ed.commit();
					game.setWordCount(seekBarToValue(progress));
					seekBarWordCount.setProgress(progress);
				}
			}
		});

		buttonStartGame.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current team list is handed to Game again before the first round view is
				// built.
				game.setTeams(game.getTeams());
				initRoundView();
				showNextView(Page.ROUND);
			}
		});
	}

	protected void updateTeamView(final Game game) {
		// Posted with runOnUiThread so the redraw happens on the UI thread; the game argument is
		// not read.
		runOnUiThread(new Runnable() {
			public void run() {
				teamAdapter.notifyDataSetChanged();
			}
		});
	}

	protected void initTeamList(final List<Team> teams) {
		// Puts a new adapter over the given list on the team ListView, using the platform's
		// one-line row layout.
		final ArrayAdapter<Team> adapter = new ArrayAdapter<Team>(this,
				android.R.layout.simple_list_item_1, teams);

		listViewTeams.setAdapter(adapter);
	}

	private ArrayList<String> getSelectedPlayers() {
		final int nPossiblePlayers = listViewPlayers.getCount();
		ArrayList<String> players = new ArrayList<String>();

		// The map can hold false entries for rows that were unchecked, so the value at each row is
		// tested, not just whether the key exists.
		SparseBooleanArray selectedPlayersMap = listViewPlayers.getCheckedItemPositions();

		for (int i = 0; i < nPossiblePlayers; i++) {
			if (selectedPlayersMap.get(i)) {
				String name = listViewPlayers.getItemAtPosition(i).toString();
				players.add(name);
			}
		}
		return players;
	}

	/**
	 * Returns the checked names sorted, followed by the unchecked names sorted. With Cid and Ann
	 * checked and Bob unchecked the result is [Ann, Cid, Bob], so the players just used come first
	 * next time.
	 */
	private ArrayList<String> getPlayersPrioritized() {
		final int nPlayers = listViewPlayers.getCount();

		ArrayList<String> selected = new ArrayList<String>();
		ArrayList<String> unselected = new ArrayList<String>();

		SparseBooleanArray selectedPlayersMap = listViewPlayers.getCheckedItemPositions();

		for (int i = 0; i < nPlayers; i++) {
			if (selectedPlayersMap.get(i)) {
				selected.add(listViewPlayers.getItemAtPosition(i).toString());
			} else {
				unselected.add(listViewPlayers.getItemAtPosition(i).toString());
			}
		}
		Collections.sort(selected);
		Collections.sort(unselected);
		selected.addAll(unselected);
		return selected;
	}

	private void createTeamsIfPossible(boolean keepOrder) {
		ArrayList<String> players = getSelectedPlayers();
		TeamMode teamMode = TeamMode
				.values()[(int) spinnerTeamMode.getSelectedItemId()];

		// If the checked players cannot form teams in this mode, Game and the saved list stay
		// unchanged.
		if (TeamBuilder.canBuildTeams(teamMode, players)) {

			ArrayList<Team> teams = TeamBuilder.buildTeams(teamMode, players, keepOrder);
			game.setTeamMode(teamMode);
			game.setPlayers(players);
			game.setTeams(teams);
			// The player list is saved only when teams were built, using the order of the checked
			// players first.
			savePlayerList(getPlayersPrioritized());

			updateTeamView(game);
		}
	}

	/**
	 * Forward navigation slides in from the right and backward navigation from the left; both pick
	 * the flipper child by the page's ordinal.
	 */
	protected void showNextView(Page page) {
		flipper.setInAnimation(animator.inFromRight);
		flipper.setOutAnimation(animator.outToLeft);
		flipper.setDisplayedChild(page.ordinal());
	}

	protected void showPreviousView(Page page) {
		flipper.setInAnimation(animator.inFromLeft);
		flipper.setOutAnimation(animator.outToRight);
		flipper.setDisplayedChild(page.ordinal());
	}

	protected void initRoundView() {
		// The header names the round and the team whose turn it is.
		textViewTeam.setText(String.format(Locale.ENGLISH, roundAndTeamFormat,
				game.getRoundNumber(), game.getCurrentTeam().toString()));
		textViewTeam.setVisibility(View.VISIBLE);

		textViewCountdown.setVisibility(View.INVISIBLE);
		// The countdown label takes the progress bar's current size; that size is only non-zero
		// once the layout has been measured.
		textViewCountdown.setWidth(progressBarCountdown.getWidth());
		textViewCountdown.setHeight(progressBarCountdown.getHeight());
		progressBarCountdown.setVisibility(View.INVISIBLE);
		textViewWord.setText("");
		textViewWord.setVisibility(View.INVISIBLE);

		textViewDiscardWord.setVisibility(View.INVISIBLE);

		// Before the start, the label shows the full timeout, so 60000 ms reads "60.00".
		textViewCountdown.setText(String.format(Locale.ENGLISH, "%02.02f", game.getTimeout() / 1000d));

		textViewDiscardWord.setVisibility(View.INVISIBLE);
		textViewDiscardWord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A discard tap only starts the animation. The word is actually discarded in the
				// animation's end listener below.
				textViewWord.startAnimation(animator.discardWordAnimation);
				displayBubble(false);

				soundPool.play(soundWrong, 1, 1, 0, 0, 1);
			}
		});

		// Both the discard label and onFling start discardWordAnimation, so this listener handles
		// both ways of discarding and must be set before a swipe arrives.
		animator.discardWordAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The next word is drawn only after the old one has left the screen.
				String drawnWord = game.discard();
				showNewWord(drawnWord);
			}
		});
	}

	@SuppressLint("NewApi")
	private int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;

		// Display.getSize only exists from API 13; older devices use the deprecated getWidth.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			@SuppressWarnings("deprecation")
			int widthDeprecated = display.getWidth();
			width = widthDeprecated;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// width / xdpi is the width in inches. With 2560 px at 320 dpi that is 8 inches, over 5,
		// so the width becomes 2048.
		if (width / metrics.xdpi > 5) {
			// scale for bigger screens
			width = (int) (width * 0.8);
		}

		return width;
	}

	protected void addPlayer() {
		// The field is cleared and loses focus even when the input is blank.
		final String newPlayer = editTextAddPlayer.getText().toString().trim();
		editTextAddPlayer.setText("");
		editTextAddPlayer.clearFocus();

		// Blank names are ignored.
		if (newPlayer.length() > 0) {
			final SparseBooleanArray checked = listViewPlayers.getCheckedItemPositions();
			// The new player goes to the top. The old check marks shift down one row, and the new
			// row starts checked.
			playerList.add(0, newPlayer);
			fillPlayerList(playerList, prependBoolean(true, checked));
		}
		updatePlayersVisibility();
	}

	private SparseBooleanArray prependBoolean(boolean value, SparseBooleanArray old) {
		// The new value goes at key 0, and every checked key moves up one: {0, 2} checked gives {0
		// new, 1, 3}. Unchecked entries are dropped.
		SparseBooleanArray result = new SparseBooleanArray(old.size() + 1);
		result.put(0, value);
		// shift every checked position by one
		for (int i = 0; i < old.size(); i++) {
			// append is valid here because SparseBooleanArray keys are visited in ascending order,
			// and adding 1 keeps them ascending and above key 0.
			if (old.valueAt(i)) result.append(old.keyAt(i) + 1, true);
		}
		return result;
	}

	public enum Page {
		/**
		 * Each constant's ordinal is the index of its ViewFlipper child, so this order must match
		 * the order of pages in the layout.
		 */
		INTRO, PLAYERS, TEAMS, ROUND, AFTER_ROUND, GAME_OVER
	}

	protected void updateAfterRoundView(final ArrayList<String> guessed, final ArrayList<String> discarded) {
		runOnUiThread(new Runnable() {
			public void run() {
				guessedAdapter.notifyDataSetChanged();
				discardedAdapter.notifyDataSetChanged();
				// The "no words" labels show only when their list is empty.
				textViewNoGuessed.setVisibility(guessed.isEmpty() ? View.VISIBLE : View.INVISIBLE);
				textViewNoDiscarded.setVisibility(discarded.isEmpty()
						? View.VISIBLE
								: View.INVISIBLE);
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(
			MotionEvent e1,
			MotionEvent e2,
			float velocityX,
			float velocityY) {

		boolean wasSwipe = false;

		// e1 first finger, e2 last finger position
		if (flipper.getDisplayedChild() == Page.ROUND.ordinal()
				&& game.getCurrentWord() != null) {
			wasSwipe = true;
			textViewWord.startAnimation(animator.discardWordAnimation);
			displayBubble(false);
			soundPool.play(soundWrong, 1, 1, 0, 0, 1);
		}
		// Returns true only when the fling was used as a discard.
		return wasSwipe;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// All touches that reach the activity go through the gesture detector; its result decides
		// whether the event counts as handled.
		return gDetector.onTouchEvent(me);
	}

	protected void showNewWord(String drawnWord) {
		if (drawnWord != null) {
			// Words over 15 characters use the condensed font and no padding; shorter ones use the
			// normal font with a space on each side.
			if (drawnWord.length() > 15) {
				textViewWord.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
				textViewWord.setText(drawnWord);
			} else {
				textViewWord.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				textViewWord.setText(" " + drawnWord + " ");
			}
			textViewWord.startAnimation(animator.pullWordAnimation);
			textViewWord.setVisibility(View.VISIBLE);
			textViewDiscardWord.setVisibility(View.VISIBLE);
		}
	}

	private int seekBarToValue(int position) {
		// Example: position 3 gives 3 * 5 + 5 = 20.
		return position * SEEKBAR_SCALE + MIN_SEEKBAR;
	}

	private int seekBarToPosition(int value) {
		// Integer division rounds toward zero: a value of 62 gives (62 - 5) / 5 = 11, which maps
		// back to 60; a value of 3 gives 0.
		return (value - MIN_SEEKBAR) / SEEKBAR_SCALE;
	}

	@SuppressLint("NewApi")
	/**
	 * Get the first time the package was installed
	 */
	public long getAppFirstInstallTime(Context context) {
		// Stays 0 if the package lookup fails.
		long firstInstallTime = 0;
		try {

			// firstInstallTime is only available above Froyo
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			} else {
				// Before API 9 no install time is recorded, so the last-modified time of the
				// installed APK file is used instead.
				String sAppFile = getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
				File f = new File(sAppFile);
				firstInstallTime = f.lastModified();
			}
		} catch (NameNotFoundException nameException) {}
		return firstInstallTime;
	}

	/**
	 * Get if it is the time to display the rate button
	 */
	private boolean displayRateButton() {
		// Shows only while show_rate is unset or true and more than five days have passed since
		// install. If the install time came back as 0, the age is the whole current epoch time, so
		// this test passes.
		return preferences.getBoolean("show_rate", true) && (new Date().getTime() -
				getAppFirstInstallTime(this)) > RATE_FIRST_SHOW;
	}
}
