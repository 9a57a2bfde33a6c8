/*
 * Scrollable speech balloon holding one TextView whose text can carry clickable links. addLink
 * only queues links; setText turns them into LinkSpan ranges when it rebuilds the text. Links must
 * therefore be added before the text they belong to is set, and clearLinks drops them for the next
 * text. Touches on the balloon and on its TextView go to the same BalloonTouchCallback. One
 * GestureDetector classifies taps and calls back through BalloonGestureListener.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class BalloonView extends ScrollView {

	int balloonType = -1;
	// タッチ時のイベントを通知するインターフェイス
	BalloonTouchCallback touchCallback = null;

	Context context;
	GestureDetector gestureDetector;
	/**
	 * Holds BalloonLinkEntry objects in the order added. Null means no links, which
	 * buildLinkedText treats as plain text.
	 */
	ArrayList links;
	/**
	 * setText stores only the TextView's top and bottom compound padding here.
	 */
	int textHeight;
	private TextView textView;  //テキスト表示
	private final GestureDetector.SimpleOnGestureListener gestureListener;  //ジェスチャ処理
	// Scrolls once a new text is laid out. A single instance, so a balloon that is never shown
	// holds it only once.
	private final Runnable scrollToEnd = new Runnable() {
		public void run() {
			fullScroll(FOCUS_DOWN);
		}
	};


	public BalloonView(Context context, int balloonType) {
		super(context);
		// The listener must exist before init, which builds the GestureDetector from it.
		gestureListener = new BalloonGestureListener(this);
		init(context, balloonType);
	}

	/**
	 * テキストを組み立て
	 */
	private SpannableString buildLinkedText(String originaltext){
		SpannableString linkedtext = new SpannableString(originaltext);
		if(links != null) {
			// Each link is searched from the end of the previous match, so duplicate link texts
			// bind to successive occurrences. Example: text "yes or no yes" with two "yes" links
			// gives a span at 0-3 for the first. The second search runs on " or no yes" from 3,
			// finds it at 7 and spans 10-13. A link whose text is not found is skipped without
			// moving the start.
			int startpos = 0;
			for(BalloonLinkEntry entry : (ArrayList<BalloonLinkEntry>) links ) {
				if( startpos < originaltext.length()) {
					String searchingtext = originaltext.substring( startpos );
					// A link text that itself contains a comma is searched only up to that comma.
					String splitedkey = entry.key.split(",")[0];  //「,」区切りの先頭がリンクのテキスト
					int pos = searchingtext.indexOf( splitedkey );
					if( pos != -1  ){
						startpos = startpos+pos;
						int endpos = startpos+splitedkey.length();
						linkedtext.setSpan( new LinkSpan(this,entry), startpos, endpos, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
						startpos = endpos;
					}
				} else {
					// Once the start reaches the end of the text, later links cannot match and the
					// loop stops.
					break;
				}
			}
		}
		return linkedtext;
	}

	/**
	 * 吹き出しの初期化
	 */
	private void init(Context context, int balloonType) {
		this.context = context;
		textHeight = 0;
		this.balloonType = balloonType;
		setBackgroundResource(R.drawable.balloon);

		//テキスト表示
		textView = new TextView(context);
		textView.setPadding(20, 0, 20, 0);
		textView.setTextColor(Color.BLACK);
		textView.setMovementMethod(LinkMovementMethod.getInstance());  //リンクを有効化
		textView.setOnTouchListener(new BalloonTouchListener(this));  //タッチイベントリスナー登録
		addView(textView);

		// ジェスチャ処理初期化
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		switch (motionevent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if( touchCallback != null )
					touchCallback.onTouchDown();
				break;
			case MotionEvent.ACTION_UP:
				if( touchCallback != null )
					touchCallback.onTouchUp();
				performClick();
				break;
		}
		// Every event reaches the detector so it can tell single taps from double taps.
		gestureDetector.onTouchEvent(motionevent);
		return super.onTouchEvent(motionevent);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	public void clearLinks() {
		// Setting null lets the next addLink create a fresh list.
		links = null;
	}

	/**
	 * テキストのpaddingの設定
	 */
	public void setTextPadding(int left, int top, int right, int bottom) {
		textView.setPadding(left,top,right,bottom);
	}

	/**
	 * リンク情報を追加
	 */
	public void addLink(String originaltext, String values) {
		if( links == null )
			links = new ArrayList();
		// The start recorded is the length of the text shown now, before the new text is set.
		links.add( new BalloonLinkEntry( this, getText().length(), originaltext, values ));
	}

	/**
	 * 最下部へスクロール
	 */
	public void scrollToBottom() {
		// Scrolls at once, unlike setText, which defers the scroll with post.
		fullScroll(FOCUS_DOWN);
	}

	/**
	 * テキストを取得
	 */
	public String getText(){
		return textView.getText().toString();
	}

	// タッチ時のイベントを通知するインターフェイスを設定
	public void setBalloonTouchEventCallback( BalloonTouchCallback callback ){
		touchCallback = callback;
	}

	/**
	 * テキストを設定
	 */
	public void setText(String text){
		// The text is replaced with spans rebuilt from the current link list, and then the balloon
		// scrolls to the bottom of the new text once it is laid out.
		textView.scrollTo(0, 0);
		textView.setText(buildLinkedText(text));  // リンク付きのテキストを構築
		// Sums only the vertical compound padding of the TextView.
		textHeight = textView.getCompoundPaddingBottom()+ textView.getCompoundPaddingTop();
		// Removing a pending scroll first keeps at most one queued, so several quick setText calls
		// scroll once.
		removeCallbacks(scrollToEnd);
		post(scrollToEnd);  //最下部へスクロール
	}

	/**
	 * テキストのサイズ設定
	 */
	public void setTextsize(int textsize) {
		textView.setTextSize(textsize);
	}
}
