/*
 * Computes where the character sprites and their speech balloons sit inside one shared
 * FrameLayout, sets each view's FrameLayout.LayoutParams, then invalidates the container. A single
 * instance holds the views from setViews and a compact-mode flag, and setViews must run before
 * applyScale, layoutAll or layoutWithMode, which read those arrays. Both layout methods follow the
 * same path: measure each sprite's canvas and each balloon's text, return early when nothing is
 * visible, place sprites along the bottom edge, then size balloons into the space left. layoutAll
 * takes its scale from the caller; layoutWithMode derives it from the container size.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

/**
 * キャラと吹き出しの配置を計算するシングルトンクラス。
 */
public class MascotView {
    //シングルトン
    private static MascotView instance = null;
    
    //表示関連ビュー
    private ShellView[] sprites = null;
    /**
     * The two-character tests may read sprite and balloon indexes 0 and 1 and balloon indexes 2
     * and 3, so at least two sprites and four balloons are expected.
     */
    private BalloonView[] balloons = null;
    /**
     * Parent layout; its current width and height bound every computed size, and a width or height
     * of zero or less skips layout entirely.
     */
    private FrameLayout container = null;
    /**
     * Held as the application context, so the singleton does not keep an activity reachable; it is
     * read only to get the current orientation.
     */
    private Context context = null;
    
    //サイズ計算モード
    private boolean compactMode = false;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private MascotView(Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * The context is used only on the first call; every later caller gets the same object, so
     * views and the compact flag set by one caller are seen by all.
     */
    public static MascotView getInstance(Context context) {
        if(instance == null) {
            instance = new MascotView(context);
        }
        return instance;
    }
    
    /**
     * 全キャラに拡大を適用する
     * @param scale 
     */
    public void applyScale(float scale) {
        // The same scale goes to every sprite, hidden ones included; this throws
        // NullPointerException if setViews has not supplied the sprite array yet.
        for(int i = 0; i < sprites.length; i++) {
            sprites[i].setScale(scale);
        }
        return;
    }
    
    /**
     * 全キャラ再レイアウト
     * 無効なキャラは表示しない
     * @param scaleX 縦横共通の拡大率
     * @param scaleY 未使用
     */
    public void layoutAll(float scaleX, float scaleY) {
        // Orientation is read on each call, so a rotation takes effect at the next layout.
        Configuration config = context.getResources().getConfiguration();
        
        // Both are 0 before the container's first layout pass, which the guard below treats as
        // nothing to do.
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        int[] spriteHeights, spriteWidths;
        int[] scaledSpriteHeights, scaledSpriteWidths;
        int[] balloonHeights, balloonWidths;
        int[] balloonLeftMargins, balloonRightMargins;
        int[] spriteAvailabilities, balloonAvailabilities;
        int maxSpriteHeight = 0, sumSpriteWidth = 0;
        int spriteAvailCount = 0, balloonAvailCount = 0;
        
        //サイズ計算準備
        if(containerHeight <= 0 || containerWidth <= 0) return;
        // Scratch arrays are allocated per call and indexed in step with the current sprites and
        // balloons.
        spriteHeights = new int[sprites.length];
        spriteWidths = new int[sprites.length];
        scaledSpriteHeights = new int[sprites.length];
        scaledSpriteWidths = new int[sprites.length];
        balloonHeights = new int[balloons.length];
        balloonWidths = new int[balloons.length];
        balloonLeftMargins = new int[balloons.length];
        balloonRightMargins = new int[balloons.length];
        spriteAvailabilities = new int[sprites.length];
        balloonAvailabilities = new int[balloons.length];
        
        //サイズ計算
        for(int i = 0; i < sprites.length; i++) {
            // A sprite is unavailable when its surface or surfaceId is null, its surfaceId is "-1", or
            // surface.isBlank() is true. It then counts as 0×0, so it adds nothing to the sums or
            // the max below.
            if(sprites[i].surface == null || sprites[i].surfaceId == null ||
               sprites[i].surfaceId.equals("-1") || sprites[i].surface.isBlank()) {
                spriteHeights[i] = 0;
                spriteWidths[i] = 0;
                spriteAvailabilities[i] = 0;
            }else{
                // Unscaled canvas size; scaling is applied only during placement.
                spriteHeights[i] = sprites[i].surface.canvasHeight;
                spriteWidths[i] = sprites[i].surface.canvasWidth;
                spriteAvailabilities[i] = 1;
            }
            // sumSpriteWidth is the width of all sprites in one row and maxSpriteHeight the
            // tallest; canvases of 300x400 and 200x150 give 500 and 400.
            sumSpriteWidth += spriteWidths[i];
            maxSpriteHeight = Math.max(maxSpriteHeight, spriteHeights[i]);
            spriteAvailCount += spriteAvailabilities[i];
        }
        for(int i = 0; i < balloons.length; i++) {
            // A balloon counts as visible only when its text is non-null and non-empty; its own
            // size plays no part here.
            balloonAvailabilities[i] = !TextUtils.isEmpty(balloons[i].getText())? 1 : 0;
            balloonAvailCount += balloonAvailabilities[i];
        }
        //キャラ無しの時は以下処理不要
        if(spriteAvailCount == 0 && balloonAvailCount == 0) {
            // A redraw is still requested, but no LayoutParams change, so every view keeps its
            // previous placement.
            container.invalidate();
            return;
        }
        
        //キャラクタ重畳、配置
        if(spriteAvailCount != 0) {
            // Running offsets from each edge; each placed sprite pushes the next one further in by
            // its scaled width.
            int leftmostSpace = 0;
            int rightmostSpace = 0;
            for(int i = 0; i < sprites.length; i++) {
                // Truncated to int; an unavailable sprite scales to 0x0, so it takes no space but
                // still receives params.
                scaledSpriteHeights[i] = (int)(spriteHeights[i]*scaleX);
                scaledSpriteWidths[i] = (int)(spriteWidths[i]*scaleX);
                // Two-character layout, used here only in compact mode: at most two visible
                // sprites and two visible balloons, with slots 0 and 1 each shown by a sprite or a
                // balloon. Sprite 0 pins to the bottom right, and all the others line up from the
                // bottom left.
                if(spriteAvailCount <= 2 && balloonAvailCount <= 2 && compactMode
                && (spriteAvailabilities[0] == 1 || balloonAvailabilities[0] == 1)
                && (spriteAvailabilities[1] == 1 || balloonAvailabilities[1] == 1)) {
                    if(i == 0 && spriteAvailabilities[i] == 1) {
                        LayoutParams params = new LayoutParams(scaledSpriteWidths[i], scaledSpriteHeights[i], Gravity.BOTTOM | Gravity.RIGHT);
                        sprites[i].setLayoutParams(params);
                    }else{
                        // An unavailable sprite 0 also lands here at 0x0, so it adds nothing to
                        // leftmostSpace.
                        LayoutParams params = new LayoutParams(scaledSpriteWidths[i], scaledSpriteHeights[i], Gravity.BOTTOM | Gravity.LEFT);
                        params.leftMargin = leftmostSpace;
                        sprites[i].setLayoutParams(params);
                        leftmostSpace += scaledSpriteWidths[i];
                    }
                }else{
                    // Default row, filling from the right edge leftwards in index order: with
                    // scaled widths 300 and 200, sprite 0 gets rightMargin 0 and sprite 1 gets
                    // rightMargin 300.
                    LayoutParams params = new LayoutParams(scaledSpriteWidths[i], scaledSpriteHeights[i], Gravity.BOTTOM | Gravity.RIGHT);
                    params.rightMargin = rightmostSpace;
                    sprites[i].setLayoutParams(params);
                    rightmostSpace += scaledSpriteWidths[i];
                }
                // Region and balloon scale are pushed every time, so a return to 1 also takes
                // effect.
                if(spriteAvailabilities[i] == 1) {
                    sprites[i].setRegionScale(scaleX);
                    sprites[i].setBalloonScale(scaleX);
                }
            }
        }
        
        //吹き出し配置
        if(balloonAvailCount != 0) {
            // Running offsets for balloons laid out in a row (width) or in a column (height).
            int sumBalloonWidth = 0;
            int sumBalloonHeight = 0;
            for(int i = 0; i < balloons.length; i++) {
                // Two-character compact case, which also needs balloons 2 and 3 hidden.
                if(spriteAvailCount <= 2 && balloonAvailCount <= 2 && compactMode
                && (spriteAvailabilities[0] == 1 || balloonAvailabilities[0] == 1)
                && (spriteAvailabilities[1] == 1 || balloonAvailabilities[1] == 1)
                && balloonAvailabilities[2] == 0
                && balloonAvailabilities[3] == 0) {
                    // When the partner is shorter than half the main sprite, balloon 0 spans the
                    // width above sprite 0 and balloon 1 fills the gap above sprite 1. If no
                    // sprite was placed, both scaled heights stay 0, the test 0 < 0 is false, and
                    // the side-by-side branch is taken.
                    if(scaledSpriteHeights[1]*2 < scaledSpriteHeights[0]) {
                       if(i == 0 && balloonAvailabilities[i] == 1) {
                            // Example: container 1000x800 with sprite 0 at 300x400 and sprite 1 at
                            // 200x150, scale 1; balloon 0 is 1000 wide and 800 - 400 = 400 tall.
                            balloonHeights[i] = containerHeight - scaledSpriteHeights[0];
                            LayoutParams params = new LayoutParams(containerWidth, balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }else if(i == 1 && balloonAvailabilities[i] == 1) {
                            // Same example: the height is max(150, 400 - 150) = 250, the width is
                            // the larger of 200 and 1000 - 300 = 700, so 700, and bottomMargin 150
                            // lifts the balloon clear of sprite 1.
                            balloonHeights[i] = Math.max(scaledSpriteHeights[1], scaledSpriteHeights[0]-scaledSpriteHeights[1]);
                            balloonWidths[i] = scaledSpriteWidths[1] < containerWidth - scaledSpriteWidths[0]?
                                containerWidth - scaledSpriteWidths[0] : scaledSpriteWidths[1];
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.BOTTOM | Gravity.LEFT);
                            params.bottomMargin = scaledSpriteHeights[1];
                            balloons[i].setLayoutParams(params);
                        }else{
                            // Hidden balloons, and any index past 1, collapse to 0x0 so they take
                            // no space.
                            LayoutParams params = new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else{
                        // Otherwise the two balloons split the width in half above the tallest
                        // sprite, balloon 0 on the right over sprite 0 and balloon 1 on the left.
                        if(i == 0 && balloonAvailabilities[i] == 1) {
                            // The maximum height is scaled and truncated once instead of using a
                            // per-sprite scaled height; for example, 800 - (int)(400*0.75) = 500.
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*scaleX);
                            balloonWidths[i] = containerWidth/2;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }else if(i == 1 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*scaleX);
                            balloonWidths[i] = containerWidth/2;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }else{
                            LayoutParams params = new LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }
                }else{
                    // General case: compact mode, like portrait below, puts visible balloons in a
                    // row along the top from right to left, each containerWidth / count wide; a
                    // width of 1000 with 3 balloons gives 333 each at rightMargin 0, 333 and 666,
                    // leaving 1 pixel unused.
                    if(compactMode) {
                        if(balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*scaleX);
                            balloonWidths[i] = containerWidth / balloonAvailCount;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            params.rightMargin = sumBalloonWidth;
                            balloons[i].setLayoutParams(params);
                            sumBalloonWidth += balloonWidths[i];
                        }else{
                            // A hidden balloon gets 0x0 and does not advance the running offset.
                            balloonHeights[i] = 0;
                            balloonWidths[i] = 0;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape without compact mode, visible balloons stack down the left
                        // in a column beside the sprites, each containerHeight / count tall, with
                        // a running topMargin.
                        if(balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight / balloonAvailCount;
                            // The width is what the sprite row leaves free; for example, 1280 -
                            // (int)(500*0.8) = 880.
                            balloonWidths[i] = containerWidth - (int)(sumSpriteWidth*scaleX);
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                            params.topMargin = sumBalloonHeight;
                            balloons[i].setLayoutParams(params);
                            sumBalloonHeight += balloonHeights[i];
                        }else{
                            balloonHeights[i] = 0;
                            balloonWidths[i] = 0;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else{
                        // Portrait without compact mode uses the same top row as compact mode.
                        if(balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*scaleX);
                            balloonWidths[i] = containerWidth / balloonAvailCount;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            params.rightMargin = sumBalloonWidth;
                            balloons[i].setLayoutParams(params);
                            sumBalloonWidth += balloonWidths[i];
                        }else{
                            balloonHeights[i] = 0;
                            balloonWidths[i] = 0;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }
                    }
                }
            }
        }
        //表示更新
        container.invalidate();
    }
    
    /**
     * Stores the references as given and must be called before any layout method; each layout
     * reads the arrays afresh, so later changes to their contents show up on the next call.
     */
    public void setViews(FrameLayout container, ShellView[] sprites, BalloonView[] balloons) {
        this.container = container;
        this.sprites = sprites;
        this.balloons = balloons;
    }
    
    /**
     * 全キャラ再レイアウトと再重畳
     * 無効なキャラは表示しない
     * mode "2"=画面に合わせて拡大・縮小
     *      それ以外=縮小のみ
     */
    public void layoutWithMode(String mode) {
        // Measures the same way as layoutAll, but derives the scale here from the container size
        // and the mode.
        Configuration config = context.getResources().getConfiguration();
        
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        int[] spriteHeights, spriteWidths;
        int[] scaledSpriteHeights, scaledSpriteWidths;
        int[] balloonHeights, balloonWidths;
        int[] spriteAvailabilities, balloonAvailabilities;
        int maxSpriteHeight = 0, sumSpriteWidth = 0;
        int spriteAvailCount = 0, balloonAvailCount = 0;
        
        //サイズ計算準備
        if(containerHeight <= 0 || containerWidth <= 0) return;
        spriteHeights = new int[sprites.length];
        spriteWidths = new int[sprites.length];
        scaledSpriteHeights = new int[sprites.length];
        scaledSpriteWidths = new int[sprites.length];
        balloonHeights = new int[balloons.length];
        balloonWidths = new int[balloons.length];
        spriteAvailabilities = new int[sprites.length];
        balloonAvailabilities = new int[balloons.length];
        
        //サイズ計算
        for(int i = 0; i < sprites.length; i++) {
            // A sprite's availability follows the same rule as in layoutAll.
            if(sprites[i].surface == null || sprites[i].surfaceId == null ||
               sprites[i].surfaceId.equalsIgnoreCase("-1") || sprites[i].surface.isBlank()) {
                spriteHeights[i] = 0;
                spriteWidths[i] = 0;
                spriteAvailabilities[i] = 0;
            }else{
                spriteHeights[i] = sprites[i].surface.canvasHeight;
                spriteWidths[i] = sprites[i].surface.canvasWidth;
                spriteAvailabilities[i] = 1;
            }
            // The sprite block below overwrites these values; they remain only when no sprite is
            // available, and then the portrait test 480 < 240 is false, so the side-by-side branch
            // is taken.
            scaledSpriteHeights[i] = 240;
            scaledSpriteWidths[i] = 180;
            sumSpriteWidth += spriteWidths[i];
            maxSpriteHeight = Math.max(maxSpriteHeight, spriteHeights[i]);
            spriteAvailCount += spriteAvailabilities[i];
        }
        for(int i = 0; i < balloons.length; i++) {
            balloonAvailabilities[i] = !TextUtils.isEmpty(balloons[i].getText())? 1 : 0;
            balloonAvailCount += balloonAvailabilities[i];
        }
        //キャラ無しの時は以下処理不要
        if(spriteAvailCount == 0 && balloonAvailCount == 0) {
            container.invalidate();
            return;
        }
        
        // Both ratios start at 1, so outside mode "2" sprites are never enlarged.
        float ratioX = 1, ratioY = 1;
        if(mode.equalsIgnoreCase("2")) {
            //画面に合わせて拡大・縮小
            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The landscape fit sizes the row to 60% of the width and the tallest sprite to
                // the full height; at 1280x720 with sprites totalling 800 wide and 600 tall, this
                // gives 0.96 and 1.2, so the ratio is 0.96.
                ratioX = containerWidth*0.6f/sumSpriteWidth;
                ratioY = (float)containerHeight/maxSpriteHeight;
            }else{
                // The portrait fit sizes the row to 70%, 90% or all of the width for one, two or
                // more sprites, and the tallest sprite to 70% of the height; at 720x1280 with two
                // sprites totalling 900 wide and 600 tall, this gives 0.72 and about 1.49.
                ratioX = spriteAvailCount == 1 ? containerWidth*0.7f/sumSpriteWidth :
                            spriteAvailCount == 2 ? containerWidth*0.9f/sumSpriteWidth:
                                                 (float)containerWidth/sumSpriteWidth;
                ratioY = containerHeight*0.7f/maxSpriteHeight;
            }
        }else{
            //縮小・等倍
            if(sumSpriteWidth > containerWidth) {
                // The ratio drops below 1 only when the row is wider than, or the tallest sprite
                // taller than, the container.
                ratioX = (float)containerWidth/sumSpriteWidth;
            }
            if(maxSpriteHeight > containerHeight) {
                ratioY = (float)containerHeight/maxSpriteHeight;
            }
        }
        // The smaller ratio wins, so the aspect ratio is kept and both limits hold.
        float ratio = Math.min(ratioX, ratioY);
        
        //キャラクタ重畳、配置
        if(spriteAvailCount != 0) {
            int leftmostSpace = 0;
            int rightmostSpace = 0;
            for(int i = 0; i < sprites.length; i++) {
                // Placement matches layoutAll but uses the derived ratio.
                scaledSpriteHeights[i] = (int)(spriteHeights[i]*ratio);
                scaledSpriteWidths[i] = (int)(spriteWidths[i]*ratio);
                // Unlike layoutAll, this two-character sprite arrangement does not depend on
                // compactMode.
                if(spriteAvailCount <= 2 && balloonAvailCount <= 2
                && (spriteAvailabilities[0] == 1 || balloonAvailabilities[0] == 1)
                && (spriteAvailabilities[1] == 1 || balloonAvailabilities[1] == 1)) {
                    if(i == 0 && spriteAvailabilities[i] == 1) {
                        LayoutParams params = new LayoutParams(scaledSpriteWidths[i], scaledSpriteHeights[i], Gravity.BOTTOM | Gravity.RIGHT);
                        sprites[i].setLayoutParams(params);
                    }else{
                        LayoutParams params = new LayoutParams(scaledSpriteWidths[i], scaledSpriteHeights[i], Gravity.BOTTOM | Gravity.LEFT);
                        params.leftMargin = leftmostSpace;
                        sprites[i].setLayoutParams(params);
                        leftmostSpace += scaledSpriteWidths[i];
                    }
                }else{
                    LayoutParams params = new LayoutParams(scaledSpriteWidths[i], scaledSpriteHeights[i], Gravity.BOTTOM | Gravity.RIGHT);
                    params.rightMargin = rightmostSpace;
                    sprites[i].setLayoutParams(params);
                    rightmostSpace += scaledSpriteWidths[i];
                }
                // Pushed every time, including when ratio is exactly 1.
                if(spriteAvailabilities[i] == 1) {
                    sprites[i].setRegionScale(ratio);
                    sprites[i].setBalloonScale(ratio);
                }
            }
        }
        //吹き出し配置
        int sumBalloonWidth = 0;
        int sumBalloonHeight = 0;
        if(balloonAvailCount != 0) {
            for(int i = 0; i < balloons.length; i++) {
                // The two-character case outside compact mode depends on orientation.
                if(spriteAvailCount <= 2 && balloonAvailCount <= 2 && !compactMode
                && (spriteAvailabilities[0] == 1 || balloonAvailabilities[0] == 1)
                && (spriteAvailabilities[1] == 1 || balloonAvailabilities[1] == 1)
                && balloonAvailabilities[2] == 0
                && balloonAvailabilities[3] == 0) {
                    // In landscape, the balloons fill the gap between sprite 0 at the right edge
                    // and sprite 1 at the left, balloon 0 in the upper half and balloon 1 in the
                    // lower half.
                    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if(i == 0 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight/2;
                            // For example, at 1280x720 with scaled widths 300 and 250, both
                            // balloons are 730 wide and 360 tall, balloon 0 at rightMargin 300 and
                            // balloon 1 at leftMargin 250.
                            balloonWidths[i] = containerWidth - scaledSpriteWidths[0] - scaledSpriteWidths[1];
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            params.rightMargin = scaledSpriteWidths[i];
                            balloons[i].setLayoutParams(params);
                        }else if(i == 1 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight/2;
                            balloonWidths[i] = containerWidth - scaledSpriteWidths[0] - scaledSpriteWidths[1];
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.BOTTOM | Gravity.LEFT);
                            params.leftMargin = scaledSpriteWidths[i];
                            balloons[i].setLayoutParams(params);
                        }else{
                            LayoutParams params = new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else{
                        // Portrait uses the same tall/short test and the same sizes as the compact
                        // case in layoutAll.
                        if(scaledSpriteHeights[1]*2 < scaledSpriteHeights[0]) {
                           if(i == 0 && balloonAvailabilities[i] == 1) {
                                balloonHeights[i] = containerHeight - scaledSpriteHeights[0];
                                LayoutParams params = new LayoutParams(containerWidth, balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                                balloons[i].setLayoutParams(params);
                            }else if(i == 1 && balloonAvailabilities[i] == 1) {
                                balloonHeights[i] = Math.max(scaledSpriteHeights[1], scaledSpriteHeights[0]-scaledSpriteHeights[1]);
                                balloonWidths[i] = scaledSpriteWidths[1] < containerWidth - scaledSpriteWidths[0]?
                                    containerWidth - scaledSpriteWidths[0] : scaledSpriteWidths[1];
                                LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.BOTTOM | Gravity.LEFT);
                                params.bottomMargin = scaledSpriteHeights[1];
                                balloons[i].setLayoutParams(params);
                            }else{
                                LayoutParams params = new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.LEFT);
                                balloons[i].setLayoutParams(params);
                            }
                        }else{
                            if(i == 0 && balloonAvailabilities[i] == 1) {
                                balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*ratio);
                                balloonWidths[i] = containerWidth/2;
                                LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                                balloons[i].setLayoutParams(params);
                            }else if(i == 1 && balloonAvailabilities[i] == 1) {
                                balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*ratio);
                                balloonWidths[i] = containerWidth/2;
                                LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                                balloons[i].setLayoutParams(params);
                            }else{
                                LayoutParams params = new LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT);
                                balloons[i].setLayoutParams(params);
                            }
                        }
                    }
                }else if(spriteAvailCount <= 2 && balloonAvailCount <= 2 && compactMode
                && (spriteAvailabilities[0] == 1 || balloonAvailabilities[0] == 1)
                && (spriteAvailabilities[1] == 1 || balloonAvailabilities[1] == 1)
                && balloonAvailabilities[2] == 0
                && balloonAvailabilities[3] == 0) {
                    //コンパクト表示では向きに関係なく上下に並べる
                    if(scaledSpriteHeights[1]*2 < scaledSpriteHeights[0]) {
                        // The sizes match the non-compact portrait branch above exactly.
                        if(i == 0 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - scaledSpriteHeights[0];
                            LayoutParams params = new LayoutParams(containerWidth, balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }else if(i == 1 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = Math.max(scaledSpriteHeights[1], scaledSpriteHeights[0]-scaledSpriteHeights[1]);
                            balloonWidths[i] = scaledSpriteWidths[1] < containerWidth - scaledSpriteWidths[0]?
                                containerWidth - scaledSpriteWidths[0] : scaledSpriteWidths[1];
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.BOTTOM | Gravity.LEFT);
                            params.bottomMargin = scaledSpriteHeights[1];
                            balloons[i].setLayoutParams(params);
                        }else{
                            LayoutParams params = new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else{
                        if(i == 0 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*ratio);
                            balloonWidths[i] = containerWidth/2;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }else if(i == 1 && balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*ratio);
                            balloonWidths[i] = containerWidth/2;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }else{
                            LayoutParams params = new LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }
                }else{
                    // The general case matches layoutAll, scaled by the derived ratio.
                    if(compactMode) {
                        if(balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*ratio);
                            balloonWidths[i] = containerWidth / balloonAvailCount;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            params.rightMargin = sumBalloonWidth;
                            balloons[i].setLayoutParams(params);
                            sumBalloonWidth += balloonWidths[i];
                        }else{
                            balloonHeights[i] = 0;
                            balloonWidths[i] = 0;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if(balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight / balloonAvailCount;
                            balloonWidths[i] = containerWidth - (int)(sumSpriteWidth*ratio);
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                            params.topMargin = sumBalloonHeight;
                            balloons[i].setLayoutParams(params);
                            sumBalloonHeight += balloonHeights[i];
                        }else{
                            balloonHeights[i] = 0;
                            balloonWidths[i] = 0;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.LEFT);
                            balloons[i].setLayoutParams(params);
                        }
                    }else{
                        if(balloonAvailabilities[i] == 1) {
                            balloonHeights[i] = containerHeight - (int)(maxSpriteHeight*ratio);
                            balloonWidths[i] = containerWidth / balloonAvailCount;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            params.rightMargin = sumBalloonWidth;
                            balloons[i].setLayoutParams(params);
                            sumBalloonWidth += balloonWidths[i];
                        }else{
                            balloonHeights[i] = 0;
                            balloonWidths[i] = 0;
                            LayoutParams params = new LayoutParams(balloonWidths[i], balloonHeights[i], Gravity.TOP | Gravity.RIGHT);
                            balloons[i].setLayoutParams(params);
                        }
                    }
                }
            }
        }
        //表示更新
        container.invalidate();
    }

    /**
     * Only stores the flag; the new mode applies at the next layoutAll or layoutWithMode call.
     */
    public void setCompactMode(boolean mode) {
        this.compactMode = mode;
    }
}
