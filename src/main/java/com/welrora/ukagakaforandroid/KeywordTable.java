/*
 * Builds a lookup for the engine's system function names, mapping each name to its position in
 * AyaEngine.systemFunctionNames and recording every name's length plus the shortest and longest.
 */
package com.welrora.ukagakaforandroid;

/**
 * 予約語のハッシュテーブルです
 *
 */
class KeywordTable {
	/**
	 * 予約語の最大長
	 */
	public int maxLength;
	
	/**
	 * 予約語の最小長
	 */
	public int minLength;
	
	/**
	 * 予約語の長さ
	 */
	public int[] lengths;
	
	/**
	 * 予約語とインデクスの対応表
	 */
	public ResourceMap indexByName;
	
	/**
	 * エンジンオブジェクト
	 */
	final AyaEngine context;

	/**
	 * コンストラクタ
	 * @param engine エンジンオブジェクト
	 */
	public KeywordTable(AyaEngine engine){
		context = engine;

		maxLength = 0;
		// Starts high so the first name's length replaces it; with no names, minLength stays 65536
		// and maxLength stays 0.
		minLength = 65536;
		indexByName = new ResourceMap(engine);
		lengths = new int[AyaEngine.systemFunctionNames.length];
		for(int i = 0, len = AyaEngine.systemFunctionNames.length; i < len; i++){
			lengths[i] = AyaEngine.systemFunctionNames[i].length();
			indexByName.put(AyaEngine.systemFunctionNames[i], i);
			if(maxLength < lengths[i]){
				maxLength = lengths[i];
			}
			if(minLength > lengths[i]){
				minLength = lengths[i];
			}
		}
	}
}
