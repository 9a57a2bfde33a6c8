package com.welrora.ukagakaforandroid;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Type tags: -1 unset, 128 integer, 131 real, 132 string, 4096 array
class Value {
  /**
   * Shared interpreter handed to every Value, ValueItem and ValueList this class creates, and used
   * for splitting, quoting and the operator methods.
   */
  final AyaInterpreter evaluator;

  public Value(AyaInterpreter evaluator)   // unset
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    type = -1;
    text = "";
  }

  public Value(AyaInterpreter evaluator, double d) // real 
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    type = 131;
    text = "";
    number = d;
  }

  public Value(AyaInterpreter evaluator, int n)    // integer
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    type = 128;
    text = "";
    integer = n;
  }

  /**
   * Payload fields are left at their Java defaults. For an array tag the item list is created on
   * the first getItems call.
   */
  public Value(AyaInterpreter evaluator, int type, int targetSlot)  // given type; the second argument is unused
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    this.type = type;
    text = "";
  }

  /**
   * For arrays the new Value gets its own ValueList, but the ValueItem objects in it are the same
   * instances as in v, so changing an item's fields shows through both. An exception while copying
   * leaves the list with whatever was added so far. integer and number are copied for every tag,
   * text only for strings.
   */
  public Value(AyaInterpreter evaluator, Value v)  // copy
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    type = v.getType();
    text = "";
    integer = v.integer;
    number = v.number;

    if (type == 4096) {
      items = new ValueList(evaluator);

      try {
        if (v.items != null) {
          for (ValueItem i : v.items) {
            items.add(i);
          }
        }
      }
      catch (Exception ex) {
      }
    }
    else if (type == 132) {
      text = v.text;
    }
  }

  /**
   * ValueItem carries no array tag, so any tag other than string, integer or real yields an unset
   * Value.
   */
  public Value(AyaInterpreter evaluator, ValueItem vi)  // from a single item
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    text = "";

    switch (vi.getType()) {
      case 132:
        type = 132;
        text = vi.text;
        break;
      case 128:
        type = 128;
        integer = vi.integer;
        break;
      case 131:
        type = 131;
        number = vi.number;
        break;
      default:
        type = -1;
        break;
    }
  }

  public Value(AyaInterpreter evaluator, String s)  // string
  {
    this.evaluator = evaluator;
    opAdd = 0;
    opSubtract = 1;
    opMultiply = 2;
    opDivide = 3;
    opModulo = 4;
    opBitAnd = 5;
    opBitOr = 6;

    type = 132;
    text = s;
  }

  int getType() {
    return type;
  }

  /**
   * Tags order as unset < integer < real < string < array, so the wider of two tags wins; e.g.
   * integer against real gives 131.
   */
  int maxType(int type) {
    return ((this.type > type) ? this.type : type);
  }

  /**
   * Changes only the tag and leaves the payload fields untouched, so callers must fill the
   * matching field themselves.
   */
  void setType(int type) {
    this.type = type;
  }

  boolean isUnset() {
    return (type == -1);
  }

  /**
   * setNumber and setInteger switch the tag along with the payload. setText below leaves the tag
   * as it is, so its text only reads back through toText when the tag is already 132.
   */
  void setNumber(double number) {
    type = 131;
    this.number = number;
  }

  void setInteger(int integer) {
    type = 128;
    this.integer = integer;
  }

  void setText(String text) {
    this.text = text;
  }

  /**
   * Removes count characters starting at from, and silently does nothing when that span runs past
   * the end; for "abcde", from 3 and count 3 reach 6 > 5, so the text is kept. A negative from or
   * count is not checked here and reaches StringBuffer.delete, which throws.
   */
  void deleteText(int from, int count) {
    if (from > text.length() || from + count > text.length()) {
      return;
    }

    StringBuffer sb = new StringBuffer(text);
    sb.delete(from, from + count);
    text = sb.toString();
  }

  /**
   * at must lie between 0 and the current length, otherwise StringBuffer.insert throws
   * StringIndexOutOfBoundsException. The tag is not changed.
   */
  void insertText(int at, String text) {
    StringBuffer sb = new StringBuffer(this.text);
    sb.insert(at, text);

    this.text = sb.toString();
  }

  /**
   * Stores the given list itself, not a copy, and makes this Value an array.
   */
  void setItems(ValueList items) {
    type = 4096;
    this.items = items;
  }

  boolean isTextOrUnset() {
    return type == 132 ||
            type == -1;
  }

  /**
   * Unset counts as numeric here and also as text in isTextOrUnset, so an unset operand fits
   * either kind.
   */
  boolean isNumeric() {
    return type == 128 ||
            type == 131 ||
            type == -1;
  }

  boolean isArray() {
    return type == 4096;
  }
  /**
   * Picks the tag an operation on both operands should use. The wider tag wins, except when it is
   * a string: then the narrower tag decides, so string with integer or unset gives 128 and string
   * with real or string gives 131. E.g. this = 132 and type = 128: the max is 132, the min is 128,
   * so the result is 128. Integer with real stays 131, anything with an array gives 4096, and
   * unset with unset stays -1.
   */
  int commonType(int type) {
    int ret = (this.type > type) ? this.type : type;

    if (ret == 132) {
      ret = (this.type <= type) ? this.type : type;

      switch (ret) {
        case 128:
        case -1:
          ret = 128;
          break;
        case 131:
        case 132:
          ret = 131;
          break;
        case 4096:
          ret = 4096;
          break;
        default:
          ret = -1;
          break;
      }
    }

    return ret;
  }

  /**
   * Reads this Value as an index spec, filling range with a start and an inclusive end, and
   * delimiter with the token separator. Callers pass an empty buffer, and the comma appended here
   * is the default. Returns 1 only when the first two items are numeric, giving a range; any other
   * shape returns 0, meaning a single index in range[0]. A non-array, an empty array or a
   * non-numeric first item leaves index 0. Reals are floored, so 2.7 becomes 2 and -0.5 becomes
   * -1.
   */
  private int parseRange(int[] range, StringBuffer delimiter) {
    range[0] = 0;
    range[1] = 0;
    delimiter.append(",");

    if (this.type == 4096) {
      int n = itemCount();

      if (n > 0) {
        if (getItems().get(0).getType() == 128) {
          range[0] = getItems().get(0).integer;
        }
        else if (getItems().get(0).getType() == 131) {
          range[0] = (int) Math.floor(getItems().get(0).number);
        }
        else {
          return 0;
        }

        // A lone index keeps the comma delimiter.
        if (n == 1) {
          return 0;
        }

        switch (getItems().get(1).getType()) {
          case 128:
            range[1] = getItems().get(1).integer;
            // Reversed bounds are swapped, so (5, 2) and (2, 5) both give start 2, end 5.
            if (range[0] > range[1]) {
              int tmp = range[0];
              range[0] = range[1];
              range[1] = tmp;
            }
            break;
          case 131:
            range[1] = (int) Math.floor(getItems().get(1).number);
            if (range[0] > range[1]) {
              int tmp = range[0];
              range[0] = range[1];
              range[1] = tmp;
            }
            break;
          // A string in second place is a delimiter, not a bound, so (3, "/") means single index 3
          // split on "/". An empty string keeps the comma.
          case 132:
            if (getItems().get(1).text.length() > 0) {
              delimiter.delete(0, delimiter.length());
              delimiter.append(getItems().get(1).text);
            }
            return 0;

          default:
            return 0;
        }

        if (n == 2) {
          return 1;
        }

        // A non-empty string as the third item overrides the delimiter for a range; e.g. (1, 4,
        // ";") gives range 1..4 split on ";".
        if (getItems().get(2).getType() == 132 &&
                getItems().get(2).text.length() > 0) {
          delimiter.delete(0, delimiter.length());
          delimiter.append(getItems().get(2).text);
        }

        return 1;
      }
    }

    return 0;
  }

  /**
   * The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3. Strings must be a plain
   * decimal integer for Integer.parseInt, so "1.5" or "12a" give 0, as do unset and array values.
   */
  int toInt() {
    int ret = 0;

    switch (type) {
      case 128:
        ret = integer;
        break;
      case 131:
        ret = (int) number;
        break;
      case 132:
        try {
          ret = Integer.parseInt(text);
        }
        catch (Exception error) {
          ret = 0;
        }
        break;
    }

    return ret;
  }

  /**
   * Same fallbacks as toInt: unparsable text, unset and arrays all give 0.0. Double.parseDouble
   * accepts forms such as "1e3".
   */
  double toDouble() {
    double ret = 0.0;

    switch (type) {
      case 128:
        ret = integer;
        break;
      case 131:
        ret = number;
        break;
      case 132:
        try {
          ret = Double.parseDouble(text);
        }
        catch (Exception ex) {
          ret = 0.0;
        }
        break;
    }

    return ret;
  }

  /**
   * Reals use Java's double formatting, so 2 stored as a real prints "2.0". Arrays join each
   * item's text with a comma no matter which delimiter built them. Strings are not quoted here
   * (see toDisplayString).
   */
  String toText() {
    String ret;
    switch (type) {
      case 132:
        ret = text;
        break;
      case 128:
        ret = "" + integer;
        break;
      case 131:
        ret = "" + number;
        break;
      case 4096:
        if (items == null) {
          ret = "";
        }
        else {
          StringBuffer sb = new StringBuffer();

          int n = 0;

          for (ValueItem i : items) {
            if (n != 0) {
              sb.append(",");
            }

            sb.append(i.toText());
            ++n;
          }

          ret = sb.toString();
        }
        break;
      default:
        ret = "";
        break;
    }
    return ret;
  }

  /**
   * Counts elements. An array gives its item count. A scalar gives 1 for a non-zero number or a
   * non-empty string, and 0 for zero, "" or unset, so a scalar acts as a one-element list only
   * when it holds something.
   */
  int length() {
    int ret = 0;

    switch (type) {
      case 128:
        if (integer != 0) {
          ret = 1;
        }
        break;
      case 131:
        if (number != 0.0) {
          ret = 1;
        }
        break;
      case 132:
        if (!"".equals(text)) {
          ret = 1;
        }
        break;
      case 4096:
        if (items != null) {
          ret = items.size();
        }
        break;
    }

    return ret;
  }

  /**
   * Unlike getItems this never allocates, so it can be called on any tag.
   */
  int itemCount() {
    return (items == null ? 0 : items.size());
  }

  /**
   * Creates an empty list on demand without changing the tag, so calling it on a scalar leaves
   * that Value non-array but with a non-null list.
   */
  ValueList getItems() {
    if (items == null) {
      items = new ValueList(evaluator);
    }

    return items;
  }

  /**
   * Resets every payload field but keeps the tag, so a cleared integer still reports type 128 with
   * value 0.
   */
  void clear2() {
    text = "";
    number = 0.0;
    integer = 0;
    items = null;
  }

  /**
   * Overwrites, in place, the part of this value picked by index spec v with s. A string target is
   * split on the spec's delimiter, edited as a token list and joined again with that delimiter;
   * any other target becomes an array first. A range start..end replaces those entries with s, and
   * an array s is spliced in item by item. A start past the end pads with empty entries and then
   * appends. A negative single index, or a range ending below zero, leaves the value unchanged.
   */
  void assignRange(Value v, Value s) {
    int[] range = new int[2];
    StringBuffer delimiter = new StringBuffer("");

    int valid = v.parseRange(range, delimiter);

    if (type == 132) {
      int num = 0;
      List<String> token = new LinkedList<String>();
      // num is the token count reported by splitInto and is the bound for every index check below.
      num = evaluator.splitInto(text, token, delimiter.toString());

      if (valid > 0) {
        int i, j;

        if (range[1] < 0) {
          return;
        }
        else if (range[0] < num) {
          // Start is clamped to 0 and end+1 to the token count. E.g. "a,b,c,d" with range (1, 2)
          // and s "x": i = 1 and j = 3, so two removals at index 1 leave [a, d]. Then x goes in at
          // 1, giving "a,x,d".
          i = Math.max(range[0], 0);
          j = Math.min(range[1] + 1, num);

          if (s.getType() == 4096) {
            for (int ndx = i; ndx < j; ++ndx) {
              // Removes at i each time, not at ndx, because each removal shifts the following
              // tokens down into place.
              token.remove(i);
            }

            if (!s.getItems().isEmpty()) {
              for (ValueItem x : s.getItems()) {
                token.add(i, x.toText());
                ++i;
              }
            }
          }
          else {
            for (int ndx = i; ndx < j; ++ndx) {
              token.remove(i);
            }

            token.add(i, s.toText());
          }
        }
        else {
          // Start at or beyond the last token: the padding makes s land exactly at range[0], and
          // the end bound is ignored here.
          i = range[0] - num;

          for (int ndx = 0; ndx < i; ++ndx) {
            token.add("");
          }

          if (s.getType() == 4096) {
            if (!s.getItems().isEmpty()) {
              for (ValueItem x : s.getItems()) {
                token.add(x.toText());
              }
            }
          }
          else {
            token.add(s.toText());
          }
        }
      }
      else {
        if (range[0] < 0) {
          return;
        }
        else if (range[0] >= num) {
          // E.g. "a,b,c" with index 4 and s "x": n = 1, so one empty token is added, then x,
          // giving "a,b,c,,x".
          int n = range[0] - num;

          for (int ndx = 0; ndx < n; ++ndx) {
            token.add("");
          }

          if (s.getType() == 4096) {
            if (!s.getItems().isEmpty()) {
              for (ValueItem x : s.getItems()) {
                token.add(x.toText());
              }
            }
          }
          else {
            token.add(s.toText());
          }
        }
        else {
          if (s.getType() == 4096) {
            // An array s replaces the single token with all of its items' texts, so the token
            // count can grow.
            token.remove(range[0]);

            if (!s.getItems().isEmpty()) {
              int ndx = range[0];

              for (ValueItem x : s.getItems()) {
                token.add(ndx, x.toText());
                ++ndx;
              }
            }
          }
          else {
            token.set(range[0], s.toText());
          }
        }
      }

      // Rejoins the tokens with the spec's delimiter, which is not always a comma. An emptied list
      // gives "".
      num = token.size();
      if (num == 0) {
        text = "";
      }
      else {
        text = token.get(0);

        for (int i = 1; i < num; ++i) {
          text += delimiter + token.get(i);
        }
      }
    }
    else {
      int i, j;

      if (type != 4096) {
        // Wrap the current scalar before the type tag changes
        ValueItem first = new ValueItem(evaluator, this);
        // clear drops any list left over from when this value was last an array, so only the
        // wrapped scalar remains. An unset value thus becomes a one-item array holding an unset
        // item.
        type = 4096;
        getItems().clear();
        getItems().add(first);
      }

      if (valid > 0) {
        int n = itemCount();

        if (range[1] < 0) {
          return;
        }
        else if (range[0] < n) {
          i = Math.max(range[0], 0);
          j = Math.min(range[1] + 1, n);

          if (s.getType() == 4096) {
            for (int iNdx = i; iNdx < j; ++iNdx) {
              getItems().remove(i);
            }

            if (!s.getItems().isEmpty()) {
              for (ValueItem vi : s.getItems()) {
                // Items from an array s are inserted as the same ValueItem instances, not copies.
                // A scalar s is wrapped in a new ValueItem instead.
                getItems().add(i, vi);
                ++i;
              }
            }
          }
          else {
            for (int iNdx = i; iNdx < j; ++iNdx) {
              getItems().remove(i);
            }

            getItems().add(i, new ValueItem(evaluator, s));
          }
        }
        else // Assignment range beyond current items
        {
          // E.g. two items and start 5: i = 3 unset items are added at indices 2 to 4, then s goes
          // at index 5.
          i = range[0] - getItems().size();

          for (int ndx = 1; ndx <= i; ++ndx) {
            getItems().add(new ValueItem(evaluator));
          }

          if (s.getType() == 4096) {
            if (!s.getItems().isEmpty()) {
              for (ValueItem vi : s.getItems()) {
                getItems().add(vi);
              }
            }
          }
          else {
            getItems().add(new ValueItem(evaluator, s));
          }
        }
      }
      else {
        if (range[0] < 0) {
          return;
        }
        else if (range[0] >= itemCount()) {
          i = range[0] - getItems().size();

          for (int ndx = 1; ndx <= i; ++ndx) {
            getItems().add(new ValueItem(evaluator));
          }

          if (s.getType() == 4096) {
            if (!s.getItems().isEmpty()) {
              for (ValueItem vi : s.getItems()) {
                getItems().add(vi);
              }
            }
          }
          else {
            getItems().add(new ValueItem(evaluator, s));
          }
        }
        else {
          if (s.getType() == 4096) {
            // A single index with an array s removes one item and splices all of s's items in its
            // place.
            getItems().remove(range[0]);

            if (!s.getItems().isEmpty()) {
              int ndx = range[0];

              for (ValueItem vi : s.getItems()) {
                getItems().add(ndx, vi);
                ++ndx;
              }
            }
          }
          else {
            getItems().set(range[0], new ValueItem(evaluator, s));
          }
        }
      }
    }
  }

  /**
   * Each operator wrapper below passes this value as the left operand and v as the right to the
   * interpreter method it calls, which builds the result.
   */
  Value add3(Value v) {
    return evaluator.add(this, v);
  }

  Value subtract(Value v) {
    return evaluator.subtract(this, v);
  }

  Value multiply(Value v) {
    return evaluator.multiply(this, v);
  }

  Value divide(Value v) {
    return evaluator.divide(this, v);
  }

  Value modulo(Value v) {
    return evaluator.divideInt(this, v);
  }

  Value bitAnd(Value v) {
    return evaluator.isEqual(this, v);
  }

  Value bitOr(Value v) {
    return evaluator.isNotEqual(this, v);
  }

  Value bitXor(Value v) {
    return evaluator.isGreater(this, v);
  }

  Value shiftLeft(Value v) {
    return evaluator.isGreaterOrEqual(this, v);
  }

  Value shiftRight(Value v) {
    return evaluator.isLess(this, v);
  }

  Value concatenate(Value v) {
    return evaluator.isLessOrEqual(this, v);
  }

  /**
   * Returns the part of this value picked by index spec range, reading by the same rules
   * assignRange uses for writing. A number answers only index 0, returning this very object; any
   * other index gives unset. A string is split on the spec's delimiter, while an array is indexed
   * directly. Out-of-range requests give unset for strings and an empty array for array ranges. A
   * single array index out of range, or any other tag, gives an empty string.
   */
  Value substring(Value range) {
    Value ret = this;
    int[] df = new int[2];
    StringBuffer delimiter = new StringBuffer("");
    int valid = range.parseRange(df, delimiter);

    if (type == 128 || type == 131) {
      // For a range spec only the start is checked, so (0, 3) also returns the number itself.
      if (df[0] == 0) {
        ret = this;
      }
      else {
        ret = new Value(evaluator);
      }
    }
    else if (type == 132) {
      int n = 0;
      List<String> token = new LinkedList<String>();
      n = evaluator.splitInto(text, token, delimiter.toString());

      if (valid > 0) {
        if (df[1] < 0 || df[0] >= n) {
          ret = new Value(evaluator);
        }
        else {
          // ndx counts tokens from 1, so the test i < ndx <= j picks 0-based tokens i to j-1. E.g.
          // "a,b,c,d" with range (1, 2): i = 1 and j = 3 pick tokens b and c, giving "b,c".
          int i = Math.max(df[0], 0);
          int j = Math.min(df[1] + 1, n);
          StringBuffer sb = new StringBuffer();
          n = 0;
          int ndx = 0;

          for (String s : token) {
            ++ndx;

            if (i < ndx && ndx <= j) {
              if (n > 0) {
                sb.append(delimiter);
              }

              sb.append(s);
              ++n;
            }
            else if (ndx >= j) {
              break;
            }
          }

          ret = new Value(evaluator, sb.toString());
        }
      }
      else if (df[0] < 0 || df[0] >= n) {
        ret = new Value(evaluator);
      }
      else {
        ret = new Value(evaluator, token.get(df[0]));
      }
    }
    else if (type == 4096) {
      int n = itemCount();

      if (valid > 0) {
        if (df[1] < 0 || df[0] >= n) {
          ret = new Value(evaluator, 4096, 0);
        }
        else {
          int i = Math.max(df[0], 0);
          int j = Math.min(df[1] + 1, n);
          // Sliced items are the same ValueItem instances as in this array; only the list is new.
          ret = new Value(evaluator, 4096, 0);
          n = 0;

          for (ValueItem vi : getItems()) {
            ++n;

            if (i < n && n <= j) {
              ret.getItems().add(vi);
            }
            else if (n >= j) {
              break;
            }
          }
        }
      }
      else if (df[0] < 0 || df[0] >= n) {
        ret = new Value(evaluator, "");
      }
      else {
        // A single array index ignores the delimiter and turns the item into a scalar Value.
        ret = new Value(evaluator, getItems().get(df[0]));
      }
    }
    else {
      ret = new Value(evaluator, "");
    }

    return ret;
  }

  /**
   * Applies operation element-wise when at least one side is an array: 0 add, 1 subtract, 2
   * multiply, 3 divide, 4 divideInt, 5 isEqual, 6 isNotEqual. Two arrays pair items by position
   * and stop at the shorter, so [1,2,3] + [10,20] gives two items. An array with a scalar wraps
   * the scalar once and pairs it with every item. If neither side is an array the result is a
   * fresh unset Value, and an unknown code gives an array with no items.
   */
  Value applyOperator(Value v, int operation) {
    Value ret = new Value(evaluator);

    if (getType() == 4096 && v.getType() == 4096) {
      // An empty array side returns the other operand object itself, not a new Value.
      if (itemCount() == 0) {
        ret = v;
      }
      else if (v.itemCount() == 0) {
        ret = this;
      }
      else {
        ret.setType(4096);
        Iterator lhs = getItems().iterator();
        Iterator rhs = v.getItems().iterator();

        while (lhs.hasNext()) {
          ValueItem l = (ValueItem) lhs.next();

          // Once rhs runs out, the remaining lhs items are skipped, so the result has the shorter
          // length.
          if (rhs.hasNext()) {
            ValueItem r = (ValueItem) rhs.next();

            switch (operation) {
              case 0:   // +
                ret.getItems().add(evaluator.add(l, r));
                break;

              case 1:   // -
                ret.getItems().add(evaluator.subtract(l, r));
                break;

              case 2:   // *
                ret.getItems().add(evaluator.multiply(l, r));
                break;

              case 3:   // /
                ret.getItems().add(evaluator.divide(l, r));
                break;

              case 4:
                ret.getItems().add(evaluator.divideInt(l, r));
                break;

              case 5:
                ret.getItems().add(evaluator.isEqual(l, r));
                break;

              case 6:
                ret.getItems().add(evaluator.isNotEqual(l, r));
                break;
            }
          }
        }
      }
    }
    else if (getType() == 4096) {
      if (itemCount() == 0) {
        ret = v;
      }
      else {
        ret.setType(4096);
        ValueItem r = new ValueItem(evaluator, v);

        for (ValueItem l : getItems()) {
          switch (operation) {
            case 0:   // +
              ret.getItems().add(evaluator.add(l, r));
              break;

            case 1:   // -
              ret.getItems().add(evaluator.subtract(l, r));
              break;

            case 2:   // *
              ret.getItems().add(evaluator.multiply(l, r));
              break;

            case 3:   // /
              ret.getItems().add(evaluator.divide(l, r));
              break;

            case 4:
              ret.getItems().add(evaluator.divideInt(l, r));
              break;

            case 5:
              ret.getItems().add(evaluator.isEqual(l, r));
              break;

            case 6:
              ret.getItems().add(evaluator.isNotEqual(l, r));
              break;
          }
        }
      }
    }
    else if (v.getType() == 4096) {
      if (v.itemCount() == 0) {
        ret = this;
      }
      else {
        ret.setType(4096);
        ValueItem l = new ValueItem(evaluator, this);

        for (ValueItem r : v.getItems()) {
          switch (operation) {
            case 0:   // +
              ret.getItems().add(evaluator.add(l, r));
              break;

            case 1:   // -
              ret.getItems().add(evaluator.subtract(l, r));
              break;

            case 2:   // *
              ret.getItems().add(evaluator.multiply(l, r));
              break;

            case 3:   // /
              ret.getItems().add(evaluator.divide(l, r));
              break;

            case 4:
              ret.getItems().add(evaluator.divideInt(l, r));
              break;

            case 5:
              ret.getItems().add(evaluator.isEqual(l, r));
              break;

            case 6:
              ret.getItems().add(evaluator.isNotEqual(l, r));
              break;
          }
        }
      }
    }

    return ret;
  }

  /**
   * Like toText, except that strings go through evaluator.quote, both on their own and as array
   * items; numbers in an array stay unquoted.
   */
  String toDisplayString() {
    String ret;
    switch (type) {
      case 132:
        ret = evaluator.quote(text);
        break;
      case 128:
        ret = "" + integer;
        break;
      case 131:
        ret = "" + number;
        break;
      case 4096:
        if (items == null) {
          ret = "";
        }
        else {
          StringBuffer sb = new StringBuffer();

          int n = 0;

          for (ValueItem i : items) {
            if (n != 0) {
              sb.append(",");
            }

            if (i.getType() == 132) {
              sb.append(evaluator.quote(i.toText()));
            }
            else {
              sb.append(i.toText());
            }

            ++n;
          }

          ret = sb.toString();
        }
        break;
      default:
        ret = "";
        break;
    }
    return ret;
  }

  private final int opAdd;
  private final int opSubtract;
  private final int opMultiply;
  private final int opDivide;
  private final int opModulo;
  private final int opBitAnd;
  private final int opBitOr;

  /**
   * The tag picks the live payload. Fields for other tags may keep stale values, because the
   * setters and clear2 do not keep them in step.
   */
  int type;
  int integer;
  double number;
  String text;
  /**
   * Null until getItems or setItems supplies a list; itemCount and length treat null as empty.
   */
  private ValueList items;
}
