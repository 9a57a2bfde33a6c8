/*
 * Builds one shell surface image from its definition lines and the image files on disk. The
 * constructors resolve the base image path and pass each line through parseLines, which files it
 * into animations (frames per animation id), bindings (patch groups per id, kept sorted),
 * composite and hit regions, or overlay images. buildDrawable and buildPixels then decode the base
 * or first overlay image and take transparency from a .pna mask or the top-left pixel colour. They
 * draw the last frame of most animations and every enabled patch group in ascending id, and cache
 * the result in pixels. Part surfaces named by patches are built recursively as nested Surface
 * instances that share the element and random-choice maps and the parent's binding states.
 */
package com.welrora.ukagakaforandroid;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Holds the parse results and the cached composite. Most of its maps do not exist until the first
 * line that needs them, so readers null-check them or call an ensure method first.
 */
public class Surface {
	/**
	 * Stays -1 until a constructor sets it. applyPatch compares it with a patch's pattern number
	 * so that a surface never composites itself.
	 */
	int surfaceId = -1;
	/**
	 * overlayかbaseか
	 */
	int mode;
	/**
	 * Starts as basePath + "surface<id>.png" (or the alternate file), and loadDescription may
	 * replace it with the first zero-padded variant that exists on disk.
	 */
	String imagePath = null;

	/**
	 * Size of the base image as read by loadImageSize, or of the first overlay for overlay-built
	 * surfaces. It is -1 when the bounds read fails, and createBlankPixels or a base-mode patch
	 * can overwrite it.
	 */
	int imageWidth = 0;
	int imageHeight = 0;
	
	/**
	 * 合成後の画像幅
	 */
	int canvasWidth = 0;
	
	/**
	 * 合成後の画像高さ
	 */
	int canvasHeight = 0;
	
	/**
	 * Callout entries in definition order. Index 0 supplies the base pixels and size, and the rest
	 * are blended over it by applyOverlay in list order.
	 */
	List overlays = null;
	
    /**アニメーションの一覧*/
	Map	animations = null;	// Key is animation ID

	/**頻度ごとのアニメーションIDをすぐに呼び出せるように保存*/
	Map animationIds = null;
	/**
	 * TreeMap from binding id to ElementGroup. applyPatchesBelow, applyPatchesAbove and
	 * applyAllPatches rely on its ascending key order to layer groups, with higher ids drawn
	 * later.
	 */
	Map bindings = null;
	/**
	 * The last BitmapDrawable built. For an overlay surface with no overlays, buildDrawable
	 * returns it as it is.
	 */
	BitmapDrawable drawable = null;
	/**
	 * Joined to file names by plain concatenation, so it must end with a path separator.
	 */
	String basePath = null;
	
	/**4桁ゼロ埋めのサーフェス画像パス*/
	String defaultImagePath = null;
	Map extras = null;
	/**
	 * Keyed "<surface>_<region>", where surface is -1 for lines without a target surface. The
	 * values are Region objects created or updated by addCompositeEntry.
	 */
	Map compositePatches = null;
	/**
	 * Same key form as compositePatches. It holds polygon Hitbox objects built from bind lines
	 * whose shape is not rect or ellipse.
	 */
	Map bindPatches = null;
	
	/**
	 * 合成後の画像がすべて透明かどうか
	 */
	boolean blank = false;

	/**
	 * Set by parseFrequency when any interval line reads always. Nothing in this class clears it.
	 */
	boolean alwaysFlag = false;
	/**
	 * Set by parseFrequency only for the exact word runonce. runonce+talk does not set it.
	 */
	boolean runOnceFlag = false;
	/**
	 * Map from surface-id text to that surface's definition lines. applyPatch uses it both to test
	 * whether a pattern names a part surface and to fetch the lines for the nested Surface.
	 */
	Map elementMap;
	/**
	 * Map from pattern text to a String array of surface ids. applyPatch draws one entry at random
	 * each time the patch is applied.
	 */
	Map randomChoices;
	/**
	 * Composite ARGB pixels, row-major with canvasWidth pixels per row. buildDrawable reuses them
	 * once they are set, while buildPixels recomputes and replaces them.
	 */
	int pixels[];
	
	/**
	 * Set once at least one animation frame has been composited into the surface pixels.
	 */
	boolean dirty = false;
	
	Rect bounds = null;
	
	/**
	 * Leaves mode at -1, which makes buildDrawable, buildPixels and getRawPixels return null.
	 */
	public Surface(){
		mode = -1;
	}
	
	/**
	 * Same as the main constructor with no alternate image file.
	 */
	public Surface(String path, int sfcId, List lines, Map elements, Map randomizer){
		this(path, null, sfcId, lines, elements, randomizer);
	}

	/**
	 * Builds the surface normally, then copies the enabled flag from bindingMap onto groups with
	 * the same id. Ids that are absent from this surface's own bindings are ignored, and
	 * bindingMap values must be ElementGroup. applyPatch passes the parent's bindings here so a
	 * nested part surface shows the same patch states.
	 */
	public Surface(String path, int sfcId, List lines, Map elements, Map randomizer, Map bindingMap){
		this(path, null, sfcId, lines, elements, randomizer);

		
		// bindingの上書き
		if(this.bindings != null && bindingMap != null){
			/**上書き用のbinding群*/
			Map copyBindMap = bindingMap;
			Iterator set = copyBindMap.entrySet().iterator();
			while(set.hasNext()){
				Entry entry = (Entry)set.next();
				if(bindings.containsKey(entry.getKey()) == false){
					continue;
				}
				ElementGroup elementGroup = (ElementGroup)bindings.get(entry.getKey());
				if(elementGroup != null){
					elementGroup.setEnabled(((ElementGroup)entry.getValue()).enabled);
				}
			}
		}
	}
	
	/**
	 * @param alternateImageFile srfファイルに定義されたサーフェスのパス
	 */
	public Surface(String path, String alternateImageFile, int sfcId, List lines, Map elements, Map randomizer){
		// mode 0 means a plain base-image surface. It stays 0 until parseLines meets an overlay
		// line and switches it to 1.
		mode = 0;
		surfaceId = sfcId;
		basePath = path;
		if(alternateImageFile == null){
			imagePath = basePath + "surface" + surfaceId + ".png";
		}
		else{
			imagePath = basePath+alternateImageFile;
		}
		// Four-digit padded fallback name: surfaceId 5 gives surface0005.png, while ids of five or
		// more digits come out unpadded.
		defaultImagePath = String.format("%s%04d%s", basePath + "surface", surfaceId, ".png");
		elementMap = elements;
		randomChoices = randomizer;
		// Parsing runs last because the line handlers read basePath, surfaceId, elementMap and
		// randomChoices set above.
		loadDescription(lines);
	}
	
	/**
	 * Adds a frame to the animation with this id and creates the animation on first use. A
	 * non-numeric id drops the frame. patternId is the frame count before setFrame, so the first
	 * frame added to an animation gets 0 and the second gets 1.
	 */
	private void addElement(String idText, int position, AnimationFrame frame){
		ensureAnimations();
		int id;
		
		// アニメID
		try{
			id = Integer.parseInt(idText);
		}
		catch(Exception ex){
			return;
		}
		Animation2 animation;
		if(animations.containsKey(id) == true){
			animation = (Animation2)animations.get(id);
		}
		else{
			animation = new Animation2(this);
			animation.id = id;
			animations.put(id, animation);
		}
		frame.patternId = animation.getFrameCount();
		animation.setFrame(position, frame);
	}
	
	/**
	 * Appends a patch entry to the binding group with this id and creates the group if needed. The
	 * bindings map itself is created even when the id then fails to parse and nothing is added.
	 */
	private void addOperation(String idText, PatternEntry operation){
		if(bindings == null){
			bindings = new TreeMap();
		}
		
		int id;
		
		// アニメID
		try{
			id = Integer.parseInt(idText);
		}
		catch(Exception ex){
			return;
		}
		ElementGroup elementGroup;
		if(bindings.containsKey(id) == true){
			elementGroup = (ElementGroup)bindings.get(id);
		}
		else{
			elementGroup = new ElementGroup(this);
			bindings.put(id, elementGroup);
		}
		elementGroup.addEntry(operation);
	}
	
	/**
	 * Handles a background line. When an animation with the id has frames, every one of those
	 * frames becomes MODE_INTERPOLATE, and only when it has none are the entries of the binding
	 * group with that id switched instead. Other kinds and non-numeric ids are ignored.
	 */
	private void markBackground(String idText, String kind){
		if("background".equals(kind) == true){
			int id;
			try{
				id = Integer.parseInt(idText);
			}
			catch(NumberFormatException ex){
				return;
			}
			// animations can still be null at this point, because only frame, sequence and
			// interval lines create it.
			Animation2 animation = animations == null ? null : (Animation2)animations.get(id);
			if(animation != null && animation.frames != null){
				Iterator frames = animation.frames.iterator();
				while(frames.hasNext()){
					AnimationFrame frame = (AnimationFrame)frames.next();
					// Background frames and entries therefore fill only pixels that are not yet
					// opaque. They do not cover what is already drawn.
					frame.type = MODE_INTERPOLATE;	// 背景として特殊化
				}
			}
			else{
				ElementGroup eg = bindings == null ? null : (ElementGroup)bindings.get(id);
				if(eg != null && eg.entries != null){
					Iterator operations = eg.entries.iterator();
					while(operations.hasNext()){
						PatternEntry op = (PatternEntry)operations.next();
						op.mode = MODE_INTERPOLATE;	// 背景として特殊化
					}
				}
			}
		}
	}
	
	/**
	 * Replaces whatever animation is stored under the id with a RandomAnimationSet over the given
	 * ids and carries over only the earlier animation's interval. Frames added earlier under that
	 * id are no longer reachable through animations. A null list or a non-numeric id changes
	 * nothing.
	 */
	private void addSequence(String id, String[] nexts){
		if(nexts != null){
			ensureAnimations();
			
			int animationId;
			// 一気読みの先頭IDのセット
			try{
				animationId = Integer.parseInt(id);
			}
			catch(Exception ex){
				return;
			}
			RandomAnimationSet animation = new RandomAnimationSet(this, animationId, nexts);
			if(animations.containsKey(animationId) == true){
				Animation2 prev = (Animation2)animations.get(animationId);
				animation.interval = prev.interval;
			}
			animations.put(animationId, animation);
		}
	}
	
	/**
	 * Wraps an insert line as a PatternEntry whose text names the binding group to splice in.
	 * applyPatch resolves that text to a group id when compositing.
	 */
	private void addInsertOperation(String idText, String operationMode, String patternText){
		// アニメーションモードに読み替える
		int intMode = this.parseMode(operationMode);
		
		// パターンIDの読み替え
		if(intMode == MODE_INSERT){
			PatternEntry operation = new PatternEntry(this);
			operation.text = patternText;
			operation.mode = intMode;
			
			// operationを追加
			addOperation(idText, operation);
		}
	}
	
	/**
	 * サーフェス定義の各行をパースして個々の要素を登録する
	 * @param lines
	 */
	private void parseLines(List lines){
		// Each line is tried against the patterns below in a fixed order, only the first match is
		// handled, and then the loop moves to the next line. A line that matches none is ignored.
		// Changing the order changes which handler wins when one line fits several patterns.
		Iterator eachLines = lines.iterator();
		
		/** 1行分の文字列*/
		String line = null;
		while(eachLines.hasNext() == true){
			line = (String)eachLines.next();

			String handlingLine = line;
			
			
			 // composite
			Matcher compositeMatcher = RegexPatterns.compositePattern.matcher(handlingLine);
			if(compositeMatcher.find() == true){
				String region = compositeMatcher.group(1);
				String left = compositeMatcher.group(2);
				String top = compositeMatcher.group(3);
				String right = compositeMatcher.group(4);
				String bottom = compositeMatcher.group(5);
				String name = compositeMatcher.group(6);
				
				// Composite lines without a target surface are filed under surface -1, which is
				// also the prefix setPatchEnabled(-1) matches.
				addCompositeEntry("-1", region, left, top, right, bottom, name);
				
				continue;
			}
			// 対象サーフェス指定付きのcomposite
			Matcher targetedCompositeMatcher = RegexPatterns.targetedCompositePattern.matcher(handlingLine);
			if(targetedCompositeMatcher.find() == true){
				String targetPattern = targetedCompositeMatcher.group(1);
				String partId = targetedCompositeMatcher.group(2);
				String left = targetedCompositeMatcher.group(3);
				String top = targetedCompositeMatcher.group(4);
				String right = targetedCompositeMatcher.group(5);
				String bottom = targetedCompositeMatcher.group(6);
				String name = targetedCompositeMatcher.group(7);
				
				addCompositeEntry(targetPattern, partId, left, top, right, bottom, name);
				
				continue;
			}
			
			// bind
			Matcher bindMatcher = RegexPatterns.bindPattern.matcher(handlingLine);
			if(bindMatcher.find() == true){				
				// rect and ellipse bind lines are stored in compositePatches exactly like
				// composite lines. Any other shape becomes a polygon Hitbox in bindPatches.
				if(bindMatcher.group(3).equalsIgnoreCase("rect") == true || bindMatcher.group(3).equalsIgnoreCase("ellipse") == true){
					// Each space becomes a comma before splitting, so "10 20 30 40" yields four
					// items. Only exactly four items are accepted, and any other count drops the
					// line.
					String[] coords = bindMatcher.group(4).replace(" ", ",").split(",");
					if(coords.length == 4){
						addCompositeEntry("-1", bindMatcher.group(1), coords[0], coords[1], coords[2], coords[3], bindMatcher.group(2));
					}
				}
				else{
					// Every item must parse as an integer in addPatchGroup, otherwise the whole
					// line is dropped.
					String[] points = bindMatcher.group(4).replace(" ", ",").split(",");
					addPatchGroup("-1",  bindMatcher.group(1),  bindMatcher.group(2), points);
				}
				continue;
			}
			Matcher targetedBindMatcher = RegexPatterns.targetedBindPattern.matcher(handlingLine);
			if(targetedBindMatcher.find() == true){
				if(targetedBindMatcher.group(4).equalsIgnoreCase("rect") == true || targetedBindMatcher.group(4).equalsIgnoreCase("ellipse") == true){
					String[] coords = targetedBindMatcher.group(5).replace(" ", ",").split(",");
					if(coords.length == 4){
						addCompositeEntry(targetedBindMatcher.group(1), targetedBindMatcher.group(2), coords[0], coords[1], coords[2], coords[3], targetedBindMatcher.group(3));
					}
				}
				else{
					String[] points = targetedBindMatcher.group(5).replace(" ", ",").split(",");
					addPatchGroup(targetedBindMatcher.group(1), targetedBindMatcher.group(2), targetedBindMatcher.group(3), points);
				}
				continue;
			}
			// overlay
			Matcher overlayMatcher = RegexPatterns.overlayPattern.matcher(handlingLine);
			if(overlayMatcher.find() == true){
				// 引用元サーフェスの登録
				mode = 1;
				
				// mode is already 1 here whether or not addOverlay keeps the overlay.
				// loadDescription checks the overlay count before it relies on the list.
				addOverlay(overlayMatcher.group(1), overlayMatcher.group(2), overlayMatcher.group(3), overlayMatcher.group(4), overlayMatcher.group(5));
				
				continue;
			}
			// この行は以降の解析をしない
			Matcher overlayAtMatcher = RegexPatterns.overlayAtPattern.matcher(handlingLine);
			if(overlayAtMatcher.find() == true){
				continue;
			}
			// insert 
			Matcher insertMatcher = RegexPatterns.insertPattern.matcher(handlingLine);
			if(insertMatcher.find() == true){
				addInsertOperation(insertMatcher.group(1), "insert", insertMatcher.group(3));
				continue;
			}
			// interval
			Matcher intervalMatcher = RegexPatterns.intervalPattern.matcher(handlingLine);
			// bind alone only opens an empty binding group. The bind+ variants open the group and
			// also register an animation, and every other value registers only an animation. The
			// group must exist before the pattern lines for this id, because addElementPattern
			// routes a non-binding mode to the binding store only when the id is already in
			// bindings.
			if(intervalMatcher.find() == true){
				if(intervalMatcher.group(2).equalsIgnoreCase("bind") == true){
					// binding範囲の定義
					addEmptyBinding(intervalMatcher.group(1));
				}
				else if(intervalMatcher.group(2).equalsIgnoreCase("bind+always") == true ||
						intervalMatcher.group(2).startsWith("bind+runonce") == true ||
						intervalMatcher.group(2).startsWith("bind+random") == true){
					// binding範囲の定義
					addEmptyBinding(intervalMatcher.group(1));
					registerAnimation(intervalMatcher.group(1), intervalMatcher.group(2));
				}
				else{
					registerAnimation(intervalMatcher.group(1), intervalMatcher.group(2));
				}
				continue;
			}
			Matcher altIntervalMatcher = RegexPatterns.altIntervalPattern.matcher(handlingLine);
			if(altIntervalMatcher.find() == true){
				if(altIntervalMatcher.group(2).equalsIgnoreCase("bind") == true){
					// binding範囲の定義
					addEmptyBinding(altIntervalMatcher.group(1));
				}
				else if(altIntervalMatcher.group(2).equalsIgnoreCase("bind+always") == true ||
						altIntervalMatcher.group(2).equalsIgnoreCase("bind+runonce") == true ||
						altIntervalMatcher.group(2).startsWith("bind+random") == true){
					// Unlike the interval branch above, bind+runonce must match exactly here. In
					// this form, bind+runonce+periodic reaches only the last branch and is
					// registered as an animation without a binding group.
					addEmptyBinding(altIntervalMatcher.group(1));
					registerAnimation(altIntervalMatcher.group(1), altIntervalMatcher.group(2));
				}
				else{
					registerAnimation(altIntervalMatcher.group(1), altIntervalMatcher.group(2));
				}
				continue;
			}
			
			// ピリオド区切りのシーケンス
			Matcher sequenceMatcher = RegexPatterns.sequencePattern.matcher(handlingLine);
			if(sequenceMatcher.find() == true){
				// The dot-separated list is split into ids for addSequence, so "1.2.3" becomes a
				// sequence of three ids.
				addSplitElements(sequenceMatcher.group(1), sequenceMatcher.group(3), "\\.");
				continue;
			}
			
			// アニメパス
			Matcher addRawMatcher = RegexPatterns.elementPattern.matcher(handlingLine);
			if(addRawMatcher.find() == true){
				// Passes 1 as the last argument. addElementPattern stores it as timeScale, and it
				// keeps a base-mode frame from being stored as an overlay frame.
				addElementPattern(addRawMatcher.group(1),addRawMatcher.group(2),addRawMatcher.group(3),addRawMatcher.group(4),addRawMatcher.group(5),addRawMatcher.group(6),addRawMatcher.group(7), 1);
				continue;
			}
			// アニメーションパターン
			Matcher addOverlayMatcher = RegexPatterns.animationPattern.matcher(handlingLine);
			if(addOverlayMatcher.find() == true){
				// Without group 4 the line describes a single frame. With it, the line is a
				// comma-separated id list that replaces the animation with a sequence.
				if(addOverlayMatcher.group(4) == null){
					addElementPattern(addOverlayMatcher.group(1),addOverlayMatcher.group(2),addOverlayMatcher.group(6),addOverlayMatcher.group(7),addOverlayMatcher.group(5),addOverlayMatcher.group(8),addOverlayMatcher.group(9), 0);
				}
				else{
					// カンマ区切りの配列として読み替え
					addCommaSequence(addOverlayMatcher.group(1), addOverlayMatcher.group(4));
				}
				continue;
			}
			// アニメオーバーレイ 
			Matcher addRawOverlayMatcher = RegexPatterns.animationPathPattern.matcher(handlingLine);
			if(addRawOverlayMatcher.find() == true){
				// Group 6 is used as the file when present, and group 4 otherwise.
				String path = addRawOverlayMatcher.group(6) == null ? addRawOverlayMatcher.group(4) : addRawOverlayMatcher.group(6);
				
				addElementPattern(addRawOverlayMatcher.group(1),addRawOverlayMatcher.group(2),path, addRawOverlayMatcher.group(7),addRawOverlayMatcher.group(3),null,null, 0);
				
				continue;
			}
			// animation
			Matcher addPartMatcher = RegexPatterns.animationPartPattern.matcher(handlingLine);
			if(addPartMatcher.find() == true){
				// Frames from these lines carry no image, size or wait time, only the mode, the
				// frame reference and the id.
				addAnimationPart(addPartMatcher.group(1),addPartMatcher.group(2),addPartMatcher.group(3),addPartMatcher.group(4), 0);
				continue;
			}
			// アニメパス
			Matcher addOverlayRawMatcher = RegexPatterns.overlayElementPattern.matcher(handlingLine);
			if(addOverlayRawMatcher.find() == true){
				addElementPattern(addOverlayRawMatcher.group(1),addOverlayRawMatcher.group(2),addOverlayRawMatcher.group(3),addOverlayRawMatcher.group(4),addOverlayRawMatcher.group(5),null, null, 1);
				continue;
			}

			// アニメパターンの一部分
			Matcher addOverlayPartMatcher = RegexPatterns.overlayPartPattern.matcher(handlingLine);
			if(addOverlayPartMatcher.find()){
				addAnimationPart(addOverlayPartMatcher.group(1),addOverlayPartMatcher.group(2),addOverlayPartMatcher.group(5),addOverlayPartMatcher.group(6), 1);

				continue;
			}
			Matcher markMatcher = RegexPatterns.backgroundPattern.matcher(handlingLine);
			// Background lines only mark frames or entries that earlier lines already created,
			// since the lines are processed in order.
			if(markMatcher.find() == true){
				markBackground(markMatcher.group(1), markMatcher.group(2));
			}
		}
	}

	/**
	 * Returns the region stored under "<surface>_<region>", or null if there is none. It creates
	 * the map on first use.
	 */
	private Region getCompositePatch(String key){
		ensureCompositePatches();
		
		if(compositePatches.containsKey(key) == false){
			return null;
		}
		return (Region)compositePatches.get(key);
	}
	/**
	 * delimitor is used as a regular expression by split, which is why the caller passes an
	 * escaped dot.
	 */
	private void addSplitElements(String idText, String combined, String delimitor) {
		addSequence(idText, combined.split(delimitor));
	}

	/**
	 * position falls back to -1 when it is not a number. index mirrors the animation id and is -1
	 * when the id is not numeric, in which case addElement drops the frame anyway.
	 */
	private void addAnimationPart(String idText, String positionText, String modeText, String frameRef, int timeScale) {
		int intMode = parseMode(modeText);
		int position = -1;
		try{
			position = Integer.parseInt(positionText);
		}
		catch(Exception ex){
		}
		AnimationFrame frame = new AnimationFrame(this);
		frame.type = intMode;
		frame.frameRef = frameRef;
		frame.timeScale = timeScale;
		try{
			frame.index = Integer.parseInt(idText);
		}
		catch(Exception ex){
			frame.index = -1;
		}
		
		// アニメIDを必ず指定
		addElement(idText, position, frame);
	}

	/**
	 * Same lookup as getCompositePatch, against bindPatches.
	 */
	private Hitbox getBindPatch(String key){
		ensureBindPatches();
		
		if(bindPatches.containsKey(key) == false){
			return null;
		}
		return (Hitbox)bindPatches.get(key);
	}
	
	/**
	 * put replaces any group already stored under this id, along with its entries. An interval
	 * line that comes after the pattern lines of the same id therefore clears them.
	 */
	private void addEmptyBinding(String collisionText){
		if(bindings == null){
			bindings = new TreeMap();
		}
		int id;
		try{
			id = Integer.parseInt(collisionText);
		}
		catch(Exception ex){
			return;
		}
		
		bindings.put(id, new ElementGroup(this));
	}
	
	/**
	 * Maps an interval word to the numeric code kept in Animation2.interval and used as the
	 * animationIds key. Exact words ignore case, but the talk and bind prefixes are
	 * case-sensitive. Unknown text yields 0, the same code as sometimes.
	 */
	private int parseFrequency(String str){
		if(str.equalsIgnoreCase("sometimes") == true){
			return 0;
		}
		else if(str.equalsIgnoreCase("rarely") == true){
			return 1;
		}
		else if(str.equalsIgnoreCase("random") == true){
			return 6;
		}
		else if(str.equalsIgnoreCase("always") == true){
			alwaysFlag = true;
			return 7;
		}
		else if(str.equalsIgnoreCase("yen-e") == true){
			return 4;
		}
		else if(str.startsWith("talk") == true || str.equalsIgnoreCase("runonce+talk") == true){
			return 2;
		}
		else if(str.equalsIgnoreCase("runonce") == true){
			runOnceFlag = true;
			return 3;
		}
		else if(str.equalsIgnoreCase("never") == true){
			return 8;
		}
		else if(str.startsWith("bind+runonce+periodic") == true){
			return 1;
		}
		else if(str.startsWith("bind") == true){
			return 5;
		}
		return 0;
	}
	
	/**
	 * Matching ignores case, and unknown text falls back to MODE_BASE. str must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	private int parseMode(String str){
		if(str.equalsIgnoreCase("base") == true){
			return MODE_BASE;
		}
		else if(str.equalsIgnoreCase("overlay") == true){
			return MODE_OVERLAY;
		}
		else if(str.equalsIgnoreCase("overlayfast") == true){
			return MODE_OVERLAYFAST;
		}
		else if(str.equalsIgnoreCase("replace") == true){
			return MODE_REPLACE;
		}
		else if(str.equalsIgnoreCase("asis") == true){
			return MODE_ASIS;
		}
		else if(str.equalsIgnoreCase("move") == true){
			return MODE_MOVE;
		}
		else if(str.equalsIgnoreCase("bind") == true){
			return MODE_BIND;
		}
		else if(str.equalsIgnoreCase("add") == true){
			return MODE_ADD;
		}
		else if(str.equalsIgnoreCase("reduce") == true){
			return MODE_REDUCE;
		}
		else if(str.equalsIgnoreCase("insert") == true){
			return MODE_INSERT;
		}
		else if(str.equalsIgnoreCase("interpolate") == true){
			return MODE_INTERPOLATE;
		}
		else if(str.equalsIgnoreCase("start") == true){
			return MODE_START;
		}
		else if(str.equalsIgnoreCase("stop") == true){
			return MODE_STOP;
		}
		return MODE_BASE;
	}
	
	/**
	 * Any non-numeric value drops the line silently through the catch. Repeating a surface and
	 * region pair updates the existing Region in place and re-enables it rather than adding a
	 * second one.
	 */
	private void addCompositeEntry(String surfaceStr, String region, String leftStr, String topStr, String rightStr, String bottomStr, String name){
		ensureCompositePatches();
		try{
			int surface = Integer.parseInt(surfaceStr);
			int regionNum;
			if(region.equalsIgnoreCase("*") == true){
				// "*" takes the current number of stored regions, so with two regions already
				// stored it becomes region 2. If that key already exists, the existing region is
				// updated.
				regionNum = compositePatches.size();
			}
			else{
				regionNum = Integer.parseInt(region);
			}
			int left = Integer.parseInt(leftStr);
			int top = Integer.parseInt(topStr);
			int right = Integer.parseInt(rightStr);
			int bottom = Integer.parseInt(bottomStr);
			
			Region croppedRegion = getCompositePatch(surface + "_" + regionNum);
			if(croppedRegion == null){
				croppedRegion = new Region(this, regionNum, left, top, right, bottom, name, surface);
				compositePatches.put(surface + "_" + regionNum, croppedRegion);
			}
			else{
				croppedRegion.left = left;
				croppedRegion.top = top;
				// Width and height are differences of the edges: left 10 and right 50 give width
				// 40.
				croppedRegion.width = (right - left);
				croppedRegion.height = (bottom - top);
				croppedRegion.name = name;
				croppedRegion.surfaceId = surface;
				croppedRegion.disabled = false;	// 上書きされたので無効を解除
			}
		}
		catch(Exception ex){
			// 無視
		}
	}
	
	/**
	 * Splits on plain commas without trimming, so spaces stay part of the ids.
	 */
	private void addCommaSequence(String targetId, String nexts) {
		// カンマ区切り
		addSequence(targetId, nexts.split(","));
	}
	/**
	 * Routes one frame definition. Bind, add, reduce and insert modes always become binding
	 * patches, and other modes do so only when a binding group with this id already exists. Start
	 * and stop become control frames, and everything else becomes an image frame of the animation.
	 */
	private void addElementPattern(String idStr, String positionStr, String pattern, String frequencyStr, String modeStr, String leftStr, String topStr, int asis){
		int id = -1;
		try{
			id = Integer.parseInt(idStr);
		}
		catch(NumberFormatException ex){
			// 無視
		}
		// アニメーションモードに読み替える
		int intMode = this.parseMode(modeStr);
		if(intMode == MODE_BIND || intMode == MODE_ADD || intMode == MODE_REDUCE || intMode == MODE_INSERT){
			addLayerEntry(idStr, positionStr, pattern, intMode, leftStr, topStr);
		}
		else{
			// id is -1 when idStr is not a number, so such a line reaches the binding store only
			// if a group -1 exists.
			if(bindings != null && bindings.containsKey(id) == true){
				addLayerEntry(idStr, positionStr, pattern, intMode, leftStr, topStr);
			}
			else if(intMode == MODE_START || intMode == MODE_STOP){
				int position = -1;
				try{
					position = Integer.parseInt(positionStr);
				}
				catch(Exception ex){
				}
				// Control frames keep topStr as their frame reference and carry no image or size.
				AnimationFrame frame = new AnimationFrame(this);
				frame.type = intMode;
				frame.frameRef = topStr;
				frame.timeScale = asis;
				try{
					frame.index = Integer.parseInt(idStr);
				}
				catch(Exception ex){
					frame.index = -1;
				}
				
				// アニメIDを必ず指定
				addElement(idStr, position, frame);
			}
			else{
				int position = -1;
				int x = -1;
				int y = -1;
				int waitTime = -1;
				int intPattern = -1;
				// The parses run in one try in this order, so the first failure leaves that value
				// and every later one at -1. A non-numeric wait leaves intPattern, x and y at -1
				// even when they are numbers. The wait is the number before the first hyphen, so
				// "50-100" gives 50.
				try{
					// アニメーションシーケンス
					position = Integer.parseInt(positionStr);
					// 待ち時間
					waitTime = Integer.parseInt(frequencyStr.split("-")[0]);
					// INTERVALにインデックスが入っていると失敗する
					
					intPattern = Integer.parseInt(pattern);

					// X
					x = Integer.parseInt(leftStr);
					// Y
					y = Integer.parseInt(topStr);
				}
				catch(Exception ex){
					// 無視
				}
				// 挿絵無効
				if(pattern.equalsIgnoreCase("-1") == true){
					// Pattern -1 adds a frame that draws nothing but still occupies its position
					// and wait time in the sequence.
					AnimationFrame frame = new AnimationFrame(this);
					frame.type = -1;
					frame.duration = waitTime;
					frame.timeScale = asis;
					// アニメIDを必ず指定
					addElement(idStr, position, frame);
				}
				else{
					// 挿絵を取得
					String frameImage = basePath + "surface" + pattern + ".png";
					// The pattern is tried as surface<p>.png and then with one to four zeros in
					// front. Pattern 5 tries surface5, surface05, surface005, surface0005 and
					// surface00005, and the zeros are added whatever the pattern's length.
					File imageFile = new File(frameImage);
					// 取得できないならゼロ埋めで再チャレンジ
					if(imageFile.exists() == false){
						frameImage = basePath + "surface0" + pattern + ".png";
						imageFile = new File(frameImage);
						if(imageFile.exists() == false){
							frameImage = basePath + "surface00" + pattern + ".png";
							imageFile = new File(frameImage);
							if(imageFile.exists() == false){
								frameImage = basePath + "surface000" + pattern + ".png";
								imageFile = new File(frameImage);
								if(imageFile.exists() == false){
									frameImage = basePath + "surface0000" + pattern + ".png";
									imageFile = new File(frameImage);
								}
							}
						}
					}

					if(imageFile.exists() == true){
						String frameImagePath = frameImage;

						// Only the bounds are read here. The pixels are decoded later, when the
						// frame is applied.
						BitmapFactory.Options options = this.readImageBounds(frameImagePath);
						AnimationFrame frame = new AnimationFrame(this);
						frame.patternKey = intPattern+"";
						frame.path = frameImagePath;

						// A base-mode frame from a line where asis is 0 is stored with type
						// MODE_OVERLAY instead.
						if(intMode == MODE_BASE && asis == 0){
							frame.type = MODE_OVERLAY;
						}
						else{
							frame.type = intMode;
						}
						frame.duration = waitTime;
						frame.startX = x;
						frame.startY = y;
						frame.width = options.outWidth;
						frame.height = options.outHeight;
						frame.timeScale = asis;
						try{
							// アニメID
							frame.index = Integer.parseInt(idStr);
						}
						catch(Exception ex){
							frame.index = -1;
						}
						// アニメIDを必ず指定
						addElement(idStr, position, frame);
					}
					else{
						// With no file found, the frame is still added without a path or size, so
						// positions and frame counts stay aligned with the definition.
						AnimationFrame frame = new AnimationFrame(this);
						frame.patternKey = intPattern+"";
						if(intMode == MODE_BASE && asis == 0){
							frame.type = MODE_OVERLAY;
						}
						else{
							frame.type = intMode;
						}
						frame.duration = waitTime;
						frame.startX = x;
						frame.startY = y;
						frame.timeScale = asis;
						try{
							// アニメID
							frame.index = Integer.parseInt(idStr);
						}
						catch(Exception ex){
							frame.index = -1;
						}
						// アニメIDを必ず指定
						addElement(idStr, position, frame);
					}
				}
			}				
		}
	}
	/**
	 * Builds a binding patch. Insert entries keep yStr as the text naming the group to splice in.
	 * Other modes parse position, x and y in one try, so the first failure leaves that value and
	 * the later ones at -1, and pattern -1 adds nothing at all.
	 */
	private void addLayerEntry(String idStr, String positionStr, String pattern, int opMode, String xStr, String yStr){
		if(opMode == MODE_INSERT){
			// insert
			PatternEntry operation = new PatternEntry(this);
			operation.text = yStr;
			operation.mode = opMode;
			
			// operationを追加
			addOperation(idStr, operation);
		}
		else{
			int position = -1;
			int x = -1;
			int y = -1;
			
			try{
				position = Integer.parseInt(positionStr);
				x = Integer.parseInt(xStr);
				y = Integer.parseInt(yStr);
			}
			catch(Exception ex){
				// 無視
			}
			// -1なら何もしない
			if(pattern.equalsIgnoreCase("-1") == true){
				return;
			}
			
			

			// 挿絵を取得
			String frameImage = basePath + "surface" + pattern + ".png";
			// Same zero-padding file search as in addElementPattern.
			File imageFile = new File(frameImage);
			// 取得できないならゼロ埋めで再チャレンジ
			if(imageFile.exists() == false){
				frameImage = basePath + "surface0" + pattern + ".png";
				imageFile = new File(frameImage);
				if(imageFile.exists() == false){
					frameImage = basePath + "surface00" + pattern + ".png";
					imageFile = new File(frameImage);
					if(imageFile.exists() == false){
						frameImage = basePath + "surface000" + pattern + ".png";
						imageFile = new File(frameImage);
						if(imageFile.exists() == false){
							frameImage = basePath + "surface0000" + pattern + ".png";
							imageFile = new File(frameImage);
						}
					}
				}
			}			
			if(imageFile.exists() == true){
				String frameImagePath = frameImage;

				// Width and height come from the file's bounds. applyPatch later overwrites them
				// with the size of the decoded bitmap.
				BitmapFactory.Options options = this.readImageBounds(frameImagePath);
				PatternEntry operation = new PatternEntry(this);
				operation.path = frameImagePath;
				operation.pattern = pattern;
				operation.position = position;
				operation.mode = opMode;
				operation.x = x;
				operation.y = y;
				operation.width = options.outWidth;
				operation.height = options.outHeight;
				
				// operationを追加
				addOperation(idStr, operation);
			}
			else{
				// ロードできないとしても要素数は正しく含めておく必要がある
				if(elementMap != null && elementMap.containsKey(pattern) == true){
					PatternEntry operation = new PatternEntry(this);
					operation.pattern = pattern;
					operation.position = position;
					operation.mode = opMode;
					operation.x = x;
					operation.y = y;
					
					// operationを追加
					addOperation(idStr, operation);
				}
			}
		}
	}
	
	/**
	 * Parses every vertex as an integer, so one bad item drops the whole line. A repeated key
	 * replaces the points of the existing Hitbox and re-enables it.
	 */
	private void addPatchGroup(String surfaceStr, String region, String name, String[] points){
		ensureBindPatches();
		try{
			int surface = Integer.parseInt(surfaceStr);
			int regionNum = Integer.parseInt(region);
			int[] vertices = new int[points.length];
			for(int i=0; i<points.length; i++){
				vertices[i] = Integer.parseInt(points[i]);
			}
			
			Hitbox touchRegion = getBindPatch(surface + "_" + regionNum);
			if(touchRegion == null){
				touchRegion = new Hitbox(this, regionNum, name, vertices, surface);
				bindPatches.put(surface+"_"+regionNum, touchRegion);
			}
			else{
				touchRegion.name = name;
				touchRegion.setPoints(vertices);
				touchRegion.surfaceId = surface;
				touchRegion.disabled = false;
			}
		}
		catch(Exception ex){
			// 無視
		}
	}

	/**
	 * A non-numeric id, x or y drops the line, and so does a missing file. .png is appended when
	 * the name lacks it. Overlays are appended in line order, and that order decides which one
	 * becomes the base at index 0.
	 */
	private void addOverlay(String idText, String modeText, String fileName, String xText, String yText){
		ensureOverlays();
		int id;
		int x;
		int y;
		try{
			id = Integer.parseInt(idText);
			x = Integer.parseInt(xText);
			y = Integer.parseInt(yText);
		}
		catch(Exception ex){
			return;
		}
		String imageFile = fileName.endsWith(".png") == false ? fileName + ".png" : fileName;
		String overlayPath = basePath + imageFile;
		if(new File(overlayPath).exists() == true){
			BitmapFactory.Options options = this.readImageBounds(overlayPath);
			Callout overlay = new Callout(this);
			overlay.id = id;
			overlay.label = overlayPath;
			overlay.mode = parseMode(modeText);
			// 先頭以外のbaseはoverlayとして扱う
			if(overlay.mode == MODE_BASE && id > 0){
				overlay.mode = MODE_OVERLAY;
			}
			overlay.x = x;
			overlay.y = y;
			overlay.width = options.outWidth;
			overlay.height = options.outHeight;
			
			// 登録
			overlays.add(overlay);
		}
	}
	private void ensureCompositePatches(){
		if(compositePatches == null){
			compositePatches = new Hashtable();
		}
	}
	
	
	private void ensureBindPatches(){
		/**シェルの当たり判定の連想配列*/
		if(bindPatches == null){
			bindPatches = new Hashtable();
		}
	}
	
	/**
	 * Mode codes shared by frame types and patch modes. Codes 0 to 8 are drawing and animation
	 * modes, and 100 to 103 only ever go to binding patches. applyPatch blends BIND and ADD
	 * exactly like OVERLAY.
	 */
	final static int MODE_BASE = 0;
	final static int MODE_OVERLAY = 1;
	final static int MODE_OVERLAYFAST = 2;
	final static int MODE_REPLACE = 3;
	final static int MODE_ASIS = 4;
	final static int MODE_MOVE = 5;
	
	final static int MODE_BIND = 100;
	final static int MODE_ADD = 101;
	final static int MODE_REDUCE = 102;
	final static int MODE_INSERT = 103;
	
	/**
	 * INTERPOLATE fills only pixels that are not fully opaque. pickAnimationId skips an animation
	 * whose first frame is START or STOP, and the build loops never draw a START frame itself.
	 */
	final static int MODE_INTERPOLATE = 6;
	final static int MODE_START = 7;
	final static int MODE_STOP = 8;
	
	/**
	 * Creates both animation maps together, so code after this call can use animationIds without
	 * its own null check.
	 */
	private void ensureAnimations(){
		// 情報の格納
		if(animations == null){
			animations = new TreeMap();
		}

		// 一括してIDを取得
		if(animationIds == null){
			animationIds = new Hashtable();
		}
	}
	
    private void ensureOverlays(){
        if(overlays == null){
        	overlays = new ArrayList(2);
        }
    }

	/**
	 * After parsing, sizes the canvas from the first overlay when overlays were kept, otherwise
	 * from the base image found by the fallback chain. For surfaceId 5 the files tried are
	 * surface5.png (or the alternate file), surface0005.png, surface05.png, surface005.png,
	 * surface0005.png again and surface00005.png. If none exists, it returns with the sizes still
	 * 0.
	 */
	private void loadDescription(List lines){
		if(lines != null){
			parseLines(lines);
		}
		
		// overlayで構成されたサーフェス
		if(mode == 1 && overlays.size() > 0){
			imageWidth = ((Callout)overlays.get(0)).width;
			imageHeight = ((Callout)overlays.get(0)).height;
			canvasWidth = imageWidth;
			canvasHeight = imageHeight;
		}
		// ベースサーフェス
		else{
			// ちゃんとファイルが取得できるパスを取る
			File check = new File(imagePath);
			if(check.exists() == false){
				check = new File(defaultImagePath);
				if(check.exists() == true){
					imagePath = defaultImagePath;
				}
				else{
					String candidate = basePath + "surface0"+surfaceId+".png";
					if(new File(candidate).exists() == true){
						imagePath = candidate;
					}
					else{
						candidate = basePath+"surface00"+surfaceId+".png";
						if(new File(candidate).exists() == true){
							imagePath = candidate;
						}
						else{
							candidate = basePath+"surface000"+surfaceId+".png";
							if(new File(candidate).exists() == true){
								imagePath = candidate;
							}
							else{
								candidate = basePath+"surface0000"+surfaceId+".png";
								if(new File(candidate).exists() == false){
									return;
								}
								imagePath = candidate;
							}
						}
					}
					
				}
			}
			// Reads only the bounds. The pixels are decoded on the first build.
			loadImageSize();
		}
	}
	
	/**
	 * 指定IDより小さいIDのパッチの合成
	 */
	int[] applyPatchesBelow(int patchId, int[] sourcePixels){
		// Applies enabled groups whose ids are strictly below patchId, in ascending order. Because
		// bindings is sorted, the first id at or above the limit ends the walk. With ids 1, 3 and
		// 5 and patchId 4, groups 1 and 3 are applied and the walk stops at 5.
		if(bindings != null && sourcePixels != null){
			Iterator iter = bindings.entrySet().iterator();
			while(iter.hasNext() == true){
				Entry entry = (Entry)iter.next();
				// スキップ
				if(((Integer)entry.getKey()).intValue() >= patchId){
					return sourcePixels;
				}
				ElementGroup elementGroup = (ElementGroup)entry.getValue();
				if(elementGroup != null && elementGroup.entries != null && elementGroup.enabled == true){
					// アニメIDごとに重ねる
					Iterator entries = elementGroup.entries.iterator();
					while(entries.hasNext() == true){
						PatternEntry patchEntry = (PatternEntry)entries.next();
						if(patchEntry != null){
							sourcePixels = applyPatch(sourcePixels, patchEntry);
						}
					}
				}
			}
		}
		
		return sourcePixels;
	}
	
	/**
	 * 指定IDより大きいIDのパッチの合成
	 */
	int[] applyPatchesAbove(int patchId, int[] sourcePixels){
		// Applies enabled groups whose ids are strictly above patchId. The group at patchId itself
		// is applied neither here nor in applyPatchesBelow. With ids 1, 3 and 5 and patchId 3,
		// only group 5 is applied.
		if(bindings != null && sourcePixels != null){
			Iterator iter = bindings.entrySet().iterator();
			while(iter.hasNext() == true){
				Entry entry = (Entry)iter.next();
				if(((Integer)entry.getKey()).intValue() > patchId){
					ElementGroup elementGroup = (ElementGroup)entry.getValue();
					if(elementGroup != null && elementGroup.entries != null && elementGroup.enabled == true){
						// アニメIDごとに重ねる
						Iterator entries = elementGroup.entries.iterator();
						while(entries.hasNext() == true){
							PatternEntry patchEntry = (PatternEntry)entries.next();
							if(patchEntry != null){
								sourcePixels = applyPatch(sourcePixels, patchEntry);
							}
						}
					}
				}
			}
		}
		
		return sourcePixels;
	}
	
	/**
	 * PNAの輝度をアルファ値として適用した画素を取得
	 */
	int[] getPixelsWithMaskLuma(Bitmap surfaceBitmap, Bitmap maskBitmap) {
		// Alpha is the integer mean of the mask pixel's red, green and blue, so (90, 60, 30) gives
		// 60 and white gives 255, and the mask's own alpha is ignored. Both bitmaps are read at
		// the surface's size, so a smaller mask makes getPixels throw and the method returns null.
		// decodeSurfacePixels then falls back to the colour key.
		if(surfaceBitmap == null || maskBitmap == null) {
			return null;
		}
		int color;
		
		int width = surfaceBitmap.getWidth();
		int height = surfaceBitmap.getHeight();
		int[] pixels = new int[width * height];
		
		// アルファ情報
		int[] alphaPixels = new int[width * height];		
		try {
			surfaceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			maskBitmap.getPixels(alphaPixels, 0, width, 0, 0, width, height);

			int rowStart = 0;
			int alpha;
			for(int rowIndex=0; rowIndex < height; rowIndex++){
				rowStart = rowIndex * width;
				for(int columnIndex=0; columnIndex<width; columnIndex++){
					color = alphaPixels[rowStart+columnIndex];
					alpha = Color.red(color)+Color.green(color)+Color.blue(color);
					alpha = alpha/3;
					
					color = pixels[rowStart+columnIndex];
					pixels[rowStart+columnIndex] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
				}
			}
		} catch (Exception e) {
			return null;
		}
		return pixels;
	}
	
	/**
	 * Clears each pixel whose full ARGB value equals maskColor exactly, so a pixel that differs by
	 * one unit in any channel stays. A transparent mask colour returns the pixels untouched.
	 */
	int[] getPixelsMaskingColor(Bitmap bitmap, int maskColor) {
		if(bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		if(maskColor == Color.TRANSPARENT) {
			return pixels;
		}
		
		int rowStart = 0;
		for(int rowIndex=0; rowIndex < height; rowIndex++){
			rowStart = rowIndex * width;
			for(int columnIndex=0; columnIndex<width; columnIndex++){
				if(pixels[rowStart+columnIndex] == maskColor){
					pixels[rowStart+columnIndex] = Color.TRANSPARENT;
				}
			}
		}
		return pixels;
	}
	
	/**
	 * Decodes the image and derives its transparency. A sibling .pna file supplies per-pixel alpha
	 * from its brightness, otherwise the colour of the top-left pixel becomes the transparent key.
	 * If the mask cannot be decoded or applied, the colour key is used instead. Both bitmaps are
	 * recycled once their pixels are copied, and null comes back when the main image fails to
	 * decode.
	 */
	private int[] decodeSurfacePixels(String imagePath, BitmapFactory.Options options) {
		Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
		if(sourceBitmap == null) {
			return null;
		}
		int[] pixels = null;
		
		
		// Swaps only a trailing .png, so surface3.png gives surface3.pna.
		String imagePathAlpha = imagePath.replaceAll("\\.png$", ".pna");
		if(new File(imagePathAlpha).exists() == false) {
			pixels = getPixelsMaskingColor(sourceBitmap, sourceBitmap.getPixel(0, 0));
		} else {
			Bitmap alphaBitmap = BitmapFactory.decodeFile(imagePathAlpha, options);
			if(alphaBitmap != null) {
				pixels = getPixelsWithMaskLuma(sourceBitmap, alphaBitmap);
				alphaBitmap.recycle();
				alphaBitmap = null;
				
				if(pixels == null) {
					pixels = getPixelsMaskingColor(sourceBitmap, sourceBitmap.getPixel(0, 0));
				}
			} else {
				pixels = getPixelsMaskingColor(sourceBitmap, sourceBitmap.getPixel(0, 0));
			}
		}
		sourceBitmap.recycle();
		sourceBitmap = null;
		return pixels;
	}
	
	/**
	 * コリジョンなどの独立したパッチを合成
	 */
	private int[] applyAllPatches(int[] sourcePixels){
		// Applies every enabled group in ascending id, and each group's entries in stored order,
		// so later ids are drawn over earlier ones. Null input or missing bindings return the
		// input unchanged.
		if(bindings != null && sourcePixels != null){
			Iterator iter = bindings.entrySet().iterator();
			while(iter.hasNext() == true){
				Entry entry = (Entry)iter.next();
				ElementGroup elementGroup = (ElementGroup)entry.getValue();
				if(elementGroup != null && elementGroup.entries != null && elementGroup.enabled == true){
					// アニメIDごとに重ねる
					Iterator entries = elementGroup.entries.iterator();
					while(entries.hasNext() == true){
						PatternEntry patchEntry = (PatternEntry)entries.next();
						if(patchEntry != null){
							sourcePixels = applyPatch(sourcePixels, patchEntry);
						}
					}
				}
			}
		}
		return sourcePixels;
	}
	
	/**
	 * PatternEntryに応じたパッチを当てる
	 * @param patchEntry
	 */
	private int[] applyPatch(int  sourcePixels[], PatternEntry patchEntry){
		// Blends one patch entry into sourcePixels and returns the array to use next. That is
		// either the same array modified in place or, for base mode, the patch's own pixels. A
		// failure to get patch pixels returns the source array.
		int patchSurfaceId = -1;
		try{
			patchSurfaceId = Integer.parseInt(patchEntry.pattern);
		}
		catch(Exception ex){
		}
		// A pattern naming this surface's own id is skipped, which stops a surface from building
		// itself as one of its own parts.
		if(this.surfaceId == patchSurfaceId){
			// 自分自身は合成しない
			return sourcePixels;
		}
		
		// Insert splices in the enabled group whose id is in text and applies its entries
		// recursively at this point in the layering order. Non-numeric text leaves the pixels as
		// they are.
		if(patchEntry.mode == MODE_INSERT){
			int insertId = -1;
			try{
				insertId = Integer.parseInt(patchEntry.text);
			}
			catch(Exception ex){
				return sourcePixels;
			}

			ElementGroup elementGroup = (ElementGroup)bindings.get(insertId);
			if(elementGroup != null && elementGroup.entries != null && elementGroup.enabled == true){
				// アニメIDごとに重ねる
				Iterator entries = elementGroup.entries.iterator();
				while(entries.hasNext() == true){
					PatternEntry patchEntry2 = (PatternEntry)entries.next();
					if(patchEntry2 != null){
						sourcePixels = applyPatch(sourcePixels, patchEntry2);
					}
				}
			}
			return sourcePixels;
		}

		
		
		/** パッチ画像の画素 */
		int[] patchPixels = null;
		// 他のサーフェスを部品として使う場合はそのサーフェスを合成して読み取る
		if(elementMap != null){
			try{
				// ランダムに差し替えるサーフェスを選ぶ
				if(randomChoices != null && randomChoices.containsKey(patchEntry.pattern) == true){
					// One id is drawn uniformly from the choices on every application, so repeated
					// builds can show different parts. The elementMap check below still uses the
					// original pattern, while the lines are fetched for the chosen id.
					String[] choices = (String[])randomChoices.get(patchEntry.pattern);
					
					patchSurfaceId = Integer.parseInt(choices[new Random().nextInt(choices.length)]);
				}
				/** リソース画像の情報 */
				Surface res = null;
				if(patchSurfaceId != -1 && elementMap.containsKey(patchEntry.pattern) == true){
					// The nested surface gets this surface's bindings as its override map, so its
					// groups follow the parent's enabled flags by id.
					res = new Surface(basePath, patchSurfaceId, (List)elementMap.get(patchSurfaceId + ""), elementMap, randomChoices, bindings);
				}
				if(res != null){
					// The entry's size is taken from the nested surface's canvas before that
					// surface's pixels are built.
					patchEntry.width = res.canvasWidth;
					patchEntry.height = res.canvasHeight;
					patchPixels = res.buildPixels(); 
				}
			}
			catch(Exception ex){
			}
		}
		
		// 通常の合成
		if(patchPixels == null && patchEntry.path != null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// 読み取り
			Bitmap frameBitmap = BitmapFactory.decodeFile(patchEntry.path, options);
			if(frameBitmap == null){
				return sourcePixels;
			}
			
			// 透過色の除去
			String alphaPath = patchEntry.path.replaceAll("\\.png$", ".pna");
			
			// PNAなければPNGの左上を透過色に設定
			if(new File(alphaPath).exists() == false){
				patchPixels = getPixelsMaskingColorAll(frameBitmap, frameBitmap.getPixel(0, 0));				
			}
			else {
				/**アルファーマスク*/
				Bitmap alphaBitmap = BitmapFactory.decodeFile(alphaPath, options);
				if(alphaBitmap != null) {
					patchPixels = getPixelsWithAlphaMask(frameBitmap, alphaBitmap);
					alphaBitmap.recycle();
					alphaBitmap = null;
					if(patchPixels == null) {
						patchPixels = getPixelsMaskingColorAll(frameBitmap, frameBitmap.getPixel(0, 0));
					}
				}
				else {
					patchPixels = getPixelsMaskingColorAll(frameBitmap, frameBitmap.getPixel(0, 0));
				}
			}
			
			// The entry's size is replaced with the decoded bitmap's. The blend loops use it as
			// the patch width and height.
			patchEntry.width = frameBitmap.getWidth();
			patchEntry.height = frameBitmap.getHeight();
			
			// もう必要ないので開放
			frameBitmap.recycle();
			frameBitmap = null;
		}
		if(patchPixels == null){
			return sourcePixels;
		}

		/**元色*/
		int sourcePixel;
		/**合成色*/
		int patchPixel;
		
		/**元画像のアルファ値*/
		int sourceAlpha;
		/**合成画像のアルファ値*/
		int patchAlpha;
		
        int r, g, b, a;
        float weight;
        float inverseWeight;
        int index;
        /**元画像の行の先頭*/
        int rowStart;
        /**パッチ画像の行の先頭*/
        int patchRowStart;
		// The blend loops address the canvas as row × canvasWidth + column, starting at (x, y),
		// and write in place. An index outside either array throws into the catch, which returns
		// the array as written up to that point.
		try{
	        int startX = patchEntry.x;
	        int startY = patchEntry.y;
	        int patchWidth = patchEntry.width;
	        int patchHeight = patchEntry.height;
	        switch(patchEntry.mode){
	        // Base breaks out of the switch to the code after the try, where the patch pixels
	        // replace the whole image and set the canvas size.
	        case MODE_BASE:
	        	break;
	        // Normal alpha blend, using the patch alpha as weight and keeping the larger alpha. An
	        // opaque source with red 200 under a patch with alpha 128 and red 0 gives weight 0.502
	        // and red 200 × 0.498 = 99.6. The stored red is 99 and the alpha stays 255.
	        case MODE_OVERLAY:
	        case MODE_BIND:
	        case MODE_ADD:
	        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
					rowStart = j*canvasWidth;
					patchRowStart = patchRow*patchWidth;
	        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
						index = rowStart+i;
						sourcePixel = sourcePixels[index];
						patchPixel = patchPixels[patchRowStart+patchColumn];
						sourceAlpha = Color.alpha(sourcePixel);
						patchAlpha = Color.alpha(patchPixel);
						
						// アルファ値ゼロは除外
						if(patchAlpha == 0){
							continue;
						}
						
						weight = patchAlpha / 255.0f;
						inverseWeight = 1.0f - weight;
						
						a = sourceAlpha < patchAlpha ? patchAlpha : sourceAlpha;
						r = (int)(Color.red(sourcePixel) * inverseWeight + Color.red(patchPixel) * weight);
						g = (int)(Color.green(sourcePixel) * inverseWeight + Color.green(patchPixel) * weight);
						b = (int)(Color.blue(sourcePixel) * inverseWeight + Color.blue(patchPixel) * weight);
						
						sourcePixels[index] = Color.argb(a, r, g, b);
					}
	        	}
	        	return sourcePixels;
	        // Same blend, but it also skips pixels where the source is fully transparent, so the
	        // patch only shows over what is already drawn.
	        case MODE_OVERLAYFAST:
	        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
					rowStart = j*canvasWidth;
					patchRowStart = patchRow*patchWidth;
	        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
						index = rowStart+i;
						sourcePixel = sourcePixels[index];
						patchPixel = patchPixels[patchRowStart+patchColumn];
						sourceAlpha = Color.alpha(sourcePixel);
						patchAlpha = Color.alpha(patchPixel);
						
						// どちらかが透明なら不要
						if(sourceAlpha <= 0 || patchAlpha == 0){
							continue;
						}
						weight = patchAlpha / 255.0f;
						inverseWeight = 1.0f - weight;
						
						a = sourceAlpha < patchAlpha ? patchAlpha : sourceAlpha;
						r = (int)(Color.red(sourcePixel) * inverseWeight + Color.red(patchPixel) * weight);
						g = (int)(Color.green(sourcePixel) * inverseWeight + Color.green(patchPixel) * weight);
						b = (int)(Color.blue(sourcePixel) * inverseWeight + Color.blue(patchPixel) * weight);
						
						sourcePixels[index] = Color.argb(a, r, g, b);
					}
	        	}
	        	return sourcePixels;
	        // Copies the patch pixels including their alpha, so transparent patch pixels make the
	        // canvas transparent there.
	        case MODE_REPLACE:
	        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
					rowStart = j*canvasWidth;
					patchRowStart = patchRow*patchWidth;
	        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
						// 完全に上書き
						sourcePixels[rowStart+i] = patchPixels[patchRowStart+patchColumn];
					}
	        	}
	        	return sourcePixels;
	        // Copies the patch colours with alpha forced to 255, so the whole patch rectangle
	        // becomes opaque.
	        case MODE_ASIS:
	        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
					rowStart = j*canvasWidth;
					patchRowStart = patchRow*patchWidth;
	        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
						patchPixel = patchPixels[patchRowStart+patchColumn];
						// 不透明にして上書き
						sourcePixels[rowStart+i] = Color.argb(255, Color.red(patchPixel), Color.green(patchPixel), Color.blue(patchPixel));
					}
	        	}
	        	return sourcePixels;
	        // Draws behind the source. Fully opaque source pixels are left alone, and the source
	        // alpha is the weight. A source alpha of 0 takes the patch colour fully. A source
	        // alpha of 64 keeps about a quarter of its own colour (64 / 255 = 0.251).
	        case MODE_INTERPOLATE:
	        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
					rowStart = j*canvasWidth;
					patchRowStart = patchRow*patchWidth;
	        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
						index = rowStart+i;
						sourcePixel = sourcePixels[index];
						patchPixel = patchPixels[patchRowStart+patchColumn];
						sourceAlpha = Color.alpha(sourcePixel);
						patchAlpha = Color.alpha(patchPixel);
						
						// 元画像が不透明か合成画像が透明なら不要
						if(sourceAlpha >= 255 || patchAlpha == 0){
							continue;
						}
						
						// 元画像の側を重みにする
						weight = sourceAlpha / 255.0f;
						inverseWeight = 1.0f - weight;
						
						// アルファ値は倍率が高いほう
						a = sourceAlpha < patchAlpha ? patchAlpha : sourceAlpha;
						r = (int)(Color.red(sourcePixel) * weight + Color.red(patchPixel) * inverseWeight);
						g = (int)(Color.green(sourcePixel) * weight + Color.green(patchPixel) * inverseWeight);
						b = (int)(Color.blue(sourcePixel) * weight + Color.blue(patchPixel) * inverseWeight);
						
						sourcePixels[index] = Color.argb(a, r, g, b);
					}
	        	}
	        	return sourcePixels;
	        // Where the patch pixel is fully transparent, the source pixel's alpha is set to 0 and
	        // its colour is kept. Every other pixel is left as it is.
	        case MODE_REDUCE:
	        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
					rowStart = j*canvasWidth;
					patchRowStart = patchRow*patchWidth;
	        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
						index = rowStart+i;
						patchAlpha = Color.alpha(patchPixels[patchRowStart+patchColumn]);
						
						// パッチが透明な部分だけ抜き取る
						if(patchAlpha != 0){
							continue;
						}
						sourcePixel = sourcePixels[index];
						sourcePixels[index] = Color.argb(patchAlpha, Color.red(sourcePixel), Color.green(sourcePixel), Color.blue(sourcePixel));
					}
	        	}
	        	return sourcePixels;
	        default:
	        	return sourcePixels;
	        }
		}
		catch(Exception ex){
			return sourcePixels;
		}
		
		// baseは画像全体を置き換える
		try{
			// Reached only in base mode: the canvas takes the patch's size and the patch array
			// becomes the result.
			imageWidth = patchEntry.width;
			imageHeight = patchEntry.height;
			canvasWidth = imageWidth;
			canvasHeight = imageHeight;
			sourcePixels = patchPixels;
		}
		catch(Exception ex){
			sourcePixels = patchPixels;
		}
		return sourcePixels;
	}
	
	/**
	 * PNAの輝度をアルファ値として適用した画素を取得
	 * @param surfaceBitmap
	 * @param pnaBitmap
	 * @return
	 */
	private int[] getPixelsWithAlphaMask(Bitmap surfaceBitmap, Bitmap pnaBitmap) {
		// Same brightness-to-alpha rule as getPixelsWithMaskLuma, used for patch and overlay
		// images. A mask smaller than the image makes it return null.
		if(surfaceBitmap == null || pnaBitmap == null) {
			return null;
		}
		int color;
		
		int width = surfaceBitmap.getWidth();
		int height = surfaceBitmap.getHeight();
		
		int[] pixels = new int[width * height];
		
		// アルファ情報
		int[] alphaPixels = new int[width * height];
		
		try {
			surfaceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			pnaBitmap.getPixels(alphaPixels, 0, width, 0, 0, width, height);
						
			int rowStart = 0;
			int alpha;
			for(int rowIndex=0; rowIndex < height; rowIndex++){
				rowStart = rowIndex * width;
				for(int columnIndex=0; columnIndex<width; columnIndex++){
					color = alphaPixels[rowStart+columnIndex];
					alpha = Color.red(color)+Color.green(color)+Color.blue(color);
					alpha = alpha/3;
					
					color = pixels[rowStart+columnIndex];
					pixels[rowStart+columnIndex] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
				}
			}
		} catch (Exception e) {
			return null;
		}

		return pixels;
	}
	
	/**
	 * Like getPixelsMaskingColor but without the early return, so the loop always runs. For a
	 * transparent key it changes nothing.
	 */
	private int[] getPixelsMaskingColorAll(Bitmap bitmap, int maskColor) {
		if(bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
		int rowStart = 0;
		for(int rowIndex=0; rowIndex < height; rowIndex++){
			rowStart = rowIndex * width;
			for(int columnIndex=0; columnIndex<width; columnIndex++){
				if(pixels[rowStart+columnIndex] == maskColor){
					pixels[rowStart+columnIndex] = Color.TRANSPARENT;
				}
			}
		}
		return pixels;
	}
	/**
	 * Sets the frequency code of an animation, creating it if needed, and lists its id under that
	 * code in animationIds for pickAnimationId. An id later given a different code also stays
	 * listed under the earlier one.
	 */
	private void registerAnimation(String idText, String modeText) {
		ensureAnimations();
		
		int id;
		try{
			// アニメID
			id = Integer.parseInt(idText);
		}
		catch(Exception ex){
			return;
		}
		
		// parseFrequency can set alwaysFlag or runOnceFlag as a side effect.
		int frequency = parseFrequency(modeText);
		if(animations.containsKey(id) == true){
			Animation2 animation = (Animation2)animations.get(id);
			// Updating an existing animation changes its interval and lists it in animationIds below,
			// so an animation first created by a frame or sequence line can also be picked.
			animation.interval = frequency;
		}
		else{
			// IDで呼び出せるようにインスタンス化
			Animation2 animation = new Animation2(this, id, frequency);
			animations.put(id, animation);
		}

		// 頻度ごとの連想ID
		if(animationIds.containsKey(frequency) == true){
			String str = (String)animationIds.get(frequency);
			// Ids for one frequency are kept as one string joined by commas. pickAnimationId
			// splits it on ",". An interval line repeated for the same id lists it once.
			if(Arrays.asList(str.split(",")).contains(id+"") == false){
				str += (","+id);
				animationIds.put(frequency, str);
			}
		}
		else{
			animationIds.put(frequency, id+"");
		}
	}
	/**
	 * inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without allocating
	 * pixels. Both are -1 when the file cannot be decoded.
	 */
	private BitmapFactory.Options readImageBounds(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imagePath, options);
		
		return options;
	}
	
	/**
	 * overlayをpixelsに合成する
	 */
	private int[] applyOverlay(int[] sourcePixels, Callout partEntry){
		// Decodes one overlay image with the .pna or top-left colour rule and blends it at its x
		// and y using the applyPatch modes. Bind and add go to the default branch here and leave
		// the source as it is. A failed decode returns the source unchanged.
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// 読み取り
		Bitmap frameBitmap = BitmapFactory.decodeFile(partEntry.label, options);
		
		if(frameBitmap != null) {
			// 透過色の除去
			String alphaPath = partEntry.label.replaceAll("\\.png$", ".pna");
			int[] patchPixels;

			// PNAなければPNGの左上を透過色に設定
			if(new File(alphaPath).exists() == false) {
				patchPixels = getPixelsMaskingColorAll(frameBitmap, frameBitmap.getPixel(0, 0));
			} else {
				/**アルファーマスク*/
				Bitmap alphaBitmap = BitmapFactory.decodeFile(alphaPath, options);

				if(alphaBitmap != null) {
					patchPixels = getPixelsWithAlphaMask(frameBitmap, alphaBitmap);
					alphaBitmap.recycle();
					alphaBitmap = null;
					
					if(patchPixels == null) {
						patchPixels = getPixelsMaskingColorAll(frameBitmap, frameBitmap.getPixel(0, 0));
					}
				} else {
					patchPixels = getPixelsMaskingColorAll(frameBitmap, frameBitmap.getPixel(0, 0));
				}
			}
			
			// もう必要ないので開放
			frameBitmap.recycle();
			frameBitmap = null;
		
			if(patchPixels == null){
				return sourcePixels;
			}

			/**元色*/
			int sourcePixel;
			/**合成色*/
			int patchPixel;
			
			/**元画像のアルファ値*/
			int sourceAlpha;
			/**合成画像のアルファ値*/
			int patchAlpha;
			
	        int r, g, b, a;
	        float weight;
	        float inverseWeight;
	        int index;
	        /**元画像の行の先頭*/
	        int rowStart;
	        /**パッチ画像の行の先頭*/
	        int patchRowStart;
			try{
		        int startX = partEntry.x;
		        int startY = partEntry.y;
		        int patchWidth = partEntry.width;
		        int patchHeight = partEntry.height;
		        switch(partEntry.mode){
		        // As in applyPatch, base leaves the switch, and the code below it makes the
		        // overlay replace the whole image.
		        case MODE_BASE:
		        	break;
		        case MODE_OVERLAY:
		        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
						rowStart = j*canvasWidth;
						patchRowStart = patchRow*patchWidth;
		        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
							index = rowStart+i;
							sourcePixel = sourcePixels[index];
							patchPixel = patchPixels[patchRowStart+patchColumn];
							sourceAlpha = Color.alpha(sourcePixel);
							patchAlpha = Color.alpha(patchPixel);
							
							// アルファ値ゼロは除外
							if(patchAlpha == 0){
								continue;
							}
							
							weight = patchAlpha / 255.0f;
							inverseWeight = 1.0f - weight;
							
							a = sourceAlpha < patchAlpha ? patchAlpha : sourceAlpha;
							r = (int)(Color.red(sourcePixel) * inverseWeight + Color.red(patchPixel) * weight);
							g = (int)(Color.green(sourcePixel) * inverseWeight + Color.green(patchPixel) * weight);
							b = (int)(Color.blue(sourcePixel) * inverseWeight + Color.blue(patchPixel) * weight);
							
							sourcePixels[index] = Color.argb(a, r, g, b);
						}
		        	}
		        	return sourcePixels;
		        case MODE_OVERLAYFAST:
		        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
						rowStart = j*canvasWidth;
						patchRowStart = patchRow*patchWidth;
		        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
							index = rowStart+i;
							sourcePixel = sourcePixels[index];
							patchPixel = patchPixels[patchRowStart+patchColumn];
							sourceAlpha = Color.alpha(sourcePixel);
							patchAlpha = Color.alpha(patchPixel);
							
							// どちらかが透明なら不要
							if(sourceAlpha <= 0 || patchAlpha == 0){
								continue;
							}
							weight = patchAlpha / 255.0f;
							inverseWeight = 1.0f - weight;
							
							a = sourceAlpha < patchAlpha ? patchAlpha : sourceAlpha;
							r = (int)(Color.red(sourcePixel) * inverseWeight + Color.red(patchPixel) * weight);
							g = (int)(Color.green(sourcePixel) * inverseWeight + Color.green(patchPixel) * weight);
							b = (int)(Color.blue(sourcePixel) * inverseWeight + Color.blue(patchPixel) * weight);
							
							sourcePixels[index] = Color.argb(a, r, g, b);
						}
		        	}
		        	return sourcePixels;
		        case MODE_REPLACE:
		        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
						rowStart = j*canvasWidth;
						patchRowStart = patchRow*patchWidth;
		        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
							// 完全に上書き
							sourcePixels[rowStart+i] = patchPixels[patchRowStart+patchColumn];
						}
		        	}
		        	return sourcePixels;
		        case MODE_ASIS:
		        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
						rowStart = j*canvasWidth;
						patchRowStart = patchRow*patchWidth;
		        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
							patchPixel = patchPixels[patchRowStart+patchColumn];
							// 不透明にして上書き
							sourcePixels[rowStart+i] = Color.argb(255, Color.red(patchPixel), Color.green(patchPixel), Color.blue(patchPixel));
						}
		        	}
		        	return sourcePixels;
		        case MODE_INTERPOLATE:
		        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
						rowStart = j*canvasWidth;
						patchRowStart = patchRow*patchWidth;
		        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
							index = rowStart+i;
							sourcePixel = sourcePixels[index];
							patchPixel = patchPixels[patchRowStart+patchColumn];
							sourceAlpha = Color.alpha(sourcePixel);
							patchAlpha = Color.alpha(patchPixel);
							
							// 元画像が不透明か合成画像が透明なら不要
							if(sourceAlpha >= 255 || patchAlpha == 0){
								continue;
							}
							
							// 元画像の側を重みにする
							weight = sourceAlpha / 255.0f;
							inverseWeight = 1.0f - weight;
							
							// アルファ値は倍率が高いほう
							a = sourceAlpha < patchAlpha ? patchAlpha : sourceAlpha;
							r = (int)(Color.red(sourcePixel) * weight + Color.red(patchPixel) * inverseWeight);
							g = (int)(Color.green(sourcePixel) * weight + Color.green(patchPixel) * inverseWeight);
							b = (int)(Color.blue(sourcePixel) * weight + Color.blue(patchPixel) * inverseWeight);
							
							sourcePixels[index] = Color.argb(a, r, g, b);
						}
		        	}
		        	return sourcePixels;
		        case MODE_REDUCE:
		        	for(int j=startY, patchRow=0; j<startY+patchHeight; j++, patchRow++){
						rowStart = j*canvasWidth;
						patchRowStart = patchRow*patchWidth;
		        		for(int i=startX, patchColumn=0; i<startX+patchWidth; i++, patchColumn++){
							index = rowStart+i;
							patchAlpha = Color.alpha(patchPixels[patchRowStart+patchColumn]);
							
							// パッチが透明な部分だけ抜き取る
							if(patchAlpha != 0){
								continue;
							}
							sourcePixel = sourcePixels[index];
							sourcePixels[index] = Color.argb(patchAlpha, Color.red(sourcePixel), Color.green(sourcePixel), Color.blue(sourcePixel));
						}
		        	}
		        	return sourcePixels;
		        default:
		        	return sourcePixels;
		        }
			}
			catch(Exception ex){
				return sourcePixels;
			}
			
			// baseは画像全体を置き換える
			try{
				// Base replacement also resets the image and canvas size to the overlay's.
				imageWidth = partEntry.width;
				imageHeight = partEntry.height;
				canvasWidth = imageWidth;
				canvasHeight = imageHeight;
				sourcePixels = patchPixels;
			}
			catch(Exception ex){
				sourcePixels = patchPixels;
			}
		}		
		return sourcePixels;
	}
	
	/**
	 * 画像のサイズを読み込み
	 */
	private void loadImageSize(){
		// The canvas size is updated only when both bounds were read. A failed read leaves the
		// canvas at its previous values while the image size becomes -1.
		BitmapFactory.Options options = this.readImageBounds(imagePath);
		
		imageWidth = options.outWidth;
		imageHeight = options.outHeight;
		
		if(imageHeight != -1 && imageWidth != -1){
			canvasWidth = imageWidth;
			canvasHeight = imageHeight;
		}
	}
	
	/**
	 * 合成後の画素がすべて透明かどうかを記録する
	 */
	private void updateBlankFlag(){
		// blank is true only when every pixel is 0, the fully transparent value. An empty array
		// also counts as blank, and null pixels count as not blank.
		if(pixels != null){
			int[] defaultValues = new int[pixels.length];
			if(Arrays.equals(pixels, defaultValues) == true){
				blank = true;
				return;
			}
		}
		blank = false;
	}
	
	/**
	 * Creates the maps if needed, so it returns 0 before any animation line has been parsed.
	 */
	public int getAnimationCount() {
		ensureAnimations();
		
		return animations.size();
	}
	
	
	/**
	 * Concatenates the frames of every animation whose interval equals the frequency code into one
	 * AnimationDrawable, in ascending animation id, copying each frame's duration. It returns null
	 * when there are no animations or when none contributed a frame.
	 */
	public AnimationDrawable getAnimationsOfKind(int frequency, Resources resources){
		if(animations != null){
			AnimationDrawable animation = new AnimationDrawable();

			Set<Entry<Integer, Animation2>> entries = animations.entrySet();
			Iterator<Entry<Integer, Animation2>> eachAnimations = entries.iterator();
			Entry<Integer, Animation2> each = null;
			Animation2 currentAnimation = null;

			AnimationDrawable animationDrawable = null;
			while(eachAnimations.hasNext() == true){
				each = eachAnimations.next();
				currentAnimation = each.getValue();
				if(currentAnimation != null){
					if(currentAnimation.interval == frequency){
						animationDrawable = currentAnimation.buildDrawable(resources);
						if(animationDrawable != null){
							int frameCount = animationDrawable.getNumberOfFrames();
							for(int i=0; i<frameCount; i++){
								animation.addFrame(animationDrawable.getFrame(i), animationDrawable.getDuration(i));
							}
						}
					}
				}
			}
			if(animation.getNumberOfFrames() <= 0){
				return null;
			}
			return animation;
		}
		return null;
	}
	
	/**
	 * @param idText
	 * @param resources
	 * @return
	 */
	public AnimationDrawable getAnimationDrawable(String idText, Resources resources) {
		// Builds the drawable for one animation id, or returns null for a non-numeric or unknown
		// id. Sequence animations use RandomAnimationSet's own buildDrawable.
		AnimationDrawable animation = null;
		int id;
		try{
			// アニメID
			id = Integer.parseInt(idText);
		}
		catch(Exception ex){
			return animation;
		}
		if(animations != null && animations.containsKey(id) == true){
			Animation2 frames = (Animation2)animations.get(id);
			if(frames != null){
				if(frames instanceof RandomAnimationSet){
					try {
						animation = ((RandomAnimationSet)frames).buildDrawable(resources);
					}
					catch(ClassCastException ex) {
						animation = frames.buildDrawable(resources);
					}
				}
				else{
					animation = frames.buildDrawable(resources);
				}

				return animation;
			}
		}
		return null;
	}
	
	/**
	 * 画像生成
	 */
	public BitmapDrawable buildDrawable(Resources resources){
		// Composites once and caches the pixels, and later calls go straight to making a new
		// bitmap from the cache. For mode 0, a failed base decode is replaced by blank pixels
		// sized from the tallest frame or patch. Mode -1 returns null without touching blank. An
		// overlay surface without overlays returns the previous drawable before blank is updated.
		if(mode == 0){
			if(pixels == null){
				// まずは画像DecodeとInsert対応
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				if(imageHeight != canvasHeight){
					options.outHeight = canvasHeight;
				}
				if(imageWidth != canvasWidth){
					options.outWidth = canvasWidth;
				}
				
				int[] baseSurfacePixels = decodeSurfacePixels(imagePath, options);
				
				if(baseSurfacePixels == null) {
					baseSurfacePixels = createBlankPixels();
				}
				
				if(animations != null){
					Set<Entry<Integer, Animation2>> entries = animations.entrySet();
					Iterator<Entry<Integer, Animation2>> eachAnimations = entries.iterator();
					Entry<Integer, Animation2> each = null;
					Animation2 currentAnimation = null;
					AnimationFrame frame = null;
					while(eachAnimations.hasNext() == true){
						each = eachAnimations.next();
						currentAnimation = each.getValue();
						// このループをもうちょっとキレイに書き直せるかも
						if(currentAnimation != null && currentAnimation.interval != MODE_STOP && currentAnimation.interval != MODE_MOVE){
							int frameCount = currentAnimation.getFrameCount();
							// The body runs once, with i as the last frame index, or with -1 for
							// an empty animation, which is skipped. Only the final frame of each
							// animation is drawn into the still image.
							for(int i=frameCount-1; i<frameCount; i++){
								if(i < 0){
								}
								else{
									frame = (AnimationFrame)currentAnimation.frames.get(i);
									if(frame != null){
										// アニメパス
										if(frame.patternKey.length() > 0 && frame.patternKey.equals("-1") == false && frame.type != MODE_START){
											baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, frame);
											this.dirty = true;
										}
										else if(i >= 2 && frame.type == MODE_START){
											frame = (AnimationFrame)currentAnimation.frames.get(i-1);
											if(frame.patternKey.length() > 0 && frame.patternKey.equals("-1") == false){
												baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, frame);
												this.dirty = true;
											}
										}
									}
								}
							}
						}
					}
				}
				// コリジョンはアクティブなし　定義なしの可能性がある
				int[] composedPixels = applyAllPatches(baseSurfacePixels);
				if(composedPixels != null){
					try{
						this.pixels = Arrays.copyOf(composedPixels, composedPixels.length);
					}
					catch(Exception ex){
					}
				}
			}
			Bitmap bitmap = null;
			if(this.pixels != null){
				// createBitmap reads the array as rows of canvasWidth, so the array must hold at
				// least canvasWidth × canvasHeight pixels.
				bitmap = Bitmap.createBitmap(pixels, canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
				drawable = new BitmapDrawable(resources, bitmap); 
			}
		}
		// 未定義サーフェス。エラー
		else if(mode == -1){
			return null;
		}
		else{
			if(pixels == null){
				// The first overlay is the base, and the rest are blended over it in list order
				// before animations and patches.
				int overlayCount = overlays.size();
				if(overlayCount <= 0){
					return drawable;
				}
				Callout main = (Callout)overlays.get(0);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				if(imageHeight != canvasHeight){
					options.outHeight = canvasHeight;
				}
				if(imageWidth != canvasWidth){
					options.outWidth = canvasWidth;
				}
				/** base画像を取得*/
				int[] baseSurfacePixels = decodeSurfacePixels(main.label, options);
				for(int i=1; i<overlayCount; i++){
					baseSurfacePixels = applyOverlay(baseSurfacePixels, (Callout)overlays.get(i));
				}
				if(animations != null){
					Set<Entry<Integer, Animation2>> entries = animations.entrySet();
					Iterator<Entry<Integer, Animation2>> eachAnimations = entries.iterator();
					Entry<Integer, Animation2> each = null;
					Animation2 currentAnimation = null;
					AnimationFrame entry = null;
					while(eachAnimations.hasNext() == true){
						each = eachAnimations.next();
						currentAnimation = each.getValue();
						// このループをもうちょっとキレイに書き直せるかも
						if(currentAnimation != null && currentAnimation.interval != MODE_STOP && currentAnimation.interval != MODE_MOVE){
							int frameCount = currentAnimation.getFrameCount();
							for(int i=frameCount-1; i<frameCount; i++){
								if(i < 0){
								}
								else{
									entry = (AnimationFrame)currentAnimation.frames.get(i);
									if(entry != null){
										if(entry.patternKey.length() > 0 && entry.patternKey.equals("-1") == false && entry.type != MODE_START){
											baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, entry);
											dirty = true;
										}
										else if(i >= 2 && entry.type == MODE_START){
											entry = (AnimationFrame)currentAnimation.frames.get(i-1);
											if(entry.patternKey.length() > 0 && entry.patternKey.equals("-1") == false){
												baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, entry);
												dirty = true;
											}
										}
									}
								}
							}
						}
					}
				}
				
				// コリジョンはアクティブなし　定義なしの可能性がある
				int[] composedPixels = applyAllPatches(baseSurfacePixels);
				try{
					// This branch has no null check. A null composite throws inside the try and
					// leaves pixels null, so no new drawable is built.
					this.pixels = Arrays.copyOf(composedPixels, composedPixels.length);
				}
				catch(Exception ex){
				}
			}
			
			Bitmap bitmap = null;
			if(this.pixels != null){
				bitmap = Bitmap.createBitmap(pixels, canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
				drawable = new BitmapDrawable(resources, bitmap); 
			}		
		}
		updateBlankFlag();
		
		return drawable;
	}

	/**
	 * IDからアニメーション取得
	 * @param idText
	 * @return
	 */
	public Animation2 getAnimationById(String idText) {
		// Returns null for a non-numeric id, an unknown id, or when no animation exists yet.
		Animation2 animation = null;
		
		if(animations != null){
			int id;
			try{
				// アニメID
				id = Integer.parseInt(idText);
			}
			catch(Exception ex){
				return animation;
			}
			
			animation = (Animation2)animations.get(id);
		}
		return animation;
	}
	
	/**
	 * 指定した頻度のアニメーションIDを一つ選ぶ
	 * @param trigger アニメの頻度
	 * @return 該当するアニメのID
	 */
	public String pickAnimationId(int trigger){
		// Picks one id listed under the frequency code. A single listed id is returned without
		// checks. From several, only ids whose animation exists, has a frame and does not start
		// with a start or stop frame are eligible, and one is chosen uniformly. With "3,7,12"
		// where 7 has no frames, the result is 3 or 12.
		if(animationIds != null && animationIds.containsKey(trigger) == true){
			String ids = (String)animationIds.get(trigger);
			String[] idList = ids.split(",");
			if(idList == null || idList.length == 1){
				return ids;
			}
			else{
				ArrayList choices = new ArrayList();
				for(int i=0; i<idList.length; i++){
					ids = null;
					int id;
					try{
						// アニメID
						id = Integer.parseInt(idList[i]);
					}
					catch(Exception ex){
						// ids was set to null at the top of the loop, so a non-numeric item makes
						// the whole call return null.
						return ids;
					}
					
					// 存在しない場合は無視
					if(animations != null && animations.containsKey(id) == true){
						Animation2 animation = (Animation2)animations.get(id);
						if(animation.frames == null || animation.frames.size() < 1){
						}
						else{
							AnimationFrame frame = (AnimationFrame)animation.frames.get(0);
							if(frame.type == MODE_START || frame.type == MODE_STOP){
							}
							else{
								choices.add(idList[i]);
							}
							
						}
					}
				}
				if(choices.size() == 1){
					return (String)choices.get(0);
				}
				else if(choices.size() >= 2){
					return (String)choices.get((int)(Math.random()*choices.size()));
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * 指定ID範囲のパッチを適用するか
	 * @param patchId
	 * @param enabled
	 */
	public void setPatchEnabled(int patchId, boolean enabled){
		// Switches a binding group on or off. An unknown id gets a new empty group holding the
		// flag. Regions and hitboxes are matched on the part of their key before the underscore,
		// which is the surface number given to addCompositeEntry or addPatchGroup, not the region
		// number. For example, key "-1_3" matches patchId -1.
		if(bindings == null){
			bindings = new TreeMap();
		}
		if(bindings.containsKey(patchId) == true){
			ElementGroup elementGroup = (ElementGroup)bindings.get(patchId);
			if(elementGroup != null){
				elementGroup.setEnabled(enabled);
			}
		}
		else{
			ElementGroup elementGroup = new ElementGroup(this);
			elementGroup.enabled = enabled;
			bindings.put(patchId, elementGroup);
		}
		if(compositePatches != null){
			Iterator iter = compositePatches.entrySet().iterator();
			while(iter.hasNext() == true){
				Entry entry = (Entry)iter.next();
				String key = (String)entry.getKey();
				String[] subKeys = key.split("_");
				if(subKeys[0].equalsIgnoreCase(patchId+"") == true){
					((Region)entry.getValue()).setVisible(enabled);
				}
			}
		}
		if(bindPatches != null){
			Iterator iter = bindPatches.entrySet().iterator();
			while(iter.hasNext() == true){
				Entry entry = (Entry)iter.next();
				String key = (String)entry.getKey();
				String[] subKeys = key.split("_");
				if(subKeys[0].equalsIgnoreCase(patchId+"") == true){
					((Hitbox)entry.getValue()).setEnabled(enabled);
				}
			}
		}
	}
	/**
	 * Creates the map if needed, so it returns 0 before any composite or rect bind line.
	 */
	public int getCompositePatchCount(){
		ensureCompositePatches();
		return compositePatches.size();
	}
	
	/**
	 * Creates the map if needed, so it returns 0 before any polygon bind line.
	 */
	public int getBindPatchCount(){
		ensureBindPatches();
		return bindPatches.size();
	}
	
	public int[] buildPixels(){
		// Recomputes the composite on every call and stores it in pixels, unlike buildDrawable,
		// which reuses the cache. applyPatch calls it on nested part surfaces. The mode 0 branch
		// has no blank fallback: if no array comes out of the steps below, pixels keeps its
		// previous value.
		if(mode == 0){
			// まずは画像DecodeとInsert対応
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			if(imageHeight != canvasHeight){
				options.outHeight = canvasHeight;
			}
			if(imageWidth != canvasWidth){
				options.outWidth = canvasWidth;
			}
			
			int[] baseSurfacePixels = decodeSurfacePixels(imagePath, options);
			
			if(animations != null){
				Set<Entry<Integer, Animation2>> entries = animations.entrySet();
				Iterator<Entry<Integer, Animation2>> eachAnimations = entries.iterator();
				Entry<Integer, Animation2> each = null;
				Animation2 currentAnimation = null;
				AnimationFrame frame = null;
				while(eachAnimations.hasNext() == true){
					each = eachAnimations.next();
					currentAnimation = each.getValue();
					// このループをもうちょっとキレイに書き直せるかも
					if(currentAnimation != null && currentAnimation.interval != MODE_STOP && currentAnimation.interval != MODE_MOVE){
						int frameCount = currentAnimation.getFrameCount();
						for(int i=frameCount-1; i<frameCount; i++){
							if(i < 0){
							}
							else{
								frame = (AnimationFrame)currentAnimation.frames.get(i);
								if(frame != null){
									// アニメパス
									if(frame.patternKey.length() > 0 && frame.patternKey.equals("-1") == false && frame.type != MODE_START){
										baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, frame);
										dirty = true;
									}
									else if(i >= 2 && frame.type == MODE_START){
										frame = (AnimationFrame)currentAnimation.frames.get(i-1);
										if(frame.patternKey.length() > 0 && frame.patternKey.equals("-1") == false){
											baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, frame);
											dirty = true;
										}
									}
								}
							}
						}
					}
				}
			}
			
			// コリジョンはアクティブなし　定義なしの可能性がある
			int[] composedPixels = applyAllPatches(baseSurfacePixels);
			if(composedPixels != null){
				pixels = Arrays.copyOf(composedPixels, composedPixels.length);
			}
		}
		// 未定義サーフェス。エラー
		else if(mode == -1){
			return null;
		}
		else {
			// Same overlay-first path as in buildDrawable, but it returns null when no overlay was
			// kept.
			int overlayCount = overlays.size();
			if(overlayCount <= 0){
				return null;
			}
			Callout main = (Callout)overlays.get(0);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			if(imageHeight != canvasHeight){
				options.outHeight = canvasHeight;
			}
			if(imageWidth != canvasWidth){
				options.outWidth = canvasWidth;
			}
			/** base画像を取得*/
			int[] baseSurfacePixels = decodeSurfacePixels(main.label, options);
			for(int i=1; i<overlayCount; i++){
				baseSurfacePixels = applyOverlay(baseSurfacePixels, (Callout)overlays.get(i));
			}
			if(animations != null){
				Set<Entry<Integer, Animation2>> entries = animations.entrySet();
				Iterator<Entry<Integer, Animation2>> eachAnimations = entries.iterator();
				Entry<Integer, Animation2> each = null;
				Animation2 currentAnimation = null;
				AnimationFrame entry = null;
				while(eachAnimations.hasNext() == true){
					each = eachAnimations.next();
					currentAnimation = each.getValue();
					// このループをもうちょっとキレイに書き直せるかも
					if(currentAnimation != null && currentAnimation.interval != MODE_STOP && currentAnimation.interval != MODE_MOVE){
						int frameCount = currentAnimation.getFrameCount();
						for(int i=frameCount-1; i<frameCount; i++){
							if(i < 0){
							}
							else{
								entry = (AnimationFrame)currentAnimation.frames.get(i);
								if(entry != null){
									if(entry.patternKey.length() > 0 && entry.patternKey.equals("-1") == false && entry.type != MODE_START){
										baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, entry);
										dirty = true;
									}
									else if(i >= 2 && entry.type == MODE_START){
										entry = (AnimationFrame)currentAnimation.frames.get(i-1);
										if(entry.patternKey.length() > 0 && entry.patternKey.equals("-1") == false){
											baseSurfacePixels = currentAnimation.applyFrame(baseSurfacePixels, entry);
											dirty = true;
										}
									}
								}
							}
						}
					}
				}
			}
			
			// コリジョンはアクティブなし　定義なしの可能性がある
			int[] composedPixels = applyAllPatches(baseSurfacePixels);
			if(composedPixels != null){
				pixels = Arrays.copyOf(composedPixels, composedPixels.length);
			}
		}
		return pixels;
	}
	
	public int[] getRawPixels(){
		// Returns the decoded base image, with overlays blended for an overlay surface, but
		// without animation frames or patches, and caches nothing.
		if(mode == 0){
			// まずは画像DecodeとInsert対応
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			if(imageHeight != canvasHeight){
				options.outHeight = canvasHeight;
			}
			if(imageWidth != canvasWidth){
				options.outWidth = canvasWidth;
			}
			
			return decodeSurfacePixels(imagePath, options);
		}
		// 未定義サーフェス。エラー
		else if(mode == -1){
			return null;
		}
		else{
			int overlayCount = overlays.size();
			if(overlayCount <= 0){
				return null;
			}
			Callout main = (Callout)overlays.get(0);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			if(imageHeight != canvasHeight){
				options.outHeight = canvasHeight;
			}
			if(imageWidth != canvasWidth){
				options.outWidth = canvasWidth;
			}
			/** base画像を取得*/

			int[] baseSurfacePixels = decodeSurfacePixels(main.label, options);
			for(int i=1; i<overlayCount; i++){
				baseSurfacePixels = applyOverlay(baseSurfacePixels, (Callout)overlays.get(i));
			}
			return baseSurfacePixels;
		}
	}
	
	/**
	 * ベース画像が読み込めなかったときに空のサーフェスを生成するため
	 */
	int [] createBlankPixels(){
		// Sizes an all-transparent canvas from the tallest drawable frame or patch and sets the
		// image and canvas size to it. The width comes from that tallest item, not the widest, so
		// frames of 100×80 and 60×120 give 60×120. With no candidates the array is empty and the
		// sizes are unchanged.
		int height = 0;
		int width = 0;
		if(animations != null){
			Iterator<?> iter = animations.entrySet().iterator();
			
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				if(entry == null) {
					continue;
				}
				Animation2 animation = (Animation2)entry.getValue();
				if(animation != null && animation.frames != null) {
					Iterator<?> frames = animation.frames.iterator();
					while(frames.hasNext()) {
						AnimationFrame frame = (AnimationFrame)frames.next();
						if(frame != null && frame.patternKey.length() > 0 && frame.patternKey.equals("-1") == false && frame.type != MODE_START) {
							
							if(frame.height > height) {
								height = frame.height;
								width = frame.width;
								this.imageHeight = frame.height;
								this.imageWidth = frame.width;
								this.canvasHeight = frame.height;
								this.canvasWidth = frame.width;
							}
						}
					}
				}
			}
		}
		// Patches are checked after frames and replace the size only when strictly taller, so on a
		// tie the frame's size wins.
		if(bindings != null){
			Iterator<?> iter = bindings.entrySet().iterator();
			
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				if(entry == null) {
					continue;
				}
				ElementGroup elementGroup = (ElementGroup)entry.getValue();
				if(elementGroup != null && elementGroup.entries != null) {
					Iterator<?> patchEntries = elementGroup.entries.iterator();
					while(patchEntries.hasNext()) {
						PatternEntry patch = (PatternEntry)patchEntries.next();
						if(patch != null && patch.pattern.length() > 0 && patch.pattern.equals("-1") == false) {
							
							if(patch.height > height) {
								height = patch.height;
								width = patch.width;
								this.imageHeight = patch.height;
								this.imageWidth = patch.width;
								this.canvasHeight = patch.height;
								this.canvasWidth = patch.width;
							}
						}
					}
				}
			}
		}
		// Zero-filled, so every pixel is fully transparent. The length is height × width.
		return new int[height * width];
	}
	
	/**
	 * Reflects the last buildDrawable call that reached updateBlankFlag, and is false until then.
	 */
	public boolean isBlank(){
		return blank;
	}
	
}
