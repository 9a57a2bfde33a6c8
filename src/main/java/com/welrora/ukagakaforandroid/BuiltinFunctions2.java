/*
 * Runs the script language's numbered built-in functions. invoke maps a function code from 0 to
 * 134 onto one handler. Each handler reads its arguments from a Value2 of items, from a ValueList2
 * of whole carried values, or from the ShellState list that describes the argument expressions,
 * and returns a new Value2. Most handlers report a bad call through engine.logger with a numeric
 * code and store the same code in lastError, rather than throwing; code 7 reads that code and code
 * 62 overwrites it. The regular expression functions record their matches in three parallel arrays
 * that codes 65 to 67 hand back. Variables, user functions, settings and the parser are all
 * reached through the shared engine field.
 */
package com.welrora.ukagakaforandroid;

import android.os.SystemClock;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one AyaEngine. Its fields carry state from one built-in call to the next:
 * the last error code, the last random pick and the match log. Calls that rely on that state, such
 * as reading code 7 or 65, see whatever the most recent relevant call left behind.
 */
class BuiltinFunctions2 {

	/**
	 * Every Value2 and Item built here is bound to this engine. The registry of global variables,
	 * functionMap, loader, parser and logger used by the handlers are all read from it.
	 */
	final AyaEngine engine;
	/**
	 * Holds the code set by the most recent failure. No handler resets it on success, so code 7
	 * returns the last error raised by any call, not necessarily by the latest one.
	 */
	private int lastError;
	// Index chosen by the last RANDOMELEMENT-style call
	private int selectedIndex;
	private int state;
	// Match information recorded by the regular expression functions
	private Value2 logMessages;
	/**
	 * logCodes holds the start offset and logArgs the length of each entry whose text is in
	 * logMessages. addLogEntry appends to all three together, so position i in each array
	 * describes the same match.
	 */
	private Value2 logCodes;
	private Value2 logArgs;

	/**
	 * Starts with no error recorded, with selectedIndex at -1 so that code 77 reports no pick
	 * before any random choice, and with the three log arrays empty.
	 */
	public BuiltinFunctions2(AyaEngine e) {
		this.engine = e;
		lastError = 0;
		selectedIndex = -1;
		state = 0;
		logMessages = new Value2(e, 4096, 0);
		logCodes = new Value2(e, 4096, 0);
		logArgs = new Value2(e, 4096, 0);
	}

	// ====================================================================
	// builtinCount()
	//   Return the number of supported built-in functions
	// --------------------------------------------------------------------

	final int builtinCount() {
		// One length is stored per built-in name, so the array's length is the number of names.
		return engine.builtinNames.lengths.length;
	}

	// ====================================================================
	// findFunctionIndex(String name)
	//   Given a function name, return its index (or -1)
	// --------------------------------------------------------------------

	int findFunctionIndex(String name) {
		// An empty name is rejected before the map is consulted, so it always yields -1.
		if (name.length() == 0) {
			return -1;
		}
		// The map stores each name's position in the built-in table as an Integer; that position
		// is the function code invoke switches on.
		if (engine.builtinNames.indexByName.containsKey(name)) {
			return ((Integer) engine.builtinNames.indexByName.get(name)).intValue();
		}
		return -1;
	}

	// ====================================================================
	// findFunctionIndexByPrefix(String name, int acceptedLength)
	//   Return the length of the longest built-in name that starts the
	//   given string and is longer than acceptedLength (or 0)
	// --------------------------------------------------------------------

	int findFunctionIndexByPrefix(String name, int acceptedLength) {
		// Scans the first 135 names and returns a length, not an index. Each name that starts the
		// text and is longer than the best so far replaces it, because acceptedLength is raised to
		// that length. If "AB" and "ABC" were both names, the text "ABCD(" with acceptedLength 0
		// would give 3. A result of 0 means no name was longer than the length passed in.
		int code = 0;
		for (int i = 0; i < 135; i++) {
			if ((engine.builtinNames.lengths[i] > acceptedLength)
					&& name.indexOf(AyaEngine.systemFunctionNames[i]) == 0) {
				code = engine.builtinNames.lengths[i];
				acceptedLength = code;
			}
		}
		return code;
	}

	/**
	 * Encodes the text in the given charset and counts the bytes; stringBytes supplies the
	 * charset.
	 */
	private int byteLength(String text, Charset charset) {
		return text.getBytes(charset).length;
	}

	/**
	 * Returns the name stored at index 61, the same number getTypeCode gives.
	 */
	String getName() {
		return AyaEngine.systemFunctionNames[61];
	}

	/**
	 * Fixed code 61; invoke answers that code by reporting error 49 rather than running a handler.
	 */
	final int getTypeCode() {
		return 61;
	}

	// ********************************************************************
	// ******************************* LOGGING ****************************
	// ********************************************************************

	void setLastError(int errCode) {
		// Together with setLastErrorFunction, this is one of only two writers of lastError.
		lastError = errCode;
	}

	/**
	 * A value of -1 marks that the last random pick chose nothing.
	 */
	void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	/**
	 * Each call appends one item to each of the three arrays. That keeps them the same length,
	 * which code that reads them side by side relies on.
	 */
	void addLogEntry(String logMsg, int logCode, int logArg) {
		logMessages.getItems().add(new Item(engine, logMsg));
		logCodes.getItems().add(new Item(engine, logCode));
		logArgs.getItems().add(new Item(engine, logArg));
	}

	/**
	 * Logs group 0 and then every capturing group in order. Groups that took no part in the match
	 * (start -1) are skipped, so log positions then no longer equal group numbers.
	 */
	void addLogGroups(String input, MatchResult match) {
		for (int i = 0; i <= match.groupCount(); i++) {
			// For the pattern "(a)(b)?" over "ac", only "a" matches. Group 0 is logged as ("a", 0,
			// 1) and group 1 as ("a", 0, 1). Group 2 has start -1 and is skipped, leaving two
			// entries.
			if (match.start(i) >= 0) {
				// The entry holds the group's text, its start offset in the input, and its length,
				// computed as end minus start.
				addLogEntry(input.substring(match.start(i), match.end(i)), match.start(i),
						match.end(i) - match.start(i));
			}
		}
	}

	/**
	 * This is called at the start of reSplit, reReplace, reSearch, reMatch and reGrep, so the log
	 * only ever describes the latest of those calls.
	 */
	void clearLog() {
		// All three arrays are emptied together so they stay in step; the array objects themselves
		// are kept and reused.
		logMessages.getItems().clear();
		logCodes.getItems().clear();
		logArgs.getItems().clear();
	}

	// ********************************************************************
	// ********************* EXECUTING THE FUNCTIONS **********************
	// ********************************************************************

	// ====================================================================
	// invoke
	//   Execute the function by the specified code and return the result
	// --------------------------------------------------------------------

	final Value2 invoke(int functionCode, Value2 allout,
			List result, ValueList2 carry, ScopeStack2 scopes,
			int linenumber, UserFunction frame) {
		// The file name of the calling frame is passed to every handler, under the parameter name
		// funcName or filename. Handlers use it only for error reports, except that evalString
		// also hands it to the parser.
		final String fn = frame.fileName;
		Value2 toReturn;

		// allout holds the arguments as items, and carry holds the same arguments as whole values.
		// result is the list of ShellState entries for the argument expressions; handlers that
		// read or change a variable's value or delimiter look at its first entry. Every branch
		// assigns toReturn, so a Value2 is always returned.
		switch (functionCode) {
		case 0:
			toReturn = toInt(allout, fn, linenumber);
			break;
		case 1:
			toReturn = toReal(allout, fn, linenumber);
			break;
		case 2:
			toReturn = joinValues(carry, fn, linenumber);
			break;
		case 3:
			toReturn = getType(carry, fn, linenumber);
			break;
		case 4:
			toReturn = isFunction(allout, fn, linenumber);
			break;
		case 5:
			toReturn = isVariable(allout, scopes, fn, linenumber);
			break;
		case 6:
			toReturn = printArgs(allout);
			break;
		case 7:
			// Code 7 reports the stored error code without changing it.
			toReturn = new Value2(engine, lastError);
			break;
		case 8:
			toReturn = loadLib(allout, fn, linenumber);
			break;
		case 9:
			toReturn = unloadLib(allout, fn, linenumber);
			break;
		case 10:
			toReturn = requestLib(allout, fn, linenumber);
			break;
		case 11:
			toReturn = charsetLib(allout, fn, linenumber);
			break;
		case 12:
			toReturn = rand(allout, fn, linenumber);
			break;
		case 13:
			toReturn = floor(allout, fn, linenumber);
			break;
		case 14:
			toReturn = ceil(allout, fn, linenumber);
			break;
		case 15:
			toReturn = round(allout, fn, linenumber);
			break;
		case 16:
			toReturn = sin(allout, fn, linenumber);
			break;
		case 17:
			toReturn = cos(allout, fn, linenumber);
			break;
		case 18:
			toReturn = tan(allout, fn, linenumber);
			break;
		case 19:
			toReturn = log(allout, fn, linenumber);
			break;
		case 20:
			toReturn = log10(allout, fn, linenumber);
			break;
		case 21:
			toReturn = pow(allout, fn, linenumber);
			break;
		case 22:
			toReturn = squareRoot(allout, fn, linenumber);
			break;
		case 23:
			toReturn = indexOfSubstring(allout, fn, linenumber);
			break;
		case 24:
			toReturn = stringLength(allout, fn, linenumber);
			break;
		case 25:
			toReturn = replaceString(allout, fn, linenumber);
			break;
		case 26:
			toReturn = substring(allout, fn, linenumber);
			break;
		case 27:
			toReturn = eraseSubstring(allout, fn, linenumber);
			break;
		case 28:
			toReturn = insertSubstring(allout, fn, linenumber);
			break;
		case 29:
			toReturn = toUpper(allout, fn, linenumber);
			break;
		case 30:
			toReturn = toLower(allout, fn, linenumber);
			break;
		case 31:
			toReturn = trimSpaces(allout, fn, linenumber);
			break;
		case 32:
			toReturn = toBinaryString(allout, fn, linenumber);
			break;
		case 33:
			toReturn = toHexString(allout, fn, linenumber);
			break;
		case 34:
			toReturn = binaryStringToInt(allout, fn, linenumber);
			break;
		case 35:
			toReturn = hexStringToInt(allout, fn, linenumber);
			break;
		case 36:
			toReturn = charsFromCodes(allout, fn, linenumber);
			break;
		case 37:
			toReturn = fopen(allout, fn, linenumber);
			break;
		case 38:
			toReturn = fclose(allout, fn, linenumber);
			break;
		case 39:
			toReturn = fread(allout, fn, linenumber);
			break;
		case 40:
			toReturn = fwrite(allout, fn, linenumber);
			break;
		case 41:
			toReturn = fwrite2(allout, fn, linenumber);
			break;
		case 42:
			toReturn = fcopy(allout, fn, linenumber);
			break;
		case 43:
			toReturn = fmove(allout, fn, linenumber);
			break;
		case 44:
			toReturn = mkdir(allout, fn, linenumber);
			break;
		case 45:
			toReturn = rmdir(allout, fn, linenumber);
			break;
		case 46:
			toReturn = fdel(allout, fn, linenumber);
			break;
		case 47:
			toReturn = frename(allout, fn, linenumber);
			break;
		case 48:
			toReturn = fsize(allout, fn, linenumber);
			break;
		case 49:
			toReturn = fenum(allout, fn, linenumber);
			break;
		case 50:
			toReturn = fcharset(allout, fn, linenumber);
			break;
		case 51:
			toReturn = sizeOf(carry, result, scopes, fn, linenumber);
			break;
		case 52:
			toReturn = setDelimiter(result, scopes, fn, linenumber);
			break;
		case 53:
			toReturn = evalString(allout, fn, linenumber, scopes, frame);
			break;
		case 54:
			toReturn = eraseVariables(allout, scopes, fn, linenumber);
			break;
		case 55:
			toReturn = getDateParts(allout, fn, linenumber);
			break;
		case 56:
			toReturn = elapsedSeconds(allout, scopes, fn, linenumber);
			break;
		case 57:
			toReturn = newZeroList();
			break;
		case 58:
			toReturn = reSearch(allout, fn, linenumber);
			break;
		case 59:
			toReturn = reMatch(allout, fn, linenumber);
			break;
		case 60:
			toReturn = reGrep(allout, fn, linenumber);
			break;
		case 61:
			// Code 61 reports error 49 and returns the same (-1, 0) value as an unknown code.
			engine.logger.reportWithValue(2, 49, fn, linenumber);
			toReturn = new Value2(engine, -1, 0);
			break;
		case 62:
			toReturn = setLastErrorFunction(allout, fn, linenumber);
			break;
		case 63:
			toReturn = reReplace(allout, fn, linenumber);
			break;
		case 64:
			toReturn = reSplit(allout, fn, linenumber);
			break;
		case 65:
			// Codes 65 to 67 return the log field objects themselves, which the next split,
			// replace or search call clears and refills.
			toReturn = logMessages;
			break;
		case 66:
			toReturn = logCodes;
			break;
		case 67:
			toReturn = logArgs;
			break;
		case 68:
			toReturn = charCode(allout, fn, linenumber);
			break;
		case 69:
			toReturn = isIntString(allout, fn, linenumber);
			break;
		case 70:
			toReturn = isRealString(allout, fn, linenumber);
			break;
		case 71:
			// Code 71 returns a new empty array value.
			toReturn = new Value2(engine, 4096, 0);
			break;
		case 72:
			toReturn = splitPath(allout, fn, linenumber);
			break;
		case 73:
			toReturn = cvInt(allout, result, scopes, fn, linenumber);
			break;
		case 74:
			toReturn = cvStr(carry, result, scopes, fn, linenumber);
			break;
		case 75:
			toReturn = cvReal(allout, result, scopes, fn, linenumber);
			break;
		case 76:
			toReturn = letToName(carry, fn, linenumber, scopes, frame);
			break;
		case 77:
			// Code 77 returns the position chosen by the last randomElement call, or -1.
			toReturn = new Value2(engine, selectedIndex);
			break;
		case 78:
			toReturn = strFormat(allout, fn, linenumber);
			break;
		case 79:
			toReturn = randomElement(allout, result, scopes);
			break;
		case 80:
			toReturn = saveVariables(allout, fn, linenumber);
			break;
		case 81:
			toReturn = stringBytes(allout, fn, linenumber);
			break;
		case 82:
			toReturn = arraySearch(allout, fn, linenumber);
			break;
		case 83:
			toReturn = arraySearchAll(allout, fn, linenumber);
			break;
		case 84:
			toReturn = getDelimiter(result, scopes, fn, linenumber);
			break;
		case 85:
			toReturn = getSetting(allout, fn, linenumber);
			break;
		case 86:
			toReturn = asin(allout, fn, linenumber);
			break;
		case 87:
			toReturn = acos(allout, fn, linenumber);
			break;
		case 88:
			toReturn = atan(allout, fn, linenumber);
			break;
		case 89:
			toReturn = split(allout, fn, linenumber);
			break;
		case 90:
			toReturn = fattrib(allout, fn, linenumber);
			break;
		case 91:
			toReturn = listFunctions(allout);
			break;
		case 92:
			toReturn = listVariables(allout, scopes);
			break;
		case 93:
			toReturn = reReplaceEx(allout, fn, linenumber);
			break;
		case 94:
			toReturn = charsetLibEx(allout, fn, linenumber);
			break;
		case 95:
			toReturn = charsetTextToId(allout, fn, linenumber);
			break;
		case 96:
			toReturn = charsetIdToText(allout, fn, linenumber);
			break;
		case 97:
			toReturn = bitwiseAnd(allout, fn, linenumber);
			break;
		case 98:
			toReturn = bitwiseOr(allout, fn, linenumber);
			break;
		case 99:
			toReturn = bitwiseXor(allout, fn, linenumber);
			break;
		case 100:
			toReturn = bitwiseNot(allout, fn, linenumber);
			break;
		case 101:
			toReturn = bitwiseShift(allout, fn, linenumber);
			break;
		case 102:
			toReturn = zenToHan(allout, fn, linenumber);
			break;
		case 103:
			toReturn = hanToZen(allout, fn, linenumber);
			break;
		case 104:
			toReturn = cvAuto(allout, result, scopes, fn, linenumber);
			break;
		case 105:
			toReturn = toAuto(allout, fn, linenumber);
			break;
		case 106:
			toReturn = freadBin(allout, fn, linenumber);
			break;
		case 107:
			toReturn = fwriteBin(allout, fn, linenumber);
			break;
		case 108:
			toReturn = restoreVariables(allout, fn, linenumber);
			break;
		case 109:
			toReturn = getCallStack(allout);
			break;
		case 110:
			toReturn = encodeString(allout, fn, linenumber);
			break;
		case 111:
			toReturn = decodeString(allout, fn, linenumber);
			break;
		case 112:
			toReturn = sinh(allout, fn, linenumber);
			break;
		case 113:
			toReturn = cosh(allout, fn, linenumber);
			break;
		case 114:
			toReturn = tanh(allout, fn, linenumber);
			break;
		case 115:
			toReturn = unixTime(allout, fn, linenumber);
			break;
		case 116:
			toReturn = readFmo(allout, fn, linenumber);
			break;
		case 117:
			toReturn = fdigest(allout, fn, linenumber);
			break;
		case 118:
			toReturn = execute(allout, fn, linenumber);
			break;
		case 119:
			toReturn = setSetting(allout, fn, linenumber);
			break;
		case 120:
			toReturn = dumpVar(allout, fn, linenumber);
			break;
		case 121:
			toReturn = fseek(allout, fn, linenumber);
			break;
		case 122:
			toReturn = ftell(allout, fn, linenumber);
			break;
		case 123:
			toReturn = licenseText();
			break;
		case 124:
			// Code 124 runs the same handler as code 110.
			toReturn = encodeString(allout, fn, linenumber);
			break;
		case 125:
			// Code 125 runs the same handler as code 111.
			toReturn = decodeString(allout, fn, linenumber);
			break;
		case 126:
			toReturn = executeWait(allout, fn, linenumber);
			break;
		case 127:
			toReturn = reOption(allout, fn, linenumber);
			break;
		case 128:
			toReturn = freadEncode(allout, fn, linenumber);
			break;
		case 129:
			toReturn = getTypeEx(allout, scopes, fn, linenumber);
			break;
		case 130:
			toReturn = regexSearchAll(allout, fn, linenumber);
			break;
		case 131:
			toReturn = regexSearch(allout, fn, linenumber);
			break;
		case 132:
			toReturn = arraySort(allout, fn, linenumber);
			break;
		case 133:
			toReturn = translate(allout, fn, linenumber);
			break;
		case 134:
			// Code 134 runs the same handler as code 46.
			toReturn = fdel(allout, fn, linenumber);
			break;
		default:
			// Any code without a case reports error 49 and returns the (-1, 0) value.
			engine.logger.reportWithValue(2, 49, fn, linenumber);
			toReturn = new Value2(engine, -1, 0);
			break;
		}

		return toReturn;
	}

	// ********************************************************************
	// ************************* BUILTIN FUNCTIONS ************************
	// ********************************************************************

	private Value2 toInt(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// With no argument the call reports error 8 and returns integer 0. Error 8 is the code
		// each handler here uses for missing arguments. Otherwise the first item's own getInt
		// conversion decides the result.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOINT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			result = new Value2(engine, ((Item) parameters
					.getItems().get(0)).getInt());
		}
		return result;
	}

	private Value2 toReal(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// Mirrors toInt but yields a real; a missing argument gives 0.0 and error 8.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOREAL", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			result = new Value2(engine, ((Item) parameters
					.getItems().get(0)).getDouble());
		}
		return result;
	}

	// ====================================================================
	// joinValues
	//   Concatenate all carried parameters into a single string
	// --------------------------------------------------------------------

	private Value2 joinValues(ValueList2 carry, String funcName, int linenumber) {
		// Each carried value's string form is appended in order, so ("a", 1, 2.5) gives the
		// concatenation of "a", "1" and the real's text. cvStr also uses this method to build the
		// string it stores.
		if (!carry.isEmpty()) {
			StringBuffer result = new StringBuffer();
			for (Object v : carry) {
				result.append(((Value2) v).getString());
			}
			return new Value2(engine, result.toString());
		} else {
			// The report names TOSTR whichever built-in reached this method.
			engine.logger.reportWithTextValue(3, 8,
					"TOSTR", funcName, linenumber);
			setLastError(8);
			return new Value2(engine);
		}
	}

	// ====================================================================
	// getType
	//   Return an integer encoding the type of the first parameter
	// --------------------------------------------------------------------

	private Value2 getType(ValueList2 carry,
			String funcName, int linenumber) {
		Value2 result;
		if (carry.isEmpty()) {
			engine.logger.reportWithTextValue(3, 8,
					"GETTYPE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			// Maps the engine's type codes to script results: -1 gives 0, 128 gives 1, 131 gives
			// 2, 132 gives 3, and 4096 gives 4. Any other code is reported as error 88 and gives
			// 0.
			switch (((Value2) carry.get(0)).getType()) {
			case -1:
				result = new Value2(engine, 0);
				break;
			case 128:
				result = new Value2(engine, 1);
				break;
			case 131:
				result = new Value2(engine, 2);
				break;
			case 132:
				result = new Value2(engine, 3);
				break;
			case 4096:
				// An array of exactly one element is reported by that element's type rather than
				// as an array. A one-item array holding an item of type 131 gives 2, and one of
				// any unlisted type gives 0. Arrays of any other size, including empty ones, give
				// 4.
				if (((Value2) carry.get(0)).size2() == 1) {
					int elementType = ((Item) ((Value2) carry.get(0)).getItems().get(0)).getType();
					result = elementType == 128 ? new Value2(engine, 1)
							: elementType == 131 ? new Value2(engine, 2)
							: elementType == 132 ? new Value2(engine, 3) : new Value2(engine, 0);
					break;
				}
				result = new Value2(engine, 4);
				break;
			default:
				engine.logger.reportWithTextValue(2, 88, "getType",
						funcName, linenumber);
				result = new Value2(engine, 0);
				break;
			}
		}
		return result;
	}

	// ====================================================================
	// printArgs
	//   PRINT the parameters to the log
	// --------------------------------------------------------------------

	private Value2 printArgs(Value2 parameters) {
		// An empty argument list writes nothing except the trailing line break, which is always
		// appended.
		if (parameters.size2() > 0) {
			engine.logger.appendLine(parameters.toEscapedString());
		}
		engine.logger.appendLine("\n");
		// Returns the (-1, 0) value, which most procedures here return when they have no result of
		// their own.
		return new Value2(engine, -1, 0);
	}

	// ====================================================================
	// isFunction
	//   Return 0 if the sole parameter isn't a function name; 1 if it's the
	//   name of a user-defined function, and 2 if it's a built-in one.
	// --------------------------------------------------------------------

	private Value2 isFunction(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// A missing argument gives error 8, and a non-text argument gives error 9; both return 0.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ISFUNC", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"ISFUNC", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, 0);
		} else {
			// functionMap is checked before the built-in table, so a user function that shares a
			// built-in's name gives 1, not 2.
			if (engine.functionMap
					.containsKey(((Item) parameters.getItems().get(0)).getString())) {
				result = new Value2(engine, 1);
			} else if (findFunctionIndex(((Item) parameters.getItems().get(0)).text) >= 0) {
				result = new Value2(engine, 2);
			} else {
				result = new Value2(engine, 0);
			}
		}
		return result;
	}

	// ====================================================================
	// isVariable
	//   Return 1 for a global variable, 2 for a local one, 0 otherwise
	// --------------------------------------------------------------------

	private Value2 isVariable(Value2 parameters,
			ScopeStack2 stack, String funcName, int linenumber) {
		Value2 result;
		// Errors 8 and 9 follow the same pattern as in isFunction, returning 0.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ISVAR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9, "ISVAR",
					funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, 0);
		} else {
			int[] contextIndex = new int[2];
			String varname = ((Item) parameters.getItems().get(0)).text;
			// Globals in the registry are found first and give 1, even when a local of the same
			// name also exists.
			if (engine.registry.hasEntry(varname)) {
				result = new Value2(engine, 1);
			} else {
				// findEntryIndex reports through the array; a non-negative first slot after the
				// call means the name was found on the scope stack.
				contextIndex[1] = -1;
				stack.findEntryIndex(varname, contextIndex);
				if (contextIndex[0] >= 0) {
					result = new Value2(engine, 2);
				} else {
					result = new Value2(engine, 0);
				}
			}
		}
		return result;
	}

	// ====================================================================
	// charsFromCodes
	//   Build a string from the character codes given as parameters
	// --------------------------------------------------------------------

	private Value2 charsFromCodes(Value2 parameters,
			String funcName, int linenumber) {
		// With no argument the call reports error 8 and returns an empty value.
		if (parameters.size2() > 0) {
			// Only the first argument is checked for a numeric type; every argument is still
			// converted.
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9,
						"CHR", funcName, linenumber);
				setLastError(9);
			}

			StringBuffer result = new StringBuffer();
			// Each code's integer is appended as decimal digits after a backslash-u prefix, and
			// engine.decodeUnicodeEscapes turns that text into the character that is appended.
			for (Object element : parameters.getItems()) {
				result.append(engine.decodeUnicodeEscapes(
						"\\u" + ((Item) element).getInt()));
			}

			return new Value2(engine, result.toString());
		} else {
			engine.logger.reportWithTextValue(3, 8,
					"CHR", funcName, linenumber);
			setLastError(8);
			return new Value2(engine);
		}
	}

	// ====================================================================
	// Stubs: built-ins without an implementation on this platform
	// --------------------------------------------------------------------

	private Value2 loadLib(Value2 parameters, String funcName, int linenumber) {
		// Each of these returns a fixed value and ignores its arguments; none sets lastError.
		return new Value2(engine, 0);
	}

	private Value2 unloadLib(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 requestLib(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	private Value2 charsetLib(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	private Value2 fopen(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	private Value2 fclose(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 fread(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	private Value2 fwrite(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 fwrite2(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 fcopy(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	Value2 fmove(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	Value2 mkdir(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	Value2 rmdir(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	Value2 fdel(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	Value2 frename(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	/**
	 * fsize, fattrib, fdigest and executeWait return integer -1 rather than the (-1, 0) value.
	 */
	Value2 fsize(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1);
	}

	Value2 fenum(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	private Value2 fcharset(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	Value2 splitPath(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	private Value2 fattrib(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1);
	}

	private Value2 charsetLibEx(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, 0);
	}

	private Value2 freadBin(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	private Value2 fwriteBin(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 fdigest(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1);
	}

	private Value2 dumpVar(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 fseek(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 ftell(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1, 0);
	}

	private Value2 executeWait(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine, -1);
	}

	private Value2 reOption(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	private Value2 freadEncode(Value2 parameters, String funcName, int linenumber) {
		return new Value2(engine);
	}

	Value2 readFmo(Value2 parameters, String funcName, int linenumber) {
		// Unlike the other stubs, this one reports error 13 to the log before returning (-1, 0).
		engine.logger.reportWithTextValue(3, 13,
				"READFMO not implemented for non-win32 system.", funcName, linenumber);
		return new Value2(engine, -1, 0);
	}

	// ====================================================================
	// zenToHan
	//   Convert full-width forms in the first argument to half-width ones
	// --------------------------------------------------------------------

	Value2 zenToHan(Value2 parameters,
			String funcName, int linenumber) {
		// With no argument the call reports error 8 and returns (-1, 0) instead of a string.
		if (parameters.size2() > 0) {
			StringBuffer buffer = new StringBuffer(((Item) parameters.getItems().get(0)).getString());
			// Without a second argument every kind of character is converted
			int convert;
			if (parameters.size2() >= 2) {
				convert = charTypeFlags(((Item) parameters.getItems().get(1)).getString());
			} else {
				// -1 has every bit set, so all four kinds named in charTypeFlags are converted.
				convert = -1;
			}
			// length is tracked separately from buffer.length() because converting a voiced kana
			// inserts a second character, and the loop bound must grow with it.
			int length = buffer.length();
			int k = 0;
			while (k < length) {
				try {
					char charValue = buffer.charAt(k);
					// The offset arithmetic maps the range one to one onto 48 to 57. For example,
					// 65301 becomes 65301 - 65296 + 48 = 53.
					if (charValue >= '\uff10' && charValue <= '\uff19') {
						if ((convert & 1) != 0) {
							buffer.setCharAt(k, (char) (charValue - 65296 + 48));
						}
					} else if (charValue >= '\uff21' && charValue <= '\uff3a') {
						if ((convert & 2) != 0) {
							buffer.setCharAt(k, (char) (charValue - 65313 + 65));
						}
					} else if (charValue >= '\uff41' && charValue <= '\uff5a') {
						if ((convert & 2) != 0) {
							buffer.setCharAt(k, (char) (charValue - 65345 + 97));
						}
					} else {
						if ((convert & 4) != 0) {
							// The two tables are parallel: a character found at position i in the
							// first string is replaced by the character at position i in the
							// second. Characters not in the table stay as they are.
							int index = "\u3000\uff01\u201c\u201d\uff03\uff04\uff05\uff06\u2018\u2019\uff08\uff09\uff1d\uff5c\u2018\uff5b\uff0b\uff0a\uff5d\uff1c\uff1e\uff1f\uff3f\u30fc\uff3e\uffe5\uff20\uff1b\uff1a\u30fb\uff0e\uff3b\uff3d"
									.indexOf(charValue);
							if (index != -1) {
								charValue = " !\"\"#$%&''()=|`{+*}<>?_-^\\@;:\uff65.[]".charAt(index);
								buffer.setCharAt(k, charValue);
							}
						}
						if ((convert & 8) != 0) {
							// The kana table is parallel in the same way as the symbol tables.
							// Because charValue is updated when a replacement is made, the voiced
							// and semi-voiced lookups below see the replaced character, not the
							// original.
							int index = "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u309b\u309c\u3001\u3002"
									.indexOf(charValue);
							if (index != -1) {
								charValue = "\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff66\uff9d\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff9e\uff9f\uff64\uff61"
										.charAt(index);
								buffer.setCharAt(k, charValue);
							}
							// Voiced kana become a base character plus a separate mark
							int voicedIndex = "\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30f4"
									.indexOf(charValue);
							if (voicedIndex != -1) {
								charValue = "\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff8a\uff8b\uff8c\uff8d\uff8e\uff73"
										.charAt(voicedIndex);
								buffer.setCharAt(k, charValue);
								// The mark is inserted right after the base. length and k both
								// step past it so the loop does not process the mark again. For a
								// three-character input with a voiced kana at 0, the buffer grows
								// to four and k moves from 0 to 2 by the end of the pass.
								buffer.insert(k + 1, '\uff9e');
								length++;
								k++;
							}
							int semiVoicedIndex = "\u30d1\u30d4\u30d7\u30da\u30dd".indexOf(charValue);
							if (semiVoicedIndex != -1) {
								buffer.setCharAt(k, "\uff8a\uff8b\uff8c\uff8d\uff8e".charAt(semiVoicedIndex));
								buffer.insert(k + 1, '\uff9f');
								length++;
								k++;
							}
						}
					}
					// Normal path: move to the next character. The break below is reached only
					// when an exception ends the scan, and then the buffer is returned as
					// converted so far.
					k++;
					continue;
				} catch (Exception e) {
				}
				break;
			}
			return new Value2(engine, buffer.toString());
		}

		engine.logger.reportWithTextValue(3, 8,
				"ZEN2HAN", funcName, linenumber);
		setLastError(8);
		return new Value2(engine, -1, 0);
	}

	// ====================================================================
	// charTypeFlags
	//   Bit flags for the character kinds named in the given string
	// --------------------------------------------------------------------

	private int charTypeFlags(String charTypeString) {
		// Matches by substring, so "num,alpha", "numalpha" and "alphanum" all give 1 | 2 = 3, and
		// "alpha kana" gives 2 | 8 = 10. A string naming none of the words gives 0, which converts
		// nothing.
		int charTypeFlags = 0;
		if (charTypeString.indexOf("num") != -1) {
			charTypeFlags |= 1;
		}

		if (charTypeString.indexOf("alpha") != -1) {
			charTypeFlags |= 2;
		}

		if (charTypeString.indexOf("sym") != -1) {
			charTypeFlags |= 4;
		}

		if (charTypeString.indexOf("kana") != -1) {
			charTypeFlags |= 8;
		}

		return charTypeFlags;
	}

	// ====================================================================
	// hanToZen
	//   Convert half-width forms in the first argument to full-width ones
	// --------------------------------------------------------------------

	Value2 hanToZen(Value2 parameters,
			String funcName, int linenumber) {
		// With no argument the call reports error 8 and returns (-1, 0), as zenToHan does.
		if (parameters.size2() > 0) {
			StringBuffer buffer = new StringBuffer(((Item) parameters.getItems().get(0)).getString());
			int convert;
			if (parameters.size2() >= 2) {
				convert = charTypeFlags(((Item) parameters.getItems().get(1)).getString());
			} else {
				convert = -1;
			}
			int length = buffer.length();
			int k = 0;
			while (k < length) {
				try {
					// charValue is an int here so that the offset arithmetic below needs no casts
					// until the final setCharAt.
					int charValue = buffer.charAt(k);
					if (charValue >= 48 && charValue <= 57) {
						if ((convert & 1) != 0) {
							// '5' (53) becomes 5, then 5 + 65296 = 65301; letters use the same
							// scheme with their own bases below.
							charValue -= 48;
							buffer.setCharAt(k, (char) (charValue + 65296));
						}
					} else if (charValue >= 65 && charValue <= 90) {
						if ((convert & 2) != 0) {
							charValue -= 65;
							buffer.setCharAt(k, (char) (charValue + 65313));
						}
					} else if (charValue >= 97 && charValue <= 122) {
						if ((convert & 2) != 0) {
							charValue -= 97;
							buffer.setCharAt(k, (char) (charValue + 65345));
						}
					} else {
						if ((convert & 4) != 0) {
							// indexOf returns the first position, so a character listed twice in
							// the source table always maps to the target at its first position.
							int index = " !\"\"#$%&''()=|`{+*}<>?_-^\\@;:\uff65.[]".indexOf(charValue);
							if (index != -1) {
								charValue = "\u3000\uff01\u201c\u201d\uff03\uff04\uff05\uff06\u2018\u2019\uff08\uff09\uff1d\uff5c\u2018\uff5b\uff0b\uff0a\uff5d\uff1c\uff1e\uff1f\uff3f\u30fc\uff3e\uffe5\uff20\uff1b\uff1a\u30fb\uff0e\uff3b\uff3d"
										.charAt(index);
								buffer.setCharAt(k, (char) charValue);
							}
						}
						if ((convert & 8) != 0) {
							int index = "\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff66\uff9d\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff9e\uff9f\uff64\uff61"
									.indexOf(charValue);
							if (index != -1) {
								// The kana is replaced one-for-one through the parallel table; a
								// mark that it can take is then merged into it.
								buffer.setCharAt(k,
										"\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u309b\u309c\u3001\u3002"
												.charAt(index));
								// A following (semi-)voiced mark is merged into the kana
								if (k < length - 1
										&& (buffer.charAt(k + 1) == '\uff9e' || buffer.charAt(k + 1) == '\uff9f')) {
									if (buffer.charAt(k + 1) == '\uff9e') {
										int voicedIndex = "\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff8a\uff8b\uff8c\uff8d\uff8e\uff73"
												.indexOf(charValue);
										if (voicedIndex != -1) {
											buffer.setCharAt(k,
													"\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30f4"
															.charAt(voicedIndex));
											// The mark is removed, and length shrinks with it so
											// the loop bound stays equal to the buffer length. A
											// base followed by its mark turns two characters into
											// one.
											buffer.deleteCharAt(k + 1);
											length--;
										}
									} else {
										int semiVoicedIndex = "\uff8a\uff8b\uff8c\uff8d\uff8e".indexOf(charValue);
										if (semiVoicedIndex != -1) {
											buffer.setCharAt(k, "\u30d1\u30d4\u30d7\u30da\u30dd".charAt(semiVoicedIndex));
											buffer.deleteCharAt(k + 1);
											length--;
										}
									}
								}
							}
						}
					}
					// As in zenToHan, an exception skips this step and the break below ends the
					// scan with a partly converted buffer.
					k++;
					continue;
				} catch (Exception e) {
				}
				break;
			}
			return new Value2(engine, buffer.toString());
		}

		engine.logger.reportWithTextValue(3, 8,
				"HAN2ZEN", funcName, linenumber);
		setLastError(8);
		return new Value2(engine, -1, 0);
	}

	// ====================================================================
	// rand
	//   Return a random integer below the first parameter (default 100)
	// --------------------------------------------------------------------

	private Value2 rand(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// With no argument the result is drawn from 0 to 99. A new Random is created for each
		// call.
		if (parameters.size2() <= 0) {
			Random r = new Random();
			result = new Value2(engine, r.nextInt(100));
		} else {
			// A non-numeric bound is reported as error 9, yet getInt is still used. RAND(6) yields
			// 0 to 5.
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "RAND",
						funcName, linenumber);
				setLastError(9);
			}

			int intParam = ((Item) parameters.getItems().get(0)).getInt();
			// A zero or negative bound is rejected with error 19 and yields 0; Random.nextInt needs
			// a positive bound.
			if (intParam <= 0) {
				engine.logger.reportWithTextValue(3, 19, "RAND",
						funcName, linenumber);
				setLastError(19);
				result = new Value2(engine, 0);
			} else {
				Random r = new Random();
				result = new Value2(engine, r.nextInt(intParam));
			}
		}
		return result;
	}

	private Value2 floor(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// A missing argument gives real 0.0 and error 8. A non-numeric one is reported as error 9
		// but is still floored through getDouble: 2.7 gives 2.0, and -2.1 gives -3.0.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"FLOOR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "FLOOR",
						funcName, linenumber);
				setLastError(9);
			}
			result = new Value2(engine, Math.floor(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 ceil(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// Same shape as floor, using Math.ceil: 2.1 gives 3.0, and -2.7 gives -2.0.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CEIL", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "CEIL",
						funcName, linenumber);
				setLastError(9);
			}
			result = new Value2(engine, Math.ceil(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 round(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ROUND", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else if (((Item) parameters.getItems().get(0)).isInt()) {
			result = new Value2(engine, (double) ((Item) parameters.getItems().get(0)).getInt());
		} else {
			if (!((Item) parameters.getItems().get(0)).isReal()) {
				engine.logger.reportWithTextValue(3, 9, "ROUND",
						funcName, linenumber);
				setLastError(9);
			}
			// Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
			result = new Value2(engine, Math.round(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 sin(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// Each unary function from SIN to LOG10 repeats this shape: real 0.0 and error 8 without
		// an argument, error 9 for a non-numeric one, and the result always computed from
		// getDouble.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"SIN", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "SIN",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.sin(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 cos(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"COS", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "COS",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.cos(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 tan(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TAN", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "TAN",
						funcName, linenumber);
				setLastError(9);
			}

			// Math.tan works in radians, like the other trigonometric functions here.
			result = new Value2(engine, Math.tan(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 sinh(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"SINH", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "SINH",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.sinh(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 cosh(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"COSH", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "COSH",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.cosh(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 tanh(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TANH", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "TANH",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.tanh(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 asin(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ASIN", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "ASIN",
						funcName, linenumber);
				setLastError(9);
			}

			// Math.asin gives NaN for inputs outside -1 to 1, and no error code is set for that.
			result = new Value2(engine, Math.asin(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 acos(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ACOS", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "ACOS",
						funcName, linenumber);
				setLastError(9);
			}

			// Math.acos gives NaN outside -1 to 1, as asin does.
			result = new Value2(engine, Math.acos(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 atan(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ATAN", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "ATAN",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.atan(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 log(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"LOG", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "LOG",
						funcName, linenumber);
				setLastError(9);
			}

			// Natural logarithm: 0 gives negative infinity and a negative input gives NaN, without
			// an error code.
			result = new Value2(engine, Math.log(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 log10(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"LOG10", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "LOG10",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.log10(((Item) parameters
					.getItems().get(0)).getDouble()));
		}
		return result;
	}

	private Value2 pow(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// Two arguments are needed, base and exponent; with fewer the call reports error 8 and
		// returns 0.0.
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"POW", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()
					|| !((Item) parameters.getItems().get(1)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "POW",
						funcName, linenumber);
				setLastError(9);
			}

			result = new Value2(engine, Math.pow(((Item) parameters.getItems().get(0)).getDouble(),
					((Item) parameters.getItems().get(1)).getDouble()));
		}
		return result;
	}

	private Value2 squareRoot(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"SQRT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0.0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9, "SQRT",
						funcName, linenumber);
				setLastError(9);
			}

			// A negative argument yields integer -1 rather than NaN: SQRT(-4) gives -1 and SQRT(9)
			// gives 3.0.
			result = ((Item) parameters.getItems().get(0)).getDouble() < 0.0
					? new Value2(engine, -1)
					: new Value2(engine, Math.sqrt(((Item) parameters.getItems().get(0)).getDouble()));
		}
		return result;
	}

	// ====================================================================
	// String functions
	// --------------------------------------------------------------------

	private Value2 indexOfSubstring(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// Takes text, the string to find and a start position; all three are required, and without
		// them the result is -1 with error 8.
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"STRSTR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1);
		} else {
			if (!((Item) parameters.getItems().get(2)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9,
						"STRSTR", funcName, linenumber);
				setLastError(9);
			}
			// String.indexOf treats a negative start as 0 and returns -1 when the start is past
			// the end. ("abcabc", "c", 3) gives 5.
			result = new Value2(engine, ((Item) parameters.getItems().get(0)).getString().indexOf(
					((Item) parameters.getItems().get(1)).getString(),
					((Item) parameters.getItems().get(2)).getInt()));
		}
		return result;
	}

	private Value2 stringLength(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"STRLEN", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"STRLEN", funcName, linenumber);
				setLastError(9);
			}
			// Counts UTF-16 code units, so a character outside the basic plane counts as 2.
			result = new Value2(engine, ((Item) parameters.getItems().get(0)).getString().length());
		}
		return result;
	}

	private Value2 replaceString(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"REPLACE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isText()
					|| !((Item) parameters.getItems().get(2)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"REPLACE", funcName, linenumber);
				setLastError(9);
			}
			// Optional fourth argument: how many occurrences to replace
			int count;
			// A non-integer fourth argument is reported as error 9, but its getInt value is still
			// used as the count.
			if (parameters.size2() >= 4) {
				if (!((Item) parameters.getItems().get(3)).isInt()) {
					engine.logger.reportWithTextValue(3, 9,
							"REPLACE", funcName, linenumber);
					setLastError(9);
				}
				count = ((Item) parameters.getItems().get(3)).getInt();
			} else {
				count = 0;
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			String from = ((Item) parameters.getItems().get(1)).getString();
			String to = ((Item) parameters.getItems().get(2)).getString();
			// An empty search string leaves the text unchanged.
			if (!from.isEmpty()) {
				if (count > 0) {
					// Each pass replaces the first remaining occurrence, searching from the start
					// again. ("aaa", "a", "b", 2) gives "bba", and ("a", "a", "aa", 2) gives
					// "aaa". Quoting makes both strings literal rather than regular expressions.
					for (int i = 0; i < count; i++) {
						try {
							text = text.replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to));
						} catch (Exception e) {
						}
					}
				} else {
					// A count of 0 or less replaces every occurrence in one pass.
					text = text.replace(from, to);
				}
			}
			result = new Value2(engine, text);
		}
		return result;
	}

	private Value2 substring(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"SUBSTR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(1)).isNumeric()
					|| !((Item) parameters.getItems().get(2)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9,
						"SUBSTR", funcName, linenumber);
				setLastError(9);
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			int start = ((Item) parameters.getItems().get(1)).getInt();
			int count = ((Item) parameters.getItems().get(2)).getInt();
			// A negative start counts from the end of the string
			if (start < 0) {
				start += text.length();
				if (start < 0) {
					count += start;
					if (count <= 0) {
						return new Value2(engine, "");
					}
					start = 0;
				}
			}
			if (start < text.length() && count > 0) {
				// The count is clamped to what remains after start: ("abcdef", 4, 10) takes 2
				// characters and gives "ef".
				int taken = start + count > text.length() ? text.length() - start : count;
				result = new Value2(engine, text.substring(start, taken + start));
			} else {
				result = new Value2(engine, "");
			}
		}
		return result;
	}

	private Value2 eraseSubstring(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"ERASE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isNumeric()
					|| !((Item) parameters.getItems().get(2)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9,
						"ERASE", funcName, linenumber);
				setLastError(9);
			}
			StringBuffer buffer = new StringBuffer(((Item) parameters.getItems().get(0)).getString());
			int start = ((Item) parameters.getItems().get(1)).getInt();
			int count = ((Item) parameters.getItems().get(2)).getInt();
			// Negative positions are handled exactly as in substring. When nothing remains to
			// erase, the text is returned unchanged rather than emptied.
			if (start < 0) {
				start += buffer.length();
				if (start < 0) {
					count += start;
					if (count <= 0) {
						return new Value2(engine, buffer.toString());
					}
					start = 0;
				}
			}
			if (start < buffer.length() && count > 0) {
				int taken = start + count > buffer.length() ? buffer.length() - start : count;
				// ("abcdef", 1, 2) removes "bc" and gives "adef"; a start at or past the end
				// leaves the text as it is.
				result = new Value2(engine, buffer.delete(start, taken + start).toString());
			} else {
				result = new Value2(engine, buffer.toString());
			}
		}
		return result;
	}

	// ====================================================================
	// insertSubstring
	//   Insert the third argument into the first at the position given
	//   by the second
	// --------------------------------------------------------------------

	private Value2 insertSubstring(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"INSERT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isNumeric()
					|| !((Item) parameters.getItems().get(2)).isText()) {
				engine.logger.reportWithTextValue(3, 9, "INSERT",
						funcName, linenumber);
				setLastError(9);
			}

			StringBuffer field = new StringBuffer(((Item) parameters.getItems().get(0)).getString());
			// The position must be from 0 to the text's length, since StringBuffer.insert accepts
			// no other index. ("abc", 1, "X") gives "aXbc".
			field.insert(((Item) parameters.getItems().get(1)).getInt(),
					((Item) parameters.getItems().get(2)).text);
			result = new Value2(engine, field.toString());
		}
		return result;
	}

	private Value2 toUpper(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOUPPER", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"TOUPPER", funcName, linenumber);
				setLastError(9);
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			// toUpperCase without a locale argument uses the default locale of the device, as
			// toLowerCase below does.
			result = new Value2(engine, text.toUpperCase());
		}
		return result;
	}

	private Value2 toLower(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOLOWER", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"TOLOWER", funcName, linenumber);
				setLastError(9);
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			result = new Value2(engine, text.toLowerCase());
		}
		return result;
	}

	private Value2 trimSpaces(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CUTSPACE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"CUTSPACE", funcName, linenumber);
				setLastError(9);
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			// The trimming itself is done by engine.trim.
			result = new Value2(engine, engine.trim(text));
		}
		return result;
	}

	private Value2 toBinaryString(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOBINSTR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isNumeric()) {
				engine.logger.reportWithTextValue(3, 9,
						"TOBINSTR", funcName, linenumber);
				setLastError(9);
			}
			// Negative numbers come out in two's complement: 5 gives "101", and -1 gives
			// thirty-two ones.
			result = new Value2(engine, Integer.toBinaryString(((Item) parameters.getItems().get(0)).getInt()));
		}
		return result;
	}

	private Value2 toHexString(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOHEXSTR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else {
			if (!((Item) parameters.getItems().get(0)).isInt()) {
				engine.logger.reportWithTextValue(3, 9,
						"TOHEXSTR", funcName, linenumber);
				setLastError(9);
			}
			// Lowercase digits without a prefix: 255 gives "ff", and -1 gives "ffffffff".
			result = new Value2(engine, Integer.toHexString(((Item) parameters.getItems().get(0)).getInt()));
		}
		return result;
	}

	private Value2 binaryStringToInt(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"BINSTRTOI", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"BINSTRTOI", funcName, linenumber);
				setLastError(9);
			}
			// engine.isBinaryString decides what is accepted; rejected text gives error 12 and 0.
			if (!engine.isBinaryString(((Item) parameters.getItems().get(0)).getString())) {
				engine.logger.reportWithTextValue(3, 12,
						"BINSTRTOI", funcName, linenumber);
				setLastError(12);
				result = new Value2(engine, 0);
			} else {
				String text = ((Item) parameters.getItems().get(0)).getString();
				// A leading "0b" is dropped before parsing, so "0b101" gives 5.
				String digits = text.startsWith("0b") ? text.substring(2) : text;
				int parsed;
				try {
					parsed = Integer.parseInt(digits, 2);
				} catch (Exception e) {
					// A value too large for an int makes parseInt throw, and the catch returns 0
					// without setting any error code.
					return new Value2(engine, 0);
				}
				result = new Value2(engine, parsed);
			}
		}
		return result;
	}

	private Value2 hexStringToInt(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"HEXSTRTOI", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"HEXSTRTOI", funcName, linenumber);
				setLastError(9);
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			if (!engine.isHexString(text)) {
				engine.logger.reportWithTextValue(3, 12,
						"HEXSTRTOI", funcName, linenumber);
				setLastError(12);
				result = new Value2(engine, 0);
			} else {
				// A leading "0x" is dropped: "0x1f" gives 31. Values above the signed int range,
				// such as "ffffffff", fail parseInt and give 0 without an error code.
				String digits = text.startsWith("0x") ? text.substring(2) : text;
				int parsed;
				try {
					parsed = Integer.parseInt(digits, 16);
				} catch (Exception e) {
					return new Value2(engine, 0);
				}
				result = new Value2(engine, parsed);
			}
		}
		return result;
	}

	// ====================================================================
	// sizeOf
	//   Number of elements of an array, or of a delimited string
	// --------------------------------------------------------------------

	private Value2 sizeOf(ValueList2 carry, List stack,
			ScopeStack2 contextScopes, String funcName, int linenumber) {
		Value2 result;
		// With no argument the result is 0 and no error is reported.
		if (carry.size() == 0) {
			result = new Value2(engine, 0);
		} else if (((Value2) carry.get(0)).isList()) {
			result = new Value2(engine, ((Value2) carry.get(0)).size2());
		} else if (((Value2) carry.get(0)).isText()) {
			if (((Value2) carry.get(0)).getString().length() == 0) {
				result = new Value2(engine, 0);
			} else {
				// A string is cut at the delimiter of the variable named by the first argument
				// expression: a global (type 1024) from the registry, or a local (type 2048) from
				// the scope stack. Any other expression uses ",".
				String delimiter = ",";
				if (((ShellState) stack.get(0)).getType() == 1024) {
					delimiter = engine.registry.getSeparator(((ShellState) stack.get(0)).globalName);
				} else if (((ShellState) stack.get(0)).getType() == 2048) {
					delimiter = contextScopes.getSeparator(((ShellState) stack.get(0)).name);
				}
				// With a null list, splitInto is used only for the number of pieces it reports.
				result = new Value2(engine, engine.splitInto(
						((Value2) carry.get(0)).stringData, null, delimiter));
			}
		} else {
			// Any other single value counts as one element, unless it is unset.
			result = ((Value2) carry.get(0)).isUnset() ? new Value2(engine, 0) : new Value2(engine, 1);
		}
		return result;
	}

	private Value2 cvInt(Value2 parameters, List stack,
			ScopeStack2 contextScopes, String filename, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CVINT", filename, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// The target variable comes from the first ShellState entry: type 1024 names a global
			// by globalName and 2048 a local by name. Anything else, such as a literal, gets error
			// 11 and nothing is stored.
			if (((ShellState) stack.get(0)).getType() == 1024) {
				engine.registry.setInt(
						((ShellState) stack.get(0)).globalName,
						((Item) parameters.getItems().get(0)).getInt());
			} else if (((ShellState) stack.get(0)).getType() == 2048) {
				contextScopes.setValue(
						((ShellState) stack.get(0)).name,
						new Value2(engine, ((Item) parameters.getItems().get(0)).getInt()));
			} else {
				engine.logger.reportWithTextValue(3, 11, "CVINT",
						filename, linenumber);
				setLastError(11);
			}
			// The value is converted by Item.getInt before storing, and the call returns (-1, 0)
			// either way.
			result = new Value2(engine, -1, 0);
		}
		return result;
	}

	private Value2 cvReal(Value2 parameters, List stack,
			ScopeStack2 contextScopes, String filename, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CVREAL", filename, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// Same targeting as cvInt, storing the getDouble value.
			if (((ShellState) stack.get(0)).getType() == 1024) {
				engine.registry.setDouble(
						((ShellState) stack.get(0)).globalName,
						((Item) parameters.getItems().get(0)).getDouble());
			} else if (((ShellState) stack.get(0)).getType() == 2048) {
				contextScopes.setValue(
						((ShellState) stack.get(0)).name,
						new Value2(engine, ((Item) parameters.getItems().get(0)).getDouble()));
			} else {
				engine.logger.reportWithTextValue(3, 11, "CVREAL",
						filename, linenumber);
				setLastError(11);
			}
			result = new Value2(engine, -1, 0);
		}
		return result;
	}

	private Value2 cvStr(ValueList2 carried, List stack,
			ScopeStack2 contextScopes, String filename, int linenumber) {
		Value2 result;
		if (carried.size() == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CVSTR", filename, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// Every carried value is joined into one string, so extra arguments are appended to
			// the first before it is stored.
			if (((ShellState) stack.get(0)).getType() == 1024) {
				engine.registry.setValue(
						((ShellState) stack.get(0)).globalName,
						joinValues(carried, filename, linenumber));
			} else if (((ShellState) stack.get(0)).getType() == 2048) {
				contextScopes.setValue(
						((ShellState) stack.get(0)).name,
						joinValues(carried, filename, linenumber));
			} else {
				engine.logger.reportWithTextValue(3, 11, "CVSTR",
						filename, linenumber);
				setLastError(11);
			}
			result = new Value2(engine, -1, 0);
		}
		return result;
	}

	// ====================================================================
	// cvAuto
	//   Store the first argument as an integer or real if it reads as one
	// --------------------------------------------------------------------

	private Value2 cvAuto(Value2 parameters, List stack,
			ScopeStack2 contextScopes, String filename, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CVAUTO", filename, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			result = new Value2(engine, -1, 0);
		} else {
			// Integers are tried before reals, so "12" is stored as an integer and "1.5" as a
			// real. Text that is neither leaves the variable unchanged.
			if (engine.isIntegerString(((Item) parameters.getItems().get(0)).getString())) {
				if (((ShellState) stack.get(0)).getType() == 1024) {
					engine.registry.setInt(
							((ShellState) stack.get(0)).globalName,
							((Item) parameters.getItems().get(0)).getInt());
				} else if (((ShellState) stack.get(0)).getType() == 2048) {
					contextScopes.setValue(
							((ShellState) stack.get(0)).name,
							new Value2(engine, ((Item) parameters.getItems().get(0)).getInt()));
				} else {
					engine.logger.reportWithTextValue(3, 11, "CVAUTO",
							filename, linenumber);
					setLastError(11);
				}
			} else if (engine.isRealString(((Item) parameters.getItems().get(0)).getString())) {
				if (((ShellState) stack.get(0)).getType() == 1024) {
					engine.registry.setDouble(
							((ShellState) stack.get(0)).globalName,
							((Item) parameters.getItems().get(0)).getDouble());
				} else if (((ShellState) stack.get(0)).getType() == 2048) {
					contextScopes.setValue(
							((ShellState) stack.get(0)).name,
							new Value2(engine, ((Item) parameters.getItems().get(0)).getDouble()));
				} else {
					engine.logger.reportWithTextValue(3, 11, "CVAUTO",
							filename, linenumber);
					setLastError(11);
				}
			}
			result = new Value2(engine, -1, 0);
		}
		return result;
	}

	private Value2 toAuto(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"TOAUTO", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			// A non-text argument is returned as a copy of its item.
			result = new Value2(engine, (Item) parameters.getItems().get(0));
		} else {
			String text = ((Item) parameters.getItems().get(0)).getString();
			// Text reading as an integer becomes one, then text reading as a real: "12" gives an
			// integer, "1.5" a real, and "abc" stays a string.
			result = engine.isIntegerString(text)
					? new Value2(engine, ((Item) parameters.getItems().get(0)).getInt())
					: engine.isRealString(text)
							? new Value2(engine, ((Item) parameters.getItems().get(0)).getDouble())
							: new Value2(engine, text);
		}
		return result;
	}

	// ====================================================================
	// evalString
	//   Parse the first argument as script and run it
	// --------------------------------------------------------------------

	private Value2 evalString(Value2 parameters,
			String funcName, int linenumber, ScopeStack2 stack,
			UserFunction frame) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"EVAL", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// Non-text sets error 9 without a log report, and the text form is still evaluated.
			if (!((Item) parameters.getItems().get(0)).isText()) {
				setLastError(9);
			}

			// 続いてスクリプトをパースさせる
			String input = ((Item) parameters.getItems().get(0)).getString();
			// A fresh Timeline receives the compiled statement; a nonzero return from
			// compileStatement means parsing failed.
			Timeline tkStore = new Timeline(engine, 32, linenumber);

			if (engine.parser.compileStatement(input,
					tkStore, funcName, linenumber) != 0) {
				// On a parse failure the text itself is returned
				result = new Value2(engine, ((Item) parameters.getItems().get(0)).getString());
			} else {
				// The statement runs in the caller's frame with the caller's scope stack, so it
				// can read and assign the caller's local variables.
				result = frame.evaluateCall(stack, tkStore);
				// When the compiled statement's kind is 36, the evaluation's value is replaced by
				// (-1, 0).
				if (tkStore.kind == 36) {
					result = new Value2(engine, -1, 0);
				}
			}
		}
		return result;
	}

	// ====================================================================
	// letToName
	//   Assign the second parameter to the variable named by the first
	// --------------------------------------------------------------------

	Value2 letToName(ValueList2 carry,
			String funcName, int linenumber, ScopeStack2 stack,
			UserFunction frame) {
		Value2 result;
		String varname;

		if (carry.size() < 2) {
			// A single array argument holds both the name and the value
			if (!carry.isEmpty() && ((Value2) carry.get(0)).isList()
					&& ((Value2) carry.get(0)).size2() >= 2) {
				// Element 0 of the array is the name and element 1 the value; any further elements
				// are ignored.
				varname = ((Item) ((Value2) carry.get(0)).getItems().get(0)).getString();
				if (varname.length() == 0) {
					engine.logger.reportWithTextValue(3, 10, "LETTONAME",
							funcName, linenumber);
					setLastError(10);
				} else if (varname.charAt(0) == '_') {
					stack.setValue(varname,
							new Value2(engine, (Item) ((Value2) carry.get(0)).getItems().get(1)));
				} else {
					// The global is registered before it is assigned, so assignment also works for
					// a name that did not exist yet.
					engine.registry.register(varname, false);
					engine.registry.setItem(varname,
							(Item) ((Value2) carry.get(0)).getItems().get(1));
				}
				result = new Value2(engine, -1, 0);
			} else {
				engine.logger.reportWithTextValue(3, 8,
						"LETTONAME", funcName, linenumber);
				setLastError(8);
				result = new Value2(engine, -1, 0);
			}
		} else {
			// A non-text name is reported as error 9 but still used through its string form. An
			// empty name gives error 10 and nothing is stored.
			if (!((Value2) carry.get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9, "LETTONAME",
						funcName, linenumber);
				setLastError(9);
			}

			varname = ((Value2) carry.get(0)).getString();
			if (varname.length() == 0) {
				engine.logger.reportWithTextValue(3, 10, "LETTONAME",
						funcName, linenumber);
				setLastError(10);
			} else if (varname.charAt(0) == '_') {
				stack.setValue(varname, (Value2) carry.get(1));
			} else {
				engine.registry.register(varname, false);
				engine.registry.setValue(varname, (Value2) carry.get(1));
			}
			result = new Value2(engine, -1, 0);
		}
		return result;
	}

	// ====================================================================
	// randomElement
	//   Return a randomly chosen parameter or, for a single string, a
	//   random piece of it split at the variable's delimiter
	// --------------------------------------------------------------------

	private Value2 randomElement(Value2 parameters, List stack,
			ScopeStack2 contextScopes) {
		Value2 result;
		int count = parameters.size2(), selected;

		// With no argument the result is an empty value and the index is -1.
		if (count == 0) {
			setSelectedIndex(-1);
			result = new Value2(engine);
		} else if (count == 1) {
			// A single non-text argument is returned as it is, with index 0.
			if (!((Item) parameters.getItems().get(0)).isText()) {
				selected = 0;
				setSelectedIndex(selected);
				result = new Value2(engine, (Item) parameters.getItems().get(selected));
			} else {
				// A single string is cut at the delimiter of the variable behind the first
				// argument expression, exactly as in sizeOf, and one piece is picked.
				String delimiter = ",";
				if (((ShellState) stack.get(0)).getType() == 1024) {
					delimiter = engine.registry.getSeparator(((ShellState) stack.get(0)).globalName);
				} else if (((ShellState) stack.get(0)).getType() == 2048) {
					delimiter = contextScopes.getSeparator(((ShellState) stack.get(0)).name);
				}

				List pieces = new ArrayList();

				int members = engine.splitInto(
						((Item) parameters.getItems().get(0)).getString(), pieces, delimiter);

				// A string with no pieces gives an empty value and index -1.
				if (members == 0) {
					setSelectedIndex(-1);
					result = new Value2(engine);
				} else {
					selected = new Random().nextInt(members);
					setSelectedIndex(selected);
					result = new Value2(engine, (String) pieces.get(selected));
				}
			}
		} else {
			// With two or more arguments, one argument is picked at random and its position is
			// recorded for code 77.
			selected = new Random().nextInt(count);
			setSelectedIndex(selected);
			result = new Value2(engine, (Item) parameters.getItems().get(selected));
		}
		return result;
	}

	// ====================================================================
	// setDelimiter
	//   Set the delimiter of the variable given first to the second argument
	// --------------------------------------------------------------------

	private Value2 setDelimiter(List stack,
			ScopeStack2 contextScopes, String filename, int linenumber) {
		Value2 result;

		// Reads the ShellState list, not the argument values: entry 0 names the variable and entry
		// 1 gives the delimiter. Fewer than two entries gives error 8.
		if (stack.size() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"SETDELIM", filename, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			new Value2(engine);
			Value2 value;
			// Entries whose type code is from 128 to 132 hold a literal, read with getLiteral; any
			// other entry is read with getValue.
			if (((ShellState) stack.get(1)).getType() >= 128
					&& ((ShellState) stack.get(1)).getType() <= 132) {
				value = ((ShellState) stack.get(1)).getLiteral();
			} else {
				value = ((ShellState) stack.get(1)).getValue();
			}

			if (!value.isText()) {
				engine.logger.reportWithTextValue(3, 9, "SETDELIM",
						filename, linenumber);
				setLastError(9);
				result = new Value2(engine, -1, 0);
			} else if (value.stringData.length() == 0) {
				engine.logger.reportWithTextValue(3, 10, "SETDELIM",
						filename, linenumber);
				setLastError(10);
				result = new Value2(engine, -1, 0);
			} else {
				// The target rules match cvInt: a global, a local, or error 11.
				if (((ShellState) stack.get(0)).getType() == 1024) {
					engine.registry.setSeparator(
							((ShellState) stack.get(0)).globalName, value.stringData);
				} else if (((ShellState) stack.get(0)).getType() == 2048) {
					contextScopes.setSeparator(
							((ShellState) stack.get(0)).name, value.stringData);
				} else {
					engine.logger.reportWithTextValue(3, 11, "SETDELIM",
							filename, linenumber);
					setLastError(11);
				}
				result = new Value2(engine, -1, 0);
			}
		}
		return result;
	}

	private Value2 getDelimiter(List stack, ScopeStack2 contextScopes,
			String funcName, int linenumber) {
		Value2 result;
		// Each failure path returns an empty string: error 8 when there is no argument, and error
		// 18 when the argument is not a variable.
		if (stack.size() == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"GETDELIM", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, "");
		} else {
			result = new Value2(engine, "");
			if (((ShellState) stack.get(0)).getType() == 1024) {
				result.setString(engine.registry.getSeparator(((ShellState) stack.get(0)).globalName));
			} else if (((ShellState) stack.get(0)).getType() == 2048) {
				result.setString(contextScopes.getSeparator(((ShellState) stack.get(0)).name));
			} else {
				engine.logger.reportWithTextValue(3, 18,
						"GETDELIM", funcName, linenumber);
				setLastError(18);
			}
		}
		return result;
	}

	private Value2 setLastErrorFunction(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"SETLASTERROR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else if (((Item) parameters.getItems().get(0)).isNumeric()) {
			// The code is stored directly as its integer value. A non-numeric argument instead
			// ends up storing 9, through setLastError.
			lastError = ((Item) parameters.getItems().get(0)).getInt();
			result = new Value2(engine, -1, 0);
		} else {
			engine.logger.reportWithTextValue(3, 9,
					"SETLASTERROR", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, -1, 0);
		}
		return result;
	}

	// ====================================================================
	// strFormat
	//   Build a string from the first parameter, in which fields of the
	//   form $[flags][width][.precision][h|l|L][I64]type are replaced by
	//   the following parameters
	// --------------------------------------------------------------------

	private Value2 strFormat(Value2 parameters,
			String funcName, int linenumber) {
		int parameterCount = parameters.size2();
		Value2 result;
		// No argument gives an empty value, and a single argument is returned as it is without any
		// formatting.
		if (parameterCount == 0) {
			result = new Value2(engine);
		} else if (parameterCount == 1) {
			result = new Value2(engine, (Item) parameters.getItems().get(0));
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9, "STRFORM",
					funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, (Item) parameters.getItems().get(0));
		} else {
			List terms = new ArrayList();
			// terms[0] is literal text before the first '$'; each later term begins with one field
			// specification followed by literal text.
			int termCount = engine.splitInto(
					((Item) parameters.getItems().get(0)).getString(), terms, "$");
			if (termCount != 0) {
				StringBuffer returnedValue = new StringBuffer((String) terms.get(0));
				int index = 1;
				while (index < termCount) {
					try {
						// Translates the term's leading specification into a format string
						// starting with '%', read left to right in a pass that usually breaks out
						// after one field. A term of "5d items" with the argument 42 becomes "%5d
						// items" and gives "   42 items".
						StringBuffer chosenFormat = new StringBuffer();
						chosenFormat.append("%");
						String format = (String) terms.get(index);
						// -1: unknown, 128: integer, 131: real, 132: string
						int type = -1;
						int strsiz = format.length();
						for (int strix = 0; strix < strsiz; strix++) {
							// Only one flag character is taken here; a '0' written after it is
							// taken by the width loop below.
							if (format.charAt(strix) == '-' || format.charAt(strix) == '+'
									|| format.charAt(strix) == '0'
									|| format.charAt(strix) == ' ' || format.charAt(strix) == '#') {
								chosenFormat.append(format.charAt(strix));
								if (++strix >= strsiz) {
									break;
								}
							}
							while (format.charAt(strix) >= '0' && format.charAt(strix) <= '9') {
								chosenFormat.append(format.charAt(strix));
								if (++strix >= strsiz) {
									break;
								}
							}
							if (strix >= strsiz) {
								break;
							}
							if (format.charAt(strix) == '.') {
								chosenFormat.append(format.charAt(strix));
								if (++strix >= strsiz) {
									break;
								}
								do {
									if (format.charAt(strix) < '0' || format.charAt(strix) > '9') {
										break;
									}
									chosenFormat.append(format.charAt(strix));
								} while (++strix < strsiz);
							}
							// Length modifiers h, l and L are skipped and not copied, since a Java
							// format string does not use them.
							if (strix >= strsiz
									|| (format.charAt(strix) == 'h' || format.charAt(strix) == 'l'
											|| format.charAt(strix) == 'L')
											&& ++strix >= strsiz) {
								break;
							}
							if (format.indexOf("I64", strix) == 0) {
								strix += 3;
								if (strix >= strsiz) {
									break;
								}
							}
							type = -1;
							// A character matching none of the cases leaves type at -1. The outer
							// loop then resumes parsing at the next character, so a stray letter
							// before the conversion is dropped.
							if (format.charAt(strix) != 'c' && format.charAt(strix) != 'C'
									&& format.charAt(strix) != 'd'
									&& format.charAt(strix) != 'i' && format.charAt(strix) != 'o'
									&& format.charAt(strix) != 'u'
									&& format.charAt(strix) != 'x' && format.charAt(strix) != 'X') {
								if (format.charAt(strix) != 'e' && format.charAt(strix) != 'E'
										&& format.charAt(strix) != 'f'
										&& format.charAt(strix) != 'g' && format.charAt(strix) != 'G') {
									if (format.charAt(strix) == 's') {
										type = 132;
										chosenFormat.append(format.charAt(strix));
										if (++strix >= strsiz) {
											break;
										}
									} else if (format.charAt(strix) == 'S') {
										type = 132;
										// 'S' is written as 's', so the argument's string is
										// formatted as given.
										chosenFormat.append('s');
										if (++strix >= strsiz) {
											break;
										}
									} else if ((format.charAt(strix) == 'n' || format.charAt(strix) == 'p')
											&& ++strix >= strsiz) {
										break;
									}
								} else {
									type = 131;
									chosenFormat.append(format.charAt(strix));
									if (++strix >= strsiz) {
										break;
									}
								}
							} else {
								type = 128;
								// 'i' and 'u' become 'd' in the Java format; the other integer
								// conversions are copied as written.
								chosenFormat.append(format.charAt(strix) == 'i' || format.charAt(strix) == 'u' ? 'd' : format.charAt(strix));
								if (++strix >= strsiz) {
									break;
								}
							}
							if (type != -1) {
								// The rest of the term is literal text, and any '%' in it is
								// doubled so that String.format leaves it as written.
								chosenFormat.append(format.substring(strix).replace("%", "%%"));
								break;
							}
						}
						String original = "%" + (String) terms.get(index);
						// Term i is filled from argument i, since argument 0 is the format itself.
						// A term beyond the last argument is put back with its '$', unformatted.
						if (index < parameterCount) {
							String converted;
							switch (type) {
							// A term with no recognised conversion, such as one ending in 'n' or
							// 'p', gives "0" and loses its trailing text.
							case -1:
								converted = "0";
								break;
							case 128:
								converted = String.format(chosenFormat.toString(),
										Integer.valueOf(((Item) parameters.getItems().get(index)).getInt()));
								break;
							case 131:
								converted = String.format(chosenFormat.toString(),
										Double.valueOf(((Item) parameters.getItems().get(index)).getDouble()));
								break;
							case 132:
								converted = String.format(chosenFormat.toString(),
										((Item) parameters.getItems().get(index)).getString());
								break;
							default:
								engine.logger.reportWithValue(2, 91,
										funcName, linenumber);
								converted = "0";
								break;
							}
							returnedValue.append(converted);
						} else {
							returnedValue.append("$" + (String) terms.get(index));
						}
						index++;
					} catch (Exception e) {
						// Any exception while parsing or formatting, for instance a Java format
						// that does not fit the argument, returns the format string unchanged.
						return new Value2(engine, (Item) parameters.getItems().get(0));
					}
				}
				return new Value2(engine, returnedValue.toString());
			}
			result = new Value2(engine);
		}
		return result;
	}

	// ====================================================================
	// listVariables
	//   Names of all variables, optionally only those beginning with the
	//   first parameter
	// --------------------------------------------------------------------

	private Value2 listVariables(Value2 parameters, ScopeStack2 contextScopes) {
		String nameBase = "";
		if (parameters.size2() > 0 && ((Item) parameters.getItems().get(0)).isText()) {
			nameBase = ((Item) parameters.getItems().get(0)).getString();
		}

		Value2 answer = new Value2(engine, 4096, 0);

		// With no prefix, every non-erased global is listed, followed by the locals at each depth
		// of the scope stack.
		if (nameBase.isEmpty()) {
			for (Object entry : engine.registry.entries.entrySet()) {
				ShellSlot vdv = (ShellSlot) ((Map.Entry) entry).getValue();
				if (vdv != null && !vdv.isErased()) {
					answer.getItems().add(new Item(engine, vdv.name));
				}
			}
			int count = contextScopes.getDepth();
			for (int index = 0; index < count; index++) {
				int number = contextScopes.entryCountAt(index);
				for (int varix = 0; varix < number; varix++) {
					ShellSlot vdv = contextScopes.getEntryAt(index, varix);
					if (vdv != null && !vdv.isErased()) {
						answer.getItems().add(new Item(engine, vdv.name));
					}
				}
			}
			return answer;
		}
		nameBase.length();
		// A prefix starting with '_' searches only the scope stack, and any other prefix searches
		// only the registry. A name is kept when it begins with the prefix.
		if (nameBase.charAt(0) != '_') {
			for (Object entry : engine.registry.entries.entrySet()) {
				ShellSlot vdv = (ShellSlot) ((Map.Entry) entry).getValue();
				if (vdv != null && !vdv.isErased() && vdv.name.indexOf(nameBase) == 0) {
					answer.getItems().add(new Item(engine, vdv.name));
				}
			}
		} else {
			int count = contextScopes.getDepth();
			for (int index = 0; index < count; index++) {
				int number = contextScopes.entryCountAt(index);
				for (int varix = 0; varix < number; varix++) {
					ShellSlot vdv = contextScopes.getEntryAt(index, varix);
					if (vdv != null && !vdv.isErased() && vdv.name.indexOf(nameBase) == 0) {
						answer.getItems().add(new Item(engine, vdv.name));
					}
				}
			}
		}
		return answer;
	}

	// ====================================================================
	// listFunctions
	//   Names of the user-defined functions, optionally filtered by prefix
	// --------------------------------------------------------------------

	private Value2 listFunctions(Value2 parameters) {
		String nameBase = "";
		if (parameters.size2() > 0 && ((Item) parameters.getItems().get(0)).isText()) {
			nameBase = ((Item) parameters.getItems().get(0)).getString();
		}
		Value2 answer = new Value2(engine, 4096, 0);
		// These are the keys of functionMap, the same map isFunction uses to give 1.
		if (nameBase.isEmpty()) {
			// With no prefix, every key is listed; otherwise only keys starting with the prefix.
			// The list follows the map's iteration order.
			for (Object entry : engine.functionMap.entrySet()) {
				answer.getItems().add(new Item(engine, (String) ((Map.Entry) entry).getKey()));
			}
			return answer;
		}
		for (Object entry : engine.functionMap.entrySet()) {
			String key = (String) ((Map.Entry) entry).getKey();
			if (key.indexOf(nameBase) == 0) {
				answer.getItems().add(new Item(engine, key));
			}
		}
		return answer;
	}

	// ====================================================================
	// getCallStack
	//   Return the names of the functions on the call stack
	// --------------------------------------------------------------------

	private Value2 getCallStack(Value2 parameters) {
		Value2 r = new Value2(engine, 4096, 0);
		// Arguments are ignored; the engine's call-stack names are copied into a new array.
		List names = engine.interpreter.getCallStack();
		int size = names.size();
		for (int i = 0; i < size; i++) {
			r.getItems().add(new Item(engine, (String) names.get(i)));
		}
		return r;
	}

	// ====================================================================
	// eraseVariables
	//   Erase each variable named by the parameters
	// --------------------------------------------------------------------

	private Value2 eraseVariables(Value2 parameters,
			ScopeStack2 contextScopes, String funcName, int linenumber) {
		int termCount = parameters.size2();
		if (termCount != 0) {
			// Each argument is handled on its own: an empty name is skipped, a leading '_' erases
			// a local, and any other name erases a global. A non-text argument sets error 9
			// without a report.
			for (int i = 0; i < termCount; i++) {
				if (!((Item) parameters.getItems().get(i)).isText()) {
					setLastError(9);
				}
				String name = ((Item) parameters.getItems().get(i)).getString();
				if (name.length() != 0) {
					if (name.charAt(0) == '_') {
						contextScopes.eraseEntry(name);
					} else {
						engine.registry.eraseEntry(name);
					}
				}
			}
			return new Value2(engine, -1, 0);
		}
		engine.logger.reportWithTextValue(3, 8,
				"ERASEVAR", funcName, linenumber);
		setLastError(8);
		return new Value2(engine, -1, 0);
	}

	// ====================================================================
	// getTypeEx
	//   Return a numeric encoding of the named variable's type
	// --------------------------------------------------------------------

	private Value2 getTypeEx(Value2 parameters,
			ScopeStack2 contextScopes, String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"GETTYPEEX", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()) {
				engine.logger.reportWithTextValue(3, 9, "GETTYPEEX",
						funcName, linenumber);
				setLastError(9);
			}

			String varname = ((Item) parameters.getItems().get(0)).getString();

			// An empty name gives 0 without an error.
			if (varname.length() == 0) {
				result = new Value2(engine, 0);
			} else {
				int typecode;
				// Names starting with '_' are looked up as locals and others in the registry; a
				// name found in neither gives 0.
				if (varname.charAt(0) == '_') {
					Value2 v = contextScopes.getValue(varname);
					if (v != null) {
						typecode = v.getType();
					} else {
						typecode = 0;
					}
				} else if (engine.registry.hasEntry(varname)) {
					typecode = engine.registry.getValue(varname).getType();
				} else {
					typecode = 0;
				}
				// Uses the same codes as getType, except that an array always gives 4 here, even
				// with one element.
				switch (typecode) {
				case 128:
					result = new Value2(engine, 1);
					break;
				case 131:
					result = new Value2(engine, 2);
					break;
				case 132:
					result = new Value2(engine, 3);
					break;
				case 4096:
					result = new Value2(engine, 4);
					break;
				default:
					result = new Value2(engine, 0);
					break;
				}
			}
		}
		return result;
	}

	// ====================================================================
	// Regular expression functions
	// --------------------------------------------------------------------

	private Value2 regexSplit(Value2 parameters, String funcName, int linenumber,
			String builtinName, int limit) {
		String text = ((Item) parameters.getItems().get(0)).getString();
		String pattern = ((Item) parameters.getItems().get(1)).getString();
		Value2 result = new Value2(engine, 4096, 0);
		try {
			// The pattern is compiled on each call. A syntax error throws before any piece is
			// added, and the catch then returns the whole text as one element.
			Matcher matcher = Pattern.compile(pattern).matcher(text);
			int pieceStart = 0;
			int pieces = 1;
			// Each match adds the piece before it and logs the match's text, offset and length.
			// With limit 2, ("a1b2c3", "[0-9]") stops after the first match, giving ["a", "b2c3"];
			// with limit 0 it gives ["a", "b", "c", ""].
			while (matcher.find()) {
				pieces++;
				result.getItems().add(new Item(engine, text.substring(pieceStart, matcher.start())));
				addLogEntry(matcher.group(), matcher.start(), matcher.group().length());
				pieceStart = matcher.end();
				if (limit != 0 && pieces >= limit) {
					break;
				}
			}
			// The text after the last match used is always added, so the result has one more piece
			// than the matches used.
			result.getItems().add(new Item(engine, text.substring(pieceStart, text.length())));
			return result;
		} catch (Exception e) {
			result.getItems().clear();
			result.getItems().add(new Item(engine, text));
		}
		return result;
	}

	private Value2 reSplit(Value2 parameters,
			String funcName, int linenumber) {
		clearLog();
		Value2 result = new Value2(engine, 4096, 0);
		int count = parameters.size2();
		if (count < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_SPLIT", funcName, linenumber);
			setLastError(8);
			// With only one argument, that argument is returned as a one-element array.
			if (count > 0) {
				result.getItems().add(new Item(engine, (Item) parameters.getItems().get(0)));
			}
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"RE_SPLIT", funcName, linenumber);
				setLastError(9);
			}
			int limit;
			if (count > 2) {
				if (!((Item) parameters.getItems().get(2)).isNumeric()) {
					engine.logger.reportWithTextValue(3, 9,
							"RE_SPLIT", funcName, linenumber);
					setLastError(9);
					// A non-numeric limit gives error 9 and the whole text as one element.
					result.getItems().add(new Item(engine, (Item) parameters.getItems().get(0)));
					return result;
				}
				limit = ((Item) parameters.getItems().get(2)).getInt();
				// A negative limit or a limit of 1 returns the whole text as one element without
				// searching, so the log stays empty.
				if (limit < 0 || limit == 1) {
					result.getItems().add(new Item(engine, (Item) parameters.getItems().get(0)));
					return result;
				}
			} else {
				limit = 0;
			}
			result = regexSplit(parameters, funcName, linenumber, "RE_SPLIT", limit);
		}
		return result;
	}

	private Value2 reReplace(Value2 parameters,
			String funcName, int linenumber) {
		clearLog();
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_REPLACE", funcName, linenumber);
			setLastError(8);
			// With fewer than three arguments, the first argument's text is returned, or "" when
			// there is none.
			result = new Value2(engine, parameters.size2() > 0 ? ((Item) parameters.getItems().get(0)).getString() : "");
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isText()
					|| !((Item) parameters.getItems().get(2)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"RE_REPLACE", funcName, linenumber);
				setLastError(9);
			}
			int limit = 0;
			if (parameters.size2() >= 4) {
				if (!((Item) parameters.getItems().get(3)).isInt()) {
					engine.logger.reportWithTextValue(3, 9,
							"RE_REPLACE", funcName, linenumber);
					setLastError(9);
				}
				// A count n > 0 allows at most n replacements, that is n + 1 pieces; 0 or a
				// negative count replaces every match. ("a1b2c3", "[0-9]", "-", 2) gives "a-b-c3".
				int count = ((Item) parameters.getItems().get(3)).getInt();
				limit = count <= 0 ? 0 : count + 1;
			}
			String text = ((Item) parameters.getItems().get(0)).getString();
			String replacement = ((Item) parameters.getItems().get(2)).getString();
			result = new Value2(engine, text);
			// Empty text or an empty pattern leaves the text unchanged.
			if (text.length() > 0 && ((Item) parameters.getItems().get(1)).getString().length() > 0) {
				// The pieces around the matches are joined with the replacement, which is inserted
				// literally: no group references are expanded. Without a match, or with a pattern
				// that fails to compile, there is one piece and the text comes back unchanged.
				Value2 pieces = regexSplit(parameters, funcName, linenumber, "RE_REPLACE", limit);
				StringBuffer joined = new StringBuffer();
				// The replacement goes between each pair of neighbouring pieces: "a1b2c3" split at
				// digits into "a", "b", "c" and "" and joined with "-" gives "a-b-c-".
				for (int i = 0; i < pieces.size2(); i++) {
					if (i > 0) {
						joined.append(replacement);
					}
					joined.append(((Item) pieces.getItems().get(i)).getString());
				}
				result = new Value2(engine, joined.toString());
			}
		}
		return result;
	}

	private Value2 reReplaceEx(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_REPLACEEX", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, parameters.size2() > 0 ? ((Item) parameters.getItems().get(0)).getString() : "");
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isText()
					|| !((Item) parameters.getItems().get(2)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"RE_REPLACEEX", funcName, linenumber);
				setLastError(9);
			}
			result = new Value2(engine, ((Item) parameters.getItems().get(0)).getString());
		}
		return result;
	}

	// ====================================================================
	// reSearch, reMatch, reGrep
	//   The pattern (Java regular expression syntax) is the second
	//   parameter. Empty text or an empty pattern gives 0 without an
	//   error; a pattern that fails to compile sets error 16.
	// --------------------------------------------------------------------

	private Value2 reSearch(Value2 parameters,
			String funcName, int linenumber) {
		// The log is cleared before any check, so a failed call leaves it empty rather than
		// holding an earlier result.
		clearLog();
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_SEARCH", funcName, linenumber);
			setLastError(8);
			return new Value2(engine, 0);
		}
		// Non-text arguments report error 9, but the search still runs on their text form.
		if (!((Item) parameters.getItems().get(0)).isText()
				|| !((Item) parameters.getItems().get(1)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"RE_SEARCH", funcName, linenumber);
			setLastError(9);
		}
		String text = ((Item) parameters.getItems().get(0)).getString();
		String pattern = ((Item) parameters.getItems().get(1)).getString();
		if (text.length() == 0 || pattern.length() == 0) {
			return new Value2(engine, 0);
		}
		try {
			// A match anywhere in the text gives 1; the whole match and its groups are logged.
			Matcher matcher = Pattern.compile(pattern).matcher(text);
			if (matcher.find()) {
				addLogGroups(text, matcher.toMatchResult());
				// ("abc123", "[0-9]+") gives 1 and logs the single entry ("123", 3, 3).
				return new Value2(engine, 1);
			}
		} catch (Exception e) {
			engine.logger.reportWithTextValue(3, 16,
					"RE_SEARCH", funcName, linenumber);
			setLastError(16);
		}
		return new Value2(engine, 0);
	}

	private Value2 reMatch(Value2 parameters,
			String funcName, int linenumber) {
		clearLog();
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_MATCH", funcName, linenumber);
			setLastError(8);
			return new Value2(engine, 0);
		}
		// Unlike reSearch, non-text arguments give 0.
		if (!((Item) parameters.getItems().get(0)).isText()
				|| !((Item) parameters.getItems().get(1)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"RE_MATCH", funcName, linenumber);
			setLastError(9);
			return new Value2(engine, 0);
		}
		String text = ((Item) parameters.getItems().get(0)).getString();
		String pattern = ((Item) parameters.getItems().get(1)).getString();
		if (text.length() == 0 || pattern.length() == 0) {
			return new Value2(engine, 0);
		}
		try {
			// The whole text must match.
			Matcher matcher = Pattern.compile(pattern).matcher(text);
			// ("ab", "a.") gives 1, while ("abc", "a.") gives 0, because matches needs the pattern
			// to cover the entire text.
			if (matcher.matches()) {
				addLogGroups(text, matcher.toMatchResult());
				return new Value2(engine, 1);
			}
		} catch (Exception e) {
			engine.logger.reportWithTextValue(3, 16,
					"RE_MATCH", funcName, linenumber);
			setLastError(16);
		}
		return new Value2(engine, 0);
	}

	private Value2 reGrep(Value2 parameters,
			String funcName, int linenumber) {
		clearLog();
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_GREP", funcName, linenumber);
			setLastError(8);
			return new Value2(engine, 0);
		}
		if (!((Item) parameters.getItems().get(0)).isText()
				|| !((Item) parameters.getItems().get(1)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"RE_GREP", funcName, linenumber);
			setLastError(9);
		}
		String text = ((Item) parameters.getItems().get(0)).getString();
		String pattern = ((Item) parameters.getItems().get(1)).getString();
		if (text.length() == 0 || pattern.length() == 0) {
			return new Value2(engine, 0);
		}
		// Counts the non-overlapping matches and logs each whole match, without groups. A pattern
		// that can match empty text counts one match per position: "x*" over "ab" gives 3.
		int count = 0;
		try {
			Matcher matcher = Pattern.compile(pattern).matcher(text);
			while (matcher.find()) {
				count++;
				// ("a1b22", "[0-9]+") gives 2, logging ("1", 1, 1) and ("22", 3, 2).
				addLogEntry(matcher.group(), matcher.start(), matcher.group().length());
			}
		} catch (Exception e) {
			engine.logger.reportWithTextValue(3, 16,
					"RE_GREP", funcName, linenumber);
			setLastError(16);
		}
		return new Value2(engine, count);
	}

	// ====================================================================
	// regexSearch
	//   Index (from 0) of the first later parameter matching the pattern
	//   given first, or -1
	// --------------------------------------------------------------------

	private Value2 regexSearch(Value2 parameters,
			String funcName, int linenumber) {
		int termCount = parameters.size2();
		Value2 result;
		if (termCount < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_ASEARCH", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1);
		} else {
			// The pattern comes first here, the reverse of reSearch, and this search leaves the
			// match log untouched.
			Item pattern = (Item) parameters.getItems().get(0);
			try {
				Pattern patternHandle = Pattern.compile(pattern.getString());
				for (int index = 1; index < termCount; index++) {
					if (patternHandle.matcher(((Item) parameters.getItems().get(index)).getString()).find()) {
						// The position is counted from the first candidate: ("^b", "apple",
						// "banana") gives 1.
						return new Value2(engine, index - 1);
					}
				}
			} catch (Exception e) {
				// A pattern that fails to compile gives -1 with no error code set.
				return new Value2(engine, -1);
			}
			result = new Value2(engine, -1);
		}
		return result;
	}

	// ====================================================================
	// regexSearchAll
	//   Indexes (from 0) of every later parameter matching the pattern
	//   given first
	// --------------------------------------------------------------------

	private Value2 regexSearchAll(Value2 parameters,
			String funcName, int linenumber) {
		int termCount = parameters.size2();
		if (termCount < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"RE_ASEARCHEX", funcName, linenumber);
			setLastError(8);
			// Too few arguments give integer -1 rather than an array.
			return new Value2(engine, -1);
		}
		Value2 result = new Value2(engine, 4096, 0);
		Item pattern = (Item) parameters.getItems().get(0);
		try {
			Pattern patternHandle = Pattern.compile(pattern.getString());
			for (int index = 1; index < termCount; index++) {
				if (patternHandle.matcher(((Item) parameters.getItems().get(index)).getString()).find()) {
					// Positions are counted from the first candidate, and an empty array means no
					// candidate matched.
					result.getItems().add(new Item(engine, index - 1));
				}
			}
		} catch (Exception e) {
			// A pattern that fails to compile yields an empty array with no error code set.
			return new Value2(engine, 4096, 0);
		}
		return result;
	}

	// ====================================================================
	// Character and encoding functions
	// --------------------------------------------------------------------

	private Value2 charCode(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CHRCODE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"CHRCODE", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, 0);
		} else if (((Item) parameters.getItems().get(0)).text.length() == 0) {
			engine.logger.reportWithTextValue(3, 10,
					"CHRCODE", funcName, linenumber);
			setLastError(10);
			result = new Value2(engine, 0);
		} else {
			int position;
			if (parameters.size2() >= 2) {
				if (!((Item) parameters.getItems().get(1)).isInt()) {
					engine.logger.reportWithTextValue(3, 9,
							"CHRCODE", funcName, linenumber);
					setLastError(9);
					return new Value2(engine, 0);
				}
				position = ((Item) parameters.getItems().get(1)).getInt();
				// The position is clamped into the text: ("abc", 9) reads 'c' and ("abc", -3)
				// reads 'a'. Without a position, the first character is used.
				if (position < 0) {
					position = 0;
				}
				// Clamping to length - 1 is only possible because empty text was refused earlier
				// with error 10.
				if (position >= ((Item) parameters.getItems().get(0)).text.length()) {
					position = ((Item) parameters.getItems().get(0)).text.length() - 1;
				}
			} else {
				position = 0;
			}
			result = new Value2(engine, ((Item) parameters.getItems().get(0)).text.charAt(position));
		}
		return result;
	}

	private Value2 isIntString(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ISINTSTR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"ISINTSTR", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, 0);
		} else {
			result = new Value2(engine,
					engine.isIntegerString(((Item) parameters.getItems().get(0)).text) ? 1 : 0);
		}
		return result;
	}

	private Value2 isRealString(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ISREALSTR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"ISREALSTR", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, 0);
		} else {
			// Integer text counts as real too, so "12" and "1.5" both give 1.
			result = new Value2(engine,
					!engine.isIntegerString(((Item) parameters.getItems().get(0)).text)
							&& !engine.isRealString(((Item) parameters.getItems().get(0)).text) ? 0 : 1);
		}
		return result;
	}

	private Value2 charsetTextToId(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CHARSETTEXTTOID", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"CHARSETTEXTTOID", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, -1, 0);
		} else {
			// The conversion of a charset name to an id is done by engine.charsetCode.
			result = new Value2(engine, engine.charsetCode(((Item) parameters.getItems().get(0)).text));
		}
		return result;
	}

	private Value2 charsetIdToText(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"CHARSETIDTOTEXT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else if (!((Item) parameters.getItems().get(0)).isNumeric()) {
			engine.logger.reportWithTextValue(3, 9,
					"CHARSETIDTOTEXT", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, -1, 0);
		} else {
			// The conversion of an id back to a name is done by engine.charsetName.
			result = new Value2(engine, engine.charsetName(((Item) parameters.getItems().get(0)).getInt()));
		}
		return result;
	}

	private Value2 stringBytes(Value2 parameters,
			String funcName, int linenumber) {
		int count = parameters.size2();
		Value2 result;
		if (count == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"GETSTRBYTES", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			// The charset defaults to the one engine.charsetName returns for id 0. A second
			// argument picks another by id, and a name of "default" in any case falls back to id
			// 0.
			String charsetName = engine.charsetName(0);
			if (count > 1) {
				charsetName = engine.charsetName(((Item) parameters.getItems().get(1)).getInt());
				if (charsetName.equalsIgnoreCase("default")) {
					charsetName = engine.charsetName(0);
				}
			}
			// The name must be one that Charset.forName accepts; nothing here catches its
			// exception.
			int length = byteLength(((Item) parameters.getItems().get(0)).getString(),
					Charset.forName(charsetName));
			result = new Value2(engine, length);
		}
		return result;
	}

	// ====================================================================
	// encodeString
	//   URL-encode (default) or Base64-encode the first argument in the
	//   charset given second
	// --------------------------------------------------------------------

	private Value2 encodeString(Value2 parameters,
			String funcName, int linenumber) {
		int count = parameters.size2();
		Value2 result;
		if (count == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"STRENCODE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			String charsetName = engine.charsetName(0);
			if (count > 1) {
				charsetName = engine.charsetName(((Item) parameters.getItems().get(1)).getInt());
				if (charsetName.equalsIgnoreCase("default")) {
					charsetName = engine.charsetName(0);
				}
			}
			// The method name is lowercased, and any value other than "base64" uses URL encoding.
			String method = count > 2 ? ((Item) parameters.getItems().get(2)).getString().toLowerCase() : "url";
			String text = ((Item) parameters.getItems().get(0)).getString();
			String encoded;
			try {
				// Flag 0 is Android's Base64.DEFAULT, which wraps long output onto separate lines.
				// URLEncoder turns a space into '+', so "a b" gives "a+b".
				encoded = method.equalsIgnoreCase("base64")
						? Base64.encodeToString(text.getBytes(charsetName), 0)
						: URLEncoder.encode(text, charsetName);
			} catch (Exception e) {
				// An unsupported charset name returns the text unchanged.
				return new Value2(engine, text);
			}
			result = new Value2(engine, encoded);
		}
		return result;
	}

	private Value2 decodeString(Value2 parameters,
			String funcName, int linenumber) {
		int count = parameters.size2();
		Value2 result;
		if (count == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"STRDECODE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 0);
		} else {
			String charsetName = engine.charsetName(0);
			if (count > 1) {
				charsetName = engine.charsetName(((Item) parameters.getItems().get(1)).getInt());
				if (charsetName.equalsIgnoreCase("default")) {
					charsetName = engine.charsetName(0);
				}
			}
			String method = count > 2 ? ((Item) parameters.getItems().get(2)).getString().toLowerCase() : "url";
			String text = ((Item) parameters.getItems().get(0)).getString();
			String decoded;
			try {
				// Base64 input is decoded to bytes and read back in the same charset. URLDecoder
				// turns '+' into a space, and malformed escapes throw and return the text
				// unchanged.
				decoded = method.equalsIgnoreCase("base64")
						? new String(Base64.decode(text.getBytes(charsetName), 0), charsetName)
						: URLDecoder.decode(text, charsetName);
			} catch (Exception e) {
				return new Value2(engine, text);
			}
			result = new Value2(engine, decoded);
		}
		return result;
	}

	// ====================================================================
	// Array functions
	// --------------------------------------------------------------------

	private Value2 arraySearch(Value2 parameters,
			String funcName, int linenumber) {
		int count = parameters.size2();
		// A candidate matches when key.operate(candidate) gives 1. The result counts from the
		// first candidate, so ("b", "a", "b") gives 1.
		if (count >= 2) {
			Item key = (Item) parameters.getItems().get(0);
			for (int index = 1; index < count; index++) {
				if (key.operate((Item) parameters.getItems().get(index)).getInt() == 1) {
					return new Value2(engine, index - 1);
				}
			}
			return new Value2(engine, -1);
		}
		// A single argument, a key with nothing to search, gives -1 without an error; only no
		// argument at all gives error 8.
		if (count < 1) {
			engine.logger.reportWithTextValue(3, 8,
					"ASEARCHEX", funcName, linenumber);
			setLastError(8);
		}
		return new Value2(engine, -1);
	}

	private Value2 arraySearchAll(Value2 parameters,
			String funcName, int linenumber) {
		int count = parameters.size2();
		Value2 result;
		if (count >= 2) {
			result = new Value2(engine, 4096, 0);
			Item key = (Item) parameters.getItems().get(0);
			for (int index = 1; index < count; index++) {
				// Matching candidates' positions are collected in order, and an empty array means
				// none matched.
				if (key.operate((Item) parameters.getItems().get(index)).getInt() == 1) {
					result.getItems().add(new Item(engine, index - 1));
				}
			}
			return result;
		}
		if (count < 1) {
			engine.logger.reportWithTextValue(3, 8,
					"ASEARCHEX", funcName, linenumber);
			setLastError(8);
		}
		result = new Value2(engine, 4096, 0);
		return result;
	}

	// ====================================================================
	// arraySort
	//   Sort the elements after the option by their strings: ascending by
	//   default ("string,ascent"), descending with "des"; with "index" the
	//   sorted elements' positions (from 0) are returned instead
	// --------------------------------------------------------------------

	private Value2 arraySort(Value2 parameters,
			String funcName, int linenumber) {
		int count = parameters.size2();
		Value2 result;
		if (count <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"ASORT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 4096, 0);
		} else if (count <= 1) {
			result = new Value2(engine, 4096, 0);
		} else {
			String option = ((Item) parameters.getItems().get(0)).getString();
			// A non-text or empty option falls back to ascending string order.
			if (!((Item) parameters.getItems().get(0)).isText() || option.length() == 0) {
				option = "string,ascent";
			}
			if (count > 2) {
				// subList is a view onto the parameter's item list, so the items are read in place
				// while only the index list is sorted.
				final List items = parameters.getItems().subList(1, count);
				final boolean descending = option.indexOf("des") != -1;
				List order = new ArrayList();
				for (int i = 0; i < items.size(); i++) {
					order.add(Integer.valueOf(i));
				}
				// Stable: equal strings keep their order in either direction.
				Collections.sort(order, new Comparator() {
					public int compare(Object a, Object b) {
						// Compares getString forms by UTF-16 code units, so "10" sorts before "9"
						// and uppercase before lowercase.
						int c = ((Item) items.get(((Integer) a).intValue())).getString()
								.compareTo(((Item) items.get(((Integer) b).intValue())).getString());
						return descending ? -c : c;
					}
				});
				result = new Value2(engine, 4096, 0);
				Iterator iterator = order.iterator();
				while (iterator.hasNext()) {
					int i = ((Integer) iterator.next()).intValue();
					// ("string,ascent", "b", "a", "c") gives ["a", "b", "c"]; with "string,index"
					// it gives the positions [1, 0, 2]. Any option containing "des", such as
					// "string,descent", reverses the order.
					result.getItems().add(option.indexOf("index") != -1 ? new Item(engine, i) : (Item) items.get(i));
				}
				return result;
			}
			// A single element is returned alone, or as position 0 when "index" is requested.
			result = new Value2(engine, 4096, 0);
			if (option.indexOf("index") != -1) {
				result.getItems().add(new Item(engine, 0));
			} else {
				result.getItems().add((Item) parameters.getItems().get(1));
			}
		}
		return result;
	}

	private Value2 split(Value2 parameters,
			String funcName, int linenumber) {
		int start = 0;
		int count = parameters.size2();
		Value2 result;
		if (count < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"SPLIT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, 4096, 0);
		} else {
			if (!((Item) parameters.getItems().get(0)).isText()
					|| !((Item) parameters.getItems().get(1)).isText()) {
				engine.logger.reportWithTextValue(3, 9,
						"SPLIT", funcName, linenumber);
				setLastError(9);
			}
			int limit;
			if (count > 2) {
				if (!((Item) parameters.getItems().get(2)).isNumeric()) {
					engine.logger.reportWithTextValue(3, 9,
							"SPLIT", funcName, linenumber);
					setLastError(9);
					return new Value2(engine, 4096, 0);
				}
				limit = ((Item) parameters.getItems().get(2)).getInt();
			} else {
				limit = 0;
			}
			result = new Value2(engine, 4096, 0);
			String text = ((Item) parameters.getItems().get(0)).getString();
			String delimiter = ((Item) parameters.getItems().get(1)).getString();
			// A limit of 1 or an empty delimiter returns the whole text as one element. A limit of
			// 0 or below never equals the piece count, so the text is split at every delimiter.
			if (limit != 1 && delimiter.length() != 0) {
				int delimiterLength = delimiter.length();
				int textLength = text.length();
				int pieces = 1;
				while (true) {
					int found = text.indexOf(delimiter, start);
					// ("a,b,,c", ",") gives ["a", "b", "", "c"]; with a limit of 2 it gives ["a",
					// "b,,c"].
					if (found == -1 || pieces == limit) {
						break;
					}
					result.getItems().add(new Item(engine, text.substring(start, found)));
					start = found + delimiterLength;
					pieces++;
				}
				result.getItems().add(new Item(engine, text.substring(start, textLength)));
				return result;
			}
			result.getItems().add(new Item(engine, ((Item) parameters.getItems().get(0)).getString()));
		}
		return result;
	}

	// ====================================================================
	// Settings
	// --------------------------------------------------------------------

	private Value2 saveVariables(Value2 parameters,
			String funcName, int linenumber) {
		if (parameters.size2() > 0) {
			String text = ((Item) parameters.getItems().get(0)).getString();
			// The first argument's text is passed to the loader as the save file name.
			engine.loader.save(text);
		} else {
			// With no argument, an empty file name is passed on (the default file).
			engine.loader.save("");
		}
		return new Value2(engine, -1, 0);
	}

	private Value2 restoreVariables(Value2 parameters,
			String funcName, int linenumber) {
		if (parameters.size2() > 0) {
			String text = ((Item) parameters.getItems().get(0)).getString();
			// Loading mirrors saving: a given name is passed on, and without one an empty name is
			// passed.
			engine.loader.readSaveFile(text);
		} else {
			engine.loader.readSaveFile("");
		}
		return new Value2(engine, -1, 0);
	}

	private Value2 setSetting(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"SETSETTING", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// The key and value are passed to the loader as a two-element pair, with a fresh empty
			// set.
			String[] setting = { ((Item) parameters.getItems().get(0)).getString(),
					((Item) parameters.getItems().get(1)).getString() };
			// After a setting is accepted, the log settings are reapplied, and 1 is returned; a
			// refused setting gives 0.
			if (engine.loader.applySetting(setting, new HashSet<>())) {
				engine.loader.applyLogSettings();
				result = new Value2(engine, 1);
			} else {
				result = new Value2(engine, 0);
			}
		}
		return result;
	}

	private Value2 getSetting(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() == 0) {
			engine.logger.reportWithTextValue(3, 8,
					"GETSETTING", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else if (((Item) parameters.getItems().get(0)).isText()) {
			String key = ((Item) parameters.getItems().get(0)).getString();
			// Keys are matched ignoring case. The five coreinfo keys are answered here, and any
			// other key is looked up through loader.getSetting.
			result = key.equalsIgnoreCase("coreinfo.version") ? new Value2(engine, "Tc549-1")
					: key.equalsIgnoreCase("coreinfo.path") ? new Value2(engine, engine.dictionaryPath)
					: key.equalsIgnoreCase("coreinfo.name") ? new Value2(engine, "YAYA")
					: key.equalsIgnoreCase("coreinfo.author") ? new Value2(engine, "Example Author")
					: key.equalsIgnoreCase("coreinfo.savefile") ? new Value2(engine, engine.loader.getDefaultFileName())
					: new Value2(engine, engine.loader.getSetting(key));
		} else {
			// Numeric keys 0 to 4 select fixed answers, and any other number gives error 12 and
			// (-1, 0).
			switch (((Item) parameters.getItems().get(0)).getInt()) {
			case 0:
				result = new Value2(engine, "Tc549-1");
				break;
			case 1:
				result = new Value2(engine, engine.loader.getCharsetDic());
				break;
			case 2:
				result = new Value2(engine, engine.dictionaryPath);
				break;
			case 3:
				result = new Value2(engine, "YAYA");
				break;
			case 4:
				result = new Value2(engine, "Example Author");
				break;
			default:
				engine.logger.reportWithTextValue(3, 12,
						"GETSETTING", funcName, linenumber);
				setLastError(12);
				result = new Value2(engine, -1, 0);
				break;
			}
		}
		return result;
	}

	// ====================================================================
	// execute
	//   Running external commands is not supported; always -1
	// --------------------------------------------------------------------

	private Value2 execute(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		// Every path returns -1; the branches differ only in whether error 8 or 9 is reported
		// first.
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"EXECUTE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1);
		} else if (!((Item) parameters.getItems().get(0)).isText()) {
			engine.logger.reportWithTextValue(3, 9,
					"EXECUTE", funcName, linenumber);
			setLastError(9);
			result = new Value2(engine, -1);
		} else {
			result = new Value2(engine, -1);
		}
		return result;
	}

	// ====================================================================
	// translate
	//   Replace each character of the second argument's set by the
	//   corresponding character of the third argument's set
	// --------------------------------------------------------------------

	private Value2 translate(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 3) {
			engine.logger.reportWithTextValue(3, 8,
					"TRANSLATE", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1);
		} else {
			String workingText = ((Item) parameters.getItems().get(0)).getString();
			String specText = ((Item) parameters.getItems().get(1)).getString();
			String targetText = ((Item) parameters.getItems().get(2)).getString();
			List specifiedChars = new ArrayList();
			List targetChars = new ArrayList();

			// Both sets are expanded by expandCharRange, and the expansion errors are reported
			// there.
			if (!expandCharRange(specifiedChars, specText, funcName, linenumber)) {
				result = new Value2(engine, -1);
			} else if (expandCharRange(targetChars, targetText, funcName, linenumber)) {
				// A shorter target set is padded with its last character
				if (specifiedChars.size() > targetChars.size() && targetChars.size() > 0) {
					engine.logger.reportWithTextValue(3, 12,
							"TRANSLATE", funcName, linenumber);
					setLastError(12);
					char lastChar = (Character) targetChars.get(targetChars.size() - 1);
					while (specifiedChars.size() > targetChars.size()) {
						targetChars.add(Character.valueOf(lastChar));
					}
				}

				int length = Math.min(specifiedChars.size(), targetChars.size());
				// Each pair is applied to the whole text in turn, so a character produced by one
				// pair can be changed again by a later one: ("ab", "ab", "bc") gives "bb" and then
				// "cc".
				for (int j = 0; j < length; j++) {
					workingText = workingText.replace(((Character) specifiedChars.get(j)).charValue(),
							((Character) targetChars.get(j)).charValue());
				}
				return new Value2(engine, workingText);
			} else {
				result = new Value2(engine, -1);
			}
		}
		return result;
	}

	// ====================================================================
	// expandCharRange
	//   Expand a character set such as "a-e" (with backslash escapes) into
	//   the list of its characters
	// --------------------------------------------------------------------

	boolean expandCharRange(List characters, String buffer,
			String funcName, int linenumber) {
		int length = buffer.length();
		for (int offset = 0; offset < length; offset++) {
			// A '-' with a character before it and one after it forms a range from the previous
			// character to the next. "a-c" gives a, b and c, and "a-c-e" reuses c as the start of
			// the second range, giving a to e.
			if (buffer.charAt(offset) == '-') {
				if (offset < length - 1 && characters.size() != 0) {
					offset++;
					char fc = (Character) characters.get(characters.size() - 1);
					characters.remove(characters.size() - 1);
					char lc = buffer.charAt(offset);
					// A reversed range such as "c-a" reports error 12 and adds neither end, since
					// the start was already removed.
					if (fc > lc) {
						engine.logger.reportWithTextValue(3, 12,
								"TRANSLATE", funcName, linenumber);
						setLastError(12);
					} else {
						if (fc != lc) {
							// Ranges are limited to 256 characters
							if (lc - fc >= 256) {
								engine.logger.reportWithTextValue(3, 12,
										"TRANSLATE", funcName, linenumber);
								setLastError(12);
								lc = (char) (fc + 255);
							}
							for (int code = fc; code <= lc; code++, code = (char) code) {
								characters.add(Character.valueOf((char) code));
							}
							continue;
						}
						// A range with equal ends such as "a-a" adds the single character back
						// once.
						characters.add(Character.valueOf(fc));
					}
				} else {
					// A leading or trailing '-' is added as a literal character, with error 12.
					engine.logger.reportWithTextValue(3, 12,
							"TRANSLATE", funcName, linenumber);
					setLastError(12);
					characters.add(Character.valueOf('-'));
				}
			} else if (buffer.charAt(offset) == '\\') {
				if (offset >= length - 1) {
					engine.logger.reportWithTextValue(3, 12,
							"TRANSLATE", funcName, linenumber);
					setLastError(12);
					// A backslash at the very end is added as itself, with error 12.
					characters.add(Character.valueOf('\\'));
				} else {
					offset++;
					char escaped = buffer.charAt(offset);
					// "\a" stands for the letter 'a' itself, "\e" for the escape character 27, and
					// any unlisted escaped character for itself. So "\-" gives a literal '-' that
					// starts no range.
					if (escaped == 'a') {
						characters.add(Character.valueOf('a'));
					} else if (escaped == 'b') {
						characters.add(Character.valueOf('\b'));
					} else if (escaped == 'e') {
						characters.add(Character.valueOf('\u001b'));
					} else if (escaped == 'f') {
						characters.add(Character.valueOf('\f'));
					} else if (escaped == 'n') {
						characters.add(Character.valueOf('\n'));
					} else if (escaped == 'r') {
						characters.add(Character.valueOf('\r'));
					} else if (escaped == 't') {
						characters.add(Character.valueOf('\t'));
					} else {
						characters.add(Character.valueOf(escaped));
					}
				}
			} else {
				characters.add(Character.valueOf(buffer.charAt(offset)));
			}
		}

		return true;
	}

	// ====================================================================
	// Bitwise functions
	// --------------------------------------------------------------------

	Value2 bitwiseAnd(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"BITWISE_AND", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// Error 8 is reported when there are fewer than two operands. The operands are read in
			// reverse order, which does not change the result for AND, OR or XOR.
			result = new Value2(engine, ((Item) parameters.getItems().get(1)).getInt()
					& ((Item) parameters.getItems().get(0)).getInt());
		}
		return result;
	}

	Value2 bitwiseOr(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"BITWISE_OR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			result = new Value2(engine, ((Item) parameters.getItems().get(1)).getInt()
					| ((Item) parameters.getItems().get(0)).getInt());
		}
		return result;
	}

	Value2 bitwiseXor(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"BITWISE_XOR", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			result = new Value2(engine, ((Item) parameters.getItems().get(1)).getInt()
					^ ((Item) parameters.getItems().get(0)).getInt());
		}
		return result;
	}

	Value2 bitwiseNot(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() <= 0) {
			engine.logger.reportWithTextValue(3, 8,
					"BITWISE_NOT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			// ~5 gives -6, since the complement flips every bit of the int.
			result = new Value2(engine, ~((Item) parameters.getItems().get(0)).getInt());
		}
		return result;
	}

	// ====================================================================
	// bitwiseShift
	//   Shift the first argument left by the second (right if negative)
	// --------------------------------------------------------------------

	Value2 bitwiseShift(Value2 parameters,
			String funcName, int linenumber) {
		Value2 result;
		if (parameters.size2() < 2) {
			engine.logger.reportWithTextValue(3, 8,
					"BITWISE_SHIFT", funcName, linenumber);
			setLastError(8);
			result = new Value2(engine, -1, 0);
		} else {
			int places = ((Item) parameters.getItems().get(1)).getInt();
			// Java uses only the low five bits of the shift count, so a shift of 33 acts like 1. A
			// zero or negative count shifts right with the sign kept: (-8, -1) gives -4 and (8, 0)
			// gives 8.
			if (places > 0) {
				result = new Value2(engine, ((Item) parameters.getItems().get(0)).getInt() << places);
			} else {
				result = new Value2(engine, ((Item) parameters.getItems().get(0)).getInt() >> Math.abs(places));
			}
		}
		return result;
	}

	// ====================================================================
	// Time functions
	// --------------------------------------------------------------------

	private Value2 unixTime(Value2 parameters,
			String funcName, int linenumber) {
		Date d = new Date();
		// Milliseconds since the epoch are divided down to seconds and cast to int.
		return new Value2(engine, (int) (d.getTime() / 1000L));
	}

	private Value2 getDateParts(Value2 parameters,
			String funcName, int linenumber) {
		// Uses the default time zone and locale of the device.
		Calendar c = Calendar.getInstance();
		Value2 result = new Value2(engine, 4096, 0);
		// The nine entries are year, month from 1, day of month, day of week (Sunday is 1), hour
		// from 0 to 23, minute, second, day of year, and a fixed 0.
		result.getItems().add(new Item(engine, c.get(Calendar.YEAR)));
		// Calendar months count from 0
		result.getItems().add(new Item(engine, c.get(Calendar.MONTH) + 1));
		result.getItems().add(new Item(engine, c.get(Calendar.DAY_OF_MONTH)));
		result.getItems().add(new Item(engine, c.get(Calendar.DAY_OF_WEEK)));
		result.getItems().add(new Item(engine, c.get(Calendar.HOUR_OF_DAY)));
		result.getItems().add(new Item(engine, c.get(Calendar.MINUTE)));
		result.getItems().add(new Item(engine, c.get(Calendar.SECOND)));
		result.getItems().add(new Item(engine, c.get(Calendar.DAY_OF_YEAR)));
		result.getItems().add(new Item(engine, 0));
		return result;
	}

	Value2 newZeroList() {
		// Code 57 answers with five integer zeros.
		Value2 result = new Value2(engine, 4096, 0);
		result.getItems().add(new Item(engine, 0));
		result.getItems().add(new Item(engine, 0));
		result.getItems().add(new Item(engine, 0));
		result.getItems().add(new Item(engine, 0));
		result.getItems().add(new Item(engine, 0));
		return result;
	}

	// Seconds since boot
	Value2 elapsedSeconds(Value2 parameters, ScopeStack2 contextScopes,
			String funcName, int linenumber) {
		// SystemClock.elapsedRealtime includes time spent in deep sleep; the milliseconds are
		// divided down to seconds.
		return new Value2(engine, (int) (SystemClock.elapsedRealtime() / 1000L));
	}

	// ====================================================================
	// licenseText
	//   Version and licence notices as an array of lines
	// --------------------------------------------------------------------

	private Value2 licenseText() {
		// Each line of the notices is a separate array element, and an empty string stands for a
		// blank line.
		Value2 r = new Value2(engine, 4096, 0);
		r.getItems().add(new Item(engine, "YAYATc549-1"));
		r.getItems().add(new Item(engine, "Copyright (C) 2007 - 2013, Example Author"));
		r.getItems().add(new Item(engine, "All rights reserved."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "Redistribution and use in source and binary forms, with or without"));
		r.getItems().add(new Item(engine, "modification, are permitted provided that the following conditions"));
		r.getItems().add(new Item(engine, "are met:"));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, " 1. Redistributions of source code must retain the above copyright"));
		r.getItems().add(new Item(engine, "    notice, this list of conditions and the following disclaimer."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, " 2. Redistributions in binary form must reproduce the above copyright"));
		r.getItems().add(new Item(engine, "    notice, this list of conditions and the following disclaimer in the"));
		r.getItems().add(new Item(engine, "    documentation and/or other materials provided with the distribution."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, " 3. The names of its contributors may not be used to endorse or promote "));
		r.getItems().add(new Item(engine, "    products derived from this software without specific prior written "));
		r.getItems().add(new Item(engine, "    permission."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS"));
		r.getItems().add(new Item(engine, "\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT"));
		r.getItems().add(new Item(engine, "LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR"));
		r.getItems().add(new Item(engine, "A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE COPYRIGHT OWNER OR"));
		r.getItems().add(new Item(engine, "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,"));
		r.getItems().add(new Item(engine, "EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,"));
		r.getItems().add(new Item(engine, "PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR"));
		r.getItems().add(new Item(engine, "PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF"));
		r.getItems().add(new Item(engine, "LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING"));
		r.getItems().add(new Item(engine, "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS"));
		r.getItems().add(new Item(engine, "SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "---MT19937---"));
		r.getItems().add(new Item(engine, "Copyright (C) 1997 - 2002, First Author and Second Author,"));
		r.getItems().add(new Item(engine, "All rights reserved."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "Redistribution and use in source and binary forms, with or without"));
		r.getItems().add(new Item(engine, "modification, are permitted provided that the following conditions"));
		r.getItems().add(new Item(engine, "are met:"));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, " 1. Redistributions of source code must retain the above copyright"));
		r.getItems().add(new Item(engine, "    notice, this list of conditions and the following disclaimer."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, " 2. Redistributions in binary form must reproduce the above copyright"));
		r.getItems().add(new Item(engine, "    notice, this list of conditions and the following disclaimer in the"));
		r.getItems().add(new Item(engine, "    documentation and/or other materials provided with the distribution."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, " 3. The names of its contributors may not be used to endorse or promote "));
		r.getItems().add(new Item(engine, "    products derived from this software without specific prior written "));
		r.getItems().add(new Item(engine, "    permission."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS"));
		r.getItems().add(new Item(engine, "\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT"));
		r.getItems().add(new Item(engine, "LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR"));
		r.getItems().add(new Item(engine, "A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE COPYRIGHT OWNER OR"));
		r.getItems().add(new Item(engine, "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,"));
		r.getItems().add(new Item(engine, "EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,"));
		r.getItems().add(new Item(engine, "PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR"));
		r.getItems().add(new Item(engine, "PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF"));
		r.getItems().add(new Item(engine, "LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING"));
		r.getItems().add(new Item(engine, "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS"));
		r.getItems().add(new Item(engine, "SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "---zlib---"));
		r.getItems().add(new Item(engine, "(C) 1995-2002 Third Author and Fourth Author"));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "This software is provided 'as-is', without any express or implied"));
		r.getItems().add(new Item(engine, "warranty.  In no event will the authors be held liable for any damages"));
		r.getItems().add(new Item(engine, "arising from the use of this software."));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "Permission is granted to anyone to use this software for any purpose,"));
		r.getItems().add(new Item(engine, "including commercial applications, and to alter it and redistribute it"));
		r.getItems().add(new Item(engine, "freely, subject to the following restrictions:"));
		r.getItems().add(new Item(engine, ""));
		r.getItems().add(new Item(engine, "1. The origin of this software must not be misrepresented; you must not"));
		r.getItems().add(new Item(engine, " claim that you wrote the original software. If you use this software"));
		r.getItems().add(new Item(engine, " in a product, an acknowledgment in the product documentation would be"));
		r.getItems().add(new Item(engine, " appreciated but is not required."));
		r.getItems().add(new Item(engine, "2. Altered source versions must be plainly marked as such, and must not be"));
		r.getItems().add(new Item(engine, " misrepresented as being the original software."));
		r.getItems().add(new Item(engine, "3. This notice may not be removed or altered from any source distribution."));
		r.getItems().add(new Item(engine, ""));
		return r;
	}
}
