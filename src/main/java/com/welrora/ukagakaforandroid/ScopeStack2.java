/*
 * Keeps named entries (ShellSlot) in a stack of Scope levels; the constructor creates level 0, and
 * pushScope/popScope add and drop the innermost level. Every lookup goes through findEntryIndex,
 * which searches from the innermost level outwards and from the newest entry backwards, comparing
 * names without regard to case. Writers update an entry wherever the search finds it and only add
 * a new one to the innermost level when none is found. Assigning a name that exists in an outer
 * level therefore changes the outer entry instead of shadowing it.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class ScopeStack2 {
    final AyaEngine owner;
    /**
     * Index of the innermost level; pushScope and popScope change it together with the list's
     * size, keeping it at size minus one.
     */
    private int depth;
    private List scopes;  // List<Scope>

    public ScopeStack2(AyaEngine owner)
    {
        this.owner=owner;
        this.depth=0;
        this.scopes=new ArrayList();
        scopes.add(new Scope(this.owner));
    }

    /**
     * Returns 0 for an index outside the list as well as for an empty level.
     */
    int entryCountAt(int i) {
        int result=0;
        if(0 <= i && i < this.scopes.size()){
            Scope scope=(Scope)this.scopes.get(i);
            if(scope == null ){result=0;}else{
                result = scope.entries.size();
            }
        }
        return result;
    }

    final ShellSlot getFirstEntry()
    {

        ShellSlot result;
        Scope s=(Scope)this.scopes.get(0);
        if(s == null ){result=null;}
        else{
            result=(ShellSlot)s.entries.get(0);
        }
        return result;

    }

    /**
     * Returns null when either index is past the end of its list.
     */
    ShellSlot getEntryAt(int scopeDepth,int entryIndex){
        ShellSlot result;
        if(scopeDepth>=scopes.size()){
            result = null;
        }
        else {
            Scope s = (Scope) scopes.get(scopeDepth);
            result = null;
            if (s != null && entryIndex < s.entries.size()) {
                result = (ShellSlot) s.entries.get(entryIndex);
            }
        }
        return result;
    }

    private void addEntry(String name,Value2 state)
    {
        ShellSlot entry=new ShellSlot(this.owner,name);
        entry.state=state;
        ((Scope)this.scopes.get(this.depth)).entries.add(entry);
    }

    private void addSeparatorEntry(String name,String separator)
    {
        ShellSlot entry=new ShellSlot(this.owner,name);
        entry.separator=separator;
        ((Scope)this.scopes.get(this.depth)).entries.add(entry);
    }

    /**
     * Writes the entry index to outputIndices[0] and its level to outputIndices[1], or -1 to both
     * when nothing is found. Example: with "x" at level 0 and "X" as the only entry at level 1,
     * the name "x" yields [0, 1].
     */
    void findEntryIndex(String name,int[] outputIndices)
    {

        for (int depth = this.scopes.size()-1; depth >= 0; depth--) {
            for (int index = ((Scope)this.scopes.get(depth)).entries.size()-1; index >= 0; index--) {
                if( ((ShellSlot)((Scope)this.scopes.get(depth)).entries.get(index)).name.equalsIgnoreCase(name) ){
                    // A match whose isErased() is true ends the search as not found, so outer
                    // entries of that name stay hidden.
                    if( ((ShellSlot) ((Scope)this.scopes.get(depth)).entries.get(index)).isErased() ) {
                        outputIndices[0] = -1;	//base index
                        outputIndices[1] = -1;	//depth
                        return;
                    }
                    outputIndices[1] = depth;
                    outputIndices[0] = index;
                    return;
                }
            }
        }
        outputIndices[0] = -1;
        outputIndices[1] = -1;
    }

    final Value2 getValue(String name)
    {

        int[] indices=new int[2];
        this.findEntryIndex(name,indices);

        // A missing name gives a fresh Value2 instead of null; findValue is the variant that
        // returns null.
        if(indices[0] < 0){
            return new Value2(this.owner);
        }
        else{
            return ((ShellSlot)((Scope)this.scopes.get(indices[1])).entries.get(indices[0])).getCurrentState();
        }

    }

    final void pushScope()
    {
        Scope scope=new Scope(this.owner);
        this.scopes.add(scope);
        this.depth++;
    }

    void setValue(String name,Value2 state)
    {

        int[] indices=new int[2];

        this.findEntryIndex(name,indices);
        // An erased match counts as not found, so a new entry is appended to the innermost level,
        // where the newest-first search finds it before the erased one.
        if(indices[0] >= 0 ){
            ((ShellSlot)((Scope)this.scopes.get(indices[1])).entries.get(indices[0])).state=state;
        }
        else{
            this.addEntry(name, state);
        }

    }

    void setSeparator(String name,String separator)
    {
        int[] indices=new int[2];
        this.findEntryIndex(name, indices);
        if(indices[0] >= 0){
            ((ShellSlot)((Scope)this.scopes.get(indices[1])).entries.get(indices[0])).separator=separator;
        }else{
            this.addSeparatorEntry(name,separator);
        }
    }

        final Value2 findValue(String name)
        {
            Value2 result;
            int[] indices=new int[2];
            this.findEntryIndex(name,indices);

        if(indices[0] >= 0){
            result=((ShellSlot)((Scope)this.scopes.get(indices[1])).entries.get(indices[0])).getCurrentState();
        }else {
            result = null;
        }
        return result;
        }

    /**
     * Dropping a level drops its entries with it, so names added there vanish from lookups.
     */
    final void popScope(){
        if(this.scopes.size()>0){
            this.scopes.remove((this.scopes.size()-1));
            this.depth--;
        }
    }

    final int getDepth(){
        return this.depth;
    }

    final String getSeparator(String name){
        int[] indices=new int[2];
        String result;
        this.findEntryIndex(name,indices);
        if(indices[0] >= 0){
            result= ((ShellSlot)((Scope)this.scopes.get(indices[1])).entries.get(indices[0])).separator;
        }else{
            result="";
        }
        return result;
    }

    /**
     * Entries are erased, never removed, so indices found earlier stay valid.
     */
    final void eraseEntry(String name){
        int[] indices=new int[2];
        this.findEntryIndex(name,indices);
        if(indices[0] >= 0){
            ((ShellSlot)((Scope)this.scopes.get(indices[1])).entries.get(indices[0])).erase();
        }
    }

    /**
     * Returns the length of the longest name that text starts with, among entries whose isErased()
     * is false, or 0 if none. With names "ab" and "abc", text "abcd" gives 3.
     */
    int getMatchingPrefixLength(String text)
    {
        int result=0;

        for (int depth = this.scopes.size()-1; depth >= 0; depth--) {
            for (int index = ((Scope)this.scopes.get(depth)).entries.size()-1; index >= 0; index--) {
                ShellSlot entry=(ShellSlot)((Scope)scopes.get(depth)).entries.get(index);
                int length=entry.name.length();

                if(!entry.isErased() && result < length && (text.indexOf(entry.name)==0) ){
                    result=length;
                }
            }
        }

        return result;
    }

}
