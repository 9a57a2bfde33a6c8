/*
 * Builds one surface animation as an Android AnimationDrawable. buildDrawable walks the frames in
 * order. Each frame does one of three things: it reuses the owner surface's own drawable, copies
 * another animation's frames, or composes a pixel array. A composed array starts from the owner's
 * raw pixels and then takes, in order, the last frames of other animations when the owner is
 * dirty, the owner's patches below and above this id, and this frame's layer drawn by applyFrame
 * in one of several modes. The result is cached, and the owner's canvas size sets each bitmap's
 * size.
 */
package com.welrora.ukagakaforandroid;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Animations are ordered by id against the owner's other animations: lower ids are composed under
 * this one, higher ids over it.
 */
class Animation2
{
	final Surface owner;
	int id;
	/**
	 * An interval of 5 or 8 keeps this animation's last frame out of the pictures other animations
	 * compose.
	 */
	int interval;
	/**
	 * Set when a null frame is met; from then on buildDrawable returns null at once.
	 */
	boolean broken = false;
	List frames;
	/**
	 * Stays null after an empty list or a failed build, so those cases are retried on the next
	 * call.
	 */
	AnimationDrawable drawable = null;

	Animation2(Surface surface)
	{
		owner = surface;
	}
	Animation2(Surface surface,int id,int interval)
	{
		owner = surface;
		this.id = id;
		this.interval = interval;
	}

	/**
	 * Returns the cached drawable if there is one. Otherwise it returns null for a broken
	 * animation, a null or empty frame list, or any exception. A frame whose picture can't be made
	 * is skipped rather than failing the whole animation.
	 */
	AnimationDrawable buildDrawable(Resources resources)
	{
		if (drawable != null) {
			return drawable;
		} else {
			if ((broken)||(frames == null)) {return null;} else { 
				AnimationDrawable res = null;
				int cnt = frames.size();
				if (cnt > 0) { 
					res = new AnimationDrawable();
					try {
						for (int i = 0; i < cnt; i++) {
							AnimationFrame frame = (AnimationFrame) frames.get(i);
							if (frame == null) {
								broken = true;
								return null;
							} else {
								{
									if (frame.type == -1) { //the surface's own image as the frame
										// A timeScale of 0 keeps the duration as given; any other
										// value multiplies it by 10, e.g. 5 becomes 50 ms.
										if (frame.timeScale == 0) {
											res.addFrame(owner.buildDrawable(resources),frame.duration);
										} else {
											res.addFrame(owner.buildDrawable(resources),frame.duration * 10);
										}
									} else if (frame.type == Surface.MODE_START) { //frames taken from another animation
										// A start frame copies the frames of the animation whose id is in
										// frameRef; a frameRef that does not parse as an int skips
										// this frame.
										int refAnimationId = -1;
										try {
											refAnimationId = Integer.parseInt(frame.frameRef);
										} catch (Exception ignore) {
											continue;
										}
										// The referenced animation is built, or taken from its
										// cache, and its frames are appended with their own
										// durations. A missing id or a null result adds nothing.
										Animation2 anmRef = (Animation2) owner.animations.get(refAnimationId);
										if (anmRef != null) {
											AnimationDrawable refDrawable = anmRef.buildDrawable(resources);
											if (refDrawable != null) {
												for (int f = 0; f < refDrawable.getNumberOfFrames(); f++) {
													res.addFrame(refDrawable.getFrame(f), refDrawable.getDuration(f));
												}
											}
										}
									} else {
										int[] frameBmp;
										frameBmp = owner.getRawPixels();
										// Other animations' last frames are layered in only while
										// the owner is dirty.
										if ((owner.dirty)&&(owner.animations != null)) {
											//apply LOWER sticky frames first (while frameBmp is base picture)
											for (Map.Entry me : (Set<Map.Entry>) owner.animations.entrySet()) {
												Animation2 anmOther = (Animation2) me.getValue();
												// This break leaves the for loop, not the do block.
												// Iteration stops at the first null entry or the
												// first id not below this one, so only entries met
												// before that in the map's order count as lower.
												if ((anmOther == null) || (anmOther.id >= id)) {break;}
												// The do-while(false) lets each break below skip
												// just this animation and move on to the next entry.
												do {
													if ((anmOther.interval == 8)||(anmOther.interval == 5)) {break;}
													int lastIndex = anmOther.getFrameCount() - 1;
													if (lastIndex < 0) {break;} else {
														AnimationFrame lastFrame = (AnimationFrame) anmOther.frames.get(lastIndex);
														if (lastFrame == null) {break;} else {
															//no changes for -1 or empty
															if ((lastFrame.patternKey.length() > 0) && (!lastFrame.patternKey.equals("-1")) && (lastFrame.type != Surface.MODE_START)) {
																frameBmp = anmOther.applyFrame(frameBmp,lastFrame);
															} else if ((lastIndex >= 2)&&(lastFrame.type == Surface.MODE_START)) { //last frame refers another animation: use the one before it
																// Needs at least three frames; e.g. with frames 0 to
																// 2 and frame 2 a start frame, frame 1 is drawn
																// instead.
																AnimationFrame previousFrame = (AnimationFrame) anmOther.frames.get(lastIndex - 1);
																if ((previousFrame.patternKey.length() > 0) && (!previousFrame.patternKey.equals("-1"))) {
																	frameBmp = anmOther.applyFrame(frameBmp,previousFrame);
																}
															}
														}
													}
												} while (false);
											}
										}
										//
										frameBmp = applyFrame(owner.applyPatchesBelow(id,frameBmp),frame);
										//apply UPPER sticky frames next (while frameBmp may reflect aboves)
										if ((owner.dirty)&&(owner.animations != null)) {
											for (Map.Entry me : (Set<Map.Entry>) owner.animations.entrySet()) {
												Animation2 anmOther = (Animation2) me.getValue();
												if ((anmOther != null)) {
													// Unlike the lower pass, every entry is checked;
													// null entries and ids not above this one are passed
													// over without ending the loop.
													if (anmOther.id > id) {
														do {
															if ((anmOther.interval == 8)||(anmOther.interval == 5)) {break;}
															int lastIndex = anmOther.getFrameCount() - 1;
															if (lastIndex < 0) {break;} else {
																AnimationFrame lastFrame = (AnimationFrame) anmOther.frames.get(lastIndex);
																if (lastFrame == null) {break;} else {
																	if ((lastFrame.patternKey.length() > 0) && (!lastFrame.patternKey.equals("-1"))) {
																		//no changes for -1 or empty
																		if (lastFrame.type != Surface.MODE_BASE) {
																			frameBmp = applyFrame(frameBmp,lastFrame);
																		}
																	}
																}
															}
														} while (false);
													}
												}
											}
										}
										//
										frameBmp = owner.applyPatchesAbove(id,frameBmp);
										//
										if ((frameBmp != null) && (owner.canvasWidth > 0) && (owner.canvasHeight > 0)) {
											Bitmap bmp = Bitmap.createBitmap(frameBmp,owner.canvasWidth,owner.canvasHeight,Bitmap.Config.ARGB_8888);
											BitmapDrawable dr = new BitmapDrawable(resources, bmp);
											if (frame.timeScale == 0) {
												res.addFrame(dr, frame.duration);
											} else {
												res.addFrame(dr, frame.duration * 10);
											}
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						res = null;
					}
					drawable = res;
				}
				return res;
			}
		}
	}

	/**
	 * Draws one layer onto basePattern and returns the picture to use next. The layer's pixels
	 * come from an element surface when the pattern key, or a random choice for it, names one;
	 * otherwise they come from the image at layer.path. Most modes change basePattern in place and
	 * return it. On failure the input array comes back, keeping any pixels already written.
	 */
	int[] applyFrame(int[] basePattern,AnimationFrame layer)
	{
		int[] res = basePattern;
		if (basePattern == null) {return null;} else {
			int subsurf = -1;
			try {//the pattern key may be a surface id
				subsurf = Integer.parseInt(layer.patternKey);
			} catch (Exception ignore) {}
			// A non-numeric key leaves subsurf at -1, which also matches an owner surfaceId of -1.
			if (owner.surfaceId == subsurf) {
				return res; // no action
			} else {
				int[] animPixels = null;
				if (owner.elementMap != null) {
					do {
						try {
							// A random id is drawn on every call, so each build of the drawable
							// can show a different element.
							if ((owner.randomChoices != null) && (owner.randomChoices.containsKey(layer.patternKey))) {
								String[] elem = (String[]) owner.randomChoices.get(layer.patternKey);
								int rch = new Random().nextInt(elem.length);
								subsurf = Integer.parseInt(elem[rch]);
								//we'll roll the element dice
							}
							//
							Surface subSurface = null;
							// The sub surface shares the owner's base path, element map, random
							// choices and bindings, and its canvas size becomes the layer size.
							if ((subsurf != -1) && (owner.elementMap.containsKey(String.valueOf(subsurf)))) {
								subSurface = new Surface (owner.basePath,subsurf,(List) owner.elementMap.get(String.valueOf(subsurf)),owner.elementMap,owner.randomChoices,owner.bindings);
							}
							if (subSurface != null) {
								layer.width = subSurface.canvasWidth;
								layer.height = subSurface.canvasHeight;
								animPixels = subSurface.buildPixels();
							}
						} catch (Exception ignore) {}
					} while (false);
				}

				// Also reached when building an element surface threw, since those errors are
				// swallowed above.
				if (animPixels == null) {
					//decode image from file
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap layerImg = BitmapFactory.decodeFile(layer.path,opt);
					if (layerImg == null) {return res;}
					// A trailing .png is swapped for .pna, e.g. face.png gives face.pna.
					String layerImgPna = layer.path.replaceAll("\\.png$",".pna");
					File pnaFile = new File(layerImgPna);
					if (!pnaFile.exists()) {
						//without a mask file the top-left pixel gives the transparent color
						int base = layerImg.getPixel(0,0);
						animPixels = owner.getPixelsMaskingColor(layerImg,base);
					} else {
						Bitmap layerMask = BitmapFactory.decodeFile(layerImgPna, opt);
						if (layerMask != null) {
							// Mask luminance gives the alpha. If that yields null, or if the mask
							// can't be decoded, the top-left color key is used instead.
							animPixels = owner.getPixelsWithMaskLuma(layerImg,layerMask);
							layerMask.recycle();
							if (animPixels == null) {
								int base = layerImg.getPixel(0,0);
								animPixels = owner.getPixelsMaskingColor(layerImg,base);
							}
						} else {
							int base = layerImg.getPixel(0,0);
							animPixels = owner.getPixelsMaskingColor(layerImg,base);
						}
					}
					layer.width = layerImg.getWidth();
					layer.height = layerImg.getHeight();
					layerImg.recycle(); //eventually recycle unused bitmaps
				}

				if (animPixels != null) {
					try {
						switch(layer.type) {
						case Surface.MODE_BASE: //the overlay replaces the whole image
							// This also resizes the owner's image and canvas to the layer, which
							// later layers and the bitmap made in buildDrawable then use.
							owner.imageWidth = layer.width;
							owner.imageHeight = layer.height;
							owner.canvasWidth = owner.imageWidth;
							owner.canvasHeight = owner.imageHeight;
							res = animPixels;
							break;
						case Surface.MODE_OVERLAY: //blend the overlay over the base by its alpha
							{
								// Overlay pixel (sx - targetX, sy - targetY) lands on canvas index
								// sy * canvasWidth + sx. An index outside either array throws, and
								// the rows drawn so far are kept.
								int targetX = layer.startX;
								int targetY = layer.startY;
								int widthA = layer.width;
								int heightA = layer.height;
								for (int sy = targetY; sy < (targetY + heightA); sy++) {
									int overlayRow = (sy - targetY) * widthA; //this is as index of overlay image
									int canvasRow = sy * owner.canvasWidth;  //this is as index of canvas image
									for (int sx = targetX; sx < (targetX + widthA); sx++) {
										int bmpColor = basePattern[canvasRow + sx];//pos of base
										int frameColor = animPixels[(sx - targetX) + overlayRow];//pos of overlay
										int bottomAla = Color.alpha(bmpColor);
										int topAla = Color.alpha(frameColor);
										if (topAla != 0) {
											float topRate = topAla / 255.0F;
											float bottomRate = 1.0F - topRate;
											int raMax = (bottomAla < topAla) ? topAla : bottomAla;
											// Each channel is base*(1-a) + top*a with a = top
											// alpha/255, and alpha is the larger of the two. E.g.
											// base red 200 alpha 255 under top red 100 alpha 128
											// gives red 149, alpha 255.
											basePattern[canvasRow + sx] = Color.argb(raMax,(int) ((Color.red(bmpColor) * bottomRate) + (Color.red(frameColor) * topRate)),(int) ((Color.green(bmpColor) * bottomRate) + (Color.green(frameColor) * topRate)),(int) ((Color.blue(bmpColor) * bottomRate) + (Color.blue(frameColor) * topRate)));
										}
									}
								}
							}
							res = basePattern;
							break;
						case Surface.MODE_OVERLAYFAST: //blend the overlay only where the base is not transparent
							{
								int targetX = layer.startX;
								int targetY = layer.startY;
								int widthA = layer.width;
								int heightA = layer.height;
								for (int sy = targetY; sy < (targetY + heightA); sy++) {
									int overlayRow = (sy - targetY) * widthA; //this is as index of overlay image
									int canvasRow = sy * owner.canvasWidth;  //this is as index of canvas image
									for (int sx = targetX; sx < (targetX + widthA); sx++) {
										int bmpColor = basePattern[canvasRow + sx];//pos of base
										int frameColor = animPixels[(sx - targetX) + overlayRow];//pos of overlay
										int bottomAla = Color.alpha(bmpColor);
										int topAla = Color.alpha(frameColor);
										// Fully transparent base pixels are left untouched, so the
										// layer shows only inside the base's shape.
										if ((bottomAla > 0) && (topAla != 0)) {
											float topRate = topAla / 255.0F;
											float bottomRate = 1.0F - topRate;
											int raMax = (bottomAla < topAla) ? topAla : bottomAla;
											basePattern[canvasRow + sx] = Color.argb(raMax,(int) ((Color.red(bmpColor) * bottomRate) + (Color.red(frameColor) * topRate)),(int) ((Color.green(bmpColor) * bottomRate) + (Color.green(frameColor) * topRate)),(int) ((Color.blue(bmpColor) * bottomRate) + (Color.blue(frameColor) * topRate)));
										}
									}
								}
							}
							res = basePattern;
							break;
						case Surface.MODE_REPLACE: //copy the overlay pixels as they are
							{
								int targetX = layer.startX;
								int targetY = layer.startY;
								int widthA = layer.width;
								int heightA = layer.height;
								for (int sy = targetY; sy < (targetY + heightA); sy++) {
									int overlayRow = (sy - targetY) * widthA; //this is as index of overlay image
									int canvasRow = sy * owner.canvasWidth;  //this is as index of canvas image
									for (int sx = targetX; sx < (targetX + widthA); sx++) {
										// Alpha is copied too, so transparent overlay pixels make
										// the base transparent there.
										basePattern[canvasRow + sx] = animPixels[(sx - targetX) + overlayRow];
									}
								}
							}
							res = basePattern;
							break;
						case Surface.MODE_ASIS: //copy the overlay pixels as opaque
							{
								int targetX = layer.startX;
								int targetY = layer.startY;
								int widthA = layer.width;
								int heightA = layer.height;
								for (int sy = targetY; sy < (targetY + heightA); sy++) {
									int overlayRow = (sy - targetY) * widthA; //this is as index of overlay image
									int canvasRow = sy * owner.canvasWidth;    //this is as index of canvas image
									for (int sx = targetX; sx < (targetX + widthA); sx++) {
										int frameColor = animPixels[(sx - targetX) + overlayRow];//pos of overlay
										basePattern[canvasRow + sx] = Color.argb(255,Color.red(frameColor),Color.green(frameColor),Color.blue(frameColor));
									}
								}
							}
							res = basePattern;
							break;
						case Surface.MODE_INTERPOLATE: //put the overlay behind the base
							{
								int targetX = layer.startX;
								int targetY = layer.startY;
								int widthA = layer.width;
								int heightA = layer.height;
								for (int sy = targetY; sy < (targetY + heightA); sy++) {
									int overlayRow = (sy - targetY) * widthA;  //this is as index of overlay image
									int canvasRow = sy * owner.canvasWidth;    //this is as index of canvas image
									for (int sx = targetX; sx < (targetX + widthA); sx++) {
										int bmpColor = basePattern[canvasRow + sx]; //pos of base
										int frameColor = animPixels[(sx - targetX) + overlayRow];//pos of overlay
										int bottomAla = Color.alpha(bmpColor);
										int topAla = Color.alpha(frameColor);
										// do when bottom is not opaque and top is not transparent
										if ((bottomAla < 255) && (topAla != 0)) {
											// The weights come from the base alpha, e.g. a base
											// alpha of 0 takes the overlay's color and alpha
											// unchanged.
											float bottomRate = bottomAla / 255.0F;
											float topRate = 1.0F - bottomRate;
											int raMax = (bottomAla < topAla) ? topAla : bottomAla;
											basePattern[canvasRow + sx] = Color.argb(raMax,(int) (Color.red(bmpColor) * bottomRate + Color.red(frameColor) * topRate),(int) (Color.green(bmpColor) * bottomRate + Color.green(frameColor) * topRate),(int) (Color.blue(bmpColor) * bottomRate + Color.blue(frameColor) * topRate));
										}
									}
								}
							}
							res = basePattern;
							break;
						case Surface.MODE_REDUCE: //make the base transparent where the overlay is transparent
							{
								int targetX = layer.startX;
								int targetY = layer.startY;
								int widthA = layer.width;
								int heightA = layer.height;
								for (int sy = targetY; sy < (targetY + heightA); sy++) {
									int overlayRow = (sy - targetY) * widthA; //1st index of overlay image
									int canvasRow = sy * owner.canvasWidth;  //2nd index of canvas image
									for (int sx = targetX; sx < (targetX + widthA); sx++) {
										int canvasIndex = canvasRow + sx;           //2nd
										int fromFrame = animPixels[(sx - targetX) + overlayRow];//1st index + horizontal count
										int frameAlpha = Color.alpha(fromFrame);
										// Only fully transparent overlay pixels act: they clear
										// the base alpha and keep its color.
										if (frameAlpha == 0) {
											int baseColor = basePattern[canvasIndex];//2nd index + pix-count
											int red = Color.red(baseColor);
											int green = Color.green(baseColor);
											int blue = Color.blue(baseColor);
											basePattern[canvasIndex] = Color.argb(frameAlpha,red,green,blue);
										}
									}
								}
							}
							res = basePattern;
							break;
						default:
							break;
						}
					} catch (Exception exp) {
						//do nothing and res = base
					}
				}
			}
		} return res;
	}

	public int getFrameCount()
	{
		int res = 0;
		if (frames != null) {res = frames.size();}
		return res;
	}

	/**
	 * Inserts at index, shifting any frame already there rather than replacing it. Past the end,
	 * the gap is filled with the same frame, e.g. on an empty list index 2 stores it at 0, 1 and
	 * 2.
	 */
	void setFrame(int index,AnimationFrame frame)
	{
		if (frames == null) {frames = new ArrayList<AnimationFrame>();}
		if (frames.size() <= index) {
			int oldsize = frames.size();
			for (int i = oldsize; i < index; i++) {
				frames.add(i,frame);
			}
		}
		frames.add(index,frame);
	}


	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder().append("[Animation] id:").append(id).append(broken?"[ERROR]":"").append(",interval:").append(interval).append("\n").toString());
		sb.append("  => dumping frames:\n");
		if (frames != null) {
			for (AnimationFrame af : (List<AnimationFrame>) frames) {
				sb.append(af.toString());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
