/*
 * Represents a dynamically typed script value: unset, integer, real, string or a list of Items,
 * chosen by type. slice and assign both read an index value through parseRange, giving one
 * position or a start/end range plus a delimiter. They treat a string as words produced by
 * owner.splitInto and rejoined with that delimiter, and a list as its Items. Arithmetic and
 * comparisons are delegated to the owning engine. operate applies the engine's element operations
 * across two lists pairwise, or broadcasts a scalar over a list. List storage and Item objects can
 * be shared between values, so changing one may show in another.
 */
package com.welrora.ukagakaforandroid;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class Value2
{
    /**
     * コンストラクタ
     */
    public Value2(AyaEngine o)
    {
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

        owner = o;

        type = -1;
        intData = 0;
        doubleData = 0.0;
        items = null;
        stringData = "";
    }


    /**
     * コンストラクタ
     */
    public Value2(AyaEngine o, double data)
    {
    	indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

    	owner = o;

    	type = 131;
    	doubleData = data;
    	intData = 0;
        items = null;
    	stringData = "";
    }
    
    
	/**
     * コンストラクタ
     */
    public Value2(AyaEngine o, int data)
    {
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

        owner = o;

        type = 128;
        intData = data;
        doubleData = 0.0;
        items = null;
        stringData = "";
    }

    
    /**
     * コピーコンストラクタ
     */
    public Value2(AyaEngine o, Value2 dup)
    {
    	indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

        owner = o;

    	type = dup.type;
    	intData = dup.intData;
    	doubleData = dup.doubleData;
    	stringData = "";
    	
    	// The list is shared, not copied: a later assign on either value changes the list both of
    	// them see.
    	if (type == 4096) {
    		items = dup.items;  // 参照
    	}
    	else {
    		items = null;
    		if (type == 132) {
    			stringData = dup.stringData;
    		}
    	}
    }
    
    
    /**
     * コピーコンストラクタ
     */
    public Value2(AyaEngine o, Item src)
    {
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

        stringData = "";
        items = null;
        owner = o;

    	// Fields not matching the item's type keep the zeros and empty string set above and in the
    	// field defaults.
    	switch(src.type) {
    	case 128:
    		type = 128;
    		intData = src.integer;        	
    		break;
    	case 131:
    		type = 131;
    		doubleData = src.number;      	
    		break;
    	case 132:
    		type = 132;
    		stringData = src.text;
    		break;
    	default:
    		type = -1;
    		break;
    	}
    }


    /**
     * コンストラクタ
     */
    public Value2(AyaEngine o, String data)
    {
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

        owner = o;

        type = 132;
        intData = 0;
        doubleData = 0;
        items = null;
        stringData = data;
    }

    /**
     * コンストラクタ
     */
    public Value2(AyaEngine o, int type, int dummy)
    {
        // Builds an empty value of the given type; dummy only keeps this
        // signature apart from Value2(o, int). new Value2(owner, 4096, 0) makes an empty list this
        // way.
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexSix = 6;

        owner = o;

        this.type = type;
        intData = 0;
        doubleData = 0.0;
        items = null;
        stringData = "";
    }

    final int getType() {
        return type;
    }

    final Value2 lessOrEqual(Value2 operand) {
        return owner.lessOrEqual(this, operand);
    }

    /**
     * 各型の優先順位からより優先順位の高い方を返す
     */
    int commonType(int u)
    {
        // Same rule as Item.commonType. Only when the larger code is 132 does the smaller code
        // choose the result, e.g. 128 with 132 gives 128.
        int rv = type > u ? type : u;

        if (rv == 132) {
            switch ( type <= u ? type : u ) {
            case -1:
            case 128:
                rv = 128;
                break;
            case 131:
            case 132:
                rv = 131;
                break;
            case 4096:
                rv = 4096;
                break;
            default:
                rv = -1;
                break;
            }
        }

        return rv;
    }

    final boolean isUnset() {
        return type == -1;
    }

    final int maxType(int u) {
        return type > u ? type : u;
    }

    /**
     * Changes only the tag and converts no data. After setType(4096), getItems creates an empty
     * list on first use.
     */
    final void setType(int u) {
        type = u;
    }

    final void setInteger(int u) {
        type = 128;
        intData =u;
    }

    final boolean isText() {
        return type == 132 || type == -1;
    }

    final boolean isNumeric() {
        return type == 128 || type == 131 || type == -1;
    }

    final boolean isList() {
        return type == 4096;
    }

    /**
     * 添字(範囲)と区切り文字を取り出す。範囲指定なら1を返す
     */
    private int parseRange(int[] range, StringBuffer delim)
    {
        int inputDegree = 0;
    	// Defaults to position 0 with delimiter "," and a return of 0. This is also the result
    	// whenever the index value is not a list or its first item is not numeric.
    	range[0] = range[1] = 0;
    	delim.append(",");
        int rv = inputDegree;

        if(type == 4096) {
    		int size = this.size2();

    		if(size > 0) {

        		// The start comes from the first item, an integer as is or a real floored, so -0.5
        		// becomes -1.
        		if(((Item) getItems().get(0)).getType() == 128) {
        			range[0] = ((Item) getItems().get(0)).integer;
        		}
        		else if(((Item) getItems().get(0)).getType() == 131) {
        			range[0] = (int)Math.floor(((Item) getItems().get(0)).number);
        		}
        		else {
        			return rv;
        		}

        		if(size == 1) {
        			return rv;
        		}

        		boolean parse_end = false;

        		// A numeric second item makes this a range, with return value 1. A string second
        		// item instead only sets the delimiter, and the result stays a single index.
        		switch(((Item) getItems().get(1)).getType()) {
        		case 128:
        			range[1] = ((Item) getItems().get(1)).integer;
        			rv = 1 + inputDegree;

        			// Reversed bounds are swapped, so [3,1] is read as 1..3.
        			if(range[0] > range[1]) {
        				int temp = range[0];
        				range[0] = range[1];
        				range[1] = temp;
        			}
        			break;

        		case 131:
        			range[1] = (int)Math.floor(((Item) getItems().get(1)).number);
        			rv = 1 + inputDegree;

        			if(range[0] > range[1]) {
        				int temp = range[0];
        				range[0] = range[1];
        				range[1] = temp;
        			}
        			break;

        		case 132:
        			// An empty string keeps the default ",".
        			if(((Item) getItems().get(1)).text.length() > 0) {
        				delim.delete(0, delim.length());
        				delim.append(((Item) getItems().get(1)).text);
        			}
        			parse_end = true;
        			break;

        		default:
        			parse_end = true;
        			break;
        		}

        		if(parse_end) {
        			return rv;
        		}

        		if(size == 2) {
        			return rv;
        		}

        		// With a numeric range, a third string item supplies the delimiter. For example,
        		// the index list [3,1,"|"] gives range 1..3, delimiter "|" and return 1.
        		if(((Item) getItems().get(2)).getType() == 132) {
        			if(((Item) getItems().get(2)).text.length() > 0) {
        				delim.delete(0, delim.length());
        				delim.append(((Item) getItems().get(2)).text);
        			}
        		}

        		rv = 1 + inputDegree;
    		}
    	}

        return rv;
    }

    /**
     * 添字(範囲)を指定して要素を取り出す
     */
    final Value2 slice(final Value2 nr)
    {
        Value2 rv = this;
        int[] range = new int[2];
        StringBuffer delim = new StringBuffer("");
        int degree = nr.parseRange(range, delim);

        // Numbers have only position 0: it returns this same object, and any other index gives a
        // new unset value.
        if(type == 128 || type == 131) {

            if(range[0] == 0) {
                return rv;
            }
    		else {
    			rv = new Value2(owner);
            }
    	}
    	else if(type == 132) {
    		List<String> words = new LinkedList<String>();

			// max is the word count that splitInto reports. The words are then picked by position.
			int max = owner.splitInto(stringData, words, delim.toString());

    		if(degree > 0) {

    			if(range[1] < 0 || range[0] >= max) {
    				rv = new Value2(owner);
    			}
    			else {
    				range[0] = Math.max(range[0], 0);
    				// From here on range[1] is an exclusive end, one past the inclusive end but no
    				// more than max.
    				range[1] = Math.min(range[1] + 1, max);

    				StringBuffer buf = new StringBuffer();
    				int i = 0;
    				int n = 0;
    				for(String word: words) {
						i++;

    					// i is 1-based, so the word at position p is kept when range[0] < p+1 <=
    					// range[1]. With words a,b,c,d and range [1,2] the bounds become 1 and 3,
    					// giving "b,c". Once past the end the loop breaks.
    					if(range[0] >= i || i > range[1]) {
    						if(i >= range[1]) {
    							break;
    						}
    						continue;
    					}

    					if(n > 0) {
    						buf.append(delim);
    					}

    					buf.append(word);
    					n = 1;
    				}

    				rv = new Value2(owner, buf.toString());
    			}
    		}
    		else if(range[0] < 0 || range[0] >= max) {
    			rv = new Value2(owner);
    		}
    		else {
    			// A single index picks one word, and an index outside 0..max-1 gives an unset
    			// value.
    			rv = new Value2(owner, words.get(range[0]));
    		}
    	}
    	else if(type == 4096) {
    		int max = this.size2();

    		if(degree > 0) {

    			if(range[1] < 0 || range[0] >= max) {
    				rv = new Value2(owner, 4096, 0);
    			}
    			else {
    				range[0] = Math.max(range[0], 0);
    				range[1] = Math.min(range[1] + 1, max);

    				rv = new Value2(owner, 4096, 0);

    				int i = 0;
    				// The new list holds the same Item objects as this one and does not copy them.
    				for(Item item: (Iterable<Item>) this.getItems()) {
						i++;

    					if(range[0] >= i || i > range[1]) {
    						if(i >= range[1]) {
    							break;
    						}
    						continue;
    					}

    					rv.getItems().add(item);
    				}
    			}
    		}
    		else if(range[0] < 0 || range[0] >= max) {
    			// A single index past either end of a list yields an empty string, not an unset
    			// value as the string case does.
    			rv = new Value2(owner, "");
    		}
    		else {
    			rv = new Value2(owner, (Item) this.getItems().get(range[0]));
    		}
    	}
    	else {
    		// Unset values slice to an empty string.
    		rv = new Value2(owner, "");
    	}

        return rv;
    }


    void setNumber(double num)
    {
        type = 131;
        doubleData = num;
    }


    void deleteRange(int a, int size)
    {
        // Does nothing if the deleted span would run past the end: with length 5, a=3 and size=3
        // no change is made.
        if (a <= stringData.length() && a + size <= stringData.length()) {
            StringBuffer buf = new StringBuffer(stringData);
            buf.delete(a, a+size);
            stringData = buf.toString();
        }
    }


    void insertText(int a, final String str)
    {
        StringBuffer buf = new StringBuffer(stringData);
        // StringBuffer.insert throws StringIndexOutOfBoundsException when a is outside 0..length.
        // The type tag is not changed.
        buf.insert(a, str);
        stringData =  buf.toString();
    }


    void setItems(ItemList2 list)
    {
        type = 4096;
        // The given list is adopted by reference.
        items = list;
    }


    void setString(String data)
    {
        // The type is left as it is, so the text is only read back as a string when type is
        // already 132.
        stringData = data;
    }

    /**
     * 文字列や数字に対応させる
     */
    final int getInt() {
    	int rv = 0;
    	switch(type){
    	case 128:
    		rv = intData;
    		break;
    	case 131:
    		// Truncates toward zero, as in Item.getInt.
    		rv = (int)doubleData;
    		break;
    	case 132:
    		try{
    			// Unparsable text leaves the result 0.
    			rv = Integer.parseInt(stringData);
    		}
    		catch(Exception e){
    		}
    		break;
    	default:
    		break;
    	}
        return rv;
    }

    // Conversion helpers for Aya engine
    final double getDouble()
    {
        double rv = 0;

        switch(type) {
        case 128:
            rv = intData;
            break;

        case 131:
            rv = doubleData;
            break;

        case 132:
            try {
                rv = Double.parseDouble(stringData);
            }
            catch(Exception e) {
            }
            break;
        }

        return rv;
    }

    final String getString() {
        switch(type){
        case 128:
            return "" + intData;

        case 131:
            return "" + doubleData;

        case 132:
            return stringData;

        case 4096:
        	if(items == null) {
        		return "";
        	}
        	else {
        		int i = 0;
                StringBuffer buf = new StringBuffer();

            	// Joins the elements' getString forms with "," and no quoting. Elements are Items,
            	// which are scalars, so this does not nest.
            	for(Item item: (Iterable<Item>) items) {
            		if(i != 0) {
            			buf.append(",");
            		}
            		buf.append(item.getString());
            		i++;
            	}

            	return buf.toString();
        	}
        }

        return "";
    }


    /**
     * 条件分岐に使う 1:true 0:false
     */
    final int truthValue() {
        int rv = 0;

        switch(type) {
        case 128:
            if(intData != 0) {
                rv = 1;
            }
        	break;
        case 131:
            if (doubleData != 0) {
                rv = 1;
            }
        	break;
        case 132:
        	if(!"".equals(stringData)) {
        		rv = 1;
        	}
        	break;
        case 4096:
        	if(items != null) {
        		// A list's truth value is its element count, so a three-element list gives 3
        		// rather than 1, and an empty list gives 0.
        		rv = items.size();
        	}
        	break;
    	default:
    		break;
        }

        return rv;
    }


    /**
     * リストのサイズを返す
     */
    final int size2() {
    	return items == null ? 0 : items.size();
    }

    /**
     * Keeps the type tag. Setting items to null drops only this value's reference, so another
     * value sharing the list keeps its elements.
     */
    final void clear3() {
    	stringData = "";
    	doubleData = 0.0;
    	intData = 0;
    	items = null;
    }


    final ItemList2 getItems() {
    	// Creates an empty list on first use even when type is not 4096. Calls such as
    	// value.getItems().isEmpty() on a scalar therefore attach an empty list to it.
    	if (items == null) {
    		items = new ItemList2(owner);
    	}

    	return items;
    }


    /**
     * 添字(範囲)の位置に値を代入する
     */
    final void assign(final Value2 range, final Value2 value) {
        int[] nr = new int[2];
        StringBuffer delim = new StringBuffer("");
        // The same index parsing as slice, which gives one position (degree 0) or a range (degree
        // 1) plus the delimiter.
        int degree = range.parseRange(nr, delim);

        if(type == 132) {
    		List<String> sp = new LinkedList<String>();

			// A string target is edited as a word list and rejoined at the end.
			int max = owner.splitInto(this.stringData, sp, delim.toString());

			int j;
    		if(degree > 0) {

    			// A range ending below 0 leaves the value unchanged.
    			if(nr[1] < 0) {
    				return;
    			}

    			// A start beyond the last word pads with empty words and then appends. With words
    			// a,b and index 4 the words become a,b,"","",z, which joins to "a,b,,,z".
    			if(nr[0] >= max) {
    				int s = nr[0] - max;

    				for(int i = 0; i < s; i++) {
    					sp.add("");
    				}

    				if(value.getType() == 4096) {

    					if(!value.getItems().isEmpty()) {
    						for(Item item: (Iterable<Item>) value.getItems()) {
    							sp.add(item.getString());
    						}
    					}
    				}
    				else {
    					sp.add(value.getString());
    				}
    			}
    			else {
    				nr[0] = Math.max(nr[0], 0);
    				// As in slice, nr[1] becomes the exclusive end, capped at max.
    				nr[1] = Math.min(nr[1] + 1, max);

    				if (value.getType() == 4096) {

    					// Removing at the same position nr[1]-nr[0] times drops the whole span.
    					// With a,b,c,d, range [1,2] and "x" this leaves a,d, and the insert gives
    					// a,x,d.
    					for(j = nr[0]; j < nr[1]; j++) {
    						sp.remove(nr[0]);
    					}

    					if(!value.getItems().isEmpty()) {

    						for(Item item: (Iterable<Item>) value.getItems()) {
    							// Advancing nr[0] after each insert keeps the list's elements in
    							// their order.
    							sp.add(nr[0], item.getString());
    							nr[0]++;
    						}
    					}
    				}
    				else {

    					for(j = nr[0]; j < nr[1]; j++) {
    						sp.remove(nr[0]);
    					}

    					sp.add(nr[0], value.getString());
    				}
    			}
    		}
    		else {
    			// A negative single index leaves the value unchanged.
    			if(nr[0] < 0) {
    				return;
    			}
    			if(nr[0] >= max) {
    				int s = nr[0] - max;
    				for(int i = 0; i < s; i++) {
    					sp.add("");
    				}

    				if(value.getType() == 4096) {
    					if(!value.getItems().isEmpty()) {
    						for(Item item: (Iterable<Item>) value.getItems()) {
    							sp.add(item.getString());
    						}
    					}
    				}
    				else {
    					sp.add(value.getString());
    				}
    			}
    			else {
    				if(value.getType() == 4096) {
    					// A list value splices in: the one word is replaced by every element's
    					// text.
    					sp.remove(nr[0]);

    					if(!value.getItems().isEmpty()) {
                            j = nr[0];
    						for(Item item: (Iterable<Item>) value.getItems()) {
    							sp.add(j, item.getString());
                                j++;
    						}
    					}
    				}
    				else {
    					sp.set(nr[0], value.getString());
    				}
    			}
    		}

    		// Rejoined with the parsed delimiter, not always ",".
    		max = sp.size();

    		if(max == 0) {
    			this.stringData = "";
    		}
    		else {
    			this.stringData = sp.get(0);

    			for(j = 1; j < max; j++) {
                    this.stringData = this.stringData + delim + sp.get(j);
    			}
    		}
    	}
    	else {
    		if(type != 4096) {
    			// A scalar target, including an unset one, first becomes a one-element list
    			// holding its old value. Assigning index 2 to an unset value therefore yields
    			// three elements, the first two unset.
    			Item first = new Item(owner, this);
    			this.type = 4096;
    			this.getItems().clear();
    			this.getItems().add(first);
    		}

    		if(degree > 0) {

    			int size = this.size2();

    			if(nr[1] < 0) {
    				return;
    			}

    			if(nr[0] >= size) {
    				// Pads with unset items up to the start position before appending.
    				int s = nr[0] - this.getItems().size();

    				for(int i = 1; i <= s; i++) {
    					this.getItems().add(new Item(owner));
    				}
                    if (value.getType() == 4096) {

    					if(!value.getItems().isEmpty()) {
    						for(Item item: (Iterable<Item>) value.getItems()) {
    							// Items of a list value are added as the same objects, so both
    							// lists then share them.
    							this.getItems().add(item);
    						}
    					}
					}
					else {
						// A scalar value is copied into a new Item.
						this.getItems().add(new Item(owner, value));
					}
				}
				else {
                    nr[0] = Math.max(nr[0], 0);
                    // nr[1] becomes an exclusive end capped at the current size.
                    nr[1] = Math.min(nr[1] + 1, size);

    				if(value.getType() == 4096) {
    					int j;

    					for(j = nr[0]; j < nr[1]; j++) {
    						this.getItems().remove(nr[0]);
    					}

    					if(!value.getItems().isEmpty()) {
    						for(Item item: (Iterable<Item>) value.getItems()) {
    							// Inserting at an advancing position keeps the inserted elements
    							// in order.
    							this.getItems().add(nr[0], item);
    							nr[0]++;
    						}
    					}
    				}
    				else {
    					int j;

    					for(j = nr[0]; j < nr[1]; j++) {
    						this.getItems().remove(nr[0]);
    					}

    					this.getItems().add(nr[0], new Item(owner, value));
    				}
    			}
    		}
    		else {
    			if(nr[0] < 0) {
    				return;
    			}

    			if(nr[0] >= this.size2()) {
    				int s = nr[0] - this.getItems().size();

    				for(int i = 1; i <= s; i++) {
    					this.getItems().add(new Item(owner));
    				}
    				if(value.getType() == 4096) {
    					if(!value.getItems().isEmpty()) {
    						for(Item item: (Iterable<Item>) value.getItems()) {
    							this.getItems().add(item);
    						}
    					}
    				}
    				else {
    					this.getItems().add(new Item(owner, value));
    				}
    			}
    			else {
    				if(value.getType() == 4096) {
                        // A single index with a list value splices, so [1,2,3] with index 1 and
                        // [7,8] becomes [1,7,8,3].
                        this.getItems().remove(nr[0]);
                        if(!value.getItems().isEmpty()) {
                            Iterator<Item> i = value.getItems().iterator();
                            int j = nr[0];
                            while (i.hasNext()) {
                                Item item = i.next();
                                this.getItems().add(j, item);
                                j++;
                            }
                        }
    				}
    				else {
    					// A scalar value replaces the element in place, so the size is unchanged.
    					this.getItems().set(nr[0], new Item(owner, value));
    				}
    			}
    		}
    	}
    }

    /**
     * リストの要素ごとに演算する
     */
    final Value2 operate(final Value2 operand, int operator) {
        // Operator codes: 0 add, 1 subtract, 2 multiply, 3 divide, 4 remainder, 5 equal, 6
        // not equal; other codes add no element. When neither side is a list the result is a new
        // unset value.
        Value2 value = new Value2(owner);

    	if(this.getType() == 4096 && operand.getType() == 4096) {
            if(this.size2() == 0) {
                // If one list is empty the other operand object itself is returned, not a copy.
                value = operand;
            }
            else if(operand.size2() == 0) {
                value = this;
            }
            else {
        		value.setType(4096);

        		Iterator<Item> i = this.getItems().iterator();
        		Iterator<Item> j = operand.getItems().iterator();

        		// Pairs run in order and stop at the shorter list. [1,2,3] with [10,20] gives two
        		// elements, from (1,10) and (2,20).
        		while(i.hasNext()) {
        			Item item = i.next();

        			if(j.hasNext()) {
        				Item operand2 = j.next();

        	    		switch(operator) {
        	    		case 0:
        	    			value.getItems().add(owner.addElement(item, operand2));
        	    			break;
        	    		case 1:
                            value.getItems().add(owner.subtractElement(item, operand2));
        	    			break;
        	    		case 2:
                            value.getItems().add(owner.multiplyElement(item, operand2));
        	    			break;
        	    		case 3:
                            value.getItems().add(owner.divideElement(item, operand2));
        	    			break;
        	    		case 4:
                            value.getItems().add(owner.remainderElement(item, operand2));
        	    			break;
        	    		case 5:
                            value.getItems().add(owner.equalsElement(item, operand2));
        	    			break;
        	    		case 6:
                            value.getItems().add(owner.notEqualsElement(item, operand2));
        	    			break;
        	    		default:
        	    			break;
        	    		}
        			}
        		}
            }
    	}
        else if(this.getType() == 4096) {
            if(this.size2() == 0) {
                value = operand;
            }
            else {
        		value.setType(4096);

    			// The scalar is wrapped once as an Item and used as the right-hand side for every
    			// element.
    			Item operand2 = new Item(owner, operand);

    			for(Item item: (Iterable<Item>) this.getItems()) {
    	    		switch(operator) {
    	    		case 0:
    	    			value.getItems().add(owner.addElement(item, operand2));
    	    			break;
    	    		case 1:
                        value.getItems().add(owner.subtractElement(item, operand2));
    	    			break;
    	    		case 2:
                        value.getItems().add(owner.multiplyElement(item, operand2));
    	    			break;
    	    		case 3:
                        value.getItems().add(owner.divideElement(item, operand2));
    	    			break;
    	    		case 4:
                        value.getItems().add(owner.remainderElement(item, operand2));
    	    			break;
    	    		case 5:
                        value.getItems().add(owner.equalsElement(item, operand2));
    	    			break;
    	    		case 6:
                        value.getItems().add(owner.notEqualsElement(item, operand2));
    	    			break;
    	    		default:
    	    			break;
    	    		}    			
    			}
            }
    	}
        else if(operand.getType() == 4096) {
            if(operand.size2() == 0) {
                value = this;
            }
            else {
        		value.setType(4096);

    			// Here the scalar stays on the left, keeping operand order for subtract, divide
    			// and remainder.
    			Item operand2 = new Item(owner, this);

    			for(Item item: (Iterable<Item>) operand.getItems()) {
    	    		switch(operator) {
    	    		case 0:
    	    			value.getItems().add(owner.addElement(operand2, item));
    	    			break;
    	    		case 1:
                        value.getItems().add(owner.subtractElement(operand2, item));
    	    			break;
    	    		case 2:
                        value.getItems().add(owner.multiplyElement(operand2, item));
    	    			break;
    	    		case 3:
                        value.getItems().add(owner.divideElement(operand2, item));
    	    			break;
    	    		case 4:
                        value.getItems().add(owner.remainderElement(operand2, item));
    	    			break;
    	    		case 5:
                        value.getItems().add(owner.equalsElement(operand2, item));
    	    			break;
    	    		case 6:
                        value.getItems().add(owner.notEqualsElement(operand2, item));
    	    			break;
    	    		default:
    	    			break;
    	    		}
    			}
            }
    	}
        return value;
    }


    /**
     * This and the comparison methods below return whatever the engine computes for the pair.
     */
    final Value2 add(final Value2 operand) {
        return owner.addValue(this, operand);
    }
    final Value2 subtract(final Value2 operand) {
    	return owner.subtractValue(this, operand);
    }
    final Value2 multiply(final Value2 operand) {
    	return owner.multiplyValue(this, operand);
    }
    final Value2 divide(final Value2 operand) {
    	return owner.divideValue(this, operand);
    }
    final Value2 modulo(final Value2 operand) {
    	return owner.remainderValue(this, operand);
    }
    final Value2 equalTo(final Value2 operand) {
    	return owner.equalsValue(this, operand);
    }

    final Value2 notEqualTo(final Value2 operand) {
    	return owner.notEqualsValue(this, operand);
    }

    final Value2 greaterThan(final Value2 operand) {
    	return owner.greaterThan(this, operand);
    }

    final Value2 greaterOrEqual(final Value2 operand) {
    	return owner.greaterOrEqual(this, operand);
    }

    final Value2 lessThan(final Value2 operand) {
    	return owner.lessThan(this, operand);
    }

    String toEscapedString() {
        switch(type) {
        case 128:
            return "" + intData;

        case 131:
            return "" + doubleData;

        case 132:
            // Strings are quoted by the engine, and numbers are written as in getString.
            return owner.wrapInQuotes(stringData);

        case 4096:
        	if(items == null) {
        		return "";
        	}
        	else {
        		int i = 0;
                StringBuffer buf = new StringBuffer();

            	for(Item item: (Iterable<Item>) items) {
            		if(i != 0) {
            			buf.append(",");
            		}

                    // Inside a list only string items are quoted, so the list [1,"a"] becomes 1
                    // followed by a comma and the quoted a.
                    if(item.getType() == 132) {
                        buf.append(owner.wrapInQuotes(item.getString()));
                    }
                    else {
                        buf.append(item.getString());
                    }
            		i++;
            	}

            	return buf.toString();
        	}
        }

        return "";
    }

    private final int indexZero;
    private final int indexOne;
    private final int indexTwo;
    private final int indexThree;
    private final int indexFour;
    private final int indexFive;
    private final int indexSix;

    /**
     * The engine used for splitting, quoting and every operator, and passed on to each value and
     * item created here.
     */
    final AyaEngine owner;

    /**
     * 型タイプを示すフィールド
     * -1:未設定 128:整数 131:実数 132:文字列 4096:リスト
     */
    int type;
    /*
     * データ領域、
     */
    int intData;
    /**
     * Only the field that matches type is read. setString can set stringData without changing
     * type.
     */
    String stringData;
    double doubleData;
    /**
     * Stays null until getItems or setItems, and size2 treats null as empty.
     */
    private ItemList2 items;
}
