/*
 * Checks every function in the interpreter's variables map and also rewrites some instructions in
 * place. validate first runs the per-instruction checks of validateInstruction on every function,
 * then the whole-function passes over instruction sequences, and finally calls initLastIndex on
 * each function. Each check logs failures through context.logger.writeTagged with a message code
 * and returns 1 if anything failed. Passes depend on earlier ones: resolveOpcode turns type 32
 * into 35 or 36 before the sequence passes read types, and checkBlockNesting and checkLoopStack
 * write target indices into instructions.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map.Entry;

/**
 * 脚本静态验证器 - 对调用栈、循环栈、数值边界等进行语义检查
 */
class ScriptValidator {
    final AyaInterpreter context;

    ScriptValidator(AyaInterpreter context) { this.context = context; }

    final int validate() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            // Every function's instructions go through validateInstruction before any sequence
            // pass, so the later passes see types already rewritten by resolveOpcode.
            for (Instruction inst : func.instructions)
                error = error + validateInstruction(inst, func.source);
        }
        // All passes run even after an earlier failure, so one call logs every problem it finds.
        error = error + checkBlockNesting();
        error = error + checkCaseExprPrefix();
        error = error + checkSwitchSequence();
        error = error + checkDanglingOps();
        error = error + checkBranchSequence();
        error = error + checkSequenceMarkers();
        error = error + checkLoopStack();
        resetEntries();
        // Collapses the summed per-check results into 0 for success or 1 for any failure.
        return error > 0 ? 1 : 0;
    }

    /**
     * Runs all five checks on one instruction. resolveOpcode comes before
     * checkIterateInstructions, so an instruction just rewritten from 32 to 35 or 36 falls into
     * the 35–46 range checked next in the same call.
     */
    final int validateInstruction(Instruction inst, String source) {
        int error = 0;
        error = error + checkLocalRange(inst, source);
        error = error + checkIntRange(inst, source);
        error = error + checkFrameOperands(inst, source);
        error = error + resolveOpcode(inst, source);
        error = error + checkIterateInstructions(inst, source);
        return error > 0 ? 1 : 0;
    }

    /**
     * Matches type 1 openers with type 2 closers using a stack of index buffers: one base entry at
     * count 0 plus one per open block. Each type 16, 17 or 18 instruction records its index in the
     * innermost buffer, and when that block closes, every recorded instruction gets the closer's
     * index as its target. For example, instructions [1, 16, 2] set instruction 1's target to 2.
     */
    private int checkBlockNesting() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            int count = 0;
            List<TextBufferHolder> stack = new ArrayList<TextBufferHolder>();
            {
                TextBufferHolder block = new TextBufferHolder(context);
                stack.add(block);
            }
            for (int i = 0; i < func.instructions.size(); i++) {
                int opType = func.instructions.get(i).type;
                if (opType == 1) {
                    TextBufferHolder block = new TextBufferHolder(context);
                    stack.add(block);
                    count++;
                } else if (opType == 2) {
                    // A closer at count 0 pops the base entry and leaves count at -1. Any later
                    // closer is then ignored, and a later 16, 17 or 18 fails with code 31.
                    if (count >= 0) {
                        int length = stack.get(count).items.size();
                        for (int n = 0; n < length; n++) {
                            int refIdx = stack.get(count).items.get(n).intValue();
                            Instruction refInst = func.instructions.get(refIdx);
                            refInst.target = i;
                        }
                        stack.remove(stack.size() - 1);
                        count--;
                    }
                } else if (opType == 16 || opType == 17 || opType == 18) {
                    if (count < 0) {
                        int pos = func.instructions.get(i).position;
                        context.logger.writeTagged(2, 31, func.source, pos);
                        error = error + 1;
                        // The break stops scanning only this function; the remaining functions are
                        // still checked.
                        break;
                    }
                    stack.get(count).items.add(Integer.valueOf(i));
                }
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * For each reference whose operand type lies in 0–127, requires the reference's list to hold
     * at least ARG_FLAGS[type] entries; fewer entries log code 22.
     */
    private int checkLocalRange(Instruction inst, String source) {
        int error = 0;
        Iterator<ArgRef> iter = inst.getRefs().iterator();
        while (iter.hasNext()) {
            ArgRef ref = iter.next();
            ArgumentSpec operand = inst.getOperands().get(ref.index);
            int argType = operand.getType();
            if (argType >= 0 && argType < 128)
                if (ref.refs.size() < AyaInterpreter.ARG_FLAGS[0 + argType]) {
                    context.logger.writeTagged(2, 22, source, inst.position);
                    error = error + 1;
                }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Requires a type 36 instruction whose first operand text starts with "_CaSe_ExPr_PrEfIx_" to
     * be followed directly by a type 1 instruction; otherwise code 51 is logged at the following
     * instruction. The flag restarts as false for each function, so a flagged last instruction
     * triggers nothing.
     */
    private int checkCaseExprPrefix() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            boolean flag = false;
            for (Instruction inst : func.instructions) {
                int idx = 0;
                if (flag && inst.type != 1) {
                    int pos = inst.position;
                    context.logger.writeTagged(2, 51, func.source, pos);
                    error = error + 1;
                }
                // Operand 0 is read without a size check, so every type 36 instruction must carry
                // at least one operand.
                flag = inst.type == 36
                        && inst.getOperands().get(idx).text.indexOf("_CaSe_ExPr_PrEfIx_") == 0;
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Checks each operand of type 20–32. It must not be the first or last operand, and its left
     * neighbour must be of type 1024, 2048 or 36; any failure logs code 29.
     */
    private int checkIntRange(Instruction inst, String source) {
        int error = 0;
        for (int i = 0; i < inst.operandCount(); i++) {
            ArgumentSpec operand = inst.getOperands().get(i);
            int argType = operand.getType();
            if (argType >= 20 && argType <= 32)
                if (i == 0 || i == inst.operandCount() - 1) {
                    context.logger.writeTagged(2, 29, source, inst.position);
                    error = error + 1;
                } else {
                    int prevIdx = i - 1;
                    ArgumentSpec prevOp = inst.getOperands().get(prevIdx);
                    int prevType = prevOp.getType();
                    if (prevType != 1024 && prevType != 2048 && prevType != 36) {
                        context.logger.writeTagged(2, 29, source, inst.position);
                        error = error + 1;
                    }
                    // When the left neighbour is type 36, scans leftward from two before the
                    // operator: each 36 raises nestLevel, and each 35 lowers it. The first other
                    // operand reached with nestLevel 0 must be type 38, preceded by 1024 or 2048.
                    // Reaching position 0 first also fails. Example: [1024, 38, 35, x, 36, op]
                    // scans x, then 35 bringing the level to 0, then finds 38 after 1024, so it
                    // passes.
                    if (prevType == 36) {
                        // 向前查找与之配对的位置，并检查其前面的操作数
                        int nestLevel = 1;
                        int startIdx = prevIdx - 1;
                        int scanIdx = startIdx;
                        while (true) {
                            do {
                                if (scanIdx < 1) {
                                    context.logger.writeTagged(2, 29, source, inst.position);
                                    error = error + 1;
                                    break;
                                } else {
                                    if ((inst.getOperands().get(scanIdx)).getType() == 36) {
                                        nestLevel = nestLevel + 1;
                                        scanIdx = scanIdx - 1;
                                        continue;
                                    }
                                    if ((inst.getOperands().get(scanIdx)).getType() == 35) {
                                        nestLevel = nestLevel - 1;
                                        scanIdx = scanIdx - 1;
                                        continue;
                                    }
                                    if (nestLevel != 0) {
                                        scanIdx = scanIdx - 1;
                                        continue;
                                    }
                                }
                                if ((inst.getOperands().get(scanIdx)).getType() != 38
                                        || (inst.getOperands().get(scanIdx - 1)).getType() != 1024
                                           && (inst.getOperands().get(scanIdx - 1)).getType() != 2048) {
                                    context.logger.writeTagged(2, 29, source, inst.position);
                                    error = error + 1;
                                }
                                break;
                            } while (true);
                            break;
                        }
                    }
                }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Tracks the previous instruction type, reset to -1 per function and updated after every
     * instruction, type 1 included. Any instruction other than type 1 that follows type 19, 37,
     * 38, 39 or 40 logs code 37, 35, 36, 39 or 38 respectively.
     */
    private int checkSwitchSequence() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            int state = -1;
            for (Instruction inst : func.instructions) {
                if (inst.type != 1) {
                    switch (state) {
                        case 19:
                            context.logger.writeTagged(2, 37, func.source, inst.position);
                            error = error + 1;
                            break;
                        case 37:
                            context.logger.writeTagged(2, 35, func.source, inst.position);
                            error = error + 1;
                            break;
                        case 38:
                            context.logger.writeTagged(2, 36, func.source, inst.position);
                            error = error + 1;
                            break;
                        case 39:
                            context.logger.writeTagged(2, 39, func.source, inst.position);
                            error = error + 1;
                            break;
                        case 40:
                            context.logger.writeTagged(2, 38, func.source, inst.position);
                            error = error + 1;
                            break;
                        default:
                            break;
                    }
                }
                state = inst.type;
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * An operand of type 16 needs two operands before it and one after. The one two back must be
     * type 33 or 0, the one just before must be type 128 holding integer 0, and the next must be
     * type 1024 or 2048; otherwise code 87 is logged. An operand of type 16 at position 0 or 1, or
     * last in the list, always fails.
     */
    private int checkFrameOperands(Instruction inst, String source) {
        int size = inst.operandCount();
        int error = 0;
        for (int i = 0; i < size; i++) {
            ArgumentSpec operand = inst.getOperands().get(i);
            if (operand.getType() == 16) {
                if (i < 2 || i == size - 1) {
                    context.logger.writeTagged(2, 87, source, inst.position);
                    error = error + 1;
                } else {
                    ArgumentSpec prev2 = inst.getOperands().get(i - 2);
                    ArgumentSpec prev1 = inst.getOperands().get(i - 1);
                    ArgumentSpec next1 = inst.getOperands().get(i + 1);
                    if (!((prev2.getType() == 33 || prev2.getType() == 0)
                                && prev1.getType() == 128
                                && prev1.getValue().integer == 0
                                && (next1.getType() == 1024 || next1.getType() == 2048))) {
                        context.logger.writeTagged(2, 87, source, inst.position);
                        error = error + 1;
                    }
                }
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Instructions of type 38 or 19 must come directly after a type 2 instruction in the same
     * function; otherwise code 47 is logged. The tracker starts at -1, so a 38 or 19 at the start
     * of a function always fails.
     */
    private int checkDanglingOps() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            int lastOpType = -1;
            for (Instruction inst : func.instructions) {
                int opType = inst.type;
                if (opType == 38 || opType == 19)
                    if (lastOpType != 2) {
                        int pos = inst.position;
                        context.logger.writeTagged(2, 47, func.source, pos);
                        error = error + 1;
                    }
                lastOpType = opType;
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Rewrites type 32 in place. With no operands it logs 26 and leaves the type unchanged. With
     * one operand the type becomes 35. With more operands the type of the operand named by the
     * last reference decides: 20–32 gives 36 and anything else gives 35. If there are no
     * references, it logs 83 and the type stays 32.
     */
    private int resolveOpcode(Instruction inst, String source) {
        int error = 0;
        if (inst.type == 32) {
            int size = inst.operandCount();
            if (size == 0) {
                context.logger.writeTagged(2, 26, source, inst.position);
                error = error + 1;
            } else if (size == 1) {
                inst.type = 35;
                error = 0;
            } else {
                int refCount = inst.getRefCount();
                if (refCount == 0) {
                    context.logger.writeTagged(2, 83, source, inst.position);
                    error = error + 1;
                } else {
                    int idx = inst.getRefs().get(refCount - 1).index;
                    int operandIdx = idx;
                    ArgumentSpec operand = inst.getOperands().get(operandIdx);
                    int opType = operand.getType();
                    if (opType >= 20 && opType <= 32) inst.type = 36;
                    else inst.type = 35;
                }
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Keeps the last three instruction types, newest at index 0. When the type three back was 41,
     * the two that follow it must each be 35 or 36 (codes 40 and 41), and the current instruction
     * must be type 1 (code 42). For example, 41, 35, 36, 1 passes, while 41, 35, 36, 2 logs 42.
     */
    private int checkBranchSequence() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            int[] history = { -1, -1, -1 };
            for (Instruction inst : func.instructions) {
                if (history[2] == 41) {
                    if (history[1] != 35 && history[1] != 36) {
                        context.logger.writeTagged(2, 40, func.source, inst.position);
                        error = error + 1;
                    }
                    if (history[0] != 35 && history[0] != 36) {
                        context.logger.writeTagged(2, 41, func.source, inst.position);
                        error = error + 1;
                    }
                    if (inst.type != 1) {
                        context.logger.writeTagged(2, 42, func.source, inst.position);
                        error = error + 1;
                    }
                }
                history[2] = history[1];
                history[1] = history[0];
                history[0] = inst.type;
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * For instructions of type 35–46 that have operands, checks each type 37 operand. It must not
     * be the first operand (code 70), and the operand before it must be type 256, which retypes it
     * to 39, or type 512 (code 71 otherwise). A leading 37 logs both 70 and 71, because lastOpType
     * is still -2.
     */
    private int checkIterateInstructions(Instruction inst, String source) {
        int error = 0;
        if (inst.type >= 35 && inst.type <= 46 && inst.operandCount() > 0) {
            int lastOpType = -2;
            ListIterator<ArgumentSpec> iterator = inst.getOperands().listIterator();
            while (iterator.hasNext()) {
                ArgumentSpec operand = iterator.next();
                int opType = operand.getType();
                if (opType == 37) {
                    // Stepping back and then forward lets hasPrevious test whether this operand is
                    // first, and it restores the cursor so the loop resumes after it.
                    iterator.previous();
                    if (!iterator.hasPrevious()) {
                        context.logger.writeTagged(2, 70, source, inst.position);
                        error = error + 1;
                    }
                    if (lastOpType == 256) operand.setType(39);
                    else if (lastOpType != 512) {
                        context.logger.writeTagged(2, 71, source, inst.position);
                        error = error + 1;
                    }
                    iterator.next();
                }
                // Records the type read before any retyping, so a 37 changed to 39 still counts as
                // 37 for the next operand.
                lastOpType = opType;
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * When the type two back was 42, the instruction in between must be type 35 with exactly one
     * operand of type 1024 or 2048 (code 43), and the current instruction must be type 1 (code
     * 44). lastOp holds the previous instruction's sole operand type, or -2 when it has any other
     * number of operands.
     */
    private int checkSequenceMarkers() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            int[] history = { -1, -1 };
            int lastOp = -2;
            for (Instruction inst : func.instructions) {
                if (history[1] == 42) {
                    if (history[0] != 35 || lastOp != 1024 && lastOp != 2048) {
                        context.logger.writeTagged(2, 43, func.source, inst.position);
                        error = error + 1;
                    }
                    if (inst.type != 1) {
                        context.logger.writeTagged(2, 44, func.source, inst.position);
                        error = error + 1;
                    }
                }
                history[1] = history[0];
                history[0] = inst.type;
                boolean hasSingleArg = inst.operandCount() == 1;
                if (hasSingleArg) lastOp = inst.getOperands().get(0).getType();
                else lastOp = -2;
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Tracks, per nesting depth, a pending instruction index and a state of 0, 1 or 2. Type 1
     * pushes a level. Type 2 pops it, then in the enclosing level sets the pending instruction's
     * target to the closer, clears the pending index and moves state 1 to 2. Type 37 starts a
     * chain with state 1. Types 38 and 19 need state 2; 38 continues with state 1, and 19 ends
     * with state 0. Types 39–42 only set the pending index with state 0. Example: [37, 1, 2, 38,
     * 1, 2, 19, 1, 2] passes, with targets 2, 5 and 8.
     */
    private int checkLoopStack() {
        int error = 0;
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            Function func = entry.getValue();
            List<Integer> indices = new ArrayList<Integer>();
            indices.add(Integer.valueOf(-1));
            List<Integer> states = new ArrayList<Integer>();
            states.add(Integer.valueOf(0));
            int depth = 0;
            for (int i = 0; i < func.instructions.size(); i++) {
                int opType;
                int opLine;
                opType = func.instructions.get(i).type;
                opLine = func.instructions.get(i).position;
                if (opType == 1) {
                    depth = depth + 1;
                    indices.add(Integer.valueOf(-1));
                    states.add(Integer.valueOf(0));
                } else if (opType == 2) {
                    // A closer at depth 0 removes the base level and leaves depth -1 with empty
                    // lists. Later closers are ignored, and any later 37–42 or 19 logs 58 or 67
                    // and stops the scan.
                    if (depth >= 0) {
                        indices.remove(indices.size() - 1);
                        states.remove(states.size() - 1);
                        depth = depth - 1;

                        if (depth >= 0) {
                            int targetIdx = indices.get(depth).intValue();
                            if (targetIdx != -1) {
                                Instruction instRef = func.instructions.get(targetIdx);
                                instRef.target = i;
                            }
                            indices.set(depth, Integer.valueOf(-1));
                            if (states.get(depth).intValue() == 1) states.set(depth, Integer.valueOf(2));
                        }
                    }
                } else if (opType == 37) {
                    if (depth < 0) {
                        context.logger.writeTagged(2, 58, func.source, opLine);
                        error = error + 1;
                        break;
                    }
                    indices.set(depth, Integer.valueOf(i));
                    states.set(depth, Integer.valueOf(1));
                } else if (opType == 40 || opType == 41 || opType == 42 || opType == 39) {
                    if (depth < 0) {
                        context.logger.writeTagged(2, 58, func.source, opLine);
                        error = error + 1;
                        break;
                    }
                    indices.set(depth, Integer.valueOf(i));
                    states.set(depth, Integer.valueOf(0));
                } else if (opType == 38) {
                    if (depth < 0) {
                        context.logger.writeTagged(2, 67, func.source, opLine);
                        error = error + 1;
                        break;
                    }
                    // State 2 exists only after a block closes behind a 37 or 38, so 38 elsewhere
                    // logs 68 and 19 elsewhere logs 69; either failure ends scanning of this
                    // function.
                    if (states.get(depth).intValue() != 2) {
                        context.logger.writeTagged(2, 68, func.source, opLine);
                        error = error + 1;
                        break;
                    }
                    indices.set(depth, Integer.valueOf(i));
                    states.set(depth, Integer.valueOf(1));
                } else if (opType == 19) {
                    if (depth < 0) {
                        context.logger.writeTagged(2, 67, func.source, opLine);
                        error = error + 1;
                        break;
                    }
                    if (states.get(depth).intValue() != 2) {
                        context.logger.writeTagged(2, 69, func.source, opLine);
                        error = error + 1;
                        break;
                    }
                    indices.set(depth, Integer.valueOf(i));
                    states.set(depth, Integer.valueOf(0));
                }
            }
        }
        return error > 0 ? 1 : 0;
    }

    /**
     * Calls initLastIndex on every function once all checks have run, whatever their outcome.
     */
    private void resetEntries() {
        Iterator<Entry<String,Function>> iter = context.variables.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String,Function> entry = iter.next();
            entry.getValue().initLastIndex();
        }
    }
}
