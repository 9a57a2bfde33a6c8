/*
 * Plays scripts of text and backslash tags, returned by a ghost for events, onto four character
 * views and four balloons, one step at a time. sendEvent sends an event to the ghost, and
 * handleResponse queues any non-empty Value header from a 200 reply, then calls run when idle. run
 * takes the next expanded script and posts message 42. playNext calls runScript, which reads until
 * one character is typed or a tag ends the step, and updateBalloons pushes text, surfaces and
 * animations to the views. When the queue is empty, finishPending clears running and carries out
 * the one pending action flagged by the change, vanish, install or close methods.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;

public class ScriptPlayer implements Runnable {
    /**
     * Process-wide player made by getInstance on its first call; contexts passed on later calls
     * are ignored.
     */
    private static ScriptPlayer instance = null;
    
	/**
	 * Scripts waiting to play, held as Strings because nextScript casts each polled element.
	 * handleResponse, enqueue and enqueueAll fill it, nextScript drains it, and reset and the
	 * raise-without-refs tag empty it.
	 */
	private final ConcurrentLinkedQueue  queue = new ConcurrentLinkedQueue();
    private MascotView mascotView = null;
    private Ghost ghost = null;
    private Context context = null;
    private ShellListener scriptListener = null;
    private LifecycleCallback stateListener = null;
    /**
     * True from run() until finishPending(); while it is true, another run() call returns without
     * starting.
     */
    Boolean running = false;
    /**
     * Script being played: null when no run is playing, and "" briefly after resetState. Several
     * methods start run() only when this is null.
     */
    private String script = null;
    /**
     * When true, playNext calls itself directly instead of posting handler messages, and run plays
     * inline.
     */
    private boolean runInline = false;
    /**
     * When true, steps are posted without the frameDelay pause; resetState clears it for each
     * script.
     */
    boolean noDelay = false;
    private boolean initialized = false;
    /**
     * Uptime in milliseconds at onWindowShown; tick measures elapsed time from it.
     */
    private long lastTickTime = 0;
    /**
     * While true, runScript keeps typing characters within one step instead of ending the step
     * after each one. Choice tags set it, \_q toggles it, and resetState clears it for each
     * script.
     */
    private boolean inChoice = false;
    /**
     * Pause in milliseconds before the next step. runScript resets it to 50 each step, and the
     * wait and end tags change it.
     */
    private long frameDelay = 50;
    /**
     * Index of the next character of script to read; once it is at or past script.length(), the
     * script is finished.
     */
    private int position = 0;
    private int activeChar = 0;
    private ShellView[] characters = null;
    private BalloonView[] balloons = null;
    private StringBuilder[] balloonText = null;
    /**
     * Per-character surface id, where "-1" marks a character with no surface; random motions and
     * bare \_s skip such characters. resetState leaves this array alone, so surfaces carry over
     * between scripts.
     */
    private String[] surfaceIds = null;
    /**
     * Named animation waiting for updateBalloons, which clears it after one play.
     */
    private String[] animationNames = null;
    /**
     * Per-character balloon id, where "-1" means no balloon was asked for. appendChar sets "0"
     * once a character has text, so updateBalloons shows it.
     */
    private String[] balloonStates = null;
    /**
     * Characters that receive a copy of every character typed to activeChar; set by \_s.
     */
    private boolean[] syncTargets = null;
    /**
     * Counts updateBalloons calls from 0 to 9; call motions play only when it is 0, so on every
     * tenth update.
     */
    private int idleTick = 0;
    /**
     * Fields of the last elapsed time for which tick sent a change event.
     */
    private int lastSecond = 0;
    private int lastMinute = 0;
    private int lastHour = 0;
    private boolean restoring = false;
    private boolean closing = false;
    private boolean changing = false;
    private boolean vanishing = false;
    private boolean vanished = false;
    private boolean installRequested = false;
    private boolean packageRequested = false;
    private boolean shellChanging = false;
    /**
     * Set by \x. playNext does nothing while this is true, so playback stops until resume,
     * sendEvent (with a ghost) or closeBalloons clears it and continues.
     */
    private boolean pageWait = false; // 改ページ待機モード
    /**
     * Labels and ids of the choices in the current script, kept in step with each other. They go
     * to the listener as a dialog when the script ends, and resetState clears them.
     */
    ArrayList choiceTexts = null;
    ArrayList choiceIds = null;
    /**
     * Pairs whose first element is a file name relative to installDir; installFiles moves each
     * prepared ".tmp" file over it.
     */
    List installFiles;
    String installName;
    String installDir;
    /**
     * Outcome of installFiles, where null means nothing to report. setGhost reports it once and
     * then clears it along with the other install fields.
     */
    Boolean installResult = null;
    Boolean packageResult = null;  // パッケージインストール結果
    String packageName = null;     // インストールしたパッケージ名
    String packageGhostName = null; // ゴースト名
    String packageArchive = null;   // アーカイブパス
	private Handler messageHandler = new ScriptHandler(this);
	/**
	 * Timer message 44 is posted here by onWindowShown and removed by cancelTimer.
	 */
	Handler timerHandler = new TimerHandler(this);
	private EventFilter uiCallback = new UiCallbackImpl(this);
	private BalloonTouchCallback touchCallback = new TouchCallbackImpl(this);

    /**
     * Keeps the application context, since the one instance outlives any caller's context. Each
     * per-character array gets four slots, for characters 0 to 3. characters and balloons stay
     * null until setViews, which playNext and updateBalloons need first.
     */
    public ScriptPlayer(Context context) {
        this.context = context.getApplicationContext();
        balloonText = new StringBuilder[4];
        surfaceIds = new String[4];
        animationNames = new String[4];
        balloonStates = new String[4];
        syncTargets = new boolean[4];
        for (int i = 0; i < 4; i++) {
            balloonText[i] = new StringBuilder();
            surfaceIds[i] = "-1";
            animationNames[i] = null;
            balloonStates[i] = "-1";
            syncTargets[i] = false;
        }
        choiceTexts = new ArrayList(2);
        choiceIds = new ArrayList(2);
    }
    
    public static ScriptPlayer getInstance(Context context) {
    	if (instance == null)
    		instance = new ScriptPlayer(context);

    	return instance;
    }
    
    /**
     * Handles the tag after \i. It stores the matched name for activeChar, moves position past the
     * match and returns true so runScript ends the step; updateBalloons then plays the animation.
     * Without a match the step goes on.
     */
    private boolean handleAnimationTag() {
		String tail = script.substring(position, script.length());
		Matcher m = ScriptPatterns.ANIMATION_TAG.matcher(tail);
		
		if (m.find()) {
			setAnimationName(m.group(1));
			position += m.group().length();
			
			return true;
		}
		
		return false;
	}
    
    /**
     * Handles \q. The first choice tag anywhere in the script is replaced by a newline and its
     * trimmed label, which are then typed as text, and the choice is registered as a link on the
     * active balloon. It always returns false and sets inChoice, so the label is typed within the
     * same step.
     */
    private boolean handleChoiceTag() {
        // Moves back to the backslash of the \q just read, so playing resumes at the newline that
        // replaces the tag.
        position -= 2;
        // 選択肢タグを改行付きのテキストに置き換え、リンクとして登録する
        Matcher matcher = ScriptPatterns.CHOICE_TAG.matcher(script);
        if (matcher.find()) {
            script = matcher.replaceFirst("\n" + matcher.group(1).trim());
            
            choiceTexts.add(matcher.group(1));
            choiceIds.add(matcher.group(2));
            
            // An id starting with "On" is used as the event itself, and any other id is wrapped.
            // For example, label Yes and id item1 give "OnChoiceSelectEx,Yes,item1", which
            // onChoiceSelect splits into the event and its arguments.
            if(matcher.group(2).startsWith("On"))
                balloons[activeChar].addLink(matcher.group(1).trim(), matcher.group(2));
            else
                balloons[activeChar].addLink(matcher.group(1).trim(), "OnChoiceSelectEx,"+matcher.group(1)+","+matcher.group(2));
        } else {
            // Same tag with the id before the label, so the two groups swap roles.
            matcher = ScriptPatterns.CHOICE_TAG_ID_FIRST.matcher(script);
            if (matcher.find()) {
                script = matcher.replaceFirst("\n" + matcher.group(2).trim());
                
                choiceTexts.add(matcher.group(2));
                choiceIds.add(matcher.group(1));
                
                if(matcher.group(1).startsWith("On"))
                    balloons[activeChar].addLink(matcher.group(2).trim(), matcher.group(1));
                else
                    balloons[activeChar].addLink(matcher.group(2).trim(), "OnChoiceSelectEx,"+matcher.group(2)+","+matcher.group(1));
            } else {
                // No choice tag was found, so position goes back to just after \q.
                position += 2;
            }
        }
        
        inChoice = true;
        return false;
    }

    /**
     * Skips the parameters of \f and always returns false, so font tags never end a step.
     */
    private boolean skipFontTag() {
		String tail = script.substring(position, script.length());

		Matcher m = ScriptPatterns.FONT_TAG.matcher(tail);
		
		if (m.find())
			position += m.group().length();
		
		return false;
	};

	private void onHourChange() {
	}

	/**
	 * Splits the uptime since onWindowShown into hours, minutes and seconds, so 3725 s gives 1, 2
	 * and 5, and sends change events when a field moves. Both the second and the minute events
	 * receive the hours count.
	 */
	final void tick() {
		long current = SystemClock.uptimeMillis();
		int eTime = (int) ((current - lastTickTime) / 1000);
		int hours = eTime / 60 / 60;
		int minutes = eTime / 60 % 60;
		int seconds = eTime % 60;
		
		// Fires when the seconds field differs from the last one sent, and also on every call
		// while it reads 0.
		if (Math.abs(seconds - lastSecond) >= 1 || seconds == 0) {
			sendSecondChange(hours);
			lastSecond = seconds;
		}
		
		if (Math.abs(minutes - lastMinute) >= 1 || (lastMinute == 59 && minutes == 0)) {
			sendMinuteChange(hours);
			lastMinute = minutes;
		}
		
		if (Math.abs(hours - lastHour) >= 1) {
			onHourChange();
			lastHour = hours;
		}
		
		// Starts a run if scripts are queued while nothing plays.
		if (!running && queue.size() != 0 && script == null)
			run();
	}
	
	/**
	 * Sent by setGhost when a package install failed.
	 */
	private void reportInstallFailure() {
        sendEvent("OnInstallFailure", new String[] { "unsupported" });
	}
    
    /**
     * Runs from finishPending after the ghost is unloaded. For each pair,
     * "<installDir>/<name>.tmp" must already exist; an existing target is deleted and the temp
     * file is renamed onto it. The first failure stops the loop with installResult false, and
     * files moved before it stay moved. A null list or dir gives false, and an empty list gives
     * true.
     */
    private void installFiles() {
        if (installFiles == null || installDir == null) {
            installResult = false;
            return;
        }

        for (Object obj : installFiles) {
            @SuppressWarnings("unchecked")
            Pair<String, String> pair = (Pair<String, String>) obj;
            File target = new File(installDir + "/" + pair.first);
            
            String tempFilePath = installDir + "/" + pair.first + ".tmp";
            File tempFile = new File(tempFilePath);
            if (!tempFile.exists()) {
                installResult = false;
                return;
            }
            
            // 如果目标文件已存在，先删除
            if (target.exists()) {
                if (!target.delete()) {
                    installResult = false;
                    return;
                }
            }
            
            // 重命名临时文件为正式文件
            if (!tempFile.exists() || !tempFile.renameTo(target)) {
                installResult = false;
                return;
            }
        }

        installResult = true;
    }

	/**
	 * Needs a ghost. Sends three events in order, each of which may queue a reply: self info with
	 * the names and shell, shell info with the surface ids joined by commas, and user info with
	 * the stored user name twice.
	 */
	private void notifySelfInfo() {
	    String sakuraName = ghost.getSakuraName();
	    String keroName = ghost.getKeroName();
	    String descriptName = ghost.getDescriptName();
	    String currentShell = ghost.getCurrentShellName();
	    String shellPath = ghost.getCurrentShellDir();
	    sendEvent("OnNotifySelfInfo", new String[] {
	        descriptName,
	        sakuraName,
	        keroName,
	        currentShell,
	        shellPath,
	        "",
	        ""
	    });
	    
        Set<String> shells = ghost.surfaceSet.getSurfaceIds();
        StringBuffer shellNamesBuffer = new StringBuffer();
        if (shells != null) {
            Iterator<String> iterator = shells.iterator();
        	while(iterator.hasNext()) {
        		String shellName = iterator.next();
        		shellNamesBuffer.append(shellName).append(",");
        	}
        	// Drops the trailing comma, so "0,10," becomes "0,10".
        	if (shellNamesBuffer.length() > 0)
        		shellNamesBuffer.deleteCharAt(shellNamesBuffer.length() - 1);
        }
        sendEvent("OnNotifyShellInfo", new String[] {
            currentShell,
            shellPath,
            shellNamesBuffer.toString()
        });
        
        sendEvent("OnNotifyUserInfo", new String[] {
            AppPreferences.getUserName(),
            AppPreferences.getUserName(),
            "",
            ""
        });
	}
    
    /**
     * Runs from finishPending after unloading. It installs the archive into <data
     * folder>/ghost/<ghost name> and stores the outcome for setGhost to report; a missing name or
     * archive gives false.
     */
    private void installPackage() {
        if (packageGhostName == null || packageArchive == null) {
            packageResult = false;
            return;
        }
        
        // 获取数据目录
        String dataDir = AppPreferences.getDataFolderPath();
        File ghostDir = new File(dataDir + File.separator + "ghost" + File.separator + packageGhostName);
        
        // 安装 .nar 包
        boolean narResult = NarUtil.installNarPackage(context, packageGhostName, ghostDir.getAbsolutePath(), packageArchive);
        if (narResult) {
            packageResult = true;
        } else {
            packageResult = false;
        }
    }
    
    /**
     * Types one character for activeChar and copies it to each other sync target. Any character
     * whose text is non-empty gets balloon state "0", so updateBalloons shows its balloon even
     * without a \b tag.
     */
    private void appendChar(char t) {
        balloonText[activeChar].append(t);
        for (int i = 0; i < 4; i++) {
            if (syncTargets[i] && i != activeChar)
                balloonText[i].append(t);
            
            if (balloonText[i].length() > 0)
                balloonStates[i] = "0";
        }
        if (scriptListener != null)
            scriptListener.onTextAppended();
    }

    /**
     * eTime holds the hours count from tick. Each character with a surface may play a random
     * motion. While a script is still mid-play the quiet variant is sent, and handleResponse
     * queues any reply.
     */
    private void sendSecondChange(int eTime) {
		for (int i = 0; i < 4; i++) {
			if (!surfaceIds[i].equalsIgnoreCase("-1"))
				playRandomMotion(characters[i]);
		}

		HttpResponse scriptArg;
		
		if (script != null && position < script.length())
			scriptArg = ghost.sendSecondChangeQuiet(eTime);
		else
			scriptArg = ghost.sendSecondChange(eTime);

		handleResponse(scriptArg);
	}

    private void playRandomMotion(ShellView view) {
		// Math.random is uniform in [0,1): a quarter of calls play a speak motion, a quarter an
		// idle motion, and half play nothing.
		double d = Math.random();
		
		if (d < 0.25)
			view.playSpeakMotion();
		else if (d < 0.5)
			view.playIdleMotion();
	}

	/**
	 * A 200 status counts as handled even when the Value header is empty, so event chains such as
	 * onMouseDown stop there. A non-empty value is queued and the listener told, the value is
	 * recorded as last sender in any case, and a run starts if none is playing. Any other status
	 * returns false and queues nothing.
	 */
	private boolean handleResponse(HttpResponse r) {
	    if (r.getStatusCode() == 200) {
	        String script = r.getHeader("Value");
	        
	        if (script != null && script.length() > 0) {
	            enqueueAll(new String[] { script });
	            
	            if (scriptListener != null)
	                scriptListener.onScriptQueued();
	        }

	        ghost.setLastSender(script);
	        
	        // this.script is the field; the local script holds the reply value.
	        if (!running && this.script == null)
	            run();

	        return true;
	    }

	    return false;
	}

    /**
     * Gives "" for a non-200 status or a missing value, so an embed tag is then replaced by
     * nothing.
     */
    private String responseValue(HttpResponse r) {
		if (r.getStatusCode() != 200)
			return "";

		String script = r.getHeader("Value");
		return script != null && script.length() > 0 ? script : "";
	}

    /**
     * Same as sendSecondChange, but for minutes; eTime again holds the hours count.
     */
    private void sendMinuteChange(int eTime) {
		HttpResponse scriptArg;
		
		if (script != null && position < script.length())
			scriptArg = ghost.sendMinuteChangeQuiet(eTime);
		else
			scriptArg = ghost.sendMinuteChange(eTime);

		handleResponse(scriptArg);
	}

    /**
     * The names are quoted, so $ or \ in a name comes out as written. "%selfname2?" matches both
     * %selfname and %selfname2.
     */
    private String expandVariables(String text) {
    	if (ghost == null || text == null)
    		return text;
    	
    	String processed = text;
    	// A script containing this literal becomes null, which playNext and run treat as the end
    	// of the queue.
    	if(processed.indexOf("（bln,AIabout,,0,0,AIabout）") != -1) {
        	processed = null;
    	} else {
    		// The replacements apply in order across the whole text, and cleanScript runs after
    		// them.
    		processed = processed
    			.replaceAll("%username", Matcher.quoteReplacement(ghost.getUserName()))
    			.replaceAll("%selfname2?", Matcher.quoteReplacement(ghost.getSakuraName()))
    			.replaceAll("%keroname", Matcher.quoteReplacement(ghost.getKeroName()));
        	processed = cleanScript(processed);
    	}
    	
    	return processed;
    }
    
    /**
     * Reads the character after \_ itself, leaving position just past it. It returns true, ending
     * the step, only for a matched \_b balloon or a parsed \_w wait.
     */
    private boolean handleUnderscoreTag(String remainingScript) {
		char t = script.charAt(position++);

		switch (t) {
		// Registers a link on the active balloon and appends group 2 straight to its text,
		// bypassing appendChar, so sync targets and the listener don't see it.
		case 'a':
			String tail = script.substring(position, script.length());
			
			Matcher m = ScriptPatterns.ANCHOR_TAG.matcher(tail);

			if (m.find()) {
				String id = m.group(2);
				String name = m.group(1);
				
				balloons[activeChar].addLink(id, name);
				balloonText[activeChar].append(id);
				position += m.group().length();
			}
			
			break;
		case 's':
			// With ids, each listed index becomes a sync target. A non-number or an index past 3
			// throws and stops the rest, while earlier ids stay set.
			String param = script.substring(position, script.length());
			m = ScriptPatterns.SYNC_TAG.matcher(param);
			
			if (m.find()) {
				position += m.group().length();
				try {
					String[] charsetIds = m.group(1).split(",");
					for (int i = 0; i < charsetIds.length; i++) {
						int num = Integer.parseInt(charsetIds[i]);
						syncTargets[num] = true;
					}
				} catch (Exception e) {}
			} else {
				// Bare \_s toggles. If any target is set, all are cleared; otherwise every
				// character with a surface becomes one, so surfaces on 0 and 1 make both of them
				// targets.
				for (int i = 0; i < 4; i++) {
					if (syncTargets[i]) {
						for (int k = 0; k < 4; k++)
							syncTargets[k] = false;
						
						break;
					}
					
					if (!surfaceIds[i].equalsIgnoreCase("-1"))
						syncTargets[i] = !syncTargets[i];
				}
			}
			break;
		case 'V':
		case 'n':
			break;
		case '_':
        	Matcher matcher = ScriptPatterns.UNDERSCORE_CHOICE_TAG.matcher(script);
            if (matcher.find()) {
                // Three characters back reaches the backslash of the "\__" just read (two by
                // runScript, one here), so the label replacing the tag is played next.
                // The symbol takes the tag's place, whose backslash is three characters back.
                position -= 3;
                script = matcher.replaceFirst("\n" + matcher.group(2).trim());

                choiceTexts.add(matcher.group(2));
                choiceIds.add(matcher.group(1));
                
                // Same link rule as handleChoiceTag.
                if(matcher.group(1).startsWith("On"))
                    balloons[activeChar].addLink(matcher.group(2).trim(), matcher.group(1));
                else
                    balloons[activeChar].addLink(matcher.group(2).trim(), "OnChoiceSelectEx,"+matcher.group(2)+","+matcher.group(1));
                
                inChoice = true;
            }
			break;
		case 'u':
			tail = script.substring(position, script.length());
			m = ScriptPatterns.BRACKET_PARAM.matcher(tail);
			
			if (m.find()) {
				int unicode;
				
				try {
					// The value is decimal or 0x-prefixed hex; -1 or an unparsable value leaves
					// the script unchanged.
					String intStr = m.group(1);
					if (intStr.startsWith("0x"))
						unicode = Integer.parseInt(intStr.replace("0x", ""), 16);
					else
						unicode = Integer.parseInt(intStr);
					
					if (unicode == -1)
						break;
				} catch (Exception e) {
					break;
				}
				
				// The Java literal is two backslashes and a u, followed by the decimal code, so
				// 0x41 gives 65. decodeUnicode splits on a backslash followed by u and turns 65
				// into "A".
				String symbol = decodeUnicode("\\\\u" + unicode);

                // Steps back to the backslash of \_u, and every literal \_u with this same
                // parameter is replaced by the symbol, which the next step types.
                position -= 3;
				script = script.replace("\\_u" + m.group(), symbol);
			}
			break;
		case 'v':
			tail = script.substring(position, script.length());
			
			m = ScriptPatterns.UNDERSCORE_V_PARAM.matcher(tail);
			if (m.find())
				position += m.group().length();
			
			break;
		case 'b':
			return handleBalloonTag();
		case 'l':
			tail = script.substring(position, script.length());
			m = ScriptPatterns.BRACKET_PARAM.matcher(tail);

			if (m.find())
				position += m.group().length();

			break;
		case 'w':
			// \_w takes its bracket value as milliseconds directly and ends the step. For example,
			// \_w[300] waits 300 ms, the same as \w6 at 50 ms per unit.
			String params = script.substring(position, script.length());
			m = ScriptPatterns.BRACKET_VALUE.matcher(params);
			
			if (m.find()) {
				position += m.group().length();
				try {
					frameDelay = Long.parseLong(m.group(1));
					return true;
				} catch (Exception e) {}
			}
			break;
		// Text between a pair of \_q tags is typed in one step.
		case 'q':
			// 選択肢モードを切り替える
			inChoice = !inChoice;
			break;
		default:
			// Any other \_ tag only skips its bracket parameters.
			tail = script.substring(position, script.length());
			m = ScriptPatterns.BRACKET_PARAM.matcher(tail);
			
			if (m.find())
				position += m.group().length();
			break;
		}

		return false;
	}

    private String decodeUnicode(String unicodeString) {
		String[] array = unicodeString.split("\\\\u");
		int[] ints = new int[array.length - 1];
        
		for (int i = 0; i < ints.length; i++)
            ints[i] = Integer.parseInt(array[i + 1], 10);
        
		return new String(ints, 0, ints.length);
	}
    
    /**
     * Handles the tag after \!. The patterns are tried in a fixed order against the remaining text
     * and the first match wins; returning true ends the step. An unmatched tag only skips its
     * bracket parameters.
     */
    private boolean handleBackslashTag(String remainingScript) {
		Matcher matcher = ScriptPatterns.OPEN_INPUTBOX_TAG.matcher(remainingScript);
		
		if (matcher.find()) {
			position += matcher.group().length();
			// The input box id is the first comma-separated field.
			notifyOpenInputBox(matcher.group(1).split(",")[0]);
		} else {
			matcher = ScriptPatterns.OPEN_COMMUNICATEBOX_TAG.matcher(remainingScript);

			if (matcher.find()) {
				position += matcher.group().length();
				notifyOpenCommunicateBox();
			} else {
				matcher = ScriptPatterns.CHANGE_GHOST_RANDOM_TAG.matcher(remainingScript);
				
				if (matcher.find()) {
					position += matcher.group().length();
					// Ends the step only when a listener takes the request.
					if (scriptListener != null) {
						scriptListener.onChangeGhostRandom();
						return true;
					}
				} else {
					matcher = ScriptPatterns.RAISE_WITHOUT_REFS_TAG.matcher(remainingScript);

					if (matcher.find()) {
						position += matcher.group().length();
						
						String[] events = matcher.group(1).split(",");
						if (events.length > 0) {
						    // The queue is cleared and the current script ends before the event,
						    // so its reply plays on its own, next in the same run.
						    queue.clear();
						    position = script.length();
						    sendEvent(events[0], null);
						    return true;
						}
					} else {
						matcher = ScriptPatterns.DRESSUP_TAG.matcher(remainingScript);

						if (matcher.find()) {
							position += matcher.group().length();

							String group = matcher.group(1);
							String baseDir2 = matcher.group(2);
							String str = matcher.group(3);
							// Applies only to character 0: group 1 names the category, group 2 the
							// part, and "1" in group 3 turns it on.
							boolean isActive = str.equals("1");

							if (characters[0] != null) {
								characters[0].setOptionByName(group, baseDir2, isActive);
								String shellName = characters[0].surfaceId;
								// Setting "-1" and then the previous id makes the surface get set
								// afresh with the new dress-up option.
								characters[0].setSurface("-1");
								characters[0].setSurface(shellName);
								sendEvent("OnDressupChanged", new String[] { "0", baseDir2, str, group });
							}
						} else {
							matcher = ScriptPatterns.CHANGE_SHELL_TAG.matcher(remainingScript);

							if (matcher.find()) {
								position += matcher.group().length();
								
								if (scriptListener != null) {
									String shellName = matcher.group(1);
									// The change starts only when a listener exists and the name
									// resolves; shellChanging then lets setGhost send
									// OnShellChanged.
									String shellId = ghost.findShellIdByName(shellName);
									
									if (shellId != null) {
										scriptListener.onChangeShell(shellId);
										shellChanging = true;
										return true;
									}
								}
							} else {
								matcher = ScriptPatterns.RAISE_TAG.matcher(remainingScript);
								
								if (matcher.find()) {
									position += matcher.group().length();
									
									// The first comma field is the event and the rest are its
									// arguments, so "OnFoo,a,b" sends OnFoo with a and b.
									String[] events = matcher.group(1).split(",");
									List<String> arguments = new ArrayList<String>(Arrays.asList(events));
									arguments.remove(0);
									sendEvent(events[0], arguments.toArray(new String[0]));
									return true;
								} else {
									matcher = ScriptPatterns.EMBED_TAG.matcher(remainingScript);
									
									if (matcher.find()) {
									    String eventData;
										
										if (ghost != null) {
											eventData = matcher.group(1);
											String[] events = eventData.split(",");
											List<String> arguments = new ArrayList<String>(Arrays.asList(events));
											arguments.remove(0);
											
											// The request is synchronous, and its reply text
											// replaces the tag in the script.
											HttpResponse response = ghost.sendRequest(events[0], arguments.toArray(new String[0]));
											
											if (response != null) {
												eventData = responseValue(response);
												eventData = Matcher.quoteReplacement(eventData);
												// The matcher ran on the remaining text, so script
												// becomes that remainder with its first match
												// replaced, and position becomes the match start.
												// Text already played is dropped from script but
												// stays in the balloons. quoteReplacement keeps any
												// $ or \ in the reply literal.
												position = matcher.start();
												script = matcher.replaceFirst(eventData);
												script = cleanScript(script);
											}
										}
										
										return true;
									} else {
										matcher = ScriptPatterns.BRACKET_PARAM.matcher(remainingScript);

										if (matcher.find())
											position += matcher.group().length();
									}
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}

    private void notifyOpenInputBox(String id) {
		if (id != null) {
			if (scriptListener != null)
				scriptListener.onOpenInputBox(id);
		}
	}

	private void setSurface(String id) {
    	surfaceIds[activeChar] = id;
    	// Every surface change reports the ids of characters 0 and 1.
    	sendEvent("OnSurfaceChange", new String[] { surfaceIds[0], surfaceIds[1] });
    }
    
    private void setBalloonState(String id) {
    	balloonStates[activeChar] = id;
    }
    
    private void setAnimationName(String id) {
    	animationNames[activeChar] = id;
    }
    
    private void sendInstallComplete(String reference) {
    	sendEvent("OnInstallComplete", new String[] { "supplement", reference });
    }
    
    /**
     * String.replace is literal, so each fixed text is rewritten wherever it appears; the second
     * rule turns a literal prefix into a \b[ balloon tag.
     */
    private String cleanScript(String text) {
    	String retval = text;
    	
    	retval = retval.replace("\\![*]", "　");
    	retval = retval.replace("（bln,", "\\b[bln,");
    	retval = retval.replace("' 式が計算不能です", "");
    	retval = retval.replace("\\p2Backup\\_w[126] Error!", "");
    	
    	return retval;
    }

    /**
     * One playback step. Between scripts it loads the next script and schedules again; within a
     * script it runs one step, updates the views and reschedules after frameDelay, which runScript
     * may have changed.
     */
    final void playNext() {
    	// Returns without rescheduling, so nothing plays until resume, sendEvent or closeBalloons
    	// clears the wait.
    	if(pageWait == true) { // 改ページ待機
    		return;
    	}
		if (script == null || position >= script.length()) {
			resetState();
			script = nextScript();
			
			// The queue is empty, so message 43 is posted, or finishPending is called directly
			// when inline.
			if (script == null) {
				if (runInline)
					finishPending();
				else if (noDelay)
                    messageHandler.sendEmptyMessage(43);
		        else
		            messageHandler.sendEmptyMessageDelayed(43, frameDelay);
				
				return;
			}

			if (runInline)
				playNext();
            else if (noDelay)
                messageHandler.sendEmptyMessage(42);
            else
                messageHandler.sendEmptyMessageDelayed(42, frameDelay);
		} else {
			// The first step of each script clears every balloon's text and links, so links from
			// the previous script are gone.
			if (position == 0) {
				for (int i = 0; i < 4; i++) {
					balloons[i].setText("");
					balloons[i].clearLinks();
				}
			}
			
			runScript();
			updateBalloons();

			if (runInline)
				playNext();
            else if (noDelay)
                messageHandler.sendEmptyMessage(42);
            else
                messageHandler.sendEmptyMessageDelayed(42, frameDelay);

			// After the last step, any collected choices go to the listener as a dialog when the
			// preference allows it.
			if (script != null && position >= script.length()) {
			    if (choiceTexts.size() > 0 && choiceIds.size() > 0 && AppPreferences.isShowSelectionDialog() && scriptListener != null) {
			        String [] names = new String[choiceTexts.size()];
			        choiceTexts.toArray(names);
			        
	                String [] events = new String[choiceIds.size()];
	                choiceIds.toArray(events);
	                
			        scriptListener.onChoices(names, events);
			    }
		    }
		}
    }
    
    /**
     * poll returns null on an empty queue, and expandVariables passes null through.
     */
    private String nextScript() {
        return expandVariables((String) queue.poll());
    }
    
    /**
     * Clears per-script state but not surfaceIds. script becomes "" rather than null, so checks
     * for an idle player fail until the result of nextScript is stored.
     */
    private void resetState() {
        inChoice = false;
        noDelay = false;
    	for (int i = 0; i < 4; i++) {
    		balloonText[i].setLength(0);
    		animationNames[i] = null;
    		balloonStates[i] = "-1";
    		syncTargets[i] = false;
    	}
    	
    	script = "";
    	position = 0;
    	activeChar = 0;
    	choiceTexts.clear();
    	choiceIds.clear();
    }
    
    private void clearBalloon() {
    	balloonText[activeChar].setLength(0);
    }
    
    /**
     * Reads characters from position until one is typed or a tag ends the step; frameDelay is left
     * as the pause that follows.
     */
    private void runScript() {
		frameDelay = 50;
		
		try {
			while (true) {
				// At the end of the script charAt throws, and the catch below ends the last step.
				// position is then past the length, so playNext sees the script as finished.
				char t = script.charAt(position++);

				if (t == '\\') {
					char t2 = script.charAt(position++);

					switch (t2) {
			        // \- asks the listener to quit, but reading goes on.
			        case '-':
			            if (scriptListener != null)
						    scriptListener.onQuitRequested();

						break;
					case '1':
						activeChar = 1;
						break;
					case 'u':
						activeChar = 1;
						break;
					case 'i':
						if (handleAnimationTag())
							return;

						break;
					// A matched surface tag ends the step, so the change shows before more text is
					// typed.
					case 's':
						if (handleSurfaceTag())
							return;

						break;
					case 'c':
						// \c with parameters only skips them; a bare \c clears the active balloon.
						String remainingScript = script.substring(position, script.length());
				        Matcher matcher = ScriptPatterns.CLEAR_PARAM.matcher(remainingScript);
						
						if (matcher.find())
							position += matcher.group().length();
						else
							clearBalloon();
						
						break;
					case 'w':
						String params = script.substring(position, script.length());
						// \w followed by digits N waits N units of 50 ms and ends the step, so \w8
						// gives 400 ms.
						Matcher matcher2 = ScriptPatterns.WAIT_DIGIT.matcher(params);
						
						if (matcher2.find()) {
							position += matcher2.group().length();
							
							try {
								frameDelay = Long.parseLong(matcher2.group()) * 50;
								return;
							} catch (Exception e) {}
						}
						break;
					case 'e':
						// \e ends the script at once and waits 1000 ms before the next one.
						position = script.length();
						frameDelay = 1000;
						return;
					case 'p':
						remainingScript = script.substring(position, script.length());
						matcher = ScriptPatterns.CHARACTER_PARAM.matcher(remainingScript);
						
						// \p with its character parameter switches activeChar to that index and
						// ends the step.
						if (matcher.find()) {
							position += matcher.group().length();
							
							try {
								activeChar = Integer.parseInt(matcher.group(1));
								return;
							} catch (Exception e) {}
						}
						break;
					// \4 to \8 are read and ignored.
					case '4':
						break;
					case '5':
						break;
					case '6':
						break;
					case '7':
						break;
					case '8':
						break;
					case '0':
						activeChar = 0;
						break;
					case 'h':
						activeChar = 0;
						break;
					case 'b':
						if (handleBalloonTag())
							return;

						break;
					case 'n':
						// \n types a newline, skips any bracket value and ends the step.
						appendChar('\n');
						
						String param = script.substring(position, script.length());
						Matcher m = ScriptPatterns.BRACKET_VALUE.matcher(param);
						
						if (m.find())
							position += m.group().length();
						
						return;
					case 'f':
						if (skipFontTag())
							return;

						break;
					case '_':
						if (handleUnderscoreTag(script.substring(position, script.length())))
							return;

						break;
					case 'v':
						break;
					case '!':
						if (handleBackslashTag(script.substring(position, script.length())))
							return;

						break;
					case 'x':
						// \x adds a fixed page prompt to character 0's balloon, scrolls every
						// balloon down and sets pageWait, so playNext stalls until the user moves
						// on.
						balloonText[0].append("\n　\n　\nタップで次のページへ\n　\n　\n");
						for (int i = 0; i < 4; i++) {						    
						    balloons[i].scrollToBottom();
						}

						pageWait = true;
						return;
					case 'q':
						if (handleChoiceTag())
							return;

						break;
					default:
						remainingScript = script.substring(position, script.length());
						matcher = ScriptPatterns.BRACKET_PARAM.matcher(remainingScript);
						
						if (matcher.find())
							position += matcher.group().length();
						
						break;
					}
				} else {
					// Outside choice mode, each typed character is its own step, paced by
					// frameDelay.
					appendChar(t);
					if (!inChoice)
						return;
				}
			}
		} catch (Exception e) {
			;
		}
	}
    
    private void notifyOpenCommunicateBox() {
		if (scriptListener != null)
			scriptListener.onOpenCommunicateBox();
	}

	private boolean handleSurfaceTag() {
    	// The id comes from group 2 when that group matched, otherwise from group 1.
    	String param = script.substring(position, script.length());
		Matcher m = ScriptPatterns.SURFACE_TAG.matcher(param);
		
		if (m.find()) {
			setSurface(m.group(2) != null ? m.group(2) : m.group(1));
			position += m.group().length();
			
			return true;
		}
		
		return false;
	}

	/**
	 * Shared by \b and \_b. A balloon id sets the active balloon state and ends the step;
	 * otherwise only the parameters are skipped.
	 */
	private boolean handleBalloonTag() {
		String param = script.substring(position, script.length());
		Matcher m = ScriptPatterns.BALLOON_TAG.matcher(param);
		
		if (m.find()) {
			setBalloonState(m.group(2) != null ? m.group(2) : m.group(1));
			position += m.group().length();
			return true;
		}
		
		m = ScriptPatterns.BALLOON_PARAM.matcher(param);
		
		if (m.find())
			position += m.group().length();
		
		return false;
	}

	/**
	 * While running at a page break, it clears the wait and posts message 42 to go on. Otherwise
	 * it calls run, which returns at once if a run is already active.
	 */
	public void resume() {
	    if (running == true && pageWait == true) { // 改ページ待機解除
	        pageWait = false;
	        messageHandler.sendEmptyMessage(42);
	    } else {
	        if (pageWait == true) {
	            pageWait = false;
	        }
	        
	        run();
	    }
	}

    /**
     * The outgoing ghost's names are read before it is replaced, because every event below reports
     * them. Events are sent only if a ghost was already set. Only one is sent, in this priority:
     * update result, package result, vanish (so the vanished ghost's folder goes even when the next
     * ghost boots for the first time), first boot, shell change, ghost change.
     */
    public void setGhost(Ghost p) {
    	// The new ghost starts with no surfaces until its scripts set them.
    	for (int i = 0; i < 4; i++)
    		surfaceIds[i] = "-1";
    	
    	String ghostNameVal = null;
    	String sakuraNameVal2 = null;
    	String path = null;
    	String userName_ = null;
    	String ghostDirNarPath = null;
    	String shellName = null;

    	if (ghost != null) {
    		ghostNameVal = ghost.getGhostName();
    		sakuraNameVal2 = ghost.getSakuraName();
    		path = ghost.getLastSender();
    		userName_ = ghost.getDescriptName();
    		ghostDirNarPath = ghost.getGhostDir();
    		ghost.getCurrentShellId();
    		shellName = ghost.getCurrentShellName();
    	}

    	ghost = p;
    	
    	if (sakuraNameVal2 != null) {
    		// Runs on the new ghost, since ghost was just replaced.
    		notifySelfInfo();
    		
    		if (installResult != null) {
    			if (installResult)
    				sendEvent("OnUpdateComplete", new String[] { "changed", installName, null, "ghost", "manual" });
    			else
    				sendEvent("OnUpdateFailure", new String[] { "fileio", installName, null, "ghost", "manual" });
    			
    			// The install fields are cleared so the result is reported only once.
    			installFiles = null;
    			installName = null;
    			installDir = null;
    			installResult = null;
    		} else if (packageResult != null) {
                if (packageResult) {
                    sendInstallComplete(packageName);
                } else {
                    reportInstallFailure();
                }
                packageName = null;
                packageGhostName = null;
                packageArchive = null;
                packageResult = null;
            }
    		else if (vanished) {
    			vanished = false;
    			sendEvent("OnVanished", new String[] { sakuraNameVal2, path, userName_, ghostDirNarPath, "", "", "", shellName });
    			
    			if (scriptListener != null)
                    scriptListener.onVanished(ghostNameVal, userName_);
    		} else if (ghost.getCreateCount() <= 1 && !ghost.hasGhostProfile())
    			sendEvent("OnFirstBoot", new String[] { "0" });
    		else if (shellChanging) {
    			shellChanging = false;
    			sendEvent("OnShellChanged", new String[] { ghost.getCurrentShellName(), ghost.getDescriptName() });
    		} else
    			sendEvent("OnGhostChanged", new String[] { sakuraNameVal2, path, userName_, ghostDirNarPath, "", "", "", shellName });
    	}
    }

    public void setMascotView(MascotView view) {
    	mascotView = view;
    }
    
    public void setStateListener(LifecycleCallback listener) {
    	stateListener = listener;
    }

    public void setScriptListener(ShellListener listener) {
    	scriptListener = listener;
    }
    
    public void beginGhostInstall(String ghost) {
    	sendEvent("OnInstallBegin", new String[] { "ghost", ghost, ghost });
    }

    public void beginShellInstall(String path, String path2) {
    	sendEvent("OnInstallBegin", new String[] { "shell", path, path2 });
    }

    /**
     * "random" skips the OnGhostChanging event. As in beginShellChange, a run is forced so
     * finishPending unloads the ghost even without a reply.
     */
    public void beginGhostChange(String id, String sakuraName, String additional) {
    	changing = true;
    	
    	if (!sakuraName.equalsIgnoreCase("random"))
    		sendEvent("OnGhostChanging", new String[] { id, sakuraName, null, additional });
    	
    	if (queue.size() == 0 && script == null)
			run();
    }
    
    /**
     * Adds without starting playback; the elements must be Strings for nextScript.
     */
    public synchronized void enqueue(Collection queue) {
    	this.queue.addAll(queue);
    }

    /**
     * Stores what the install step in finishPending needs. The files are moved only after
     * onUpdateRequested sets installRequested and the queue drains.
     */
    public void setInstallTask(List installFiles, String sakuraName, String cacheDir) {
    	this.installFiles = installFiles;
        installName = sakuraName;
        installDir = cacheDir;
        
        if (scriptListener != null)
            scriptListener.onUpdateReady();
	}
    
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }
    
    /**
     * Both arrays need at least four entries, and every view gets the shared UI and touch
     * callbacks.
     */
    public void setViews(ShellView[] characters, BalloonView[] balloons) {
    	this.characters = characters;
    	this.balloons = balloons;
    	
        for (int i = 0; i < 4; i++)
            characters[i].setUiEventCallback(uiCallback);
            
        for (int i = 0; i < 4; i++)
            balloons[i].setBalloonTouchEventCallback(touchCallback);
	}
    
    /**
     * Adds without starting playback; handleResponse calls run itself.
     */
    public synchronized void enqueueAll(String[] scripts) {
        for (String str : scripts) {
            queue.add(str);
        }
    }
    
    public boolean onMouseWheel(int scope, int x, int y, int delta, String collision) {
    	return sendEvent("OnMouseWheel", new String[] { "" + x, "" + y, "" + delta, "" + scope, collision, "0", "mouse" });
    }
   
    /**
     * Events are tried in turn until one is handled, and the "Ex" variants are tried only when
     * button is 2.
     */
    public boolean onMouseDown(int scope, int x, int y, String collision, int button) {
		// A button press falls through down, up and click events until the ghost answers one with
		// status 200. For example, with button 0 and only OnMouseClick answered, three requests go
		// out.
		boolean handled = sendEvent("OnMouseDown", new String[] { "" + x, "" + y, "0", "" + scope, collision, "" + button, "mouse" });

		if (!handled && button == 2)
			handled = sendEvent("OnMouseDownEx", new String[] { "" + x, "" + y, "0", "" + scope, collision, "middle", "mouse" });

		if (!handled)
			handled = sendEvent("OnMouseUp", new String[] { "" + x, "" + y, "0", "" + scope, collision, "" + button, "mouse" });

		if (!handled && button == 2)
			handled = sendEvent("OnMouseUpEx", new String[] { "" + x, "" + y, "0", "" + scope, collision, "middle", "mouse" });

		if (!handled)
			handled = sendEvent("OnMouseClick", new String[] { "" + x, "" + y, "0", "" + scope, collision, "" + button, "mouse" });

		if (!handled && button == 2)
			handled = sendEvent("OnMouseClickEx", new String[] { "" + x, "" + y, "0", "" + scope, collision, "middle", "mouse" });
		
		return handled;
    }

    /**
     * Does nothing and returns false without a ghost. A pending page break is released and one
     * step played first. The request is synchronous, and the result is true only for a 200 reply,
     * as decided by handleResponse.
     */
    public boolean sendEvent(String str, String[] params) {
        boolean retval = false;
        
        if (ghost != null) {
        	if (pageWait == true) { // 改ページ待機解除
	            pageWait = false;
	            playNext();
	        }
        	
            HttpResponse r = ghost.sendRequest(str, params);
          
            if (r != null)
                retval = handleResponse(r);
         }
         
         return retval;
    }

	/**
	 * Restarts the time base for tick and posts the first timer message 44 after one second. A
	 * restored window sends user info and OnWindowStateRestore; otherwise boot events go out only
	 * if the ghost has no last sender yet. Needs a ghost.
	 */
	void onWindowShown() {
		lastTickTime = SystemClock.uptimeMillis();
		timerHandler.sendEmptyMessageDelayed(44, 1000);
        
    	if (restoring) {
    		sendEvent("OnNotifyUserInfo", new String[] { AppPreferences.getUserName(), "", "", "" });
    		HttpResponse restoreResponse = ghost.sendRequest("OnWindowStateRestore", null);
    		if (restoreResponse != null)
    			handleResponse(restoreResponse);
    	} else if (ghost.getLastSender() == null)
			notifyBoot();

    	// The restoring flag applies to one showing only.
    	restoring = false;
	}

	public void beginSupplementInstall(String reference) {
		sendEvent("OnInstallBegin", new String[] { "supplement", reference });
	}
	
	public void completeShellInstall(String reference, String ghost) {
		sendEvent("OnInstallComplete", new String[] { "shell", reference, ghost });
	}

	public boolean onMouseMove(int scope, int x, int y, int delta, String collision) {
        return sendEvent("OnMouseMove", new String[] { "" + x, "" + y, "" + delta, "" + scope, collision, "0", "mouse" });
    }

	public boolean onMouseDoubleClick(int scope, int x, int y, String collision, int button) {
        boolean retval = sendEvent("OnMouseDoubleClick", new String[] { "" + x, "" + y, "0", "" + scope, collision, "" + button, "mouse" });

        // The Ex variant is tried for any button when the first event is not handled.
        if (retval == false)
            retval = sendEvent("OnMouseDoubleClickEx", new String[] { "" + x, "" + y, "0", "" + scope, collision, "middle", "mouse" });
        
        return retval;
    }

	void cancelTimer() {
        timerHandler.removeMessages(44);
    }

	public void completeGhostInstall(String ghost) {
		sendEvent("OnInstallComplete", new String[] { "ghost", ghost, ghost });
    }
    
    /**
     * A key starting with "On" is sent as the event, with the value as its only argument; any
     * other key goes out as OnUserInput with key and value.
     */
    public void onUserInput(String key, String v) {
    	if(key.startsWith("On"))
    		sendEvent(key, new String[] { v });
    	else
    		sendEvent("OnUserInput", new String[] { key, v });
    }

	/**
	 * Drops queued and current scripts and calls finishPending, so any flagged action runs now.
	 */
	public synchronized void reset() {
        queue.clear();
        script = null;
        finishPending();
    }

    /**
     * If OnShellChanging got a reply, handleResponse has already started a run and the check below
     * skips. Otherwise run finds the queue empty and goes straight to finishPending.
     */
    public void beginShellChange(String id) {
    	changing = true;
    	shellChanging = true;
    	sendEvent("OnShellChanging", new String[] { id });
    	
    	if (queue.size() == 0 && script == null)
			run();
    }

	/**
	 * Needs a ghost, because the package goes under the current ghost's name. The install itself
	 * waits for requestShellInstall and finishPending.
	 */
	public void setPackageInfo(String name, String archive) {
        packageName = name;
        packageGhostName = ghost.getGhostName();
        packageArchive = archive;
        
        if (scriptListener != null)
            scriptListener.onPackageReady();
    }
    
    public String getVariable(String key) {
    	return ghost != null ? ghost.queryValue(key) : null;
    }
    
    /**
     * Clears running. Then, only if a state listener is set, it calls onStart and carries out at
     * most one pending action, in the order change, vanish, update install, package install,
     * close. Each action clears its flag and unloads the ghost. The first four cancel the timer
     * and end with onRefresh, and close ends with onStop. Without a listener the flags stay set.
     */
    public synchronized void finishPending() {
    	synchronized (running) {
			running = false;
		}

    	if (stateListener != null) {
            stateListener.onStart();
            
            if (changing) {
            	cancelTimer();
                changing = false;
                
                if (ghost != null)
                    ghost.unload();

                if (stateListener != null)
                    stateListener.onRefresh();
            } else if (vanishing) {
            	cancelTimer();
                vanishing = false;
                
                if (ghost != null)
                    ghost.unload();
                
                if (stateListener != null)
                    stateListener.onRefresh();
            } else if (installRequested) {
            	cancelTimer();
                installRequested = false;
                
                if (ghost != null)
                    ghost.unload();
                
                // Files are moved after the ghost is unloaded, and setGhost reports installResult
                // when the next ghost is set.
                installFiles();
                
                if (stateListener != null)
                    stateListener.onRefresh();
            } else if (packageRequested) {
                cancelTimer();
                packageRequested = false;
                
                if (ghost != null)
                    ghost.unload();
                
                installPackage();
                
                if (stateListener != null)
                    stateListener.onRefresh();
            } else if (closing) {
            	closing = false;
                
                if (ghost != null)
                    ghost.unload();
                // The closed ghost is dropped so the next start boots it instead of changing to it.
                clearGhost();
                
                if (stateListener != null)
                    stateListener.onStop();
            }
    	}
    }

	/**
	 * For each character it sets the surface and shows the balloon when there is text or a state
	 * other than "-1", hiding it otherwise. It also plays any pending animation once. Empty
	 * trimmed text leaves the balloon as it was.
	 */
	public void updateBalloons() {
		boolean[] hasAnimation = new boolean[4];

		for (int i = 0; i < 4; i++) {
			characters[i].setSurface(surfaceIds[i]);
			hasAnimation[i] = animationNames[i] != null;
			
			if (!balloonStates[i].equalsIgnoreCase("-1") || balloonText[i].length() != 0) {
				String text = balloonText[i].toString().trim();
				
				if (text.length() != 0) {
					balloons[i].setVisibility(View.VISIBLE);
					balloons[i].setText(text);
				}
				
				// Without a named animation a call motion plays, but only on every tenth update.
				if ((!hasAnimation[i]) && idleTick == 0)
					characters[i].playCallMotion();
			} else
				balloons[i].setVisibility(View.INVISIBLE);
			
			if (hasAnimation[i]) {
				characters[i].playAnimationByName(animationNames[i]);
				characters[i].restartAnimation();
				animationNames[i] = null;
			}
		}

		if (mascotView != null) {
			String scaleModeValue = AppPreferences.getShellSize();
            
            // Scale mode "3" uses the stored magnification percent, reading 0 as 100, so 150 gives
            // a scale of 1.5.
            if (scaleModeValue.equals("3")) {
            	long magnification = PrefUtil.getLong2(context, "shell_magnification");
            	if (magnification == 0)
            		magnification = 100;  // デフォルト値
            	
				float scaleValue = magnification / 100.0f;
				mascotView.layoutAll(scaleValue, 1.0f);
            } else {
            	mascotView.layoutWithMode(scaleModeValue);
            }
		}

		idleTick++;
		
		if (idleTick == 10)
			idleTick = 0;
	}

	public void onCommunicate(String sender) {
        this.sendEvent("OnCommunicate", new String[] { "user", sender });
    }

	/**
	 * At a page break it wipes all text and plays on. The close event is sent only when, after the
	 * update, no character has text or a balloon state.
	 */
	public void closeBalloons() {
		if (pageWait) {
			pageWait = false;
			
			for (int i = 0; i < 4; i++) {
				balloonText[i].setLength(0);
				balloons[i].setText("");
			}
			
			playNext();
		}
		
		updateBalloons();
		
		for (int i = 0; i < 4; i++) {
			if (!balloonStates[i].equalsIgnoreCase("-1") || balloonText[i].length() != 0)
				return;
		}
		
		sendEvent("OnBalloonClose", new String[] { "" });
		
		if (scriptListener != null)
			scriptListener.onBalloonClosed();
	}

	/**
	 * Calls reset first, which drops the rest of the queue and runs any pending action. An id
	 * starting with "On" is split into event and arguments, which covers the wrapped links made by
	 * the choice tags.
	 */
	public void onChoiceSelect(String id) {
	    reset();
	    
	    String[] retVal = id.split(",");
	    List<String> arguments = new ArrayList<String>(Arrays.asList(retVal));
	    
		if((retVal.length > 0) && retVal[0].startsWith("On")) {
		    // 兼容 OnHoge 形式的菜单。
            arguments.remove(0);
            sendEvent(retVal[0], arguments.toArray(new String[0]));
        } else if(retVal.length >= 2 ) {
		    // For example, id "a,b" sends OnChoiceSelectEx(b, a, b). If that is unhandled, the
		    // list becomes b,a,b,b and then a,b,b for OnChoiceSelect.
		    arguments.add(0,retVal[1]);

            // もしOnChoiceSelectExが処理されたなら、OnChoiceSelectは飛びません。
            if(sendEvent("OnChoiceSelectEx", arguments.toArray(new String[0])) == false) {
                // もしOnChoiceSelectExが処理されないなら、OnChoiceSelectが飛びます。
				arguments.add(2, arguments.get(0));
				arguments.remove(0);
				sendEvent("OnChoiceSelect", arguments.toArray(new String[0]));
            }
		} else {
		    // ラベルに\1区切りで続く値があれば先頭に追加する
		    if( retVal[0].split("\1").length >= 2 ) {
		        // The split is on the U+0001 character. "x", U+0001, "y" sends OnChoiceSelectEx
		        // with y and the whole label, and if unhandled, OnChoiceSelect with the label and
		        // y. A plain "x" skips the Ex event and sends OnChoiceSelect(x).
		        arguments.add(0, retVal[0].split("\1")[1]);
        	}
		    
            // もしOnChoiceSelectExが処理されたなら、OnChoiceSelectは飛びません。
            boolean isOnChoiceSelectEx = false;
            if( arguments.size() >= 2 ) {
                isOnChoiceSelectEx = sendEvent("OnChoiceSelectEx", arguments.toArray(new String[0]));
        	}
			
			if( isOnChoiceSelectEx == false )
            {
			    // もしOnChoiceSelectExが処理されないなら、OnChoiceSelectが飛びます。
			    if( arguments.size() >= 2 ) {
					arguments.add(2, arguments.get(0));
					arguments.remove(0);
			    }
				sendEvent("OnChoiceSelect", arguments.toArray(new String[0]));
				
            }
		}
	}

	public void onClose() {
	    sendEvent("OnClose", null);
		closing = true;
		// Without a reply nothing is queued and nothing would reach finishPending.
		if (queue.size() == 0 && script == null)
			run();
	}
	
	public void requestClose() {
		closing = true;
	}

	/**
	 * vanishing makes finishPending unload the ghost, and vanished makes the next setGhost send
	 * OnVanished.
	 */
	public void onVanishSelected() {
		vanishing = true;
		vanished = true;
		sendEvent("OnVanishSelected", null);
		
		if (queue.size() == 0 && script == null)
			run();
	}

	public void markChanging() {
		changing = true;
	}

	/**
	 * Sends self info, then OnFirstBoot for a ghost created at most once without a profile, and
	 * otherwise OnBoot with the shell name.
	 */
	public void notifyBoot() {
		if (ghost != null) {
		    String path2_ = ghost.getCurrentShellName();
		    long v = ghost.getCreateCount();
			notifySelfInfo();

			if (v <= 1 && !ghost.hasGhostProfile())
				sendEvent("OnFirstBoot", new String[] { "0" });
			else
				sendEvent("OnBoot", new String[] { path2_ });
		}
	}

	/**
	 * Forces a run when idle, so finishPending performs the install even if the ghost sends no
	 * reply.
	 */
	public void onUpdateRequested() {
		installRequested = true;
		
		if (queue.size() == 0 && script == null)
			run();
	}

	public void clearGhost() {
		ghost = null;
	}

	/**
	 * Clears the action flags only; vanished, shellChanging and the install results stay as they
	 * are.
	 */
	public void clearPending() {
		closing = false;
		changing = false;
		vanishing = false;
		installRequested = false;
		packageRequested = false;
	}

	/**
	 * Unlike resetState, this also clears the surfaces.
	 */
	public void resetSurfaces() {
		for (int i = 0; i < 4; i++) {
			surfaceIds[i] = "-1";
			animationNames[i] = null;
			balloonStates[i] = "-1";
		}
	}

	public boolean hasVisibleBalloon() {
		for (int i = 0; i < 4; i++) {
			if (balloons[i].getVisibility() == View.VISIBLE)
				return true;
		}

		return false;
	}

	public void requestShellInstall() {
        packageRequested = true;
        
        if (queue.size() == 0 && script == null)
            run();
    }

	/**
	 * Returns at once while running is true. With nothing queued it goes straight to
	 * finishPending, which is how the action methods reach their pending step.
	 */
	@Override
	public synchronized void run() {
		synchronized (running) {
			if (running)
				return;

			running = true;
		}

		resetState();
		script = nextScript();

		if (script == null)
			finishPending();
        else if (runInline)
            playNext();
        else
			messageHandler.sendEmptyMessage(42);
	}
}
