/*
 * Raw ArrayList that keeps a reference to the interpreter that created it.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;

class ItemList extends ArrayList {
  final AyaInterpreter evaluator;

  ItemList(AyaInterpreter evaluator) {
    this.evaluator = evaluator;
  }

}
