// Stand-in for Minecraft's ClickableWidget (yarn name), intermediary net.minecraft.class_339.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private final int x;
    private class_2561 message;

    /**
     * Takes only x and message; Minecraft's constructor also takes y, width and height.
     */
    protected class_339(int x, class_2561 message) {
        this.x = x;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public int method_46426() {
        return x;
    }
}
