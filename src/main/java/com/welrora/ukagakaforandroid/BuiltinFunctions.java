/*
 * Implements the script language's built-in functions. dispatch maps a numeric id to a handler and
 * passes it the evaluated arguments as a Value or an ItemList. Handlers that read or write a named
 * variable also get the ArgumentSpec list, which says whether each argument was a global (kind
 * 1024) or a local (kind 2048). Handlers build and return a new Value tied to the shared
 * interpreter. Most argument problems are logged through ScriptOutput and recorded in lastError,
 * which id 7 reads and id 62 sets. Regex handlers clear and refill three parallel match lists read
 * by ids 65 to 67, and randomChoice stores its pick in selectedIndex for id 77.
 */
package com.welrora.ukagakaforandroid;

import android.os.SystemClock;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BuiltinFunctions {

	/**
	 * Supplies the logger, variable tables, scope level, charset lookups and runner that the
	 * handlers use, and every Value and ValueItem built here is tied to it.
	 */
	final AyaInterpreter interpreter;

    /**
     * Code of the most recent failure recorded by setLastError or set by id 62. Handlers that
     * succeed never clear it, so id 7 can return a code left behind by an earlier call. It starts
     * at 0.
     */
    private int lastError;
    /**
     * Position picked by the last randomChoice call, or -1 when that call had nothing to pick. Id
     * 77 returns it, and selectIndex lets other classes overwrite it.
     */
    private int selectedIndex;
    private int expressionParser;
    /**
     * Text of each recorded regex match. addMatch appends to all three match lists in step, so the
     * same position in each describes one match. Every regex handler empties them with
     * clearMatches before it runs.
     */
    private Value matchValues;
    /**
     * Start offset of each entry in matchValues, counted in UTF-16 units of the searched input.
     */
    private Value matchStarts;
    /**
     * Length of each entry in matchValues, computed as end minus start.
     */
    private Value matchLengths;

    /**
     * Starting state is no error (0), no selection (-1) and three empty match lists.
     */
    public BuiltinFunctions(AyaInterpreter interpreter) {
        this.interpreter = interpreter;
        this.lastError = 0;
        this.selectedIndex = -1;
        this.expressionParser = 0;

        // Match result arrays (strings, start positions, lengths)
        this.matchValues = new Value(interpreter, 4096, 0);
        this.matchStarts = new Value(interpreter, 4096, 0);
        this.matchLengths = new Value(interpreter, 4096, 0);
    }

    /**
     * Gives the rest of the package access to the private name lookup, returning the builtin's
     * index or -1 exactly as findFunctionIndex does.
     */
    static int functionIndexOf(BuiltinFunctions functions, String name) {
        return functions.findFunctionIndex(name);
    }

    /**
     * Forwards to longestFunctionPrefix; see there for how minLength filters the candidates.
     */
    static int functionPrefixLength(BuiltinFunctions functions, String s, int minLength) {
        return functions.longestFunctionPrefix(s, minLength);
    }

    /**
     * Lets other classes set the value that id 77 reports, which is the same field randomChoice
     * writes.
     */
    static void selectIndex(BuiltinFunctions functions, int index) {
        functions.setSelectedIndex(index);
    }

    /**
     * Reads the current local date and time from the default Calendar and returns nine integers:
     * year, month, day of month, day of week, hour (0 to 23), minute, second, day of year and a
     * final 0. No arguments are read. Calendar months start at 0, so the +1 makes March report 3
     * instead of 2. Day of week keeps Calendar's numbering, where Sunday is 1 and Saturday is 7.
     */
    private Value getDateTimeParts(Value args, String name, int pos) {
        Calendar cal = Calendar.getInstance();
        Value result = new Value(interpreter, 4096, 0);
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.YEAR)));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.MONTH) + 1));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.DAY_OF_MONTH)));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.DAY_OF_WEEK)));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.HOUR_OF_DAY)));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.MINUTE)));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.SECOND)));
        result.getItems().add(new ValueItem(interpreter, cal.get(Calendar.DAY_OF_YEAR)));
        result.getItems().add(new ValueItem(interpreter, 0));
        return result;
    }

    /**
     * Collects the keys of interpreter.variables, the same map isFunction checks first. A first
     * argument that is not text is ignored and every key is listed. Matching uses indexOf(prefix)
     * == 0, a plain case-sensitive starts-with test. The order is whatever the map's entry
     * iteration yields.
     */
    private Value listFunctionNames(Value args) {
        String prefix = "";
        if (args.itemCount() > 0 && ((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            prefix = ((ValueItem) args.getItems().get(0)).toText();
        }
        Value result = new Value(interpreter, 4096, 0);

        if (prefix.isEmpty()) {
            for (Object item : interpreter.variables.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                result.getItems().add(new ValueItem(interpreter, (String) entry.getKey()));
            }
            return result;
        }
        for (Object item : interpreter.variables.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String name = (String) entry.getKey();
            if (name.indexOf(prefix) != 0) continue;
            result.getItems().add(new ValueItem(interpreter, name));
        }
        return result;
    }

    /**
     * Returns the names of variable slots whose isModified() is false. With no prefix it lists the
     * globals first, then every scope level from 0 upward. A prefix picks one table by its first
     * character. A leading underscore searches only the scope stack and anything else only the
     * global table, so "_t" never returns a global and "t" never returns a local.
     */
    private Value listVariablesByPrefix(Value args, ScopeStack scopes) {
        String prefix = "";
        if (args.itemCount() > 0 && ((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            prefix = ((ValueItem) args.getItems().get(0)).toText();
        }
        Value result = new Value(interpreter, 4096, 0);

        if (prefix.isEmpty()) {
            // Global variables
            for (Object item : interpreter.fileAccess.variables.entrySet()) {
                Slot slot = (Slot) ((Map.Entry) item).getValue();
                if (slot != null && !slot.isModified()) {
                    result.getItems().add(new ValueItem(interpreter, slot.name));
                }
            }
            // Local scope variables
            int numLevels = scopes.depth();
            for (int i = 0; i < numLevels; i++) {
                int count = ScopeStack.countEntries(scopes, i);
                for (int j = 0; j < count; j++) {
                    Slot slot = ScopeStack.entryAt(scopes, i, j);
                    if (slot != null && !slot.isModified()) {
                        result.getItems().add(new ValueItem(interpreter, slot.name));
                    }
                }
            }
            return result;
        }
        prefix.length();
        // The empty case has already returned, so the prefix has at least one character and
        // charAt(0) cannot throw.
        int firstChar = prefix.charAt(0);
        if (firstChar != '_') {
            for (Object item : interpreter.fileAccess.variables.entrySet()) {
                Slot slot = (Slot) ((Map.Entry) item).getValue();
                if (slot == null || slot.isModified()) continue;
                if (slot.name.indexOf(prefix) != 0) continue;
                result.getItems().add(new ValueItem(interpreter, slot.name));
            }
        } else {
            int numLevels = scopes.depth();
            for (int i = 0; i < numLevels; i++) {
                int count = ScopeStack.countEntries(scopes, i);
                for (int j = 0; j < count; j++) {
                    Slot slot = ScopeStack.entryAt(scopes, i, j);
                    if (slot == null || slot.isModified()) continue;
                    if (slot.name.indexOf(prefix) != 0) continue;
                    result.getItems().add(new ValueItem(interpreter, slot.name));
                }
            }
        }
        return result;
    }

    /**
     * Adds every name the compiler reports, in list order, as a text item. The argument is not
     * read.
     */
    private Value listVariableNames(Value args) {
        Value result = new Value(interpreter, 4096, 0);
        List varNames = interpreter.compiler.variableNames();
        int count = varNames.size();
        for (int i = 0; i < count; i++) {
            result.getItems().add(new ValueItem(interpreter, (String) varNames.get(i)));
        }
        return result;
    }

    /**
     * Answers a configuration query in two ways. A non-text first argument is read as an index
     * from 0 to 4 into fixed core facts, and any other index logs and records code 12. A text key
     * is compared case-insensitively against five "coreinfo." names, and every other key goes to
     * AyaRunner.getSetting. Index 1 calls getSaveFileName while the key "coreinfo.savefile" calls
     * getSaveFile, so the two forms reach different runner methods.
     */
    private Value getSetting(Value args, String callerName, int callerLine) {
        if (args.itemCount() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "GETSETTING", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            switch (((ValueItem) args.getItems().get(0)).toInt()) {
                case 0:
                    return new Value(interpreter, "Tc549-1");
                case 1:
                    return new Value(interpreter, interpreter.runner.getSaveFileName());
                case 2:
                    return new Value(interpreter, interpreter.sourcePath);
                case 3:
                    return new Value(interpreter, "YAYA");
                case 4:
                    return new Value(interpreter, "Example Author/Example Studio");
                default:
                    ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "GETSETTING", callerName, callerLine);
                    setLastError(12);
                    return new Value(interpreter, -1, 0);
            }
        }
        String key = ((ValueItem) args.getItems().get(0)).toText();
        if (key.equalsIgnoreCase("coreinfo.version")) {
            return new Value(interpreter, "Tc549-1");
        } else if (key.equalsIgnoreCase("coreinfo.path")) {
            return new Value(interpreter, interpreter.sourcePath);
        } else if (key.equalsIgnoreCase("coreinfo.name")) {
            return new Value(interpreter, "YAYA");
        } else if (key.equalsIgnoreCase("coreinfo.author")) {
            return new Value(interpreter, "Example Author/Example Studio");
        } else if (key.equalsIgnoreCase("coreinfo.savefile")) {
            return new Value(interpreter, interpreter.runner.getSaveFile());
        }
        return new Value(interpreter, AyaRunner.getSetting(interpreter.runner, key));
    }

    /**
     * Stores one key/value pair through AyaRunner.applySetting, passing a fresh empty set on each
     * call, and saves the runner only when that call returns true. Both arguments go through
     * toText, so a number is stored as its text form. Returns 1 when the pair was applied and
     * saved and 0 otherwise. Fewer than two arguments logs code 8 instead.
     */
    private Value setSetting(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SETSETTING", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        String key = ((ValueItem) args.getItems().get(0)).toText();
        String val = ((ValueItem) args.getItems().get(1)).toText();
        if (AyaRunner.applySetting(interpreter.runner, new String[]{key, val}, new HashSet<>())) {
            interpreter.runner.save();
            return new Value(interpreter, 1);
        }
        return new Value(interpreter, 0);
    }

    /**
     * Looks up a variable by name and reports its kind on the same scale getType uses. Type 128
     * gives 1, 131 gives 2, 132 gives 3, 4096 gives 4, and an unknown or missing variable gives 0.
     * A non-text name records code 9, but the lookup still runs on its text form, and an empty
     * name returns 0 without a lookup.
     */
    private Value getTypeEx(Value args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.itemCount() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "GETTYPEEX", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "GETTYPEEX", callerName, callerLine);
            setLastError(9);
        }
        String varName = ((ValueItem) args.getItems().get(0)).toText();
        if (varName.length() == 0) {
            return new Value(interpreter, 0);
        }
        int type;
        // Names starting with an underscore are looked up only in the scope stack passed in, and a
        // null from getValueOrNull counts as type 0. Any other name is read from the global table
        // only when contains() reports it.
        if (varName.charAt(0) == '_') {
            Value v = vstore.getValueOrNull(varName);
            type = v != null ? v.getType() : 0;
        } else if (interpreter.fileAccess.contains(varName)) {
            type = interpreter.fileAccess.getValue(varName).getType();
        } else {
            type = 0;
        }
        switch (type) {
            case 128: return new Value(interpreter, 1);
            case 131: return new Value(interpreter, 2);
            case 132: return new Value(interpreter, 3);
            case 4096: return new Value(interpreter, 4);
            default: return new Value(interpreter, 0);
        }
    }

    /**
     * Encodes the first argument's text. The second argument is a charset code resolved by
     * charsetNameForCode, and the name "default" maps back to code 0. The third argument,
     * lowercased, selects "base64", and any other value falls back to URL encoding. Ids 110 and
     * 124 both land here.
     */
    private Value encodeString(Value args, String callerName, int callerLine) {
        int argCount = args.itemCount();
        if (argCount == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "STRENCODE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        String charsetName = interpreter.charsetNameForCode(0);
        if (argCount > 1) {
            charsetName = interpreter.charsetNameForCode(((ValueItem) args.getItems().get(1)).toInt());
            if (charsetName.equalsIgnoreCase("default")) {
                charsetName = interpreter.charsetNameForCode(0);
            }
        }
        String encType = "url";
        if (argCount > 2) {
            encType = ((ValueItem) args.getItems().get(2)).toText().toLowerCase();
        }
        String src = ((ValueItem) args.getItems().get(0)).toText();
        String result;
        // Any exception here, such as an unsupported charset name, makes the call return the
        // source text unchanged instead of an error code. URLEncoder turns a space into '+', so "a
        // b" becomes "a+b". Android's Base64.DEFAULT wraps long output into lines and ends it with
        // a line break.
        try {
            if (encType.equalsIgnoreCase("base64")) {
                byte[] bytes = src.getBytes(charsetName);
                result = Base64.encodeToString(bytes, Base64.DEFAULT);
            } else {
                result = URLEncoder.encode(src, charsetName);
            }
        } catch (Exception e) {
            return new Value(interpreter, src);
        }
        return new Value(interpreter, result);
    }

    /**
     * Reverses encodeString with the same argument layout: charset code second and "base64" or URL
     * mode third. Ids 111 and 125 both reach it.
     */
    private Value decodeString(Value args, String callerName, int callerLine) {
        int argCount = args.itemCount();
        if (argCount == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "STRDECODE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        String charsetName = interpreter.charsetNameForCode(0);
        if (argCount > 1) {
            charsetName = interpreter.charsetNameForCode(((ValueItem) args.getItems().get(1)).toInt());
            if (charsetName.equalsIgnoreCase("default")) {
                charsetName = interpreter.charsetNameForCode(0);
            }
        }
        String decType = "url";
        if (argCount > 2) {
            decType = ((ValueItem) args.getItems().get(2)).toText().toLowerCase();
        }
        String src = ((ValueItem) args.getItems().get(0)).toText();
        String result;
        // For base64, the text is first turned into bytes in the chosen charset, then decoded, and
        // the result read back with that same charset. URLDecoder turns '+' into a space, so "a+b"
        // becomes "a b". Malformed input throws, and the method then returns the source text as it
        // was.
        try {
            if (decType.equalsIgnoreCase("base64")) {
                byte[] raw = src.getBytes(charsetName);
                byte[] decoded = Base64.decode(raw, Base64.DEFAULT);
                result = new String(decoded, charsetName);
            } else {
                result = URLDecoder.decode(src, charsetName);
            }
        } catch (Exception e) {
            return new Value(interpreter, src);
        }
        return new Value(interpreter, result);
    }

    final int getCurrentLevel() {
        return interpreter.variableStore.level;
    }

    /**
     * Reports the fixed id 61, and getName reads the builtin name table at that same index.
     * dispatch answers id 61 only by logging code 49.
     */
    final int getId() {
        return 61;
    }

    final String getName() {
        return AyaInterpreter.BUILTIN_FUNCTIONS[61];
    }

    /**
     * Converts the first argument with toInt and stores it in the variable named by the first
     * ArgumentSpec. Kind 1024 writes the global table under globalName, and kind 2048 writes the
     * scope stack under localName. Any other kind, such as a literal argument, logs code 11 and
     * stores nothing. var_args must hold an entry for the first argument, since it is read without
     * a size check.
     */
    private Value setIntVar(Value args, List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CVINT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
            VariableTable.setInt(interpreter.fileAccess, ((ArgumentSpec) var_args.get(0)).globalName, ((ValueItem) args.getItems().get(0)).toInt());
        } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
            ScopeStack.setValue(vstore, ((ArgumentSpec) var_args.get(0)).localName, new Value(interpreter, ((ValueItem) args.getItems().get(0)).toInt()));
        } else {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 11, "CVINT", callerName, callerLine);
            setLastError(11);
        }
        return new Value(interpreter, -1, 0);
    }

    private Value setRealVar(Value args, List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CVREAL", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
            VariableTable.setNumber(interpreter.fileAccess, ((ArgumentSpec) var_args.get(0)).globalName, ((ValueItem) args.getItems().get(0)).toDouble());
        } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
            ScopeStack.setValue(vstore, ((ArgumentSpec) var_args.get(0)).localName, new Value(interpreter, ((ValueItem) args.getItems().get(0)).toDouble()));
        } else {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 11, "CVREAL", callerName, callerLine);
            setLastError(11);
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Stores the concatenation of every argument, built by concatToString, so "ab" and "cd" store
     * "abcd". Routing by ArgumentSpec kind matches setIntVar, and for a global the text goes
     * through VariableTable.setSecondaryText.
     */
    private Value setStringVar(ItemList args, List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.size() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CVSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
            VariableTable.setSecondaryText(interpreter.fileAccess, ((ArgumentSpec) var_args.get(0)).globalName, concatToString(args, callerName, callerLine));
        } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
            ScopeStack.setValue(vstore, ((ArgumentSpec) var_args.get(0)).localName, concatToString(args, callerName, callerLine));
        } else {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 11, "CVSTR", callerName, callerLine);
            setLastError(11);
        }
        return new Value(interpreter, -1, 0);
    }

    private Value setAutoVar(Value args, List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CVAUTO", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            return new Value(interpreter, -1, 0);
        }
        if (interpreter.isIntegerString(((ValueItem) args.getItems().get(0)).toText())) {
            if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
                VariableTable.setInt(interpreter.fileAccess, ((ArgumentSpec) var_args.get(0)).globalName, ((ValueItem) args.getItems().get(0)).toInt());
            } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
                ScopeStack.setValue(vstore, ((ArgumentSpec) var_args.get(0)).localName, new Value(interpreter, ((ValueItem) args.getItems().get(0)).toInt()));
            } else {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 11, "CVAUTO", callerName, callerLine);
                setLastError(11);
            }
        } else if (interpreter.isRealNumber(((ValueItem) args.getItems().get(0)).toText())) {
            if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
                VariableTable.setNumber(interpreter.fileAccess, ((ArgumentSpec) var_args.get(0)).globalName, ((ValueItem) args.getItems().get(0)).toDouble());
            } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
                ScopeStack.setValue(vstore, ((ArgumentSpec) var_args.get(0)).localName, new Value(interpreter, ((ValueItem) args.getItems().get(0)).toDouble()));
            } else {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 11, "CVAUTO", callerName, callerLine);
                setLastError(11);
            }
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Counts elements. An array gives its item count, empty text gives 0, any other set non-text
     * value gives 1 and an unset value gives 0. Non-empty text is split by the delimiter stored on
     * the named variable, and the piece count from AyaInterpreter.splitInto is returned.
     */
    private Value getLength(ItemList args, List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.size() == 0) {
            return new Value(interpreter, 0);
        }
        if (((Value) args.get(0)).isArray()) {
            return new Value(interpreter, ((Value) args.get(0)).itemCount());
        }
        if (((Value) args.get(0)).isTextOrUnset()) {
            if (((Value) args.get(0)).toText().length() == 0) {
                return new Value(interpreter, 0);
            }
            // Default used when the argument is not a variable of kind 1024 or 2048, for example a
            // literal string.
            String delim = ",";
            if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
                delim = interpreter.fileAccess.getText(((ArgumentSpec) var_args.get(0)).globalName);
            } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
                delim = vstore.getText(((ArgumentSpec) var_args.get(0)).localName);
            }
            return new Value(interpreter, AyaInterpreter.splitInto(interpreter, ((Value) args.get(0)).text, null, delim));
        }
        if (!((Value) args.get(0)).isUnset()) {
            return new Value(interpreter, 1);
        }
        return new Value(interpreter, 0);
    }

    /**
     * Sets the delimiter of the variable named by the first ArgumentSpec to the text of the
     * second. If the second spec's kind is in the range 128 to 132, its literalValue is used; any
     * other kind uses its currentValue. A delimiter that is not text records code 9, an empty one
     * records code 10, and in both cases nothing is stored. A target that is neither kind 1024 nor
     * 2048 records code 11.
     */
    private Value setDelim(List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (var_args.size() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SETDELIM", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        new Value(interpreter);
        Value delim;
        if (((ArgumentSpec) var_args.get(1)).kind() >= 128 && ((ArgumentSpec) var_args.get(1)).kind() <= 132) {
            delim = ((ArgumentSpec) var_args.get(1)).literalValue();
        } else {
            delim = ((ArgumentSpec) var_args.get(1)).currentValue();
        }
        if (!delim.isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SETDELIM", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, -1, 0);
        }
        if (delim.text.length() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 10, "SETDELIM", callerName, callerLine);
            setLastError(10);
            return new Value(interpreter, -1, 0);
        }
        if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
            VariableTable.setDelimiter(interpreter.fileAccess, ((ArgumentSpec) var_args.get(0)).globalName, delim.text);
        } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
            ScopeStack.setDelimiter(vstore, ((ArgumentSpec) var_args.get(0)).localName, delim.text);
        } else {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 11, "SETDELIM", callerName, callerLine);
            setLastError(11);
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Returns the delimiter stored on the variable named by the first ArgumentSpec, starting from
     * an empty text result. A target that is neither a global (1024) nor a local (2048) logs code
     * 18 and gets the empty text back.
     */
    private Value getDelim(List var_args, ScopeStack vstore, String callerName, int callerLine) {
        if (var_args.size() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "GETDELIM", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, "");
        }
        Value result = new Value(interpreter, "");
        if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
            Value.setText(result, interpreter.fileAccess.getText(((ArgumentSpec) var_args.get(0)).globalName));
        } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
            Value.setText(result, vstore.getText(((ArgumentSpec) var_args.get(0)).localName));
        } else {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 18, "GETDELIM", callerName, callerLine);
            setLastError(18);
        }
        return result;
    }

    /**
     * Maps a value's type code to 0 to 4. -1 gives 0, 128 gives 1, 131 gives 2, 132 gives 3 and
     * 4096 gives 4. Any other code is logged with code 88 and gives 0.
     */
    private Value getType(ItemList args, String callerName, int callerLine) {
        if (args.isEmpty()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "GETTYPE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        switch (((Value) args.get(0)).getType()) {
            case -1:
                return new Value(interpreter, 0);
            case 128:
                return new Value(interpreter, 1);
            case 131:
                return new Value(interpreter, 2);
            case 132:
                return new Value(interpreter, 3);
            case 4096:
                // A 4096 value holding exactly one item reports that item's type instead. A
                // one-item list holding a 128 item gives 1, a two-item list gives 4, and a
                // one-item list of any other item type gives 0.
                if (((Value) args.get(0)).itemCount() == 1) {
                    int innerType = ((ValueItem) ((Value) args.get(0)).getItems().get(0)).getType();
                    if (innerType == 128) return new Value(interpreter, 1);
                    if (innerType == 131) return new Value(interpreter, 2);
                    if (innerType == 132) return new Value(interpreter, 3);
                    return new Value(interpreter, 0);
                }
                return new Value(interpreter, 4);
            default:
                ScriptOutput.writeTaggedFull(interpreter.logger, 2, 88, "getType", callerName, callerLine);
                return new Value(interpreter, 0);
        }
    }

    /**
     * Converts the first argument with ValueItem.toInt and ignores any extra arguments. With no
     * arguments it logs code 8 and returns the integer 0.
     */
    private Value toInt(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOINT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toInt());
    }

    private Value toReal(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOREAL", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toDouble());
    }

    /**
     * Joins the toText form of every item in order with no separator, so "x", "y" and "z" become
     * "xyz". setStringVar also uses it. An empty list logs code 8 and returns the Value built from
     * the interpreter alone.
     */
    private Value concatToString(ItemList args, String callerName, int callerLine) {
        if (!args.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            Iterator it = args.iterator();
            while (it.hasNext()) {
                buf.append(((Value) it.next()).toText());
            }
            return new Value(interpreter, buf.toString());
        }
        ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOSTR", callerName, callerLine);
        setLastError(8);
        return new Value(interpreter);
    }

    /**
     * Returns a non-text first argument unchanged in a new Value. Text is converted in the same
     * order as setAutoVar: integer if isIntegerString accepts it, else real if isRealNumber
     * accepts it, else the text itself. A string the integer test accepts therefore never becomes
     * a real.
     */
    private Value toAuto(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOAUTO", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            return new Value(interpreter, (ValueItem) args.getItems().get(0));
        }
        String s = ((ValueItem) args.getItems().get(0)).toText();
        if (interpreter.isIntegerString(s)) {
            return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toInt());
        } else if (interpreter.isRealNumber(s)) {
            return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toDouble());
        } else {
            return new Value(interpreter, s);
        }
    }

    /**
     * Erases every named argument, not only the first. A non-text argument records code 9 without
     * logging and is still used by its text form, and empty names are skipped. Names starting with
     * an underscore are reset in the given scope stack, others in the global table. The loop
     * continues after such errors, so one bad name does not stop the later ones.
     */
    private Value eraseVariable(Value args, ScopeStack vstore, String callerName, int callerLine) {
        int argCount = args.itemCount();
        if (argCount == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ERASEVAR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        int i = 0;
        while (i < argCount) {
            if (!((ValueItem) args.getItems().get(i)).isTextOrUnset()) {
                setLastError(9);
            }
            String varName = ((ValueItem) args.getItems().get(i)).toText();
            if (varName.length() != 0) {
                if (varName.charAt(0) == '_') {
                    vstore.reset(varName);
                } else {
                    interpreter.fileAccess.reset(varName);
                }
            }
            i++;
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Returns 1 when the text is a key of interpreter.variables, 2 when it names a builtin in
     * functionIndex, and 0 otherwise. The first check wins, so a name found in both maps gives 1.
     */
    private Value isFunction(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ISFUNC", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ISFUNC", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, 0);
        }
        if (interpreter.variables.containsKey(((ValueItem) args.getItems().get(0)).toText())) {
            return new Value(interpreter, 1);
        }
        if (findFunctionIndex(((ValueItem) args.getItems().get(0)).text) >= 0) {
            return new Value(interpreter, 2);
        }
        return new Value(interpreter, 0);
    }

    /**
     * Returns 1 when the global table contains the name, otherwise 2 when the scope stack finds
     * it, otherwise 0. Globals are checked first, so a name present in both gives 1.
     */
    private Value isVariable(Value args, ScopeStack vstore, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ISVAR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ISVAR", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, 0);
        }
        // findVariable reports through this array. position[1] is set to -1 before the search, and
        // a non-negative position[0] afterwards is read as found.
        int[] position = new int[2];
        String varName = ((ValueItem) args.getItems().get(0)).text;
        if (interpreter.fileAccess.contains(varName)) {
            return new Value(interpreter, 1);
        }
        position[1] = -1;
        ScopeStack.findVariable(vstore, varName, position);
        return position[0] >= 0 ? new Value(interpreter, 2) : new Value(interpreter, 0);
    }

    /**
     * Looks up a builtin's index in variableStore.functionIndex, the same index dispatch switches
     * on. An empty name returns -1 without a lookup.
     */
    private int findFunctionIndex(String s) {
        if (s.length() == 0) return -1;
        if (interpreter.variableStore.functionIndex.containsKey(s)) {
            return ((Integer) interpreter.variableStore.functionIndex.get(s)).intValue();
        }
        return -1;
    }

    // Length of the longest builtin function name that starts s and is longer than minLength, or 0
    private int longestFunctionPrefix(String s, int minLength) {
        int found = 0;
        // Checks every entry of the 134-name table, and each hit raises minLength to its own
        // length, so a later entry replaces it only when it is strictly longer. For s "ABCDE" with
        // entries "AB" then "ABCD" and minLength 0, found becomes 2 and then 4. If "ABCD" came
        // first, "AB" would be rejected, since 2 is not above 4.
        for (int i = 0; i < 134; i++) {
            if (interpreter.variableStore.functionNameLengths[i] > minLength && s.indexOf(AyaInterpreter.BUILTIN_FUNCTIONS[i]) == 0) {
                found = interpreter.variableStore.functionNameLengths[i];
                minLength = found;
            }
        }
        return found;
    }

    /**
     * Returns the number of bytes the first argument's text takes when encoded in the chosen
     * charset.
     */
    private Value getStringBytes(Value args, String callerName, int callerLine) {
        int argCount = args.itemCount();
        if (argCount == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "GETSTRBYTES", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        // Charset code 0 unless given; "default" falls back to code 0
        String charsetName = interpreter.charsetNameForCode(0);
        if (argCount > 1) {
            charsetName = interpreter.charsetNameForCode(((ValueItem) args.getItems().get(1)).toInt());
            if (charsetName.equalsIgnoreCase("default")) {
                charsetName = interpreter.charsetNameForCode(0);
            }
        }
        // Charset.forName throws for a name the platform does not support, and this method does
        // not catch it. A three-character ASCII string gives 3 in any ASCII-compatible charset.
        int byteLen = byteLength(((ValueItem) args.getItems().get(0)).toText(), Charset.forName(charsetName));
        return new Value(interpreter, byteLen);
    }

    private int byteLength(String args, Charset charset) {
        return args.getBytes(charset).length;
    }

    /**
     * Lets a script set the last-error code directly. A numeric first argument is stored as it is,
     * overwriting any earlier code, while a non-numeric one stores 9 instead.
     */
    private Value setLastErrorCode(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SETLASTERROR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (((ValueItem) args.getItems().get(0)).isNumeric()) {
            this.lastError = ((ValueItem) args.getItems().get(0)).toInt();
        } else {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SETLASTERROR", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Counts UTF-16 code units of the first argument's text, so a character outside the Basic
     * Multilingual Plane counts as 2. A non-text argument records code 9, but its text form is
     * still measured.
     */
    private Value stringLength(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "STRLEN", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "STRLEN", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toText().length());
    }

    /**
     * Returns the UTF-16 code of one character of the first argument. The optional second argument
     * picks the position and is clamped into the string. For "abc", index 10 becomes 2 and returns
     * the code of 'c' (99), and -5 becomes 0. Non-text input, empty text or a non-integer index
     * each log an error and return 0.
     */
    private Value charCode(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CHRCODE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CHRCODE", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, 0);
        } else if (((ValueItem) args.getItems().get(0)).text.length() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 10, "CHRCODE", callerName, callerLine);
            setLastError(10);
            return new Value(interpreter, 0);
        }
        int index = 0;
        if (args.itemCount() >= 2) {
            if (!((ValueItem) args.getItems().get(1)).isIntegerOrUnset()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CHRCODE", callerName, callerLine);
                setLastError(9);
                return new Value(interpreter, 0);
            } else {
                index = ((ValueItem) args.getItems().get(1)).toInt();
                if (index < 0) {
                    index = 0;
                }
                if (index >= ((ValueItem) args.getItems().get(0)).text.length()) {
                    index = ((ValueItem) args.getItems().get(0)).text.length() - 1;
                }
            }
        }
        return new Value(interpreter, ((ValueItem) args.getItems().get(0)).text.charAt(index));
    }

    /**
     * Builds a bit mask from category words found anywhere in the text: "num" sets 1, "alpha" 2,
     * "sym" 4 and "kana" 8. Matching is by substring and is case-sensitive, so "num,kana" gives 9
     * and "NUM" gives 0. Callers with no second argument use -1 instead, which has every bit set.
     */
    private int charTypeFlags(String args) {
        int result = 0;
        if (args.indexOf("num") != -1) {
            result = 1;
        }
        if (args.indexOf("alpha") != -1) {
            result |= 2;
        }
        if (args.indexOf("sym") != -1) {
            result |= 4;
        }
        if (args.indexOf("kana") != -1) {
            result |= 8;
        }
        return result;
    }

    /**
     * Returns 1 when isIntegerString accepts the text and 0 otherwise, including when the argument
     * is missing or not text.
     */
    private Value isIntString(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ISINTSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ISINTSTR", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, 0);
        }
        return new Value(interpreter, interpreter.isIntegerString(((ValueItem) args.getItems().get(0)).text) ? 1 : 0);
    }

    /**
     * Accepts either integer or real text, so any string isIntString accepts also gives 1 here.
     */
    private Value isRealString(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ISREALSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ISREALSTR", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, 0);
        }
        return new Value(interpreter, (interpreter.isIntegerString(((ValueItem) args.getItems().get(0)).text) || interpreter.isRealNumber(((ValueItem) args.getItems().get(0)).text)) ? 1 : 0);
    }

    /**
     * Returns the notice text as a list with one item per line, blank lines included as empty
     * strings. No arguments are read.
     */
    private Value getLicenseText() {
        Value result = new Value(interpreter, 4096, 0);
        result.getItems().add(new ValueItem(interpreter, "YAYATc549-1"));
        result.getItems().add(new ValueItem(interpreter, "Copyright (C) 2007 - 2013, Example Author/Example Studio"));
        result.getItems().add(new ValueItem(interpreter, "All rights reserved."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "Redistribution and use in source and binary forms, with or without"));
        result.getItems().add(new ValueItem(interpreter, "modification, are permitted provided that the following conditions"));
        result.getItems().add(new ValueItem(interpreter, "are met:"));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, " 1. Redistributions of source code must retain the above copyright"));
        result.getItems().add(new ValueItem(interpreter, "    notice, this list of conditions and the following disclaimer."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, " 2. Redistributions in binary form must reproduce the above copyright"));
        result.getItems().add(new ValueItem(interpreter, "    notice, this list of conditions and the following disclaimer in the"));
        result.getItems().add(new ValueItem(interpreter, "    documentation and/or other materials provided with the distribution."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, " 3. The names of its contributors may not be used to endorse or promote "));
        result.getItems().add(new ValueItem(interpreter, "    products derived from this software without specific prior written "));
        result.getItems().add(new ValueItem(interpreter, "    permission."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS"));
        result.getItems().add(new ValueItem(interpreter, "\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT"));
        result.getItems().add(new ValueItem(interpreter, "LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR"));
        result.getItems().add(new ValueItem(interpreter, "A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE COPYRIGHT OWNER OR"));
        result.getItems().add(new ValueItem(interpreter, "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,"));
        result.getItems().add(new ValueItem(interpreter, "EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,"));
        result.getItems().add(new ValueItem(interpreter, "PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR"));
        result.getItems().add(new ValueItem(interpreter, "PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF"));
        result.getItems().add(new ValueItem(interpreter, "LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING"));
        result.getItems().add(new ValueItem(interpreter, "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS"));
        result.getItems().add(new ValueItem(interpreter, "SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "---MT19937---"));
        result.getItems().add(new ValueItem(interpreter, "Copyright (C) 1997 - 2002, Makoto Matsumoto and Takuji Nishimura,"));
        result.getItems().add(new ValueItem(interpreter, "All rights reserved."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "Redistribution and use in source and binary forms, with or without"));
        result.getItems().add(new ValueItem(interpreter, "modification, are permitted provided that the following conditions"));
        result.getItems().add(new ValueItem(interpreter, "are met:"));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, " 1. Redistributions of source code must retain the above copyright"));
        result.getItems().add(new ValueItem(interpreter, "    notice, this list of conditions and the following disclaimer."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, " 2. Redistributions in binary form must reproduce the above copyright"));
        result.getItems().add(new ValueItem(interpreter, "    notice, this list of conditions and the following disclaimer in the"));
        result.getItems().add(new ValueItem(interpreter, "    documentation and/or other materials provided with the distribution."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, " 3. The names of its contributors may not be used to endorse or promote "));
        result.getItems().add(new ValueItem(interpreter, "    products derived from this software without specific prior written "));
        result.getItems().add(new ValueItem(interpreter, "    permission."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS"));
        result.getItems().add(new ValueItem(interpreter, "\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT"));
        result.getItems().add(new ValueItem(interpreter, "LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR"));
        result.getItems().add(new ValueItem(interpreter, "A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE COPYRIGHT OWNER OR"));
        result.getItems().add(new ValueItem(interpreter, "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,"));
        result.getItems().add(new ValueItem(interpreter, "EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,"));
        result.getItems().add(new ValueItem(interpreter, "PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR"));
        result.getItems().add(new ValueItem(interpreter, "PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF"));
        result.getItems().add(new ValueItem(interpreter, "LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING"));
        result.getItems().add(new ValueItem(interpreter, "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS"));
        result.getItems().add(new ValueItem(interpreter, "SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "---zlib---"));
        result.getItems().add(new ValueItem(interpreter, "(C) 1995-2002 Jean-loup Gailly and Mark Adler"));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "This software is provided 'as-is', without any express or implied"));
        result.getItems().add(new ValueItem(interpreter, "warranty.  In no event will the authors be held liable for any damages"));
        result.getItems().add(new ValueItem(interpreter, "arising from the use of this software."));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "Permission is granted to anyone to use this software for any purpose,"));
        result.getItems().add(new ValueItem(interpreter, "including commercial applications, and to alter it and redistribute it"));
        result.getItems().add(new ValueItem(interpreter, "freely, subject to the following restrictions:"));
        result.getItems().add(new ValueItem(interpreter, ""));
        result.getItems().add(new ValueItem(interpreter, "1. The origin of this software must not be misrepresented; you must not"));
        result.getItems().add(new ValueItem(interpreter, " claim that you wrote the original software. If you use this software"));
        result.getItems().add(new ValueItem(interpreter, " in a product, an acknowledgment in the product documentation would be"));
        result.getItems().add(new ValueItem(interpreter, " appreciated but is not required."));
        result.getItems().add(new ValueItem(interpreter, "2. Altered source versions must be plainly marked as such, and must not be"));
        result.getItems().add(new ValueItem(interpreter, " misrepresented as being the original software."));
        result.getItems().add(new ValueItem(interpreter, "3. This notice may not be removed or altered from any source distribution."));
        result.getItems().add(new ValueItem(interpreter, ""));
        return result;
    }

    /**
     * Converts full-width characters to half-width in a StringBuffer, walking it by index. The
     * optional second argument becomes a mask through charTypeFlags, and each bit enables one
     * category; without it all categories are enabled. Digits and Latin letters are converted by
     * arithmetic on their code. Symbols and kana use parallel lookup strings, where a character's
     * position in the first string selects the replacement at the same position in the second.
     */
    Value fullWidthToHalf(Value args, String callerName, int callerLine) {
        if (args.itemCount() > 0) {
            StringBuffer buf = new StringBuffer(((ValueItem) args.getItems().get(0)).toText());
            int flags;
            if (args.itemCount() >= 2) {
                flags = charTypeFlags(((ValueItem) args.getItems().get(1)).toText());
            } else {
                flags = -1;
            }
            // length is kept separately because the kana branch inserts characters. Each insertion
            // raises it by one so the loop still reaches the end of the grown buffer.
            int length = buf.length();
            int i = 0;
            while (i < length) {
                try {
                    char c = buf.charAt(i);
                    // Full-width digits sit at a fixed offset from ASCII digits. U+FF15 is 65301,
                    // and 65301 - 65296 + 48 = 53, the code of '5'.
                    if (c >= '\uff10' && c <= '\uff19') {
                        if ((flags & 1) != 0) {
                            buf.setCharAt(i, (char) (c - 65296 + 48));
                        }
                    } else if (c >= '\uff21' && c <= '\uff3a') {
                        if ((flags & 2) != 0) {
                            buf.setCharAt(i, (char) (c - 65313 + 65));
                        }
                    } else if (c >= '\uff41' && c <= '\uff5a') {
                        if ((flags & 2) != 0) {
                            buf.setCharAt(i, (char) (c - 65345 + 97));
                        }
                    } else {
                        if ((flags & 4) != 0) {
                            // When both the symbol and kana bits are set, both blocks run on the
                            // same character, and each later lookup searches c as the earlier one
                            // left it.
                            int index = "\u3000\uff01\u201c\u201d\uff03\uff04\uff05\uff06\u2018\u2019\uff08\uff09\uff1d\uff5c\u2018\uff5b\uff0b\uff0a\uff5d\uff1c\uff1e\uff1f\uff3f\u30fc\uff3e\uffe5\uff20\uff1b\uff1a\u30fb\uff0e\uff3b\uff3d"
                                    .indexOf(c);
                            if (index != -1) {
                                c = " !\"\"#$%&''()=|`{+*}<>?_-^\\@;:\uff65.[]".charAt(index);
                                buf.setCharAt(i, c);
                            }
                        }
                        if ((flags & 8) != 0) {
                            int index = "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u309b\u309c\u3001\u3002"
                                    .indexOf(c);
                            if (index != -1) {
                                c = "\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff66\uff9d\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff9e\uff9f\uff64\uff61"
                                        .charAt(index);
                                buf.setCharAt(i, c);
                            }
                            // Voiced kana become base kana plus a separate voiced mark
                            int voicedIndex = "\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30f4"
                                    .indexOf(c);
                            // A voiced match rewrites the character and inserts a separate mark
                            // after it. i is moved past the mark so the loop does not read it as
                            // input, and length grows by one so the loop still reaches the end.
                            if (voicedIndex != -1) {
                                c = "\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff8a\uff8b\uff8c\uff8d\uff8e\uff73"
                                        .charAt(voicedIndex);
                                buf.setCharAt(i, c);
                                buf.insert(i + 1, '\uff9e');
                                length++;
                                i++;
                            }
                            // This lookup uses c as the steps above left it and inserts its mark
                            // the same way, advancing i and length together.
                            int semiVoicedIndex = "\u30d1\u30d4\u30d7\u30da\u30dd".indexOf(c);
                            if (semiVoicedIndex != -1) {
                                buf.setCharAt(i, "\uff8a\uff8b\uff8c\uff8d\uff8e".charAt(semiVoicedIndex));
                                buf.insert(i + 1, '\uff9f');
                                length++;
                                i++;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the walk, and the text converted so far is returned with
                    // the rest unchanged.
                    break;
                }
                i++;
            }
            return new Value(interpreter, buf.toString());
        }
        ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ZEN2HAN", callerName, callerLine);
        setLastError(8);
        return new Value(interpreter, -1, 0);
    }

    /**
     * Reverses fullWidthToHalf using the same mask. ASCII digits and letters move up by a fixed
     * offset, and symbols and half-width kana go through the lookup strings the other way. A
     * half-width kana followed by a voiced or semi-voiced mark is merged into one full-width
     * character, and the mark is deleted.
     */
    Value halfWidthToFull(Value args, String callerName, int callerLine) {
        if (args.itemCount() > 0) {
            StringBuffer buf = new StringBuffer(((ValueItem) args.getItems().get(0)).toText());
            int flags;
            if (args.itemCount() >= 2) {
                flags = charTypeFlags(((ValueItem) args.getItems().get(1)).toText());
            } else {
                flags = -1;
            }
            int length = buf.length();
            int i = 0;
            while (i < length) {
                try {
                    int c = buf.charAt(i);
                    // ASCII '5' is 53, so 53 - 48 = 5 and 5 + 65296 = 65301, the full-width digit
                    // U+FF15.
                    if (c >= 48 && c <= 57) {
                        if ((flags & 1) != 0) {
                            c -= 48;
                            buf.setCharAt(i, (char) (c + 65296));
                        }
                    } else if (c >= 65 && c <= 90) {
                        if ((flags & 2) != 0) {
                            c -= 65;
                            buf.setCharAt(i, (char) (c + 65313));
                        }
                    } else if (c >= 97 && c <= 122) {
                        if ((flags & 2) != 0) {
                            c -= 97;
                            buf.setCharAt(i, (char) (c + 65345));
                        }
                    } else {
                        if ((flags & 4) != 0) {
                            int index = " !\"\"#$%&''()=|`{+*}<>?_-^\\@;:\uff65.[]".indexOf(c);
                            if (index != -1) {
                                c = "\u3000\uff01\u201c\u201d\uff03\uff04\uff05\uff06\u2018\u2019\uff08\uff09\uff1d\uff5c\u2018\uff5b\uff0b\uff0a\uff5d\uff1c\uff1e\uff1f\uff3f\u30fc\uff3e\uffe5\uff20\uff1b\uff1a\u30fb\uff0e\uff3b\uff3d"
                                        .charAt(index);
                                buf.setCharAt(i, (char) c);
                            }
                        }
                        if ((flags & 8) != 0) {
                            int index = "\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff66\uff9d\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff9e\uff9f\uff64\uff61"
                                    .indexOf(c);
                            // The i < length - 1 check below keeps charAt(i + 1) inside the
                            // buffer. A kana at the last position is converted on its own.
                            if (index != -1) {
                                // A following voiced or semi-voiced mark merges into the kana
                                if (i < length - 1
                                        && (buf.charAt(i + 1) == '\uff9e' || buf.charAt(i + 1) == '\uff9f')) {
                                    if (buf.charAt(i + 1) == '\uff9e') {
                                        // When the base is in the voiced table, the pair collapses
                                        // into the combined character and length drops by one to
                                        // match the shorter buffer. When it is not, only the base
                                        // is converted, and the mark stays in place to be
                                        // converted as its own character on the next step.
                                        int voicedIndex = "\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff8a\uff8b\uff8c\uff8d\uff8e\uff73"
                                                .indexOf(c);
                                        if (voicedIndex != -1) {
                                            buf.setCharAt(i,
                                                    "\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30f4"
                                                    .charAt(voicedIndex));
                                            buf.deleteCharAt(i + 1);
                                            length--;
                                        } else {
                                            buf.setCharAt(i,
                                                    "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u309b\u309c\u3001\u3002"
                                                    .charAt(index));
                                        }
                                    } else {
                                        // The semi-voiced mark collapses the same way, using its
                                        // own shorter pair of tables.
                                        int semiVoicedIndex = "\uff8a\uff8b\uff8c\uff8d\uff8e".indexOf(c);
                                        if (semiVoicedIndex != -1) {
                                            buf.setCharAt(i, "\u30d1\u30d4\u30d7\u30da\u30dd".charAt(semiVoicedIndex));
                                            buf.deleteCharAt(i + 1);
                                            length--;
                                        } else {
                                            buf.setCharAt(i,
                                                    "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u309b\u309c\u3001\u3002"
                                                    .charAt(index));
                                        }
                                    }
                                } else {
                                    buf.setCharAt(i,
                                            "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u309b\u309c\u3001\u3002"
                                            .charAt(index));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception stops the walk, and the partly converted text is returned.
                    break;
                }
                i++;
            }
            return new Value(interpreter, buf.toString());
        }
        ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "HAN2ZEN", callerName, callerLine);
        setLastError(8);
        return new Value(interpreter, -1, 0);
    }

    /**
     * Maps a charset name to its numeric code through charsetCodeForName. A missing or non-text
     * argument is logged and returns the Value built from -1 and 0.
     */
    private Value charsetTextToId(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CHARSETTEXTTOID", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CHARSETTEXTTOID", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, -1, 0);
        }
        return new Value(interpreter, interpreter.charsetCodeForName(((ValueItem) args.getItems().get(0)).text));
    }

    /**
     * Reverses charsetTextToId, turning a numeric code into a name through charsetNameForCode.
     */
    private Value charsetIdToText(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CHARSETIDTOTEXT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CHARSETIDTOTEXT", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, -1, 0);
        }
        return new Value(interpreter, interpreter.charsetNameForCode(((ValueItem) args.getItems().get(0)).toInt()));
    }

    /**
     * Replaces characters in the first argument. The second and third arguments are character sets
     * parsed by parseCharSet, and each source character is replaced by the one at the same
     * position in the target list. A target list shorter than the source but not empty is padded
     * with its last character, and code 12 is recorded. An empty target leaves the text unchanged.
     */
    private Value translateChars(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TRANSLATE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1);
        }
        String work = ((ValueItem) args.getItems().get(0)).toText();
        String srcArg = ((ValueItem) args.getItems().get(1)).toText();
        String dstArg = ((ValueItem) args.getItems().get(2)).toText();
        List srcChars = new ArrayList();
        List dstChars = new ArrayList();
        if (!parseCharSet(srcChars, srcArg, callerName, callerLine)) {
            return new Value(interpreter, -1);
        }
        if (!parseCharSet(dstChars, dstArg, callerName, callerLine)) {
            return new Value(interpreter, -1);
        }
        if (srcChars.size() > dstChars.size() && dstChars.size() > 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "TRANSLATE", callerName, callerLine);
            setLastError(12);
            char lastChar = ((Character) dstChars.get(dstChars.size() - 1)).charValue();
            while (srcChars.size() > dstChars.size()) {
                dstChars.add(Character.valueOf(lastChar));
            }
        }
        // Pairs are applied one after another over the whole string, so an earlier replacement can
        // be changed again. For "ab" with source "ab" and target "bc", a to b gives "bb", and then
        // b to c gives "cc".
        int replaceCount = Math.min(srcChars.size(), dstChars.size());
        for (int idx = 0; idx < replaceCount; idx++) {
            work = work.replace(((Character) srcChars.get(idx)).charValue(), ((Character) dstChars.get(idx)).charValue());
        }
        return new Value(interpreter, work);
    }

    /**
     * Routes builtin id funcId to its handler. Most handlers take the evaluated arguments as a
     * Value, while getType, concatToString, setStringVar, getLength and letToName take the
     * ItemList form. Handlers that touch a named variable also receive var_args, holding one
     * ArgumentSpec per argument. The caller name passed to logging is the current function's
     * source, paired with line.
     */
    final Value dispatch(int funcId, Value args, List var_args, ItemList list, ScopeStack vstore, int line, Function currentFunc) {
        String source = currentFunc.source;
        switch (funcId) {
        case 0:
            return toInt(args, source, line);
        case 1:
            return toReal(args, source, line);
        case 2:
            return concatToString(list, source, line);
        case 3:
            return getType(list, source, line);
        case 4:
            return isFunction(args, source, line);
        case 5:
            return isVariable(args, vstore, source, line);
        case 6:
            return printLine(args);
        // Reading the code does not reset it.
        case 7:
            return new Value(interpreter, lastError);
        case 8:
            return zeroStub8(args, source, line);
        case 9:
            return voidStub9(args, source, line);
        case 10:
            return emptyStub10(args, source, line);
        case 11:
            return emptyStub11(args, source, line);
        case 12:
            return random(args, source, line);
        case 13:
            return floor(args, source, line);
        case 14:
            return ceil(args, source, line);
        case 15:
            return round(args, source, line);
        case 16:
            return sine(args, source, line);
        case 17:
            return cosine(args, source, line);
        case 18:
            return tangent(args, source, line);
        case 19:
            return naturalLog(args, source, line);
        case 20:
            return log10(args, source, line);
        case 21:
            return power(args, source, line);
        case 22:
            return squareRoot(args, source, line);
        case 23:
            return indexOfString(args, source, line);
        case 24:
            return stringLength(args, source, line);
        case 25:
            return replaceString(args, source, line);
        case 26:
            return substring(args, source, line);
        case 27:
            return eraseString(args, source, line);
        case 28:
            return insertString(args, source, line);
        case 29:
            return toUpperCase(args, source, line);
        case 30:
            return toLowerCase2(args, source, line);
        case 31:
            return trimSpaces(args, source, line);
        case 32:
            return toBinaryString(args, source, line);
        case 33:
            return toHexString(args, source, line);
        case 34:
            return binaryStringToInt(args, source, line);
        case 35:
            return hexStringToInt(args, source, line);
        case 36:
            return fromUnicodeCodes(args, source, line);
        case 37:
            return zeroStub37(args, source, line);
        case 38:
            return voidStub38(args, source, line);
        case 39:
            return emptyStub39(args, source, line);
        case 40:
            return voidStub40(args, source, line);
        case 41:
            return voidStub41(args, source, line);
        case 42:
            return zeroStub42(args, source, line);
        case 43:
            return zeroStub43(args, source, line);
        case 44:
            return zeroStub44(args, source, line);
        case 45:
            return zeroStub45(args, source, line);
        case 46:
            return zeroStub46(args, source, line);
        case 47:
            return zeroStub47(args, source, line);
        case 48:
            return minusOneStub48(args, source, line);
        case 49:
            return emptyStub49(args, source, line);
        case 50:
            return voidStub50(args, source, line);
        case 51:
            return getLength(list, var_args, vstore, source, line);
        case 52:
            return setDelim(var_args, vstore, source, line);
        case 53:
            return evalFunction(args, source, line, vstore, currentFunc);
        case 54:
            return eraseVariable(args, vstore, source, line);
        case 55:
            return getDateTimeParts(args, source, line);
        case 56:
            return getTimeSeconds(args, vstore, source, line);
        case 57:
            return createZeroRecord();
        case 58:
            return regexSearch(args, source, line);
        case 59:
            return regexMatch(args, source, line);
        case 60:
            return regexGrep(args, source, line);
        // Id 61, the one getId reports, and any id outside 0 to 133 both log code 49 and return
        // the Value built from -1 and 0.
        case 61:
            ScriptOutput.writeTagged(interpreter.logger, 2, 49, source, line);
            return new Value(interpreter, -1, 0);
        case 62:
            return setLastErrorCode(args, source, line);
        case 63:
            return regexReplace(args, source, line);
        case 64:
            return regexSplit(args, source, line);
        // Ids 65 to 67 return Values built from the match lists of the most recent regex handler.
        // Every such handler clears the lists first, even when it then fails, so a failed search
        // leaves them empty.
        case 65:
            return new Value(interpreter, matchValues);
        case 66:
            return new Value(interpreter, matchStarts);
        case 67:
            return new Value(interpreter, matchLengths);
        case 68:
            return charCode(args, source, line);
        case 69:
            return isIntString(args, source, line);
        case 70:
            return isRealString(args, source, line);
        case 71:
            return new Value(interpreter, 4096, 0);
        case 72:
            return zeroStub72(args, source, line);
        case 73:
            return setIntVar(args, var_args, vstore, source, line);
        case 74:
            return setStringVar(list, var_args, vstore, source, line);
        case 75:
            return setRealVar(args, var_args, vstore, source, line);
        case 76:
            return letToName(list, source, line, vstore, currentFunc);
        case 77:
            return new Value(interpreter, selectedIndex);
        case 78:
            return stringFormat(args, source, line);
        case 79:
            return randomChoice(args, var_args, vstore);
        case 80:
            return logInfo(args, source, line);
        case 81:
            return getStringBytes(args, source, line);
        case 82:
            return arraySearchEx(args, source, line);
        case 83:
            return arraySearchExAll(args, source, line);
        case 84:
            return getDelim(var_args, vstore, source, line);
        case 85:
            return getSetting(args, source, line);
        case 86:
            return arcSine(args, source, line);
        case 87:
            return arcCosine(args, source, line);
        case 88:
            return arcTangent(args, source, line);
        case 89:
            return splitString(args, source, line);
        case 90:
            return minusOneStub90(args, source, line);
        case 91:
            return listFunctionNames(args);
        case 92:
            return listVariablesByPrefix(args, vstore);
        case 93:
            return regexReplaceEx(args, source, line);
        case 94:
            return zeroStub94(args, source, line);
        case 95:
            return charsetTextToId(args, source, line);
        case 96:
            return charsetIdToText(args, source, line);
        case 97:
            return bitwiseAnd(args, source, line);
        case 98:
            return bitwiseOr(args, source, line);
        case 99:
            return bitwiseXor(args, source, line);
        case 100:
            return bitwiseNot(args, source, line);
        case 101:
            return bitwiseShift(args, source, line);
        case 102:
            return fullWidthToHalf(args, source, line);
        case 103:
            return halfWidthToFull(args, source, line);
        case 104:
            return setAutoVar(args, var_args, vstore, source, line);
        case 105:
            return toAuto(args, source, line);
        case 106:
            return emptyStub106(args, source, line);
        case 107:
            return voidStub107(args, source, line);
        case 108:
            return logWarning(args, source, line);
        case 109:
            return listVariableNames(args);
        case 110:
            return encodeString(args, source, line);
        case 111:
            return decodeString(args, source, line);
        case 112:
            return hyperbolicSine(args, source, line);
        case 113:
            return hyperbolicCosine(args, source, line);
        case 114:
            return hyperbolicTangent(args, source, line);
        case 115:
            return unixTime(args, source, line);
        case 116:
            return readFmo(args, source, line);
        case 117:
            return minusOneStub117(args, source, line);
        case 118:
            return execute(args, source, line);
        case 119:
            return setSetting(args, source, line);
        case 120:
            return voidStub120(args, source, line);
        case 121:
            return voidStub121(args, source, line);
        case 122:
            return voidStub122(args, source, line);
        case 123:
            return getLicenseText();
        // Ids 124 and 125 reuse the encoder and decoder of ids 110 and 111.
        case 124:
            return encodeString(args, source, line);
        case 125:
            return decodeString(args, source, line);
        case 126:
            return minusOneStub126(args, source, line);
        case 127:
            return emptyStub127(args, source, line);
        case 128:
            return emptyStub128(args, source, line);
        case 129:
            return getTypeEx(args, vstore, source, line);
        case 130:
            return regexArraySearchAll(args, source, line);
        case 131:
            return regexArraySearch(args, source, line);
        case 132:
            return arraySort(args, source, line);
        case 133:
            return translateChars(args, source, line);
        default:
            ScriptOutput.writeTagged(interpreter.logger, 2, 49, source, line);
            return new Value(interpreter, -1, 0);
        }
    }

    /**
     * Writes the display string of all arguments and then a line break. With no arguments only the
     * line break is written.
     */
    private Value printLine(Value args) {
        if (args.itemCount() > 0) {
            ScriptOutput.writeText(interpreter.logger, args.toDisplayString());
        }
        ScriptOutput.writeText(interpreter.logger, "\n");
        return new Value(interpreter, -1, 0);
    }

    /**
     * Overwrites the code that id 7 reads. Nothing in this class resets it after a successful
     * call.
     */
    void setLastError(int errCode) {
        this.lastError = errCode;
    }

    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    private Value zeroStub8(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    private Value voidStub9(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value emptyStub10(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    private Value emptyStub11(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    private Value zeroStub37(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    private Value voidStub38(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value emptyStub39(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    private Value voidStub40(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value voidStub41(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value zeroStub42(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    Value zeroStub43(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    Value zeroStub44(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    Value zeroStub45(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    Value zeroStub46(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    Value zeroStub47(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    Value minusOneStub48(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1);
    }

    Value emptyStub49(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    private Value voidStub50(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    Value zeroStub72(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    private Value minusOneStub90(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1);
    }

    private Value zeroStub94(Value args, String callerName, int callerLine) {
        return new Value(interpreter, 0);
    }

    private Value emptyStub106(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    private Value voidStub107(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value minusOneStub117(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1);
    }

    private Value voidStub120(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value voidStub121(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value voidStub122(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1, 0);
    }

    private Value minusOneStub126(Value args, String callerName, int callerLine) {
        return new Value(interpreter, -1);
    }

    private Value emptyStub127(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    private Value emptyStub128(Value args, String callerName, int callerLine) {
        return new Value(interpreter);
    }

    Value readFmo(Value args, String callerName, int callerLine) {
        ScriptOutput.writeTaggedFull(interpreter.logger, 3, 13, "READFMO not implemented for non-win32 system.", callerName, callerLine);
        return new Value(interpreter, -1, 0);
    }

    /**
     * Uses String.toLowerCase() without a locale argument, so the device's default locale applies.
     * A non-text argument records code 9, but its text form is still converted.
     */
    private Value toLowerCase2(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOLOWER", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "TOLOWER", callerName, callerLine);
            setLastError(9);
        }
        String text = ((ValueItem) args.getItems().get(0)).toText();
        return new Value(interpreter, text.toLowerCase());
    }

    /**
     * Returns count characters starting at offset in the first argument's text. A negative offset
     * counts from the end, and if it still falls before the start, the count shrinks by the
     * overshoot. For "hello", offset -2 with count 5 becomes offset 3 with count cut to 2, giving
     * "lo". Offset -7 with count 3 becomes offset -2, then count 1 at offset 0, giving "h". An
     * offset past the end or a count of 0 or less gives "".
     */
    private Value substring(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SUBSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(1)).isNumeric() || !((ValueItem) args.getItems().get(2)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SUBSTR", callerName, callerLine);
            setLastError(9);
        }
        String str = ((ValueItem) args.getItems().get(0)).toText();
        int offset = ((ValueItem) args.getItems().get(1)).toInt();
        int count = ((ValueItem) args.getItems().get(2)).toInt();
        if (offset < 0) {
            offset += str.length();
            if (offset < 0) {
                count += offset;
                if (count <= 0) {
                    return new Value(interpreter, "");
                }
                offset = 0;
            }
        }
        if (offset >= str.length() || count <= 0) {
            return new Value(interpreter, "");
        }
        if (offset + count > str.length()) {
            count = str.length() - offset;
        }
        return new Value(interpreter, str.substring(offset, offset + count));
    }

    /**
     * Expands a set specification into the result list. A '-' between two characters turns the
     * previous entry into an inclusive range, so "a-d" gives a, b, c and d. "a-c-e" gives a
     * through e, because the second '-' starts from the last entry, c. A backslash escapes one
     * character. Problems log code 12, parsing continues, and the method always returns true.
     */
    boolean parseCharSet(List result, String charSpec, String callerName, int callerLine) {
        int length = charSpec.length();
        for (int i = 0; i < length; i++) {
            if (charSpec.charAt(i) == '-') {
                // Range: the previous character up to the next one
                if (i < length - 1 && result.size() != 0) {
                    i++;
                    char from = (Character) result.get(result.size() - 1);
                    result.remove(result.size() - 1);
                    char to = charSpec.charAt(i);
                    // A reversed range such as "d-a" records code 12 and adds nothing. The start
                    // character has already been removed from the list, so it is dropped.
                    if (from > to) {
                        ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "TRANSLATE", callerName, callerLine);
                        setLastError(12);
                    } else if (from != to) {
                        // Ranges longer than 256 characters are cut to their first 256 after code
                        // 12 is recorded.
                        if (to - from >= 256) {
                            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "TRANSLATE", callerName, callerLine);
                            setLastError(12);
                            to = (char) (from + 255);
                        }
                        for (char code = from; code <= to; code++) {
                            result.add(Character.valueOf(code));
                        }
                    } else {
                        result.add(Character.valueOf(from));
                    }
                } else {
                    // A leading or trailing '-' has no range to form, so it is added as a literal
                    // '-' after code 12 is recorded.
                    ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "TRANSLATE", callerName, callerLine);
                    setLastError(12);
                    result.add(Character.valueOf('-'));
                }
            } else if (charSpec.charAt(i) == '\\') {
                if (i >= length - 1) {
                    ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "TRANSLATE", callerName, callerLine);
                    setLastError(12);
                    result.add(Character.valueOf('\\'));
                } else {
                    i++;
                    char escaped = charSpec.charAt(i);
                    // \b, \e, \f, \n, \r and \t give control characters, and \a gives the letter
                    // 'a' itself. Any other escaped character, such as \- or \\, is added
                    // literally, which is how a literal '-' is written between two characters.
                    if (escaped == 'a') {
                        result.add(Character.valueOf('a'));
                    } else if (escaped == 'b') {
                        result.add(Character.valueOf('\b'));
                    } else if (escaped == 'e') {
                        result.add(Character.valueOf('\u001b'));
                    } else if (escaped == 'f') {
                        result.add(Character.valueOf('\f'));
                    } else if (escaped == 'n') {
                        result.add(Character.valueOf('\n'));
                    } else if (escaped == 'r') {
                        result.add(Character.valueOf('\r'));
                    } else if (escaped == 't') {
                        result.add(Character.valueOf('\t'));
                    } else {
                        result.add(Character.valueOf(escaped));
                    }
                }
            } else {
                result.add(Character.valueOf(charSpec.charAt(i)));
            }
        }
        return true;
    }

    /**
     * Formats using a template in the first argument, where each '$' starts a conversion. The
     * template is split on '$'. The first piece is copied, and piece i is parsed into a Java
     * format string and applied to argument i, so conversions consume arguments in order. With
     * only one argument, that argument is returned as it is. A non-text template records code 9
     * and is returned unchanged.
     */
    private Value stringFormat(Value args, String callerName, int callerLine) {
        int fmtArgCount = args.itemCount();
        if (fmtArgCount == 0) {
            return new Value(interpreter);
        }
        if (fmtArgCount == 1) {
            return new Value(interpreter, (ValueItem) args.getItems().get(0));
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "STRFORM", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, (ValueItem) args.getItems().get(0));
        }
        List parts = new ArrayList();
        int count = AyaInterpreter.splitInto(interpreter, ((ValueItem) args.getItems().get(0)).toText(), parts, "$");
        if (count == 0) {
            return new Value(interpreter);
        }
        StringBuffer buf = new StringBuffer((String) parts.get(0));
        int i = 1;
        while (i < count) {
            try {
                StringBuffer formatted = new StringBuffer();
                formatted.append("%");
                String spec = (String) parts.get(i);
                int formatType = -1;
                int len = spec.length();
                // The spec is read as one flag character, width digits, an optional precision, an
                // optional h, l, L or I64 modifier that is dropped, and then a conversion letter.
                // When a character matches none of these steps, the loop moves on by one and tries
                // again. In "zd" the 'z' is therefore skipped and "%d" is used.
                for (int idx = 0; idx < len; idx++) {
                    // flags: -, +, 0, space, #
                    if (spec.charAt(idx) == '-' || spec.charAt(idx) == '+' || spec.charAt(idx) == '0'
                            || spec.charAt(idx) == ' ' || spec.charAt(idx) == '#') {
                        formatted.append(spec.charAt(idx));
                        if (++idx >= len) {
                            break;
                        }
                    }
                    // width digits
                    while (spec.charAt(idx) >= '0' && spec.charAt(idx) <= '9') {
                        formatted.append(spec.charAt(idx));
                        if (++idx >= len) {
                            break;
                        }
                    }
                    if (idx >= len) {
                        break;
                    }
                    // precision
                    if (spec.charAt(idx) == '.') {
                        formatted.append(spec.charAt(idx));
                        if (++idx >= len) {
                            break;
                        }
                        do {
                            if (spec.charAt(idx) < '0' || spec.charAt(idx) > '9') {
                                break;
                            }
                            formatted.append(spec.charAt(idx));
                        } while (++idx < len);
                    }
                    // length modifiers: h, l, L, I64
                    if (idx >= len || (spec.charAt(idx) == 'h' || spec.charAt(idx) == 'l' || spec.charAt(idx) == 'L')
                            && ++idx >= len) {
                        break;
                    }
                    if (spec.indexOf("I64", idx) == 0) {
                        idx += 3;
                        if (idx >= len) {
                            break;
                        }
                    }
                    // conversion
                    formatType = -1;
                    if (spec.charAt(idx) == 'c' || spec.charAt(idx) == 'C' || spec.charAt(idx) == 'd' || spec.charAt(idx) == 'i' ||
                            spec.charAt(idx) == 'o' || spec.charAt(idx) == 'u' || spec.charAt(idx) == 'x' || spec.charAt(idx) == 'X') {
                        formatType = 128;
                        // Integer conversions are formatted from toInt, and i and u become d
                        // because Java's formatter supports neither. For "x=$05d!" with 42, if
                        // splitInto yields "x=" and "05d!", the spec becomes "%05d!" and the
                        // result is "x=00042!".
                        formatted.append(spec.charAt(idx) == 'i' || spec.charAt(idx) == 'u' ? 'd' : spec.charAt(idx));
                        if (++idx >= len) {
                            break;
                        }
                    } else if (spec.charAt(idx) == 'e' || spec.charAt(idx) == 'E' || spec.charAt(idx) == 'f' ||
                            spec.charAt(idx) == 'g' || spec.charAt(idx) == 'G') {
                        formatType = 131;
                        formatted.append(spec.charAt(idx));
                        if (++idx >= len) {
                            break;
                        }
                    } else if (spec.charAt(idx) == 's') {
                        formatType = 132;
                        formatted.append(spec.charAt(idx));
                        if (++idx >= len) {
                            break;
                        }
                    } else if (spec.charAt(idx) == 'S') {
                        // Upper-case S has no separate meaning here and is formatted like s.
                        formatType = 132;
                        formatted.append('s');
                        if (++idx >= len) {
                            break;
                        }
                    } else if ((spec.charAt(idx) == 'n' || spec.charAt(idx) == 'p') && ++idx >= len) {
                        break;
                    }
                    if (formatType != -1) {
                        // The rest of the piece after the conversion is literal text, so every '%'
                        // in it is doubled to pass through String.format unchanged.
                        formatted.append(spec.substring(idx).replace("%", "%%"));
                        break;
                    }
                }
                String source = "%" + (String) parts.get(i);
                // A piece with no matching argument is written back with its '$', so missing
                // arguments leave the template text visible. A spec with no recognized conversion
                // prints "0".
                if (i < fmtArgCount) {
                    String result;
                    switch (formatType) {
                        case -1:
                            result = "0";
                            break;
                        case 128:
                            result = String.format(formatted.toString(), Integer.valueOf(((ValueItem) args.getItems().get(i)).toInt()));
                            break;
                        case 131:
                            result = String.format(formatted.toString(), Double.valueOf(((ValueItem) args.getItems().get(i)).toDouble()));
                            break;
                        case 132:
                            result = String.format(formatted.toString(), ((ValueItem) args.getItems().get(i)).toText());
                            break;
                        default:
                            ScriptOutput.writeTagged(interpreter.logger, 2, 91, callerName, callerLine);
                            result = "0";
                            break;
                    }
                    buf.append(result);
                } else {
                    buf.append("$" + (String) parts.get(i));
                }
                i++;
            } catch (Exception e) {
                return new Value(interpreter, (ValueItem) args.getItems().get(0));
            }
        }
        return new Value(interpreter, buf.toString());
    }

    /**
     * Passes the first argument's text to the runner's info log, or an empty string when there is
     * no argument.
     */
    private Value logInfo(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            interpreter.runner.logInfo("");
        } else {
            interpreter.runner.logInfo(((ValueItem) args.getItems().get(0)).toText());
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Same as logInfo, but writes to the runner's warning log.
     */
    private Value logWarning(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            interpreter.runner.logWarning("");
        } else {
            interpreter.runner.logWarning(((ValueItem) args.getItems().get(0)).toText());
        }
        return new Value(interpreter, -1, 0);
    }

    /**
     * Parses the first argument's text as an expression into a temporary Instruction and evaluates
     * it against the calling function and its scope stack. If parseToken returns non-zero, the
     * text is returned as it is. If the instruction's type is 36 after evaluation, the Value built
     * from -1 and 0 is returned in place of the result.
     */
    private Value evalFunction(Value args, String callerName, int callerLine, ScopeStack vstore, Function currentFunc) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "EVAL", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            setLastError(9);
        }
        String code = ((ValueItem) args.getItems().get(0)).toText();
        Instruction tmp = new Instruction(interpreter, 32, callerLine);
        if (Dispatcher.parseToken(interpreter.systemFunctions, code, tmp, callerName, callerLine) != 0) {
            return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toText());
        }
        Value result = Function.evaluateExpr(currentFunc, vstore, tmp);
        if (tmp.type == 36) {
            return new Value(interpreter, -1, 0);
        }
        return result;
    }

    /**
     * Assigns a value to a variable whose name is known only at run time. Two forms are accepted:
     * a name and a value as separate arguments, or a single array whose first item is the name and
     * second item the value. Names starting with an underscore go to the scope stack. Other names
     * are declared in the global table first and then set.
     */
    private Value letToName(ItemList args, String callerName, int callerLine, ScopeStack vstore, Function currentFunc) {
        if (args.size() < 2) {
            // A single array argument holds the name and the value
            if (!args.isEmpty() && ((Value) args.get(0)).isArray() && ((Value) args.get(0)).itemCount() >= 2) {
                String varName = ((ValueItem) ((Value) args.get(0)).getItems().get(0)).toText();
                if (varName.length() == 0) {
                    ScriptOutput.writeTaggedFull(interpreter.logger, 3, 10, "LETTONAME", callerName, callerLine);
                    setLastError(10);
                    return new Value(interpreter, -1, 0);
                }
                if (varName.charAt(0) == '_') {
                    ScopeStack.setValue(vstore, varName, new Value(interpreter, (ValueItem) ((Value) args.get(0)).getItems().get(1)));
                } else {
                    // The array form stores the single item with setItem, while the two-argument
                    // form below stores the whole second value with setSecondaryText.
                    VariableTable.declare(interpreter.fileAccess, varName, false);
                    VariableTable.setItem(interpreter.fileAccess, varName, (ValueItem) ((Value) args.get(0)).getItems().get(1));
                }
                return new Value(interpreter, -1, 0);
            }
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "LETTONAME", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        if (!((Value) args.get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "LETTONAME", callerName, callerLine);
            setLastError(9);
        }
        String varName = ((Value) args.get(0)).toText();
        if (varName.length() == 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 10, "LETTONAME", callerName, callerLine);
            setLastError(10);
            return new Value(interpreter, -1, 0);
        }
        if (varName.charAt(0) == '_') {
            ScopeStack.setValue(vstore, varName, (Value) args.get(1));
        } else {
            VariableTable.declare(interpreter.fileAccess, varName, false);
            VariableTable.setSecondaryText(interpreter.fileAccess, varName, (Value) args.get(1));
        }
        return new Value(interpreter, -1, 0);
    }

    private Value arcSine(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ASIN", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ASIN", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.asin(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Seconds since the Unix epoch from the system clock, truncated by integer division and then
     * cast to int.
     */
    private Value unixTime(Value args, String callerName, int callerLine) {
        Date now = new Date();
        return new Value(interpreter, (int) (now.getTime() / 1000L));
    }

    private Value execute(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "EXECUTE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "EXECUTE", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, -1);
        }
        return new Value(interpreter, -1);
    }

    /**
     * Math.acos likewise returns NaN outside -1 to 1, and a non-numeric argument is still
     * converted and used.
     */
    private Value arcCosine(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ACOS", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ACOS", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.acos(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Math.atan accepts any real and returns a result between -pi/2 and pi/2.
     */
    private Value arcTangent(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ATAN", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ATAN", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.atan(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Searches anywhere in the input using Java regex syntax and, on the first match, records
     * group 0 and every group that took part. For "ab12" and "([a-z]+)(\d+)", the lists receive
     * "ab12" at 0 length 4, "ab" at 0 length 2 and "12" at 2 length 2. Returns 1 on a match. It
     * returns 0 on no match, on empty input or pattern, and on an invalid pattern, which also
     * records code 16.
     */
    private Value regexSearch(Value args, String callerName, int callerLine) {
        clearMatches();
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_SEARCH", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        // Unlike regexMatch, non-text arguments here record code 9, and the search still runs on
        // their text forms.
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_SEARCH", callerName, callerLine);
            setLastError(9);
        }
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String patternStr = ((ValueItem) args.getItems().get(1)).toText();
        if (input.length() == 0 || patternStr.length() == 0) {
            return new Value(interpreter, 0);
        }
        try {
            Pattern pat = Pattern.compile(patternStr);
            Matcher m = pat.matcher(input);
            if (m.find()) {
                addMatchGroups(input, m.toMatchResult());
                return new Value(interpreter, 1);
            }
        } catch (Exception e) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 16, "RE_SEARCH", callerName, callerLine);
            setLastError(16);
        }
        return new Value(interpreter, 0);
    }

    /**
     * Works like regexSearch but uses matches(), so the pattern must cover the whole input: "b"
     * matches inside "abc" in regexSearch but not here. Non-text arguments return 0 at once.
     */
    private Value regexMatch(Value args, String callerName, int callerLine) {
        clearMatches();
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_MATCH", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_MATCH", callerName, callerLine);
            setLastError(9);
            return new Value(interpreter, 0);
        }
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String patternStr = ((ValueItem) args.getItems().get(1)).toText();
        if (input.length() == 0 || patternStr.length() == 0) {
            return new Value(interpreter, 0);
        }
        try {
            Pattern pat = Pattern.compile(patternStr);
            Matcher m = pat.matcher(input);
            if (m.matches()) {
                addMatchGroups(input, m.toMatchResult());
                return new Value(interpreter, 1);
            }
        } catch (Exception e) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 16, "RE_MATCH", callerName, callerLine);
            setLastError(16);
        }
        return new Value(interpreter, 0);
    }

    /**
     * Counts every non-overlapping match and records only the whole match text for each, not its
     * groups. For "a1b22" and "\d+", it records "1" at 1 length 1 and "22" at 3 length 2, and
     * returns 2. An invalid pattern records code 16 and returns 0, because nothing was counted.
     */
    private Value regexGrep(Value args, String callerName, int callerLine) {
        clearMatches();
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_GREP", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_GREP", callerName, callerLine);
            setLastError(9);
        }
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String patternStr = ((ValueItem) args.getItems().get(1)).toText();
        if (input.length() == 0 || patternStr.length() == 0) {
            return new Value(interpreter, 0);
        }
        int count = 0;
        try {
            Pattern pat = Pattern.compile(patternStr);
            Matcher m = pat.matcher(input);
            while (m.find()) {
                count++;
                addMatch(m.group(), m.start(), m.group().length());
            }
        } catch (Exception e) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 16, "RE_GREP", callerName, callerLine);
            setLastError(16);
        }
        return new Value(interpreter, count);
    }

    /**
     * Replaces regex matches with literal text by splitting the input at each match through
     * splitByRegex and joining the pieces with the replacement. Group references such as $1 are
     * therefore not expanded. The replaced matches are recorded in the match lists.
     */
    private Value regexReplace(Value args, String callerName, int callerLine) {
        clearMatches();
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_REPLACE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, args.itemCount() > 0 ? ((ValueItem) args.getItems().get(0)).toText() : "");
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset() || !((ValueItem) args.getItems().get(2)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_REPLACE", callerName, callerLine);
            setLastError(9);
        }
        int splitLimit = 0;
        if (args.itemCount() >= 4) {
            if (!((ValueItem) args.getItems().get(3)).isIntegerOrUnset()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_REPLACE", callerName, callerLine);
                setLastError(9);
            }
            int lim = ((ValueItem) args.getItems().get(3)).toInt();
            // A positive fourth argument n becomes a piece limit of n + 1, which allows at most n
            // replacements; 0 or less means no limit. For "a1b2c3", "\d", "-" and 2, the pieces
            // are "a", "b" and "c3", giving "a-b-c3".
            splitLimit = lim <= 0 ? 0 : lim + 1;
        }
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String patternStr = ((ValueItem) args.getItems().get(1)).toText();
        String replacement = ((ValueItem) args.getItems().get(2)).toText();
        if (input.length() == 0 || patternStr.length() == 0) {
            return new Value(interpreter, input);
        }
        // splitByRegex re-reads the first two arguments itself; the strings read above serve only
        // the early empty check.
        Value pieces = splitByRegex(args, callerName, callerLine, "RE_REPLACE", splitLimit);
        int partCount = pieces.itemCount();
        // A single piece means there was no match, so the input is returned as it was.
        if (partCount == 0 || partCount == 1) {
            return new Value(interpreter, input);
        }
        String result = "";
        for (int i = 0; i < partCount; i++) {
            if (i > 0) {
                result = result + replacement;
            }
            result = result + ((ValueItem) pieces.getItems().get(i)).toText();
        }
        return new Value(interpreter, result);
    }

    private Value regexReplaceEx(Value args, String callerName, int callerLine) {
        clearMatches();
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_REPLACEEX", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, args.itemCount() > 0 ? ((ValueItem) args.getItems().get(0)).toText() : "");
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset() || !((ValueItem) args.getItems().get(2)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_REPLACEEX", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, ((ValueItem) args.getItems().get(0)).toText());
    }

    /**
     * Splits the first argument at matches of the second. An optional third argument caps the
     * number of pieces, with 0 meaning unlimited. A limit of 1, a negative limit or a non-numeric
     * one returns the input as the only element. For "a,b,c" and ",", the result is "a", "b" and
     * "c"; with a limit of 2 it is "a" and "b,c".
     */
    private Value regexSplit(Value args, String callerName, int callerLine) {
        clearMatches();
        Value result = new Value(interpreter, 4096, 0);
        int argCount = args.itemCount();
        if (argCount < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_SPLIT", callerName, callerLine);
            setLastError(8);
            if (argCount > 0) {
                result.getItems().add(new ValueItem(interpreter, (ValueItem) args.getItems().get(0)));
            }
            return result;
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_SPLIT", callerName, callerLine);
            setLastError(9);
        }
        int splitCount = 0;
        if (argCount > 2) {
            if (!((ValueItem) args.getItems().get(2)).isNumeric()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RE_SPLIT", callerName, callerLine);
                setLastError(9);
                result.getItems().add(new ValueItem(interpreter, (ValueItem) args.getItems().get(0)));
                return result;
            }
            splitCount = ((ValueItem) args.getItems().get(2)).toInt();
            if (splitCount < 0 || splitCount == 1) {
                result.getItems().add(new ValueItem(interpreter, (ValueItem) args.getItems().get(0)));
                return result;
            }
        }
        return splitByRegex(args, callerName, callerLine, "RE_SPLIT", splitCount);
    }

    /**
     * Builds the piece list for both regexSplit and regexReplace, recording each match it splits
     * at. count starts at 1 for the text before any match and grows with each match. Once it
     * reaches a non-zero limit the loop stops and the remainder becomes the last piece, so a limit
     * of n gives at most n pieces. Empty input or an empty pattern gives a single element holding
     * the input.
     */
    private Value splitByRegex(Value args, String callerName, int callerLine, String patternMode, int limit) {
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String patternStr = ((ValueItem) args.getItems().get(1)).toText();
        if (input.length() == 0 || patternStr.length() == 0) {
            Value single = new Value(interpreter, 4096, 0);
            single.getItems().add(new ValueItem(interpreter, input));
            return single;
        }
        Value result = new Value(interpreter, 4096, 0);
        try {
            Pattern pat = Pattern.compile(patternStr);
            Matcher m = pat.matcher(input);
            int curPos = 0;
            int count = 1;
            while (m.find()) {
                count++;
                String before = input.substring(curPos, m.start());
                result.getItems().add(new ValueItem(interpreter, before));
                addMatch(m.group(), m.start(), m.group().length());
                curPos = m.end();
                if (limit != 0 && count >= limit) {
                    break;
                }
            }
            // The text after the last match, or the whole input when nothing matched, is added as
            // the final piece.
            result.getItems().add(new ValueItem(interpreter, input.substring(curPos, input.length())));
            return result;
        } catch (Exception e) {
            result.getItems().clear();
            result.getItems().add(new ValueItem(interpreter, input));
            return result;
        }
    }

    /**
     * Picks one argument at random and records its position in selectedIndex for id 77. With
     * several arguments, each is equally likely to be chosen. A single text argument is split by
     * the delimiter of the variable it came from, "," by default, and one piece is picked. A
     * single non-text argument is returned with index 0. No arguments, or text that splits into no
     * pieces, give an empty Value and index -1.
     */
    private Value randomChoice(Value args, List var_args, ScopeStack vstore) {
        int itemCount = args.itemCount();
        if (itemCount == 0) {
            setSelectedIndex(-1);
            return new Value(interpreter);
        }
        if (itemCount == 1) {
            if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
                setSelectedIndex(0);
                return new Value(interpreter, (ValueItem) args.getItems().get(0));
            }
            String delim = ",";
            if (((ArgumentSpec) var_args.get(0)).kind() == 1024) {
                delim = interpreter.fileAccess.getText(((ArgumentSpec) var_args.get(0)).globalName);
            } else if (((ArgumentSpec) var_args.get(0)).kind() == 2048) {
                delim = vstore.getText(((ArgumentSpec) var_args.get(0)).localName);
            }
            List tokens = new ArrayList<>();
            int count = AyaInterpreter.splitInto(interpreter, ((ValueItem) args.getItems().get(0)).toText(), tokens, delim);
            if (count == 0) {
                setSelectedIndex(-1);
                return new Value(interpreter);
            }
            // A new Random is created on each call, so a sequence of picks cannot be repeated from
            // a seed.
            int idx = new Random().nextInt(count);
            setSelectedIndex(idx);
            return new Value(interpreter, (String) tokens.get(idx));
        }
        int idx = new Random().nextInt(itemCount);
        setSelectedIndex(idx);
        return new Value(interpreter, (ValueItem) args.getItems().get(idx));
    }

    /**
     * Returns a uniform random integer from 0 up to, but not including, the bound, which is 100
     * when there are no arguments. A non-numeric bound records code 9 and is still converted with
     * toInt.
     */
    private Value random(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            Random rand = new Random();
            return new Value(interpreter, rand.nextInt(100));
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "RAND", callerName, callerLine);
            setLastError(9);
        }
        int n = ((ValueItem) args.getItems().get(0)).toInt();
        // nextInt needs a positive bound, so n <= 0 logs error 19 and returns 0.
        if (n <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 19, "RAND", callerName, callerLine);
            setLastError(19);
            return new Value(interpreter, 0);
        }
        Random rand = new Random();
        return new Value(interpreter, rand.nextInt(n));
    }

    /**
     * SystemClock.elapsedRealtime counts milliseconds since boot, including deep sleep, so this
     * returns whole seconds since the device started rather than wall-clock time. Arguments are
     * ignored.
     */
    Value getTimeSeconds(Value args, ScopeStack vstore, String callerName, int callerLine) {
        return new Value(interpreter, (int) (SystemClock.elapsedRealtime() / 1000L));
    }

    /**
     * Returns a list of five integer zeros; arguments are not read.
     */
    Value createZeroRecord() {
        Value result = new Value(interpreter, 4096, 0);
        result.getItems().add(new ValueItem(interpreter, 0));
        result.getItems().add(new ValueItem(interpreter, 0));
        result.getItems().add(new ValueItem(interpreter, 0));
        result.getItems().add(new ValueItem(interpreter, 0));
        result.getItems().add(new ValueItem(interpreter, 0));
        return result;
    }

    /**
     * Both operands go through toInt, so they are 32-bit ints and reals lose their fraction first.
     * Fewer than two arguments logs code 8. For example, 12 & 10 = 8.
     */
    Value bitwiseAnd(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "BITWISE_AND", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        int left = ((ValueItem) args.getItems().get(0)).toInt();
        return new Value(interpreter, ((ValueItem) args.getItems().get(1)).toInt() & left);
    }

    /**
     * Same operand handling as bitwiseAnd, so 12 | 10 = 14.
     */
    Value bitwiseOr(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "BITWISE_OR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        int left = ((ValueItem) args.getItems().get(0)).toInt();
        return new Value(interpreter, ((ValueItem) args.getItems().get(1)).toInt() | left);
    }

    /**
     * Same operand handling as bitwiseAnd, so 12 ^ 10 = 6.
     */
    Value bitwiseXor(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "BITWISE_XOR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        int left = ((ValueItem) args.getItems().get(0)).toInt();
        return new Value(interpreter, ((ValueItem) args.getItems().get(1)).toInt() ^ left);
    }

    /**
     * Bitwise complement of the toInt value, so 0 gives -1 and 5 gives -6.
     */
    Value bitwiseNot(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "BITWISE_NOT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        return new Value(interpreter, ~((ValueItem) args.getItems().get(0)).toInt());
    }

    /**
     * Java masks an int shift distance to its low five bits, so a shift of 33 acts as 1, and (1,
     * 33) gives 2. Right shifts use >>, which keeps the sign, so (-8, -1) gives -4.
     */
    Value bitwiseShift(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "BITWISE_SHIFT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1, 0);
        }
        int shift = ((ValueItem) args.getItems().get(1)).toInt();
        // Positive shifts left, otherwise shifts right
        return shift > 0 ? new Value(interpreter, ((ValueItem) args.getItems().get(0)).toInt() << shift)
                : new Value(interpreter, ((ValueItem) args.getItems().get(0)).toInt() >> Math.abs(shift));
    }

    /**
     * Appends one entry to each of the three match lists, keeping them the same length so that one
     * index describes one match.
     */
    void addMatch(String text, int start, int length) {
        matchValues.getItems().add(new ValueItem(interpreter, text));
        matchStarts.getItems().add(new ValueItem(interpreter, start));
        matchLengths.getItems().add(new ValueItem(interpreter, length));
    }

    /**
     * Records group 0 and each numbered group in order, skipping groups that did not take part,
     * which report a start of -1. List positions therefore line up with group numbers only when
     * every group matched. For "(a)?(b)" on "b", the second entry is group 2.
     */
    void addMatchGroups(String input, MatchResult result) {
        int groupCount = result.groupCount();
        for (int i = 0; i <= groupCount; i++) {
            if (result.start(i) >= 0) {
                addMatch(input.substring(result.start(i), result.end(i)), result.start(i), result.end(i) - result.start(i));
            }
        }
    }

    /**
     * Empties the three lists. Each regex handler calls it first, so results never carry over
     * between calls.
     */
    void clearMatches() {
        matchValues.getItems().clear();
        matchStarts.getItems().clear();
        matchLengths.getItems().clear();
    }

    /**
     * Returns a real even for an integer input, so floor of 3 gives 3.0 and floor of -2.5 gives
     * -3.0. A non-numeric argument records code 9 but is still converted and used.
     */
    private Value floor(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "FLOOR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "FLOOR", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.floor(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Returns a real in the same way as floor, so ceil of -2.5 gives -2.0.
     */
    private Value ceil(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CEIL", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CEIL", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.ceil(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * An integer argument comes back as a real of the same value. A real goes through Math.round,
     * which rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2. An argument
     * that is neither integer nor real records code 9 before the same conversion.
     */
    private Value round(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ROUND", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        } else if (((ValueItem) args.getItems().get(0)).isIntegerOrUnset()) {
            return new Value(interpreter, (double) ((ValueItem) args.getItems().get(0)).toInt());
        } else {
            if (!((ValueItem) args.getItems().get(0)).isRealNumberOrUnset()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ROUND", callerName, callerLine);
                setLastError(9);
            }
            return new Value(interpreter, Math.round(((ValueItem) args.getItems().get(0)).toDouble()));
        }
    }

    /**
     * Takes the angle in radians, and a non-numeric argument is still converted and used after
     * code 9 is recorded. The other trigonometric and hyperbolic handlers below follow the same
     * shape.
     */
    private Value sine(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SIN", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SIN", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.sin(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    private Value cosine(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "COS", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "COS", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.cos(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    private Value tangent(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TAN", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "TAN", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.tan(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    private Value hyperbolicSine(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SINH", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SINH", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.sinh(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    private Value hyperbolicCosine(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "COSH", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "COSH", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.cosh(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    private Value hyperbolicTangent(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TANH", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "TANH", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.tanh(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Math.log returns NaN for negative input and negative infinity for 0.
     */
    private Value naturalLog(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "LOG", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "LOG", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.log(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Base-10 logarithm, so 1000 gives 3.0, with the same NaN and negative-infinity edges as
     * naturalLog.
     */
    private Value log10(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "LOG10", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "LOG10", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.log10(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Raises the first argument to the power of the second as reals, so 2 and 10 give 1024.0. Both
     * arguments are checked for being numeric.
     */
    private Value power(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "POW", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric() || !((ValueItem) args.getItems().get(1)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "POW", callerName, callerLine);
            setLastError(9);
        }
        return new Value(interpreter, Math.pow(((ValueItem) args.getItems().get(0)).toDouble(), ((ValueItem) args.getItems().get(1)).toDouble()));
    }

    /**
     * A negative input returns the integer -1 rather than a real, after any type error has been
     * recorded; otherwise the real square root is returned.
     */
    private Value squareRoot(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SQRT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0.0);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SQRT", callerName, callerLine);
            setLastError(9);
        }
        if (((ValueItem) args.getItems().get(0)).toDouble() < 0.0) {
            return new Value(interpreter, -1);
        }
        return new Value(interpreter, Math.sqrt(((ValueItem) args.getItems().get(0)).toDouble()));
    }

    /**
     * Finds the second argument's text in the first, starting at the third. Java treats a negative
     * start as 0, and a start past the end finds nothing. Returns -1 when not found, and
     * ("abcabc", "b", 2) gives 4.
     */
    private Value indexOfString(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "STRSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1);
        }
        if (!((ValueItem) args.getItems().get(2)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "STRSTR", callerName, callerLine);
            setLastError(9);
        }
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String find = ((ValueItem) args.getItems().get(1)).toText();
        int startPos = ((ValueItem) args.getItems().get(2)).toInt();
        return new Value(interpreter, input.indexOf(find, startPos));
    }

    /**
     * Replaces literally and case-sensitively. With no fourth argument, or one of 0 or less, every
     * occurrence is replaced at once by String.replace. An empty pattern returns the input
     * unchanged.
     */
    private Value replaceString(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "REPLACE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset() || !((ValueItem) args.getItems().get(2)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "REPLACE", callerName, callerLine);
            setLastError(9);
        }
        int count = 0;
        if (args.itemCount() >= 4) {
            if (!((ValueItem) args.getItems().get(3)).isIntegerOrUnset()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "REPLACE", callerName, callerLine);
                setLastError(9);
            }
            count = ((ValueItem) args.getItems().get(3)).toInt();
        }
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String pattern = ((ValueItem) args.getItems().get(1)).toText();
        String replacement = ((ValueItem) args.getItems().get(2)).toText();
        if (pattern.length() == 0) {
            return new Value(interpreter, input);
        }
        // With a positive count, each step uses replaceFirst with the pattern and replacement
        // quoted, so both are taken literally. Each step searches the
        // already changed text, so inserted text can be matched again: ("aaa", "a", "ba", 2) gives
        // "baaa" and then "bbaaa".
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                try {
                    input = input.replaceFirst(Pattern.quote(pattern), Matcher.quoteReplacement(replacement));
                } catch (Exception e) {
                    // A step that throws is skipped and the text stays as it was.
                    continue;
                }
            }
        } else {
            input = input.replace(pattern, replacement);
        }
        return new Value(interpreter, input);
    }

    /**
     * Removes count characters starting at start, using the same offset rules as substring. A
     * negative start counts from the end, and a start still before 0 shortens the count. For
     * "hello", -3 and 2, start becomes 2 and the result is "heo". A start past the end or a count
     * of 0 or less returns the text unchanged.
     */
    private Value eraseString(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ERASE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isNumeric() || !((ValueItem) args.getItems().get(2)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "ERASE", callerName, callerLine);
            setLastError(9);
        }
        StringBuffer buf = new StringBuffer(((ValueItem) args.getItems().get(0)).toText());
        int start = ((ValueItem) args.getItems().get(1)).toInt();
        int count = ((ValueItem) args.getItems().get(2)).toInt();
        if (start < 0) {
            start += buf.length();
            if (start < 0) {
                count += start;
                if (count <= 0) {
                    return new Value(interpreter, buf.toString());
                }
                start = 0;
            }
        }
        if (start >= buf.length() || count <= 0) {
            return new Value(interpreter, buf.toString());
        }
        if (start + count > buf.length()) {
            count = buf.length() - start;
        }
        return new Value(interpreter, buf.delete(start, start + count).toString());
    }

    /**
     * Inserts the third argument at the given position, so ("abc", 1, "X") gives "aXbc".
     * StringBuffer.insert throws when the position is negative or past the end, and this method
     * does not catch that.
     */
    private Value insertString(Value args, String callerName, int callerLine) {
        if (args.itemCount() < 3) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "INSERT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isNumeric() || !((ValueItem) args.getItems().get(2)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "INSERT", callerName, callerLine);
            setLastError(9);
        }
        StringBuffer buf = new StringBuffer(((ValueItem) args.getItems().get(0)).toText());
        int insertPos = ((ValueItem) args.getItems().get(1)).toInt();
        String insertStr = ((ValueItem) args.getItems().get(2)).text;
        buf.insert(insertPos, insertStr);
        return new Value(interpreter, buf.toString());
    }

    /**
     * Upper-cases using the default locale, like toLowerCase2.
     */
    private Value toUpperCase(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOUPPER", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "TOUPPER", callerName, callerLine);
            setLastError(9);
        }
        String text = ((ValueItem) args.getItems().get(0)).toText();
        return new Value(interpreter, text.toUpperCase());
    }

    /**
     * Trimming is delegated to interpreter.trimWhitespace. A non-text argument records code 9, but
     * its text form is still trimmed.
     */
    private Value trimSpaces(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CUTSPACE", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CUTSPACE", callerName, callerLine);
            setLastError(9);
        }
        String text = ((ValueItem) args.getItems().get(0)).toText();
        return new Value(interpreter, interpreter.trimWhitespace(text));
    }

    /**
     * Integer.toBinaryString writes negatives in 32-bit two's complement without a sign, so 5
     * gives "101" and -1 gives thirty-two 1s.
     */
    private Value toBinaryString(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOBINSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "TOBINSTR", callerName, callerLine);
            setLastError(9);
        }
        int n = ((ValueItem) args.getItems().get(0)).toInt();
        return new Value(interpreter, Integer.toBinaryString(n));
    }

    /**
     * Integer.toHexString gives lower-case digits and uses two's complement for negatives, so 255
     * gives "ff" and -1 gives "ffffffff".
     */
    private Value toHexString(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "TOHEXSTR", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter);
        }
        if (!((ValueItem) args.getItems().get(0)).isIntegerOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "TOHEXSTR", callerName, callerLine);
            setLastError(9);
        }
        int n = ((ValueItem) args.getItems().get(0)).toInt();
        return new Value(interpreter, Integer.toHexString(n));
    }

    /**
     * Text that isBinaryString rejects logs code 12 and returns 0. A leading "0b" is removed
     * before Integer.parseInt in base 2, so "0b101" gives 5. A value too large for an int makes
     * parseInt throw, and the result is then 0.
     */
    private Value binaryStringToInt(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "BINSTRTOI", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "BINSTRTOI", callerName, callerLine);
            setLastError(9);
        }
        if (!interpreter.isBinaryString(((ValueItem) args.getItems().get(0)).toText())) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "BINSTRTOI", callerName, callerLine);
            setLastError(12);
            return new Value(interpreter, 0);
        }
        String text = ((ValueItem) args.getItems().get(0)).toText();
        if (text.startsWith("0b")) {
            text = text.substring(2);
        }
        try {
            return new Value(interpreter, Integer.parseInt(text, 2));
        } catch (Exception e) {
            return new Value(interpreter, 0);
        }
    }

    /**
     * Works the same way in base 16 with a "0x" prefix, so "0x1f" gives 31.
     */
    private Value hexStringToInt(Value args, String callerName, int callerLine) {
        if (args.itemCount() <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "HEXSTRTOI", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "HEXSTRTOI", callerName, callerLine);
            setLastError(9);
        }
        String text = ((ValueItem) args.getItems().get(0)).toText();
        if (!interpreter.isHexString(text)) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 12, "HEXSTRTOI", callerName, callerLine);
            setLastError(12);
            return new Value(interpreter, 0);
        }
        if (text.startsWith("0x")) {
            text = text.substring(2);
        }
        try {
            return new Value(interpreter, Integer.parseInt(text, 16));
        } catch (Exception e) {
            return new Value(interpreter, 0);
        }
    }

    /**
     * Writes each argument's toInt value as decimal digits after a backslash-u prefix and passes
     * the result to interpreter.decodeUnicodeEscapes, once per argument, then joins the results.
     * Only the first argument is checked for being numeric.
     */
    private Value fromUnicodeCodes(Value args, String callerName, int callerLine) {
        if (args.itemCount() > 0) {
            if (!((ValueItem) args.getItems().get(0)).isNumeric()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "CHR", callerName, callerLine);
                setLastError(9);
            }
            StringBuffer buf = new StringBuffer();
            for (Object item : args.getItems()) {
                buf.append(interpreter.decodeUnicodeEscapes("\\u" + ((ValueItem) item).toInt()));
            }
            return new Value(interpreter, buf.toString());
        }
        ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "CHR", callerName, callerLine);
        setLastError(8);
        return new Value(interpreter);
    }

    /**
     * Splits on a literal delimiter. The optional limit caps the number of pieces, and once it is
     * reached the rest of the text becomes the last piece. For "a,b,c" and ",", the result is "a",
     * "b" and "c"; with limit 2 it is "a" and "b,c". A limit of 0 or a negative one never equals
     * the piece count, so no cap applies. A limit of 1 or an empty delimiter returns the input as
     * the only element.
     */
    private Value splitString(Value args, String callerName, int callerLine) {
        int start = 0;
        int argCount = args.itemCount();
        if (argCount < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "SPLIT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 4096, 0);
        }
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || !((ValueItem) args.getItems().get(1)).isTextOrUnset()) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SPLIT", callerName, callerLine);
            setLastError(9);
        }
        int limit;
        if (argCount > 2) {
            if (!((ValueItem) args.getItems().get(2)).isNumeric()) {
                ScriptOutput.writeTaggedFull(interpreter.logger, 3, 9, "SPLIT", callerName, callerLine);
                setLastError(9);
                return new Value(interpreter, 4096, 0);
            }
            limit = ((ValueItem) args.getItems().get(2)).toInt();
        } else {
            limit = 0;
        }
        Value result = new Value(interpreter, 4096, 0);
        String input = ((ValueItem) args.getItems().get(0)).toText();
        String delim = ((ValueItem) args.getItems().get(1)).toText();
        if (limit != 1 && delim.length() != 0) {
            int delimLength = delim.length();
            int inputLength = input.length();
            int pieces = 1;
            while (true) {
                int found = input.indexOf(delim, start);
                if (found == -1 || pieces == limit) {
                    break;
                }
                result.getItems().add(new ValueItem(interpreter, input.substring(start, found)));
                start = found + delimLength;
                pieces++;
            }
            // The remainder after the last delimiter is always added, so empty input gives one
            // empty element and a trailing delimiter gives a final empty piece.
            result.getItems().add(new ValueItem(interpreter, input.substring(start, inputLength)));
            return result;
        }
        result.getItems().add(new ValueItem(interpreter, ((ValueItem) args.getItems().get(0)).toText()));
        return result;
    }

    /**
     * Treats the first argument as the pattern and the rest as the array. Returns the zero-based
     * position, among the rest, of the first element where find() succeeds, or -1. For "^x" with
     * "abc" and "xbz", the result is 1. An invalid pattern returns -1 without logging.
     */
    private Value regexArraySearch(Value args, String callerName, int callerLine) {
        int itemCount = args.itemCount();
        if (itemCount < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_ASEARCH", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1);
        }
        ValueItem pattern = (ValueItem) args.getItems().get(0);
        try {
            Pattern pat = Pattern.compile(pattern.toText());
            for (int i = 1; i < itemCount; i++) {
                Matcher m = pat.matcher(((ValueItem) args.getItems().get(i)).toText());
                if (m.find()) {
                    return new Value(interpreter, i - 1);
                }
            }
        } catch (Exception e) {
            return new Value(interpreter, -1);
        }
        return new Value(interpreter, -1);
    }

    /**
     * Performs the same search but collects every matching position into a list. An invalid
     * pattern gives an empty list.
     */
    private Value regexArraySearchAll(Value args, String callerName, int callerLine) {
        int itemCount = args.itemCount();
        if (itemCount < 2) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "RE_ASEARCHEX", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, -1);
        }
        ValueItem pattern = (ValueItem) args.getItems().get(0);
        Value results = new Value(interpreter, 4096, 0);
        try {
            Pattern pat = Pattern.compile(pattern.toText());
            for (int i = 1; i < itemCount; i++) {
                Matcher m = pat.matcher(((ValueItem) args.getItems().get(i)).toText());
                if (m.find()) {
                    results.getItems().add(new ValueItem(interpreter, i - 1));
                }
            }
        } catch (Exception e) {
            return new Value(interpreter, 4096, 0);
        }
        return results;
    }

    /**
     * Treats the first argument as the key and the rest as the array. An element counts as found
     * when key.bitAnd(element) converts to the integer 1, and its zero-based position among the
     * remaining arguments is returned. With only the key, -1 is returned without logging; with no
     * arguments at all, code 8 is logged.
     */
    private Value arraySearchEx(Value args, String callerName, int callerLine) {
        int itemCount = args.itemCount();
        if (itemCount >= 2) {
            ValueItem key = (ValueItem) args.getItems().get(0);
            for (int i = 1; i < itemCount; i++) {
                if (key.bitAnd((ValueItem) args.getItems().get(i)).toInt() == 1) {
                    return new Value(interpreter, i - 1);
                }
            }
            return new Value(interpreter, -1);
        }
        if (itemCount < 1) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ASEARCHEX", callerName, callerLine);
            setLastError(8);
        }
        return new Value(interpreter, -1);
    }

    /**
     * Collects every position that satisfies the same test instead of stopping at the first.
     */
    private Value arraySearchExAll(Value args, String callerName, int callerLine) {
        int itemCount = args.itemCount();
        if (itemCount >= 2) {
            ValueItem key = (ValueItem) args.getItems().get(0);
            Value results = new Value(interpreter, 4096, 0);
            for (int i = 1; i < itemCount; i++) {
                if (key.bitAnd((ValueItem) args.getItems().get(i)).toInt() == 1) {
                    results.getItems().add(new ValueItem(interpreter, i - 1));
                }
            }
            return results;
        }
        if (itemCount < 1) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ASEARCHEX", callerName, callerLine);
            setLastError(8);
        }
        return new Value(interpreter, 4096, 0);
    }

    private Value arraySort(Value args, String callerName, int callerLine) {
        int argCount = args.itemCount();
        if (argCount <= 0) {
            ScriptOutput.writeTaggedFull(interpreter.logger, 3, 8, "ASORT", callerName, callerLine);
            setLastError(8);
            return new Value(interpreter, 4096, 0);
        }
        if (argCount <= 1) {
            return new Value(interpreter, 4096, 0);
        }
        String options = ((ValueItem) args.getItems().get(0)).toText();
        if (!((ValueItem) args.getItems().get(0)).isTextOrUnset() || options.length() == 0) {
            options = "string,ascent";
        }
        if (argCount <= 2) {
            Value aux = new Value(interpreter, 4096, 0);
            if (options.indexOf("index") != -1) {
                aux.getItems().add(new ValueItem(interpreter, 0));
            } else {
                aux.getItems().add((ValueItem) args.getItems().get(1));
            }
            return aux;
        }
        if (options.indexOf("des") != -1) {
            // descending order is not applied; items keep their order
        }
        Value result = new Value(interpreter, 4096, 0);
        Iterator it = args.getItems().iterator();
        it.next();
        while (it.hasNext()) {
            result.getItems().add((ValueItem) it.next());
        }
        return result;
    }

}
