/*
 * Builds, for each surface id, the list of definition lines a SurfaceSet needs, and hands them
 * over together with the base directory. The three-argument constructor joins the given files into
 * one Shift_JIS stream and parses surface blocks and alias blocks. When no block is found, it
 * falls back to reading whole data files named by id. It then adds empty entries for ids found in
 * PNG names under the base directory. The two-argument constructor does only that PNG scan. Alias
 * blocks go straight to the SurfaceSet through addAlternatives while parsing.
 */
package com.welrora.ukagakaforandroid;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class SurfaceLoader {
    /**
     * Values are ArrayLists. An id known only from a PNG name gets an empty list, and lines from
     * several blocks naming the same id are appended in file order.
     */
    private SparseArray elementsById = null;  //サーフェスID → 定義行のリスト
    /**
     * Set only by the three-argument constructor when opening or reading a file throws; parsing
     * then stops before setSurfaceLists, so the SurfaceSet gets no definitions from this loader.
     */
    public boolean loadFailed = false;
    private String baseDir = null;
    private String[] filePaths = null;
    private SurfaceSet surfaces = null;

    public SurfaceLoader(SurfaceSet target, String base) {
        baseDir = base;
        surfaces = target;
        if(elementsById == null) {
            elementsById = new SparseArray();
        }

        registerSurfaceIds();
        // The PNG scan runs first so that ids with images but no definition block are still handed
        // over.
        surfaces.setSurfaceLists(baseDir, elementsById);
    }

    public SurfaceLoader(SurfaceSet target, String base, String[] paths) {
        baseDir = base;
        filePaths = paths;
        // If opening file i throws, the streams opened before it are closed in finally; entries
        // never opened stay null and are skipped there.
        FileInputStream[] streams = new FileInputStream[filePaths.length];
        surfaces = target;

        try {
            for(int i=0; i<paths.length; i++) {
                streams[i] = new FileInputStream(new File(filePaths[i]));
            }
            // The files are read as one byte stream, so a last line without a line break runs into
            // the first line of the next file.
            parseDescription(new SequenceInputStream(Collections.enumeration(Arrays.asList(streams))));
        }catch(FileNotFoundException e) {
            loadFailed = true;
        }catch(IOException e) {
            loadFailed = true;
        }finally {
            for(FileInputStream s : streams) {
                if(s != null) try { s.close(); }catch(IOException e) {  }
            }
        }
    }

    public SurfaceLoader() {
    }

    /**
     * Lowercases each PNG name and takes the id from group 1 of SURFACE_FILE. Only ids without an
     * entry get a new empty list, so lists already parsed are kept. Names whose id does not parse
     * are skipped.
     */
    private void registerSurfaceIds() {
        File baseDirFile = new File(baseDir);
        File[] files = baseDirFile.listFiles(new PngFilter(this));
        for(File aFile : files) {
            String name = aFile.getName().toLowerCase();
            Matcher regMatcher = RegexPatterns.SURFACE_FILE.matcher(name);
            if(regMatcher.matches()) {
                String strId = regMatcher.group(1);
                try {
                    int surfaceId = Integer.parseInt(strId);
                    if((List)elementsById.get(surfaceId) == null) {
                        elementsById.put(surfaceId, new ArrayList());
                    }
                }catch(Exception e) {  }
            }
        }
    }

    private void parseDescription(InputStream distIn) throws IOException {
        if(elementsById == null) elementsById = new SparseArray();
        int linecount = 0;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(distIn, Charset.forName("SJIS")));
        }catch(Exception e) { return; }

        int surfaceIds[];
        while(true) {
            String content = in.readLine();
            linecount++;

            if(content == null) break;

            if(content.length() == 0) continue;
            // Top-level lines are not trimmed, so these comment prefixes are recognised only at
            // column zero; inside blocks they are checked after trimming.
            if(content.startsWith("//")) continue;
            if(content.startsWith(",")) continue;
            if(content.startsWith(";")) continue;

	        // A line that is not a surface header is used only if it ends in .surface.alias. The
	        // following line is consumed and must be exactly "{", or the alias header is dropped.
	        if(!content.startsWith("surface")) {
	            if(!content.endsWith(".surface.alias")) continue;		//エイリアス定義ではなかった場合
	            String temp = in.readLine();
                linecount++;
	            if(temp == null) break;
	            if(!temp.equalsIgnoreCase("{")) continue;

	            while(true) {
	                String lnTxt = in.readLine();
                    linecount++;
	                if(lnTxt == null) break;
	                if(lnTxt.length() == 0) continue;
	                lnTxt = lnTxt.trim();
	                if(lnTxt.startsWith("//")) continue;
	                if(lnTxt.startsWith(",")) continue;
	                if(lnTxt.startsWith(";")) continue;

	                String baseAlias = null;
	                String[] actualAlias = null;
	                if(!lnTxt.startsWith("}")) {
	                    // Brackets are removed and the line is split at commas: the first item is
	                    // the base id and the rest are its alternatives. For example, "0,[10,11]"
	                    // gives base "0" and alternatives {"10","11"}. Items are not trimmed.
	                    String aliasLine = lnTxt.replaceAll("\\[", "");
	    	            aliasLine = aliasLine.replaceAll("\\]", "");
	    	            String[] aliases = aliasLine.split(",");
	    	            actualAlias = new String[aliases.length-1];
	    	            for(int i=0; i<aliases.length; i++) {
	    	                if(i == 0) {
	    	                    baseAlias = aliases[i];
	    	                }else {
	    	                    actualAlias[i-1] = aliases[i];
	    	                }
	    	            }
	                }

	                //エイリアス登録
	                if(baseAlias != null && !baseAlias.equalsIgnoreCase("")
	                        && actualAlias.length > 0 && actualAlias[0] != null && !actualAlias[0].equalsIgnoreCase("")) {
	    	            surfaces.addAlternatives(baseAlias, actualAlias);
	                }

	    	        if(lnTxt.startsWith("}")) break;
	            }
	            continue;
	        }

	        // A null result means a header piece did not parse, and the whole header is ignored.
	        surfaceIds = parseIdRanges(content);
	        if(surfaceIds == null) continue;

	        // Only a header ending exactly in "{" or "{ " counts as opening its block on the same
	        // line.
	        if(content.endsWith("{") || content.endsWith("{ ")) {	//IDと同じ行に { がある場合
                List descriptions = new ArrayList();
	            while(true) {
	                String lnTxt = in.readLine();
                    linecount++;
                    if(lnTxt == null) break;
	                if(lnTxt.length() == 0) continue;
	                lnTxt = lnTxt.trim();
	                if(lnTxt.startsWith("//")) continue;
	                if(lnTxt.startsWith(",")) continue;
	                if(lnTxt.startsWith(";")) continue;
	                // The body ends at the first trimmed line starting with "}". End of stream
	                // also ends it, and the lines gathered so far are still stored.
	                if(lnTxt.startsWith("}")) break;

	                descriptions.add(lnTxt);
	            }

                // Each new id gets its own copy of the lines, so appending to one id later never
                // changes another that shared the block.
                for(int id: surfaceIds) {
                    if(elementsById.get(id) == null) {
                        elementsById.put(id, new ArrayList(descriptions));
                    }else {
                        List olds = (List)elementsById.get(id);
                        olds.addAll(descriptions);
                        elementsById.put(id, olds);
                    }
                }

	            continue;
	        }

	        //{ が次の行にある場合
            String temp = in.readLine();
            linecount++;
            if(temp == null) break;
            if(temp.equalsIgnoreCase("")) {
                temp = in.readLine();
                linecount++;
                if(temp == null) break;
            }
	        if(!temp.trim().equalsIgnoreCase("{")) continue;

            List descriptions = new ArrayList();
	        while(true) {
	            String lnTxt = in.readLine();
                linecount++;
	            if(lnTxt == null) break;
	            if(lnTxt.length() == 0) continue;
	            lnTxt = lnTxt.trim();
	            if(lnTxt.startsWith("//")) continue;
	            if(lnTxt.startsWith(",")) continue;
	            if(lnTxt.startsWith(";")) continue;
	            if(lnTxt.startsWith("}")) break;

	            descriptions.add(lnTxt);
	        }

            for(int id: surfaceIds) {
                if(elementsById.get(id) == null) {
                    elementsById.put(id, new ArrayList(descriptions));
                }else {
                    List olds = (List)elementsById.get(id);
                    olds.addAll(descriptions);
                    elementsById.put(id, olds);
                }
            }
        }

        if(in != null) {
            try {
                in.close();
            }catch(Exception e) {  }
        }

        //定義が一つもなかった場合は、ファイル名に含まれるIDごとに各ファイルの行を読み込む
        if(elementsById.size() <= 0) {
            for(int i=0; i<filePaths.length; i++) {
                Matcher listFileName = RegexPatterns.DATA_FILE.matcher(filePaths[i]);
                if(listFileName.find()) {
                    int id;
                    BufferedReader dataReader = null;
                    try {
                        id = Integer.parseInt(listFileName.group(1));
                        dataReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePaths[i]), Charset.forName("SJIS")));
                    }catch(Exception e) { continue; }

                    List descriptions = new ArrayList();
                    while(true) {
                        String lnTxt = dataReader.readLine();
                        linecount++;

                        // End of file stores the gathered lines, even if there are none, and
                        // appends to any list the id already has.
                        if(lnTxt == null) {
                            if(elementsById.get(id) == null) {
                                elementsById.put(id, new ArrayList(descriptions));
                            }else {
                                List olds = (List)elementsById.get(id);
                                olds.addAll(descriptions);
                                elementsById.put(id, olds);
                            }
                            break;
                        }

                        if(lnTxt.length() == 0) continue;
                        if(lnTxt.startsWith("//")) continue;
                        if(lnTxt.startsWith(",")) continue;
                        if(lnTxt.startsWith(";")) continue;
                        descriptions.add(lnTxt);
                    }

                    if(dataReader != null) {
                        try {
                            dataReader.close();
                        }catch(Exception e) {  }
                    }
                }
            }
        }

        registerSurfaceIds();
        surfaces.setSurfaceLists(baseDir, elementsById);
    }

    /**
     * Splits the header at commas and tests each piece against the id patterns in order, expanding
     * ranges inclusively into a comma string. For example, a range 3 to 5 followed by single id 7
     * builds "3,4,5,7,", which becomes {3,4,5,7}. A range whose start is above its end adds
     * nothing.
     */
    private int[] parseIdRanges(String input) {
        int ids[] = null;
        String idString = "";

        String[] ranges = input.split(",");
        try {
	        for(int i=0; i<ranges.length; i++) {
	            Matcher rangeNumbers = RegexPatterns.ID_RANGE.matcher(ranges[i].trim());
	            if(rangeNumbers.find()) {
	                int beginNum = Integer.parseInt(rangeNumbers.group(1));
	                int endNum = Integer.parseInt(rangeNumbers.group(2));
	                for(int j=beginNum; j<=endNum; j++) idString = idString + j + ",";
	            }else {
	                rangeNumbers = RegexPatterns.ID_RANGE_ALT.matcher(ranges[i].trim());
	                if(rangeNumbers.find()) {
                        int beginNum = Integer.parseInt(rangeNumbers.group(1));
                        int endNum = Integer.parseInt(rangeNumbers.group(2));
                        for(int j=beginNum; j<=endNum; j++) idString = idString + j + ",";
	                }else {
		                rangeNumbers = RegexPatterns.ID_SINGLE.matcher(ranges[i].trim());
		                if(rangeNumbers.find()) {
		                    int num = Integer.parseInt(rangeNumbers.group(1));
		                    idString = idString + num + ",";
		                }else {
			                rangeNumbers = RegexPatterns.ID_SINGLE_ALT.matcher(ranges[i].trim());
			                if(rangeNumbers.find()) {
			                    int num = Integer.parseInt(rangeNumbers.group(1));
			                    idString = idString + num + ",";
			                }else {
				                rangeNumbers = RegexPatterns.ID_RANGE_BRACKET.matcher(ranges[i].trim());
				                if(rangeNumbers.find()) {
	                                int beginNum = Integer.parseInt(rangeNumbers.group(1));
	                                int endNum = Integer.parseInt(rangeNumbers.group(2));
	                                for(int j=beginNum; j<=endNum; j++) idString = idString + j + ",";
				                }else {
					                rangeNumbers = RegexPatterns.ID_SINGLE_BRACKET.matcher(ranges[i].trim());
					                if(rangeNumbers.find()) {
					                    int num = Integer.parseInt(rangeNumbers.group(1));
					                    idString = idString + num + ",";
					                }else {
					                    // A piece that is exactly surface.append is accepted but
					                    // adds no ids; any other piece that matches no pattern
					                    // rejects the whole header.
					                    if(!ranges[i].trim().equals("surface.append")) {
					        	    	    return null;
					        	        }
					                }
				                }
			                }
		                }
	                }
	            }
	        }

	        // When no piece added an id, the split yields one empty token and parseInt throws, so
	        // null is returned; a number too large for int also ends in null.
	        String[] temp = idString.split(",");
	        ids = new int[temp.length];
	        for(int i=0; i<temp.length; i++) ids[i] = Integer.parseInt(temp[i]);
        }catch(NumberFormatException e) { return null; }

        return ids;
    }
}
