/*
 * Validates and partly rewrites the compiled lines (Timeline) of every UserFunction in the owner's
 * functionMap, logging each problem through owner.logger as a severity-2 report with the
 * function's file name and the line's limit. checkAll first runs the per-line checks of
 * checkInstruction on every line. It then runs a series of checks that walk each function's lines
 * in order and compare the kinds of neighbouring lines, and ends with finish. Besides reporting,
 * several checks change what they inspect: line kinds and item types are rewritten, items are
 * merged away, and indexes of closing lines are stored in cursor fields. Each check returns 1 or
 * 0, and checkAll returns 1 if any check returned 1.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class ExpressionChecker {
    final AyaEngine owner;

    ExpressionChecker(AyaEngine ownr){
        this.owner=ownr;
    }

    /**
     * Every check runs even after an earlier one fails, so a single pass logs all problems. The
     * per-line checks come first because checkSimplifyOperand turns kind-32 lines into kind 35 or
     * 36, and several sequence checks below test for exactly those kinds.
     */
    final int checkAll(){
        boolean result;
        boolean hasError=false;
        int x;
        Map.Entry entry;
        UserFunction uf;
        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            for(Iterator it2=uf.instructions.iterator();it2.hasNext();){
                x=this.checkInstruction((Timeline)it2.next(), uf.fileName);
                if(x>0){hasError=true;}
            }
        }
        if(this.checkBlockNesting()>0){
            hasError=true;
        }
        if(this.checkCaseExprPrefix()>0 ){
            hasError=true;
        }
        if(this.checkOperatorOrder()>0){
            hasError=true;
        }
        if(this.checkOperatorAfterJump()>0){
            hasError=true;
        }
        if(this.checkSequenceFollowers()>0){
            hasError=true;
        }
        if(this.checkPairing()>0){
            hasError=true;
        }
        if(this.checkBranchStructure()>0){
            hasError=true;
        }
        // finish runs whether or not errors were found, calling updateLastIndex on every function.
        this.finish();
        result=hasError;
        return (result?1:0);
    }

    /**
     * Order matters here: checkStackOperands may merge two items and drop one before the
     * position-based checks index the item list. checkSimplifyOperand must retype a kind-32 line
     * before checkEscapeOperands, which only looks at kinds 35 to 46. All five checks run even
     * after one fails.
     */
    final int checkInstruction(Timeline timeline,String currentFile){
        boolean hasError=false;
        int x;
        x=this.checkStackOperands(timeline,currentFile);
        if(x>0){hasError=true;}
        x=this.checkParenthesisUse(timeline,currentFile);
        if(x>0){hasError=true;}
        x=this.checkLeadingOperator(timeline,currentFile);
        if(x>0)hasError=true;
        x=this.checkSimplifyOperand(timeline,currentFile);
        if(x>0){hasError=true;}
        x=this.checkEscapeOperands(timeline,currentFile);
        if(x>0){hasError=true;}
        return (hasError?1:0);
    }

    private int checkBlockNesting(){
        boolean result=false;
        int x;
        int currentIndex;
        int errorCount=0;
        Map.Entry entry;
        UserFunction uf;
        List openBlocks;
        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            openBlocks=new ArrayList();
            // List 0 is the function's outer level; pushes and pops keep currentIndex equal to the
            // index of the last list.
            openBlocks.add(new ScriptList(this.owner));
            currentIndex=0;
            for(int i2=0;i2<uf.instructions.size();i2++){
                x=((Timeline)uf.instructions.get(i2)).kind;
                if(x==1){
                    openBlocks.add(new ScriptList(this.owner));
                    currentIndex++;
                }else if(x==2){
                    // Once an unmatched kind 2 has emptied the list, currentIndex is -1 and
                    // further kind-2 lines are ignored.
                    if(currentIndex>=0){
                        for(int i3=0,len=( (ScriptList)openBlocks.get(currentIndex)).items.size();i3<len;i3++){
                            ((Timeline)uf.instructions.get( (   (Integer) ( (ScriptList)openBlocks.get(currentIndex)).items.get(i3)) )).cursor=i2;
                        }
                        openBlocks.remove((openBlocks.size() - 1));
                        currentIndex--;
                    }
                }else if(x==16||x==17||x==18){
                    // A kind 16 to 18 line with no open level logs error 31 and stops checking
                    // this function; the remaining functions are still checked.
                    if(currentIndex<0){
                        this.owner.logger.reportWithValue(2,31,uf.fileName,((Timeline)uf.instructions.get(i2)).limit);
                        errorCount++;
                        break;
                    }
                    ((ScriptList)openBlocks.get(currentIndex)).items.add(i2);
                }
            }
        }
        result=errorCount>0;
        return (result?1:0);
    }

    /**
     * For each completed argument group, the item at entry.count is the operator, and a size from
     * 0 to 127 indexes operatorArities for its minimum argument count. With too few arguments, error 22
     * is reported. If the next item's alias has type 132, the two items merge into one of type 133
     * with text "%" plus that item's string ("abc" gives "%abc"). Only a failed merge makes the
     * result 1.
     */
    private int checkStackOperands(Timeline timeline,String currentFile){
        boolean result;
        boolean hasError=false;
        Value2 f1,f2;
        Iterator itArgs;
        int argType;
        int elemType;
        int elemCount;
        Bucket entry;
        int index;

        for(itArgs=timeline.getCompleted().listIterator();itArgs.hasNext();){
            entry=(Bucket)itArgs.next();

            index=((ShellState)timeline.getItems().get(entry.count)).getType();
            // Types outside 0 to 127 are skipped without an arity lookup.
            if(index>=0 && index<128){
                elemCount=entry.items.size();
                argType=this.owner.operatorArities[index+0];
                if(elemCount<argType){
                    this.owner.logger.reportWithValue(2,22,currentFile,timeline.limit);
                    // Any exception while reading the item after the operator counts as a failed
                    // merge.
                    try{
                        elemType = ((ShellState) timeline.getItems().get(entry.count + 1)).getLiteralAlias().getType();
                        if (elemType == 132) {
                            f1 = ((ShellState) timeline.getItems().get(entry.count)).getLiteralAlias();
                            f2 = ((ShellState) timeline.getItems().get(entry.count + 1)).getLiteralAlias();
                            // Clearing the group's arguments and removing the second item leaves
                            // the single retyped item in place of the two.
                            entry.items.clear();
                            f1.setString("%" + f2.getString());
                            f1.setType(133);
                            timeline.getItems().remove(entry.count + 1);
                        } else {
                            hasError = true;
                        }
                    }catch(Exception e){
                        hasError=true;
                    }
                }
            }
        }//for

        result=hasError;
        return (result?1:0);
    }

    /**
     * A kind-36 line whose first item's name begins with "_CaSe_ExPr_PrEfIx_" must be followed
     * directly by a kind-1 line; otherwise error 51 is logged at the following line. inBlock
     * carries that condition from one line to the next and is reset per function, so a match on a
     * function's last line is never reported.
     */
    private int checkCaseExprPrefix(){
        boolean result;
        boolean hasError=false;
        boolean inBlock=false;
        int errorCount=0;
        Map.Entry entry;
        UserFunction uf;
        Timeline timeline;

        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            inBlock=false;
            for(Iterator it2=uf.instructions.iterator();it2.hasNext();){//Timeline
                timeline=(Timeline)it2.next();
                if(inBlock && timeline.kind!=1){
                    this.owner.logger.reportWithValue(2,51,uf.fileName,timeline.limit);
                    errorCount++;
                }
                // The && short-circuits, so the item list is only read on kind-36 lines.
                inBlock=timeline.kind==36 && ((ShellState)timeline.getItems().get(0)).name.indexOf("_CaSe_ExPr_PrEfIx_")==0;
            }//for
        }//for1
        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }

    /**
     * Each item of type 20 to 32 needs an item on both sides, and the item before it must be of
     * type 1024, 2048 or 36; otherwise error 29 is logged. hasError is never reset within the
     * line, so several failures each log error 29 while the result stays 1.
     */
    private int checkParenthesisUse(Timeline timeline,String currentFile){
        boolean result;
        boolean hasError=false;
        int state0,index1,s;
        int kind;
        int depth=0;


            for(int i1=0;i1<timeline.getItemCount();i1++){
                kind=((ShellState)timeline.getItems().get(i1)).getType();
                if(kind>=20 && kind<=32){
                    if(i1==0 || i1==timeline.getItemCount()-1){
                        this.owner.logger.reportWithValue(2, 29, currentFile, timeline.limit);
                        hasError=true;
                    }else{
                        index1=i1-1;
                        state0=((ShellState)timeline.getItems().get(index1)).getType();
                        if(state0!=1024 && state0!=2048 && state0!=36){
                            this.owner.logger.reportWithValue(2,29,currentFile,timeline.limit);
                            hasError=true;
                        }

                        // When the item before is type 36, a backward scan looks for the matching
                        // type-35 item. depth starts at 1, each 36 adds one and each 35 takes one
                        // away, and the scan stops at the first item of any other type once depth
                        // is 0. That item must be type 38 with a 1024 or 2048 item before it.
                        // Example: types [1024, 38, 35, other, 36, 25] pass: from index 3 depth
                        // falls to 0 at index 2, and the scan stops at index 1.
                        if(state0==36){
                            s=index1-1;
                            depth=1;
                            while(true){
                                // Running off the front leaves s at -1, which the s<1 test below
                                // reports as error 29.
                                if(s<0){
                                    break;
                                }else {

                                    if (((ShellState) timeline.getItems().get(s)).getType() == 36) {
                                        depth++;
                                        s--;
                                        continue;
                                    } else if (((ShellState) timeline.getItems().get(s)).getType() == 35) {
                                        depth--;
                                        s--;
                                        continue;
                                    }

                                }
                                if(depth==0){
                                    break;
                                }
                                s--;
                            }
                            if(s<1 || ((ShellState)timeline.getItems().get(s)).getType()!=38 ||
                                    (((ShellState)timeline.getItems().get(s-1)).getType()!=1024 &&
                                    ((ShellState)timeline.getItems().get(s-1)).getType()!=2048)){
                                this.owner.logger.reportWithValue(2,29,currentFile,timeline.limit);
                                hasError=true;
                            }
                        }//if
                    }//else
                }//if
            }//for

        result=hasError;
        return (result?1:0);
    }

    /**
     * Lines of kinds 37, 38, 40, 39 and 19 must be followed directly by a kind-1 line; any other
     * kind after them logs error 35, 36, 38, 39 or 37 respectively at the following line.
     * previousKind is reset per function, so a function's last line is never compared with the
     * next function's first.
     */
    private int checkOperatorOrder(){
        boolean result;
        boolean hasError=false;
        int previousKind=-1;
        int kind;
        Map.Entry entry;
        UserFunction uf;
        Timeline timeline;

        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            previousKind=-1;
            for(Iterator it2=uf.instructions.iterator();it2.hasNext();){
                timeline=(Timeline)it2.next();
                kind=timeline.kind;
                if(kind!=1){
                    switch(previousKind){
                        case 37:
                            this.owner.logger.reportWithValue(2,35,uf.fileName,timeline.limit);
                            hasError=true;
                            break;
                        case 38:
                            this.owner.logger.reportWithValue(2,36,uf.fileName,timeline.limit);
                            hasError=true;
                            break;
                        case 40:
                            this.owner.logger.reportWithValue(2,38,uf.fileName,timeline.limit);
                            hasError=true;
                            break;
                        case 39:
                            this.owner.logger.reportWithValue(2,39,uf.fileName,timeline.limit);
                            hasError=true;
                            break;
                        case 19:
                            this.owner.logger.reportWithValue(2,37,uf.fileName,timeline.limit);
                            hasError=true;
                            break;
                        default:
                            break;
                    }
                }
                previousKind=kind;
            }
        }
        result=hasError;
        return (result?1:0);
    }

    /**
     * Each item of type 16 needs two items before it and one after. The item two back must be type
     * 33 or 0, the item just before it type 128 with literal intData 0, and the item after it type
     * 1024 or 2048; any miss logs error 87. Example: [33, 128 holding 0, 16, 1024] passes, while a
     * 16 at index 0, index 1 or the last index fails at once.
     */
    private int checkLeadingOperator(Timeline timeline,String currentFile){
        boolean result;
        boolean hasError=false;
        int errorCount=0;
        int opIndex;
        opIndex=timeline.getItemCount();

        for(int i1=0;i1<opIndex;i1++){
            if(((ShellState)timeline.getItems().get(i1)).getType()==16){
                // Testing the position first, with || short-circuiting, keeps the reads at i1-2
                // and i1+1 inside the list.
                if(i1<2 || i1==opIndex-1){
                    this.owner.logger.reportWithValue(2,87,currentFile,timeline.limit);
                    errorCount++;
                }else if( (((ShellState)timeline.getItems().get(i1-2)).getType()!=33 && ((ShellState)timeline.getItems().get(i1-2)).getType()!=0) ||
                        ((ShellState)timeline.getItems().get(i1-1)).getType()!=128 ||
                        ((ShellState)timeline.getItems().get(i1-1)).getLiteral().intData!=0 ||
                        (((ShellState)timeline.getItems().get(i1+1)).getType()!=1024 &&
                        ((ShellState)timeline.getItems().get(i1+1)).getType()!=2048)){
                    this.owner.logger.reportWithValue(2,87,currentFile,timeline.limit);
                    errorCount++;
                }
            }
        }//for

        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }

    /**
     * A kind-38 or kind-19 line must come directly after a kind-2 line, else error 47 is logged at
     * it. checkBranchStructure tracks state per level but lets other kinds sit between the closing
     * line and the 38 or 19, so this check supplies the adjacency.
     */
    private int checkOperatorAfterJump(){
        boolean result;
        boolean hasError=false;
        int previousKind;
        int errorCount=0;
        Map.Entry entry;
        UserFunction uf;
        Timeline timeline;

        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            previousKind=-1;
            for(Iterator it2=uf.instructions.iterator();it2.hasNext();){
                timeline=(Timeline)it2.next();
                // previousKind starts at -1 for each function, so a function whose first line is
                // kind 38 or 19 is reported.
                if( (timeline.kind==38 || timeline.kind==19) && previousKind!=2){
                    this.owner.logger.reportWithValue(2,47,uf.fileName,timeline.limit);
                    errorCount++;
                    previousKind=timeline.kind;
                }else{
                    previousKind=timeline.kind;
                }
            }
        }
        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }

    /**
     * Resolves kind-32 lines into kind 35 or 36 and leaves every other kind alone with result 0. A
     * line with no items logs error 26, and one item makes it kind 35. Otherwise the operator item
     * of the last completed group decides: type 20 to 32 gives 36 and any other type gives 35,
     * while no completed group logs error 83. hasError starts true, so only the two logged cases
     * return 1.
     */
    private int checkSimplifyOperand(Timeline timeline,String currentFile){
        boolean result;
        boolean hasError=true;
        int elemType;
        int opIndex,index;

        if(timeline.kind!=32){
            hasError=false;
        }else {
            opIndex = timeline.getItemCount();
            if (opIndex == 0) {
                this.owner.logger.reportWithValue(2, 26, currentFile, timeline.limit);
            } else if (opIndex == 1) {
                timeline.kind = 35;
                hasError = false;
            } else {
                index = timeline.getCompletedCount();
                if (index == 0) {
                    this.owner.logger.reportWithValue(2, 83, currentFile, timeline.limit);
                } else {
                    elemType = ((ShellState) timeline.getItems().get(((Bucket) timeline.getCompleted().get(index - 1)).count)).getType();
                    if (elemType >= 20 && elemType <= 32) {
                        timeline.kind = 36;
                    } else {
                        timeline.kind = 35;
                    }
                    hasError = false;
                }
            }
        }
        result=hasError;
        return (result?1:0);
    }

    /**
     * After a kind-41 line, the next two lines must each be kind 35 or 36 and the third line kind
     * 1. Failures log errors 40, 41 and 42, all at that third line. kindArray keeps the last three
     * kinds with index 0 the newest, so the test fires when the kind-41 line is three back.
     * Example: kinds 41, 35, 36, 1 pass; kinds 41, 36, 1, 2 log 41 and 42 at the kind-2 line.
     */
    private int checkSequenceFollowers(){
        boolean result;
        boolean hasError=false;
        int previousKind=-1;
        int errorCount=0;
        int previousKind2;
        int[] kindArray;
        Map.Entry entry;
        UserFunction uf;
        Timeline timeline;

        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            previousKind2=-1;
            previousKind=-1;
            // Rebuilt for each function, so kinds never carry over between functions, and a
            // kind-41 line with fewer than three lines after it is not checked.
            kindArray=new int[]{previousKind,previousKind2,previousKind2};
            for(Iterator it2=uf.instructions.iterator();it2.hasNext();){
                timeline=(Timeline)it2.next();
                if(kindArray[2]==41){
                    if(kindArray[1]!=35 && kindArray[1]!=36){
                        this.owner.logger.reportWithValue(2,40,uf.fileName,timeline.limit);
                        errorCount++;
                    }
                    if(kindArray[0]!=35 && kindArray[0]!=36){
                        this.owner.logger.reportWithValue(2,41,uf.fileName,timeline.limit);
                        errorCount++;
                    }
                    if(timeline.kind!=1){
                        this.owner.logger.reportWithValue(2,42,uf.fileName,timeline.limit);
                        errorCount++;
                    }
                }
                kindArray[2]=kindArray[1];
                kindArray[1]=kindArray[0];
                kindArray[0]=timeline.kind;
            }//for2
        }//for1
        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }

    /**
     * On lines of kinds 35 to 46, each item of type 37 is judged by the item before it. Type 256
     * before it turns the item into type 39, type 512 leaves it as it is, and anything else logs
     * error 71. A type-37 first item logs error 70 and also 71, since previousKind starts at -2.
     */
    private int checkEscapeOperands(Timeline timeline,String currentFile){
        boolean result;
        boolean hasError=false;
        int previousKind=-2;
        int kind;
        int errorCount=0;
        ListIterator it;
        ShellState f1;

        if(timeline.kind>=35 && timeline.kind<=46){
            if(timeline.getItemCount()>0){
                for(it=timeline.getItems().listIterator();it.hasNext();){
                    f1=(ShellState)it.next();
                    kind=f1.getType();
                    if(kind==37){
                        // Stepping back puts the cursor before f1, so hasPrevious() is false only
                        // when f1 is the first item; the it.next() below moves back past f1, so
                        // the loop resumes with the following item.
                        it.previous();
                        if(!it.hasPrevious()){
                            this.owner.logger.reportWithValue(2,70,currentFile,timeline.limit);
                            errorCount++;
                        }
                        if(previousKind==256){
                            f1.setType(39);
                        }else if(previousKind!=512){
                            this.owner.logger.reportWithValue(2,71,currentFile,timeline.limit);
                            errorCount++;
                        }
                        it.next();
                    }
                    // Read after any retyping, so a retyped item counts as type 39 for the item
                    // that follows it.
                    previousKind=f1.getType();
                }
            }
        }
        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }

    /**
     * After a kind-42 line, the next line must be kind 35 holding exactly one item of type 1024 or
     * 2048, else error 43; the line after that must be kind 1, else error 44. Both errors are
     * logged at that second line. Example: kinds 42, then 35 with a single 1024 item, then 1 pass.
     */
    private int checkPairing(){
        boolean result;
        boolean hasError=false;
        int previousKind, previousKind2, previousItemKind;
        int errorCount=0;
        Map.Entry entry;
        UserFunction uf;
        Timeline timeline;

        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            previousKind=-1;
            previousKind2=-1;
            previousItemKind=-2;
            for(Iterator it2=uf.instructions.iterator();it2.hasNext();){
                timeline=(Timeline)it2.next();
                if(previousKind2==42){
                    if(previousKind!=35 ||
                            (previousItemKind!=1024 && previousItemKind!=2048) ){
                        this.owner.logger.reportWithValue(2,43,uf.fileName,timeline.limit);
                        errorCount++;
                    }
                    if(timeline.kind!=1){
                        this.owner.logger.reportWithValue(2, 44, uf.fileName, timeline.limit);
                        errorCount++;
                    }
                }
                previousKind2=previousKind;
                previousKind=timeline.kind;
                // kind of the only item of a single-item line, else -2
                previousItemKind=-2;
                if(timeline.getItemCount()==1){
                    previousItemKind=((ShellState)timeline.getItems().get(0)).getType();
                }
            }//for2
        }//for1
        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }


    private int checkBranchStructure(){
        boolean result;
        boolean hasError=false;
        int errorCount=0;
        int depth;
        int kind;
        int index2;
        List nestingStack;//<Integer>
        List statusStack; //<Integer>
        Map.Entry entry;
        UserFunction uf;

        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            uf=(UserFunction)entry.getValue();
            nestingStack=new ArrayList();
            nestingStack.add(-1);
            statusStack=new ArrayList();
            statusStack.add(0);
            depth=0;

            for(int i2=0;i2<uf.instructions.size();i2++){
                kind=((Timeline)uf.instructions.get(i2)).kind;
                index2=((Timeline)uf.instructions.get(i2)).limit;
                if(kind==1){
                    depth++;
                    nestingStack.add(-1);
                    statusStack.add(0);
                }else if(kind==2){
                    if(depth>=0){
                        nestingStack.remove(nestingStack.size()-1);
                        statusStack.remove(statusStack.size()-1);
                        // An unmatched kind 2 takes depth to -1 with both stacks empty. Later
                        // kind-2 lines are then ignored, and branch lines log error 58 or 67 and
                        // stop this function.
                        if(--depth>=0){
                            if((int)nestingStack.get(depth)!=-1){
                                ((Timeline)uf.instructions.get((int)nestingStack.get(depth))).cursor=i2;
                            }
                            // Clearing the slot keeps a later close at this level from moving the
                            // cursor of a line already resolved.
                            nestingStack.set(depth,-1);
                            if((int)statusStack.get(depth)==1){
                                statusStack.set(depth,2);
                            }
                        }
                    }
                }else if(kind==37){
                    if(depth<0){
                        this.owner.logger.reportWithValue(2,58,uf.fileName,index2);
                        errorCount++;
                        break;
                    }
                    nestingStack.set(depth,i2);
                    statusStack.set(depth,1);
                }else if(kind==40 || kind==41 || kind==42 || kind==39){
                    if(depth<0){
                        this.owner.logger.reportWithValue(2,58,uf.fileName,index2);
                        errorCount++;
                        break;
                    }
                    nestingStack.set(depth,i2);
                    statusStack.set(depth,0);
                }else if(kind==38){
                    if(depth<0){
                        this.owner.logger.reportWithValue(2,67,uf.fileName,index2);
                        errorCount++;
                        break;
                    }
                    // State 2 means the last branch line at this level was 37 or 38 and its block
                    // has since closed; without it a 38 logs error 68 and a 19 (below) logs 69.
                    if((int)statusStack.get(depth)!=2 ){
                        this.owner.logger.reportWithValue(2,68,uf.fileName,index2);
                        errorCount++;
                        break;
                    }
                    nestingStack.set(depth,i2);
                    statusStack.set(depth,1);
                }else if(kind==19){
                    if(depth<0){
                        this.owner.logger.reportWithValue(2,67,uf.fileName,index2);
                        errorCount++;
                        break;
                    }
                    if((int)statusStack.get(depth)!=2 ){
                        this.owner.logger.reportWithValue(2,69,uf.fileName,index2);
                        errorCount++;
                        break;
                    }
                    nestingStack.set(depth,i2);
                    statusStack.set(depth,0);
                }
            }//for2

        }//for1
        hasError=errorCount>0;
        result=hasError;
        return (result?1:0);
    }

    /**
     * Runs once after all checks, so updateLastIndex sees the kinds and items as rewritten above.
     */
    private void finish(){
        Map.Entry entry;
        for(Iterator it=this.owner.functionMap.entrySet().iterator();it.hasNext();){
            entry=(Map.Entry)it.next();
            ((UserFunction)entry.getValue()).updateLastIndex();
        }
    }



}
