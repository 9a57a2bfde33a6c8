/*
 * Holds the definition lines per surface id and the alias table, and builds Surface objects on
 * demand, caching them. SurfaceLoader fills it through setSurfaceLists and addAlternatives.
 * getSurface then resolves an id, picking one alternative at random when the id has aliases.
 * getSurfaceOrDefault replaces a missing result with one shared empty Surface.
 */
package com.welrora.ukagakaforandroid;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Surfaces are keyed by decimal id strings. Built Surface objects are kept in an LruMap sized by
 * AppPreferences.getCacheShellCount.
 */
public class SurfaceSet {
    String shellName = null;
    LruMap surfaceCache = null;
    /**
     * Maps a base id string to the array of alternative id strings registered for it.
     */
    Map surfaceAlternatives = null;
    Map surfaceElements = null;
    private static Surface emptySurface = new Surface();
    String basePath = null;

    public SurfaceSet() {
        int size = Integer.parseInt(AppPreferences.getCacheShellCount());
        surfaceCache = new LruMap(size);
    }

    /**
     * With no alias table, returns "0". Otherwise it picks uniformly among the alternatives: for
     * {"10","11"}, nextInt(2) yields index 0 or 1. Callers check containsKey first, because an id
     * without an entry would make variations null.
     */
    private String pickRandomId(String surfaceId) {
        String fullId = null;
        if(surfaceAlternatives == null) {
            fullId = "0";
        }else {
            String[] variations = (String[])surfaceAlternatives.get(surfaceId);
            int index = new Random().nextInt(variations.length);
            fullId = variations[index];
        }
        return fullId;
    }

    /**
     * Definitions take precedence; the alias table is counted only when no definitions have been
     * set.
     */
    public int getSurfaceCount() {
        if(surfaceElements != null) {
            return surfaceElements.size();
        }else if(surfaceAlternatives != null) {
            return surfaceAlternatives.size();
        }else {
            return 0;
        }
    }

    /**
     * The cache is keyed by the resolved id, so each alternative is built and cached on its own.
     * An id with aliases but no definitions of its own still resolves through the third branch.
     * Any exception, such as a non-numeric id in parseInt, returns null.
     */
    public Surface getSurface(String surfaceId) {
        try {
            String fullId = surfaceId;
            if(surfaceElements != null && surfaceElements.containsKey(surfaceId)) {
                if(surfaceAlternatives != null && surfaceAlternatives.containsKey(surfaceId)) {  //異型
                    fullId = pickRandomId(surfaceId);
                    if(surfaceCache.containsKey(fullId)) {
                        return (Surface)surfaceCache.get(fullId);
                    }else {
                        Surface newSurface = new Surface(basePath, Integer.parseInt(fullId),
                                                         (List)surfaceElements.get(fullId), surfaceElements, surfaceAlternatives);
                        surfaceCache.put(fullId, newSurface);
                        return newSurface;
                    }
                }else {
                    if(surfaceCache.containsKey(fullId)) {
                        return (Surface)surfaceCache.get(fullId);
                    }else {
                        Surface newSurface = new Surface(basePath, Integer.parseInt(fullId),
                                (List)surfaceElements.get(fullId), surfaceElements, surfaceAlternatives);
                        surfaceCache.put(fullId, newSurface);
                        return newSurface;
                    }
                }
            }else if(surfaceElements != null && surfaceAlternatives != null && surfaceAlternatives.containsKey(surfaceId)) { //部分的異型
                fullId = pickRandomId(surfaceId);
                if(surfaceCache.containsKey(fullId)) {
                    return (Surface)surfaceCache.get(fullId);
                }else {
                    Surface newSurface = new Surface(basePath, Integer.parseInt(fullId), (List)surfaceElements.get(fullId),
                                                     surfaceElements, surfaceAlternatives);
                    surfaceCache.put(fullId, newSurface);
                    return newSurface;
                }
            }
        }catch(Exception e) {  }

        return null;
    }

    public void setSurfaceLists(String baseDir, SparseArray elements) {
        // Repeated calls merge into the map: ids are added or replaced by their decimal string,
        // and basePath is overwritten.
        if(surfaceElements == null) surfaceElements = new HashMap();
        basePath = baseDir;
        for(int i=0; i<elements.size(); i++) {
            int id = elements.keyAt(i);
            List dataset = (List)elements.valueAt(i);
            surfaceElements.put(id+"", dataset);
        }
    }

    public void addAlternatives(String surfaceId, String alternatives[]) {
        if(surfaceAlternatives == null) surfaceAlternatives = new HashMap();
        // A second call for the same base id replaces its earlier alternatives.
        surfaceAlternatives.put(surfaceId, alternatives);
    }

    public Surface getSurfaceOrDefault(String surfaceId) {
        Surface foundSurface = getSurface(surfaceId);
        return (foundSurface == null)? emptySurface : foundSurface;
    }

    public Set getSurfaceIds() {
        if(surfaceElements != null) {
            return surfaceElements.keySet();
        }else if(surfaceAlternatives != null) {
            return surfaceAlternatives.keySet();
        }else {
            return null;
        }
    }

    /**
     * Only the cache is rebuilt, at the size currently in the preferences; definitions and aliases
     * are kept.
     */
    public void reset() {
        int size = Integer.parseInt(AppPreferences.getCacheShellCount());
        surfaceCache = new LruMap(size);
    }
}
