/*
 * Runs a script engine behind a string request and response. The constructor stores the dictionary
 * path and the Android context, then init builds the helper objects (SettingsFile, ErrorReporter,
 * BuiltinFunctions2, KeywordTable, PropertyMap, Interpreter, YayaScriptParser, ExpressionChecker),
 * each handed this engine. request turns the request text into bytes through the settings loader
 * and returns whatever parseResponse makes of them. The class also holds the static tables the
 * helpers can read: system function names, operator symbols with their parallel kind, arity and
 * priority arrays, keywords, choice modes, and message texts in english and japanese. The
 * remaining methods are shared helpers for quote-aware searching and splitting, trimming, token
 * classification, number-string checks, charset mapping, a reversible byte transform with file
 * re-encoding into the cache directory, and binary operators on Value2 and Item values chosen by a
 * combined type code.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AyaEngine extends JNIShiori {
	/**
	 * Static list of system function names, visible to the package so other classes there can
	 * reach it. Entries such as EmBeD_HiStOrY keep their mixed case exactly as written.
	 */
	static final String[] systemFunctionNames = {"TOINT", "TOREAL", "TOSTR", "GETTYPE", "ISFUNC", "ISVAR", "LOGGING", "GETLASTERROR",
			"LOADLIB", "UNLOADLIB", "REQUESTLIB", "CHARSETLIB", "RAND", "FLOOR", "CEIL", "ROUND", "SIN", "COS", "TAN",
			"LOG", "LOG10", "POW", "SQRT", "STRSTR", "STRLEN", "REPLACE", "SUBSTR", "ERASE", "INSERT", "TOUPPER",
			"TOLOWER", "CUTSPACE", "TOBINSTR", "TOHEXSTR", "BINSTRTOI", "HEXSTRTOI", "CHR", "FOPEN", "FCLOSE", "FREAD",
			"FWRITE", "FWRITE2", "FCOPY", "FMOVE", "MKDIR", "RMDIR", "FDEL", "FRENAME", "FSIZE", "FENUM", "FCHARSET",
			"ARRAYSIZE", "SETDELIM", "EVAL", "ERASEVAR", "GETTIME", "GETTICKCOUNT", "GETMEMINFO", "RE_SEARCH",
			"RE_MATCH", "RE_GREP", "EmBeD_HiStOrY", "SETLASTERROR", "RE_REPLACE", "RE_SPLIT", "RE_GETSTR", "RE_GETPOS",
			"RE_GETLEN", "CHRCODE", "ISINTSTR", "ISREALSTR", "IARRAY", "SPLITPATH", "CVINT", "CVSTR", "CVREAL",
			"LETTONAME", "LSO", "STRFORM", "ANY", "SAVEVAR", "GETSTRBYTES", "ASEARCH", "ASEARCHEX", "GETDELIM",
			"GETSETTING", "ASIN", "ACOS", "ATAN", "SPLIT", "FATTRIB", "GETFUNCLIST", "GETVARLIST", "RE_REPLACEEX",
			"CHARSETLIBEX", "CHARSETTEXTTOID", "CHARSETIDTOTEXT", "BITWISE_AND", "BITWISE_OR", "BITWISE_XOR",
			"BITWISE_NOT", "BITWISE_SHIFT", "ZEN2HAN", "HAN2ZEN", "CVAUTO", "TOAUTO", "FREADBIN", "FWRITEBIN",
			"RESTOREVAR", "GETCALLSTACK", "GETSTRURLENCODE", "GETSTRURLDECODE", "SINH", "COSH", "TANH", "GETSECCOUNT",
			"READFMO", "FDIGEST", "EXECUTE", "SETSETTING", "DUMPVAR", "FSEEK", "FTELL", "LICENSE", "STRENCODE",
			"STRDECODE", "EXECUTE_WAIT", "RE_OPTION", "FREADENCODE", "GETTYPEEX", "RE_ASEARCHEX", "RE_ASEARCH", "ASORT",
			"TRANSLATE", "FDELETE"};
	/**
	 * Operator spellings. The index of a symbol here selects its entries in operatorKinds,
	 * operatorArities and operatorPriorities, so all four arrays, 40 entries each, must be edited
	 * together. classifyToken and classifyName search names for these as substrings, so a name
	 * that merely contains _in_ counts as holding an operator.
	 */
	static final String[] operatorSymbols = {",", "+", "-", "*", "/", "%", "==", "!=", ">=", "<=", ">", "<", "_in_", "!_in_", "||",
			"&&", "&", "!", "++", "--", "=", "+=", "-=", "*=", "/=", "%=", ":=", "+:=", "-:=", "*:=", "/:=", "%:=",
			",=", "(", ")", "[", "]", "_Op_FuNc_PaRaM_", "_Op_ArArY_OrDeR_", "_Op_SySfUnC_PaRaM_"};
	/**
	 * Reserved words. classifyToken and classifyName match them ignoring case, so IF or While
	 * count as reserved too.
	 */
	private static final String[] keywords = {"if", "elseif", "else", "case", "when", "others", "switch", "while", "for",
			"break", "continue", "return", "foreach", "parallel", "void"};
	// indexed like operatorSymbols
	static final int[] operatorKinds = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 4, 5, 2, 2, 1, 1, 2, 2, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3,
			3, 2, 1, 1, 1, 1, 15, 16, 18};
	// indexed like operatorSymbols
	static final int[] operatorArities = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			2, 2, 1, 1, 1, 1, 1, 1, 1};
	// operator priorities, indexed like operatorSymbols
	static final int[] operatorPriorities = {0, 7, 7, 8, 8, 8, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 6, 10, 9, 9, 2, 1, 1, 1, 1, 1, 2,
			1, 1, 1, 1, 1, 1, 20, -20, 20, -20, 11, 11, 11};
	/**
	 * Five mode words, kept in a fixed order for other classes in the package.
	 */
	static final String[] functionChoiceModes = {"random", "nonoverlap", "sequential", "void", "array"};
	/**
	 * One-entry table holding an empty header string. messageTable never returns it.
	 */
	private static final String[] messageHeaderJa = {""};
	/**
	 * Japanese error texts. Entry n starts with code E followed by n in four digits, the same code
	 * as the entry at that index in errorMessagesEn, so the two tables must grow together.
	 */
	private static final String[] errorMessagesJa = {"error E0000 : \u672a\u77e5\u306e\u30a8\u30e9\u30fc\u3067\u3059.",
			"error E0001 : \u5bfe\u5fdc\u3059\u308b\u95a2\u6570\u540d\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093.",
			"error E0002 : '}' \u904e\u591a\u3067\u3059.",
			"error E0003 : \u4e0d\u6b63\u306a\u95a2\u6570\u540d\u3067\u3059.",
			"error E0004 : \u89e3\u6790\u4e0d\u80fd. '{' \u304c\u5fc5\u8981\u3068\u5224\u65ad\u3055\u308c\u307e\u3059.",
			"error E0005 : \u30d5\u30a1\u30a4\u30eb\u3092\u958b\u3051\u307e\u305b\u3093.",
			"error E0006 : \u7c21\u6613\u914d\u5217\u306e\u5909\u6570\u540d\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0007 : \u4e0d\u5b8c\u5168\u306a\u6587\u5b57\u5217\u5b9a\u6570\u3067\u3059.",
			"error E0008 : \u4e0d\u6b63\u306a\u30c0\u30d6\u30eb\u30af\u30a9\u30fc\u30c6\u30fc\u30b7\u30e7\u30f3\u3067\u3059.",
			"error E0009 : \u5185\u90e8\u30a8\u30e9\u30fc1\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0010 : \u89e3\u6790\u4e0d\u80fd\u306a\u6587\u5b57\u5217.",
			"error E0011 : \u5909\u6570\u540d(?)\u306b\u4f7f\u7528\u3067\u304d\u306a\u3044\u6587\u5b57\u304c\u542b\u307e\u308c\u3066\u3044\u307e\u3059.",
			"error E0012 : \u5909\u6570\u540d\u304c\u4e88\u7d04\u8a9e\u3068\u4e00\u81f4\u3057\u3066\u3044\u307e\u3059.",
			"error E0013 : \u540c\u4e00\u540d\u306e\u95a2\u6570\u304c\u91cd\u8907\u3057\u3066\u5b9a\u7fa9\u3055\u308c\u3066\u3044\u307e\u3059.",
			"error E0014 : \u7c21\u6613\u914d\u5217\u306e\u5e8f\u6570\u304c\u7a7a\u3067\u3059.",
			"error E0015 : \u5185\u90e8\u30a8\u30e9\u30fc2\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0016 : \u5185\u90e8\u30a8\u30e9\u30fc3\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0017 : \u6587\u5b57\u5217\u4e2d\u306b\u57cb\u3081\u8fbc\u307e\u308c\u305f\u7c21\u6613\u914d\u5217\u306e\u5909\u6570\u540d\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0018 : \u6587\u5b57\u5217\u4e2d\u306b\u57cb\u3081\u8fbc\u307e\u308c\u305f\u7c21\u6613\u914d\u5217\u306e\u5e8f\u6570\u304c\u7a7a\u3067\u3059.",
			"error E0019 : \u5f0f\u306e()\u304c\u9589\u3058\u3066\u3044\u307e\u305b\u3093.",
			"error E0020 : \u7c21\u6613\u914d\u5217\u306e[]\u304c\u4e0d\u6b63\u3001\u3082\u3057\u304f\u306f\u9589\u3058\u3066\u3044\u307e\u305b\u3093.",
			"error E0021 : \u5185\u90e8\u30a8\u30e9\u30fc4\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0022 : \u6570\u5f0f\u306e\u8a18\u8ff0\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059.",
			"error E0023 : ','\u3067\u533a\u5207\u3089\u308c\u305f\u8981\u7d20\u3092\u6b63\u3057\u304f\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093.",
			"error E0024 : ','\u3067\u533a\u5207\u3089\u308c\u305f\u8981\u7d20\u3092\u6b63\u3057\u304f\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093.",
			"error E0025 : ','\u3067\u533a\u5207\u3089\u308c\u305f\u5f15\u6570\u306b\u5bfe\u5fdc\u3059\u308b\u95a2\u6570\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093.",
			"error E0026 : \u5185\u90e8\u30a8\u30e9\u30fc5\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0027 : \u6709\u52b9\u306a\u8981\u7d20\u304c\u4f55\u3082\u8a18\u8ff0\u3055\u308c\u3066\u3044\u307e\u305b\u3093.",
			"error E0028 : \u5185\u90e8\u30a8\u30e9\u30fc23\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0029 : \u3053\u306e\u4ee3\u5165\u306f\u51e6\u7406\u3067\u304d\u307e\u305b\u3093.",
			"error E0030 : \u4e0d\u6b63\u306a\u91cd\u8907\u56de\u907f\u30e2\u30fc\u30c9\u304c\u6307\u5b9a\u3055\u308c\u307e\u3057\u305f.",
			"error E0031 : \u5185\u90e8\u30a8\u30e9\u30fc6\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0032 : \u5fc5\u9808\u306e\u95a2\u6570\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0033 : \u5185\u90e8\u30a8\u30e9\u30fc7\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0034 : \u5185\u90e8\u30a8\u30e9\u30fc8\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0035 : 'if'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0036 : 'elseif'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0037 : 'else'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0038 : 'switch'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0039 : 'while'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0040 : 'for'\u306e\u7d42\u4e86\u6761\u4ef6\u5f0f\u304c\u7570\u5e38\u3067\u3059.",
			"error E0041 : 'for'\u306e\u30eb\u30fc\u30d7\u5f0f\u304c\u7570\u5e38\u3067\u3059.",
			"error E0042 : 'for'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0043 : 'foreach'\u306e\u5024\u53d6\u5f97\u5909\u6570\u304c\u4e0d\u6b63\u3067\u3059.",
			"error E0044 : 'foreach'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0045 : 'when'\u30e9\u30d9\u30eb\u306b\u5b9a\u6570\u3067\u306a\u3044\u8981\u7d20\u304c\u8a18\u8ff0\u3055\u308c\u3066\u3044\u307e\u3059.",
			"error E0046 : 'when'\u30e9\u30d9\u30eb\u306b\u306f\u3001\u5909\u6570/\u95a2\u6570\u3092\u57cb\u3081\u8fbc\u3093\u3060\u6587\u5b57\u5217\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093.",
			"error E0047 : \u5bfe\u5fdc\u3059\u308b'if'\u3001'elseif'\u3082\u3057\u304f\u306f'case'\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093.",
			"error E0048 : \u5f0f\u306e()\u304c\u9589\u3058\u3066\u3044\u307e\u305b\u3093.",
			"error E0049 : \u5185\u90e8\u30a8\u30e9\u30fc9\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0050 : 'when'\u30e9\u30d9\u30eb\u306b\u5b9a\u6570\u3067\u306a\u3044\u8981\u7d20\u304c\u8a18\u8ff0\u3055\u308c\u3066\u3044\u307e\u3059.",
			"error E0051 : 'case'\u306b\u7d9a\u304f'{'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0052 : \u5185\u90e8\u30a8\u30e9\u30fc10\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0053 : 'when'\u30e9\u30d9\u30eb\u306e\u66f8\u5f0f\u304c\u4e0d\u6b63\u3067\u3059.",
			"error E0054 : 'when'\u30e9\u30d9\u30eb\u306e\u66f8\u5f0f\u304c\u4e0d\u6b63\u3067\u3059.",
			"error E0055 : \u5185\u90e8\u30a8\u30e9\u30fc11\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0056 : \u5185\u90e8\u30a8\u30e9\u30fc12\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0057 : \u5909\u6570\u5024\u3092\u30d5\u30a1\u30a4\u30eb\u306b\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093.",
			"error E0058 : \u5185\u90e8\u30a8\u30e9\u30fc13\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0059 : \u6570\u5f0f\u306e\u8a18\u8ff0\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059.",
			"error E0060 : \u6587\u5b57\u5217\u4e2d\u306b\"%()\"\u3067\u57cb\u3081\u8fbc\u307e\u308c\u305f\u8981\u7d20\u306e()\u304c\u9589\u3058\u3066\u3044\u307e\u305b\u3093.",
			"error E0061 : \u6587\u5b57\u5217\u4e2d\u306b\"%()\"\u3067\u57cb\u3081\u8fbc\u307e\u308c\u305f\u8981\u7d20\u304c\u7a7a\u3067\u3059.",
			"error E0062 : \u5185\u90e8\u30a8\u30e9\u30fc14\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0063 : 'when'\u306b\u5bfe\u5fdc\u3059\u308b'case'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0064 : 'when'\u306b\u5bfe\u5fdc\u3059\u308b'case'\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0065 : 'when'\u30e9\u30d9\u30eb\u306e\u66f8\u5f0f\u304c\u4e0d\u6b63\u3067\u3059.",
			"error E0066 : 'when'\u30e9\u30d9\u30eb\u306e\u66f8\u5f0f\u304c\u4e0d\u6b63\u3067\u3059.",
			"error E0067 : \u5185\u90e8\u30a8\u30e9\u30fc15\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0068 : \u3053\u306e'elseif'\u3082\u3057\u304f\u306f'when'\u3092\u51e6\u7406\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f.",
			"error E0069 : \u3053\u306e'else'\u3082\u3057\u304f\u306f'others'\u3092\u51e6\u7406\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f.",
			"error E0070 : \u5185\u90e8\u30a8\u30e9\u30fc16\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0071 : \u5b58\u5728\u3057\u306a\u3044\u95a2\u6570\u3092\u5b9f\u884c\u3057\u3088\u3046\u3068\u3057\u3066\u3044\u307e\u3059.",
			"error E0072 : \u7c21\u6613\u914d\u5217\u306e\u5909\u6570\u540d\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0073 : \u7c21\u6613\u914d\u5217\u306e\u4f7f\u7528\u6cd5\u306b\u4e0d\u6b63\u304c\u3042\u308a\u307e\u3059. \u5909\u6570\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093.",
			"error E0074 : \u30d7\u30ea\u30d7\u30ed\u30bb\u30c3\u30b5\u306e\u66f8\u5f0f\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059.",
			"error E0075 : \u30d7\u30ea\u30d7\u30ed\u30bb\u30c3\u30b5\u306e\u66f8\u5f0f\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059.",
			"error E0076 : \u4e0d\u6b63\u306a\u30d7\u30ea\u30d7\u30ed\u30bb\u30b9\u540d\u3067\u3059.",
			"error E0077 : \u5185\u90e8\u30a8\u30e9\u30fc17\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0078 : \u6587\u5b57\u5217\u4e2d\u306b'%[]'\u3067\u57cb\u3081\u8fbc\u307e\u308c\u305f\u8981\u7d20\u306e[]\u304c\u9589\u3058\u3066\u3044\u307e\u305b\u3093.",
			"error E0079 : \u6587\u5b57\u5217\u4e2d\u306b'%[]'\u3067\u57cb\u3081\u8fbc\u307e\u308c\u305f\u8981\u7d20\u304c\u7a7a\u3067\u3059.",
			"error E0080 : \u5185\u90e8\u30a8\u30e9\u30fc18\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0081 : '%[]'\u306b\u5148\u884c\u3059\u308b\u95a2\u6570\u3001\u3082\u3057\u304f\u306f\u5909\u6570\u306e\u547c\u3073\u51fa\u3057\u304c\u3042\u308a\u307e\u305b\u3093.",
			"error E0082 : \u5185\u90e8\u30a8\u30e9\u30fc19\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0083 : \u5185\u90e8\u30a8\u30e9\u30fc20\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0084 : \u5185\u90e8\u30a8\u30e9\u30fc21\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0085 : \u5185\u90e8\u30a8\u30e9\u30fc22\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0086 : \u66f8\u5f0f\u30a8\u30e9\u30fc.",
			"error E0087 : \u30d5\u30a3\u30fc\u30c9\u30d0\u30c3\u30af\u6f14\u7b97\u5b50\u306e\u4f4d\u7f6e\u304c\u4e0d\u6b63\u3067\u3059.",
			"error E0088 : \u5185\u90e8\u30a8\u30e9\u30fc24\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0089 : \u5185\u90e8\u30a8\u30e9\u30fc25\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0090 : \u5185\u90e8\u30a8\u30e9\u30fc26\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0091 : \u5185\u90e8\u30a8\u30e9\u30fc27\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"error E0092 : ()\u3001\u3082\u3057\u304f\u306f[]\u306b\u7d9a\u304f\u6f14\u7b97\u5b50\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093.",
			"error E0093 : \u4e0d\u6b63\u306a\u30b7\u30f3\u30b0\u30eb\u30af\u30a9\u30fc\u30c6\u30fc\u30b7\u30e7\u30f3\u3067\u3059.",
			"error E0094 : \u8f9e\u66f8\u5185\u90e8\u3067{}\u304c\u4e0d\u6b63\u3001\u3082\u3057\u304f\u306f\u9589\u3058\u3066\u3044\u307e\u305b\u3093."};
	/**
	 * Japanese warning texts, W0000 to W0022, aligned index by index with warningMessagesEn.
	 */
	private static final String[] warningMessagesJa = {"warning W0000 : \u6587\u6cd5\u30a8\u30e9\u30fc. \u3053\u306e\u884c\u306f\u7121\u8996\u3057\u307e\u3059.",
			"warning W0001 : \u3053\u306e\u884c\u306e\u5909\u6570\u306e\u5fa9\u5143\u306b\u5931\u6557\u3057\u307e\u3057\u305f. \u3053\u306e\u884c\u3092\u89e3\u6790\u3067\u304d\u307e\u305b\u3093.",
			"warning W0002 : \u3053\u306e\u884c\u306e\u5909\u6570\u306e\u5fa9\u5143\u306b\u5931\u6557\u3057\u307e\u3057\u305f. \u5909\u6570\u540d\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f.",
			"warning W0003 : \u3053\u306e\u884c\u306e\u5909\u6570\u306e\u5fa9\u5143\u306b\u5931\u6557\u3057\u307e\u3057\u305f. \u5909\u6570\u5024\u307e\u305f\u306f\u30c7\u30ea\u30df\u30bf\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f.",
			"warning W0004 : \u3053\u306e\u884c\u306e\u5909\u6570\u306e\u5fa9\u5143\u306b\u5931\u6557\u3057\u307e\u3057\u305f. \u5909\u6570\u5024\u304c\u4e0d\u6b63\u3067\u3059.",
			"warning W0005 : \u3053\u306e\u884c\u306e\u5909\u6570\u306e\u5fa9\u5143\u306b\u5931\u6557\u3057\u307e\u3057\u305f. \u30c7\u30ea\u30df\u30bf\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f.",
			"warning W0006 : \u3053\u306e\u884c\u3092\u51e6\u7406\u4e2d\u306b\u5185\u90e8\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f. \u3053\u306e\u884c\u3092\u89e3\u6790\u3067\u304d\u307e\u305b\u3093.",
			"warning W0007 : \u3053\u306e\u5909\u6570\u306e\u5024\u3092\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f.",
			"warning W0008 : \u5f15\u6570\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059.",
			"warning W0009 : \u5f15\u6570\u306e\u578b\u304c\u4e0d\u6b63\u3067\u3059.",
			"warning W0010 : \u7a7a\u6587\u5b57\u306f\u6307\u5b9a\u3067\u304d\u307e\u305b\u3093.",
			"warning W0011 : \u7d50\u679c\u3092\u5909\u6570\u306b\u5bfe\u3057\u3066\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093.",
			"warning W0012 : \u6307\u5b9a\u3055\u308c\u305f\u5024\u306f\u7bc4\u56f2\u5916\u3001\u3082\u3057\u304f\u306f\u7121\u52b9\u3067\u3059.",
			"warning W0013 : \u51e6\u7406\u306b\u5931\u6557\u3057\u307e\u3057\u305f.",
			"warning W0014 : \u6307\u5b9a\u3055\u308c\u305f\u30e9\u30a4\u30d6\u30e9\u30ea\u306f\u30ed\u30fc\u30c9\u3055\u308c\u3066\u3044\u307e\u305b\u3093.",
			"warning W0015 : \u6307\u5b9a\u3055\u308c\u305f\u30d5\u30a1\u30a4\u30eb\u306f\u30aa\u30fc\u30d7\u30f3\u3057\u3066\u3044\u307e\u305b\u3093.",
			"warning W0016 : \u6b63\u898f\u8868\u73fe\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059. \u51e6\u7406\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f.",
			"warning W0017 : \u6b63\u898f\u8868\u73fe\u51e6\u7406\u4e2d\u306b\u672a\u5b9a\u7fa9\u306e\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f.",
			"warning W0018 : \u5909\u6570\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044.",
			"warning W0019 : \u5272\u308a\u7b97\u306b\u30bc\u30ed\u3092\u6307\u5b9a\u3059\u308b\u3053\u3068\u306f\u3067\u304d\u307e\u305b\u3093.",
			"warning W0020 : \u9023\u60f3\u914d\u5217\u306e\u751f\u6210\u306b\u306f\u5076\u6570\u500b\u306e\u8981\u7d20\u304c\u5fc5\u8981\u3067\u3059.",
			"warning W0021 : \u7a7a\u306e\u30d2\u30a2\u30c9\u30ad\u30e5\u30e1\u30f3\u30c8\u304c\u3042\u308a\u307e\u3059.",
			"warning W0022 : \u30d2\u30a2\u30c9\u30ad\u30e5\u30e1\u30f3\u30c8\u958b\u59cb\u6587\u5b57\u5217\u304c(\u30d2\u30a2\u30c9\u30ad\u30e5\u30e1\u30f3\u30c8\u4e2d\u306b)\u898b\u3064\u304b\u308a\u307e\u3057\u305f."};
	/**
	 * Japanese note texts N0000 and N0001, aligned with noteMessagesEn.
	 */
	private static final String[] noteMessagesJa = {"note N0000 : \u524d\u56de\u5b9f\u884c\u6642\u306e\u5909\u6570\u5024\u306e\u5fa9\u5143\u306f\u884c\u308f\u308c\u307e\u305b\u3093\u3067\u3057\u305f.",
			"note N0001 : \u7121\u52b9\u306a\u6587\u5b57\u30b3\u30fc\u30c9\u30bb\u30c3\u30c8\u304c\u6307\u5b9a\u3055\u308c\u307e\u3057\u305f. OS\u306e\u30c7\u30d5\u30a9\u30eb\u30c8\u5024\u3092\u4f7f\u7528\u3057\u307e\u3059."};
	/**
	 * Japanese texts for the log's own lines, ten entries in the same order as logMessagesEn. The
	 * third entry is empty in both languages. messageTable returns this table for severities other
	 * than 2, 3 and 4.
	 */
	private static final String[] logMessagesJa = {"// \u6587\u3000\u30ea\u30af\u30a8\u30b9\u30c8\u30ed\u30b0\n// load \u6642\u523b : ",
			"// unload \u6642\u523b : ", "", "// \u8f9e\u66f8\u30d5\u30a1\u30a4\u30eb\u8aad\u307f\u8fbc\u307f\n",
			"// \u69cb\u6587\u89e3\u6790\u7d50\u679c\u306e\u30ec\u30dd\u30fc\u30c8 (@:\u95a2\u6570\u3001$:\u30b7\u30b9\u30c6\u30e0\u95a2\u6570\u3001#:\u914d\u5217)\n\n",
			"// \u5909\u6570\u5b9a\u7fa9\u72b6\u614b\u30ec\u30dd\u30fc\u30c8\n",
			"// \u5909\u6570\u5024\u306e\u5fa9\u5143 ", "// \u5909\u6570\u5024\u306e\u4fdd\u5b58 ",
			"...\u5b8c\u4e86.\n\n",
			"// \u8f9e\u66f8\u306e\u69cb\u6587\u89e3\u6790\u3068\u4e2d\u9593\u30b3\u30fc\u30c9\u751f\u6210\n"};
	/**
	 * English counterpart of the empty one-entry header table. messageTable does not return it
	 * either.
	 */
	private static final String[] messageHeaderEn = {""};
	/**
	 * English error texts. The index equals the number in the code, so entry 35 is E0035.
	 */
	private static final String[] errorMessagesEn = {"error E0000 : Unknown error.", "error E0001 : Function name is required.",
			"error E0002 : Too much '}' exist.", "error E0003 : Invalid name is used for the function.",
			"error E0004 : Unanalyzable. Probably, '{' is required here.", "error E0005 : Failed to open the file.",
			"error E0006 : Missing name of the array.", "error E0007 : Incomplete string exists.",
			"error E0008 : Invalid doublequote exists.", "error E0009 : Internal error (1).",
			"error E0010 : Unanalyzable string.",
			"error E0011 : Some invalid characters are used in the identifier.",
			"error E0012 : Invalid name is used for the variable.",
			"error E0013 : Duplicated function names exist.",
			"error E0014 : Ordinal number is required for the array.", "error E0015 : Internal error (2).",
			"error E0016 : Internal error (3).", "error E0017 : Missing name of array embedded into the string.",
			"error E0018 : Missing ordinal number of array embedded into the string.",
			"error E0019 : The parenthesis () has not been closed.",
			"error E0020 : The parenthesis [] is invalid or has not been closed correctly.",
			"error E0021 : Internal error (4).", "error E0022 : Invalid expression.",
			"error E0023 : Operator ',' is not used correctly.",
			"error E0024 : Operator ',' is not used correctly.", "error E0025 : Function not found.",
			"error E0026 : Internal error (5).", "error E0027 : No significant elements exist.",
			"error E0028 : Internal error (23).", "error E0029 : Invalid substitution exists.",
			"error E0030 : Undefined function flag (anti-duplication) is specified.",
			"error E0031 : Internal error (6).", "error E0032 : Indispensable functions are not found.",
			"error E0033 : Internal error (7).", "error E0034 : Internal error (8).",
			"error E0035 : Missing '{' after 'if'.", "error E0036 : Missing '{' after 'elseif'.",
			"error E0037 : Missing '{' after 'else'.", "error E0038 : Missing '{' after 'switch'.",
			"error E0039 : Missing '{' after 'while'.",
			"error E0040 : Invalid expression is used for termination condition of the syntax 'for'.",
			"error E0041 : Invalid expression is used for continual condition of the syntax 'for'.",
			"error E0042 : Missing '{' after 'for'.",
			"error E0043 : The container variable of 'foreach' is incorrectly placed.",
			"error E0044 : Missing '{' after 'foreach'.", "error E0045 : The label of 'when' must be a constant.",
			"error E0046 : The label of 'when' must be a constant.",
			"error E0047 : 'if' 'elseif' 'case' (corresponding to this line) was not found.",
			"error E0048 : The parenthesis () has not brrn closed.", "error E0049 : Internal error (9).",
			"error E0050 : The label of 'when' must be a constant.", "error E0051 : Missing '{' after 'case'.",
			"error E0052 : Internal error (10).", "error E0053 : Syntex error.", "error E0054 : Syntex error.",
			"error E0055 : Internal error (11).", "error E0056 : Internal error (12).",
			"error E0057 : The value of variable has not been saved.", "error E0058 : Internal error (13).",
			"error E0059 : Invalid expression.",
			"error E0060 : The parenthesis '%()' has not been closed in embedded string.",
			"error E0061 : The parenthesis '%()' is empty in embedded string.",
			"error E0062 : Internal error (14).", "error E0063 : There was no 'case' corresponding to 'when'.",
			"error E0064 : There was no 'case' corresponding to 'when'.", "error E0065 : Syntex error.",
			"error E0066 : Syntex error.", "error E0067 : Internal error (15).",
			"error E0068 : This 'elseif'(or 'when') was not able to processed.",
			"error E0069 : This 'else'(or 'others') was not able to processed.",
			"error E0070 : Internal error (16).", "error E0071 : Undefined function is being called.",
			"error E0072 : Missing name of variable.",
			"error E0073 : Invalid use of array: array variable was not found.",
			"error E0074 : Syntax error of preprocessor.", "error E0075 : Syntax error of preprocessor.",
			"error E0076 : Invalid preprocess directive.", "error E0077 : Internal error (17).",
			"error E0078 : The parenthesis '%[]' has not been closed in embedded string.",
			"error E0079 : The parenthesis '%[]' is empty in embedded string.",
			"error E0080 : Internal error (18).", "error E0081 : This '%[]' is unusual.",
			"error E0082 : Internal error (19).", "error E0083 : Internal error (20).",
			"error E0084 : Internal error (21).", "error E0085 : Internal error (22).",
			"error E0086 : Syntax error.", "error E0087 : The position of operator '&' is wrong.",
			"error E0088 : Internal error (24).", "error E0089 : Internal error (25).",
			"error E0090 : Internal error (26).", "error E0091 : Internal error (27).",
			"error E0092 : There was no operator which should follow () or [].",
			"error E0093 : Invalid singlequote exists.",
			"error E0094 : The parenthesis {} is invalid or has not been closed correctly."};
	/**
	 * English warning texts; the index is the W number.
	 */
	private static final String[] warningMessagesEn = {"warning W0000 : Syntax error. This line will be ignored.",
			"warning W0001 : Restoration failed for the variable of this line: unparsable line.",
			"warning W0002 : Restoration failed for the variable of this line: invalid variable name.",
			"warning W0003 : Restoration failed for the variable of this line: invalid value or delimiter",
			"warning W0004 : Restoration failed for the variable of this line: invalid value",
			"warning W0005 : Restoration failed for the variable of this line: invalid delimiter",
			"warning W0006 : While processing this line, the internal error occurred. This line is unanalyzable.",
			"warning W0007 : The value of this variable has not been saved.", "warning W0008 : Missing arguments.",
			"warning W0009 : Mismatced type of argument(s).", "warning W0010 : Null string is invalid.",
			"warinig W0011 : The result can't be set to the variable.",
			"warning W0012 : The numeric value is out of range or invalid.", "warning W0013 : Processing failed.",
			"warning W0014 : Requested library isn't loaded.", "warning W0015 : Requested file isn't opened.",
			"warning W0016 : Syntax error in regular expression.",
			"warning W0017 : Unknown error occurred at regular expression.",
			"warning W0018 : It is necessary to specify the variable.",
			"warning W0019 : Integer/Double divided by zero.",
			"warning W0020 : Requires even number of elements to create hash.",
			"warning W0021 : Empty here document found.", "warning W0022 : Here document start sequence found."};
	/**
	 * English note texts; the index is the N number.
	 */
	private static final String[] noteMessagesEn = {"note N0000 : Restoration of a variable value was not performed.",
			"note N0001 : Invalid character code set was specified. Using the default setting of OS instead."};
	/**
	 * English log line texts, in the same positions as logMessagesJa.
	 */
	private static final String[] logMessagesEn = {"// AYA request log\n// load time: ", "// unload time: ", "",
			"// Loading of dictionary file\n", "// Parser report (@:function,$:system function,#:array)\n\n",
			"// Variable definition report\n", "// Loading of variable value ", "// Saving of variable value ",
			"...Done.\n\n", "// Parsing of dictionary\n"};
	/**
	 * Helper objects built by init, each given this engine. They stay null until init runs, and if
	 * init throws part way, only the ones assigned before the failure are set.
	 */
	ErrorReporter logger;
	Interpreter interpreter;
	BuiltinFunctions2 functionTable;
	PropertyMap registry;
	KeywordTable builtinNames;
	SettingsFile loader;
	/**
	 * Directory copied into loader.baseDir during init; empty until the constructor assigns it.
	 */
	String dictionaryPath = "";
	ExpressionChecker checker;
	YayaScriptParser parser;
	/**
	 * Raw map that init replaces with a new empty HashMap on every call.
	 */
	Map functionMap;
	/**
	 * Android context. convertFileEncoding places its temporary file under getCacheDir() of this
	 * context.
	 */
	Context context;

	/**
	 * Both fields are stored before init, because init copies dictionaryPath into the loader and
	 * the file helpers need the context.
	 */
	public AyaEngine(String dictionaryPath, Context context) {
		this.dictionaryPath = dictionaryPath;
		this.context = context;

		// Any exception from init is discarded, so the constructor always returns, even when some
		// helpers were never built.
		try {
			init();
		}
		catch (Exception e) {
		}
	}

	// Returns the number of parts, or 0 for an empty line.
	int splitInto(String line, List parts, String delim) {
		// Cuts line at each occurrence of delim from left to right. For example, "a,b,,c" with ","
		// adds a, b, an empty string and c, then returns 4. A trailing delimiter adds a final
		// empty part, so "a," gives 2. parts may be null when only the count is wanted.
		int startIndex = 0;
		if (line.length() > 0) {
			int delimLen = delim.length();
			int partCount = 1;

			while (true) {
				int newIndex = line.indexOf(delim, startIndex);
				if (newIndex == -1) {
					if (parts != null) {
						parts.add(line.substring(startIndex, line.length()));
					}
					return partCount;
				}

				if (parts != null) {
					parts.add(line.substring(startIndex, newIndex));
				}
				startIndex = newIndex + delimLen;
				++partCount;
			}
		}
		// Only reached for an empty line, where startIndex still holds 0.
		return startIndex;
	}

	/**
	 * Reads the file at path byte by byte and passes each byte through encodeByte. It decodes the
	 * result with the charset that charsetName gives for intCode, then writes the text back out in
	 * that charset to temp.txt in the cache directory. It returns the temp path when the write
	 * succeeds, and the original path otherwise.
	 */
	String convertFileEncoding(String path, int intCode) {
		BufferedWriter out = null;
		StringBuffer charBuf = new StringBuffer();
		String csName = this.charsetName(intCode);
		ArrayList ary = new ArrayList();
		DataInputStream in = null;
		int cnt;

		byte[] bin;
		// A read error ends the loop early. Bytes collected so far are kept and are still
		// converted and written.
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));

			while (true) {
				int b = in.read();
				if (-1 == b) {
					in.close();
					break;
				}

				b = this.encodeByte(b);
				ary.add(Byte.valueOf((byte) b));
			}
		}
		catch (Exception ex) {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception closeEx) {
				}
			}
		}

		// Copies the boxed bytes into a plain array for the String constructor.
		cnt = ary.size();
		bin = new byte[cnt];

		for (int i = 0; i < cnt; ++i) {
			bin[i] = ((Byte) ary.get(i)).byteValue();
		}

		// Every call uses the same temp name, so each conversion deletes and replaces the previous
		// file.
		String tempName = this.context.getCacheDir() + File.separator + "temp.txt";
		File tempFile = new File(tempName);
		if (tempFile.exists()) {
			tempFile.delete();
		}

		try {
			// If the platform does not support the charset name, the constructor throws. The catch
			// then closes what was opened, and path keeps its original value.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempName), csName));
			out.write(new String(bin, csName));
			out.flush();
			out.close();
			// Only reached after a complete write and close.
			path = tempName;
		}
		catch (Exception ex) {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception closeEx) {
				}
			}
		}

		return path;
	}

	/**
	 * Turns request text into bytes through the settings loader. request treats any exception from
	 * here as a 204 reply.
	 */
	byte[] toBytes(String req) {
		return this.loader.getRequestBytes(req);
	}

	/**
	 * Reverses a marker encoding. U+FFFF followed by char 1 becomes CR LF, two chars for two, so
	 * the length is unchanged. Followed by 2 it becomes a double quote, and followed by 3 a single
	 * quote; both remove the marker, so max drops by one. Strings shorter than two characters, and
	 * markers followed by any other char, are left as they are.
	 */
	final String restoreSpecialChars(String str) {
		String result = str;
		if (str.length() > 1) {
			StringBuffer buf = new StringBuffer(str);
			int max = buf.length() - 1;

			for (int i = 0; i < max; ++i) {
				if (buf.charAt(i) == '\uffff') {
					if (buf.charAt(i + 1) == 1) {
						buf.setCharAt(i, '\r');
						buf.setCharAt(i + 1, '\n');
					}
					else if (buf.charAt(i + 1) == 2) {
						// Deletes the marker and overwrites its code char. For example, a, U+FFFF,
						// char 2, b becomes a, double quote, b. max shrinks because the buffer is
						// now one char shorter.
						buf.deleteCharAt(i);
						buf.setCharAt(i, '"');
						--max;
					}
					else if (buf.charAt(i + 1) == 3) {
						buf.deleteCharAt(i);
						buf.setCharAt(i, '\'');
						--max;
					}
				}
			}

			result = buf.toString();
		}

		return result;
	}

	/**
	 * Returns 1 for a path ending in .ayc or .AYC and 0 otherwise, so mixed case such as .Ayc
	 * gives 0.
	 */
	final int isAycFile(String filePath) {
		return !filePath.endsWith(".ayc") && !filePath.endsWith(".AYC") ? 0 : 1;
	}

	final String decodeUnicodeEscapes(String ex) {
		// Splits on the two-character sequence backslash then u, and reads each following piece as
		// a decimal code point. So backslash-u 65 backslash-u 66 yields AB. Text before the first
		// sequence is dropped, input with no sequence yields an empty string, and a piece that is
		// not a decimal number throws NumberFormatException.
		String[] part = ex.split("\\\\u");
		int[] codes = new int[part.length - 1];

		for (int i = 0; i < codes.length; ++i) {
			codes[i] = Integer.parseInt(part[i + 1], 10);
		}

		return new String(codes, 0, codes.length);
	}

	// Returns -1 when no quote is left open, -2 when a quote stays open to the end,
	// otherwise the index just past a closing quote found at or after "to".
	public int indexOfUnquoted(String where, int from, int to) {
		// Walks the quote characters from "from" onward, toggling dquote and quote. A quote of one
		// kind inside the other kind's quotes does not toggle anything. For example, in a "x,y" b
		// with "to" at the comma (4), the quote at 2 opens, the quote at 6 closes at or after
		// "to", and 7 is returned so the caller resumes past the quoted text.
		int endIndex = where.length();
		boolean quote = false;
		boolean dquote = false;
		int pt;

		while (true) {
			if (from >= endIndex) {
				pt = -2;
				break;
			}

			// Finds the next quote character of either kind. If none is left, the scan ends with
			// -2, which becomes -1 below when nothing is open.
			pt = this.indexOfAnyCharFrom(where, "'\"", from);
			if (pt == -1) {
				pt = -2;
				break;
			}

			// At or past "to", the scan stops on a quote that closes the open section, or on any
			// quote when nothing is open; in that second case pt is replaced by -1 below. A quote
			// of the other kind inside an open section falls through and is skipped.
			if (pt >= to) {
				if (dquote && where.charAt(pt) == 34 || quote && where.charAt(pt) == 39) {
					++pt;
					break;
				}

				if (!dquote && !quote) {
					break;
				}
			}

			if (where.charAt(pt) == 34) {
				if (!quote) {
					dquote = !dquote;
				}
			}
			else if (where.charAt(pt) == 39) {
				if (!dquote) {
					quote = !quote;
				}
			}

			from = pt + 1;
		}

		// Nothing open means the position "to" lay outside quotes, however the loop ended.
		if (!dquote && !quote) {
			pt = -1;
		}

		return pt;
	}

	/**
	 * Returns the first index of delim that is not inside single or double quotes, or -1. Each
	 * candidate is checked with indexOfUnquoted, starting from the last point known to be outside
	 * quotes. A result of -1 accepts the candidate, -2 (a quote never closes) gives -1, and a
	 * positive result restarts the delim search just past the closing quote. For example, a "x,y",
	 * z with "," skips the quoted comma and returns 7.
	 */
	public int indexOfOutsideQuotes(String line, String delim) {
		int delimIndex = 0;
		int startIndex = 0;

		int index = 0;
		while (true) {
			delimIndex = line.indexOf(delim, startIndex);
			if (delimIndex == -1) {
				index = -1;
				break;
			}

			// The quote state restarts at index, which is safe because index is either 0 or just
			// past a closing quote.
			index = this.indexOfUnquoted(line, index, delimIndex);
			if (index < 0) {
				if (index == -2) {
					index = -1;
				}
				else {
					index = delimIndex;
				}
				break;
			}

			startIndex = index;
		}

		return index;
	}

	/**
	 * Returns the smallest index at or after startAt that holds any character of needles, or -1.
	 * Each needle is searched once with indexOf and the nearest hit is kept. For example, x"y'z
	 * with needles ' and " from 0 gives 1.
	 */
	public int indexOfAnyCharFrom(String haystack, String needles, int startAt) {
		int maxNeedles = needles.length();
		int gotoEnd = 0;
		int minPos = -1;

		while (gotoEnd < maxNeedles) {
			int pos = haystack.indexOf(needles.charAt(gotoEnd), startAt);
			// Takes pos when it is the first hit, or when it is a hit nearer than the current
			// minPos.
			if (!(minPos == -1 ? pos == -1 : pos == -1 || pos >= minPos)) {
				minPos = pos;
			}

			++gotoEnd;
		}

		return minPos;
	}

	/**
	 * Dispatches on val1.maxType(val2.type). Case 128 adds getInt values, 131 adds getDouble
	 * values, 132 concatenates getString values, and 4096 delegates to val1.operate with code 0.
	 * For -1 and any other code, the result is the val2 object itself.
	 */
	public Value2 addValue(Value2 val1, Value2 val2) {
		Value2 result = val2;
		switch (val1.maxType(val2.type)) {
			case -1:
				break;
			case 128:
				result = new Value2(this, val1.getInt() + val2.getInt());
				break;
			case 131:
				result = new Value2(this, val1.getDouble() + val2.getDouble());
				break;
			case 132:
				result = new Value2(this, val1.getString() + val2.getString());
				break;
			case 4096:
				result = val1.operate(val2, 0);
		}

		return result;
	}

	/**
	 * Item counterpart of addValue for codes 128, 131 and 132. With no 4096 branch, any other code
	 * returns val2 itself.
	 */
	public Item addElement(Item val1, Item val2) {
		Item result = val2;
		switch (val1.maxType(val2.type)) {
			case -1:
				break;
			case 128:
				result = new Item(this, val1.getInt() + val2.getInt());
				break;
			case 131:
				result = new Item(this, val1.getDouble() + val2.getDouble());
				break;
			case 132:
				result = new Item(this, val1.getString() + val2.getString());
		}

		return result;
	}

	/**
	 * Inverse of charsetCode for codes 0 to 6 and 126. Every other code, including the 127 that
	 * charsetCode returns for unknown or default names, maps to "default".
	 */
	public String charsetName(int encode) {
		return encode == 1 ? "UTF-8" :
				encode == 0 ? "Shift_JIS" :
						encode == 2 ? "EUC_JP" :
								encode == 6 ? "ISO-2022-JP" :
										encode == 3 ? "BIG5" :
												encode == 4 ? "GB2312" :
														encode == 5 ? "EUC_KR" :
																encode == 126 ? "binary" : "default";
	}

	/**
	 * Appends a Charset line to the request header before conversion, and falls back to a 204
	 * reply when no bytes are produced.
	 */
	@Override
	public String request(String req) {
		String res = "SHIORI/3.0 204 NO CONTENT";
		byte[] bSource = null;
		// Drops the last two characters, the CR LF of the blank line that ends the header block,
		// so the header still ends with its last line's CR LF. For example, ID: OnBoot plus CR LF
		// plus CR LF becomes ID: OnBoot CR LF, then Charset: UTF-8 CR LF, then a new blank line.
		// req must hold at least two characters.
		String header = req.substring(0, req.length() - 2);
		header = header + "Charset: UTF-8\r\n\r\n";

		// Any exception from toBytes is discarded, which leaves bSource null and keeps the 204
		// reply.
		try {
			bSource = this.toBytes(header);
		}
		catch (Exception ex) {
		}

		if (bSource != null) {
			// parseResponse comes from the superclass; its result is returned unchanged.
			res = this.parseResponse(bSource);
		}

		return res;
	}

	/**
	 * When isconv is 1, encodes str in the charset named for intCode, passes every byte through
	 * encodeByte, and decodes the bytes with the same charset. On any exception the untouched str
	 * is used instead. After that, a leading U+FEFF or U+FFEF is dropped only when intCode is 1
	 * and removebom is 1. When removelf is 1, trimLeading runs, which strips spaces, tabs and
	 * U+3000 but not line feeds.
	 */
	public String convertCharset(String str, int intCode, int isconv, int removebom, int removelf) {
		StringBuffer buf = new StringBuffer();
		int len;
		if (isconv == 1) {
			try {
				byte[] bytes = str.getBytes(this.charsetName(intCode));
				len = bytes.length;
				int[] ar = new int[len];

				int c;
				for (c = 0; c < len; ++c) {
					// Byte.intValue gives a signed number, for example -1 for 0xFF. encodeByte
					// masks it with 7 and 0xf8, so only the low eight bits matter, and -1 maps to
					// 0xA5.
					ar[c] = this.encodeByte(Byte.valueOf(bytes[c]).intValue());
					bytes[c] = Integer.valueOf(ar[c]).byteValue();
				}

				// String decoding replaces byte sequences that are invalid in the charset with
				// replacement characters; it does not throw for them.
				buf.append(new String(bytes, this.charsetName(intCode)));
			}
			catch (Exception ex) {
				buf.append(str);
			}
		}
		else {
			buf.append(str);
		}

		if (intCode == 1 && removebom == 1 && buf.length() > 0 && (buf.charAt(0) == '\ufeff' || buf.charAt(0) == '\uffef')) {
			buf.deleteCharAt(0);
		}

		String result = buf.toString();
		if (removelf == 1) {
			result = this.trimLeading(result);
		}

		return result;
	}

	/**
	 * Teardown entry point. Any exception from shutdown is discarded, so unloading never throws.
	 */
	@Override
	public void unload2() {
		try {
			this.shutdown();
		}
		catch (Exception ex) {
		}

	}

	/**
	 * Matches space (32), tab (9) and the ideographic space U+3000 (12288). Line breaks are not
	 * spaces here, so every trim helper keeps them.
	 */
	public boolean isSpace(char chr) {
		return chr == 32 || chr == 9 || chr == 12288;
	}

	/**
	 * Splits at the first delim and trims both halves, ignoring quotes. For example, "key = value"
	 * with "=" gives key and value and returns true. Without delim, the whole line goes untrimmed
	 * into ary[0], ary[1] is set empty, and false is returned. ary needs at least two slots.
	 */
	public boolean splitPairTrimmed(String line, String[] ary, String delim) {
		boolean result = false;
		int delimIndex = line.indexOf(delim);
		if (delimIndex == -1) {
			ary[0] = line;
			ary[1] = "";
		}
		else {
			ary[0] = line.substring(0, delimIndex);
			ary[1] = line.substring(delimIndex + delim.length(), line.length());
			ary[0] = this.trim(ary[0]);
			ary[1] = this.trim(ary[1]);
			result = true;
		}

		return result;
	}

	// Rotates the byte right by three bits and XORs it with 0x5a.
	public int encodeByte(int i) {
		// For example, 0x41 becomes 0x28 after the rotation and 0x72 after the XOR, and
		// decodeByte(0x72) gives 0x41 back.
		return ((i & 7) << 5 | (i & 0xf8) >> 3) ^ 0x5a;
	}

	/**
	 * Maps charset spellings to codes, ignoring case: UTF-8 or UTF8 is 1; Shift_JIS, ShiftJIS or
	 * SJIS is 0; EUC_JP, EUC-JP or EUCJP is 2; ISO-2022-JP or JIS is 6; BIG5 or BIG-5 is 3; GB2312
	 * or GB-2312 is 4; EUC_KR, EUC-KR or EUCKR is 5; and binary is 126.
	 */
	public int charsetCode(String csname) {
		// The starting 127 is what default, OSNative and any unmatched name return, because their
		// paths assign nothing.
		byte charset = 127;
		if (!"UTF-8".equalsIgnoreCase(csname) && !"UTF8".equalsIgnoreCase(csname)) {
			if (!"default".equalsIgnoreCase(csname) && !"OSNative".equalsIgnoreCase(csname)) {
				if (!"Shift_JIS".equalsIgnoreCase(csname) && !"ShiftJIS".equalsIgnoreCase(csname) && !"SJIS".equalsIgnoreCase(csname)) {
					if (!"EUC_JP".equalsIgnoreCase(csname) && !"EUC-JP".equalsIgnoreCase(csname) && !"EUCJP".equalsIgnoreCase(csname)) {
						if (!"ISO-2022-JP".equalsIgnoreCase(csname) && !"JIS".equalsIgnoreCase(csname)) {
							if (!"BIG5".equalsIgnoreCase(csname) && !"BIG-5".equalsIgnoreCase(csname)) {
								if (!"GB2312".equalsIgnoreCase(csname) && !"GB-2312".equalsIgnoreCase(csname)) {
									if (!"EUC_KR".equalsIgnoreCase(csname) && !"EUC-KR".equalsIgnoreCase(csname) && !"EUCKR".equalsIgnoreCase(csname)) {
										if ("binary".equalsIgnoreCase(csname)) {
											charset = 126;
										}
									}
									else {
										charset = 5;
									}
								}
								else {
									charset = 4;
								}
							}
							else {
								charset = 3;
							}
						}
						else {
							charset = 6;
						}
					}
					else {
						charset = 2;
					}
				}
				else {
					charset = 0;
				}
			}
		}
		else {
			charset = 1;
		}

		return charset;
	}

	/**
	 * Same search as indexOfAnyCharFrom with startAt 0. Returns the lowest index in src of any
	 * character from chars, or -1 when none occurs or chars is empty.
	 */
	public int indexOfAnyChar(String src, String chars) {
		int maxChars = chars.length();
		int lcntChars = 0;
		int indexMinChars = -1;

		while (lcntChars < maxChars) {
			int indexChar = src.indexOf(chars.charAt(lcntChars));
			if (!(indexMinChars == -1 ? indexChar == -1 : indexChar == -1 || indexChar >= indexMinChars)) {
				indexMinChars = indexChar;
			}

			++lcntChars;
		}

		return indexMinChars;
	}

	/**
	 * Same dispatch as addValue. Cases 128 and 131 subtract getInt or getDouble values, and 4096
	 * calls val1.operate with code 0. There is no 132 case, so two strings, like -1 or any other
	 * code, return val2 itself.
	 */
	public Value2 subtractValue(Value2 val1, Value2 val2) {
		Value2 result = val2;
		switch (val1.maxType(val2.type)) {
			case -1:
				break;
			case 128:
				result = new Value2(this, val1.getInt() - val2.getInt());
				break;
			case 131:
				result = new Value2(this, val1.getDouble() - val2.getDouble());
				break;
			case 4096:
				result = val1.operate(val2, 0);
		}

		return result;
	}

	/**
	 * Item counterpart with only the 128 and 131 branches; every other code returns val2.
	 */
	public Item subtractElement(Item val1, Item val2) {
		Item result = val2;
		switch (val1.maxType(val2.type)) {
			case -1:
				break;
			case 128:
				result = new Item(this, val1.getInt() - val2.getInt());
				break;
			case 131:
				result = new Item(this, val1.getDouble() - val2.getDouble());
		}

		return result;
	}

	// The table a report reads: severity 2 errors, 3 warnings, 4 notes, 0 the log's own lines; in
	// english for msglang 1, else in japanese.
	String[] messageTable(int severity, int lang) {
		// Any lang other than 1 selects the japanese tables.
		boolean en = lang == 1;
		switch (severity) {
			case 2:
				return en ? errorMessagesEn : errorMessagesJa;
			case 3:
				return en ? warningMessagesEn : warningMessagesJa;
			case 4:
				return en ? noteMessagesEn : noteMessagesJa;
			default:
				return en ? logMessagesEn : logMessagesJa;
		}
	}

	public void init() {
		// Rebuilds every helper and replaces functionMap with an empty map. loadConfig runs last,
		// after all helpers exist and baseDir holds dictionaryPath.
		this.loader = new SettingsFile(this);
		this.logger = new ErrorReporter(this);
		this.functionMap = new HashMap();
		this.functionTable = new BuiltinFunctions2(this);
		this.builtinNames = new KeywordTable(this);
		this.registry = new PropertyMap(this);
		this.interpreter = new Interpreter(this);
		this.parser = new YayaScriptParser(this);
		this.checker = new ExpressionChecker(this);
		this.loader.baseDir = dictionaryPath;
		this.loader.loadConfig();
	}

	public boolean splitPair(String line, String[] ary, String delim) {
		// Like splitPairTrimmed, except that a delim inside single or double quotes is skipped via
		// indexOfOutsideQuotes, and only ary[0] is trimmed: the last field of a saved variable
		// line is its delimiter, which may be a space.
		boolean result = false;
		// For example, "a,b",c with "," skips the quoted comma and splits at 5. ary[0] becomes
		// "a,b" with its quotes kept, and ary[1] becomes c.
		int delimIndex = this.indexOfOutsideQuotes(line, delim);
		if (delimIndex == -1) {
			ary[0] = line;
			ary[1] = "";
		}
		else {
			ary[0] = line.substring(0, delimIndex);
			ary[1] = line.substring(delimIndex + delim.length(), line.length());
			ary[0] = this.trim(ary[0]);
			result = true;
		}

		return result;
	}


	// Inverse of encodeByte.
	public int decodeByte(int i) {
		return (i ^ 90) << 3 & 248 | (i ^ 90) >> 5 & 7;
	}

	/**
	 * Returns the start index of the last occurrence of target. It repeats indexOf from one past
	 * the previous hit, so overlapping matches count: "aaa" with "aa" gives 1. Returns -1 when
	 * target never occurs.
	 */
	public int lastIndexOf(String source, String target) {
		int lastIndex = source.indexOf(target, 0);
		if (lastIndex != -1) {
			while (true) {
				int newIndex = source.indexOf(target, lastIndex + 1);
				// Stops when indexOf finds nothing or cannot move forward past the previous hit.
				if (newIndex == -1 || newIndex <= lastIndex) {
					break;
				}

				lastIndex = newIndex;
			}
		}

		return lastIndex;
	}

	/**
	 * Cases 128 and 131 multiply getInt or getDouble values, and 4096 calls val1.operate with code
	 * 2. Strings (132), -1 and every other code return val2 itself.
	 */
	public Value2 multiplyValue(Value2 val1, Value2 val2) {
		Value2 result = val2;
		switch (val1.maxType(val2.type)) {
			case -1:
				break;
			case 128:
				result = new Value2(this, val1.getInt() * val2.getInt());
				break;
			case 131:
				result = new Value2(this, val1.getDouble() * val2.getDouble());
				break;
			// Falls through into default, which only breaks, so the operate result stands.
			case 4096:
				result = val1.operate(val2, 2);
			default:
				break;
		}

		return result;
	}

	/**
	 * Item counterpart with only the 128 and 131 branches; the 131 case falls through to a plain
	 * break.
	 */
	public Item multiplyElement(Item val1, Item val2) {
		Item result = val2;
		switch (val1.maxType(val2.type)) {
			case -1:
				break;
			case 128:
				result = new Item(this, val1.getInt() * val2.getInt());
				break;
			case 131:
				result = new Item(this, val1.getDouble() * val2.getDouble());
			default:
				break;
		}

		return result;
	}

	/**
	 * Strips trailing CR LF pairs, then trailing LFs, then trailing CRs, in a single pass; the
	 * outer loop returns on its first round. Because the order is fixed, a followed by LF then CR
	 * loses only the CR and comes back as a plus LF.
	 */
	public String trimTrailingNewlines(String line) {
		while (true) {
			for (; line.endsWith("\r\n"); line = line.substring(0, line.length() - 2)) {
			}

			while (line.endsWith("\n")) {
				line = line.substring(0, line.length() - 1);
			}

			while (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}

			return line;
		}
	}

	/**
	 * Only closes the loader; every other helper is left as it is until init runs again.
	 */
	public void shutdown() {
		this.loader.close();
	}

	/**
	 * Dispatches on commonType rather than maxType. Case 128 uses Java integer division, so 7/2 is
	 * 3 and -7/2 is -3, and 131 divides getDouble values. A zero divisor returns val1's value
	 * converted by the same getter (7/0 gives 7) instead of throwing. Case 4096 calls val1.operate
	 * with code 3, and -1 or any other code returns val2.
	 */
	public Value2 divideValue(Value2 val1, Value2 val2) {
		Value2 result = val2;
		switch (val1.commonType(val2.type)) {
			case -1:
				break;
			case 128:
				int d1 = val2.getInt();
				if (d1 != 0) {
					result = new Value2(this, val1.getInt() / d1);
				}
				else {
					result = new Value2(this, val1.getInt());
				}
				break;
			case 131:
				double d = val2.getDouble();
				if (d != 0.0D) {
					result = new Value2(this, val1.getDouble() / d);
				}
				else {
					result = new Value2(this, val1.getDouble());
				}
				break;
			case 4096:
				result = val1.operate(val2, 3);
			default:
				break;
		}

		return result;
	}

	/**
	 * Item version of divideValue, also keyed on commonType and with the same zero-divisor rule.
	 * With no -1 or 4096 branch, every other code returns val2.
	 */
	public Item divideElement(Item val1, Item val2) {
		Item result = val2;
		switch (val1.commonType(val2.type)) {
			case 128:
				int d1 = val2.getInt();
				if (d1 != 0) {
					result = new Item(this, val1.getInt() / d1);
				}
				else {
					result = new Item(this, val1.getInt());
				}
				break;
			case 131:
				double d = val2.getDouble();
				if (d != 0.0D) {
					result = new Item(this, val1.getDouble() / d);
				}
				else {
					result = new Item(this, val1.getDouble());
				}
			default:
				break;
		}

		return result;
	}

	/**
	 * Trims only isSpace characters at both ends. It cuts trailing ones first and leading ones
	 * second, which gives the same result in either order.
	 */
	public String trim(String src) {
		return this.trimLeading(this.trimTrailing(src));
	}

	public Value2 remainderValue(Value2 val1, Value2 val2) {
		// Both int and double operands are read through getInt, so the remainder is always an
		// integer one. A zero divisor returns val1.getInt().
		Value2 result = val2;
		switch (val1.commonType(val2.type)) {
			case -1:
				break;
			case 128:
			case 131:
				// Java % keeps the sign of the dividend: 7 % 3 is 1 and -7 % 3 is -1.
				int d = val2.getInt();
				if (d != 0) {
					result = new Value2(this, val1.getInt() % d);
				}
				else {
					result = new Value2(this, val1.getInt());
				}
				break;
			case 4096:
				result = val1.operate(val2, 4);
			default:
				break;
		}

		return result;
	}

	public Item remainderElement(Item val1, Item val2) {
		// Same as remainderValue, but without the 4096 case.
		Item result = val2;
		switch (val1.commonType(val2.type)) {

			case 128:
			case 131:
				int d = val2.getInt();
				if (d != 0) {
					result = new Item(this, val1.getInt() % d);
				}
				else {
					result = new Item(this, val1.getInt());
				}
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Counts leading isSpace characters and cuts them with one substring call. A string made only
	 * of spaces becomes empty, and a string with no leading space is returned as the same object.
	 */
	public String trimLeading(String line) {
		int i = line.length();
		int count = 0;

		for (int j = 0; j < i; ++j) {
			if (!this.isSpace(line.charAt(j))) {
				break;
			}

			++count;
		}

		if (count > 0) {
			line = line.substring(count);
		}

		return line;
	}

	/**
	 * Counts trailing isSpace characters from the end and cuts them with one substring call. For
	 * example, "ab" followed by a tab and U+3000 becomes ab.
	 */
	public String trimTrailing(String line) {
		int i = line.length();
		int count = 0;

		for (int j = i - 1; j >= 0; --j) {
			if (!this.isSpace(line.charAt(j))) {
				break;
			}

			++count;
		}

		if (count > 0) {
			line = line.substring(0, i - count);
		}

		return line;
	}

	/**
	 * Returns a Value2 holding 1 or 0. Cases 128, 131 and 132 compare getInt, getDouble or
	 * getString values. For 4096, only a val1 that is itself of type 4096 is compared: first by
	 * size2, then item by item in iteration order through equalsElement. So the comparison is
	 * positional.
	 */
	public Value2 equalsValue(Value2 val1, Value2 val2) {
		Value2 result;
		switch (val1.maxType(val2.type)) {
			// A -1 code counts as equal here, while notEqualsValue gives 0 for it.
			case -1:
				result = new Value2(this, 1);
				break;
			// These listed codes share the default branch's 0 result. Only 128, 131, 132, 4096 and
			// -1 have their own branches.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Value2(this, 0);
				break;
			case 128:
				result = val1.getInt() == val2.getInt() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 131:
				result = val1.getDouble() == val2.getDouble() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 132:
				result = val1.getString().equals(val2.getString()) ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 4096:
				if (val1.type == 4096) {
					// Arrays of different sizes are unequal without walking any items.
					if (val1.size2() != val2.size2()) {
						result = new Value2(this, 0);
					}
					else {
						boolean equal = true;
						Iterator leftItems = val1.getItems().iterator();
						Iterator rightItems = val2.getItems().iterator();

						// compare the items pairwise
						while (leftItems.hasNext()) {
							Item lItem = (Item) leftItems.next();
							if (rightItems.hasNext()) {
								Item rItem = (Item) rightItems.next();
								// The first unequal pair ends the walk with 0.
								if (this.equalsElement(lItem, rItem).getInt() == 0) {
									equal = false;
									break;
								}
							}
						}

						result = new Value2(this, equal ? 1 : 0);
					}
				}
				else {
					result = new Value2(this, 0);
				}
		}

		return result;
	}

	/**
	 * Item counterpart with no -1 or 4096 branch. Only 128, 131 and 132 can give 1, so -1 gives 0
	 * here, unlike in equalsValue.
	 */
	public Item equalsElement(Item val1, Item val2) {
		Item result;
		switch (val1.maxType(val2.type)) {

			case 128:
				result = val1.getInt() == val2.getInt() ? new Item(this, 1) : new Item(this, 0);
				break;
			case 131:
				result = val1.getDouble() == val2.getDouble() ? new Item(this, 1) : new Item(this, 0);
				break;
			case 132:
				result = val1.getString().equals(val2.getString()) ? new Item(this, 1) : new Item(this, 0);
				break;
			default:
				result = new Item(this, 0);
		}

		return result;
	}

	/**
	 * Removes double quotes and control characters from a line. Each double quote becomes
	 * _EsC_DoUbLe_QuOtE_, and each char from 0 to 31 becomes _EsC_CtRl_CoDe_ followed by that char
	 * plus 64, so a tab (9) turns into _EsC_CtRl_CoDe_I. unescapeQuotesAndControl reverses this
	 * for codes 1 to 31.
	 */
	public String escapeQuotesAndControl(String line) {
		String escDoubleQ = "_EsC_DoUbLe_QuOtE_";
		String escCtrl = "_EsC_CtRl_CoDe_";
		// Quotes are replaced first. The markers contain no quotes or control chars, so the later
		// pass leaves them alone.
		String temp = line.replace("\"", escDoubleQ);

		for (int i = 0; i < temp.length(); ++i) {
			if (temp.charAt(i) <= 31) {
				String repStr = escCtrl + (char) (temp.charAt(i) + 64);
				// replace swaps every occurrence of that control char at once. For a, tab, b, i
				// moves from 1 to 16, and the loop's ++ then lands on b at 17.
				temp = temp.replace("" + temp.charAt(i), repStr);
				i += repStr.length() - 1;
			}
		}

		return temp;
	}

	/**
	 * Gives 1 where the values differ. Cases 128, 131 and 132 use != or a negated equals. For
	 * 4096, a non-array val1, a size2 difference, or the first pair that equalsElement finds
	 * unequal gives 1. A -1 code gives 0, and other unlisted codes give 0 here just as in
	 * equalsValue.
	 */
	public Value2 notEqualsValue(Value2 val1, Value2 val2) {
		Value2 result;
		switch (val1.maxType(val2.type)) {
			case -1:
				result = new Value2(this, 0);
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Value2(this, 0);
				break;
			case 128:
				result = val1.getInt() != val2.getInt() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 131:
				result = val1.getDouble() != val2.getDouble() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 132:
				result = !val1.getString().equals(val2.getString()) ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 4096:
				if (val1.type == 4096) {
					if (val1.size2() != val2.size2()) {
						// A size difference already settles the answer as 1.
						result = new Value2(this, 1);
					}
					else {
						boolean differs = false;
						Iterator leftItems = val1.getItems().iterator();
						Iterator rightItems = val2.getItems().iterator();

						// compare the items pairwise
						while (leftItems.hasNext()) {
							Item lItem = (Item) leftItems.next();
							if (rightItems.hasNext()) {
								Item rItem = (Item) rightItems.next();
								if (this.equalsElement(lItem, rItem).getInt() == 0) {
									differs = true;
									break;
								}
							}
						}

						result = new Value2(this, differs ? 1 : 0);
					}
				}
				else {
					result = new Value2(this, 1);
				}
		}

		return result;
	}

	/**
	 * Item counterpart. Only 128, 131 and 132 can give 1; -1 and every other code give 0.
	 */
	public Item notEqualsElement(Item val1, Item val2) {
		Item result;
		switch (val1.maxType(val2.type)) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Item(this, 0);
				break;
			case 128:
				result = val1.getInt() != val2.getInt() ? new Item(this, 1) : new Item(this, 0);
				break;
			case 131:
				result = val1.getDouble() != val2.getDouble() ? new Item(this, 1) : new Item(this, 0);
				break;
			case 132:
				result = !val1.getString().equals(val2.getString()) ? new Item(this, 1) : new Item(this, 0);
		}

		return result;
	}

	public String unescapeQuotesAndControl(String line) {
		String escDoubleQ = "_EsC_DoUbLe_QuOtE_";
		String escCtrl = "_EsC_CtRl_CoDe_";
		String temp = line;
		temp = line.replace(escDoubleQ, "\"");
		int pos = 0;
		int len = escCtrl.length();

		while (true) {
			pos = temp.indexOf(escCtrl, pos);
			if (pos == -1) {
				break;
			}

			// The char right after the marker selects the control code.
			char c = temp.charAt(pos + len);
			if (c > 64 && c <= 95) {
				// replace swaps every copy of this marker-plus-letter at once. Scanning then
				// resumes one char further on.
				temp = temp.replace(escCtrl + c, "" + (char) (c - 64));
				++pos;
			}
			else {
				// Any other following char leaves the marker text in place, and the scan jumps
				// over it.
				pos += len;
			}
		}

		return temp;
	}

	public Value2 greaterThan(Value2 val1, Value2 val2) {
		// Strings are ordered by content, so "b" > "aa" is 1. A -1 type code and every unlisted
		// code yield 0.
		Value2 result;
		switch (val1.maxType(val2.type)) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Value2(this, 0);
				break;
			case 128:
				result = val1.getInt() > val2.getInt() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 131:
				result = val1.getDouble() > val2.getDouble() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 132:
				// String.compareTo orders by UTF-16 code units, so every uppercase ASCII letter
				// sorts before every lowercase one; "Z" > "a" gives 0.
				result = val1.getString().compareTo(val2.getString()) > 0 ? new Value2(this, 1) : new Value2(this, 0);
		}

		return result;
	}

	/**
	 * Accepts an optional + or - followed by digits with exactly one dot, and needs at least two
	 * characters after the sign. "1.5", "-.5" and "1." pass; ".", "12", "1.2.3" and "1e5" fail. No
	 * range check is made.
	 */
	public boolean isRealString(String token) {
		boolean result = false;
		int maxToken = token.length();
		if (maxToken > 0) {
			int signIndex = 0;
			if (token.charAt(0) == 45 || token.charAt(0) == 43) {
				signIndex = 1;
			}

			int stop = signIndex;
			int nCntDot = 0;

			while (true) {
				if (stop >= maxToken) {
					// More than one character past the sign is required, so a lone dot, even with
					// a sign, is refused.
					if (nCntDot == 1 && maxToken - signIndex > 1) {
						result = true;
					}
					break;
				}

				// The first char that is neither a digit nor a dot ends the scan with false.
				if (token.charAt(stop) < 48 || token.charAt(stop) > 57) {
					if (token.charAt(stop) != 46) {
						break;
					}

					++nCntDot;
				}

				++stop;
			}
		}

		return result;
	}

	public Value2 greaterOrEqual(Value2 val1, Value2 val2) {
		// As in greaterThan, strings compare by content.
		Value2 result;
		switch (val1.maxType(val2.type)) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Value2(this, 0);
				break;
			case 128:
				result = val1.getInt() >= val2.getInt() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 131:
				result = val1.getDouble() >= val2.getDouble() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 132:
				result = val1.getString().compareTo(val2.getString()) >= 0 ? new Value2(this, 1) : new Value2(this, 0);
		}

		return result;
	}

	/**
	 * Accepts an optional sign followed by 1 to 10 decimal digits whose value fits in an int.
	 * "-2147483648" and "+7" pass; "2147483648", "12345678901", "+", "1.0" and the empty string
	 * fail. Leading zeros count toward the ten digits, which they can safely do because the
	 * comparison is textual with equal lengths.
	 */
	public boolean isIntegerString(String token) {
		boolean result = false;
		int maxToken = token.length();
		if (maxToken > 0) {
			int signIndex = 0;
			if (token.charAt(0) == 45 || token.charAt(0) == 43) {
				signIndex = 1;
			}

			// More than ten digits can never fit in an int, so the scan is skipped.
			if (maxToken - signIndex > 10) {
				result = false;
			}
			else {
				int getChar = signIndex;

				while (true) {
					if (getChar >= maxToken) {
						// A ten-digit value outside the int range, such as 3000000000, is refused.
						if (maxToken - signIndex == 10 && token.substring(signIndex).compareTo(token.charAt(0) == 45 ? "2147483648" : "2147483647") > 0) {
							result = false;
						}
						else if (maxToken - signIndex <= 0) {
							result = false;
						}
						else {
							result = true;
						}
						break;
					}

					char ch = token.charAt(getChar);
					if (ch < 48 || ch > 57) {
						result = false;
						break;
					}

					++getChar;
				}
			}
		}

		return result;
	}

	public Value2 lessThan(Value2 val1, Value2 val2) {
		// Strings compare by content, so "ab" < "z" is 1.
		Value2 result;
		switch (val1.maxType(val2.type)) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Value2(this, 0);
				break;
			case 128:
				result = val1.getInt() < val2.getInt() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 131:
				result = val1.getDouble() < val2.getDouble() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 132:
				result = val1.getString().compareTo(val2.getString()) < 0 ? new Value2(this, 1) : new Value2(this, 0);
		}

		return result;
	}

	/**
	 * Accepts an optional sign, an optional lowercase 0b prefix with at least one digit after it,
	 * and at most 32 digits of 0 and 1. "0b101", "-101" and "0b1" pass; "0b", "0B1" and "012"
	 * fail. Plain strings of 0s and 1s pass as well, so "10" counts as both a binary and an
	 * integer string.
	 */
	public boolean isBinaryString(String token) {
		boolean result = false;
		int maxToken = token.length();
		if (maxToken > 0) {
			int signIndex = 0;
			if (token.charAt(0) == 45 || token.charAt(0) == 43) {
				signIndex = 1;
			}

			int digitStart = signIndex;
			// The prefix is only taken when something follows it. A bare "0b" is scanned as digits
			// and fails on the b.
			if (maxToken - signIndex >= 3 && token.charAt(signIndex) == 48 && (token.charAt(signIndex + 1) == 98)) {
				if (maxToken - signIndex == 2) {
					result = false;
					return result;
				}

				digitStart = signIndex + 2;
			}

			// At most 32 digits may follow the sign and any prefix.
			if (maxToken - digitStart > 32) {
				result = false;
			}
			else {
				int getChar = digitStart;

				while (true) {
					if (getChar >= maxToken) {
						if (maxToken - signIndex <= 0) {
							result = false;
						}
						else {
							result = true;
						}
						break;
					}

					char ch = token.charAt(getChar);
					if (ch != 48 && ch != 49) {
						result = false;
						break;
					}

					++getChar;
				}
			}
		}

		return result;
	}

	public Value2 lessOrEqual(Value2 val1, Value2 val2) {
		// Strings compare by content.
		Value2 result;
		switch (val1.maxType(val2.type)) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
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
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 129:
			case 130:
			default:
				result = new Value2(this, 0);
				break;
			case 128:
				result = val1.getInt() <= val2.getInt() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 131:
				result = val1.getDouble() <= val2.getDouble() ? new Value2(this, 1) : new Value2(this, 0);
				break;
			case 132:
				result = val1.getString().compareTo(val2.getString()) <= 0 ? new Value2(this, 1) : new Value2(this, 0);
		}

		return result;
	}

	/**
	 * Uses the same layout as isBinaryString with a lowercase 0x prefix, at most eight digits, and
	 * 0-9, a-f and A-F accepted. "0x1F", "ff" and "-0xFFFFFFFF" pass; "0X1F", "0x" and
	 * "0x123456789" fail.
	 */
	public boolean isHexString(String token) {
		boolean result = false;
		int maxToken = token.length();
		if (maxToken > 0) {
			int signIndex = 0;
			if (token.charAt(0) == 45 || token.charAt(0) == 43) {
				signIndex = 1;
			}

			int digitStart = signIndex;
			if (maxToken - signIndex >= 3 && token.charAt(signIndex) == 48 && (token.charAt(signIndex + 1) == 120)) {
				if (maxToken - signIndex == 2) {
					result = false;
					return result;
				}

				digitStart = signIndex + 2;
			}

			// Eight hex digits is the cap after any sign and prefix.
			if (maxToken - digitStart > 8) {
				result = false;
			}
			else {
				int getChar = digitStart;

				while (true) {
					if (getChar >= maxToken) {
						if (maxToken - signIndex <= 0) {
							result = false;
						}
						else {
							result = true;
						}
						break;
					}

					char ch = token.charAt(getChar);
					if ((ch < 48 || ch > 57) && (ch < 97 || ch > 102) && (ch < 65 || ch > 70)) {
						result = false;
						break;
					}

					++getChar;
				}
			}
		}

		return result;
	}

	/**
	 * Classifies a candidate name by checking in this order: 1 when empty; 2 for an integer
	 * string; 3 when it starts with an underscore; 4 when any char is in the barred ASCII set; 5
	 * when functionTable.findFunctionIndex finds it; 6 for a keyword in any case, or when an
	 * operator symbol occurs anywhere inside; otherwise 0. Because the operator test searches
	 * substrings, "a_in_b" gives 6.
	 */
	public int classifyToken(String s) {
		// 6 is both the starting value and what the keyword and operator tests return.
		int result = 6;
		int max = s.length();
		if (max <= 0) {
			result = 1;
		}
		else if (this.isIntegerString(s)) {
			result = 2;
		}
		else if (s.charAt(0) == 95) {
			result = 3;
		}
		else {
			int strOp;
			for (strOp = 0; strOp < max; ++strOp) {
				char c = s.charAt(strOp);
				// The barred ASCII set is control chars, space through & (0-38), ( through -
				// (40-45), /, : through @, [, ] and ^, backtick, and { through DEL. Still allowed
				// are the single quote, dot, backslash, underscore, digits, letters and every char
				// from 128 up.
				if ((c >= 0 && c <= 38) || (c >= 40 && c <= 45) || c == 47 || (c >= 58 && c <= 64) || c == 91 || (c >= 93 && c <= 94) || c == 96 || (c >= 123 && c <= 127)) {
					return 4;
				}
			}

			if (this.functionTable.findFunctionIndex(s) >= 0) {
				return 5;
			}

			for (strOp = 0; strOp < keywords.length; ++strOp) {
				if (s.equalsIgnoreCase(keywords[strOp])) {
					return result;
				}
			}

			for (strOp = 0; strOp < operatorSymbols.length; ++strOp) {
				if (s.indexOf(operatorSymbols[strOp]) != -1) {
					return result;
				}
			}

			result = 0;
		}

		return result;
	}

	/**
	 * Runs the same tests as classifyToken but without the early underscore rule, so a leading
	 * underscore is checked last and gives 16. An underscore name must therefore pass the
	 * barred-char, function, keyword and operator tests first; "_in_x" gives 6. Empty gives 1, an
	 * integer string gives 2, and everything else gives 0.
	 */
	public int classifyName(String s) {
		int result = 0;
		int max = s.length();
		if (max <= 0) {
			result = 1;
		}
		else if (this.isIntegerString(s)) {
			result = 2;
		}
		else {
			int strOp;
			for (strOp = 0; strOp < max; ++strOp) {
				char c = s.charAt(strOp);
				if ((c >= 0 && c <= 38) || (c >= 40 && c <= 45) || c == 47 || (c >= 58 && c <= 64) || c == 91 || (c >= 93 && c <= 94) || c == 96 || (c >= 123 && c <= 127)) {
					return 4;
				}
			}

			if (this.functionTable.findFunctionIndex(s) >= 0) {
				return 5;
			}

			for (strOp = 0; strOp < keywords.length; ++strOp) {
				if (s.equalsIgnoreCase(keywords[strOp])) {
					return 6;
				}
			}

			for (strOp = 0; strOp < operatorSymbols.length; ++strOp) {
				if (s.indexOf(operatorSymbols[strOp]) != -1) {
					return 6;
				}
			}

			if (s.charAt(0) == 95) {
				result = 16;
			}
		}

		return result;
	}

	/**
	 * Describes a token's double quotes. It returns 0 when the token starts and ends with one and
	 * has none inside; 1 when only one end has one, including a lone quote; and 3 when neither end
	 * has one, when one appears strictly inside, or for an empty string. An inner quote overwrites
	 * whereAmI with 4 instead of adding to it.
	 */
	public int doubleQuoteType(String s) {
		int result = 3;
		int len = s.length();
		int whereAmI = 0;
		if (len > 0) {
			int lastIndexMinusOne;
			// whereAmI collects 1 for a leading quote and 2 for a trailing one, so both ends give
			// 3 and therefore the result 0.
			if (s.charAt(0) == 34) {
				whereAmI = 1;
			}

			if (len > 1) {
				if (s.charAt(len - 1) == 34) {
					whereAmI += 2;
				}

				lastIndexMinusOne = len - 1;
				if (len > 2) {
					// Only indexes 1 to len-2 are inspected, so the end quotes are not counted
					// again.
					for (int i = 1; i < lastIndexMinusOne; ++i) {
						if (s.charAt(i) == 34) {
							whereAmI = 4;
							break;
						}
					}
				}
			}

			switch (whereAmI) {
				case 1:
				case 2:
				case 5:
				case 6:
					result = 1;
					break;
				case 3:
					result = 0;
					break;
				case 4:
				default:
					break;
				case 7:
					result = 2;
			}
		}

		return result;
	}

	/**
	 * Same classification as doubleQuoteType for single quotes: 0 for 'abc', 1 for 'abc or abc', 3
	 * for abc, a'b or an empty string.
	 */
	public int singleQuoteType(String s) {
		int result = 3;
		int len = s.length();
		int whereAmI = 0;
		if (len > 0) {
			int lastIndexMinusOne;
			if (s.charAt(0) == 39) {
				whereAmI = 1;
			}

			if (len > 1) {
				if (s.charAt(len - 1) == 39) {
					whereAmI += 2;
				}

				lastIndexMinusOne = len - 1;
				if (len > 2) {
					for (int i = 1; i < lastIndexMinusOne; ++i) {
						if (s.charAt(i) == 39) {
							whereAmI = 4;
							break;
						}
					}
				}
			}

			switch (whereAmI) {
				case 1:
				case 2:
				case 5:
				case 6:
					result = 1;
					break;
				case 3:
					result = 0;
					break;
				case 4:
				default:
					break;
				case 7:
					result = 2;
			}
		}

		return result;
	}

	/**
	 * Removes at most one double quote from each end, and does not require the two to match. A
	 * quoted abc gives abc, abc with only an opening quote gives abc, and a lone quote gives an
	 * empty string. Inner quotes stay.
	 */
	public String stripDoubleQuotes(String s) {
		String result = s;
		int len = s.length();
		if (len > 0) {
			if (result.charAt(0) == 34) {
				result = result.substring(1);
				--len;
				// A lone quote is now empty, so the method returns before the trailing check would
				// read index -1.
				if (len <= 0) {
					return result;
				}
			}

			if (result.charAt(len - 1) == 34) {
				--len;
				result = result.substring(0, len);
			}
		}

		return result;
	}

	/**
	 * Removes at most one single quote from each end, following the same rules as
	 * stripDoubleQuotes: 'abc' gives abc and a lone ' gives an empty string.
	 */
	public String stripSingleQuotes(String s) {
		String result = s;
		int len = s.length();
		if (len > 0) {
			if (result.charAt(0) == 39) {
				result = result.substring(1);
				--len;
				// A lone single quote is now empty, so the method returns before the trailing
				// check.
				if (len <= 0) {
					return result;
				}
			}

			if (result.charAt(len - 1) == 39) {
				--len;
				result = result.substring(0, len);
			}
		}

		return result;
	}

	/**
	 * Adds a double quote on each side without escaping inner ones. stripDoubleQuotes removes
	 * exactly those two again, so stripping a wrapped string returns the original, even for an
	 * empty string.
	 */
	public String wrapInQuotes(String s) {
		return '\"' + s + '\"';
	}
}
