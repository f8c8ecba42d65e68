// Stand-in for Minecraft's ButtonWidget (yarn name), intermediary net.minecraft.class_4185.
package net.minecraft;

/**
 * Button stub; the builder's dimensions call keeps only x and drops y, width and height.
 */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, class_2561 message, class_4241 onPress) {
        super(x, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() {
        if (field_22763 && field_22764) onPress.onPress(this);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, message, onPress);
        }
    }
}
