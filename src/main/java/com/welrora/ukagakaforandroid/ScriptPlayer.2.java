/*
 * Plays ghost scripts a character at a time into four channels, each holding text, a surface id, a
 * balloon state and a pending animation, and then pushes them to the character and balloon views.
 * Scripts come from pendingTexts, filled by enqueueEvents or by the Value header of a 200 reply to
 * an event that notifyEvent sends through the ghost. run resets the state, loads the next line and
 * then calls advanceScript again and again: directly when continuous, otherwise through messages
 * 42 and 43 on scriptHandler. Each step calls parseScript and then updateViews. onStart starts the
 * uptime clock that onTimerTick turns into second and minute events, and finishRun clears running
 * and applies pending stop or reset requests.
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

public class ScriptPlayer implements Runnable {

    /**
     * Shell view laid out after each update
     */
    private MascotView shellView = null;

    /**
     * Supplies the names for variable expansion and receives every event request; null until
     * setGhost is called.
     */
    private Ghost ghost = null;

    /**
     * Context
     */
    private Context context;

    /**
     * Player event listener
     */
    private ShellEventListener listener = null;

    /**
     * Currently running?
     */
    private Boolean running = false;

    /**
     * The current ghost script
     */
    private String script = null;

    /**
     * Run the script synchronously instead of through the handler.
     */
    private boolean continuous = false;
    /**
     * When true, advanceScript posts its next message with no delay instead of waiting waitMillis;
     * resetState clears it.
     */
    boolean paused = false;

    /**
     * When the clock was started.
     */
    private long startTime = 0;

    /**
     * When set, text is appended without stopping after each character.
     */
    private boolean keepGoing = false;

    /**
     * The waiting time between parsing individual characters when parsing a
     * script.
     */
    private long waitMillis = 50;

    /**
     * The position in script parsing
     */
    private int scriptPos = 0;

    /**
     * The current channel of text being entered
     */
    private int channel = 0;

    /**
     * Character view for each channel
     */
    private CharacterView[] surfaces = null;

    /**
     * Balloon view for each channel
     */
    private BalloonView[] balloons = null;

    /**
     * Text built up per channel; appendChar writes to it and updateViews trims it into the
     * balloon.
     */
    private StringBuilder[] texts = null;

    /**
     * Surface id per channel, where "-1" means no surface; resetState leaves these alone, so
     * surfaces carry over from one script to the next, and only setGhost resets them.
     */
    private String[] surfaceIds = null;

    /**
     * Animation name per channel, set by the i tag; updateViews plays it once and then sets it
     * back to null.
     */
    private String[] choices = null;

    /**
     * A channel whose state is "-1" and whose text is empty has its balloon hidden; appendChar
     * sets "0" once a channel has text, and b tags store their own values.
     */
    private String[] balloonStates = null;

    /**
     * Channels that receive every character typed into the current channel as well, set by the _s
     * tag.
     */
    private boolean[] syncFlags = null;

    /**
     * Counts updateViews calls modulo 10; the call motion plays only when it is 0, so at most once
     * every ten updates.
     */
    private int tickCount = 0;

    /**
     * The last time a ghost script was run based on a clock tick.
     */
    private int lastSecond = 0;
    /**
     * Minute-of-hour and total hours at the last event that fired; onTimerTick compares them with
     * the current uptime.
     */
    private int lastMinute = 0;
    private int lastHour = 0;


    /**
     * True if needs restore sent before starting ghost.
     */
    private boolean needsRestore = false;

    /**
     * Requests checked by finishRun: stop unloads the ghost and calls onPause, and reset also
     * stops the clock and calls onRefresh; each flag is cleared once it has been handled.
     */
    private boolean wantsStop = false;
    private boolean wantsReset = false;
    /**
     * While true, advanceScript returns at once without scheduling anything.
     */
    private boolean finished = false;

    /**
     * Receives message 42, which advances the loaded script, and message 43, which checks the
     * queue again; run and advanceScript post both.
     */
    private Handler scriptHandler = new PlayerHandler(this);
    /**
     * Receives the one-second message 44; it is package-visible because TimerHandler reposts
     * through owner.timerHandler.
     */
    Handler timerHandler = new TimerHandler(this);

    /**
     * Both callbacks are shared by all four views and attached in setViews.
     */
    private UiEventCallback uiCallback = new ActionDispatcher(this);
    private BalloonTouchCallback touchCallback = new StateCallbackAdapter(this);

    /**
     * The pending text list.
     */
    private ConcurrentLinkedQueue pendingTexts;




    /**
     * Keeps the application context, which outlives any single Activity. Every per-channel array
     * has length 4, to match the fixed 0..3 loops used throughout.
     */
    public ScriptPlayer(Context context) {
        this.context = context.getApplicationContext();
        this.texts = new StringBuilder[4];
        this.surfaceIds = new String[4];
        this.choices = new String[4];
        this.balloonStates = new String[4];
        this.syncFlags = new boolean[4];

        for (int i = 0; i < 4; i++) {
            this.texts[i] = new StringBuilder();
            // "-1" is the no-surface marker that playElapsedTalk and the bare _s toggle test for.
            this.surfaceIds[i] = "-1";
            this.choices[i] = null;
            this.balloonStates[i] = "-1";
            this.syncFlags[i] = false;
        }

        pendingTexts = new ConcurrentLinkedQueue();

    }

    /**
     * Null scripts, and scripts read before a ghost is set, are returned unchanged. The patterns
     * are regular expressions, so "%selfname2?" covers both %selfname and %selfname2. The names
     * are quoted, so '$' and '\' in them come out as written.
     */
    private String expandVariables(String script) {
        if (ghost != null && script != null) {

            script = script.replaceAll("%username", Matcher.quoteReplacement(ghost.getUserName()));
            script = script.replaceAll("%selfname2?", Matcher.quoteReplacement(ghost.getSakuraName()));
            script = script.replaceAll("%keroname", Matcher.quoteReplacement(ghost.getKeroName()));

        }

        return script;
    }

    /**
     * Example: on channel 0 with syncFlags[1] set, 'a' is appended to texts 0 and 1 and both
     * balloon states become "0". Any channel that already holds text is also set to "0", so a
     * state that a b tag set earlier is replaced on the next character.
     */
    private void appendChar(char ch) {
        // Append to the current channel and to every synchronized channel
        texts[channel].append(ch);
        for (int j = 0; j < 4; j++) {
            if (syncFlags[j] && j != channel)
                texts[j].append(ch);
            if (texts[j].length() > 0) {
                balloonStates[j] = "0";
            }
        }
    }

    /**
     * Runs for each new second of uptime. Each channel that has a surface gets a 25% chance of a
     * speak motion and a 25% chance of an idle motion. While a script is still unfinished, the
     * quiet variant of the request is sent instead, so the reply's Value joins the queue behind
     * the current script.
     */
    private void playElapsedTalk(int hoursOnline) {
        // Randomly animate every channel that shows a surface
        for (int i = 0; i < 4; i++) {
            if (!surfaceIds[i].equalsIgnoreCase("-1")) {
                playRandomAnimation(surfaces[i]);
            }
        }

        if (this.script == null || this.scriptPos >= this.script.length()) {
            handleResponse(ghost.sendSecondChange(hoursOnline));
        } else {
            handleResponse(ghost.sendSecondChangeQuiet(hoursOnline));
        }

    }

    private void playRandomAnimation(CharacterView surface) {
        double change = Math.random();

        if (change < 0.25) {
            surface.playSpeakMotion();
        } else if (change < 0.5) {
            surface.playIdleMotion();
        }
    }

    /**
     * Only a 200 counts as handled. A non-empty Value header is queued as one script, and the
     * value, even when null, is stored as the ghost's last sender. If nothing is running and no
     * script is loaded, run is called, so the reply to an event starts playing by itself.
     */
    private boolean handleResponse(HttpResponse response) {

        if (response.getStatusCode() == 200) {

            // check for value
            String value = response.getHeader("Value");
            if (value != null && value.length() > 0) {
                String[] scripts = new String[1];
                scripts[0] = value;
                enqueueEvents(scripts);
            }

            ghost.setLastSender(value);

            if (!running && script == null) {
                run();
            }
            return true;
        }

        return false;

    }

    /**
     * Makes the same busy-or-idle choice as playElapsedTalk for minute events, without the random
     * animation.
     */
    private void playMinuteTalk(int hoursOnline) {
        if (this.script == null || this.scriptPos >= this.script.length()) {
            handleResponse(ghost.sendMinuteChange(hoursOnline));
        } else {
            handleResponse(ghost.sendMinuteChangeQuiet(hoursOnline));
        }

    }

    /**
     * Handles the letter after the _ of a tag at scriptPos and reads the field this.script; the
     * parameter is only reused to hold the unread rest. Returns true for a _w with a numeric value
     * or a _b that matches a balloon tag, and parseScript then ends the step.
     */
    private boolean executeCommand(String script) {
        char command = this.script.charAt(this.scriptPos);
        this.scriptPos++;

        switch (command) {
            case 'q':

                // Toggle appending text without stopping after each character
                keepGoing = !keepGoing;

                break;

            case 'u':

                // Specify Unicode character
                // \_u[ddddd] or \_u[0xhhhh]

                // Get rest of script
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher unicodeMatcher = ScriptPatterns.ARGUMENTS.matcher(script);

                if (!unicodeMatcher.find()) {
                    break;
                }

                String unicode = unicodeMatcher.group(1);
                String utext = "";
                int code = -1;

                try {
                    // A value starting with 0x is read as hex, so 0x41 gives 65, the same code as
                    // plain 65. If parsing fails the tag's arguments are not consumed, and
                    // parseScript reads them on as plain text.
                    code = unicode.startsWith("0x") ? Integer.parseInt(unicode.replace("0x", ""),
                            16) : Integer.parseInt(unicode);

                    if (code == -1)
                        break;
                } catch (Exception ex) {
                    break;
                }

                // The code goes through unescapeUnicode to become one character. The tag text is
                // then replaced in this.script by that character, and scriptPos moves back 3, past
                // the u, _ and backslash, so the next read lands on the inserted character.
                utext = unescapeUnicode("\\\\u" + code);
                this.scriptPos -= 3;
                this.script = this.script.replace("\\_u" + unicodeMatcher.group(), utext);

                break;
            case 'V':
            case 'n':
                break;
            case 's':
                // Synchronize channels
                // \_s[ChannelId]
                // channelid is channelId to synchronize
                // separated by comma
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher syncMatcher = ScriptPatterns.SYNC_TAG.matcher(script);

                // A tag whose channel list matches sets flags; a bare _s toggles them. Example:
                // with no flags set and surfaces on channels 0 and 1, flags 0 and 1 are set; a
                // second bare _s finds flag 0 set and clears all four.
                if (syncMatcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += syncMatcher.group().length();
                } else {
                    // Clear all flags if any is set, else flip them for every channel with a surface
                    for (int k = 0; k < 4; k++) {
                        if (syncFlags[k]) {
                            for (int i = 0; i < 4; i++) {
                                syncFlags[i] = false;
                            }
                            break;
                        } else if (!surfaceIds[k].equalsIgnoreCase("-1")) {
                            syncFlags[k] = !syncFlags[k];
                        }
                    }

                    break;
                }

                try {
                    // Each comma-separated number is a channel index. A non-number or an index
                    // outside 0-3 throws; the exception is swallowed and ends the loop, and the
                    // channels already set stay set.
                    String[] sync = syncMatcher.group(1).split(",");

                    for (int i = 0; i < sync.length; i++) {
                        int syncChannel = Integer.parseInt(sync[i]);
                        syncFlags[syncChannel] = true;
                    }
                } catch (Exception ex) {
                }

                break;

            case 'a':
                // Append the tag's caption text

                // Get rest of script
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher captionMatcher = ScriptPatterns.CAPTION_TAG.matcher(script);

                if (captionMatcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += captionMatcher.group().length();

                    // Group 2 is the caption. It goes only to the current channel, so unlike
                    // appendChar it skips the synced channels and the balloon state update.
                    String caption = captionMatcher.group(2);
                    texts[channel].append(caption);
                }

                break;
            case 'b':
                return parseBalloonTag();
            // A _v tag that matches SKIPPED_V_TAG is consumed and has no effect.
            case 'v':

                // Get rest of script
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher skipMatcher = ScriptPatterns.SKIPPED_V_TAG.matcher(script);

                if (skipMatcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += skipMatcher.group().length();
                } else {
                    break;
                }

                break;
            case 'w':

                // Get rest of script
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher waitMatcher = ScriptPatterns.BRACKET_VALUE.matcher(script);

                if (waitMatcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += waitMatcher.group().length();
                } else {
                    break;
                }

                try {
                    // _w gives the wait directly in milliseconds, unlike the w tag in parseScript,
                    // which counts 50 ms units.
                    waitMillis = Long.parseLong(waitMatcher.group(1));
                    return true;
                } catch (Exception ex) {

                }

                break;

            // Only the arguments are consumed; the _l tag has no other effect.
            case 'l':
                // Skip the tag's arguments

                // Get rest of script
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher argsMatcher = ScriptPatterns.ARGUMENTS.matcher(script);

                if (argsMatcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += argsMatcher.group().length();
                } else {
                    break;
                }

                break;

            // Any other _ tag has its arguments consumed and is otherwise ignored.
            default:

                // Get rest of script
                script = this.script.substring(this.scriptPos,
                        this.script.length());

                // Search for regular expression pattern match
                Matcher default_matcher = ScriptPatterns.ARGUMENTS.matcher(script);

                if (default_matcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += default_matcher.group().length();
                } else {
                    break;
                }

                break;

        }
        return false;
    }

    /**
     * Splits the string on the marker made of a backslash and u, then parses each following piece
     * as a decimal code point; anything before the first marker is dropped. Example: the marker
     * followed by 65 gives the one-character string "A".
     */
    private String unescapeUnicode(String stringComponent) {

        // Split string at unicode slash
        String[] unicodes = stringComponent.split("\\\\u");

        // Parse unicode int values
        int[] unicodeInts = new int[unicodes.length - 1];

        for (int i = 0; i < unicodeInts.length; i++) {
            unicodeInts[i] = Integer.parseInt(unicodes[i + 1], 10);
        }

        // Return as character string
        return new String(unicodeInts, 0, unicodeInts.length);
    }

    /**
     * Receives the unread script after the ! tag and tries the patterns in a fixed order: target,
     * first skipped form, raise, second and third skipped forms, notify, then plain arguments. The
     * first pattern that matches is consumed. It returns true only for raise and notify, which
     * send an event and end the step.
     */
    private boolean parseTagCommand(String script) {
        // Get rest of script
        Matcher targetMatcher = ScriptPatterns.BANG_TARGET_TAG.matcher(script);

        if (targetMatcher.find()) {
            // Remove script that was matched
            this.scriptPos += targetMatcher.group().length();

            String target = targetMatcher.group(1);

            String[] targetparts = target.split(",");

            target = targetparts[0];

            return false;
        }

        Matcher firstSkipMatcher = ScriptPatterns.FIRST_SKIPPED_BANG_TAG.matcher(script);

        if (firstSkipMatcher.find()) {
            // Remove script that was matched
            this.scriptPos += firstSkipMatcher.group().length();
        } else {
            Matcher raiseMatcher = ScriptPatterns.BANG_RAISE_TAG.matcher(script);

            if (raiseMatcher.find()) {
                // Remove script that was matched
                this.scriptPos += raiseMatcher.group().length();

                String target = raiseMatcher.group(1);

                String[] targets = target.split(",");

                // Clearing first empties the queue and ends the current script, so the response
                // to the raised event plays next in the same run.
                if (targets.length > 0) {
                    pendingTexts.clear();
                    this.scriptPos = this.script.length();
                    notifyEvent(targets[0], (String[]) null);
                    return true;
                }

            } else {
                Matcher secondSkipMatcher = ScriptPatterns.SECOND_SKIPPED_BANG_TAG.matcher(script);

                if (secondSkipMatcher.find()) {
                    // Remove script that was matched
                    this.scriptPos += secondSkipMatcher.group().length();
                } else {
                    Matcher thirdSkipMatcher = ScriptPatterns.THIRD_SKIPPED_BANG_TAG.matcher(script);

                    if (thirdSkipMatcher.find()) {
                        // Remove script that was matched
                        this.scriptPos += thirdSkipMatcher.group().length();
                    } else {
                        Matcher notifyMatcher = ScriptPatterns.BANG_NOTIFY_TAG.matcher(script);

                        if (notifyMatcher.find()) {
                            // Remove script that was matched
                            this.scriptPos += notifyMatcher.group().length();

                            String target = notifyMatcher.group(1);

                            String[] targets = target.split(",");

                            // The first comma field is the event name and the rest are its
                            // parameters; if group 1 is "OnX,a,b", OnX is sent with ["a", "b"].
                            target = targets[0];

                            ArrayList<String> params = new ArrayList<String>(
                                    Arrays.asList(targets));
                            params.remove(0);

                            notifyEvent(target, params.toArray(new String[0]));

                            return true;

                        } else {
                            Matcher argsMatcher = ScriptPatterns.ARGUMENTS.matcher(script);

                            if (argsMatcher.find()) {
                                // Remove script that was matched
                                this.scriptPos += argsMatcher.group().length();
                            }
                        }
                    }
                }
            }
        }

        return false;

    }

    /**
     * Records the surface for the current channel, then reports the surfaces of channels 0 and 1
     * in OnSurfaceChange; any reply script is queued through handleResponse.
     */
    private void changeSurface(String id) {
        surfaceIds[channel] = id;

        notifyEvent("OnSurfaceChange", new String[]{this.surfaceIds[0], this.surfaceIds[1]});
    }

    /**
     * One playback step. When the script is used up, the state is reset and the next queued line
     * is loaded; if there is none, a continuous run ends and a handler-driven run posts 43 to look
     * again. Loading a line does not parse it, because the step that follows does that. Otherwise
     * parseScript reads up to the next stopping point and the views are refreshed.
     */
    final void advanceScript() {
        if (finished) {
            return;
        }
        if (this.script == null || this.scriptPos >= this.script.length()) {
            resetState();
            this.script = nextScriptLine();
            if (this.script == null) {
                if (continuous) {
                    finishRun();
                } else {
                    // When not paused the queue is checked again after waitMillis, which the last
                    // parse may have raised, for example to 1000 after an e tag.
                    if (paused) {
                        scriptHandler.sendEmptyMessage(43);
                    } else {
                        scriptHandler.sendEmptyMessageDelayed(43, waitMillis);
                    }
                }
                return;
            }
        } else {
            // At scriptPos 0 nothing of this line has been parsed yet, so text left over from the
            // previous line is cleared from every balloon.
            if (scriptPos == 0) {
                for (int i = 0; i < 4; i++) {
                    balloons[i].setText("");
                }
            }

            parseScript();

            updateViews();
        }

        // Continuous mode recurses straight into the next step; otherwise message 42 schedules it
        // after waitMillis.
        if (continuous) {
            advanceScript();
        } else {
            if (paused) {
                scriptHandler.sendEmptyMessage(42);
            } else {
                scriptHandler.sendEmptyMessageDelayed(42, waitMillis);
            }
        }
    }

    private void setBalloonState(String state) {
        balloonStates[channel] = state;
    }

    /**
     * @return The next ghost line to parse
     */
    private String nextScriptLine() {
        // Null when the queue is empty; expandVariables passes null through unchanged.
        return expandVariables((String) pendingTexts.poll());
    }



    private void setChoice(String choice) {
        this.choices[channel] = choice;
    }

    /**
     * Clears the per-script state before each line. surfaceIds and waitMillis are kept, so
     * surfaces carry over between scripts, and the next step starts from the last wait value until
     * parseScript sets it to 50.
     */
    private void resetState() {
        keepGoing = false;
        paused = false;

        // Clear character text
        for (int i = 0; i < 4; i++) {
            this.texts[i].setLength(0);

            this.choices[i] = null;

            this.balloonStates[i] = "-1";
            this.syncFlags[i] = false;
        }

        this.script = "";
        this.scriptPos = 0;
        this.channel = 0;
    }

    private void clearText() {
        texts[channel].setLength(0);
    }

    /**
     * Parses a custom ghost script line
     */
    private void parseScript() {
        // Reads from scriptPos until a stopping point: one plain character (unless keepGoing), a
        // newline, a wait, a channel switch, a matched surface or balloon tag, a raised event, or
        // e. Each step starts waitMillis at 50 ms, and tags can change it for the delay before the
        // next step. Running off the end of the line makes charAt throw, and the catch turns that
        // into the end of the step.
        waitMillis = 50;
        try {
            String rest;
            while (true) {

                // Read current character
                char ch = this.script.charAt(scriptPos);
                scriptPos++;

                if (ch == '\\') {

                    // Read the next character
                    ch = this.script.charAt(scriptPos);
                    scriptPos++;

                    switch (ch) {
                        case 'u': // Send text to second balloon
                            channel = 1;
                            continue;
                        case 'h': // Send text to first balloon
                        case '0': // ^
                            channel = 0;
                            continue;
                        case '1': // Send text to second balloon
                            channel = 1;
                            continue;
                        // These tags are consumed as a single character and have no effect.
                        case '-':
                        case '4':
                        case '5':
                        case '6':
                        case 'v':
                            continue;
                        case 'e': // End of script
                            // Moving scriptPos to the end makes the next advanceScript load the
                            // next queued line, after the longer 1000 ms wait.
                            scriptPos = this.script.length();
                            waitMillis = 1000;
                            return;
                        case '!':
                            // A raised or notified event ends the step; a raise also moves
                            // scriptPos to the end of the line.
                            if (parseTagCommand(this.script.substring(this.scriptPos,
                                    this.script.length())))
                                return;
                            break;
                        case 'n': // Newline character

                            // Add and separate with newline
                            appendChar('\n');

                            // Get rest of script
                            rest = this.script.substring(this.scriptPos,
                                    this.script.length());

                            // Search for regular expression pattern match
                            Matcher newlineMatcher = ScriptPatterns.BRACKET_VALUE.matcher(rest);

                            // An argument matching BRACKET_VALUE after the n is consumed and
                            // ignored; a newline always ends the step.
                            if (newlineMatcher.find()) {
                                // Remove script that was matched
                                this.scriptPos += newlineMatcher.group().length();
                            }

                            return;
                        case 's':
                            // Surface and balloon tags end the step when they match; an unmatched
                            // tag leaves its arguments to be read as text.
                            if (parseSurfaceTag())
                                return;
                            else
                                break;
                        case 'b':
                            if (parseBalloonTag())
                                return;
                            else
                                break;

                        case 'c':

                            // Get rest of script
                            rest = this.script.substring(this.scriptPos,
                                    this.script.length());

                            // Search for regular expression pattern match
                            Matcher clearMatcher = ScriptPatterns.ARGUMENTS
                                    .matcher(rest);

                            if (clearMatcher.find()) {
                                // Remove script that was matched
                                this.scriptPos += clearMatcher.group().length();
                            }

                            // Empties only the current channel; synced channels keep their text.
                            clearText();

                            break;
                        case 'w':

                            // Get rest of script
                            rest = this.script.substring(this.scriptPos,
                                    this.script.length());

                            // Search for regular expression pattern match
                            Matcher waitMatcher = ScriptPatterns.WAIT_COUNT
                                    .matcher(rest);

                            if (waitMatcher.find()) {
                                // Remove script that was matched
                                this.scriptPos += waitMatcher.group().length();
                            } else {
                                break;
                            }

                            try {
                                // The w tag counts 50 ms units, so a count of 5 waits 250 ms
                                // before the next step.
                                waitMillis = Long.parseLong(waitMatcher.group()) * 50;
                                return;
                            } catch (Exception ex) {
                                break;
                            }

                        case 'i':
                            // Animation to play
                            if (parseChoiceTag())
                                return;
                            else
                                break;
                        case 'q':
                            // parseChoices always returns false, so a q tag never ends the step.
                            if (parseChoices())
                                return;
                            else
                                break;

                        case '_':
                            // Underscore tags
                            if (executeCommand(this.script.substring(this.scriptPos,
                                    this.script.length())))
                                return;
                            break;

                        case 'f':
                            // Ignore
                            // \f[tagtoignore]
                            if (parseIgnoredTag())
                                return;

                            break;

                        case 'p':
                            // Switch channel
                            // \p[number]

                            // Get rest of script
                            rest = this.script.substring(this.scriptPos,
                                    this.script.length());

                            // Search for regular expression pattern match
                            Matcher channelMatcher = ScriptPatterns.CHANNEL_TAG.matcher(rest);

                            if (channelMatcher.find()) {
                                // Remove script that was matched
                                this.scriptPos += channelMatcher.group().length();
                            } else {
                                break;
                            }

                            try {
                                // A switch to a new channel ends the step; if the number does not
                                // parse, the tag is consumed and the channel stays the same.
                                channel = Integer.parseInt(channelMatcher.group(1));
                                return;
                            } catch (Exception ex) {
                                break;
                            }
                        default: // Skip the tag's arguments
                            // Get rest of script
                            rest = this.script.substring(this.scriptPos,
                                    this.script.length());

                            // Search for regular expression pattern match
                            Matcher default_matcher = ScriptPatterns.ARGUMENTS
                                    .matcher(rest);

                            if (default_matcher.find()) {
                                // Remove script that was matched
                                this.scriptPos += default_matcher.group().length();
                            } else {
                                break;
                            }
                            break;
                    }
                    continue;
                }

                // A plain character goes to the current channel and to the synced channels;
                // without keepGoing the step ends here, which paces text at one character per
                // waitMillis.
                appendChar(ch);

                if (!keepGoing) {
                    return;
                }
            }
        } catch (Exception ex) {
            // Something happened
        }
    }

    /**
     * The id comes from group 2 when that group matched, otherwise from group 1, and it is passed
     * to changeSurface before the match is consumed.
     */
    private boolean parseSurfaceTag() {
        // Get rest of script
        String script = this.script.substring(this.scriptPos,
                this.script.length());

        // Search for regular expression pattern match
        Matcher surfaceMatcher = ScriptPatterns.SURFACE_TAG.matcher(script);

        if (surfaceMatcher.find()) {

            String target = surfaceMatcher.group(2) != null ? surfaceMatcher
                    .group(2) : surfaceMatcher.group(1);

            changeSurface(target);

            // Remove script that was matched
            this.scriptPos += surfaceMatcher.group().length();
        } else {
            return false;
        }

        return true;

    }

    /**
     * Uses the same choice between group 2 and group 1 as parseSurfaceTag, and stores the result
     * as the current channel's balloon state.
     */
    private boolean parseBalloonTag() {
        // Get rest of script
        String script = this.script.substring(this.scriptPos,
                this.script.length());

        // Search for regular expression pattern match
        Matcher balloonMatcher = ScriptPatterns.BALLOON_TAG.matcher(script);

        if (balloonMatcher.find()) {

            String target = balloonMatcher.group(2) != null ? balloonMatcher.group(2)
                    : balloonMatcher.group(1);

            setBalloonState(target);

            // Remove script that was matched
            this.scriptPos += balloonMatcher.group().length();
        } else {
            return false;
        }

        return true;

    }

    private boolean parseChoiceTag() {
        // Get rest of script
        String script = this.script.substring(this.scriptPos,
                this.script.length());

        // Search for regular expression pattern match
        Matcher animationMatcher = ScriptPatterns.ANIMATION_TAG.matcher(script);

        if (animationMatcher.find()) {

            setChoice(animationMatcher.group(1));

            // Remove script that was matched
            this.scriptPos += animationMatcher.group().length();
        } else {
            return false;
        }

        return true;

    }

    /**
     * Moves back two characters so that the backslash and q are included, then runs CHOICE_TAG
     * over the whole field this.script rather than only the unread rest. Each match is replaced by
     * its group 1, and label and target are collected. If no CHOICE_TAG matches,
     * REVERSED_CHOICE_TAG is applied the same way with the groups swapped. scriptPos moves forward
     * two again only when neither pattern matched.
     */
    private boolean parseChoices() {
        // Multiple choice

        scriptPos -= 2;


        Matcher matcherReg = ScriptPatterns.CHOICE_TAG.matcher(script);

        Vector vRegSource = new Vector(2);
        Vector vRegTarget = new Vector(2);

        if (matcherReg.find()) {
            matcherReg = ScriptPatterns.CHOICE_TAG.matcher(script);

            while (matcherReg.find()) {

                script = matcherReg.replaceFirst(matcherReg.group(1));

                vRegSource.add(matcherReg.group(1));
                vRegTarget.add(matcherReg.group(2));

                matcherReg = ScriptPatterns.CHOICE_TAG.matcher(script);
            }
            return false;

        } else {
            Matcher matcher = ScriptPatterns.REVERSED_CHOICE_TAG.matcher(script);

            while (matcher.find()) {

                script = matcher.replaceFirst(matcher.group(2));

                vRegSource.add(matcher.group(2));
                vRegTarget.add(matcher.group(1));

                matcher = ScriptPatterns.REVERSED_CHOICE_TAG.matcher(script);
            }
            if (vRegSource.isEmpty())
                scriptPos += 2;
            return false;
        }

    }

    /**
     * A match is consumed, and either way the result is false.
     */
    private boolean parseIgnoredTag() {
        // Get rest of script
        String script = this.script.substring(this.scriptPos, this.script.length());

        // Search for regular expression pattern match
        Matcher ignoredMatcher = ScriptPatterns.IGNORED_F_TAG.matcher(script);

        if (ignoredMatcher.find()) {
            // Remove script that was matched
            this.scriptPos += ignoredMatcher.group().length();
        } else {
            return false;
        }
        return false;
    }

    /**
     * Sends each channel's state to its views. The surface id is always set. The balloon shows the
     * trimmed text when the channel has text or a state other than "-1", and is hidden otherwise.
     * The call motion plays only on every tenth call and only when no i animation is pending; a
     * pending animation plays once from the start. The shell is laid out afterwards.
     */
    final void updateViews() {

        boolean handleAnimation[] = new boolean[4];

        for (int i = 0; i < 4; i++) {
            surfaces[i].setSurface(this.surfaceIds[i]);
            handleAnimation[i] = choices[i] != null;

            if (!this.balloonStates[i].equalsIgnoreCase("-1") || texts[i].length() > 0) {
                // Apply text to BalloonView
                String temp = texts[i].toString().trim();

                // Text made only of whitespace leaves the balloon's current visibility and text as
                // they are.
                if (temp.length() != 0) {
                    // Apply text
                    // Change balloon visibility, if visible
                    balloons[i].setVisibility(View.VISIBLE);
                    balloons[i].setText(temp);
                }

                if (!handleAnimation[i] && this.tickCount == 0) {
                    // Play inline animation
                    surfaces[i].playCallMotion();
                }
            } else {
                balloons[i].setVisibility(View.INVISIBLE);
            }

            if (handleAnimation[i]) {
                surfaces[i].playAnimationByName(choices[i]);
                surfaces[i].restartAnimation();
                choices[i] = null;
            }
        }

        if (shellView != null) {
            String shellSize = SystemInfo.getShellSize();

            // Lay out the shell
            if (shellSize.equalsIgnoreCase("3")) {
                // Shell size "3" uses a stored magnification percentage, and a stored 0 is treated
                // as 100; a value of 150 lays out at scale 1.5.
                long magnification = PrefUtil.getLong2(this.context, "shell_magnification");

                if (magnification == 0) {
                    // Set magnification to 100
                    magnification = 100;
                }
                shellView.layoutAll(magnification / 100f, 1);
            } else {
                shellView.layoutWithMode(shellSize);
            }
        }
        this.tickCount++;
        // Wraps at 10, so tickCount stays in 0..9.
        if (this.tickCount == 10) {
            this.tickCount = 0;
        }
    }

    /**
     * Handle the hour change from boot
     */
    private void onHourChanged() {
    }

    /**
     * The clock has received a tick.
     */
    final void onTimerTick() {

        // Get seconds online
        int serconds = (int) ((SystemClock.uptimeMillis() - startTime) / 1000);

        int minutes = serconds / 60;
        int hours = minutes / 60;

        // Number of minutes from start of clock
        minutes = minutes % 60;

        // Number of seconds from start of the clock
        serconds = serconds % 60;

        // Fires when the second has changed since the last firing, and also on every tick that
        // falls in second 0.
        if (Math.abs(serconds - lastSecond) >= 1 || serconds == 0) {
            playElapsedTalk(hours);
            lastSecond = serconds;
        }

        // Only play if 1 or more minutes have elapsed since last tick
        if (Math.abs(minutes - lastMinute) >= 1 || lastMinute == 59 && minutes == 0) {
            playMinuteTalk(hours);
            lastMinute = minutes;
        }

        // Hours are a running total and never wrap, so this fires once per hour of uptime.
        if (Math.abs(hours - lastHour) >= 1) {
            onHourChanged();
            lastHour = hours;
        }

    }

    /**
     * Sends three info events in a fixed order: self info, shell info with the shell list joined
     * by commas (so {"a","b"} becomes "a,b"), and user info with the user name in its first two
     * fields. Any reply to these can queue a script through handleResponse.
     */
    private void notifyShellInfo() {

        // Notify of initial events on boot
        String sakura = ghost.getSakuraName();
        String kero = ghost.getKeroName();

        String descript = ghost.getDescriptName();
        String shell = ghost.getCurrentShellName();
        String shellDir = ghost.getCurrentShellDir();

        notifyEvent("OnNotifySelfInfo", new String[]{descript, sakura, kero, shell, shellDir, "", ""});

        // Send a list of shells
        Set<String> shellList = ghost.surfaceSet.loadConfig();
        StringBuffer availableShells = new StringBuffer();
        if (shellList != null) {
            Iterator<String> iterator = shellList.iterator();
            while (iterator.hasNext()) {
                String string = iterator.next();
                availableShells.append(string);
                availableShells.append(",");
            }
            // delete last comma
            if (availableShells.length() > 0)
                availableShells.deleteCharAt(availableShells.length() - 1);
        }
        notifyEvent("OnNotifyShellInfo", new String[]{shell, shellDir, availableShells.toString()});

        notifyEvent("OnNotifyUserInfo", new String[]{SystemInfo.getUserName(),
                SystemInfo.getUserName(), "", ""});
    }

    /**
     * Start the clock and send the restore or boot events
     */
    void onStart() {
        // Event timing is measured from this uptime. The first 44 message arrives a second later,
        // and TimerHandler reposts it every second after that.
        startTime = SystemClock.uptimeMillis();

        // Start the clock tick handler
        timerHandler.sendEmptyMessageDelayed(44, 1000);

        // Restore the ghost
        if (needsRestore) {
            // Restore ghost from previous state
            notifyEvent("OnNotifyUserInfo", new String[]{SystemInfo.getUserName(), "",
                    "", ""});

            // Restore event
            notifyEvent("OnWindowStateRestore", (String[]) null);
        } else {
            // Boot events go out only while the ghost has no last sender; a ghost that has already
            // had a 200 reply skips them.
            if (ghost.getLastSender() == null) {
                // Send boot events
                onBoot();
            }
        }
        // Cleared so that a later start takes the boot path unless setNeedsRestore(true) is called
        // again.
        needsRestore = false;
    }

    /**
     * Resets every channel's surface, keeps a copy of the previous ghost's details, then switches
     * to the new ghost. Events are sent only if the previous ghost had a Sakura name. The same
     * ghost name with a different shell id sends OnShellChanged with the new shell name twice.
     * Otherwise the new ghost's create count picks between OnGhostChanged, which carries the old
     * ghost's details, and OnFirstBoot.
     */
    public void setGhost(Ghost ghost) {

        for (int i = 0; i < 4; i++) {
            this.surfaceIds[i] = "-1";
        }

        String ghostName = null;
        String ghostSakura = null;
        String ghostSender = null;
        String ghostDescript = null;
        String ghostDir = null;
        String ghostShellId = null;
        String ghostShellName = null;

        if (this.ghost != null) {
            ghostName = this.ghost.getGhostName();
            ghostSakura = this.ghost.getSakuraName();
            ghostSender = this.ghost.getLastSender();
            ghostDescript = this.ghost.getDescriptName();
            ghostDir = this.ghost.getGhostDir();
            ghostShellId = this.ghost.getCurrentShellId();
            ghostShellName = this.ghost.getCurrentShellName();
        }

        // Set ghost
        this.ghost = ghost;

        if (ghostSakura != null) {

            notifyShellInfo();

            // Send shell change or ghost change event
            if (ghostName.equalsIgnoreCase(this.ghost.getGhostName())
                    && !ghostShellId.equalsIgnoreCase(this.ghost.getCurrentShellId())) {

                // Send shell change event
                notifyEvent(
                        "OnShellChanged",
                        new String[]{ghost.getCurrentShellName(), ghost.getCurrentShellName()});
            } else {
                // Send ghost change event
                if (this.ghost.getCreateCount() > 1) {

                    // Notify of ghost change
                    notifyEvent("OnGhostChanged", new String[]{ghostSakura,
                            ghostSender, ghostDescript, ghostDir, "", "", "",
                            ghostShellName});
                } else {
                    // Notify of initial events on boot
                    notifyEvent("OnFirstBoot", new String[]{"0"});
                }
            }
        }

    }

    public void setListener(ShellEventListener listener) {
        this.listener = listener;
    }

    public void setNeedsRestore(boolean restore) {
        this.needsRestore = restore;
    }

    /**
     * Both arrays need at least four entries; these views must be set before any script step,
     * because updateViews and advanceScript index them without checks.
     */
    public void setViews(CharacterView[] surfaces,
                         BalloonView[] balloons) {

        this.surfaces = surfaces;

        this.balloons = balloons;

        for (int i = 0; i < 4; i++) {
            this.surfaces[i].setUiEventCallback(this.uiCallback);
            this.balloons[i].setBalloonTouchEventCallback(this.touchCallback);
        }

    }

    /**
     * Each string becomes one queued script. Playback does not start here; handleResponse calls
     * run after queueing.
     */
    public synchronized void enqueueEvents(String[] events) {
        for (String event : events) {
            pendingTexts.add(event);
        }
    }

    public boolean onMouseWheel(int id, int x, int y, int wheelDelta, String pt) {
        // Reports x, y, the wheel delta, the character id and the hit area as one OnMouseWheel
        // event.
        return notifyEvent("OnMouseWheel", new String[]{x + "", y + "",
                wheelDelta + "", id + "", pt, "0", "mouse"});
    }

    /**
     * Offers the press to the ghost as a chain of events and stops at the first one that gets a
     * 200 reply: down, up, then click, each followed by its Ex form when mouseOption is 2. A ghost
     * that answers OnMouseDown therefore gets neither OnMouseUp nor OnMouseClick from this call.
     */
    public boolean onMouseButton(int id, int x, int y, String hitTest,
                                 int mouseOption) {

        boolean pushed = notifyEvent("OnMouseDown", new String[]{x + "", y + "", 0 + "",
                id + "", hitTest, mouseOption + "", "mouse"});

        if (!pushed && mouseOption == 2) {
            pushed = notifyEvent("OnMouseDownEx", new String[]{x + "", y + "",
                    "0", id + "", hitTest, "middle",
                    "mouse"});
        }

        if (!pushed) {
            pushed = notifyEvent("OnMouseUp", new String[]{x + "", y + "", 0 + "",
                    id + "", hitTest, mouseOption + "", "mouse"});
        }

        if (!pushed && mouseOption == 2) {
            pushed = notifyEvent("OnMouseUpEx", new String[]{x + "", y + "",
                    "0", id + "", hitTest, "middle",
                    "mouse"});
        }

        if (!pushed) {
            pushed = notifyEvent("OnMouseClick", new String[]{x + "", y + "", "0",
                    id + "", hitTest, mouseOption + "", "mouse"});
        }

        if (!pushed && mouseOption == 2) {
            pushed = notifyEvent("OnMouseClickEx", new String[]{x + "", y + "",
                    "0", id + "", hitTest, "middle",
                    "mouse"});
        }

        return pushed;
    }

    /**
     * True only when a ghost is set, its request returns a response, and that response is a 200; a
     * null response counts as unhandled.
     */
    public boolean notifyEvent(String eventName, String[] params) {
        if (ghost != null) {
            HttpResponse response = (ghost).sendRequest(eventName, params);
            if (response != null) {
                return handleResponse(response);
            }
        }
        return false;
    }

    void stopTimer() {
        // Removing the pending 44 message ends the one-second loop that TimerHandler keeps
        // reposting.
        timerHandler.removeMessages(44);
    }

    public void setWantsStop(boolean stop) {
        this.wantsStop = stop;
    }

    public boolean onMouseMove(int id, int x, int y, int wheelDelta, String pt) {
        return notifyEvent("OnMouseMove", new String[]{x + "", y + "",
                wheelDelta + "", id + "", pt, "0",
                "mouse"});
    }

    /**
     * The Ex form is sent whenever the plain event goes unhandled, whatever mouseOption is, and it
     * always reports "middle".
     */
    public boolean onMouseDoubleClick(int id, int x, int y,
                                      String hitTest, int mouseOption) {

        boolean pushed = notifyEvent("OnMouseDoubleClick", new String[]{x + "", y + "",
                "0", id + "", hitTest, mouseOption + "",
                "mouse"});

        if (!pushed) {
            pushed = notifyEvent("OnMouseDoubleClickEx", new String[]{x + "", y + "",
                    "0", id + "", hitTest, "middle", "mouse"});
        }

        return pushed;
    }

    /**
     * Drops every queued script and the current one, then ends the run.
     */
    public synchronized void clearAndStop() {
        pendingTexts.clear();
        this.script = null;
        finishRun();
    }

    /**
     * Clears running so that run can start again. onPlay is always called when a listener is set,
     * and the stop and reset requests are applied only in that case.
     */
    public synchronized void finishRun() {

        synchronized (running) {
            running = false;
        }

        if (listener != null) {
            listener.onPlay();
            if (wantsStop) {
                wantsStop = false;
                if (ghost != null) {
                    ghost.unload();
                }
                if (listener != null) {
                    listener.onPause();
                }
            }
            if (wantsReset) {
                stopTimer();
                wantsReset = false;
                if (ghost != null) {
                    ghost.unload();
                }
                if (listener != null) {
                    listener.onRefresh();
                }

            }
        }
    }

    /**
     * Sends shell info first, then OnBoot with the shell name for a ghost created more than once,
     * or OnFirstBoot otherwise; nothing is sent without a ghost.
     */
    public void onBoot() {

        if (ghost != null) {

            String shell = ghost.getCurrentShellName();
            long boots = ghost.getCreateCount();

            notifyShellInfo();

            if (boots > 1) {
                notifyEvent("OnBoot", new String[]{shell});
            } else {
                notifyEvent("OnFirstBoot", new String[]{"0"});
            }
        }

    }

    /**
     * Start playing the next queued script unless one is already running.
     */
    @Override
    public void run() {
        // A call made while running is set returns at once. Otherwise the first queued line is
        // loaded and is either stepped directly in continuous mode or handed to scriptHandler as
        // 42; an empty queue ends the run immediately.
        synchronized (this) {
            synchronized (running) {
                if (running) {
                    return;
                }
                running = true;
            }


            resetState();
            this.script = nextScriptLine();

            if (this.script == null) {
                finishRun();
            } else {
                if (continuous) {
                    advanceScript();
                } else {
                    scriptHandler.sendEmptyMessage(42);
                }
            }

        }

    }

}
