/*
 * Single scalar element of an array Value: unset, integer, real or string, with no nested arrays.
 * Both copy constructors take only the payload matching the source tag and turn any other tag,
 * such as an array, into unset. The conversions mirror Value's, with the same fallbacks to 0, 0.0
 * and "". bitAnd hands both items to the shared interpreter's isEqual.
 */
package com.welrora.ukagakaforandroid;

// Type tags: -1 unset, 128 integer, 131 real, 132 string
class ValueItem {

  final AyaInterpreter evaluator;

  public ValueItem(AyaInterpreter evaluator) {
    this.evaluator = evaluator;
    type = -1;
    text = "";
  }

  public ValueItem(AyaInterpreter evaluator, double d) {
    this.evaluator = evaluator;
    type = 131;
    number = d;
    text = "";
  }

  public ValueItem(AyaInterpreter evaluator, int n) {
    this.evaluator = evaluator;
    type = 128;
    integer = n;
    text = "";
  }

  public ValueItem(AyaInterpreter evaluator, Value v) {
    this.evaluator = evaluator;
    switch (v.getType()) {
      case 132:
        text = v.text;
        type = v.getType();
        break;
      case 128:
        integer = v.integer;
        text = "";
        type = v.getType();
        break;
      case 131:
        number = v.number;
        text = "";
        type = v.getType();
        break;

      default:
        type = -1;
        text = "";
        break;

    }
  }

  public ValueItem(AyaInterpreter evaluator, ValueItem vi) {
    this.evaluator = evaluator;

    switch (vi.getType()) {
      case 132:
        text = vi.text;
        type = vi.getType();
        break;
      case 128:
        integer = vi.integer;
        text = "";
        type = vi.getType();
        break;
      case 131:
        number = vi.number;
        text = "";
        type = vi.getType();
        break;

      default:
        type = -1;
        text = "";
        break;
    }
  }

  public ValueItem(AyaInterpreter evaluator, String s) {
    this.evaluator = evaluator;
    type = 132;
    text = s;
  }

  int getType() {
    return type;
  }

  /**
   * Same rule as Value.commonType. The wider tag wins unless it is a string; then integer or unset
   * gives 128 and real or string gives 131. E.g. string with unset gives 128.
   */
  int commonType(int t) {
    int ret = (type > t) ? type : t;

    if (ret == 132) {
      ret = (type <= t) ? type : t;

      switch (ret) {
        case 128:
        case -1:
          ret = 128;
          break;
        case 131:
        case 132:
          ret = 131;
          break;
        default:
          ret = -1;
          break;
      }
    }
    return ret;
  }

  int maxType(int t) {
    return (type > t ? type : t);
  }

  boolean isTextOrUnset() {
    return type == 132 ||
            type == -1;
  }

  /**
   * Unset passes both isIntegerOrUnset and isNumberOrUnset, so an unset item fits either test.
   */
  boolean isIntegerOrUnset() {
    return type == 128 || type == -1;
  }

  boolean isNumberOrUnset() {
    return type == 131 || type == -1;
  }

  boolean isNumeric() {
    return type == 128 || type == 131 || type == -1;
  }

  /**
   * Reals truncate toward zero, so -2.5 gives -2. Text that Integer.parseInt rejects gives 0.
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
        catch (Exception ex) {
          ret = 0;
        }
        break;
    }
    return ret;
  }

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
   * Unset items give "", and reals print with Java formatting such as "2.0".
   */
  String toText() {
    String ret = "";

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
    }
    return ret;
  }

  ValueItem bitAnd(ValueItem vi) {
    return evaluator.isEqual(this, vi);
  }

  /**
   * Tag for the payload below; only the field matching it is meaningful.
   */
  int type;
  public int integer;
  public double number;
  public String text;
}
