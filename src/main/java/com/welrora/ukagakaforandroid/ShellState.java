package com.welrora.ukagakaforandroid;

/**
 * An operand of an instruction. The four Value2 slots are built lazily with the same host, so
 * their getters never return null. reset() drops them to null again.
 */
class ShellState {
    public String name;
    public int id;
    public int layer;
    public String globalName;
    public String functionName;
    private int type;
    private Value2 literal;
    private Value2 value;
    private Value2 alternate;
    private Value2 mask;
    final AyaEngine host;

    public ShellState(AyaEngine host) {
        this.host = host;
        this.name = "";
        this.id = -1;
        this.layer = -1;
        this.globalName = "";
        this.functionName = "";
        // This default type is the same one reset() restores.
        this.type = 132;
    }

    public ShellState(AyaEngine host, int type) {
        this.host = host;
        this.name = "";
        this.id = -1;
        this.layer = -1;
        this.globalName = "";
        this.functionName = "";
        this.type = type;
    }

    // The literal's own type wins over the stored type when it is set.
    final int getType() {
        int type;
        if (literal != null) {
            type = literal.getType();
            if (type != -1) {
                return type;
            }
        }
        return this.type;
    }

    /**
     * Writes both the field and the literal type, so getType() returns the new value whether or
     * not a literal exists.
     */
    void setType(int type) {
        this.type = type;
        if (literal == null) {
            literal = new Value2(host);
        }
        literal.setType(type);
    }

    void setLiteral(Value2 literal) {
        this.literal = literal;
    }

    final Value2 getLiteral() {
        if (literal == null) {
            literal = new Value2(host);
        }
        return literal;
    }

    final void setValue(Value2 value) {
        this.value = value;
    }

    final Value2 getLiteralAlias() {
        return getLiteral();
    }

    final void setAlternate(Value2 alternate) {
        this.alternate = alternate;
    }

    /**
     * Does nothing if no literal was ever created. It clears the existing literal but keeps the
     * object.
     */
    final void clearLiteral() {
        if (literal != null) {
            literal.clear3();
        }
    }

    final void setMask(Value2 mask) {
        this.mask = mask;
    }

    final Value2 getValue() {
        if (value == null) {
            value = new Value2(host);
        }
        return value;
    }

    final Value2 getValueAlias() {
        return getValue();
    }

    final Value2 getAlternate() {
        if (alternate == null) {
            alternate = new Value2(host);
        }
        return alternate;
    }

    final Value2 getAlternateAlias() {
        return getAlternate();
    }

    private Value2 getMask() {
        if (mask == null) {
            mask = new Value2(host);
        }
        return mask;
    }

    final Value2 getMaskAlias() {
        return getMask();
    }

    // Clears the value and the mask once they grow too large or hold entries.
    final void trimBuffers() {
        // Reads the fields directly rather than through the getters, so trimming never creates an
        // empty value.
        if (value != null && (value.stringData.length() > 10000 || value.size2() > 0)) {
            value.clear3();
        }
        if (mask != null && (mask.stringData.length() > 10000 || mask.size2() > 0)) {
            mask.clear3();
        }
    }

    final void reset() {
        name = "";
        id = -1;
        layer = -1;
        globalName = "";
        functionName = "";
        type = 132;
        // Nulling the slots makes the next getter call build a fresh Value2.
        literal = null;
        value = null;
        alternate = null;
        mask = null;
    }
}
