/*
 * Plays ghost scripts one step at a time, turning their tags into text, surfaces, balloons and
 * animations across three character slots. Scripts reach enqueue, mostly as the "Value" header of
 * replies to events sent through sendEvent, wait in a concurrent queue, and are taken one at a
 * time by run or continuePlayback. Each continuePlayback step runs parseScript, which moves
 * position through the script until it prints one character or meets a stopping tag; updateViews
 * then pushes the per-slot state to the views. The per-slot arrays are all indexed by currentSlot,
 * and setViews must come before playback because the view arrays are used without null checks.
 * updateTimers measures uptime since onResume and sends timer events whose replies join the same
 * queue.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SakuraScriptPlayer implements Runnable {
	/**
	 * Base step delay in milliseconds: a step with no wait tag waits this long, \w multiplies it,
	 * and onResume reloads it from the message-speed preference.
	 */
	private long waitInterval = 50;
	private MascotView surface = null;
	private Ghost ghost = null;
	private Context context = null;
	private SecondaryLifecycleCallback listener = null;
	/**
	 * Set by run and cleared by stopScript, so a second run call returns at once while playback is
	 * active.
	 */
	private Boolean running = false;
	/**
	 * Null before the first playback, after clearScripts and after a poll finds the queue empty;
	 * reset sets it to "", so a script counts as done once position reaches its length.
	 */
	private String script = null;
	/**
	 * When true, continuePlayback calls itself directly instead of posting delayed messages to
	 * scriptHandler.
	 */
	private boolean continuous = false;
	boolean immediate = false;
	private long startTime = 0;
	/**
	 * Toggled by \_q; while it is on, parseScript keeps appending characters in one step instead
	 * of ending the step after each one.
	 */
	private boolean quickMode = false;
	/**
	 * Delay before the next step; parseScript resets it to waitInterval at the start of every
	 * step, and the wait tags and \e overwrite it.
	 */
	private long waitTime = waitInterval;
	private int position = 0;
	private int currentSlot = 0;
	private ShellView[] characterViews = null;
	private BalloonView[] balloonViews = null;
	private StringBuilder[] textBuffers = null;
	/**
	 * Surface per slot, "-1" meaning none; reset leaves these as they are, so a slot keeps its
	 * last surface between scripts.
	 */
	private String[] surfaceNumbers = null;
	private String[] animationNames = null;
	private String[] cursorStatuses = null;
	/**
	 * Slots that also receive the text of the current slot, set by \_s.
	 */
	private boolean[] doubleActivations = null;
	/**
	 * Counts updateViews calls from 0 to 9; the call motion is played only on 0, so at most once
	 * every ten steps.
	 */
	private int tick = 0;
	private int lastSecond = 0;
	private int lastMinute = 0;
	private int lastHour = 0;
	private boolean restoring = false;
	/**
	 * One-shot flag set through setPendingEnd and consumed by the next stopScript.
	 */
	private boolean callbackOnEnd = false;
	private boolean callbackOnTimeout = false;
	private boolean stopped = false;
	private boolean hasChoices = false;
	private Handler scriptHandler = new ShellScreenHandler(this);
	Handler timerHandler = new ShellScreenTimerHandler(this);
	private EventFilter uiCallback = new ShellScreenCommandListener(this);
	private BalloonTouchCallback balloonCallback = new ShellScreenStateListener(this);
	/**
	 * Raw scripts in arrival order; variables are expanded only when a script is polled, not when
	 * it is queued.
	 */
	private ConcurrentLinkedQueue pendingScripts;
	/**
	 * Filled in pairs by handleChoiceList: an array of first fields, then an array of second
	 * fields, one pair per script step that found choice tags.
	 */
	private ArrayList choices;

	public SakuraScriptPlayer(Context context) {
		// The application context is kept instead of the one passed in.
		this.context = context.getApplicationContext();

		// Every per-slot array has three entries, one for each of slots 0 to 2; "-1" marks no
		// surface and no cursor status.
		textBuffers = new StringBuilder[3];
		surfaceNumbers = new String[3];
		animationNames = new String[3];
		cursorStatuses = new String[3];
		doubleActivations = new boolean[3];
		for (int i = 0; i < 3; i++) {
			textBuffers[i] = new StringBuilder();
			surfaceNumbers[i] = "-1";
			animationNames[i] = null;
			cursorStatuses[i] = "-1";
			doubleActivations[i] = false;
		}

		pendingScripts = new ConcurrentLinkedQueue();

		choices = new ArrayList();
	}

	/**
	 * Adds a character to the current slot and to every other slot flagged by \_s. Any slot that
	 * then holds text gets cursor status "0", and that status stays after \c empties the buffer,
	 * so updateViews keeps treating the slot as shown.
	 */
	private void appendChar(char value) {

		textBuffers[currentSlot].append(value);

		for (int i = 0; i < 3; i++) {
			//2人同時起動
			if (doubleActivations[i] && i != currentSlot)
				textBuffers[i].append(value);
			if (textBuffers[i].length() > 0)
				cursorStatuses[i] = "0";
		}
	}

	/**
	 * Despite its name, updateTimers calls this once per elapsed second. Each slot with a surface
	 * may get a random motion, and then a second-change request carrying the elapsed hour count is
	 * sent.
	 */
	private void playHourlyTalk(int hour) {
		for (int i = 0; i < 3; i++) {
			if (!surfaceNumbers[i].equalsIgnoreCase("-1")) {
				playRandomMotion(characterViews[i]);
			}
		}
		// The plain request is sent only when nothing is playing, and the quiet variant during a
		// script. Either way, the reply is queued behind what is playing.
		boolean hourCommandString = script == null || position >= script.length();
		handleResponse(hourCommandString ? ghost.sendSecondChange(hour) : ghost.sendSecondChangeQuiet(hour));
	}

	/**
	 * Draws one random number: below 0.25 plays the speak motion, below 0.5 the idle motion, and
	 * otherwise nothing, so each case has a one-in-four chance and half the time nothing plays;
	 * 0.3, for example, plays the idle motion.
	 */
	private void playRandomMotion(ShellView character) {
		double prob = Math.random();
		if (prob < 0.25)
			character.playSpeakMotion();
		else if (prob < 0.5) character.playIdleMotion();
	}

	/**
	 * Returns true for a status 200 reply, and mouse dispatch and sendChoice use that result to
	 * decide whether to try a fallback event. A non-empty Value is queued, the value is stored as
	 * the last sender even when it is null or empty, and playback starts if nothing is running and
	 * no script is loaded. Any other status changes nothing and returns false.
	 */
	private boolean handleResponse(HttpResponse response) {
		if (response.getStatusCode() == 200) {
			String text = response.getHeader("Value");
			if (text != null && text.length() > 0)
				enqueue(new String[]{text});
			ghost.setLastSender(text);
			if (!running && script == null) {
				run();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns "" rather than null for a non-200 status or an empty Value, so callers can put the
	 * result straight into a string.
	 */
	private String getResponseValue(HttpResponse response) {
		String result = "";
		if (response.getStatusCode() == 200) {
			String text = response.getHeader("Value");
			if (text != null && text.length() > 0) {
				result = text;
			}
		}
		return result;
	}

	/**
	 * Without a ghost, or for null input, the input comes back unchanged. "%selfname2?" matches
	 * both %selfname and %selfname2, and quoteReplacement keeps a name such as "A$b" literal
	 * instead of reading "$b" as a group reference.
	 */
	private String expandVariables(String input) {
		if (ghost != null && input != null) {
			String result = input;
			final String jsonSuffix = "\uff08bln,AIabout,,0,0,AIabout\uff09";
			if (result.indexOf(jsonSuffix) != -1) {
				// A script holding this marker is dropped whole; pollNextScript then returns null,
				// and continuePlayback treats that like an empty queue even if more scripts are
				// waiting.
				result = null;
			} else {
				result = result.replaceAll("%username", Matcher.quoteReplacement(ghost.getUserName()));
				result = result.replaceAll("%selfname2?", Matcher.quoteReplacement(ghost.getSakuraName()));
				result = result.replaceAll("%keroname", Matcher.quoteReplacement(ghost.getKeroName()));
				result = replaceSpecialChars(result);
			}
			return result;
		}
		return input;
	}

	/**
	 * Runs on each minute change; as with the second change, the quiet request is sent while a
	 * script is still playing.
	 */
	private void playMinuteTalk(int hour) {
		boolean hourCommandString = script == null || position >= script.length();
		handleResponse(hourCommandString ? ghost.sendMinuteChange(hour) : ghost.sendMinuteChangeQuiet(hour));
	}

	/**
	 * Handles the \_ tags, with position on the letter after "\_". Returns true only for a \_w
	 * wait that parses, which ends the step; every other case lets parseScript go on.
	 */
	private boolean runCommand(String input) {
		char command = script.charAt(position++);
		switch (command) {
			case 'a':
				//アニメーション
			{
				// Consumes everything through the closing \_a and appends the enclosed text, so
				// "\_a[x]link\_a" appends "link"; the bracket value is dropped.
				String nextStr = script.substring(position, script.length());
				Matcher matcher = ScriptPatterns.ANIMATION_PARAM.matcher(nextStr);
				if (matcher.find()) {
					position += matcher.group().length();
					String animationName = matcher.group(2);
					textBuffers[currentSlot].append(animationName);
				}
				break;
			}
			case 'b': {
				return handleBalloonTag();
			}
			case 'l':
			{
				String nextStr = script.substring(position, script.length());
				Matcher matcher = ScriptPatterns.BRACKET_PARAM.matcher(nextStr);
				if (matcher.find()) {
					position += matcher.group().length();
				}
				break;
			}
			case 'q':
				quickMode = !quickMode;
				break;
			case 's': {

				String nextStr = script.substring(position, script.length());
				Matcher matcher = ScriptPatterns.SYNC_SCOPE_PARAM.matcher(nextStr);
				if (matcher.find()) {
					position += matcher.group().length();
					try {
						// Marks each listed slot as synced; a bad number or an index above 2
						// throws at that entry, and the flags set before it stay.
						String[] parameter = matcher.group(1).split(",");

						for (int i = 0; i < parameter.length; ++i) {
							int slotno = Integer.parseInt(parameter[i]);
							doubleActivations[slotno] = true;
						}
					} catch (Exception e) {
					}
				} else {
					// The bare \_s toggles sync: if the first slot checked is already synced,
					// every flag is cleared. Otherwise each slot with a surface is toggled. With
					// surfaces "0", "10" and "-1", slots 0 and 1 become synced; the next bare \_s
					// finds slot 0 flagged and clears all three.
					for (int i = 0; i < 3; i++) {
						if (doubleActivations[i]) {
							for (int j = 0; j < 3; j++) doubleActivations[j] = false;
							break;
						}
						if (!surfaceNumbers[i].equalsIgnoreCase("-1")) {
							doubleActivations[i] = !doubleActivations[i];
						}
					}
				}
				break;
			}
			case 'n':
				break;
			case 'u':
				//文字コード指定の文字
			{
				String nextStr = script.substring(position, script.length());
				int slotno = 0;
				Matcher matcher = ScriptPatterns.BRACKET_PARAM.matcher(nextStr);
				if (matcher.find()) {
					String strSound = matcher.group(1);
					try {
						// Accepts decimal or "0x" hex, so "[0x41]" and "[65]" both give 65; -1 or
						// an unparseable value breaks with position just after the u, and the
						// bracket is then read as plain text.
						if (strSound.startsWith("0x")) {
							strSound = strSound.replace("0x", "");
							slotno = Integer.parseInt(strSound, 16);
						} else slotno = Integer.parseInt(strSound);

						if (slotno == -1) break;
					} catch (Exception e) {
						break;
					}

					String temp = "\\\\u" + slotno;
					String singlechar = decodeUnicodeEscapes(temp);
					// The character takes the tag's place, whose backslash is three characters back.
					position -= 3;
					// String.replace swaps every "\_u[...]" with the same parameter, not only this
					// one, so repeats later in the script become the character as well.
					script = script.replace("\\_u" + matcher.group(), singlechar);
				}
				break;
			}
			case 'v':
				//効果音再生
			{
				String nextStr = script.substring(position, script.length());
				Matcher matcher = ScriptPatterns.SOUND_PARAM.matcher(nextStr);
				if (matcher.find()) {
					position += matcher.group().length();
					// The parameter is consumed and no sound is played; when there is no bracket,
					// the case breaks without moving position.
					return false;
				}
			}
			break;
			case 'w':
				//ウェイト
			{
				String nextStr = script.substring(position, script.length());
				Matcher matcher = ScriptPatterns.NUMBER_PARAM.matcher(nextStr);
				if (matcher.find()) {
					position += matcher.group().length();
					try {
						// Unlike \w, the value is taken directly as milliseconds: \_w[500] waits
						// 500 ms. An unparseable value is still consumed and the step continues.
						waitTime = Long.parseLong(matcher.group(1));
						return true;
					} catch (Exception e) {
					}
				}
				break;
			}
			case 'V':
				break;
			default:
				//無視するタグ
			{
				String nextStr = script.substring(position, script.length());
				Matcher matcher = ScriptPatterns.BRACKET_PARAM.matcher(nextStr);
				if (matcher.find()) {
					position += matcher.group().length();
				}
			}
			break;
		}
		return false;
	}

	private String decodeUnicodeEscapes(String text) {
		String[] codes = text.split("\\\\u");
		int[] unis = new int[codes.length - 1];
		for (int i = 0; i < unis.length; i++) {
			unis[i] = Integer.parseInt(codes[i + 1], 10);
		}
		return new String(unis, 0, unis.length);
	}

	/**
	 * Gets the script after "\!" and tries the patterns in order, with the first match winning.
	 * RAISE_TAG must come before RAISE_WITH_ARGS_TAG, which would also match a bare raise:
	 * "\![raise,OnX]" drops the queue, while "\![raise,OnX,a]" keeps it. Returns true when the
	 * step should end.
	 */
	private boolean parseTag(String tag) {
		boolean handled = false;
		Matcher matcher;
		matcher = ScriptPatterns.QUOTE_TAG.matcher(tag);
		if (matcher.find()) {
			//ダブルクォーテーション設定
			position += matcher.group().length();
			String name = matcher.group(1);
			String[] names = name.split(",");

			String doubleQuoteName = names[0];
		} else if ((matcher = ScriptPatterns.SKIPPED_TAG.matcher(tag)).find()) {
			position += matcher.group().length();
		} else if ((matcher = ScriptPatterns.RAISE_TAG.matcher(tag)).find()) {
			//イベント
			position += matcher.group().length();
			String name = matcher.group(1);
			String names[] = name.split(",");
			if (names.length > 0) {
				// Raising an event this way first drops the rest of the queue and the current
				// script; its reply plays next in the same run.
				pendingScripts.clear();
				position = script.length();
				sendEvent(names[0], null);
				handled = true;
			}
		} else if ((matcher = ScriptPatterns.BIND_TAG.matcher(tag)).find()) {

			position += matcher.group().length();
			String category = matcher.group(1);
			String parts = matcher.group(2);
			String control = matcher.group(3);
			// Only "1" turns the option on; any other control value turns it off.
			boolean toggle = control.equals("1");

			if (characterViews[0] != null) {
				characterViews[0].setOptionByName(category, parts, toggle);
				String name = characterViews[0].surfaceId;
				// Setting "-1" and then the old id again reloads the surface so the changed option
				// shows; only slot 0 is affected.
				characterViews[0].setSurface("-1");
				characterViews[0].setSurface(name);
				sendEvent("OnDressupChanged", new String[]{"0", parts, control, category});
			}
		} else if ((matcher = ScriptPatterns.IGNORED_TAG.matcher(tag)).find()) {
			position += matcher.group().length();
		} else if ((matcher = ScriptPatterns.RAISE_WITH_ARGS_TAG.matcher(tag)).find()) {
			position += matcher.group().length();
			String name = matcher.group(1);
			String names[] = name.split(",");
			ArrayList references = new ArrayList(Arrays.asList(names));
			references.remove(0);
			// The first comma field is the event name and the remaining fields are its arguments,
			// with the queue kept.
			sendEvent(names[0], (String[]) references.toArray(new String[0]));
			handled = true;
		} else if ((matcher = ScriptPatterns.EMBED_TAG.matcher(tag)).find()) {
			if (ghost != null) {
				String query = matcher.group(1);

				String eventName[] = query.split(",");
				ArrayList references = new ArrayList(Arrays.asList(eventName));
				references.remove(0);

				HttpResponse response = ghost.sendRequest(eventName[0], (String[]) references.toArray(new String[0]));
				if (response != null) {
					// The value is quoted because replaceFirst reads backslashes and dollar signs
					// specially in the replacement text, so it comes out exactly as returned.
					String returned = Matcher.quoteReplacement(getResponseValue(response));
					// The matcher was built on the text after "\!", so replaceFirst gives that
					// remainder with the tag swapped for the reply, and it becomes the whole
					// script. The already played prefix and the "\!" are gone, and position 0
					// reads the reply next.
					position = matcher.start();
					script = replaceSpecialChars(matcher.replaceFirst(returned));
				}
			}
			handled = true;
		} else if ((matcher = ScriptPatterns.BRACKET_PARAM.matcher(tag)).find()) {
			position += matcher.group().length();
		}
		return handled;
	}

	/**
	 * Stores the surface for the current slot but reports only slots 0 and 1 in OnSurfaceChange;
	 * the reply joins the queue.
	 */
	private void setSurface(String s) {
		surfaceNumbers[currentSlot] = s;
		sendEvent("OnSurfaceChange", new String[]{surfaceNumbers[0], surfaceNumbers[1]});
	}

	private void setCursorStatus(String s) {
		cursorStatuses[currentSlot] = s;
	}

	private void setAnimation(String s) {
		animationNames[currentSlot] = s;
	}

	/**
	 * "\![*]" becomes a U+3000 character, a full-width "(bln," is rewritten as a "\b[bln," tag,
	 * and two fixed texts are removed.
	 */
	private String replaceSpecialChars(String input) {
		return input.replace("\\![*]", "\u3000")
				.replace("\uff08bln,", "\\b[bln,")
				.replace("' \u5f0f\u304c\u8a08\u7b97\u4e0d\u80fd\u3067\u3059", "")
				.replace("\\p2Backup\\_w[126] Error!", "");
	}

	/**
	 * Runs one playback step. When the script is finished, it only loads the next one and
	 * schedules the following step, so the first character shows one step later. Otherwise it
	 * parses up to the next stop, refreshes the views and schedules again after waitTime, or at
	 * once when immediate is set. A step that ends at \e schedules with the 1000 ms that \e set,
	 * because parseScript is skipped on that call.
	 */
	final void continuePlayback() {
		if (stopped)
			return;

		if (script == null || position >= script.length()) {
			reset();
			script = pollNextScript();
			if (script == null) {
				// With an empty queue, continuous mode stops the script; otherwise message 43 is
				// posted, without delay when immediate is set.
				if (continuous)
					stopScript();
				else if (immediate)
					scriptHandler.sendEmptyMessage(43);
				else
					scriptHandler.sendEmptyMessageDelayed(43, waitTime);
				return;
			} else {
				if (continuous) {
					continuePlayback();
				} else if (immediate) {
					scriptHandler.sendEmptyMessage(42);
				} else
					scriptHandler.sendEmptyMessageDelayed(42, waitTime);
				return;
			}
		}

		// Position 0 marks the first step of a new script, so every balloon and the choice state
		// left from the previous script are cleared.
		if (position == 0) {
			for (int i = 0; i < 3; i++)
				balloonViews[i].setText("");
			hasChoices = false;
			choices.clear();
		}

		parseScript();
		updateViews();
		if (continuous) {
			continuePlayback();
		} else if (immediate) {
			scriptHandler.sendEmptyMessage(42);
		} else
			scriptHandler.sendEmptyMessageDelayed(42, waitTime);
	}

	/**
	 * Returns null when the queue is empty, because expandVariables passes null through unchanged.
	 */
	private String pollNextScript() {
		String next = (String) pendingScripts.poll();
		next = expandVariables(next);
		return next;
	}

	/**
	 * Clears the per-slot text, animation, cursor and sync state but keeps surfaces, and turns
	 * quick and immediate mode off.
	 */
	void reset() {
		quickMode = false;
		immediate = false;
		for (int i = 0; i < 3; i++) {
			textBuffers[i].setLength(0);
			animationNames[i] = null;
			cursorStatuses[i] = "-1";
			doubleActivations[i] = false;
		}
		script = "";
		position = 0;
		currentSlot = 0;
	}

	private void clearBuffer() {
		textBuffers[currentSlot].setLength(0);
	}

	/**
	 * A plain character is appended and ends the step unless quick mode is on, so text appears one
	 * character per step. In the switch, continue handles another tag in the same step and return
	 * ends the step. Reading past the end throws and the catch ends the step; charAt(position++)
	 * has already advanced position to length + 1, which continuePlayback then sees as a finished
	 * script.
	 */
	private void parseScript() {
		waitTime = waitInterval;
		try {
			while (true) {
				char value = script.charAt(position++);
				if (value == '\\') {
					char command = script.charAt(position++);
					switch (command) {
						case 'b': {
							if (handleBalloonTag()) {
								return;
							}
							continue;
						}
						case '0':
							currentSlot = 0;
							continue;
						case '1':
							currentSlot = 1;
							continue;
						case 'h':
							currentSlot = 0;
							continue;
						case 'u':
							currentSlot = 1;
							continue;
						case 'p':
							// Accepts both \p2 and \p[2], selects that slot and ends the step.
							String nextStr = script.substring(position, script.length());
							Matcher matcher = ScriptPatterns.SCOPE_PARAM.matcher(nextStr);
							if (matcher.find()) {
								position += matcher.group().length();
								try {
									int slotno = Integer.parseInt(matcher.group(1));
									currentSlot = slotno;
									return;
								} catch (Exception e) {
								}
							}
							continue;
						case 'c':
							nextStr = script.substring(position, script.length());
							matcher = ScriptPatterns.CLEAR_PARAM.matcher(nextStr);
							// A bare \c empties the current slot; a bracketed \c[...] is consumed
							// without clearing anything.
							if (matcher.find()) {
								position += matcher.group().length();
							} else
								clearBuffer();
							continue;
						case 'e':
							// Ends the script: position moves to the end and the next step waits
							// 1000 ms before loading the next script.
							position = script.length();
							waitTime = 1000L;
							return;
						case 's':
							if (handleSurfaceTag()) {
								return;
							}
							continue;
						case 'q': {
							if (handleChoiceList()) {
								return;
							}
							continue;
						}

						case 'i': {
							if (handleIndentTag()) {
								return;
							}
							continue;
						}
						case 'f': {
							if (handleFontTag()) {
								return;
							}
							continue;
						}
						case '_': {
							if (runCommand(script.substring(position, script.length())))
								return;
							continue;
						}
						// Always ends the step after the newline; a parameter such as \n[half] is
						// consumed and otherwise ignored.
						case 'n':
							appendChar('\n');
							nextStr = script.substring(position, script.length());
							matcher = ScriptPatterns.NUMBER_PARAM.matcher(nextStr);
							if (matcher.find()) {
								position += matcher.group().length();
							}
							return;
						case 'v':
						case '4':
						case '6':
						case '5':
							continue;
						case '-':
							continue;
						// Reads a single digit and waits that many base intervals: \w9 with a 50
						// ms interval waits 450 ms. For \w12, only the 1 is read and the 2 prints
						// as text.
						case 'w':
							nextStr = script.substring(position, script.length());
							matcher = ScriptPatterns.WAIT_DIGIT.matcher(nextStr);
							if (matcher.find()) {
								position += matcher.group().length();
								try {
									waitTime = Long.parseLong(matcher.group()) * waitInterval;
									return;
								} catch (Exception e) {
								}
							}
							continue;
						case '!':
							if (parseTag(script.substring(position, script.length()))) {
								return;
							}
							continue;
						default:
							nextStr = script.substring(position, script.length());
							matcher = ScriptPatterns.BRACKET_PARAM.matcher(nextStr);
							if (matcher.find()) {
								position += matcher.group().length();
							}
							continue;
					}
				} else {
					appendChar(value);

					if (!quickMode)
						return;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Takes \s5 or \s[10] (a bracket also allows a sign and word characters, as in \s[-1]); a
	 * match sets the surface and ends the step, and no match lets parsing go on.
	 */
	private boolean handleSurfaceTag() {
		String nextStr = script.substring(position, script.length());
		Matcher matcher = ScriptPatterns.SURFACE_PARAM.matcher(nextStr);
		if (matcher.find()) {
			String name = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
			setSurface(name);
			position += matcher.group().length();
			return true;
		}
		return false;
	}

	/**
	 * \b2 or \b[-1] becomes the current slot's cursor status and ends the step; any other bracket,
	 * such as \b[bln,...], is consumed without effect. Status "-1" with an empty buffer hides that
	 * balloon in updateViews.
	 */
	private boolean handleBalloonTag() {
		String nextStr = script.substring(position, script.length());
		Matcher matcher = ScriptPatterns.BALLOON_PARAM.matcher(nextStr);
		if (matcher.find()) {
			String name = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
			setCursorStatus(name);
			position += matcher.group().length();
			return true;
		} else if ((matcher = ScriptPatterns.BALLOON_ALT_PARAM.matcher(nextStr)).find()) {
			position += matcher.group().length();
		}
		return false;
	}

	/**
	 * \i[n] or \in stores the animation for the current slot; updateViews plays it once and clears
	 * it.
	 */
	private boolean handleIndentTag() {
		String nextStr = script.substring(position, script.length());
		Matcher matcher = ScriptPatterns.ANIMATION_INDEX_PARAM.matcher(nextStr);
		if (matcher.find()) {
			String name = matcher.group(1);
			setAnimation(name);
			position += matcher.group().length();
			return true;
		}
		return false;
	}

	private boolean handleChoiceList() {
		// Steps back over "\q" because the patterns below scan the whole script, not the text
		// after position.
		position -= 2;
		Matcher matcher = ScriptPatterns.CHOICE_TAG.matcher(script);
		Vector choi = new Vector(2);
		Vector choiTitle = new Vector(2);

		if (matcher.find()) {
			// Each found tag is removed and the script rescanned, so every \q tag in the script is
			// collected at once. For "\q[Yes,OnYes]", "Yes" goes to choi and "OnYes" to choiTitle,
			// and position then sits on whatever followed the removed tag.
			matcher = ScriptPatterns.CHOICE_TAG.matcher(script);
			while (matcher.find()) {
				script = matcher.replaceFirst("");
				String choiceName = matcher.group(1);
				String titleName = matcher.group(2);
				choi.add(choiceName);
				choiTitle.add(titleName);
				matcher = ScriptPatterns.CHOICE_TAG.matcher(script);
			}

		} else {
			// The alternative form is tried only when no \q[...] tag exists; here the enclosed
			// text goes to choi and the bracket value to choiTitle.
			matcher = ScriptPatterns.CHOICE_TAG_ALT.matcher(script);
			while (matcher.find()) {
				script = matcher.replaceFirst("");
				String choiceName = matcher.group(2);
				String titleName = matcher.group(1);
				choi.add(choiceName);
				choiTitle.add(titleName);
				matcher = ScriptPatterns.CHOICE_TAG_ALT.matcher(script);
			}
		}
		// With no choice tag found, the \q is skipped so it is not read again.
		if (choi.isEmpty())
			position += 2;

		if (choi.size() > 0 && choiTitle.size() > 0) {
			hasChoices = true;

			String[] choiceNames = new String[choi.size()];
			choi.toArray(choiceNames);

			String[] choiceTitles = new String[choiTitle.size()];
			choiTitle.toArray(choiceTitles);

			this.choices.add(choiceNames);
			this.choices.add(choiceTitles);
		}
		return false;
	}

	/**
	 * Consumes a \f[...] parameter with no effect; both paths return false, so the step always
	 * continues.
	 */
	private boolean handleFontTag() {
		String nextStr = script.substring(position, script.length());
		Matcher matcher = ScriptPatterns.FONT_PARAM.matcher(nextStr);
		if (matcher.find()) {
			position += matcher.group().length();
			return false;
		}
		return false;
	}

	/**
	 * Sets every slot's surface on each step, "-1" included. A balloon is hidden when the slot has
	 * no cursor status and no text; otherwise its trimmed text is shown if non-empty, and
	 * whitespace-only text leaves the previous text and visibility in place. A pending animation
	 * is played, restarted and cleared, so it runs once.
	 */
	final void updateViews() {

		boolean[] eventCheck = new boolean[3];
		for (int i = 0; i < 3; i++) {
			characterViews[i].setSurface(surfaceNumbers[i]);
			eventCheck[i] = animationNames[i] != null;

			if (cursorStatuses[i].equalsIgnoreCase("-1") && textBuffers[i].length() == 0) {
				balloonViews[i].setVisibility(View.INVISIBLE);
			} else {

				String str = textBuffers[i].toString().trim();
				if (str.length() != 0) {
					balloonViews[i].setVisibility(View.VISIBLE);
					balloonViews[i].setText(str);
				}

				if (!eventCheck[i] && tick == 0)
					characterViews[i].playCallMotion();
			}
			if (eventCheck[i]) {
				characterViews[i].playAnimationByName(animationNames[i]);
				characterViews[i].restartAnimation();
				animationNames[i] = null;
			}
		}

		if (surface != null) {
			String shellSize = AppPreferences.getShellSize();
			// Shell size "3" scales by the stored magnification percent, with 0 read as 100, so
			// 150 gives a 1.5 scale; other sizes go to layoutWithMode.
			if (shellSize.equalsIgnoreCase("3")) {
				long shellZoom = PrefUtil.getLong2(context, "shell_magnification");
				if (shellZoom == 0) {
					shellZoom = 100;
				}
				surface.layoutAll(shellZoom / 100f, 1.0f);
			} else {
				surface.layoutWithMode(shellSize);
			}
		}

		tick++;
		if (tick == 10)
			tick = 0;
	}

	private void onMinuteTick() {
	}

	/**
	 * Derives elapsed seconds, minutes and hours from uptime since onResume. The second branch
	 * runs when the second-of-minute changes or reads 0, so it runs on every call during that
	 * second; the minute branch runs when the minute-of-hour changes, for example from 59 to 0.
	 */
	final void updateTimers() {
		long uptime = SystemClock.uptimeMillis();
		int second = (int) ((uptime - startTime) / 1000);
		int minute = second / 60;
		int hour = minute / 60;
		int shortminute = minute % 60;
		int shortsecond = second % 60;

		if (Math.abs(shortsecond - lastSecond) >= 1 || shortsecond == 0) {
			playHourlyTalk(hour);
			lastSecond = shortsecond;
		}

		if (Math.abs(shortminute - lastMinute) >= 1 || (lastMinute == 59 && shortminute == 0)) {
			playMinuteTalk(hour);
			lastMinute = shortminute;
		}

		if (Math.abs(hour - lastHour) >= 1) {
			onMinuteTick();
			lastHour = hour;
		}
	}

	/**
	 * Sends three notification events, each reply queued by sendEvent. Surface ids are joined with
	 * commas and the trailing comma is removed, so {"0","10"} gives "0,10" in set order; a null or
	 * empty set gives "". The user name is sent twice.
	 */
	private void notifyGhostInfo() {
		String sakuraName = ghost.getSakuraName();
		String keroName = ghost.getKeroName();
		String descriptName = ghost.getDescriptName();
		String shellName = ghost.getCurrentShellName();
		String shellDirectoryPath = ghost.getCurrentShellDir();
		sendEvent("OnNotifySelfInfo", new String[]{
				descriptName,//0
				sakuraName,//1
				keroName,//2
				shellName,//3
				shellDirectoryPath,//4
				"",//5
				""//6
		});

		Set options = ghost.surfaceSet.getSurfaceIds();
		StringBuffer optionBuffer = new StringBuffer();
		if (options != null) {
			for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
				String option = (String) iterator.next();
				optionBuffer.append(option).append(",");
			}
			if (optionBuffer.length() > 0)
				optionBuffer.deleteCharAt(optionBuffer.length() - 1);
		}
		sendEvent("OnNotifyShellInfo", new String[]{shellName, shellDirectoryPath, optionBuffer.toString()});

		sendEvent("OnNotifyUserInfo", new String[]{AppPreferences.getUserName(), AppPreferences.getUserName(), "", ""});
	}

	/**
	 * Measures elapsed time from this call and starts the timer with message 44 one second later.
	 * Boot events are sent only when the ghost has no recorded last sender; a ghost must already
	 * be set. The reloaded waitInterval applies from the next step onward.
	 */
	void onResume() {
		startTime = SystemClock.uptimeMillis();
		timerHandler.sendEmptyMessageDelayed(44, 1000);

		if (restoring) {
			sendEvent("OnNotifyUserInfo", new String[]{AppPreferences.getUserName(), "", "", ""});
			handleResponse(ghost.sendRequest("OnWindowStateRestore", (String[]) null));
		} else if(ghost.getLastSender() == null) {
			notifyBoot();
		}
		restoring = false;
		waitInterval = AppPreferences.getWallpaperMessageSpeed();
	}

	/**
	 * Surfaces are cleared before the old ghost's data is read. Events follow only when a previous
	 * ghost had a sakura name, so the first call sends none. The same ghost name with a different
	 * shell id sends OnShellChanged; otherwise a create count above 1 sends OnGhostChanged with
	 * the old ghost's data (its shell name last), and anything else sends OnFirstBoot.
	 */
	public void setGhost(Ghost ghost) {

		for (int i = 0; i < 3; i++) {
			surfaceNumbers[i] = "-1";
		}

		String oldGhostPerform = null;
		String oldSakuraName = null;
		String oldLastSender = null;
		String oldUnesen = null;
		String oldGhostDirectoryPath = null;
		String oldShellDirectoryName = null;
		String oldShellDirectoryPath = null;

		if (this.ghost != null) {
			oldGhostPerform = this.ghost.getGhostName();
			oldSakuraName = this.ghost.getSakuraName();
			oldLastSender = this.ghost.getLastSender();
			oldUnesen = this.ghost.getDescriptName();
			oldGhostDirectoryPath = this.ghost.getGhostDir();
			oldShellDirectoryName = this.ghost.getCurrentShellId();
			oldShellDirectoryPath = this.ghost.getCurrentShellName();
		}

		this.ghost = ghost;

		if (oldSakuraName != null) {
			notifyGhostInfo();
			if (oldGhostPerform.equalsIgnoreCase(this.ghost.getGhostName()) && !oldShellDirectoryName.equalsIgnoreCase(this.ghost.getCurrentShellId())) {
				sendEvent("OnShellChanged", new String[]{this.ghost.getCurrentShellName(), this.ghost.getCurrentShellName()});
			} else if (this.ghost.getCreateCount() > 1) {
				sendEvent("OnGhostChanged", new String[]{oldSakuraName, oldLastSender, oldUnesen, oldGhostDirectoryPath, "", "", "", oldShellDirectoryPath});
			} else {
				sendEvent("OnFirstBoot", new String[]{"0"});
			}
		}
	}

	public void setLifecycleCallback(SecondaryLifecycleCallback cb) {
		listener = cb;
	}

	/**
	 * Drops all pending and current script before sending. "OnFoo,a" sends OnFoo(a). "Yes,id"
	 * tries OnChoiceSelectEx(id, Yes, id) and, if unhandled, OnChoiceSelect(Yes, id, id). A single
	 * field split on U+0001 into "Yes" and "id" tries Ex with (id, whole field) and falls back to
	 * OnChoiceSelect(whole field, id); without that separator, only OnChoiceSelect is sent, with
	 * the one field.
	 */
	public void sendChoice(String event) {

		this.clearScripts();

		String[] params = event.split(",");
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(params));
		if(params.length > 0 && params[0].startsWith("On")) {
			args.remove(0);
			sendEvent(params[0], args.toArray(new String[0]));
		} else {
			if(params.length >= 2) {
				args.add(0, params[1]);
				boolean extended = sendEvent("OnChoiceSelectEx", args.toArray(new String[0]));

				if (!extended) {
					args.add(2, args.get(0));
					args.remove(0);
					sendEvent("OnChoiceSelect", args.toArray(new String[0]));
				}
			} else {
				String[] params2 = params[0].split("\001");
				if(params2.length >= 2) {
					args.add(0, params2[1]);
				}

				if(args.size() >= 2) {
					boolean extended = sendEvent("OnChoiceSelectEx", args.toArray(new String[0]));
					if (extended) {
						return;
					}
				}

				if(args.size() >= 2) {
					args.add(2, args.get(0));
					args.remove(0);
				}
				sendEvent("OnChoiceSelect", args.toArray(new String[0]));
			}
		}

	}

	/**
	 * Makes the next stopScript unload the ghost and call onStop once.
	 */
	public void setPendingEnd(boolean value) {
		this.callbackOnEnd = value;
	}

	/**
	 * Both arrays need at least three entries; each view gets this player's callbacks.
	 */
	public void setViews(ShellView[] sakura, BalloonView[] kero) {
		this.characterViews = sakura;
		this.balloonViews = kero;

		for (int i = 0; i < 3; i++) {
			this.characterViews[i].setUiEventCallback(this.uiCallback);
			this.balloonViews[i].setBalloonTouchEventCallback(this.balloonCallback);
		}
	}

	/**
	 * Adds the scripts in order without starting playback; ConcurrentLinkedQueue.add throws on a
	 * null element.
	 */
	public synchronized void enqueue(String[] scripts) {
		int n = scripts.length;
		for (int i = 0; i < n; ++i) {
			String s = scripts[i];
			pendingScripts.add(s);
		}
	}

	/**
	 * Arguments go in the order x, y, delta, scope, part, "0", "mouse"; the result tells whether
	 * the ghost replied with status 200.
	 */
	public boolean dispatchMouseWheel(int scope, int x, int y, int delta, String part) {
		return sendEvent("OnMouseWheel", new String[]{"" + x, "" + y, "" + delta, "" + scope, part, "0", "mouse"});
	}

	/**
	 * Each event is tried only while the earlier ones went unhandled. The Ex variants are tried
	 * only for button 2 and report the button as "middle".
	 */
	public boolean dispatchMouseButton(int scope, int x, int y, String part, int button) {
		boolean consumed = sendEvent("OnMouseDown", new String[]{"" + x, "" + y, "0", "" + scope, part, "" + button, "mouse"});

		if (!consumed && button == 2)
			consumed = sendEvent("OnMouseDownEx", new String[]{"" + x, "" + y, "0", "" + scope, part, "middle", "mouse"});

		if (!consumed)
			consumed = sendEvent("OnMouseUp", new String[]{"" + x, "" + y, "0", "" + scope, part, "" + button, "mouse"});

		if (!consumed && button == 2)
			consumed = sendEvent("OnMouseUpEx", new String[]{"" + x, "" + y, "0", "" + scope, part, "middle", "mouse"});

		if (!consumed)
			consumed = sendEvent("OnMouseClick", new String[]{"" + x, "" + y, "0", "" + scope, part, "" + button, "mouse"});

		if (!consumed && button == 2)
			consumed = sendEvent("OnMouseClickEx", new String[]{"" + x, "" + y, "0", "" + scope, part, "middle", "mouse"});

		return consumed;
	}

	/**
	 * Returns true only when a ghost is set and its reply has status 200; that reply is queued,
	 * and playback starts if idle.
	 */
	public boolean sendEvent(String event, String[] args) {
		if (ghost != null) {
			HttpResponse response = ghost.sendRequest(event, args);
			if (response != null) {
				return handleResponse(response);
			}
		}
		return false;
	}

	/**
	 * Removes any pending timer message 44, so updateTimers is not scheduled again from here.
	 */
	void stopTimeout() {
		timerHandler.removeMessages(44);
	}

	public boolean dispatchMouseMove(int scope, int x, int y, int delta, String part) {
		return sendEvent("OnMouseMove", new String[]{"" + x, "" + y, "" + delta, "" + scope, part, "0", "mouse"});
	}

	/**
	 * The Ex variant is tried for any button when the plain event goes unhandled, and it always
	 * reports "middle".
	 */
	public boolean dispatchMouseDoubleClick(int scope, int x, int y, String part, int button) {
		boolean consumed = sendEvent("OnMouseDoubleClick", new String[]{"" + x, "" + y, "0", "" + scope, part, "" + button, "mouse"});
		if (!consumed)
			consumed = sendEvent("OnMouseDoubleClickEx", new String[]{"" + x, "" + y, "0", "" + scope, part, "middle", "mouse"});
		return consumed;
	}

	/**
	 * Setting script to null lets the next handleResponse start playback again through run.
	 */
	public synchronized void clearScripts() {
		pendingScripts.clear();
		script = null;
		stopScript();
	}

	/**
	 * Clears running so the next run call can start. The listener's onStart is called on every
	 * stop, even one with nothing to end.
	 */
	synchronized
	public void stopScript() {
		Boolean lock = this.running;
		synchronized (lock) {
			this.running = false;
		}
		// onStart is called on every stop. The end callback is one-shot and unloads the ghost
		// before onStop.
		if (this.listener != null) {
			this.listener.onStart();
			if (this.callbackOnEnd) {
				this.callbackOnEnd = false;
				if (this.ghost != null) {
					this.ghost.unload();
				}
				if (this.listener != null) {
					this.listener.onStop();
				}
			}
			if (this.callbackOnTimeout) {
				this.stopTimeout();
				this.callbackOnTimeout = false;
				if (this.ghost != null) {
					this.ghost.unload();
				}
				if (this.listener != null) {
					this.listener.onRefresh();
				}
			}
		}
	}

	public boolean isChoicePending() {
		return hasChoices;
	}

	public void clearChoices() {
		hasChoices = false;
		if (choices == null)
			choices = new ArrayList();
		choices.clear();
	}

	/**
	 * Returns the player's own list, which clearChoices empties and which the first step of the
	 * next script clears.
	 */
	public ArrayList getChoices() {
		if (choices == null)
			choices = new ArrayList();
		return choices;
	}

	/**
	 * Sends the self, shell and user info events first, then OnBoot with the shell name when the
	 * create count is above 1, otherwise OnFirstBoot.
	 */
	public void notifyBoot() {
		if (ghost == null)
			return;

		String name = ghost.getCurrentShellName();
		long createCount = ghost.getCreateCount();
		notifyGhostInfo();
		if (createCount > 1) {
			sendEvent("OnBoot", new String[]{name});
		} else {
			sendEvent("OnFirstBoot", new String[]{"0"});
		}
	}

	/**
	 * Moving position to the end makes the next continuePlayback step treat the script as finished
	 * and load the next one.
	 */
	public void skipToEnd() {
		if (script != null) {
			position = script.length();
		}
	}

	@Override
	public synchronized void run() {
		// Returns at once while already running. Otherwise it loads the first queued script; an
		// empty queue stops at once and still calls the listener through stopScript.
		synchronized (running) {
			if (running) {
				return;
			}
			running = true;
		}

		reset();
		script = pollNextScript();
		if (script == null) {
			stopScript();
		} else {
			if (continuous)
				continuePlayback();
			else
				scriptHandler.sendEmptyMessage(42);
		}
	}

	/**
	 * Tag patterns as this player reads them. Each is matched against the rest of the script
	 * just after the tag letter(s), so all are anchored at its start; CHOICE_TAG and
	 * CHOICE_TAG_ALT scan the whole script. RAISE_TAG is the bare \![raise,Event] (queue dropped
	 * first), RAISE_WITH_ARGS_TAG the form with arguments.
	 */
	static final class ScriptPatterns {
		static final Pattern BRACKET_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");
		/**
		 * Group 2 takes the shortest text before the closing \_a.
		 */
		static final Pattern ANIMATION_PARAM = Pattern.compile("^\\[([^\\]]*)\\](.*?)\\\\_a");
		static final Pattern SYNC_SCOPE_PARAM = Pattern.compile("^\\[([0-9,]*)\\]");
		static final Pattern SOUND_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");
		static final Pattern NUMBER_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");
		/**
		 * Only one digit, so \w wait lengths run from 0 to 9 intervals.
		 */
		static final Pattern WAIT_DIGIT = Pattern.compile("^\\d");
		/**
		 * Both brackets are optional, so \p2 and \p[2] give the same slot.
		 */
		static final Pattern SCOPE_PARAM = Pattern.compile("^\\[?(\\d+)\\]?");
		static final Pattern CLEAR_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");
		/**
		 * A bare parameter is one digit; a bracketed one may be signed and use word characters, as
		 * in \s[-1].
		 */
		static final Pattern SURFACE_PARAM = Pattern.compile("^(?:(\\d)|\\[(-?\\w+)\\])");
		static final Pattern BALLOON_PARAM = Pattern.compile("^(?:(\\d)|\\[(-?\\d+)\\])");
		static final Pattern BALLOON_ALT_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");
		static final Pattern ANIMATION_INDEX_PARAM = Pattern.compile("^\\[?(\\d+)\\]?");
		static final Pattern FONT_PARAM = Pattern.compile("^\\[([^\\]]*)\\]");
		/**
		 * Group 1 stops at the first comma, so "\q[A,B,C]" gives "A" and "B,C".
		 */
		static final Pattern CHOICE_TAG = Pattern.compile("\\\\q\\[([^\\],]*),([^\\]]*)\\]");
		static final Pattern CHOICE_TAG_ALT = Pattern.compile("\\\\__q\\[([^\\]]*)\\](.*?)\\\\__q");
		static final Pattern QUOTE_TAG = Pattern.compile("^\\[quicksection,([^\\]]*)\\]");
		static final Pattern SKIPPED_TAG = Pattern.compile("^\\[(?:open|close|lock|unlock|enter|leave|set|execute|effect|filter|sound|move|moveasync|wait|reload|update|updatebymyself|vanishbymyself|biff|anim)\\b[^\\]]*\\]");
		static final Pattern RAISE_TAG = Pattern.compile("^\\[raise,([^\\],]*)\\]");
		static final Pattern BIND_TAG = Pattern.compile("^\\[bind,([^,\\]]*),([^,\\]]*),([^,\\]]*)\\]");
		static final Pattern IGNORED_TAG = Pattern.compile("^\\[(?:change|call|notify|timerraise|get|reset)\\b[^\\]]*\\]");
		static final Pattern RAISE_WITH_ARGS_TAG = Pattern.compile("^\\[raise,([^\\]]*)\\]");
		static final Pattern EMBED_TAG = Pattern.compile("^\\[embed,([^\\]]*)\\]");
	}
}
