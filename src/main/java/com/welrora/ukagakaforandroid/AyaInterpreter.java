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

public class AyaInterpreter {
	static final String[] BUILTIN_FUNCTIONS = { "TOINT", "TOREAL", "TOSTR",
			"GETTYPE", "ISFUNC", "ISVAR", "LOGGING", "GETLASTERROR",
			"LOADLIB", "UNLOADLIB", "REQUESTLIB", "CHARSETLIB", "RAND",
			"FLOOR", "CEIL", "ROUND", "SIN", "COS", "TAN", "LOG", "LOG10",
			"POW", "SQRT", "STRSTR", "STRLEN", "REPLACE", "SUBSTR", "ERASE",
			"INSERT", "TOUPPER", "TOLOWER", "CUTSPACE", "TOBINSTR",
			"TOHEXSTR", "BINSTRTOI", "HEXSTRTOI", "CHR", "FOPEN", "FCLOSE",
			"FREAD", "FWRITE", "FWRITE2", "FCOPY", "FMOVE", "MKDIR", "RMDIR",
			"FDEL", "FRENAME", "FSIZE", "FENUM", "FCHARSET", "ARRAYSIZE",
			"SETDELIM", "EVAL", "ERASEVAR", "GETTIME", "GETTICKCOUNT",
			"GETMEMINFO", "RE_SEARCH", "RE_MATCH", "RE_GREP", "EmBeD_HiStOrY",
			"SETLASTERROR", "RE_REPLACE", "RE_SPLIT", "RE_GETSTR",
			"RE_GETPOS", "RE_GETLEN", "CHRCODE", "ISINTSTR", "ISREALSTR",
			"IARRAY", "SPLITPATH", "CVINT", "CVSTR", "CVREAL", "LETTONAME",
			"LSO", "STRFORM", "ANY", "SAVEVAR", "GETSTRBYTES", "ASEARCH",
			"ASEARCHEX", "GETDELIM", "GETSETTING", "ASIN", "ACOS", "ATAN",
			"SPLIT", "FATTRIB", "GETFUNCLIST", "GETVARLIST", "RE_REPLACEEX",
			"CHARSETLIBEX", "CHARSETTEXTTOID", "CHARSETIDTOTEXT",
			"BITWISE_AND", "BITWISE_OR", "BITWISE_XOR", "BITWISE_NOT",
			"BITWISE_SHIFT", "ZEN2HAN", "HAN2ZEN", "CVAUTO", "TOAUTO",
			"FREADBIN", "FWRITEBIN", "RESTOREVAR", "GETCALLSTACK",
			"GETSTRURLENCODE", "GETSTRURLDECODE", "SINH", "COSH", "TANH",
			"GETSECCOUNT", "READFMO", "FDIGEST", "EXECUTE", "SETSETTING",
			"DUMPVAR", "FSEEK", "FTELL", "LICENSE", "STRENCODE", "STRDECODE",
			"EXECUTE_WAIT", "RE_OPTION", "FREADENCODE", "GETTYPEEX",
			"RE_ASEARCHEX", "RE_ASEARCH", "ASORT", "TRANSLATE" };
	static final String[] OPERATORS = { ",", "+", "-", "*", "/", "%", "==",
			"!=", ">=", "<=", ">", "<", "_in_", "!_in_", "||", "&&", "&", "!",
			"++", "--", "=", "+=", "-=", "*=", "/=", "%=", ":=", "+:=", "-:=",
			"*:=", "/:=", "%:=", ",=", "(", ")", "[", "]", "_Op_FuNc_PaRaM_",
			"_Op_ArArY_OrDeR_", "_Op_SySfUnC_PaRaM_" };
	private static final String[] KEYWORDS = { "if", "elseif", "else", "case",
			"when", "others", "switch", "while", "for", "break", "continue",
			"return", "foreach", "parallel", "void" };
	static final int[] ARG_COUNTS = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 4,
			5, 2, 2, 1, 1, 2, 2, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 2, 1, 1,
			1, 1, 15, 16, 18 };
	static final int[] ARG_FLAGS = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1,
			1, 1, 1, 1 };
	static final int[] TOKEN_KINDS;

	static final String[] SELECT_MODES;

	private static final String[] EMPTY_DEFAULTS = { "" };
	private static final String[] ERROR_MESSAGES_JA;
	private static final String[] WARNING_MESSAGES_JA;
	private static final String[] NOTE_MESSAGES_JA;
	private static final String[] LOG_MESSAGES_JA;
	private static final String[] EMPTY_PLACEHOLDERS = { "" };
	private static final String[] ERROR_MESSAGES_EN;
	private static final String[] WARNING_MESSAGES_EN;
	private static final String[] NOTE_MESSAGES_EN;
	private static final String[] LOG_MESSAGES_EN;
	AyaRunner runner;
	Map variables;
	AyaCompiler compiler;
	BuiltinFunctions functionTable;
	PrefixTable variableStore;
	VariableTable fileAccess;
	Dispatcher systemFunctions;
	ScriptValidator dictionaryLoader;
	ScriptOutput logger;
	String sourcePath = "";
	private Context context;

	static {
		int[] kinds = new int[40];
		kinds[1] = 7;
		kinds[2] = 7;
		kinds[3] = 8;
		kinds[4] = 8;
		kinds[5] = 8;
		kinds[6] = 5;
		kinds[7] = 5;
		kinds[8] = 5;
		kinds[9] = 5;
		kinds[10] = 5;
		kinds[11] = 5;
		kinds[12] = 5;
		kinds[13] = 5;
		kinds[14] = 3;
		kinds[15] = 4;
		kinds[16] = 6;
		kinds[17] = 10;
		kinds[18] = 9;
		kinds[19] = 9;
		kinds[20] = 2;
		kinds[21] = 1;
		kinds[22] = 1;
		kinds[23] = 1;
		kinds[24] = 1;
		kinds[25] = 1;
		kinds[26] = 2;
		kinds[27] = 1;
		kinds[28] = 1;
		kinds[29] = 1;
		kinds[30] = 1;
		kinds[31] = 1;
		kinds[32] = 1;
		kinds[33] = 20;
		kinds[34] = -20;
		kinds[35] = 20;
		kinds[36] = -20;
		kinds[37] = 11;
		kinds[38] = 11;
		kinds[39] = 11;
		TOKEN_KINDS = kinds;
		SELECT_MODES = new String[] { "random", "nonoverlap", "sequential",
				"void", "array" };
		ERROR_MESSAGES_JA = new String[] {
				"error E0000 : \u672a\u77e5\u306e\u30a8\u30e9\u30fc\u3067\u3059.",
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
				"error E0094 : \u8f9e\u66f8\u5185\u90e8\u3067{}\u304c\u4e0d\u6b63\u3001\u3082\u3057\u304f\u306f\u9589\u3058\u3066\u3044\u307e\u305b\u3093." };
		WARNING_MESSAGES_JA = new String[] {
				"warning W0000 : \u6587\u6cd5\u30a8\u30e9\u30fc. \u3053\u306e\u884c\u306f\u7121\u8996\u3057\u307e\u3059.",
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
				"warning W0022 : \u30d2\u30a2\u30c9\u30ad\u30e5\u30e1\u30f3\u30c8\u958b\u59cb\u6587\u5b57\u5217\u304c(\u30d2\u30a2\u30c9\u30ad\u30e5\u30e1\u30f3\u30c8\u4e2d\u306b)\u898b\u3064\u304b\u308a\u307e\u3057\u305f." };
		NOTE_MESSAGES_JA = new String[] {
				"note N0000 : \u524d\u56de\u5b9f\u884c\u6642\u306e\u5909\u6570\u5024\u306e\u5fa9\u5143\u306f\u884c\u308f\u308c\u307e\u305b\u3093\u3067\u3057\u305f.",
				"note N0001 : \u7121\u52b9\u306a\u6587\u5b57\u30b3\u30fc\u30c9\u30bb\u30c3\u30c8\u304c\u6307\u5b9a\u3055\u308c\u307e\u3057\u305f. OS\u306e\u30c7\u30d5\u30a9\u30eb\u30c8\u5024\u3092\u4f7f\u7528\u3057\u307e\u3059." };
		LOG_MESSAGES_JA = new String[] {
				"// \u6587\u3000\u30ea\u30af\u30a8\u30b9\u30c8\u30ed\u30b0\n// load \u6642\u523b : ",
				"// unload \u6642\u523b : ",
				"",
				"// \u8f9e\u66f8\u30d5\u30a1\u30a4\u30eb\u8aad\u307f\u8fbc\u307f\n",
				"// \u69cb\u6587\u89e3\u6790\u7d50\u679c\u306e\u30ec\u30dd\u30fc\u30c8 (@:\u95a2\u6570\u3001$:\u30b7\u30b9\u30c6\u30e0\u95a2\u6570\u3001#:\u914d\u5217)\n\n",
				"// \u5909\u6570\u5b9a\u7fa9\u72b6\u614b\u30ec\u30dd\u30fc\u30c8\n",
				"// \u5909\u6570\u5024\u306e\u5fa9\u5143 ",
				"// \u5909\u6570\u5024\u306e\u4fdd\u5b58 ", "...\u5b8c\u4e86.\n\n",
				"// \u8f9e\u66f8\u306e\u69cb\u6587\u89e3\u6790\u3068\u4e2d\u9593\u30b3\u30fc\u30c9\u751f\u6210\n" };
		ERROR_MESSAGES_EN = new String[] { "error E0000 : Unknown error.",
				"error E0001 : Function name is required.",
				"error E0002 : Too much '}' exist.",
				"error E0003 : Invalid name is used for the function.",
				"error E0004 : Unanalyzable. Probably, '{' is required here.",
				"error E0005 : Failed to open the file.",
				"error E0006 : Missing name of the array.",
				"error E0007 : Incomplete string exists.",
				"error E0008 : Invalid doublequote exists.",
				"error E0009 : Internal error (1).",
				"error E0010 : Unanalyzable string.",
				"error E0011 : Some invalid characters are used in the identifier.",
				"error E0012 : Invalid name is used for the variable.",
				"error E0013 : Duplicated function names exist.",
				"error E0014 : Ordinal number is required for the array.",
				"error E0015 : Internal error (2).",
				"error E0016 : Internal error (3).",
				"error E0017 : Missing name of array embedded into the string.",
				"error E0018 : Missing ordinal number of array embedded into the string.",
				"error E0019 : The parenthesis () has not been closed.",
				"error E0020 : The parenthesis [] is invalid or has not been closed correctly.",
				"error E0021 : Internal error (4).",
				"error E0022 : Invalid expression.",
				"error E0023 : Operator ',' is not used correctly.",
				"error E0024 : Operator ',' is not used correctly.",
				"error E0025 : Function not found.",
				"error E0026 : Internal error (5).",
				"error E0027 : No significant elements exist.",
				"error E0028 : Internal error (23).",
				"error E0029 : Invalid substitution exists.",
				"error E0030 : Undefined function flag (anti-duplication) is specified.",
				"error E0031 : Internal error (6).",
				"error E0032 : Indispensable functions are not found.",
				"error E0033 : Internal error (7).",
				"error E0034 : Internal error (8).",
				"error E0035 : Missing '{' after 'if'.",
				"error E0036 : Missing '{' after 'elseif'.",
				"error E0037 : Missing '{' after 'else'.",
				"error E0038 : Missing '{' after 'switch'.",
				"error E0039 : Missing '{' after 'while'.",
				"error E0040 : Invalid expression is used for termination condition of the syntax 'for'.",
				"error E0041 : Invalid expression is used for continual condition of the syntax 'for'.",
				"error E0042 : Missing '{' after 'for'.",
				"error E0043 : The container variable of 'foreach' is incorrectly placed.",
				"error E0044 : Missing '{' after 'foreach'.",
				"error E0045 : The label of 'when' must be a constant.",
				"error E0046 : The label of 'when' must be a constant.",
				"error E0047 : 'if' 'elseif' 'case' (corresponding to this line) was not found.",
				"error E0048 : The parenthesis () has not brrn closed.",
				"error E0049 : Internal error (9).",
				"error E0050 : The label of 'when' must be a constant.",
				"error E0051 : Missing '{' after 'case'.",
				"error E0052 : Internal error (10).",
				"error E0053 : Syntex error.",
				"error E0054 : Syntex error.",
				"error E0055 : Internal error (11).",
				"error E0056 : Internal error (12).",
				"error E0057 : The value of variable has not been saved.",
				"error E0058 : Internal error (13).",
				"error E0059 : Invalid expression.",
				"error E0060 : The parenthesis '%()' has not been closed in embedded string.",
				"error E0061 : The parenthesis '%()' is empty in embedded string.",
				"error E0062 : Internal error (14).",
				"error E0063 : There was no 'case' corresponding to 'when'.",
				"error E0064 : There was no 'case' corresponding to 'when'.",
				"error E0065 : Syntex error.", "error E0066 : Syntex error.",
				"error E0067 : Internal error (15).",
				"error E0068 : This 'elseif'(or 'when') was not able to processed.",
				"error E0069 : This 'else'(or 'others') was not able to processed.",
				"error E0070 : Internal error (16).",
				"error E0071 : Undefined function is being called.",
				"error E0072 : Missing name of variable.",
				"error E0073 : Invalid use of array: array variable was not found.",
				"error E0074 : Syntax error of preprocessor.",
				"error E0075 : Syntax error of preprocessor.",
				"error E0076 : Invalid preprocess directive.",
				"error E0077 : Internal error (17).",
				"error E0078 : The parenthesis '%[]' has not been closed in embedded string.",
				"error E0079 : The parenthesis '%[]' is empty in embedded string.",
				"error E0080 : Internal error (18).",
				"error E0081 : This '%[]' is unusual.",
				"error E0082 : Internal error (19).",
				"error E0083 : Internal error (20).",
				"error E0084 : Internal error (21).",
				"error E0085 : Internal error (22).",
				"error E0086 : Syntax error.",
				"error E0087 : The position of operator '&' is wrong.",
				"error E0088 : Internal error (24).",
				"error E0089 : Internal error (25).",
				"error E0090 : Internal error (26).",
				"error E0091 : Internal error (27).",
				"error E0092 : There was no operator which should follow () or [].",
				"error E0093 : Invalid singlequote exists.",
				"error E0094 : The parenthesis {} is invalid or has not been closed correctly." };
		WARNING_MESSAGES_EN = new String[] {
				"warning W0000 : Syntax error. This line will be ignored.",
				"warning W0001 : Restoration failed for the variable of this line: unparsable line.",
				"warning W0002 : Restoration failed for the variable of this line: invalid variable name.",
				"warning W0003 : Restoration failed for the variable of this line: invalid value or delimiter",
				"warning W0004 : Restoration failed for the variable of this line: invalid value",
				"warning W0005 : Restoration failed for the variable of this line: invalid delimiter",
				"warning W0006 : While processing this line, the internal error occurred. This line is unanalyzable.",
				"warning W0007 : The value of this variable has not been saved.",
				"warning W0008 : Missing arguments.",
				"warning W0009 : Mismatced type of argument(s).",
				"warning W0010 : Null string is invalid.",
				"warinig W0011 : The result can't be set to the variable.",
				"warning W0012 : The numeric value is out of range or invalid.",
				"warning W0013 : Processing failed.",
				"warning W0014 : Requested library isn't loaded.",
				"warning W0015 : Requested file isn't opened.",
				"warning W0016 : Syntax error in regular expression.",
				"warning W0017 : Unknown error occurred at regular expression.",
				"warning W0018 : It is necessary to specify the variable.",
				"warning W0019 : Integer/Double divided by zero.",
				"warning W0020 : Requires even number of elements to create hash.",
				"warning W0021 : Empty here document found.",
				"warning W0022 : Here document start sequence found." };
		NOTE_MESSAGES_EN = new String[] {
				"note N0000 : Restoration of a variable value was not performed.",
				"note N0001 : Invalid character code set was specified. Using the default setting of OS instead." };
		LOG_MESSAGES_EN = new String[] { "// AYA request log\n// load time: ",
				"// unload time: ", "",
				"// Loading of dictionary file\n",
				"// Parser report (@:function,$:system function,#:array)\n\n",
				"// Variable definition report\n",
				"// Loading of variable value ",
				"// Saving of variable value ", "...Done.\n\n",
				"// Parsing of dictionary\n" };
	}

	public AyaInterpreter(String sourcePath, Context context) {
		this.sourcePath = sourcePath;
		this.context = context;
		initialize();
	}

	private int splitInto(String text, List parts, String separator) {
		int start = 0;
		if (text.length() <= 0)
			return start;
		int skip = separator.length();
		int count = 1;
		while (true) {
			int index = text.indexOf(separator, start);
			if (index == -1) {
				if (parts != null) {
					parts.add(text.substring(start, text.length()));
				}
				return count;
			}
			if (parts != null) {
				parts.add(text.substring(start, index));
			}
			start = index + skip;
			count++;
		}
	}

	private String convertFileEncoding(String path, int charsetCode) {
		BufferedWriter writer = null;
		String charsetName = charsetNameForCode(charsetCode);
		ArrayList list = new ArrayList();
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new BufferedInputStream(
					new FileInputStream(path)));
			while (true) {
				int read = stream.read();
				if (-1 == read) {
					stream.close();
					break;
				}
				list.add(Byte.valueOf(Integer.valueOf(encodeByte(read))
						.byteValue()));
			}
		} catch (Exception e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e1) {
				}
			}
		}
		int size = list.size();
		byte[] bytes = new byte[size];
		for (int index = 0; index < size; index++) {
			bytes[index] = ((Byte) list.get(index)).byteValue();
		}
		String tempPath = context.getCacheDir() + File.separator + "temp.txt";
		File file = new File(tempPath);
		if (file.exists()) {
			file.delete();
		}
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(tempPath), charsetName));
			writer.write(new String(bytes, charsetName));
			writer.flush();
			writer.close();
			path = tempPath;
		} catch (Exception e) {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e1) {
				}
			}
		}
		return path;
	}

	private byte[] toBytes(String s) {
		return runner.toBytes(s);
	}

	final String restoreControlChars(String s) {
		int len;
		if (s.length() <= 1)
			return s;
		StringBuffer buffer = new StringBuffer(s);
		len = buffer.length() - 1;
		for (int i = 0; i < len; i++) {
			if (buffer.charAt(i) == '\uffff') {
				if (buffer.charAt(i + 1) == '\u0001') {
					buffer.setCharAt(i, '\r');
					buffer.setCharAt(i + 1, '\n');
				} else if (buffer.charAt(i + 1) == '\u0002') {
					buffer.deleteCharAt(i);
					buffer.setCharAt(i, '\"');
					len--;
				} else if (buffer.charAt(i + 1) == '\u0003') {
					buffer.deleteCharAt(i);
					buffer.setCharAt(i, '\'');
					len--;
				}
			}
		}
		s = buffer.toString();
		return s;
	}

	final int isAycFile(String s) {
		return !s.endsWith(".ayc") && !s.endsWith(".AYC") ? 0 : 1;
	}

	final String decodeUnicodeEscapes(String s) {
		String[] parts = s.split("\\\\u");
		int[] codes = new int[parts.length - 1];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = Integer.parseInt(parts[i + 1], 10);
		}
		return new String(codes, 0, codes.length);
	}

	public int indexOutsideQuotes(String s, int from, int limit) {
		int length = s.length();
		int singleOpen = 0;
		int doubleOpen = 0;
		int found;
		while (true) {
			if (from >= length) {
				found = -2;
				break;
			}
			found = indexOfAnyCharFrom(s, "'\"", from);
			if (found == -1) {
				found = -2;
				break;
			}
			if (found >= limit) {
				if (doubleOpen != 0 && s.charAt(found) == '"') {
					found++;
					break;
				}
				if (singleOpen != 0 && s.charAt(found) == '\'') {
					found++;
					break;
				}
				if (doubleOpen == 0 && singleOpen == 0)
					break;
			}
			if (s.charAt(found) == '\"') {
				if (singleOpen == 0) {
					if (doubleOpen != 0)
						doubleOpen = 0;
					else
						doubleOpen = 1;
				}
			} else if (s.charAt(found) == '\'') {
				if (doubleOpen == 0) {
					if (singleOpen != 0)
						singleOpen = 0;
					else
						singleOpen = 1;
				}
			}
			from = found + 1;
		}
		if (doubleOpen != 0 || singleOpen != 0)
			return found;
		return -1;
	}

	public int indexOfUnquoted(String s, String target) {
		int start = 0;
		int from = 0;
		int indexOf;
		int result;
		while (true) {
			indexOf = s.indexOf(target, from);
			if (indexOf == -1) {
				result = -1;
				return result;
			}
			start = indexOutsideQuotes(s, start, indexOf);
			if (start < 0)
				break;
			from = start;
		}
		if (start == -2)
			result = -1;
		else
			result = indexOf;
		return result;
	}

	public int indexOfAnyCharFrom(String s, String chars, int from) {
		int length = chars.length();
		int k = 0;
		int best = -1;
		while (k < length) {
			int found = s.indexOf(chars.charAt(k), from);
			if (best == -1) {
				if (found != -1)
					best = found;
			} else if (found != -1 && found < best)
				best = found;
			k++;
		}
		return best;
	}

	public Value add(Value left, Value right) {
		switch (left.maxType(right.type)) {
		case 128:
			right = new Value(this, left.toInt() + right.toInt());
			break;
		case 131:
			right = new Value(this, left.toDouble() + right.toDouble());
			break;
		case 132:
			right = new Value(this, (new StringBuilder(String.valueOf(left
					.toText()))).append(right.toText()).toString());
			break;
		case 4096:
			right = left.applyOperator(right, 0);
			break;
		default:
			break;
		}
		return right;
	}

	public ValueItem add(ValueItem left, ValueItem right) {
		switch (left.maxType(right.type)) {
		case 128:
			right = new ValueItem(this, left.toInt() + right.toInt());
			break;
		case 131:
			right = new ValueItem(this, left.toDouble() + right.toDouble());
			break;
		case 132:
			right = new ValueItem(this, (new StringBuilder(String.valueOf(left
					.toText()))).append(right.toText()).toString());
			break;
		default:
			break;
		}
		return right;
	}

	public String charsetNameForCode(int code) {
		return code == 1 ? "UTF-8" : code == 0 ? "Shift_JIS"
				: code == 2 ? "EUC_JP" : code == 6 ? "ISO-2022-JP"
						: code == 3 ? "BIG5" : code == 4 ? "GB2312"
								: code == 5 ? "EUC_KR"
										: code == 126 ? "binary"
												: "default";
	}

	public String decodeText(String s, int charset, int mode, int skipBom,
			int trim) {
		StringBuffer buffer = new StringBuffer();
		if (mode == 1)
			try {
				byte[] bytes = s.getBytes(charsetNameForCode(charset));
				int len = bytes.length;
				int[] codes = new int[len];
				for (int k = 0; k < len; k++) {
					codes[k] = encodeByte(Byte.valueOf(bytes[k]).intValue());
					bytes[k] = Integer.valueOf(codes[k]).byteValue();
				}
				buffer.append(new String(bytes, charsetNameForCode(charset)));
			} catch (Exception e) {
				buffer.append(s);
			}
		else
			buffer.append(s);
		if (charset == 1 && skipBom == 1 && buffer.length() > 0
				&& (buffer.charAt(0) == '\uFEFF' || buffer.charAt(0) == '\uFFEF'))
			buffer.deleteCharAt(0);
		String text = buffer.toString();
		if (trim == 1)
			text = trimLeading(text);
		return text;
	}

	public void initialize() {
		try {
			runner = new AyaRunner(this);
			logger = new ScriptOutput(this);
			variables = new HashMap();
			functionTable = new BuiltinFunctions(this);
			variableStore = new PrefixTable(this);
			fileAccess = new VariableTable(this);
			compiler = new AyaCompiler(this);
			systemFunctions = new Dispatcher(this);
			dictionaryLoader = new ScriptValidator(this);
			runner.sourcePath = sourcePath;
			runner.load();
		} catch (Exception e) {
		}
	}

	public boolean isWhitespaceChar(char c) {
		return c == ' ' || c == '\t' || c == '\u3000';
	}

	public boolean splitOnceAssign(String s, String[] parts, String separator) {
		boolean found = false;
		int indexOf = s.indexOf(separator);
		if (indexOf == -1) {
			parts[0] = s;
			parts[1] = "";
		} else {
			parts[0] = s.substring(0, indexOf);
			parts[1] = s.substring(indexOf + separator.length(), s.length());
			parts[0] = trimWhitespace(parts[0]);
			parts[1] = trimWhitespace(parts[1]);
			found = true;
		}
		return found;
	}

	public byte[] toBytesSafe(String s) {
		byte[] bytes = null;
		try {
			bytes = toBytes(s);
		} catch (Exception e) {
		}
		return bytes;
	}

	public int encodeByte(int value) {
		return ((value & 0x07) << 5 | (value & 0xf8) >> 3) ^ 0x5a;
	}

	public int charsetIdFromName(String name) {
		int id = 127;
		if (!"UTF-8".equalsIgnoreCase(name) && !"UTF8".equalsIgnoreCase(name)) {
			if ("default".equalsIgnoreCase(name) || "OSNative".equalsIgnoreCase(name))
				id = 127; // the OS default keeps the fallback id
			else if ("Shift_JIS".equalsIgnoreCase(name)
					|| "ShiftJIS".equalsIgnoreCase(name)
					|| "SJIS".equalsIgnoreCase(name))
				id = 0;
			else if ("EUC_JP".equalsIgnoreCase(name)
					|| "EUC-JP".equalsIgnoreCase(name)
					|| "EUCJP".equalsIgnoreCase(name))
				id = 2;
			else if ("ISO-2022-JP".equalsIgnoreCase(name)
					|| "JIS".equalsIgnoreCase(name))
				id = 6;
			else if ("BIG5".equalsIgnoreCase(name)
					|| "BIG-5".equalsIgnoreCase(name))
				id = 3;
			else if ("GB2312".equalsIgnoreCase(name)
					|| "GB-2312".equalsIgnoreCase(name))
				id = 4;
			else if ("EUC_KR".equalsIgnoreCase(name)
					|| "EUC-KR".equalsIgnoreCase(name)
					|| "EUCKR".equalsIgnoreCase(name))
				id = 5;
			else if ("binary".equalsIgnoreCase(name))
				id = 126;
		} else
			id = 1;
		return id;
	}

	public int firstIndexOfAny(String s, String chars) {
		int length = chars.length();
		int k = 0;
		int best = -1;
		while (k < length) {
			int found = s.indexOf(chars.charAt(k));
			if (best == -1) {
				if (found != -1)
					best = found;
			} else if (found != -1 && found < best)
				best = found;
			k++;
		}
		return best;
	}

	public boolean splitOnce(String s, String[] parts, String separator) {
		boolean found = false;
		int index = indexOfUnquoted(s, separator);
		if (index == -1) {
			parts[0] = s;
			parts[1] = "";
		} else {
			parts[0] = s.substring(0, index);
			parts[1] = s.substring(index + separator.length(), s.length());
			parts[0] = trimWhitespace(parts[0]);
			parts[1] = trimWhitespace(parts[1]);
			found = true;
		}
		return found;
	}

	public void shutdown() {
		try {
			runner.unload();
		} catch (Exception e) {
		}
	}

	public int decodeByte(int value) {
		return (value ^ 0x5a) << 3 & 0xf8 | (value ^ 0x5a) >> 5 & 0x07;
	}

	public int lastIndexOf(String s, String target) {
		int indexOf = s.indexOf(target, 0);
		if (indexOf != -1)
			while (true) {
				int next = s.indexOf(target, indexOf + 1);
				if (next <= indexOf)
					break;
				indexOf = next;
			}
		return indexOf;
	}

	public Value multiply(Value left, Value right) {
		switch (right.maxType(right.type)) {
		case 128:
			right = new Value(this, left.toInt() * right.toInt());
			break;
		case 131:
			right = new Value(this, left.toDouble() * right.toDouble());
			break;
		case 4096:
			right = left.applyOperator(right, 2);
			break;
		default:
			break;
		}
		return right;
	}

	public ValueItem multiply(ValueItem left, ValueItem right) {
		switch (right.maxType(right.type)) {
		case 128:
			right = new ValueItem(this, left.toInt() * right.toInt());
			break;
		case 131:
			right = new ValueItem(this, left.toDouble() * right.toDouble());
			break;
		default:
			break;
		}
		return right;
	}

	public String trimTrailingNewlines(String s) {
		for (; s.endsWith("\r\n"); s = s.substring(0, s.length() - 2))
			;
		for (; s.endsWith("\n"); s = s.substring(0, s.length() - 1))
			;
		for (; s.endsWith("\r"); s = s.substring(0, s.length() - 1))
			;
		return s;
	}

	public Value divide(Value left, Value right) {
		switch (right.commonType(right.type)) {
		case 128: {
			int divisor = right.toInt();
			if (divisor != 0)
				right = new Value(this, left.toInt() / divisor);
			else
				right = new Value(this, left.toInt());
			break;
		}
		case 131: {
			double divisor = right.toDouble();
			if (divisor != 0.0D)
				right = new Value(this, left.toDouble() / divisor);
			else
				right = new Value(this, left.toDouble());
			break;
		}
		case 4096:
			right = left.applyOperator(right, 3);
			break;
		default:
			break;
		}
		return right;
	}

	public ValueItem divide(ValueItem left, ValueItem right) {
		switch (right.commonType(right.type)) {
		case 128: {
			int divisor = right.toInt();
			if (divisor != 0)
				right = new ValueItem(this, left.toInt() / divisor);
			else
				right = new ValueItem(this, left.toInt());
			break;
		}
		case 131: {
			double divisor = right.toDouble();
			if (divisor != 0.0D)
				right = new ValueItem(this, left.toDouble() / divisor);
			else
				right = new ValueItem(this, left.toDouble());
			break;
		}
		default:
			break;
		}
		return right;
	}

	public String trimWhitespace(String s) {
		return trimLeading(trimTrailing(s));
	}

	public Value divideInt(Value left, Value right) {
		switch (right.commonType(right.type)) {
		case 128:
		case 131: {
			int divisor = right.toInt();
			if (divisor != 0)
				right = new Value(this, left.toInt() / divisor);
			else
				right = new Value(this, left.toInt());
			break;
		}
		case 4096:
			right = left.applyOperator(right, 4);
			break;
		default:
			break;
		}
		return right;
	}

	public ValueItem divideInt(ValueItem left, ValueItem right) {
		switch (right.commonType(right.type)) {
		case 128:
		case 131: {
			int divisor = right.toInt();
			if (divisor != 0)
				right = new ValueItem(this, left.toInt() / divisor);
			else
				right = new ValueItem(this, left.toInt());
			break;
		}
		default:
			break;
		}
		return right;
	}

	public String trimLeading(String s) {
		int length = s.length();
		int count = 0;
		for (int index = 0; index < length
				&& isWhitespaceChar(s.charAt(index)); index++)
			count++;
		if (count > 0)
			s = s.substring(count);
		return s;
	}

	public Value isEqual(Value left, Value right) {
		Value result;
		switch (right.maxType(right.type)) {
		case -1:
			result = new Value(this, 1);
			break;
		case 128:
			if (left.toInt() == right.toInt())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 131:
			if (left.toDouble() == right.toDouble())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 132:
			if (left.toText().equals(right.toText()))
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 4096:
			if (left.type == 4096) {
				if (left.itemCount() != right.itemCount())
					result = new Value(this, 0);
				else {
					Iterator iterator1 = left.getItems().iterator();
					Iterator iterator2 = right.getItems().iterator();
					while (iterator1.hasNext()) {
						ValueItem leftItem = (ValueItem) iterator1.next();
						// compare with the right item at the same position
						if (iterator2.hasNext()) {
							if (isEqual(leftItem, (ValueItem) iterator2.next())
									.toInt() == 0) {
								result = new Value(this, 0);
								return result;
							}
						}
					}
					result = new Value(this, 1);
				}
			} else {
				result = new Value(this, 0);
			}
			break;
		default:
			result = new Value(this, 0);
			break;
		}
		return result;
	}

	public ValueItem isEqual(ValueItem left, ValueItem right) {
		ValueItem result;
		switch (right.maxType(right.type)) {
		case 128:
			if (left.toInt() == right.toInt())
				result = new ValueItem(this, 1);
			else
				result = new ValueItem(this, 0);
			break;
		case 131:
			if (left.toDouble() == right.toDouble())
				result = new ValueItem(this, 1);
			else
				result = new ValueItem(this, 0);
			break;
		case 132:
			if (left.toText().equals(right.toText()))
				result = new ValueItem(this, 1);
			else
				result = new ValueItem(this, 0);
			break;
		default:
			result = new ValueItem(this, 0);
			break;
		}
		return result;
	}

	public String trimTrailing(String s) {
		int length = s.length();
		int count = 0;
		for (int index = length - 1; index >= 0
				&& isWhitespaceChar(s.charAt(index)); index--)
			count++;
		if (count > 0)
			s = s.substring(0, length - count);
		return s;
	}

	public Value isNotEqual(Value left, Value right) {
		Value result;
		switch (right.maxType(right.type)) {
		case -1:
			result = new Value(this, 0);
			break;
		case 128:
			if (left.toInt() != right.toInt())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 131:
			if (left.toDouble() != right.toDouble())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 132:
			if (!left.toText().equals(right.toText()))
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 4096:
			if (left.type == 4096) {
				if (left.itemCount() != right.itemCount())
					result = new Value(this, 1);
				else {
					Iterator iterator1 = left.getItems().iterator();
					Iterator iterator2 = right.getItems().iterator();
					while (iterator1.hasNext()) {
						ValueItem leftItem = (ValueItem) iterator1.next();
						// compare with the right item at the same position
						if (iterator2.hasNext()) {
							if (isEqual(leftItem, (ValueItem) iterator2.next())
									.toInt() == 0) {
								result = new Value(this, 1);
								return result;
							}
						}
					}
					result = new Value(this, 0);
				}
			} else {
				result = new Value(this, 1);
			}
			break;
		default:
			result = new Value(this, 0);
			break;
		}
		return result;
	}

	public ValueItem isNotEqual(ValueItem left, ValueItem right) {
		ValueItem result;
		switch (right.maxType(right.type)) {
		case 128:
			if (left.toInt() != right.toInt())
				result = new ValueItem(this, 1);
			else
				result = new ValueItem(this, 0);
			break;
		case 131:
			if (left.toDouble() != right.toDouble())
				result = new ValueItem(this, 1);
			else
				result = new ValueItem(this, 0);
			break;
		case 132:
			if (!left.toText().equals(right.toText()))
				result = new ValueItem(this, 1);
			else
				result = new ValueItem(this, 0);
			break;
		default:
			result = new ValueItem(this, 0);
			break;
		}
		return result;
	}

	public String escapeString(String s) {
		String escaped = s.replace("\"", "_EsC_DoUbLe_QuOtE_");
		for (int i = 0; i < escaped.length(); i++) {
			if (escaped.charAt(i) <= '\037') {
				String code = (new StringBuilder(String.valueOf("_EsC_CtRl_CoDe_")))
						.append((char) (escaped.charAt(i) + '@')).toString();
				escaped = escaped.replace(
						(new StringBuilder()).append(escaped.charAt(i)).toString(), code);
				i += code.length() - 1;
			}
		}
		return escaped;
	}

	public Value isGreater(Value left, Value right) {
		Value result;
		switch (right.maxType(right.type)) {
		case 128:
			if (left.toInt() > right.toInt())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 131:
			if (left.toDouble() > right.toDouble())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 132:
			if (left.toText().compareTo(right.toText()) > 0)
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		default:
			result = new Value(this, 0);
			break;
		}
		return result;
	}

	public String unescapeString(String s) {
		String text = s.replace("_EsC_DoUbLe_QuOtE_", "\"");
		int index = 0;
		int prefixLength = "_EsC_CtRl_CoDe_".length();
		while (true) {
			index = text.indexOf("_EsC_CtRl_CoDe_", index);
			if (index == -1)
				return text;
			char c = text.charAt(index + prefixLength);
			if (c > '@' && c <= '_') {
				text = text.replace(
						(new StringBuilder("_EsC_CtRl_CoDe_")).append(c).toString(),
						(new StringBuilder()).append((char) (c - 64)).toString());
				index++;
			} else {
				index += prefixLength;
			}
		}
	}

	public Value isGreaterOrEqual(Value left, Value right) {
		Value result;
		switch (right.maxType(right.type)) {
		case 128:
			if (left.toInt() >= right.toInt())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 131:
			if (left.toDouble() >= right.toDouble())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 132:
			if (left.toText().compareTo(right.toText()) >= 0)
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		default:
			result = new Value(this, 0);
			break;
		}
		return result;
	}

	public boolean isRealNumber(String s) {
		boolean result = false;
		int length = s.length();
		if (length > 0) {
			int start = 0;
			if (s.charAt(0) == '-' || s.charAt(0) == '+')
				start = 1;
			int dots = 0;
			int k = start;
			while (k < length) {
				if (s.charAt(k) < '0' || s.charAt(k) > '9') {
					if (s.charAt(k) != '.')
						return result;
					dots++;
				}
				k++;
			}
			if (dots == 1 && length - start > 1)
				result = true;
		}
		return result;
	}

	public Value isLess(Value left, Value right) {
		Value result;
		switch (right.maxType(right.type)) {
		case 128:
			if (left.toInt() < right.toInt())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 131:
			if (left.toDouble() < right.toDouble())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 132:
			if (left.toText().compareTo(right.toText()) < 0)
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		default:
			result = new Value(this, 0);
			break;
		}
		return result;
	}

	public boolean isIntegerString(String s) {
		boolean valid = true;
		boolean invalid = false;
		int length = s.length();
		if (length > 0) {
			int start = 0;
			if (s.charAt(0) == '-' || s.charAt(0) == '+')
				start = 1;
			if (length - start <= 10) {
				for (int k = start; k < length; k++) {
					char ch = s.charAt(k);
					if (ch < '0' || ch > '9')
						return invalid;
				}
				if (length - start == 10 && s.substring(start).compareTo(
						s.charAt(0) == '-' ? "2147483648" : String.valueOf(Integer.MAX_VALUE)) > 0)
					return invalid;
				return length - start <= 0 ? false : valid;
			}
		}
		return invalid;
	}

	public Value isLessOrEqual(Value left, Value right) {
		Value result;
		switch (right.maxType(right.type)) {
		case 128:
			if (left.toInt() <= right.toInt())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 131:
			if (left.toDouble() <= right.toDouble())
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		case 132:
			if (left.toText().compareTo(right.toText()) <= 0)
				result = new Value(this, 1);
			else
				result = new Value(this, 0);
			break;
		default:
			result = new Value(this, 0);
			break;
		}
		return result;
	}

	public boolean isBinaryString(String s) {
		boolean valid = true;
		boolean invalid = false;
		int length = s.length();
		if (length > 0) {
			int start = 0;
			if (s.charAt(0) == '-' || s.charAt(0) == '+')
				start = 1;
			int digitStart = start;
			if (length - start >= 3 && s.charAt(start) == '0'
					&& s.charAt(start + 1) == 'b') {
				if (length - start == 2)
					return invalid;
				digitStart = start + 2;
			}
			if (length - digitStart <= 32) {
				for (int k = digitStart; k < length; k++) {
					char ch = s.charAt(k);
					if (ch != '0' && ch != '1')
						return invalid;
				}
				return length - start <= 0 ? false : valid;
			}
		}
		return invalid;
	}

	public boolean isHexString(String s) {
		boolean valid = true;
		boolean invalid = false;
		int length = s.length();
		if (length > 0) {
			int start = 0;
			if (s.charAt(0) == '-' || s.charAt(0) == '+')
				start = 1;
			int nonDigitStart = start;
			if (length - start >= 3 && s.charAt(start) == '0'
					&& s.charAt(start + 1) == 'x') {
				if (length - start == 2)
					return invalid;
				nonDigitStart = start + 2;
			}
			if (length - nonDigitStart <= 8) {
				for (int k = nonDigitStart; k < length; k++) {
					char ch = s.charAt(k);
					if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')
							&& (ch < 'A' || ch > 'F'))
						return invalid;
				}
				return length - start <= 0 ? false : valid;
			}
		}
		return invalid;
	}

	public int classifyToken(String s) {
		int kind = 6;
		int length = s.length();
		if (length <= 0)
			kind = 1;
		else if (isIntegerString(s))
			kind = 2;
		else if (s.charAt(0) == '_')
			kind = 3;
		else {
			for (int k = 0; k < length; k++) {
				char ch = s.charAt(k);
				if ((ch >= '\0' && ch <= '&') || (ch >= '(' && ch <= '-')
						|| ch == '/' || (ch >= ':' && ch <= '@') || ch == '['
						|| (ch >= ']' && ch <= '^') || ch == '`'
						|| (ch >= '{' && ch <= '\177'))
					return 4;
			}
			if (functionTable.findFunctionIndex(s) >= 0)
				kind = 5;
			else {
				int keywordCount = KEYWORDS.length;
				for (int k = 0; k < keywordCount; k++) {
					if (s.equalsIgnoreCase(KEYWORDS[k]))
						return kind;
				}
				int operatorCount = OPERATORS.length;
				for (int k = 0; k < operatorCount; k++) {
					if (s.indexOf(OPERATORS[k]) != -1)
						return kind;
				}
				kind = 0;
			}
		}
		return kind;
	}

	public int classifyName(String s) {
		int code = 0;
		int length = s.length();
		if (length <= 0)
			code = 1;
		else if (isIntegerString(s))
			code = 2;
		else {
			for (int k = 0; k < length; k++) {
				char ch = s.charAt(k);
				if ((ch >= '\0' && ch <= '&') || (ch >= '(' && ch <= '-')
						|| ch == '/' || (ch >= ':' && ch <= '@') || ch == '['
						|| (ch >= ']' && ch <= '^') || ch == '`'
						|| (ch >= '{' && ch <= '\177'))
					return 4;
			}
			if (functionTable.findFunctionIndex(s) >= 0)
				code = 5;
			else {
				int keywordCount = KEYWORDS.length;
				for (int k = 0; k < keywordCount; k++) {
					if (s.equalsIgnoreCase(KEYWORDS[k]))
						return 6;
				}
				int operatorCount = OPERATORS.length;
				for (int k = 0; k < operatorCount; k++) {
					if (s.indexOf(OPERATORS[k]) != -1)
						return 6;
				}
				if (s.charAt(0) == '_')
					code = 16;
			}
		}
		return code;
	}

	public int classifyDoubleQuoted(String s) {
		int kind = 3;
		int length = s.length();
		if (length > 0) {
			int flags = 0;
			if (s.charAt(0) == '"')
				flags++;
			if (length > 1 && s.charAt(length - 1) == '"')
				flags += 2;
			if (length > 2) {
				int last = length - 1;
				for (int k = 1; k < last; k++) {
					if (s.charAt(k) == '"') {
						flags = 4;
						break;
					}
				}
			}
			switch (flags) {
			case 1:
			case 2:
			case 5:
			case 6:
				kind = 1;
				break;

			case 7:
				kind = 2;
				break;

			case 3:
				kind = 0;
				break;

			default:
				break;
			}
		}
		return kind;
	}

	public int classifySingleQuoted(String s) {
		int kind = 3;
		int length = s.length();
		if (length > 0) {
			int flags = 0;
			if (s.charAt(0) == '\'')
				flags++;
			if (length > 1 && s.charAt(length - 1) == '\'')
				flags += 2;
			if (length > 2) {
				int last = length - 1;
				for (int k = 1; k < last; k++) {
					if (s.charAt(k) == '\'') {
						flags = 4;
						break;
					}
				}
			}
			switch (flags) {
			case 1:
			case 2:
			case 5:
			case 6:
				kind = 1;
				break;

			case 7:
				kind = 2;
				break;

			case 3:
				kind = 0;
				break;

			default:
				break;
			}
		}
		return kind;
	}

	public String stripDoubleQuotes(String s) {
		int length = s.length();
		if (length > 0) {
			if (s.charAt(0) == '"') {
				s = s.substring(1);
				length--;
				if (length <= 0)
					return s;
			}
			if (s.charAt(length - 1) == '"') {
				length--;
				s = s.substring(0, length);
			}
		}
		return s;
	}

	public String stripSingleQuotes(String s) {
		int length = s.length();
		if (length > 0) {
			if (s.charAt(0) == '\'') {
				s = s.substring(1);
				length--;
				if (length <= 0)
					return s;
			}
			if (s.charAt(length - 1) == '\'') {
				length--;
				s = s.substring(0, length);
			}
		}
		return s;
	}

	public String quote(String s) {
		return "\"" + s + "\"";
	}
}
