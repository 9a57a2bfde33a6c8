/*
 * Builds, once per interpreter, a map from each built-in function name to its position in
 * AyaInterpreter.BUILTIN_FUNCTIONS, and records each name's length along with the longest and
 * shortest lengths.
 */
package com.welrora.ukagakaforandroid;

/**
 * 前缀表 - 记录内置函数名及其长度，并统计最大/最小长度
 */
class PrefixTable {
    final AyaInterpreter owner;
    public int maxLength;
    public int minLength;
    public ContextMap trie;
    public int[] lengths;

    public PrefixTable(AyaInterpreter owner) {
        this.owner = owner;
        maxLength = 0;
        // Starts high so the first name lowers it; if the table is empty, it stays at 65536 while
        // maxLength stays 0.
        minLength = 65536;
        trie = new ContextMap(owner);
        int totalFuncs = AyaInterpreter.BUILTIN_FUNCTIONS.length;
        lengths = new int[totalFuncs];
        for (int i = 0; i < totalFuncs; i++) {
            lengths[i] = AyaInterpreter.BUILTIN_FUNCTIONS[i].length();
            trie.put(AyaInterpreter.BUILTIN_FUNCTIONS[i], i);
            if (maxLength < lengths[i]) maxLength = lengths[i];
            if (minLength > lengths[i]) minLength = lengths[i];
        }
    }
}
