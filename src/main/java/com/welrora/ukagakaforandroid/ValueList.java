/*
 * ArrayList of ValueItem elements that also carries its owning interpreter.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;

class ValueList extends ArrayList<ValueItem> {
  final AyaInterpreter evaluator;

  ValueList(AyaInterpreter evaluator) {
    this.evaluator = evaluator;
  }

}
