/*
 * Named variable slot holding a Value, a separator that defaults to a comma, and a modified flag.
 * markDirty sets the flag and swaps in a fresh unset Value, while markClean only clears the flag.
 */
package com.welrora.ukagakaforandroid;

class Slot {
  final AyaInterpreter evaluator;

  public Slot(AyaInterpreter evaluator, String id) {
    this.evaluator = evaluator;
    name = id;
    separator = ",";
    value = new Value(evaluator);
    modified = false;
  }

  final void markClean() {
    modified = false;
  }

  final void markDirty() {
    modified = true;
    value = new Value(evaluator);
  }

  final boolean isModified() {
    return modified;
  }

  final Value getValue() {
    return value;
  }

  final Value getValueView() {
    return getValue();
  }

  public String name;
  public Value value;
  public String separator;

  private boolean modified;
}
