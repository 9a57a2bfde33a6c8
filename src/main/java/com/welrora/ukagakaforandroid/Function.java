/*
 * Runs one named script function: an ordered list of Instructions executed against a shared
 * interpreter context. callFunction binds _argv and _argc in the caller's ScopeStack, enters the
 * context call stack and hands off to runRange, which walks the instructions and recurses into
 * nested ranges for blocks, branches, loops and selections. Every value a range produces goes to a
 * ChoiceResolver, and what it resolves to becomes the range's result. Expressions go through
 * evaluateExpr, which writes each step's result into an instruction operand so that later steps
 * can read it. Loop control travels through a one-element flags array shared by the whole call,
 * and initLastIndex must run once the instruction list is filled, because execution stops at
 * lastIndex.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Function {

    /**
     * Shared interpreter state: the variables map from names to Functions, fileAccess for globals,
     * functionTable and systemFunctions for calls, the call stack and the logger.
     */
    final AyaInterpreter context;
    /**
     * Index of the final instruction. runRange and findBlockEnd stop before it, and while it is
     * still 0 (before initLastIndex) a range starting at 0 runs nothing.
     */
    private int lastIndex;

    /**
     * resolveIdentifier matches identifier prefixes against this name for every function in
     * context.variables.
     */
    public String name;
    /**
     * Only ever passed to error logging, to say where an error came from.
     */
    public String source;
    /**
     * Cached name length that resolveIdentifier compares across all functions.
     */
    public int length;
    /**
     * Given to the ChoiceResolver only for a range at scope depth 1, which is the function's
     * outermost range.
     */
    public VariantSelector scope;
    public List instructions;

    Function(AyaInterpreter context, String argName, int labelType, String diagnosticName) {
        this.context = context;

        name = argName;
        length = name.length();
        source = diagnosticName;
        scope = new VariantSelector(context, labelType);
        instructions = new ArrayList<Instruction>();
    }

    final void initLastIndex() {
        // Must be called after instructions is complete. Adding instructions later leaves them
        // past the execution limit.
        lastIndex = instructions.size() - 1;
    }

    /**
     * Finds where the current block ends so the rest of a range can be skipped. Depth starts at 1;
     * each type-1 instruction adds one and each type-2 instruction subtracts one. It returns one
     * before the index where depth reaches 0, or one before lastIndex. Example: pc_=5 with types
     * 1,2,2 at 6,7,8 gives depth 2,1,0, so i stops at 8 and 7 is returned. runRange's i++ then
     * lands on the closing type-2 instruction, which ends that range.
     */
    private int findBlockEnd(int pc_) {
        int blockDepth = 1;
        int i = pc_ + 1;
        // The depth update lives inside the condition, so i advances only while depth is nonzero.
        while (i < lastIndex
                && (blockDepth += (((Instruction) instructions.get(i)).type == 1 ? 1 : 0)
                - (((Instruction) instructions.get(i)).type == 2 ? 1 : 0)) != 0) {
            i++;
        }
        return i - 1;
    }

    /**
     * Negation of containsValue, so it is also true whenever either value is not text or unset.
     */
    private boolean isNotContained(Value valA, Value valB) {
        return !containsValue(valA, valB);
    }

    /**
     * True only when both values are text or unset and valB's text contains valA's text. Example:
     * "b" in "abc" is true. Java's indexOf makes an empty valA text match any valB text.
     */
    private boolean containsValue(Value valA, Value valB) {
        if ((valA.isTextOrUnset()) && (valB.isTextOrUnset())) {
            if (valB.text.indexOf(valA.text) != -1) return true;
        }
        return false;
    }

    /**
     * Evaluates every operand listed in refs, in order, into one item list stored in operand. List
     * results (type 4096) have their items spliced in flat, and anything else becomes a single
     * item. It always returns 0, so callers' error branches never fire.
     */
    private int buildArgs(ArgumentSpec operand, List refs, Instruction instruction, ScopeStack scopes) {
        ValueList list = new ValueList(context);

        Iterator localIterator = refs.iterator();
        while (localIterator.hasNext()) {
            int refIndex = (Integer) localIterator.next();
            Value tabbed = evaluate((ArgumentSpec) instruction.getOperands().get(refIndex), instruction, scopes);
            if (tabbed.getType() == 4096) {
                Iterator localIterator2 = tabbed.getItems().iterator();
                while (localIterator2.hasNext()) list.add((ValueItem) localIterator2.next());
            } else {
                list.add(new ValueItem(context, tabbed));
            }
        }

        Value tempValue = new Value(context);
        tempValue.setItems(list);
        operand.assignValue(tempValue);
        return 0;
    }

    /**
     * Used by dispatchCall when the call kind equals functionTable's id. With at least one
     * argument, the operand's value becomes the integer i and its index source becomes the first
     * argument item. With no arguments it logs error 90 and marks both the value and the index
     * with type -1.
     */
    private void pushArgument(int i, ArgumentSpec operand, Value params, Instruction instruction) {
        if (params.itemCount() > 0) {
            operand.assignValue(new Value(context, i));
            operand.assignIndexSource(new Value(context, (ValueItem) params.getItems().get(0)));
        } else {
            ScriptOutput.logEngineError(context.logger, 2, 90, source, instruction.position);
            operand.getValue().setType(-1);
            operand.getIndex().setType(-1);
        }
    }

    /**
     * Turns an index value into a type-4096 list for substring and assignIndexed. A list value
     * supplies its items and any other value becomes a single item. If fewer than two items
     * result, a separator is appended: "," by default, or the text of the operand's global (1024)
     * or local (2048) variable. Example: index 3 on a local yields [3, text of that local].
     */
    private void buildCompositeValue(ArgumentSpec operand, Value paramValue, ScopeStack scopes, Value result) {
        result.setType(4096);
        switch (paramValue.getType()) {
            case 4096:
                result.setItems(paramValue.getItems());
                break;
            default:
                result.getItems().add(new ValueItem(context, paramValue));
                break;
        }

        if (result.itemCount() < 2) {
            ValueItem value = new ValueItem(context, ",");
            if (operand.getType() == 1024) {
                value = new ValueItem(context, context.fileAccess.getText(operand.globalRef));
            } else if (operand.getType() == 2048) {
                value = new ValueItem(context, scopes.getText(operand.scopeRef));
            }
            result.getItems().add(value);
        }
    }

    private void findTargetBlock(ArgumentSpec operand, Instruction instruction) {
        // Runs only for an integer sub-value n of 0 or more. Counting back from the operand slot
        // given by blockType, clamped to the last operand, it takes the (n+1)th type-133 operand
        // it meets. Example: n=1 skips the first type-133 operand found and uses the second. If
        // too few are found the operand is left unchanged.
        if (operand.getSubValue().isInteger()) {
            int targetMatch = operand.getSubValue().toInt();

            if (targetMatch >= 0) {
                int blockIndex = Math.min(instruction.getOperands().size() - 1, operand.blockType().toInt());
                while (blockIndex >= 0) {
                    if (((ArgumentSpec) instruction.getOperands().get(blockIndex)).getType() == 133) {
                        if (targetMatch == 0) {
                            operand.assignValue(((ArgumentSpec) instruction.getOperands().get(blockIndex)).getResolved());
                            break;
                        }
                        targetMatch--;
                    }
                    blockIndex--;
                }
            }
        }
    }

    /**
     * Returns an operand's current value according to its type. Below 128 it is the stored value,
     * 128 to 132 the constant, 1024 a global, 2048 a local, 0x200 the result of a script function
     * call, 0x100 the result of a dispatch with no arguments, and 133 a resolved identifier. Any
     * other type logs error 16 and returns an empty Value.
     */
    private Value evaluate(ArgumentSpec operand, Instruction instruction, ScopeStack scopes) {
        Value operandValue;
        int operandType = operand.getType();

        // Type 39 is below 128, so the value findTargetBlock may assign here is what the next
        // branch returns.
        if ((operandType == 39) && (operand.subType == context.functionTable.getId())) {
            findTargetBlock(operand, instruction);
        }
        if (operandType < 128) {
            operandValue = operand.getValue();
        } else if (operandType <= 132) {
            operandValue = operand.getConstant();
        } else {
            switch (operandType) {
                case 1024:
                    operandValue = context.fileAccess.getValue(operand.globalRef);
                    break;
                case 2048:
                    operandValue = scopes.getValue(operand.scopeRef);
                    break;
                case 0x200: {
                    // Placeholder argument list: the called function gets no arguments, and its
                    // result is written into operand by callFunction.
                    operandValue = new Value(context, 4096, 0);
                    ScopeStack tempScopes = new ScopeStack(context);
                    Function function = (Function) context.variables.get(operand.nativeName);
                    if (function != null) {
                        // The return flag is ignored, and tempScopes, holding the callee's
                        // _argv/_argc, is discarded. If the name is unknown, the operand keeps its
                        // previous value.
                        function.callFunction(operand, operandValue, tempScopes);
                    }
                    operandValue = operand.getValue();
                    break;
                }
                case 0x100: {
                    operandValue = new Value(context, 4096, 0);

                    List refs = new ArrayList();
                    ItemList argList = new ItemList(context);

                    Value groupResult = context.functionTable.dispatch(operand.subType, operandValue, refs, argList, scopes, instruction.position,
                            this);
                    operand.assignValue(groupResult);

                    operandValue = operand.getValue();
                    break;
                }
                case 133:
                    resolveIdentifier(operand, instruction, scopes);
                    operandValue = operand.getValue();
                    break;
                default:
                    ScriptOutput.logEngineError(context.logger, 2, 16, source, instruction.position);

                    operandValue = new Value(context);
                    break;
            }
        }
        return operandValue;
    }

    /**
     * refs[0] is the source operand and refs[1] the index expression. The evaluated index is
     * stored as this operand's index source, widened by buildCompositeValue using the source's
     * separator, and then used to take a substring of the source's value. A composite of type -2
     * returns 1 and marks the value with type -1.
     */
    private int evaluateIndexed(ArgumentSpec destOperand, List refs, Instruction instruction, ScopeStack scopes) {
        ArgumentSpec sourceOperand = (ArgumentSpec) instruction.getOperands().get((Integer) refs.get(0));
        int rc = 0;

        destOperand.assignIndexSource(evaluate(
                (ArgumentSpec) instruction.getOperands().get(
                        ((Integer) refs
                                .get(1)).intValue()), instruction,
                scopes));
        Value depth = new Value(context);
        buildCompositeValue(sourceOperand, destOperand.getIndex(), scopes, depth);

        if (depth.getType() == -2) {
            rc = 1;
            destOperand.getValue().setType(-1);
        } else {
            destOperand.assignValue(evaluate(sourceOperand, instruction, scopes).substring(depth));
        }
        return rc;
    }

    /**
     * Copies the value of the operand at refs[1]. When that operand is indexed (type 38), its
     * index is carried too, and otherwise the index is marked with type -1. It always returns 0.
     */
    private int evaluateRef(ArgumentSpec destOperand, List refs, Instruction instruction, ScopeStack scopes) {
        ArgumentSpec sourceOperand = (ArgumentSpec) instruction.getOperands().get((Integer) refs.get(1));
        destOperand.assignValue(evaluate(sourceOperand, instruction, scopes));

        if (sourceOperand.getType() == 38) {
            destOperand.assignIndexSource(sourceOperand.getIndex());
        } else {
            destOperand.getIndex().setType(-1);
        }
        return 0;
    }

    /**
     * refs[0] is the target and refs[1] the value expression. Ops 20/26 copy the value. Paired ops
     * 21/27 through 25/31 combine the target's current value with it through add3, subtract,
     * multiply, divide or modulo. 32 builds a list from every ref, the target's current value
     * first. Example: op 22 with target 5 and value 2 stores 5.subtract(2). The result is then
     * written back to the target, and a nonzero return means the op or the target kind was not
     * handled.
     */
    private int runAssignment(int assignOp, ArgumentSpec destOperand, List refs, Instruction instruction, ScopeStack scopes) {
        ArgumentSpec targetOperand = (ArgumentSpec) instruction.getOperands().get((Integer) refs.get(0));
        ArgumentSpec evalOperand = (ArgumentSpec) instruction.getOperands().get((Integer) refs.get(1));
        switch (assignOp) {
            case 20:
            case 26:
                destOperand.assignValue(evaluate(evalOperand, instruction, scopes));
                break;
            case 21:
            case 27:
                destOperand.assignValue(evaluate(targetOperand, instruction, scopes).add3(evaluate(evalOperand, instruction, scopes)));
                break;
            case 22:
            case 28:
                destOperand.assignValue(evaluate(targetOperand, instruction, scopes).subtract(evaluate(evalOperand, instruction, scopes)));
                break;
            case 23:
            case 29:
                destOperand.assignValue(evaluate(targetOperand, instruction, scopes).multiply(evaluate(evalOperand, instruction, scopes)));
                break;
            case 24:
            case 30:
                destOperand.assignValue(evaluate(targetOperand, instruction, scopes).divide(evaluate(evalOperand, instruction, scopes)));
                break;
            case 25:
            case 31:
                destOperand.assignValue(evaluate(targetOperand, instruction, scopes).modulo(evaluate(evalOperand, instruction, scopes)));
                break;
            case 32:
                if (buildArgs(destOperand, refs, instruction, scopes) != 0) {
                    return 1;
                }
                break;
            default:
                return 1;
        }
        int rc = 0;
        // Globals are written through fileAccess and locals through createScope. An indexed target
        // (38) is written through assignTo, which uses the operand just before the target as the
        // container, so a target at operand index 0 fails.
        switch (targetOperand.getType()) {
            case 1024:
                context.fileAccess.substituteVar(targetOperand.globalRef, destOperand.getValue());
                break;
            case 2048:
                scopes.createScope(targetOperand.scopeRef, destOperand.getValue());
                break;
            case 38:
                if (((Integer) refs.get(0)).intValue() > 0) {
                    rc = assignTo((ArgumentSpec) instruction.getOperands().get(((Integer) refs.get(0)).intValue() - 1), targetOperand, destOperand, instruction,
                            scopes);
                } else {
                    rc = 1;
                }
                break;
            default:
                rc = 1;
        }

        return rc;
    }

    /**
     * Writes result's value into one indexed position of holder's variable. It builds the
     * composite index from destOperand's index, reads holder's current value, applies
     * assignIndexed, and stores the whole value back. It returns 0 only when holder is a global or
     * local and the composite is not type -2, and 1 otherwise.
     */
    private int assignTo(ArgumentSpec holder, ArgumentSpec destOperand, ArgumentSpec result, Instruction instruction, ScopeStack scopes) {
        int rc = 1;
        Value depth = new Value(context);
        buildCompositeValue(holder, destOperand.getIndex(), scopes, depth);

        if (depth.getType() != -2) {
            Value originalValue = evaluate(holder, instruction, scopes);

            originalValue.assignIndexed(depth, result.getValue());

            switch (holder.getType()) {
                case 1024:
                    context.fileAccess.substituteVar(holder.globalRef, originalValue);
                    rc = 0;
                    break;
                case 2048:
                    scopes.createScope(holder.scopeRef, originalValue);
                    rc = 0;
            }

        }
        return rc;
    }

    /**
     * Layout relied on: position holds the collection expression, position+1 holds the loop
     * variable operand, and the body range starts at position+3. Text is split into elements and
     * lists yield their items. Other values give total -1, so the body never runs.
     */
    private void runForIn(ScopeStack scopes, ChoiceResolver target, int position, int[] flags) {
        Instruction forInInstruction = (Instruction) instructions.get(position);
        Instruction loopInstruction = (Instruction) instructions.get(position + 1);

        Value depth = evaluateExpr(scopes, forInInstruction);
        List items = new ArrayList();
        boolean fromText;
        int total;
        if (depth.isTextOrUnset()) {
            // Separator defaults to ","; otherwise it comes from the variable feeding the
            // collection expression.
            String ifs = ",";
            if (forInInstruction.operandCount() == 1) {
                if (((ArgumentSpec) forInInstruction.getOperands().get(0)).getType() == 1024) {
                    ifs = context.fileAccess.getText(((ArgumentSpec) forInInstruction.getOperands().get(0)).globalRef);
                } else if (((ArgumentSpec) forInInstruction.getOperands().get(0)).getType() == 2048) {
                    ifs = scopes.getText(((ArgumentSpec) forInInstruction.getOperands().get(0)).scopeRef);
                }
            } else {
                // With several operands, the separator variable is the operand named by the last
                // ref. If that operand is indexed (38), the operand just before it is used
                // instead.
                ArgumentSpec tempSpec = (ArgumentSpec) forInInstruction.getOperands().get(((ArgRef) forInInstruction.getRefs().get(forInInstruction.getRefCount() - 1)).index);
                if (tempSpec.getType() == 1024) {
                    ifs = context.fileAccess.getText(tempSpec.globalRef);
                } else if (tempSpec.getType() == 2048) {
                    ifs = scopes.getText(tempSpec.scopeRef);
                } else if (tempSpec.getType() == 38) {
                    tempSpec = (ArgumentSpec) forInInstruction.getOperands().get(((ArgRef) forInInstruction.getRefs().get(forInInstruction.getRefCount() - 1)).index - 1);
                    if (tempSpec.getType() == 1024) {
                        ifs = context.fileAccess.getText(tempSpec.globalRef);
                    } else if (tempSpec.getType() == 2048) {
                        ifs = scopes.getText(tempSpec.scopeRef);
                    }
                }
            }
            total = context.splitByFirstIfs(depth.toText(), items, ifs);
            fromText = true;
        } else if (depth.isArray()) {
            total = depth.itemCount();
            fromText = false;
        } else {
            total = -1;
            fromText = false;
        }

        // The same spec first carries the element being bound and then receives the body's
        // resolved result, which is what target is given.
        ArgumentSpec assignTarget = new ArgumentSpec(context);
        for (int i = 0; i < total; i++) {
            if (fromText) {
                assignTarget.assignValue(new Value(context, (String) items.get(i)));
            } else {
                assignTarget.assignValue(new Value(context, (ValueItem) depth.getItems().get(i)));
            }
            switch (((ArgumentSpec) loopInstruction.getOperands().get(0)).getType()) {
                case 1024:
                    context.fileAccess.substituteVar(((ArgumentSpec) loopInstruction.getOperands().get(0)).globalRef, assignTarget.getValue());
                    break;
                case 2048:
                    scopes.createScope(((ArgumentSpec) loopInstruction.getOperands().get(0)).scopeRef, assignTarget.getValue());
                    break;
                // A loop variable that is neither a global nor a local logs error 28 and abandons
                // the loop.
                default:
                    ScriptOutput.logEngineError(context.logger, 2, 28, source, loopInstruction.position);
                    return;
            }

            runRange(position + 3, assignTarget, scopes, -3, flags);
            target.resolveSingle(assignTarget.getValue());
            // Flag 16 is consumed and stops the loop. Flag 18 stops it but stays set so outer
            // ranges keep unwinding. Flag 17 is consumed and the loop goes on.
            if (flags[0] == 16) {
                flags[0] = 0;
                break;
            }
            if (flags[0] == 18) {
                break;
            }
            if (flags[0] == 17) flags[0] = 0;
        }
    }

    /**
     * Calls a script function, named by refs[0]'s nativeName, with the other refs evaluated and
     * flattened into one argument list. It then writes back by-reference arguments. It returns -1
     * for an unknown function, 1 for no refs or when the callee left no first scope entry, and 1
     * when any indexed write-back fails.
     */
    private int callMacro(ArgumentSpec target, List refs, Instruction instruction, ScopeStack scopes) {
        Iterator iter = refs.iterator();
        if ( iter.hasNext()) {
            String nativeName = ((ArgumentSpec) instruction.getOperands().get(((Integer) iter.next()).intValue())).nativeName;
            Value args = new Value(context, 4096, 0);
            while (iter.hasNext()) {
                Value fnValue = evaluate(
                        (ArgumentSpec) instruction.getOperands().get(((Integer) iter.next()).intValue()),
                        instruction, scopes);
                if (fnValue.getType() == 4096) {
                    Iterator iter2 = fnValue.getItems().iterator();
                    while (iter2.hasNext()) args.getItems().add((ValueItem) iter2.next());
                } else {
                    args.getItems().add(new ValueItem(context, fnValue));
                }
            }
            ScopeStack tempScopes = new ScopeStack(context);
            Function function = (Function) context.variables.get(nativeName);
            if (function == null) return -1;
            function.callFunction(target, args, tempScopes);
            // The first entry of the callee's scope stack supplies the items that are copied back
            // into reference arguments.
            Slot tempDepth = tempScopes.firstEntry();
            if (tempDepth == null) return 1;

            Value returnValue = tempDepth.getValue();
            int rc = 0;
            // j counts every argument position, not only type-16 ones. Example: for arguments (a,
            // &b), &b has j=1 and receives returned item 1.
            int j = -1;
            iter = refs.iterator();
            iter.next();
            while (iter.hasNext()) {
                int operandIndex = ((Integer) iter.next()).intValue();
                j++;
                if (((ArgumentSpec) instruction.getOperands().get(operandIndex)).getType() == 16) {
                    ArgumentSpec tempOperand = new ArgumentSpec(context);
                    tempOperand.assignValue(new Value(context, (ValueItem) returnValue.getItems().get(j)));
                    // A set sub-value means an indexed reference, written through assignTo with
                    // the next operand as container. Otherwise the next operand's global or local
                    // is overwritten.
                    if (((ArgumentSpec) instruction.getOperands().get(operandIndex)).getSubValue().getType() != -1) {
                        rc += assignTo(
                                (ArgumentSpec) instruction.getOperands().get(operandIndex + 1),
                                (ArgumentSpec) instruction.getOperands().get(operandIndex), tempOperand,
                                instruction, scopes);
                    } else {
                        switch (((ArgumentSpec) instruction.getOperands().get(operandIndex + 1)).getType()) {
                            case 1024:
                                context.fileAccess.substituteVar(
                                        ((ArgumentSpec) instruction.getOperands().get(operandIndex + 1)).globalRef,
                                        tempOperand.getValue());
                                break;
                            case 2048:
                                scopes.createScope(
                                        ((ArgumentSpec) instruction.getOperands().get(operandIndex + 1)).scopeRef,
                                        tempOperand.getValue());
                        }
                    }
                }
            }
            return rc > 0 ? 1 : 0;
        }
        return 1;
    }

    /**
     * refs[0]'s subType picks the call kind. The remaining operands are evaluated into a flattened
     * argument list, and each raw value and each operand spec is also kept in refs order for
     * dispatch. The result is stored in target. It returns 1 only when refs is empty.
     */
    private int dispatchCall(ArgumentSpec target, List refs, Instruction instruction, ScopeStack scopes) {
        Iterator iter = refs.iterator();
        if (iter.hasNext()) {
            int operandHandle = ((Integer) iter.next()).intValue();
            int kind = ((ArgumentSpec) instruction.getOperands().get(operandHandle)).subType;
            Value args = new Value(context, 4096, 0);
            List tabbed = new LinkedList();
            ItemList temp2 = new ItemList(context);
            while (iter.hasNext()) {
                int operandIdx = ((Integer) iter.next()).intValue();
                Value value = evaluate(
                        (ArgumentSpec) instruction.getOperands().get(operandIdx),
                        instruction, scopes);
                if (value.getType() == 4096) {
                    Iterator iter2 = value.getItems().iterator();
                    while (iter2.hasNext()) args.getItems().add((ValueItem) iter2.next());
                } else {
                    args.getItems().add(new ValueItem(context, value));
                }
                temp2.add(value);
                tabbed.add(((ArgumentSpec) instruction.getOperands().get(operandIdx)));
            }
            if (kind == context.functionTable.getId()) {
                // This kind does no dispatch. It stores operandHandle-2 and the first argument
                // through pushArgument.
                pushArgument(operandHandle - 2, target, args, instruction);
                return 0;
            }


            Value scopeValue = context.functionTable.dispatch(kind, args, tabbed, temp2, scopes, instruction.position, this);
            target.assignValue(scopeValue);
            return 0;
        }
        return 1;
    }

    /**
     * Runs the whole function and stores its result in result, returning any loop flag that
     * reached the top. _argv and _argc are bound before runRange pushes its own scope, so the body
     * sees them in the level below. When callStack.enter returns false nothing runs and the result
     * is marked with type -1.
     */
    int callFunction(ArgumentSpec result, Value args, ScopeStack scopes) {
        int[] flags = new int[1];
        scopes.createScope("_argv", args);
        scopes.createScope("_argc", new Value(context, args.itemCount()));
        if (context.callStack.enter(name)) {
            runRange(0, result, scopes, -2, flags);
            context.callStack.leave();
            // Evaluation stores results in these instructions' operands, so every instruction is
            // reset after each completed call.
            for (int i = 0; i < instructions.size(); i++) {
                ((Instruction) instructions.get(i)).reset();
            }
            return flags[0];
        }
        result.getValue().setType(-1);
        return flags[0];
    }

    // flags[0]: 16 ends the enclosing loop, 17 continues it, 18 is passed further outward
    private int runRange(int start, ArgumentSpec result, ScopeStack scopes, int strictMode, int[] flags) {
        scopes.pushScope();

        ChoiceResolver destination = new ChoiceResolver(context, scopes.getDepth() == 1 ? scope : null, strictMode);
        boolean unparsedFlag = false;
        // Records whether a branch of the current chain ran. 37 clears it, and a taken 37 or 38
        // sets it, so later 38 and 19 entries jump past themselves via jumpAddr. Example: false
        // 37, true 38, then 19 gives jump, run, jump.
        boolean gotCondition = false;
        ArgumentSpec subResult = new ArgumentSpec(context);
        int cmdCount = lastIndex;

        int i;
        for (i = start; i < cmdCount; i++) {
            switch (((Instruction) instructions.get(i)).type) {
                case 1:
                    // The nested range returns the index of its closing instruction, and the
                    // loop's i++ moves past it.
                    i = runRange(i + 1, subResult, scopes, -2, flags);
                    destination.resolveSingle(subResult.getValue());
                    break;
                case 2:
                    unparsedFlag = true;
                    break;
                case 3:
                    destination.separate();
                    break;
                case 16:
                    flags[0] = 16;
                    break;
                case 17:
                    flags[0] = 17;
                    break;
                case 18:
                    flags[0] = 18;
                    break;
                case 19:
                    if (gotCondition) {
                        i = ((Instruction) instructions.get(i)).jumpAddr;
                    } else {
                        // Branch bodies start two instructions after the condition, the same for
                        // 37 and 38.
                        i = runRange(i + 2, subResult, scopes, -2, flags);
                        destination.resolveSingle(subResult.getValue());
                    }
                    break;
                case 35:
                    destination.resolveSingle(evaluateExpr(scopes, (Instruction) instructions.get(i)));
                    break;
                case 36:
                    evaluateExpr(scopes, (Instruction) instructions.get(i));
                    break;
                case 37:
                    gotCondition = false;
                    if (evaluateExpr(scopes, (Instruction) instructions.get(i)).length() > 0) {
                        i = runRange(i + 2, subResult, scopes, -2, flags);
                        destination.resolveSingle(subResult.getValue());
                        gotCondition = true;
                    } else {
                        i = ((Instruction) instructions.get(i)).jumpAddr;
                    }
                    break;
                case 38:
                    if (gotCondition) {
                        i = ((Instruction) instructions.get(i)).jumpAddr;
                    } else if (evaluateExpr(scopes, (Instruction) instructions.get(i)).length() > 0) {
                        i = runRange(i + 2, subResult, scopes, -2, flags);
                        destination.resolveSingle(subResult.getValue());
                        gotCondition = true;
                    } else {
                        i = ((Instruction) instructions.get(i)).jumpAddr;
                    }
                    break;
                case 39:
                    // Repeats the body at i+2 while the condition has nonzero length, with the
                    // same flag handling as runForIn. The body's return index is ignored and
                    // jumpAddr gives where to continue.
                    while (evaluateExpr(scopes, (Instruction) instructions.get(i)).length() != 0) {
                        runRange(i + 2, subResult, scopes, -3, flags);
                        destination.resolveSingle(subResult.getValue());
                        if (flags[0] == 16) {
                            flags[0] = 0;
                            break;
                        }
                        if (flags[0] == 18) {
                            break;
                        }
                        if (flags[0] == 17) flags[0] = 0;
                    }
                    i = ((Instruction) instructions.get(i)).jumpAddr;
                    break;
                case 40: {
                    int selectIndex = evaluateExpr(scopes, (Instruction) instructions.get(i)).toInt();
                    // Negative selectors are clamped to -1 before being passed as the nested
                    // range's strictMode.
                    if (selectIndex < 0) {
                        selectIndex = -1;
                    }
                    i = runRange(i + 2, subResult, scopes, selectIndex, flags);
                    destination.resolveSingle(subResult.getValue());
                    break;
                }
                case 41:
                    // Initialiser at i, condition at i+1, step at i+2 and body at i+4. The step
                    // runs only after a body pass that did not stop the loop.
                    evaluateExpr(scopes, (Instruction) instructions.get(i));
                    while (evaluateExpr(scopes, (Instruction) instructions.get(i + 1)).length() != 0) {
                        runRange(i + 4, subResult, scopes, -3, flags);
                        destination.resolveSingle(subResult.getValue());
                        if (flags[0] == 16) {
                            flags[0] = 0;
                            break;
                        }
                        if (flags[0] == 18) {
                            break;
                        }
                        if (flags[0] == 17) flags[0] = 0;
                        evaluateExpr(scopes, (Instruction) instructions.get(i + 2));
                    }
                    i = ((Instruction) instructions.get(i)).jumpAddr;
                    break;
                case 42:
                    runForIn(scopes, destination, i, flags);
                    i = ((Instruction) instructions.get(i)).jumpAddr;
                    break;
                case 45: {
                    Value tempSub = evaluateExpr(scopes, (Instruction) instructions.get(i));
                    // Each item of a list result becomes a separate value for the resolver.
                    if (tempSub.getType() == 4096) {
                        int size = tempSub.itemCount();
                        for (int j = 0; j < size; j++) {
                            destination.resolveSingle(new Value(context, (ValueItem) tempSub.getItems().get(j)));
                        }
                    } else {
                        destination.resolveSingle(tempSub);
                    }
                    break;
                }
                case 46:
                    evaluateExpr(scopes, (Instruction) instructions.get(i));
                    break;
                default:
                    ScriptOutput.logEngineError(context.logger, 2, 82, source, ((Instruction) instructions.get(i)).position);
                    break;
            }

            // Set only by a type-2 instruction, so the returned i is that closing instruction.
            if (unparsedFlag) break;
            if (flags[0] != 0) {
                // A flag set here or by a nested range skips the rest of this block. The next
                // iteration then reaches the closing instruction.
                i = findBlockEnd(i);
            }
        }

        scopes.popScope();
        result.assignValue(new Value(context, destination.resolve()));

        return i;
    }

    /**
     * Resolves an embedded %-style identifier, such as a name followed by optional parenthesised
     * arguments and bracket indexes. It finds the longest known prefix, evaluates that part
     * through systemFunctions and appends the unmatched remainder. Unresolvable names become the
     * literal "%" followed by the name, in both value and constant.
     */
    private void resolveIdentifier(ArgumentSpec operand, Instruction instruction, ScopeStack scopes) {
        String name = operand.getIdentifier().text;
        int type;
        int maxLen;

        if (name.charAt(0) != '_') {
            // Globals and script function names compete, and a function wins only with a strictly
            // longer match. Builtins are consulted only when the best match is shorter than
            // functionTable's current level.
            int globalLen = context.fileAccess.matchPrefixLength(name);
            maxLen = 0;
            for (Map.Entry entry : (Set<Map.Entry>) context.variables.entrySet()) {
                Function fn = (Function) entry.getValue();
                if ((name.indexOf(fn.name) == 0) && (maxLen < fn.length)) {
                    maxLen = fn.length;
                }
            }

            if (maxLen > globalLen) {
                type = 2;
            } else {
                maxLen = globalLen;
                type = 1;
            }

            if (maxLen < context.functionTable.getCurrentLevel()) {
                int localMax = BuiltinFunctions.lookup(context.functionTable, name, maxLen);
                if (localMax > maxLen) {
                    type = 3;
                    maxLen = localMax;
                }
            }

        } else {
            // Names starting with '_' are matched only against locals in scopes.
            maxLen = scopes.matchPrefixLength(name);
            type = 0;
        }

        if (maxLen == 0) {
            operand.assignValue(new Value(context, new StringBuilder().append("%").append(name).toString()));
            operand.setConstant(new Value(context, new StringBuilder().append("%").append(name).toString()));

            return;
        }

        int len = name.length();
        // For functions and builtins, the match is extended over a balanced parenthesis group,
        // assuming the character at maxLen opens it. Example: "foo(1,(2))x" has maxLen 3, the scan
        // closes at index 9, and maxLen becomes 10.
        if (type >= 2) {
            int paren_level = 1;
            int i;
            for (i = maxLen + 1; i < len; i++) {
                paren_level += (name.charAt(i) == '(' ? 1 : 0) - (name.charAt(i) == ')' ? 1 : 0);
                if (paren_level == 0) break;
            }

            if (paren_level == 0) maxLen = i + 1;

        }

        // Extends over chained bracket groups. Example: "v[1][2]z" has maxLen 1, and the scan
        // closes at 3, continues on '[', closes at 6 and sets maxLen 7, leaving "z" as the
        // remainder. If the brackets never balance, maxLen is unchanged.
        int bracket_level = 1;
        int i = maxLen + 1;
        while ((i < len) && ((bracket_level != 0) || (name.charAt(i) == '['))) {
            bracket_level += (name.charAt(i) == '[' ? 1 : 0) - (name.charAt(i) == ']' ? 1 : 0);
            i++;
        }
        if (bracket_level == 0) maxLen = i;

        String namePart = name.substring(0, maxLen);
        String remainingPart = name.substring(maxLen, name.length());

        // namePart is compiled into a new type-32 instruction, and a nonzero return from dispatch
        // means it could not be, so the literal fallback is used.
        Instruction resultInstruction = new Instruction(context, 32, instruction.position);
        if (context.systemFunctions.dispatch(namePart, resultInstruction, source, instruction.position) != 0) {
            operand.assignValue(new Value(context, new StringBuilder().append("%").append(name).toString()));
            operand.setConstant(new Value(context, new StringBuilder().append("%").append(name).toString()));

            return;
        }

        String systemCall = evaluateExpr(scopes, resultInstruction).toText();
        // The constant keeps only the evaluated part, while the value also gets the unmatched
        // remainder.
        operand.setConstant(new Value(context, systemCall));

        systemCall = new StringBuilder().append(systemCall).append(remainingPart).toString();
        operand.assignValue(new Value(context, systemCall));
    }

    /**
     * Evaluates an instruction's expression by walking its ArgRefs in order. Each ref's index
     * names the operand receiving the result, and refs lists input operand indices: left at 0 and
     * optional right at 1. Results are stored in operands, so later refs read earlier ones. The
     * return is the value of the last processed ref's operand, or operand 0 when there are no
     * refs. Unknown operator types log error 34 and return an empty Value at once.
     */
    Value evaluateExpr(ScopeStack scopes, Instruction instruction) {
        ArgumentSpec clauseType = new ArgumentSpec(context);

        int expr_type = 0;
        if (instruction.getRefCount() > 0) {
            for (ArgRef holder : (List<ArgRef>) instruction.getRefs()) {
                expr_type = holder.index;

                ArgumentSpec parent = (ArgumentSpec) instruction.getOperands().get(expr_type);
                // A leaf operand as result target is evaluated in place and ends the walk,
                // skipping any remaining refs.
                if (parent.getType() >= 128) {
                    parent.assignValue(evaluate(parent, instruction, scopes));
                    break;
                }


                ArgumentSpec tokenType = (ArgumentSpec) instruction.getOperands().get(((Integer) holder.refs.get(0)).intValue());
                if (holder.refs.size() >= 2)
                    clauseType = (ArgumentSpec) instruction.getOperands().get(((Integer) holder.refs.get(1)).intValue());
                else {
                    // A missing right operand is a fresh empty spec, so unary forms such as 17
                    // read only clauseType.
                    clauseType = new ArgumentSpec(context);
                }

                switch (parent.getType()) {
                    case 0:
                        if (buildArgs(parent, holder.refs, instruction, scopes) != 0) {
                            ScriptOutput.logEngineError(context.logger, 2, 33, ",", source,
                                    instruction.position);
                        }
                        break;
                    case 39:
                        if (dispatchCall(parent, holder.refs, instruction, scopes) != 0) {
                            ScriptOutput.logEngineError(context.logger, 2, 33, source, instruction.position);
                        }
                        break;
                    case 38:
                        if (evaluateIndexed(parent, holder.refs, instruction, scopes) != 0) {
                            ScriptOutput.logEngineError(context.logger, 2, 33, ",", source,
                                    instruction.position);
                        }
                        break;
                    case 37:
                        if (callMacro(parent, holder.refs, instruction, scopes) != 0) {
                            ScriptOutput.logEngineError(context.logger, 2, 33, source, instruction.position);
                        }
                        break;
                    case 16:
                        if (evaluateRef(parent, holder.refs, instruction, scopes) != 0) {
                            ScriptOutput.logEngineError(context.logger, 2, 33, "&", source,
                                    instruction.position);
                        }

                        break;
                    case 1:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).add3(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 2:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).subtract(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 3:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).multiply(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 4:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).divide(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 9:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).concatenate(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                        if (runAssignment(parent.getType(), parent, holder.refs, instruction, scopes) != 0) {
                            ScriptOutput.logEngineError(context.logger, 2, 33, "=", source,
                                    instruction.position);
                        }
                        break;
                    case 6:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).bitAnd(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 7:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).bitOr(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 10:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).bitXor(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 13:
                        parent.getValue().setType(128);
                        // Comparison results are stored as type-128 integers, 1 or 0.
                        parent.getValue().setInteger(isNotContained(evaluate(tokenType, instruction, scopes), evaluate(clauseType, instruction, scopes)) ? 1 : 0);
                        break;
                    case 12:
                        parent.getValue().setType(128);
                        parent.getValue().setInteger(containsValue(evaluate(tokenType, instruction, scopes), evaluate(clauseType, instruction, scopes)) ? 1 : 0);
                        break;
                    case 17:
                        parent.getValue().setType(128);
                        // Yields 1 when the right operand's value has length 0; the left operand
                        // is not used.
                        parent.getValue().setInteger(evaluate(clauseType, instruction, scopes).length() == 0 ? 1 : 0);
                        break;
                    case 8:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).shiftLeft(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 11:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).shiftRight(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 5:
                        parent.assignValue(evaluate(tokenType, instruction, scopes).modulo(evaluate(clauseType, instruction, scopes)));
                        break;
                    case 14:
                        // The right side is evaluated only when the left is empty: 1 if either
                        // side is nonempty, else 0.
                        if (evaluate(tokenType, instruction, scopes).length() > 0) {
                            parent.assignValue(new Value(context, 1));
                        } else if (evaluate(clauseType, instruction, scopes).length() > 0) {
                            parent.assignValue(new Value(context, 1));
                        } else {
                            parent.assignValue(new Value(context, 0));
                        }
                        break;
                    case 15:
                        // The right side is evaluated only when the left is nonempty: 1 only if
                        // both sides are nonempty.
                        if (evaluate(tokenType, instruction, scopes).length() == 0) {
                            parent.assignValue(new Value(context, 0));
                        } else if (evaluate(clauseType, instruction, scopes).length() == 0) {
                            parent.assignValue(new Value(context, 0));
                        } else {
                            parent.assignValue(new Value(context, 1));
                        }
                        break;
                    default:
                        ScriptOutput.logEngineError(context.logger, 2, 34, source, instruction.position);
                        return new Value(context);
                }
            }

        }

        return ((ArgumentSpec) instruction.getOperands().get(expr_type)).getValue();
    }
}
