/*
 * One link to be drawn in a balloon. It holds the link text, the balloon text length when it was
 * added, and a key of the form text,values that LinkSpan later splits on commas.
 */
package com.welrora.ukagakaforandroid;

class BalloonLinkEntry {

	final BalloonView balloon;

	int start;   //リンクのテキスト開始位置
	String text; //リンクのテキスト
	String key; //リンクのタグ

	public BalloonLinkEntry( BalloonView balloon, int start, String text, String key ) {
		super();
		this.balloon = balloon;
		this.start = 0;
		this.text = "";
		this.key = "";
		this.start = start;
		this.text = text;
		// Example: text "Yes" and key "OnFoo,1" give "Yes,OnFoo,1".
		this.key = text+","+key;
	}
}
