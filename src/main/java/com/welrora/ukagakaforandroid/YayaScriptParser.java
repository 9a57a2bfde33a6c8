package com.welrora.ukagakaforandroid;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Reads YAYA dictionary sources, registers their functions and compiles each statement.
 */
class YayaScriptParser {

    final AyaEngine engine;

    private int braceDepth;
    private int currentIndex;
    private String currentName;

    YayaScriptParser(AyaEngine pEngine) {
        this.engine = pEngine;
        currentName = "";
        currentIndex = -1;
        braceDepth = 0;
    }

    // Wraps the statement following a conditional in its own block when it has none.
    private int insertScopeMarkers() {
        for (Map.Entry entry : (Set<Map.Entry>) this.engine.functionMap.entrySet()) {
            int previousKind = -1;
            ListIterator iterator = ((UserFunction) entry.getValue()).instructions.listIterator();
            while (iterator.hasNext()) {
                Timeline inst = (Timeline) iterator.next();
                if ((previousKind == 37 || previousKind == 38 || previousKind == 19 || previousKind == 44)
                        && inst.kind != 1) {
                    iterator.previous();
                    iterator.add(new Timeline(this.engine, 1, inst.limit));
                    iterator.next();
                    iterator.add(new Timeline(this.engine, 2, inst.limit));
                    iterator.previous();
                    inst = (Timeline) iterator.next();
                }
                previousKind = inst.kind;
            }
        }
        return 0;
    }

    private int addStatement(int kind, String text, String sourceFile, int lineNo) {
        if (text.length() <= 0) {
            this.engine.logger.reportWithValue(2, 27, sourceFile, lineNo);
            return 0;
        }
        UserFunction func = (UserFunction) this.engine.functionMap.get(this.currentName);
        if (func == null) {
            return 0;
        }
        Timeline inst = new Timeline(this.engine, kind, lineNo);
        if (kind == 44) {
            if (normalizeTokens(text, inst.getItems(), sourceFile, lineNo) != 1) {
                return 0;
            }
        } else if (compileTokens(text, inst.getItems(), sourceFile, lineNo) != 1) {
            return 0;
        }
        func.instructions.add(inst);
        return 1;
    }

    int loadScripts(int pLanguage, Set pScripts) {
        int errorCount;
        this.engine.logger.reportCode(3);
        List configLines = new LinkedList();
        AssetManager manager = this.engine.context.getResources().getAssets();
        errorCount = 0;
        try {
            errorCount = readSystemStream(
                    manager.open("yaya_system/yaya_config.txt"), configLines, pLanguage) + errorCount;
            errorCount += this.readSystemStream(
                    manager.open("yaya_system/yaya_shiori3.dic"), configLines, pLanguage);
            errorCount += this.readSystemStream(
                    manager.open("yaya_system/yaya_optional.dic"), configLines, pLanguage);
            errorCount += this.readSystemStream(
                    manager.open("yaya_system/yaya_compatible.dic"), configLines, pLanguage);
        } catch (Exception e) {
            ++errorCount;
        }
        Iterator iterator = pScripts.iterator();
        while (iterator.hasNext()) {
            NameIndexEntry entry = (NameIndexEntry) iterator.next();
            this.engine.logger.appendLine("// ");
            this.engine.logger.appendLine(entry.name + "\n");
            errorCount += this.readScriptFile(entry.name, configLines, entry.index);
        }
        this.engine.logger.reportCode(8);
        this.engine.logger.reportCode(9);
        errorCount = this.insertScopeMarkers() + errorCount;
        errorCount += this.checkUnresolvedTokens();
        errorCount += this.runAllPasses();
        errorCount += this.engine.checker.checkAll();
        this.engine.logger.reportCode(8);
        return errorCount > 0 ? 1 : 0;
    }

    private int resolveToken(ShellState pOperand, int pMode, String pSourceFile, int pLineNo) {
        String nameStr;
        int numResult;
        boolean old = this.engine.functionMap.containsKey(pOperand.getLiteral().stringData);
        if (old) {
            pOperand.setType(512);
            pOperand.functionName = pOperand.getLiteral().stringData;
            pOperand.clearLiteral();
            return 0;
        }
        int funcIndex = this.engine.functionTable.findFunctionIndex(pOperand.getLiteral().stringData);
        if (funcIndex >= 0) {
            pOperand.setType(256);
            pOperand.id = funcIndex;
            pOperand.clearLiteral();
            return 0;
        }
        if (this.engine.isIntegerString(pOperand.getLiteral().stringData)) {
            try {
                numResult = Integer.parseInt(pOperand.getLiteral().stringData);
                pOperand.getLiteral().clear3();
                pOperand.getLiteral().setInteger(numResult);
                return 0;
            } catch (Exception e) {
            }
        }
        if (this.engine.isBinaryString(pOperand.getLiteral().stringData)) {
            String digits = pOperand.getLiteral().stringData.replace("0b", "");
            try {
                int result = Integer.parseInt(digits, 2);
                pOperand.getLiteral().clear3();
                pOperand.getLiteral().setInteger(result);
                return 0;
            } catch (Exception e) {
            }
        }
        if (this.engine.isHexString(pOperand.getLiteral().stringData)) {
            String digits = pOperand.getLiteral().stringData.replace("0x", "");
            try {
                int result = Integer.parseInt(digits, 16);
                pOperand.getLiteral().clear3();
                pOperand.getLiteral().setInteger(result);
                return 0;
            } catch (Exception e) {
            }
        }
        if (this.engine.isRealString(pOperand.getLiteral().stringData)) {
            try {
                double realResult = Double.parseDouble(pOperand.getLiteral().stringData);
                pOperand.getLiteral().clear3();
                pOperand.getLiteral().setNumber(realResult);
                return 0;
            } catch (Exception e) {
            }
        }
        int numResult2 = this.engine.doubleQuoteType(pOperand.getLiteral().stringData);
        if (numResult2 != 0 && numResult2 != 1) {
            if (numResult2 == 2) {
                this.engine.logger.reportWithTextValue(2, 8, pOperand.getLiteral().stringData, pSourceFile, pLineNo);
                pOperand.clearLiteral();
                return 1;
            }
            numResult2 = this.engine.singleQuoteType(pOperand.getLiteral().stringData);
            if (numResult2 == 0 || numResult2 == 1) {
                nameStr = this.engine.stripSingleQuotes(pOperand.getLiteral().stringData);
                nameStr = this.engine.restoreSpecialChars(nameStr);
                pOperand.getLiteral().setString(nameStr);
                pOperand.getLiteral().setType(134);
                return 0;
            }
            if (numResult2 == 2) {
                this.engine.logger.reportWithTextValue(2, 93, pOperand.getLiteral().stringData, pSourceFile, pLineNo);
                pOperand.clearLiteral();
                return 1;
            }
            switch (this.engine.classifyName(pOperand.getLiteral().stringData)) {
                case 0:
                    pOperand.setType(1024);
                    pOperand.globalName = this.engine.registry.register(pOperand.getLiteral().stringData, true);
                    pOperand.clearLiteral();
                    return 0;
                case 3:
                    this.engine.logger.reportWithTextValue(2, 10, pOperand.getLiteral().stringData, pSourceFile, pLineNo);
                    pOperand.clearLiteral();
                    return 1;
                case 4:
                    this.engine.logger.reportWithTextValue(2, 11, pOperand.getLiteral().stringData, pSourceFile, pLineNo);
                    pOperand.clearLiteral();
                    return 1;
                case 6:
                    this.engine.logger.reportWithTextValue(2, 12, pOperand.getLiteral().stringData, pSourceFile, pLineNo);
                    pOperand.clearLiteral();
                    return 1;
                case 16:
                    pOperand.setType(2048);
                    pOperand.name = pOperand.getLiteral().stringData;
                    pOperand.clearLiteral();
                    return 0;
                default:
                    this.engine.logger.reportWithTextValue(2, 9, pOperand.getLiteral().stringData, pSourceFile, pLineNo);
                    pOperand.clearLiteral();
                    return 1;
            }
        }
        nameStr = this.engine.stripDoubleQuotes(pOperand.getLiteral().stringData);
        nameStr = this.engine.restoreSpecialChars(nameStr);
        pOperand.getLiteral().setString(nameStr);
        if (pMode == 0) {
            pOperand.getLiteral().setType(132);
        } else if (pOperand.getLiteral().stringData.length() <= 1) {
            pOperand.getLiteral().setType(134);
        } else if (pOperand.getLiteral().stringData.charAt(0) == '%') {
            pOperand.getLiteral().deleteRange(0, 1);
            pOperand.getLiteral().setType(133);
        } else {
            pOperand.getLiteral().setType(132);
        }
        return 0;
    }

    private int expandPercentTokens(Timeline pInst, String pSourceFile) {
        int seen = 0;
        if (pInst.kind < 32) {
            return 0;
        }
        if (pInst.getItemCount() > 0) {
            ListIterator iterator = pInst.getItems().listIterator();
            while (iterator.hasNext()) {
                ShellState op = (ShellState) iterator.next();
                if (op.getType() == 132 && op.getLiteral().stringData.indexOf('%') != -1) {
                    iterator.previous();
                    iterator.add(new ShellState(this.engine, 33));
                    iterator.next();
                    iterator.add(new ShellState(this.engine, 34));
                    if (pInst.kind == 44) {
                        this.engine.logger.reportWithValue(2, 46, pSourceFile, pInst.limit);
                        ++seen;
                    }
                }
            }
        }
        if (pInst.getItemCount() > 0) {
            ListIterator iterator = pInst.getItems().listIterator();
            while (iterator.hasNext()) {
                ShellState op = (ShellState) iterator.next();
                if (op.getType() == 132 && op.getLiteral().stringData.indexOf('%') != -1) {
                    StringBuffer expr = new StringBuffer(op.getLiteral().stringData);
                    int errCount = expandPercentFormat(expr, pSourceFile, pInst.limit) + 0;
                    List resolved;
                    if (errCount == 0) {
                        resolved = new LinkedList();
                        errCount += 1 - this.compileTokens(expr.toString(), resolved, pSourceFile, pInst.limit);
                        if (errCount == 0) {
                            ListIterator innerIter = resolved.listIterator();
                            while (innerIter.hasNext()) {
                                ShellState inner = (ShellState) innerIter.next();
                                if (inner.getType() == -1) {
                                    errCount += this.resolveToken(inner, 1, pSourceFile, pInst.limit);
                                }
                            }
                            if (errCount == 0) {
                                iterator.remove();
                                int sz = resolved.size();
                                for (int i = 0; i < sz; ++i) {
                                    iterator.add(resolved.get(i));
                                }
                            }
                        }
                    }
                    seen += errCount;
                }
            }
        }
        return seen > 0 ? 1 : 0;
    }

    private int readSystemStream(InputStream pStream, List pDefines, int pLanguage) {
        CommentFilter cf = new CommentFilter(this.engine);
        StringBuffer sb = new StringBuffer();
        List localDefines = new LinkedList();
        List fields = new LinkedList();
        boolean displayWarning = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(pStream, this.engine.charsetName(pLanguage)));
            boolean first = true;
            int sheredoc = 0;
            String str;
            int singleQuotes;
            int doubleQuotes;
            int i;
            int lineno = 0;
            while ((str = reader.readLine()) != null) {
                ++lineno;
                if (str.length() <= 0) continue;
                str = this.engine.convertCharset(str, pLanguage, 0, 0, 1);
                str = this.engine.trimTrailingNewlines(str);
                if (sheredoc == 0) {
                    str = cf.dropCommentLine(this.engine.trim(str));
                    str = cf.stripBlockComments(str);
                    if (str.length() == 0) continue;
                } else {
                    str = this.engine.trimLeading(str);
                }
                if (sheredoc != 0) {
                    if (sheredoc == 1) {
                        if (str.startsWith("'>>")) {
                            StringBuffer temp = new StringBuffer(str);
                            temp.delete(1, 4);
                            str = temp.toString();
                            if (first) {
                                sb.append("'' ");
                                this.engine.logger.reportWithText(3, 21, "System file", str);
                            }
                            sb.append(str);
                            sheredoc = 0;
                        }
                    } else if (str.startsWith("\">>")) {
                        StringBuffer temp = new StringBuffer(str);
                        temp.delete(1, 4);
                        str = temp.toString();
                        sheredoc = 0;
                        if (first) {
                            sb.append("'' ");
                            this.engine.logger.reportWithText(3, 21, "System file", str);
                        }
                        sb.append(str);
                    }
                    if (sheredoc != 0) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append("\uFFFF\u0001");
                        }
                        singleQuotes = this.engine.lastIndexOf(str, "<<'");
                        doubleQuotes = this.engine.lastIndexOf(str, "<<\"");
                        if (singleQuotes != -1 || doubleQuotes != -1) {
                            if (singleQuotes == -1 || doubleQuotes != -1 && singleQuotes < doubleQuotes) {
                                singleQuotes = doubleQuotes;
                            }
                            boolean hasDirtyData = false;
                            i = str.length();
                            for (int idx = singleQuotes + 3; idx < i; ++idx) {
                                if (this.engine.isSpace(str.charAt(idx))) continue;
                                hasDirtyData = true;
                                break;
                            }
                            if (!hasDirtyData) {
                                this.engine.logger.reportWithText(3, 22, "System file", str);
                            }
                        }
                        if (sheredoc == 1) {
                            str = str.replace("'", "\uFFFF\u0003");
                        } else {
                            str = str.replace("\"", "\uFFFF\u0002");
                        }
                        sb.append(str);
                        continue;
                    }
                } else {
                    sb.append(str);
                    if (str.endsWith("/")) {
                        sb.delete(sb.length() - 1, sb.length());
                        continue;
                    }
                    if (str.length() >= 3) {
                        if (str.endsWith("<<'")) {
                            sb.delete(sb.length() - 3, sb.length() - 1);
                            first = true;
                            sheredoc = 1;
                            continue;
                        }
                        if (str.endsWith("<<\"")) {
                            sb.delete(sb.length() - 3, sb.length() - 1);
                            first = true;
                            sheredoc = 2;
                            continue;
                        }
                    }
                }
                singleQuotes = this.parseDirective(sb, localDefines, pDefines, "System file");
                if (singleQuotes == 1) continue;
                if (singleQuotes == 2) {
                    displayWarning = true;
                    continue;
                }
                str = sb.toString();
                str = this.applyDefines(str, localDefines);
                str = this.applyDefines(str, pDefines);
                str = cf.stripTrailingComment(str);
                fields.clear();
                this.splitStatements(fields, str);
                if (this.parseLines(fields, "System file", lineno) != 0) {
                    displayWarning = true;
                }
                sb = new StringBuffer();
            }
            reader.close();
        } catch (Exception e) {
            this.engine.logger.reportWithValue(2, 94, "System file", -1);
            displayWarning = true;
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception closeError) {
                }
            }
        }
        if (this.braceDepth != 0) {
            this.engine.logger.reportWithValue(2, 94, "System file", -1);
            displayWarning = true;
        }
        return displayWarning ? 1 : 0;
    }

    private int registerFunction(String pName, int pMode, String pFile) {
        if (this.engine.functionMap.containsKey(pName)) {
            return -1;
        }
        this.engine.functionMap.put(pName, new UserFunction(this.engine, pName, pMode, pFile));
        return this.engine.functionMap.size() - 1;
    }

    int compileStatement(String pRaw, Timeline pInst, String pFile, int pLine) {
        if (this.compileTokens(pRaw, pInst.getItems(), pFile, pLine) == 0) {
            return 1;
        }
        Iterator opIter;
        if (pInst.getItemCount() > 0) {
            for (opIter = pInst.getItems().iterator(); opIter.hasNext(); ) {
                ShellState op = (ShellState) opIter.next();
                if (op.getType() != -1 || this.resolveToken(op, 0, pFile, pLine) == 0) continue;
                return 1;
            }
        }
        if (this.checkBlockNesting(pInst, pFile) != 0) {
            return 1;
        }
        if (this.expandPercentTokens(pInst, pFile) != 0) {
            return 1;
        }
        this.resetPendingTokens(pInst);
        if (this.linkJumps(pInst, pFile) != 0) {
            return 1;
        }
        if (this.engine.checker.checkInstruction(pInst, pFile) != 0) {
            return 1;
        }
        return 0;
    }

    private int readScriptFile(String pFile, List pDefines, int pLanguage) {
        if (!new File(pFile).exists()) {
            this.engine.logger.report(2, 5, pFile);
            return 1;
        }
        CommentFilter cf = new CommentFilter(this.engine);
        int crypt = this.engine.isAycFile(pFile);
        String inputSource = pFile;
        if (crypt == 1) {
            inputSource = this.engine.convertFileEncoding(pFile, pLanguage);
            crypt = 0;
        }
        StringBuffer buffer = new StringBuffer();
        List localDefines = new LinkedList();
        boolean warned = false;
        List fields = new LinkedList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputSource), this.engine.charsetName(pLanguage)));
            boolean first = true;
            int sheredoc = 0;
            String str;
            int singleQuotes;
            int doubleQuotes;
            int i;
            int lineno = 0;
            while ((str = reader.readLine()) != null) {
                ++lineno;
                if (str.length() <= 0) continue;
                str = this.engine.convertCharset(str, pLanguage, crypt, 1, 1);
                str = this.engine.trimTrailingNewlines(str);
                if (sheredoc == 0) {
                    str = cf.dropCommentLine(this.engine.trim(str));
                    str = cf.stripBlockComments(str);
                    if (str.length() == 0) continue;
                } else {
                    str = this.engine.trimLeading(str);
                }
                if (sheredoc != 0) {
                    if (sheredoc == 1) {
                        if (str.startsWith("'>>")) {
                            StringBuffer temp = new StringBuffer(str);
                            temp.delete(1, 4);
                            str = temp.toString();
                            if (first) {
                                buffer.append("'' ");
                                this.engine.logger.reportWithText(3, 21, pFile, str);
                            }
                            buffer.append(str);
                            sheredoc = 0;
                        }
                    } else if (str.startsWith("\">>")) {
                        StringBuffer temp = new StringBuffer(str);
                        temp.delete(1, 4);
                        str = temp.toString();
                        sheredoc = 0;
                        if (first) {
                            buffer.append("'' ");
                            this.engine.logger.reportWithText(3, 21, pFile, str);
                        }
                        buffer.append(str);
                    }
                    if (sheredoc != 0) {
                        if (first) {
                            first = false;
                        } else {
                            buffer.append("\uFFFF\u0001");
                        }
                        singleQuotes = this.engine.lastIndexOf(str, "<<'");
                        doubleQuotes = this.engine.lastIndexOf(str, "<<\"");
                        if (singleQuotes != -1 || doubleQuotes != -1) {
                            if (singleQuotes == -1 || doubleQuotes != -1 && singleQuotes < doubleQuotes) {
                                singleQuotes = doubleQuotes;
                            }
                            boolean hasDirtyData = false;
                            i = str.length();
                            for (int idx = singleQuotes + 3; idx < i; ++idx) {
                                if (this.engine.isSpace(str.charAt(idx))) continue;
                                hasDirtyData = true;
                                break;
                            }
                            if (!hasDirtyData) {
                                this.engine.logger.reportWithText(3, 22, pFile, str);
                            }
                        }
                        if (sheredoc == 1) {
                            str = str.replace("'", "\uFFFF\u0003");
                        } else {
                            str = str.replace("\"", "\uFFFF\u0002");
                        }
                        buffer.append(str);
                        continue;
                    }
                } else {
                    buffer.append(str);
                    if (str.endsWith("/")) {
                        buffer.delete(buffer.length() - 1, buffer.length());
                        continue;
                    }
                    if (str.length() >= 3) {
                        if (str.endsWith("<<'")) {
                            buffer.delete(buffer.length() - 3, buffer.length() - 1);
                            first = true;
                            sheredoc = 1;
                            continue;
                        }
                        if (str.endsWith("<<\"")) {
                            buffer.delete(buffer.length() - 3, buffer.length() - 1);
                            first = true;
                            sheredoc = 2;
                            continue;
                        }
                    }
                }
                singleQuotes = this.parseDirective(buffer, localDefines, pDefines, inputSource);
                if (singleQuotes == 1) continue;
                if (singleQuotes == 2) {
                    warned = true;
                    continue;
                }
                str = buffer.toString();
                str = this.substituteSystemMacros(str, inputSource, lineno);
                str = this.applyDefines(str, localDefines);
                str = this.applyDefines(str, pDefines);
                str = cf.stripTrailingComment(str);
                fields.clear();
                this.splitStatements(fields, str);
                if (this.parseLines(fields, inputSource, lineno) != 0) {
                    warned = true;
                }
                buffer = new StringBuffer();
            }
            reader.close();
        } catch (Exception e) {
            this.engine.logger.reportWithValue(2, 94, pFile, -1);
            warned = true;
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception closeError) {
                }
            }
        }
        if (this.braceDepth != 0) {
            this.engine.logger.reportWithValue(2, 94, pFile, -1);
            warned = true;
        }
        return warned ? 1 : 0;
    }

    private int compileTokens(String pRaw, List pOperands, String pSourceFile, int pLineNo) {
        ShellState result;
        this.tokenize(pRaw, pOperands);
        ListIterator iterator = pOperands.listIterator();
        boolean expectTrim = false;
        while (iterator.hasNext()) {
            ShellState next = (ShellState) iterator.next();
            if (expectTrim) {
                if (next.getType() == -1) {
                    this.engine.logger.reportWithValue(2, 92, pSourceFile, pLineNo);
                    pOperands.clear();
                    next = new ShellState(this.engine, 132);
                    next.setLiteral(new Value2(this.engine, this.engine.trim(pRaw)));
                    pOperands.add(next);
                    return 1;
                }
                expectTrim = false;
            }
            if (next.getType() == 1) {
                iterator.previous();
                if (!iterator.hasPrevious()) {
                    iterator.remove();
                    continue;
                }
                result = (ShellState) iterator.previous();
                if (result.getType() == -1 || result.getType() == 34
                        || result.getType() == 36) {
                    iterator.next();
                    next = (ShellState) iterator.next();
                } else {
                    iterator.next();
                    iterator.next();
                    iterator.remove();
                    continue;
                }
            }
            if (next.getType() == 2) {
                iterator.previous();
                if (!iterator.hasPrevious()) {
                    next.setType(-1);
                    next.getLiteral().stringData = "-1";
                    iterator.next();
                    iterator.add(new ShellState(this.engine, 3));
                    continue;
                }
                result = (ShellState) iterator.previous();
                if (result.getType() == -1 || result.getType() == 34
                        || result.getType() == 36) {
                    iterator.next();
                    next = (ShellState) iterator.next();
                } else {
                    iterator.next();
                    next = (ShellState) iterator.next();
                    next.setType(-1);
                    next.getLiteral().stringData = "-1";
                    iterator.add(new ShellState(this.engine, 3));
                    continue;
                }
            }
            if (next.getType() == 18) {
                next.setType(21);
                next = new ShellState(this.engine, -1);
                next.getLiteral().stringData = "1";
                iterator.add(next);
                continue;
            }
            if (next.getType() == 19) {
                next.setType(22);
                next = new ShellState(this.engine, -1);
                next.getLiteral().stringData = "1";
                iterator.add(next);
                continue;
            }
            if (next.getType() == 16) {
                iterator.previous();
                if (iterator.hasPrevious()) {
                    next = new ShellState(this.engine, -1);
                    next.getLiteral().stringData = "0";
                    iterator.add(next);
                    iterator.next();
                    continue;
                }
                this.engine.logger.reportWithValue(2, 87, pSourceFile, pLineNo);
                return 0;
            }
            if (next.getType() == 17) {
                iterator.previous();
                next = new ShellState(this.engine, -1);
                next.getLiteral().stringData = "0";
                iterator.add(next);
                iterator.next();
                continue;
            }
            if (next.getType() == 35) {
                iterator.previous();
                if (!iterator.hasPrevious()) {
                    this.engine.logger.reportWithValue(2, 6, pSourceFile, pLineNo);
                    return 0;
                }
                iterator.add(new ShellState(this.engine, 38));
                iterator.next();
                continue;
            }
            if (next.getType() == 33) {
                iterator.previous();
                if (iterator.hasPrevious()) {
                    ShellState op = (ShellState) iterator.previous();
                    if (op.getType() == -1) {
                        ShellState operator = new ShellState(this.engine, 37);
                        iterator.next();
                        iterator.add(operator);
                        iterator.next();
                        continue;
                    }
                    iterator.next();
                }
                next = (ShellState) iterator.next();
            }
            if (next.getType() == 34) {
                iterator.previous();
                if (iterator.hasPrevious()) {
                    ShellState op = (ShellState) iterator.previous();
                    if (op.getType() == 33) {
                        iterator.remove();
                        iterator.next();
                        iterator.remove();
                        if (iterator.hasPrevious()
                                && ((ShellState) iterator.previous()).getType() == 37) {
                            iterator.remove();
                        }
                        expectTrim = true;
                        continue;
                    }
                    if (op.getType() == 0) {
                        iterator.next();
                        op = new ShellState(this.engine, -1);
                        op.getLiteral().stringData = "\"\"";
                        iterator.add(op);
                        iterator.next();
                        expectTrim = true;
                        continue;
                    }
                    iterator.next();
                }
                next = (ShellState) iterator.next();
                expectTrim = true;
            }
            if (next.getType() == 36) {
                iterator.previous();
                if (iterator.hasPrevious()) {
                    if (((ShellState) iterator.previous()).getType() == 35) {
                        this.engine.logger.reportWithValue(2, 14, pSourceFile, pLineNo);
                        return 0;
                    }
                    iterator.next();
                }
                next = (ShellState) iterator.next();
                expectTrim = true;
            }
            if (next.getType() == 0) {
                iterator.previous();
                if (iterator.hasPrevious()) {
                    ShellState op = (ShellState) iterator.previous();
                    if (op.getType() == 33 || op.getType() == 0) {
                        iterator.next();
                        next = new ShellState(this.engine, -1);
                        next.getLiteral().stringData = "\"\"";
                        iterator.add(next);
                        iterator.next();
                        continue;
                    }
                    iterator.next();
                }
                next = (ShellState) iterator.next();
            }
        }
        return 1;
    }

    // Turns a string containing %-substitutions into a concatenation expression.
    private int expandPercentFormat(StringBuffer pBuffer, String pSourceFile, int pLineNo) {
        int i;
        StringBuffer result = new StringBuffer();
        int formatArgCount = -1;
        boolean seenPrefix = false;
        while (true) {
            i = pBuffer.indexOf("%", 0);
            if (i == -1) {
                this.engine.logger.reportWithValue(2, 55, pSourceFile, pLineNo);
                return 1;
            }
            if (seenPrefix) {
                result.append("+");
            }
            if (i > 0) {
                result.append(this.encodeStringLiteral(pBuffer.substring(0, i)));
                pBuffer.delete(0, i);
                result.append("+");
            }
            if (pBuffer.length() == 1) {
                result.append("\"%\"");
                break;
            }
            if (pBuffer.charAt(1) == '(') {
                int unmatched = 1;
                int len = pBuffer.length();
                for (i = 2; i < len; ++i) {
                    unmatched += (pBuffer.charAt(i) == '(' ? 1 : 0) - (pBuffer.charAt(i) == ')' ? 1 : 0);
                    if (unmatched == 0) break;
                }
                if (i < len) {
                    ++i;
                }
                if (unmatched != 0) {
                    this.engine.logger.reportWithValue(2, 60, pSourceFile, pLineNo);
                    return 1;
                }
                if (i == 2) {
                    this.engine.logger.reportWithValue(2, 61, pSourceFile, pLineNo);
                    return 1;
                }
                if (i < 2) {
                    this.engine.logger.reportWithValue(2, 62, pSourceFile, pLineNo);
                    return 1;
                }
                String expr = pBuffer.substring(1, i);
                result.append("TOSTR");
                result.append(expr);
                pBuffer.delete(0, i);
                if (pBuffer.indexOf("%", 0) == -1) {
                    String rest = pBuffer.toString();
                    if (rest.length() > 0) {
                        String encoded = this.encodeStringLiteral(rest);
                        result.append("+");
                        result.append(encoded);
                    }
                    break;
                }
            } else if (pBuffer.charAt(1) == '[') {
                if (formatArgCount == -1) {
                    this.engine.logger.reportWithValue(2, 81, pSourceFile, pLineNo);
                    return 1;
                }
                int unmatched = 1;
                int len = pBuffer.length();
                for (i = 2; i < len; ++i) {
                    unmatched += (pBuffer.charAt(i) == '[' ? 1 : 0) - (pBuffer.charAt(i) == ']' ? 1 : 0);
                    if (unmatched == 0) break;
                }
                if (i < len) {
                    ++i;
                }
                if (unmatched != 0) {
                    this.engine.logger.reportWithValue(2, 78, pSourceFile, pLineNo);
                    return 1;
                }
                if (i == 2) {
                    this.engine.logger.reportWithValue(2, 79, pSourceFile, pLineNo);
                    return 1;
                }
                if (i < 2) {
                    this.engine.logger.reportWithValue(2, 80, pSourceFile, pLineNo);
                    return 1;
                }
                result.append(this.engine.functionTable.getName());
                result.append("(");
                result.append(formatArgCount);
                result.append("-(");
                result.append(pBuffer.substring(2, i - 1));
                result.append("))");
                pBuffer.delete(0, i);
                if (pBuffer.indexOf("%", 0) == -1) {
                    String rest = pBuffer.toString();
                    if (rest.length() > 0) {
                        String encoded = this.encodeStringLiteral(rest);
                        result.append("+");
                        result.append(encoded);
                    }
                    break;
                }
            } else {
                i = pBuffer.indexOf("%", 1);
                ++formatArgCount;
                if (i == -1) {
                    result.append(this.encodeStringLiteral(pBuffer.toString()));
                    break;
                }
                result.append(this.encodeStringLiteral(pBuffer.substring(0, i)));
                pBuffer.delete(0, i);
            }
            seenPrefix = true;
        }
        pBuffer.delete(0, pBuffer.length());
        pBuffer.append(result);
        return 0;
    }

    private int parseDirective(StringBuffer pBuffer, List pLocalDefines, List pGlobalDefines, String pSourceFile) {
        String str;
        if (pBuffer.charAt(0) != '#') {
            return 0;
        }
        int hasKeyPos = this.engine.indexOfAnyChar(pBuffer.toString(), " \t\u3000");
        if (hasKeyPos == -1) {
            this.engine.logger.reportWithText(2, 74, pSourceFile, pBuffer.toString());
            return 2;
        }
        int pos = hasKeyPos + 1;
        int sz = pBuffer.length();
        while (pos < sz && this.engine.isSpace(pBuffer.charAt(pos))) {
            ++pos;
        }
        int hasValuePos = this.engine.indexOfAnyCharFrom(pBuffer.toString(), " \t\u3000", pos);
        if (hasValuePos == -1) {
            this.engine.logger.reportWithText(2, 75, pSourceFile, pBuffer.toString());
            return 2;
        }
        int valuePos = hasValuePos + 1;
        while (valuePos < sz && this.engine.isSpace(pBuffer.charAt(valuePos))) {
            ++valuePos;
        }
        str = pBuffer.substring(0, hasKeyPos);
        String directive = this.engine.trim(str);
        str = pBuffer.substring(pos, hasValuePos);
        String nameStr = this.engine.trim(str);
        str = pBuffer.substring(valuePos, sz);
        String endpos = this.engine.trim(str);
        if (directive.length() <= 0 || nameStr.length() <= 0) {
            this.engine.logger.reportWithText(2, 75, pSourceFile, pBuffer.toString());
            return 2;
        }
        pBuffer.delete(0, sz);
        if (directive.equalsIgnoreCase("#define")) {
            pLocalDefines.add(new StringPair(this.engine, nameStr, endpos));
        } else if (directive.equalsIgnoreCase("#globaldefine")) {
            pGlobalDefines.add(new StringPair(this.engine, nameStr, endpos));
        } else {
            this.engine.logger.reportWithTexts(2, 76, directive, pSourceFile, pBuffer.toString());
            return 2;
        }
        return 1;
    }

    private int parseLines(List pFields, String pSourceFile, int pLineNo) {
        int encounteredError = 0;
        Iterator lineIter = pFields.iterator();
        while (lineIter.hasNext()) {
            String line = (String) lineIter.next();
            if (line.length() <= 0) continue;
            if (this.braceDepth != 0) {
                if (this.parseStatement(line, pSourceFile, pLineNo) == 0) {
                    encounteredError = 1;
                }
                if (this.braceDepth != 0) continue;
                this.currentIndex = -1;
                continue;
            }
            if (this.currentIndex == -1) {
                String[] kv = new String[2];
                kv[0] = "";
                kv[1] = "";
                if (!this.engine.splitPairTrimmed(line, kv, ":")) {
                    kv[0] = line;
                }
                if (this.engine.classifyToken(kv[0]) != 0) {
                    if (line.equalsIgnoreCase("{")) {
                        this.engine.logger.reportWithTextValue(2, 1, "{", pSourceFile, pLineNo);
                    } else if (line.equalsIgnoreCase("}")) {
                        this.engine.logger.reportWithValue(2, 2, pSourceFile, pLineNo);
                    } else {
                        this.engine.logger.reportWithTextValue(2, 3, kv[0], pSourceFile, pLineNo);
                    }
                    return 1;
                }
                int i;

                int indexSearchEnd = 5;
                int orderMode = 0;
                if (kv[1].length() > 0) {
                    for (i = 0; i < indexSearchEnd; ++i) {
                        if (!kv[1].equalsIgnoreCase(AyaEngine.functionChoiceModes[i])) continue;
                        orderMode = i;
                        break;
                    }
                    if (i == indexSearchEnd) {
                        this.engine.logger.reportWithTextValue(2, 30, kv[1], pSourceFile, pLineNo);
                        return 1;
                    }
                }
                this.currentIndex = this.registerFunction(kv[0], orderMode, pSourceFile);
                if (this.currentIndex != -1) {
                    this.currentName = kv[0];
                    continue;
                }
                this.engine.logger.reportWithTextValue(2, 13, line, pSourceFile, pLineNo);
                return 1;
            }
            if (line.equalsIgnoreCase("{")) {
                ++this.braceDepth;
                continue;
            }
            this.engine.logger.reportWithValue(2, 4, pSourceFile, pLineNo);
            return 1;
        }
        return encounteredError;
    }

    private String encodeStringLiteral(String pStr) {
        String tmp = pStr.replace("\r\n", "\uFFFF\u0001");
        tmp = tmp.replace("\"", "\uFFFF\u0002");
        tmp = this.engine.wrapInQuotes(tmp);
        return tmp;
    }

    private String substituteSystemMacros(String pStr, String pFile, int pLineNo) {
        String tmpStr = pStr;
        if (tmpStr.indexOf("__AYA_SYSTEM_FILE__") != -1) {
            tmpStr = tmpStr.replace("__AYA_SYSTEM_FILE__", pFile.replace(this.engine.dictionaryPath, "").replace("\\", "/"));
        }
        if (tmpStr.indexOf("__AYA_SYSTEM_LINE__") != -1) {
            tmpStr = tmpStr.replace("__AYA_SYSTEM_LINE__", "" + pLineNo);
        }
        return tmpStr;
    }

    private String applyDefines(String pStr, List pDefines) {
        Iterator iterator = pDefines.iterator();
        String result = pStr;
        while (iterator.hasNext()) {
            StringPair pair = (StringPair) iterator.next();
            if (result.length() < pair.key.length()) continue;
            result = result.replace(pair.key, pair.value);
        }
        return result;
    }

    private void resetPendingTokens(Timeline pInst) {
        if (pInst.kind >= 32 && pInst.getItemCount() > 0) {
            Iterator iterator = pInst.getItems().iterator();
            while (iterator.hasNext()) {
                ShellState op = (ShellState) iterator.next();
                if (op.getType() != 134) continue;
                op.setType(132);
            }
        }
    }

    private void splitStatements(List pFields, String pStr) {
        boolean terminated = false;
        int sz = pStr.length();
        int readPos = 0;
        int pastPos = 0;
        int pos;
        while ((pos = this.engine.indexOfAnyCharFrom(pStr, "{};", pastPos)) != -1) {
            pastPos = this.engine.indexOfUnquoted(pStr, pastPos, pos);
            if (pastPos == -2) {
                break;
            }
            if (pastPos != -1) continue;
            if (pos > readPos) {
                String segment = pStr.substring(readPos, pos);
                pFields.add(this.engine.trim(segment));
            }
            char ch = pStr.charAt(pos);
            if (ch == '{') {
                pFields.add("{");
            } else if (ch == '}') {
                pFields.add("}");
            }
            readPos = pastPos = pos + 1;
            if (readPos < sz) continue;
            terminated = true;
            break;
        }
        if (terminated) return;
        String tail = pStr.substring(readPos, sz);
        pFields.add(this.engine.trim(tail));
    }

    private int checkUnresolvedTokens() {
        int errorCount = 0;
        Iterator funcIter = this.engine.functionMap.entrySet().iterator();
        while (funcIter.hasNext()) {
            Map.Entry funcEntry = (Map.Entry) funcIter.next();
            UserFunction func = (UserFunction) funcEntry.getValue();
            Iterator instIter = func.instructions.iterator();
            while (instIter.hasNext()) {
                Timeline inst = (Timeline) instIter.next();
                if (inst.kind < 32 || inst.getItemCount() <= 0) continue;
                Iterator opIter = inst.getItems().iterator();
                while (opIter.hasNext()) {
                    ShellState op = (ShellState) opIter.next();
                    if (op.getType() != -1) continue;
                    errorCount += this.resolveToken(op, 0, func.fileName, inst.limit);
                    if (inst.kind != 44) continue;
                    int t = op.getType();
                    if (t == 128 || t == 131 || t == 132 || t == 134 || t == 131)
                        continue;
                    this.engine.logger.reportWithValue(2, 45, func.fileName, inst.limit);
                    ++errorCount;
                }
            }
        }
        return errorCount > 0 ? 1 : 0;
    }

    private int checkBlockNesting(Timeline pInst, String pSourceFile) {
        List braceLevels = new ArrayList();
        int nestLevel = 0;
        if (pInst.getItemCount() > 0) {
            Iterator iterator = pInst.getItems().iterator();
            while (iterator.hasNext()) {
                ShellState operand = (ShellState) iterator.next();
                if (operand.getType() == 33) {
                    ++nestLevel;
                    continue;
                }
                if (operand.getType() == 34) {
                    --nestLevel;
                    continue;
                }
                if (operand.getType() == 35) {
                    braceLevels.add(nestLevel);
                    continue;
                }
                if (operand.getType() != 36) continue;
                int sz = braceLevels.size();
                if (sz == 0) {
                    this.engine.logger.reportWithValue(2, 20, pSourceFile, pInst.limit);
                    return 1;
                }
                if ((Integer) braceLevels.get(sz - 1) != nestLevel) {
                    this.engine.logger.reportWithValue(2, 20, pSourceFile, pInst.limit);
                    return 1;
                }
                braceLevels.remove(sz - 1);
            }
        }
        if (nestLevel != 0) {
            this.engine.logger.reportWithValue(2, 19, pSourceFile, pInst.limit);
            return 1;
        }
        return 0;
    }

    private int parseStatement(String pLiteral, String pSourceFile, int pLineNo) {
        UserFunction func = (UserFunction) this.engine.functionMap.get(this.currentName);
        if (func == null) {
            return 0;
        }
        if (pLiteral.equalsIgnoreCase("{")) {
            ++this.braceDepth;
            func.instructions.add(new Timeline(this.engine, 1, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("}")) {
            --this.braceDepth;
            func.instructions.add(new Timeline(this.engine, 2, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("others")) {
            func.instructions.add(new Timeline(this.engine, 19, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("else")) {
            func.instructions.add(new Timeline(this.engine, 19, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("break")) {
            func.instructions.add(new Timeline(this.engine, 16, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("continue")) {
            func.instructions.add(new Timeline(this.engine, 17, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("return")) {
            func.instructions.add(new Timeline(this.engine, 18, pLineNo));
        } else if (pLiteral.equalsIgnoreCase("--")) {
            func.instructions.add(new Timeline(this.engine, 3, pLineNo));
        } else {
            String[] space = new String[2];
            String[] tab = new String[2];
            space[0] = "";
            space[1] = "";
            if (!this.engine.splitPairTrimmed(pLiteral, space, " ")) {
                space[0] = pLiteral;
            }
            tab[0] = "";
            tab[1] = "";
            if (!this.engine.splitPairTrimmed(pLiteral, tab, "\t")) {
                tab[0] = pLiteral;
            }
            if (space[0].length() > tab[0].length()) {
                space[0] = tab[0];
                space[1] = tab[1];
            }
            String lead;
            if (space[0].equalsIgnoreCase("if")) {
                return this.addStatement(37, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("elseif")) {
                return this.addStatement(38, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("while")) {
                return this.addStatement(39, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("switch")) {
                return this.addStatement(40, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("for")) {
                return this.addStatement(41, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("foreach")) {
                return this.addStatement(42, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("case")) {
                lead = "_CaSe_ExPr_PrEfIx_" + func.name;
                lead = lead + pLineNo;
                lead = lead + "=";
                String stmt = lead + space[1];
                return this.addStatement(32, stmt, pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("when")) {
                return this.addStatement(44, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("parallel")) {
                return this.addStatement(45, space[1], pSourceFile, pLineNo);
            }
            if (space[0].equalsIgnoreCase("void")) {
                return this.addStatement(46, space[1], pSourceFile, pLineNo);
            }
            return this.addStatement(32, pLiteral, pSourceFile, pLineNo);
        }
        return 1;
    }

    private int normalizeTokens(String pStr, List pOps, String pSourceFile, int pLineNo) {
        this.tokenize(pStr, pOps);
        ListIterator iterator = pOps.listIterator();
        while (iterator.hasNext()) {
            ShellState op = (ShellState) iterator.next();
            if (op.getType() == 1) {
                iterator.previous();
                if (!iterator.hasPrevious()) {
                    iterator.remove();
                    continue;
                }
                ShellState prev = (ShellState) iterator.previous();
                if (prev.getType() == -1 || prev.getType() == 34) {
                    iterator.next();
                    op = (ShellState) iterator.next();
                } else {
                    iterator.next();
                    iterator.next();
                    iterator.remove();
                    continue;
                }
            }
            if (op.getType() == 2) {
                iterator.previous();
                if (!iterator.hasPrevious()) {
                    iterator.remove();
                    op = (ShellState) iterator.next();
                    op.getLiteral().insertText(0, "-");
                    continue;
                }
                ShellState prev = (ShellState) iterator.previous();
                if (prev.getType() == -1 || prev.getType() == 34) {
                    iterator.next();
                    op = (ShellState) iterator.next();
                } else {
                    iterator.next();
                    iterator.next();
                    iterator.remove();
                    op = (ShellState) iterator.next();
                    op.getLiteral().insertText(0, "-");
                    continue;
                }
            }
            if (op.getType() != 19) continue;
            iterator.previous();
            if (!iterator.hasPrevious()) {
                this.engine.logger.reportWithValue(2, 65, pSourceFile, pLineNo);
                return 0;
            }
            op.setType(2);
            iterator.next();
            if (!iterator.hasNext()) {
                this.engine.logger.reportWithValue(2, 66, pSourceFile, pLineNo);
                return 0;
            }
            op = (ShellState) iterator.next();
            op.getLiteral().insertText(0, "-");
        }
        Iterator opIter = pOps.iterator();
        while (opIter.hasNext()) {
            ShellState op = (ShellState) opIter.next();
            if (op.getType() == 0) {
                op.setType(14);
                continue;
            }
            if (op.getType() == 2) {
                op.setType(15);
                continue;
            }
            if (op.getType() < 0 || op.getType() >= 128) continue;
            this.engine.logger.reportWithValue(2, 50, pSourceFile, pLineNo);
            return 0;
        }
        return 1;
    }

    // Splits a statement into operand and operator tokens, leaving quoted text intact.
    private void tokenize(String pRaw, List pOperands) {
        String rest = "";
        while (true) {
            boolean inDoubleQuote = false;
            boolean inSingleQuote = false;
            int length = pRaw.length();
            int pos = 0;
            int opIndex;
            int opPos;
            while (true) {
                if (pos >= length) {
                    opIndex = 0;
                    opPos = -1;
                    break;
                }
                if (pRaw.charAt(pos) == '"') {
                    if (!inSingleQuote) {
                        inDoubleQuote = !inDoubleQuote;
                    }
                } else if (pRaw.charAt(pos) == '\'') {
                    if (!inDoubleQuote) {
                        inSingleQuote = !inSingleQuote;
                    }
                } else if (!inDoubleQuote && !inSingleQuote) {
                    opIndex = -1;
                    int matchLength = 0;
                    opPos = 99999;
                    int operatorCount = AyaEngine.operatorKinds.length;
                    for (int k = 0; k < operatorCount; k++) {
                        int found;
                        if (AyaEngine.operatorKinds[k] <= length - pos) {
                            found = pRaw.indexOf(AyaEngine.operatorSymbols[k], pos);
                            if (found != -1) {
                                if (found < opPos) {
                                    matchLength = AyaEngine.operatorKinds[k];
                                    opIndex = k;
                                } else if (found == opPos && matchLength <= AyaEngine.operatorKinds[k]) {
                                    matchLength = AyaEngine.operatorKinds[k];
                                    opIndex = k;
                                } else {
                                    found = opPos;
                                }
                            } else {
                                found = opPos;
                            }
                        } else {
                            found = opPos;
                        }
                        opPos = found;
                    }
                    if (opIndex >= 0) {
                        String tail = pRaw.substring(AyaEngine.operatorKinds[opIndex] + opPos, pRaw.length());
                        rest = this.engine.trim(tail);
                        break;
                    }
                }
                pos++;
            }
            if (opPos == -1) {
                ShellState operand = new ShellState(this.engine, -1);
                operand.getLiteral().stringData = pRaw;
                operand.getLiteral().stringData = this.engine.trim(operand.getLiteral().stringData);
                if (operand.getLiteral().stringData.length() > 0) {
                    pOperands.add(operand);
                }
                return;
            }
            if (opPos > 0) {
                String head = pRaw.substring(0, opPos);
                String trimmed = this.engine.trim(head);
                if (trimmed.length() > 0) {
                    ShellState operand = new ShellState(this.engine, -1);
                    operand.getLiteral().stringData = trimmed;
                    pOperands.add(operand);
                }
            }
            pOperands.add(new ShellState(this.engine, opIndex));
            pRaw = rest;
        }
    }

    private int runAllPasses() {
        int fail = 0;
        fail += this.processAllStatements();
        this.resetAllPending();
        fail += this.compileBlocks();
        return fail > 0 ? 1 : 0;
    }

    // Builds the evaluation order of the operators of an instruction by priority.
    private int linkJumps(Timeline pInst, String pSourceFile) {
        int i;
        int unmatched = pInst.getItemCount();
        List unmatchList = new ArrayList();
        int nestLevel = 0;
        for (i = 0; i < unmatched; ++i) {
            int type = ((ShellState) pInst.getItems().get(i)).getType();
            if (type >= 0 && type < 128) {
                if (type == 33 || type == 34 || type == 35 || type == 36) {
                    nestLevel += AyaEngine.operatorPriorities[type];
                    unmatchList.add(-1);
                } else {
                    unmatchList.add(nestLevel + AyaEngine.operatorPriorities[type]);
                }
            } else {
                unmatchList.add(-2);
            }
        }
        if (nestLevel != 0) {
            this.engine.logger.reportWithValue(2, 48, pSourceFile, pInst.limit);
            return 1;
        }
        if (unmatched != unmatchList.size()) {
            this.engine.logger.reportWithValue(2, 21, pSourceFile, pInst.limit);
            return 1;
        }
        while (true) {
            i = -1;
            int maxValue = -1;
            for (int j = 0; j < unmatched; ++j) {
                int currentValue = (Integer) unmatchList.get(j);
                if (currentValue <= maxValue) continue;
                maxValue = currentValue;
                i = j;
            }
            if (maxValue == -1) break;
            int currentType = ((ShellState) pInst.getItems().get(i)).getType();
            Bucket currentSpec = new Bucket(this.engine, i);
            unmatchList.set(i, -2);
            boolean enclosed;
            int subJustify = 1;
            int j = i - 1;
            while (true) {
                if (j < 0) {
                    enclosed = false;
                    break;
                }
                int type = ((ShellState) pInst.getItems().get(j)).getType();
                if (type == 33 || type == 35) {
                    subJustify = subJustify - 1;
                } else if (type == 34 || type == 36) {
                    subJustify += 1;
                }
                if (subJustify == 0) {
                    enclosed = true;
                    break;
                }
                if ((Integer) unmatchList.get(j) == -2) {
                    currentSpec.items.add(j);
                    unmatchList.set(j, -1);
                    enclosed = false;
                    break;
                }
                --j;
            }
            if (enclosed) {
                if (currentType == 0) {
                    this.engine.logger.reportWithValue(2, 23, pSourceFile, pInst.limit);
                    return 1;
                }
                this.engine.logger.reportWithValue(2, 22, pSourceFile, pInst.limit);
                return 1;
            }
            if (currentType == 0) {
                subJustify = 1;
                for (; j >= 0; --j) {
                    int type = ((ShellState) pInst.getItems().get(j)).getType();
                    if (type == 33 || type == 35) {
                        subJustify = subJustify - 1;
                    } else if (type == 34 || type == 36) {
                        subJustify += 1;
                    }
                    if (subJustify == 0) {
                        --j;
                        break;
                    }
                }
                if (j > 0 && ((ShellState) pInst.getItems().get(j)).getType() == 37) {
                    unmatchList.set(i, -1);
                    currentSpec.count = j;
                    unmatchList.set(j, -2);
                    --j;
                    if (j < 0) {
                        this.engine.logger.reportWithValue(2, 25, pSourceFile, pInst.limit);
                        return 1;
                    }
                    if ((((ShellState) pInst.getItems().get(j)).getType() == 256
                            || ((ShellState) pInst.getItems().get(j)).getType() == 512)
                            && (Integer) unmatchList.get(j) == -2) {
                        currentSpec.items.add(0, j);
                        unmatchList.set(j, -1);
                    }
                }
                boolean listEmpty = true;
                subJustify = 1;
                for (int k = i + 1; k < unmatched; ++k) {
                    int type = ((ShellState) pInst.getItems().get(k)).getType();
                    if (type == 33 || type == 35) {
                        subJustify += 1;
                    } else if (type == 34 || type == 36) {
                        subJustify = subJustify - 1;
                    }
                    if (subJustify == 0) {
                        break;
                    }
                    if ((Integer) unmatchList.get(k) == -2) {
                        currentSpec.items.add(k);
                        unmatchList.set(k, -1);
                        listEmpty = false;
                    } else if ((Integer) unmatchList.get(k) != -1) {
                        if (((ShellState) pInst.getItems().get(k)).getType() != 0) {
                            break;
                        }
                        unmatchList.set(k, -1);
                    }
                }
                if (listEmpty) {
                    this.engine.logger.reportWithValue(2, 24, pSourceFile, pInst.limit);
                    return 1;
                }
            } else {
                int k;
                for (k = i + 1; k < unmatched; ++k) {
                    if ((Integer) unmatchList.get(k) != -2) continue;
                    currentSpec.items.add(k);
                    unmatchList.set(k, -1);
                    break;
                }
                if (k == unmatched) {
                    this.engine.logger.reportWithValue(2, 22, pSourceFile, pInst.limit);
                    return 1;
                }
            }
            pInst.getCompleted().add(currentSpec);
        }
        int unconsumedOps = 0;
        for (i = 0; i < unmatched; ++i) {
            if ((Integer) unmatchList.get(i) != -2) continue;
            ++unconsumedOps;
            if (((ShellState) pInst.getItems().get(i)).getType() < 128) continue;
            Bucket dummyWithEmptyList = new Bucket(this.engine, i);
            dummyWithEmptyList.items.add(0);
            dummyWithEmptyList.items.add(0);
            pInst.getCompleted().add(dummyWithEmptyList);
        }
        if (unconsumedOps != 1) {
            this.engine.logger.reportWithValue(2, 86, pSourceFile, pInst.limit);
            return 1;
        }
        return 0;
    }

    private int processAllStatements() {
        int anyFail = 0;
        Iterator iter = this.engine.functionMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            UserFunction func = (UserFunction) mapEntry.getValue();
            Iterator instIter = func.instructions.iterator();
            while (instIter.hasNext()) {
                Timeline inst = (Timeline) instIter.next();
                anyFail += this.expandPercentTokens(inst, func.fileName);
            }
        }
        return anyFail > 0 ? 1 : 0;
    }

    private void resetAllPending() {
        Iterator iterator = this.engine.functionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            UserFunction func = (UserFunction) entry.getValue();
            ListIterator iter2 = func.instructions.listIterator();
            while (iter2.hasNext()) {
                Timeline inst = (Timeline) iter2.next();
                this.resetPendingTokens(inst);
            }
        }
    }

    private int compileBlocks() {
        int anyFail = 0;
        Iterator iter = this.engine.functionMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            UserFunction func = (UserFunction) mapEntry.getValue();
            Iterator instIter = func.instructions.iterator();
            while (instIter.hasNext()) {
                Timeline inst = (Timeline) instIter.next();
                if (inst.kind < 32) continue;
                anyFail += this.checkBlockNesting(inst, func.fileName);
            }
        }
        anyFail += this.resolveCaseLabels();
        iter = this.engine.functionMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            UserFunction func = (UserFunction) mapEntry.getValue();
            Iterator instIter = func.instructions.iterator();
            while (instIter.hasNext()) {
                Timeline inst = (Timeline) instIter.next();
                if (inst.kind < 32) continue;
                anyFail += this.linkJumps(inst, func.fileName);
            }
        }
        return anyFail > 0 ? 1 : 0;
    }

    // Rewrites "when" statements into comparisons against the enclosing case expression.
    private int resolveCaseLabels() {
        int anyFail = 0;
        Iterator iter = this.engine.functionMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            UserFunction func = (UserFunction) mapEntry.getValue();
            List labels = new ArrayList();
            labels.add("");
            List isSwitchNew = new ArrayList();
            isSwitchNew.add(0);
            int depth = 0;
            Iterator instIter = func.instructions.iterator();
            while (instIter.hasNext()) {
                Timeline inst = (Timeline) instIter.next();
                if (depth == -1) {
                    this.engine.logger.reportWithValue(2, 52, func.fileName, inst.limit);
                    ++anyFail;
                    break;
                }
                if (inst.kind == 1) {
                    labels.add("");
                    isSwitchNew.add(0);
                    ++depth;
                    continue;
                }
                if (inst.kind == 2) {
                    labels.set(depth, "");
                    isSwitchNew.set(depth, 0);
                    --depth;
                    continue;
                }
                if (inst.kind == 32 && inst.getItemCount() >= 2
                        && ((ShellState) inst.getItems().get(0)).getType() == 2048
                        && ((ShellState) inst.getItems().get(1)).getType() == 20
                        && ((ShellState) inst.getItems().get(0)).name.indexOf("_CaSe_ExPr_PrEfIx_") == 0) {
                    labels.set(depth, ((ShellState) inst.getItems().get(0)).name);
                    isSwitchNew.set(depth, 0);
                    continue;
                }
                if (inst.kind == 44) {
                    int caseDepth = depth - 1;
                    if (caseDepth < 0) {
                        this.engine.logger.reportWithValue(2, 64, func.fileName, inst.limit);
                        ++anyFail;
                        break;
                    }
                    if (((String) labels.get(caseDepth)).length() == 0) {
                        this.engine.logger.reportWithValue(2, 63, func.fileName, inst.limit);
                        ++anyFail;
                        break;
                    }
                    if ((Integer) isSwitchNew.get(caseDepth) == 0) {
                        inst.kind = 37;
                    } else {
                        inst.kind = 38;
                    }
                    isSwitchNew.set(caseDepth, (Integer) isSwitchNew.get(caseDepth) + 1);
                    if (inst.getItemCount() <= 0) continue;
                    ListIterator iter2 = inst.getItems().listIterator();
                    boolean flip = false;
                    while (iter2.hasNext()) {
                        ShellState op = (ShellState) iter2.next();
                        if (!flip) {
                            int t = op.getType();
                            if (t != 128 && t != 131 && t != 132 && t != 131) {
                                this.engine.logger.reportWithValue(2, 53, func.fileName, inst.limit);
                                ++anyFail;
                                break;
                            }
                            if (!iter2.hasNext()) {
                                iter2.add(new ShellState(this.engine, 6));
                                op = new ShellState(this.engine, 2048);
                                op.name = (String) labels.get(caseDepth);
                                op.clearLiteral();
                                iter2.add(op);
                                break;
                            }
                            flip = true;
                            continue;
                        }
                        flip = false;
                        if (op.getType() == 14) {
                            iter2.previous();
                            iter2.add(new ShellState(this.engine, 6));
                            op = new ShellState(this.engine, 2048);
                            op.name = (String) labels.get(caseDepth);
                            op.clearLiteral();
                            iter2.add(op);
                            if (iter2.hasNext()) {
                                iter2.next();
                                continue;
                            }
                            break;
                        }
                        if (op.getType() == 15) {
                            iter2.previous();
                            iter2.add(new ShellState(this.engine, 9));
                            op = new ShellState(this.engine, 2048);
                            op.name = (String) labels.get(caseDepth);
                            op.clearLiteral();
                            iter2.add(op);
                            if (iter2.hasNext()) {
                                iter2.next();
                                if (iter2.hasNext()) {
                                    iter2.next();
                                    iter2.add(new ShellState(this.engine, 9));
                                    op = new ShellState(this.engine, 2048);
                                    op.name = (String) labels.get(caseDepth);
                                    op.clearLiteral();
                                    iter2.add(op);
                                    if (iter2.hasNext()) {
                                        iter2.next();
                                        continue;
                                    }
                                }
                            }
                            break;
                        }
                        this.engine.logger.reportWithValue(2, 54, func.fileName, inst.limit);
                        ++anyFail;
                        break;
                    }
                }
            }
        }
        return anyFail > 0 ? 1 : 0;
    }
}
