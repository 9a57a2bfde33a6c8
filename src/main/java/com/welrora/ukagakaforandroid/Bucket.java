package com.welrora.ukagakaforandroid;

import java.util.LinkedList;
import java.util.List;

/**
 * Pairs a public counter with a LinkedList of items; nothing here bounds either.
 */
class Bucket {
	/**
	 * エンジンオブジェクト
	 */
	final AyaEngine context;
	
	/**
	 * インデクス
	 */
	public int count;
	
	/**
	 * 変数
	 */
	public List items;
	
	/**
	 * コンストラクタ
	 * @param engine エンジンオブジェクト
	 * @param count インデクス
	 */
	public Bucket(AyaEngine engine, int count){
		this.context = engine;
		this.count = count;
		items = new LinkedList();
	}
}
