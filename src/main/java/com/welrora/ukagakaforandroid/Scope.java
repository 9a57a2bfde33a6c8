/*
 * One level of the scope stack, holding the entries that ScopeStack2 adds and searches.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class Scope {
    final AyaEngine owner;
    public List entries;

    public  Scope(AyaEngine owner)
{
    this.owner=owner;
    this.entries=new ArrayList();
}

}
