/*
 * Holds one instruction: a type code, a source position, a target index, an operand list and
 * references into that list by operand index. ScriptValidator rewrites type and target in place;
 * for example, type 32 becomes 35 or 36, and target is set to the index of a matching closing
 * instruction.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 字节码指令
 */
class Instruction {
    final AyaInterpreter owner;
    public int type;
    public int target;
    public int position;
    private List<ArgumentSpec> operands;
    private List<ArgRef> operandRefs;

    public Instruction(AyaInterpreter owner, int type, int position) {
        this.owner = owner;
        this.type = type;
        target = 0;
        this.position = position;
        operands = new ArrayList<>();
        operandRefs = new LinkedList<>();
    }

    final List<ArgumentSpec> getOperands() {
        return operands;
    }

    final int getRefCount() {
        return operandRefs.size();
    }

    final List<ArgRef> getRefs() {
        return operandRefs;
    }

    /**
     * Calls reset on every operand in list order and leaves the list's size and order unchanged.
     */
    final void resetOperands() {
        Iterator iterator = operands.iterator();
        while (iterator.hasNext()) {
            ArgumentSpec spec = (ArgumentSpec) iterator.next();
            spec.reset();
        }
    }

    int operandCount() {
        return operands.size();
    }
}
