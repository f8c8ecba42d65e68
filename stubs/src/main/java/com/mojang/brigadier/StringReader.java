// Stand-in for Brigadier's com.mojang.brigadier.StringReader.
package com.mojang.brigadier;

/**
 * Holds only text and cursor; Brigadier's StringReader also reads.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }
}
