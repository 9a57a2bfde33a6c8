package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 
 * 文連結と選択を行う参照オブジェクトです。
 *
 */
class OutputBuilder {
	/**
	 * スクリプトの文
	 */
	private List sections;
	
	/**
	 * 実行中セクションのID
	 */
	private int depth;

	/**
	 * 選択のインデクス（0始まり）
	 */
	private int fixedIndex;

	/**
	 * エンジンオブジェクト
	 */
	final AyaEngine context;
	
	/**
	 * 選択オブジェクト
	 */
	private Selector selector;

	/**
	 * コンストラクタ
	 * @param engine エンジンオブジェクト
	 * @param selector 選択オブジェクト
	 * @param fixedIndex 選択のインデクス
	 */
	public OutputBuilder(AyaEngine engine, Selector selector, int fixedIndex){
		this.context = engine;
		this.fixedIndex = fixedIndex;

		sections = new ArrayList();
		this.selector = selector;

		// sections always holds list 0, and depth indexes the last list.
		sections.add(new ActionList(engine));
	}
	
	/**
	 * セクションを作成し返します
	 * @param index インデクス
	 * @return セクション
	 */
	private Value2 buildSection(int index){
		Value2 section = new Value2(context, 4096, 0);
		for(int i = 0, len = ((ActionList) sections.get(index)).items.size(); i < len; i++){
			Value2 subsection = (Value2) ((ActionList) sections.get(index)).items.get(i);
			
			// Type 4096 entries are flattened one level; all other entries are wrapped in a
			// Item.
			if(subsection.getType() == 4096){
				for(Iterator effectiveIt = subsection.getItems().iterator(); effectiveIt.hasNext(); ){
					section.getItems().add(effectiveIt.next());
				}
			}else{
				section.getItems().add(new Item(context, subsection));
			}
		}
		
		return section;
	}
	
	/**
	 * 文連結を行います
	 */
	final void startSection(){
		// An empty section gets a default Value2 before the next one opens, so earlier sections are
		// not left without a choice.
		if(((ActionList) sections.get(depth)).items.size() == 0){
			addNode(new Value2(context));
		}
		
		sections.add(new ActionList(context));
		depth++;
	}
	
	/**
	 * 文連結に追加します
	 * @param node 追加する文
	 */
	void addNode(Value2 node){
		// Nodes of type -1 are never stored.
		if(node.getType() != -1){
			((ActionList) sections.get(depth)).items.add(node);
		}
	}
	
	/**
	 * 選択します
	 * @return Valueオブジェクト
	 */
	final Value2 selectOutput(){
		Value2 output = null;

		// Any fixedIndex of -1 or more takes the fixed path, so only values below -1 reach random
		// or selector choice; -1 itself yields default Values, since pickFixed rejects it.
		if(fixedIndex >= -1){
			context.functionTable.setSelectedIndex(fixedIndex);
			output = concatFixed();
		}else{
			// When nothing was added at all, the result is a type -1 Value2 and the selected index
			// is reset to -1.
			if(depth == 0 && ((ActionList) sections.get(0)).items.size() == 0){
				context.functionTable.setSelectedIndex(-1);
				output = new Value2(context, -1, 0);
			}else{
				if(((ActionList) sections.get(depth)).items.size() == 0){
					addNode(new Value2(context));
				}
				
				//無指定の場合は通常のランダムなセレクタとします
				if(selector == null){
					output = concatRandom();
				}else{
					// Modes 1 and 2 go to the selector, mode 3 gives a type -1 Value2, mode 4 joins
					// all sections, and any other mode picks at random.
					switch(selector.mode()){
					case 1:
						output = selector.select(depth, sections, 1);
						break;
					case 2:
						output = selector.select(depth, sections, 2);
						break;
					case 3:
						output = new Value2(context, -1, 0);
						break;
					case 4:
						output = combineSections();
						break;
					default:
						output = concatRandom();
					}
				}
			}
		}
		
		return output;
	}
	
	/**
	 * ランダムに選択します
	 * @param section 文
	 * @return 選択された文
	 */
	private Value2 pickRandom(int section){
		int index;
		Value2 output;

		if(((ActionList) sections.get(section)).items.size() == 0){
			output = new Value2(context);
		}else{
			// Each section picks on its own, so when sections are joined the recorded index is the
			// one from the last section.
			index = new Random().nextInt(((ActionList) sections.get(section)).items.size());
			context.functionTable.setSelectedIndex(index);
			output = (Value2) ((ActionList) sections.get(section)).items.get(index);
		}
		
		return output;
	}
	
	/**
	 * すべてのセクションを結合します
	 * @return 文
	 */
	private Value2 combineSections(){
		Value2 output;
		if(depth > 0){
			output = new Value2(context, 4096, 0);
			for(int i = 0; i <= depth; i++){
				output.getItems().add(new Item(context, buildSection(i)));
			}
		}else{
			output = buildSection(0);
		}
		
		return output;
	}
	
	/**
	 * 文を指定して選択します
	 * @param section 文ID
	 * @return 選択された文
	 */
	private Value2 pickFixed(int section){
		Value2 output;
		int length = ((ActionList) sections.get(section)).items.size();
		
		if(length == 0){
			output = new Value2(context);
		}else{
			// An index out of range, including -1, gives a default Value2 instead of throwing.
			if(fixedIndex >= 0 && fixedIndex < length){
				output = (Value2) ((ActionList) sections.get(section)).items.get(fixedIndex);
			}else{
				output = new Value2(context);
			}
		}
		
		return output;
	}
	
	/**
	 * 選択された文を連結し返します
	 * @return 結合された文
	 */
	private Value2 concatRandom(){
		Value2 output;
		if(depth > 0){
			// Joining turns every pick into its string: picks "a", "b", "c" at depth 2 give "abc".
			// At depth 0 the picked Value2 is returned as it is and keeps its type.
			StringBuffer temp = new StringBuffer();
			for(int i = 0; i <= depth; i++){
				temp.append(pickRandom(i).getString());
			}

			output = new Value2(context, temp.toString());
		}else{
			output = pickRandom(0);
		}
		
		return output;
	}
	
	/**
	 * 選択された文を連結し返します
	 * @return 結合された文
	 */
	private Value2 concatFixed(){
		Value2 output;

		if(((ActionList) sections.get(depth)).items.size() == 0){
			addNode(new Value2(context));
		}
		if(depth > 0){
			StringBuffer temp = new StringBuffer();
			for(int i = 0; i <= depth; i++){
				temp.append(pickFixed(i).getString());
			}
			
			output = new Value2(context, temp.toString());
		}else{
			output = pickFixed(0);
		}
		
		return output;
	}
}
