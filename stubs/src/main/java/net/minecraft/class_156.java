// Stand-in for Minecraft's Util (yarn name), intermediary net.minecraft.class_156.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_156 {
    /** Every URL opened, in order. */
    public static final List<String> opened = new CopyOnWriteArrayList<>();
    private static final class_158 OPERATING_SYSTEM = new class_158();

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        /**
         * Records and prints the URL; opens no browser.
         */
        public void method_670(String url) {
            opened.add(url);
            System.out.println("[browser " + url + "]");
        }
    }
}
