package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * タイムラインです
 *
 */
class Timeline {
	/**
	 * エンジンオブジェクト
	 */
	final AyaEngine context;
	
	/**
	 * タイムライン種類
	 */
	public int kind;
	
	/**
	 * 配下のアイテム
	 */
	private List items;
	
	/**
	 * カーソル
	 */
	public int cursor;
	
	/**
	 * 上限値
	 */
	public int limit;
	
	/**
	 * 実行済みのアイテム
	 */
	private List completed;

	/**
	 * コンストラクタ
	 * @param engine エンジンオブジェクト
	 * @param kind 種類
	 * @param limit 上限値
	 */
	public Timeline(AyaEngine engine, int kind, int limit){
		this.context = engine;
		this.kind = kind;
		this.cursor = 0;
		// limit is only stored here; nothing in this class enforces it against cursor or items.
		this.limit = limit;
		this.items = new ArrayList();
		this.completed = new LinkedList();
	}
	
	/**
	 * アイテムを返します
	 * @return アイテムのリスト
	 */
	final List getItems() {
		// The live list is returned, so caller changes affect this timeline.
		return this.items;
	}
	
	/**
	 * 実行済みのアイテム数を返します
	 * @return アイテム数
	 */
	final int getCompletedCount() {
		return this.completed.size();
	}
	
	/**
	 * 実行済みのアイテムを返します
	 * @return アイテムのリスト
	 */
	final List getCompleted() {
		return this.completed;
	}

	/**
	 * Every item must be a ShellState, or the cast throws ClassCastException.
	 */
	final void refreshItems(){
		for(Iterator it = this.items.iterator(); it.hasNext(); ){
			((ShellState) it.next()).trimBuffers();
		}
	}

	int getItemCount(){
		return this.items.size();
	}
}
