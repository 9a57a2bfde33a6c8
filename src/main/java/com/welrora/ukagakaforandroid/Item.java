/*
 * Holds one scalar element (an integer, a real or a string) tagged with the same type codes as
 * Value2, and serves as the element type inside list values. Each constructor fills only the data
 * field that matches the tag and blanks the others, and conversions go through it. A value is
 * built from a primitive, a Value2 or another Item. getInt, getDouble and getString read back from
 * whichever field the tag selects, and operate hands the pair to the owning engine.
 */
package com.welrora.ukagakaforandroid;

class Item
{
    /**
     * コンストラクタ
     */
    public Item(AyaEngine o)
    {
        // Starts unset (-1), which each of isText, isInt, isReal and isNumeric accepts.
        owner = o;
		type = -1;
        integer = 0;
        number = 0.0;
        text = "";
    }

    /**
     * コピーコンストラクタ
     */
    public Item(AyaEngine o, Value2 src)
    {
        owner = o;

        // A list (4096) or unset source takes the default branch, so copying a list Value2 gives
        // an unset item rather than any of its elements.
        switch(src.getType()) {
        case 128:
            integer = src.intData;
            number = 0.0;
            text = "";
    		type = src.getType();
            break;
        case 131:
            number = src.doubleData;
            integer = 0;
            text = "";
    		type = src.getType();
            break;
        case 132:
            text = src.stringData;
    		type = src.getType();
            break;
        default:
            type = -1;
            integer = 0;
            number = 0;
            text = "";
            break;
        }
    }

    /**
     * コンストラクタ
     */
    public Item(AyaEngine o, double i)
    {
        owner = o;
    	type = 131;
        number = i;
        integer = 0;
        text ="";
    }


    /**
     * コンストラクタ
     */
    public Item(AyaEngine o, int i)
    {
        owner = o;
    	type = 128;
        integer = i;
        number = 0;
        text = "";
    }

    public Item(AyaEngine o, Item dup)
    {
        owner = o;

        switch(dup.type) {
        case 128:
            integer = dup.integer;
            number = 0.0;
            text = "";
    		type = dup.type;
            break;
        case 131:
            number = dup.number;
            integer = 0;
            text = "";
    		type = dup.type;
            break;
        case 132:
            text = dup.text;
    		type = dup.type;
            break;
        default:
            type = -1;
            integer = 0;
            number = 0;
            text = "";
            break;
        }
    }

    /**
     * コンストラクタ
     */
    public Item(AyaEngine o, String data)
    {
        owner = o;
		type = 132;
        text = data;
    }

    final int getType() {
        return type;
    }
    final int commonType(int u) {
        // Takes the larger code, but if that is the string code (132) the smaller one decides.
        // Unset or integer gives integer, and real or string gives real. For example, an integer
        // item (128) against 132 gives 128, and two strings give 131.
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
            default:
                rv = -1;
                break;
            }
        }

        return rv;
    }

    final int maxType(int u) {
        return type > u ? type : u;
    }

    final boolean isText() {
        // Unset (-1) counts as every kind here and in isInt, isReal and isNumeric.
        return type == 132 || type == -1;
    }

    final boolean isInt() {
        return type == 128 || type == -1;
    }

    final boolean isReal() {
        return type == 131 || type == -1;
    }

    final boolean isNumeric() {
        return type == 128 || type == 131 || type == -1;
    }

    final int getInt() {
    	int rv = 0;
    	switch(type) {
		case 128:
			rv = integer;
			break;
		case 131:
			// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
			rv = (int)number;
			break;
		case 132:
			try{
				// Text that is not a plain integer, such as "1.5" or "", leaves the result at 0
				// instead of throwing.
				rv = Integer.parseInt(text);
			}
			catch(Exception e){
			}
		default:
			break;
    	}
        return rv;
    }

    final double getDouble() {
        double rv = 0;

        switch(type) {
        case 128:
            rv = integer;
            break;

        case 131:
            rv = number;
            break;

        case 132:
            try {
                rv = Double.parseDouble(text);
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
    		// Uses Java's default number formatting, so a real 3 reads back as "3.0".
    		return "" + integer;
		case 131:
			return "" + number;
		case 132:
			return text;
		default:
			return "";
    	}
    }

    final Item operate(final Item i) {
        // Whatever the argument, the result is the engine's element-equality result for this item
        // and i.
        return owner.equalsElement(this, i);
    }

    /**
     * integer, number and text hold the data for types 128, 131 and 132. Only the one that matches
     * type is read by the getters.
     */
    public int integer;
    int type;
    public double number;
    public String text;

    final AyaEngine  owner;
}
