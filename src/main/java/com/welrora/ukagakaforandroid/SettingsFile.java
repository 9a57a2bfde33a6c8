/*
 * Loads engine settings from aya.txt under the dictionary path, applying each key,value line to
 * the charset, log, save and call-depth fields and collecting dic entries. It then has the parser
 * load those dictionaries, restores saved variables and calls the script's load function.
 * loadConfig drives this sequence, and a missing aya.txt or a parser failure sets the disabled
 * flag that later steps, getRequestBytes, fireLoad, fireUnload and close check. save and
 * readSaveFile share one line format, name,value,separator, kept either as a plain file or as an
 * .ays file whose bytes pass through decodeByte.
 */
package com.welrora.ukagakaforandroid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class SettingsFile
{

    /**
     * Set by a checkparser line, where only the value on turns it on.
     */
    private boolean checkParser;
    private boolean ioLog;
    final AyaEngine host;
    /**
     * 0 selects Japanese messages and 1 English; getSetting and the logger read it.
     */
    private int msgLang;
    /**
     * Charset codes from host.charsetCode; charsetDic also decodes aya.txt and its includes, and
     * it is the default charset of each dic entry.
     */
    private int charsetDic;
    private int charsetOutput;
    private int charsetFile;
    private int charsetSave;
    /**
     * Charset assumed for the first read of a save file, before its header names one.
     */
    private int charsetSaveOld;
    private int charsetExtension;
    private boolean saveEncode;
    private boolean saveAuto;
    /**
     * Prefix for dic file names, the log path and save file paths.
     */
    public String baseDir;
    private String logFile;
    /**
     * Set when aya.txt is missing or script loading fails; in this class it is cleared only by the
     * constructor.
     */
    private boolean disabled;
    /**
     * True only after loadConfig has reached fireLoad without the engine being disabled.
     */
    private boolean loaded;

    /**
     * Defaults to everything off except auto-save, with Japanese messages and charset code 0 for
     * all six charsets; logFile and baseDir stay null until set.
     */
    public SettingsFile(AyaEngine eng)
    {
        host = eng;
        enable();
        checkParser = false;
        ioLog = false;
        msgLang = 0;
        charsetDic = 0;
        charsetOutput = 0;
        charsetFile = 0;
        charsetSave = 0;
        charsetSaveOld = 0;
        charsetExtension = 0;
        saveEncode = false;
        saveAuto = true;
        loaded = false;
    }

    /**
     * Maps a setting name, case-insensitively, back to its current text form; both charset and
     * charset.dic report charsetDic, and unknown names give an empty string.
     */
    String getSetting(String name)
    {
        if (name.equalsIgnoreCase("log"))
            return logFile;
        if (name.equalsIgnoreCase("iolog"))
            return ioLog ? "on" : "off";
        if (name.equalsIgnoreCase("save.encode"))
            return saveEncode ? "on" : "off";
        if (name.equalsIgnoreCase("save.auto"))
            return saveAuto ? "on" : "off";
        if (name.equalsIgnoreCase("msglang"))
        {
            if (msgLang == 1)
                return "english";
            else
                return "japanese";
        }
        if (name.equalsIgnoreCase("charset"))
            return host.charsetName(charsetDic);
        if (name.equalsIgnoreCase("charset.dic"))
            return host.charsetName(charsetDic);
        if (name.equalsIgnoreCase("charset.output"))
            return host.charsetName(charsetOutput);
        if (name.equalsIgnoreCase("charset.file"))
            return host.charsetName(charsetFile);
        if (name.equalsIgnoreCase("charset.save"))
            return host.charsetName(charsetSave);
        if (name.equalsIgnoreCase("charset.save.old"))
            return host.charsetName(charsetSaveOld);
        if (name.equalsIgnoreCase("charset.extension"))
            return host.charsetName(charsetExtension);
        // fncdepth is read from the interpreter rather than from a field here.
        if (name.equalsIgnoreCase("fncdepth"))
            return "" + host.interpreter.getMaxCallDepth();
        else
            return "";
    }

    /**
     * Pushes the log path, output charset, message language and iolog flag to the logger;
     * loadConfig calls it after aya.txt is read so that the file's values take effect.
     */
    final void applyLogSettings()
    {
        host.logger.setDetailLevel(logFile, charsetOutput, msgLang, ioLog);
    }

    /**
     * Rebuilds an array value from text such as 1:2.5:"a":IVOID, splitting off one colon-separated
     * token per pass; that example yields items 1, 2.5, "a" and a void item, while IARRAY tokens
     * add nothing.
     */
    private void parseValues(Value2 value, String str)
    {
        // Existing items are discarded, so the value holds only what the text lists.
        value.getItems().clear();
        String rest = "";
        while (true)
        {
            String strs[] = new String[2];
            strs[0] = "";
            strs[1] = "";
            boolean found = host.splitPair(str, strs, ":");
            String t;
            // When a separator is found, strs[0] is this token and strs[1] is kept for the next
            // pass; otherwise the whole remaining string is the last token.
            if (found)
            {
                t = strs[0];
                rest = strs[1];
            }
            else
                t = str;
            if (!t.equalsIgnoreCase("IARRAY"))
            {
                if (t.equalsIgnoreCase("IVOID"))
                    value.getItems().add(new Item(host));
                else
                if (host.isIntegerString(t))
                {
                    int val = 0;
                    try
                    {
                        // If parseInt still throws, the item holds 0.
                        val = Integer.parseInt(t);
                    }
                    catch (Exception exception2) { }
                    value.getItems().add(new Item(host, val));
                } else
                if (host.isRealString(t))
                {
                    double val = 0.0;
                    try
                    {
                        val = Double.parseDouble(t);
                    }
                    catch (Exception exception) { }
                    value.getItems().add(new Item(host, val));
                } else
                {
                    // Anything else is taken as a string, with its double quotes stripped and its
                    // escapes undone.
                    t = host.stripDoubleQuotes(t);
                    t = host.unescapeQuotesAndControl(t);
                    value.getItems().add(new Item(host, t));
                }
            }
            if (!found)
                break;
            str = rest;
        }

    }

    /**
     * Reads an included settings file with the same loop as aya.txt; a missing file is skipped
     * silently rather than disabling the engine.
     */
    private void loadFile(String path, Set dicSet)
    {
        File file = new File(path);
        if (!file.exists())
            return;
        CommentFilter filter = new CommentFilter(host);
        // One pair array is reused for every line, and splitPairTrimmed refills it each time.
        String strs[] = new String[2];
        strs[0] = "";
        strs[1] = "";
        BufferedReader reader = null;
        try
        {
            // The reader uses charsetDic as it stands now, so a charset line inside this file
            // affects only files opened after it, such as later includes.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), host.charsetName(charsetDic)));
            String s;
            while ((s = reader.readLine()) != null)
            {
                // Whole-line, block and trailing comments are removed before the empty-line check.
                s = host.trimTrailingNewlines(s);
                s = filter.dropCommentLine(s);
                s = filter.stripBlockComments(s);
                s = filter.stripTrailingComment(s);
                if (s.length() == 0)
                    continue;
                if (host.splitPairTrimmed(s, strs, ","))
                {
                    // include paths are relative to the dictionary path, not baseDir, and are read
                    // recursively into the same dic set.
                    if (strs[0].equalsIgnoreCase("include"))
                        loadFile(host.dictionaryPath + strs[1], dicSet);
                    else
                        applySetting(strs, dicSet);
                } else
                {
                    // A non-empty line with no comma is reported and skipped.
                    host.logger.reportWithText(3, 0, path, s);
                }
            }
            reader.close();
            return;
        }
        catch (Exception pe) { }
        // Any read or decode error ends the file early, and lines already applied stay applied.
        if (reader != null)
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
                return;
            }
        return;
    }

    /**
     * Same loop as loadFile for the fixed file aya.txt in the dictionary path, except that its
     * absence disables the engine, which makes loadConfig stop.
     */
    private void loadDefaultFile(Set dicSet)
    {
        String path = host.dictionaryPath + "aya" + ".txt";
        File file = new File(path);
        if (!file.exists())
        {
            disable();
            return;
        }
        CommentFilter filter = new CommentFilter(host);
        String strs[] = new String[2];
        strs[0] = "";
        strs[1] = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), host.charsetName(charsetDic)));
            String s;
            while ((s = reader.readLine()) != null)
            {
                s = host.trimTrailingNewlines(s);
                s = filter.dropCommentLine(s);
                s = filter.stripBlockComments(s);
                s = filter.stripTrailingComment(s);
                if (s.length() == 0)
                    continue;
                if (host.splitPairTrimmed(s, strs, ","))
                {
                    if (strs[0].equalsIgnoreCase("include"))
                        loadFile(host.dictionaryPath + strs[1], dicSet);
                    else
                        applySetting(strs, dicSet);
                } else
                {
                    host.logger.reportWithText(3, 0, path, s);
                }
            }
            reader.close();
            return;
        }
        catch (Exception pe) { }
        if (reader != null)
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
                return;
            }
        return;
    }

    /**
     * Applies one key,value pair with the key matched case-insensitively, returning false for
     * unknown keys, ignoreiolog included, though its value is still handed to the logger; iolog
     * and save.auto turn off only for off, while save.encode and checkparser turn on only for on.
     */
    boolean applySetting(String strs[], Set dicSet)
    {
        boolean ok = true;
        if (strs[0].equalsIgnoreCase("dic"))
        {
            // The value is split again into a file name and an optional charset, e.g. a.dic,
            // utf-8; with no second part subs[1] stays empty.
            String subs[] = new String[2];
            subs[0] = "";
            subs[1] = "";
            host.splitPairTrimmed(strs[1], subs, ",");
            String name = baseDir + subs[0];
            // The default is charsetDic at this moment, so a charset line placed after a dic line
            // does not affect that entry.
            int code = charsetDic;
            if (subs[1].length() > 0)
            {
                code = host.charsetCode(subs[1]);
                // 127 means the charset could not be determined
                if (code == 127)
                    code = charsetDic;
            }
            // The LinkedHashSet keeps dic entries in file order and drops any equal to one already
            // added.
            dicSet.add(new NameIndexEntry(host, name, code));
        } else
        if (strs[0].equalsIgnoreCase("log"))
        {
            // An empty value leaves logFile empty; otherwise the path is relative to baseDir.
            if (strs[1].length() <= 0)
                logFile = "";
            else
                logFile = baseDir + strs[1];
        } else
        if (strs[0].equalsIgnoreCase("iolog"))
            ioLog = strs[1].equalsIgnoreCase("off") ? false : true;
        else
        if (strs[0].equalsIgnoreCase("save.encode"))
            saveEncode = strs[1].equalsIgnoreCase("on");
        else
        if (strs[0].equalsIgnoreCase("save.auto"))
            saveAuto = strs[1].equalsIgnoreCase("off") ? false : true;
        else
        if (strs[0].equalsIgnoreCase("msglang"))
        {
            // Any value other than english selects Japanese (0).
            if (strs[1].equalsIgnoreCase("english"))
                msgLang = 1;
            else
                msgLang = 0;
        } else
        if (strs[0].equalsIgnoreCase("charset"))
        {
            // A plain charset line overwrites all six charset codes, and charset.* lines after it
            // can then override single ones.
            charsetDic = host.charsetCode(strs[1]);
            charsetOutput = charsetDic;
            charsetFile = charsetDic;
            charsetSave = charsetDic;
            charsetSaveOld = charsetDic;
            charsetExtension = charsetDic;
        } else
        if (strs[0].equalsIgnoreCase("charset.dic"))
            charsetDic = host.charsetCode(strs[1]);
        else
        if (strs[0].equalsIgnoreCase("charset.output"))
            charsetOutput = host.charsetCode(strs[1]);
        else
        if (strs[0].equalsIgnoreCase("charset.file"))
            charsetFile = host.charsetCode(strs[1]);
        else
        if (strs[0].equalsIgnoreCase("charset.save"))
            charsetSave = host.charsetCode(strs[1]);
        else
        if (strs[0].equalsIgnoreCase("charset.save.old"))
            charsetSaveOld = host.charsetCode(strs[1]);
        else
        if (strs[0].equalsIgnoreCase("charset.extension"))
            charsetExtension = host.charsetCode(strs[1]);
        else
        if (strs[0].equalsIgnoreCase("fncdepth"))
        {
            // An unparsable value stays 0 and, like any value below 2, is raised to 2; e.g.
            // fncdepth,1 sets a depth of 2.
            int depth = 0;
            try
            {
                depth = Integer.parseInt(strs[1]);
            }
            catch (Exception exception) { }
            if (depth < 2)
                depth = 2;
            host.interpreter.setMaxCallDepth(depth);
        } else
        if (strs[0].equalsIgnoreCase("checkparser"))
            checkParser = strs[1].equalsIgnoreCase("on");
        else
        {
            if (strs[0].equalsIgnoreCase("ignoreiolog"))
                host.logger.addMessage(strs[1]);
            ok = false;
        }
        return ok;
    }

    /**
     * The order matters: settings first, then log setup, then loading dictionaries with the final
     * charsetDic and dic list, then saved variables, then the load function.
     */
    final void loadConfig()
    {
        Set dicSet = new LinkedHashSet();
        loadDefaultFile(dicSet);
        if (isDisabled())
            return;
        applyLogSettings();
        // A non-zero result disables the engine, but the save file is still read before the
        // disabled check returns.
        int result = host.parser.loadScripts(charsetDic, dicSet);
        if (result != 0)
            disable();
        // An empty name makes readSaveFile use getDefaultFileName.
        String cfgPath = "";
        readSaveFile(cfgPath);
        if (isDisabled())
            return;
        // An exception thrown by the load function leaves loaded false.
        fireLoad();
        loaded = true;
    }

    /**
     * Writes every set, non-erased variable as a name,value,separator line under a
     * //savefile_charset,<name> header, so that readSaveFile can pick the charset.
     */
    final void save(String cfgFile)
    {
        boolean encode = saveEncode;
        String path;
        if (cfgFile != null && cfgFile.length() > 0)
            path = baseDir + cfgFile;
        else
            path = getDefaultFileName();
        // Only one form is kept: encoded mode deletes the plain file and writes path.ays, while
        // plain mode deletes path.ays and writes path.
        if (encode)
        {
            (new File(path)).delete();
            path = path + ".ays";
        } else
        {
            String tmp = path + ".ays";
            (new File(tmp)).delete();
            // Removing the four characters of .ays gives back the original path.
            path = tmp.substring(0, tmp.length() - 4);
        }
        host.logger.reportCode(7);
        host.logger.logMessage(path);
        BufferedWriter writer = null;
        try
        {
            // Encoded lines hold one byte per char (ISO-8859-1), which the writer writes back as is.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), encode ? "ISO-8859-1" : host.charsetName(charsetSave)));
            // The header names charsetSave, which readSaveFile then uses for its second read.
            String line = (new StringBuffer()).append("//savefile_charset,").append(host.charsetName(charsetSave)).append("\n").toString();
            if (encode)
            {
                StringBuffer sb = new StringBuffer();
                try
                {
                    byte buffer[] = line.getBytes(host.charsetName(charsetSave));
                    int byteLen = buffer.length;
                    int codes[] = new int[byteLen];
                    // Each byte is mapped through decodeByte and truncated back to a byte, and the
                    // bytes are then kept one char each.
                    for (int i = 0; i < byteLen; i++)
                    {
                        codes[i] = host.decodeByte(buffer[i]);
                        buffer[i] = Integer.valueOf(codes[i]).byteValue();
                    }

                    sb.append(new String(buffer, "ISO-8859-1"));
                }
                catch (Exception unused) { }
                // If the conversion throws, sb is still empty and no header text is written.
                line = sb.toString();
            }
            writer.write(line);
            ShellSlot v;
            for (Iterator iterator = host.registry.entries.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                v = (ShellSlot)entry.getValue();
                // Unset and erased variables are not written.
                if (v.getCurrentState().isUnset() || v.isErased())
                    continue;
                StringBuffer sb = new StringBuffer();
                sb.append(v.name);
                sb.append(",");
                switch (v.getCurrentState().getType())
                {
                // Type 128 is written with getInt, e.g. count,3, followed by the separator.
                case 128:
                    sb.append(v.getCurrentState().getInt());
                    sb.append(",");
                    break;

                // Type 131 is written with getDouble.
                case 131:
                    sb.append(v.getCurrentState().getDouble());
                    sb.append(",");
                    break;

                // Strings are wrapped in double quotes, with quotes and control characters
                // escaped.
                case 132:
                    sb.append("\"");
                    sb.append(host.escapeQuotesAndControl(v.getCurrentState().getString()));
                    sb.append("\",");
                    break;

                // Items are joined with colons, with strings quoted and void items written as
                // IVOID; e.g. items 1 and "a" give 1:"a".
                case 4096: 
                    if (v.getCurrentState().size2() > 0)
                    {
                        int count = 0;
                        for (Iterator viter = v.getCurrentState().getItems().iterator(); viter.hasNext();)
                        {
                            Value2 val = new Value2(host, (Item)viter.next());
                            if (count != 0)
                                sb.append(":");
                            String s = val.getString();
                            s = host.escapeQuotesAndControl(s);
                            if (val.getType() == 132)
                            {
                                sb.append("\"");
                                sb.append(s);
                                sb.append("\"");
                            } else
                            if (val.getType() == -1)
                                sb.append("IVOID");
                            else
                                sb.append(s);
                            count++;
                        }

                        // A single item gets :IARRAY appended, e.g. 5:IARRAY, so that the text
                        // still holds a colon and readSaveFile classifies it as an array.
                        if (v.getCurrentState().size2() == 1)
                            sb.append(":IARRAY");
                    } else
                    {
                        // An empty array is written as IARRAY:IARRAY, which parseValues turns back
                        // into no items.
                        sb.append("IARRAY:IARRAY");
                    }
                    sb.append(",");
                    break;

                default:
                    // Other types are reported through the logger.
                    host.logger.report(3, 7, v.name);
                    break;
                }
                // The separator stored with the variable follows the value's trailing comma.
                sb.append(v.separator);
                sb.append("\n");
                line = sb.toString();
                if (encode)
                {
                    try
                    {
                        byte buffer[] = line.getBytes(host.charsetName(charsetSave));
                        int byteLen = buffer.length;
                        int codes[] = new int[byteLen];
                        for (int i = 0; i < byteLen; i++)
                        {
                            codes[i] = host.decodeByte(buffer[i]);
                            buffer[i] = Integer.valueOf(codes[i]).byteValue();
                        }

                        line = new String(buffer, "ISO-8859-1");
                    }
                    catch (Exception excep)
                    {
                        // If encoding fails, this line is written unencoded.
                        line = sb.toString();
                    }
                }
                writer.write(line);
            }

            writer.flush();
            writer.close();
        }
        catch (Exception e1)
        {
            // On a write error the path is reported and the closing report code 8 is skipped.
            host.logger.report(2, 57, path);
            if (writer != null)
                try
                {
                    writer.close();
                }
                catch (Exception exception4) { }
            return;
        }
        host.logger.reportCode(8);
    }

    /**
     * unload runs before auto-save so that any variables it changes are saved. The logger
     * is reset even when the engine is disabled.
     */
    final void close()
    {
        if (!isDisabled())
        {
            fireUnload();
            if (saveAuto)
            {
                // An empty name saves to getDefaultFileName.
                String cfgPath = "";
                save(cfgPath);
            }
        }
        host.logger.reset();
    }

    /**
     * Restores variables from the file written by save, choosing the plain or .ays form and then
     * reading it twice: once for the charset header and once for the entries.
     */
    final void readSaveFile(String cfgFile)
    {
        boolean encode = saveEncode;
        String path;
        if (cfgFile != null && cfgFile.length() > 0)
            path = baseDir + cfgFile;
        else
            path = getDefaultFileName();
        host.logger.reportCode(6);
        host.logger.logMessage(path);
        // Encoded mode prefers path.ays and falls back to the plain file; plain mode does the
        // reverse.
        if (encode)
        {
            path = path + ".ays";
            File f = new File(path);
            if (!f.exists())
            {
                path = path.substring(0, path.length() - 4);
                f = new File(path);
                if (!f.exists())
                {
                    // With neither file present nothing is loaded and code 8 is not reported.
                    host.logger.reportCodeAt(4, 0);
                    return;
                }
            }
        } else
        {
            File f = new File(path);
            if (!f.exists())
            {
                path = path + ".ays";
                f = new File(path);
                if (!f.exists())
                {
                    host.logger.reportCodeAt(4, 0);
                    return;
                }
                // Finding only the .ays file switches saveEncode on, so the next save also writes
                // encoded.
                saveEncode = true;
            }
        }
        // An encoded file is read from its decoded copy, as save wrote it in charsetSave.
        String readPath = path.endsWith(".ays") ? host.convertFileEncoding(path, charsetSave) : path;
        StringBuffer sb = new StringBuffer();
        // The first pass reads with charsetSaveOld; an empty first line, a missing comma or a read
        // error selects charsetSave, a //savefile_charset header selects the charset it names, and
        // any other key keeps charsetSaveOld.
        int charset = charsetSaveOld;
        BufferedReader reader1 = null;
        // The first line may name the charset the file was saved with
        try
        {
            reader1 = new BufferedReader(new InputStreamReader(new FileInputStream(readPath), host.charsetName(charset)));
            String line;
            if ((line = reader1.readLine()) != null)
            {
                line = host.trimTrailingNewlines(line);
                if (line.length() <= 0)
                {
                    charset = charsetSave;
                } else
                {
                    String[] tempStrs = new String[2];
                    tempStrs[0] = "";
                    tempStrs[1] = "";
                    if (!host.splitPair(line, tempStrs, ","))
                    {
                        charset = charsetSave;
                    } else
                    {
                        String key = new String(tempStrs[0]);
                        String sep = new String(tempStrs[1]);
                        if (key.equalsIgnoreCase("//savefile_charset"))
                            charset = host.charsetCode(sep);
                    }
                }
            }
            reader1.close();
        }
        catch (Exception e)
        {
            if (reader1 != null)
                try
                {
                    reader1.close();
                }
                catch (Exception exception4) { }
            charset = charsetSave;
        }
        BufferedReader reader2 = null;
        try
        {
            // The second pass reads every line with the chosen charset, and the header line goes
            // through the same entry checks.
            reader2 = new BufferedReader(new InputStreamReader(new FileInputStream(readPath), host.charsetName(charset)));
            String line;
            while ((line = reader2.readLine()) != null)
            {
                line = host.trimTrailingNewlines(line);
                // An empty line drops any partly collected entry.
                if (line.length() <= 0)
                {
                    sb = new StringBuffer();
                    continue;
                }
                sb.append(line);
                // Lines keep accumulating in sb until indexOfUnquoted returns -1 for the buffer,
                // so one entry can span several lines.
                if (host.indexOfUnquoted(sb.toString(), 0, sb.length() - 1) == -1)
                {
                    String line2 = sb.toString();
                    sb = new StringBuffer();
                    String tempStrs[] = { "", "" };
                    // A collected entry without a comma is reported and skipped.
                    if (!host.splitPair(line2, tempStrs, ","))
                    {
                        host.logger.reportWithText(3, 1, path, line2);
                        continue;
                    }
                    String namePart = new String(tempStrs[0]);
                    String valuePart = new String(tempStrs[1]);
                    String tempStrs2[] = { "", "" };
                    // A name for which classifyName does not return 0 is rejected.
                    if (host.classifyName(namePart) != 0)
                    {
                        host.logger.reportWithText(3, 2, path, line2);
                        continue;
                    }
                    tempStrs2[0] = "";
                    tempStrs2[1] = "";
                    if (!host.splitPair(valuePart, tempStrs2, ","))
                    {
                        host.logger.reportWithText(3, 3, path, valuePart);
                        continue;
                    }
                    // valueType holds the value text and val holds the rest of the line, which
                    // becomes the separator.
                    String valueType = new String(tempStrs2[0]);
                    String val = new String(tempStrs2[1]);
                    int type;
                    // The type is chosen in this order: integer, real, quoted string, then any
                    // text with a colon outside quotes as an array; e.g. 12 is an integer and 1:2
                    // an array.
                    if (host.isIntegerString(valueType))
                        type = 128;
                    else
                    if (host.isRealString(valueType))
                        type = 131;
                    else
                    if (host.doubleQuoteType(valueType) == 0)
                        type = 132;
                    else
                    if (host.indexOfOutsideQuotes(valueType, ":") != -1)
                        type = 4096;
                    else
                    {
                        host.logger.reportWithText(3, 4, path, valuePart);
                        continue;
                    }
                    // An entry with nothing after the value is rejected.
                    if (val.length() <= 0)
                    {
                        host.logger.reportWithText(3, 5, path, valuePart);
                        continue;
                    }
                    // The variable is registered and typed before its value is set.
                    host.registry.register(namePart, false);
                    host.registry.setType(namePart, type);
                    switch (type)
                    {
                    case 128:
                        int val2;
                        try
                        {
                            val2 = Integer.parseInt(valueType);
                        }
                        catch (Exception exception2)
                        {
                            val2 = 0;
                        }
                        host.registry.setInt(namePart, val2);
                        break;

                    case 131:
                        double val3;
                        try
                        {
                            val3 = Double.parseDouble(valueType);
                        }
                        catch (Exception exception)
                        {
                            val3 = 0.0;
                        }
                        host.registry.setDouble(namePart, val3);
                        break;

                    case 132:
                        String s = valueType;
                        s = host.stripDoubleQuotes(s);
                        s = host.unescapeQuotesAndControl(s);
                        host.registry.setString(namePart, s);
                        break;

                    case 4096: 
                        // Array items are parsed straight into the registry's value.
                        Value2 v = host.registry.getValue(namePart);
                        parseValues(v, valueType);
                        break;

                    default:
                        host.logger.reportWithText(3, 6, path, valuePart);
                        continue;
                    }
                    // Only entries that get this far have their separator set.
                    host.registry.setSeparator(namePart, val);
                    continue;
                }
            }
            reader2.close();
            reader2 = null;
        }
        catch (Exception e) { }
        finally
        {
            // A read error ends loading, and entries already stored are kept.
            if (reader2 != null)
                try
                {
                    reader2.close();
                    reader2 = null;
                }
                catch (Exception exception3) { }
        }
        host.logger.reportCode(8);
    }

    private boolean isDisabled()
    {
        return disabled;
    }

    /**
     * Calls the script's request function with the request text as a single-item array and returns
     * the result encoded in charsetOutput; it returns null when disabled or when no request
     * function exists.
     */
    final byte[] getRequestBytes(String request)
    {
        String val = "";
        if (isDisabled())
            return null;
        if (!host.functionMap.containsKey("request"))
            return null;

{
           
            Value2 v = new Value2(host, 4096, 0);
            Item it = new Item(host, request);
            host.logger.reportFlag(false, it.text);
            v.getItems().add(it);
            // Each call starts with cleared calls and a fresh local scope.
            host.interpreter.clearCalls();
            ScopeStack2 local = new ScopeStack2(host);
            ShellState ret = new ShellState(host);
            // Exceptions from the function are swallowed, and whatever ret holds is returned.
            try
            {
                ((UserFunction)host.functionMap.get("request")).invoke(ret, v, local);
            }
            catch (Exception exception) { }
            val = ret.getValueAlias().getString();
            host.logger.reportFlag(true, val);
            try
            {
                return val.getBytes(host.charsetName(charsetOutput));
            }
            catch (Exception exception1)
            {
                // If charsetOutput's name cannot be used, the platform default charset is used.
                return val.getBytes();
            }
        }
      
    }

    private void disable()
    {
        disabled = true;
    }

    private void enable()
    {
        disabled = false;
    }

    final boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Calls the script's load function with baseDir as its only argument; exceptions are not
     * caught here and pass on to loadConfig.
     */
    private void fireLoad()
    {
        if (isDisabled())
            return;
        if (!host.functionMap.containsKey("load"))
            return;


{
        Value2 v = new Value2(host, 4096, 0);
        Item it = new Item(host, baseDir);
        v.getItems().add(it);
        host.interpreter.clearCalls();
        ScopeStack2 local = new ScopeStack2(host);
        host.logger.reportFlag(false, baseDir);
        ShellState ret = new ShellState(host);
        ((UserFunction)host.functionMap.get("load")).invoke(ret, v, local);
        host.logger.reportFlag(true, "");
       
}
         
    }

    /**
     * Calls unload with no arguments, behind the same disabled and existence checks as fireLoad.
     */
    private void fireUnload()
    {
        if (isDisabled())
            return;
        if (!host.functionMap.containsKey("unload"))
            return;
        Value2 v = new Value2(host, 4096, 0);
        host.interpreter.clearCalls();
        ScopeStack2 local = new ScopeStack2(host);
        host.logger.reportFlag(false, "");
        ShellState ret = new ShellState(host);
        ((UserFunction)host.functionMap.get("unload")).invoke(ret, v, local);
        host.logger.reportFlag(true, "");
    }

    /**
     * E.g. a baseDir of base/ gives base/aya_variable.cfg.
     */
    final String getDefaultFileName()
    {
        return baseDir + "aya" + "_variable" + ".cfg";
    }

    final int getCharsetDic()
    {
        return charsetDic;
    }

	

}
