// Stand-in for Minecraft's client main class: the game run as a console.
package net.minecraft.client.main;

import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.impl.ClientLauncher;
import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_11768;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_382;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Runs the client as a text console. A daemon thread reads stdin and queues each line on the
 * client's executor, while the main loop calls method_1574 about every 50 ms and reprints the
 * screen whenever it changes. handle dispatches each line, and chat HUD lines go to stdout through
 * a listener.
 */
public final class Main {
    private static class_310 client;
    private static class_437 printed;

    public static void main(String[] args) throws InterruptedException {
        // indexOf gives -1 when the flag is absent, so name is 0 and "Player" is used; a flag
        // given as the last argument falls back the same way.
        int name = Arrays.asList(args).indexOf("--username") + 1;
        class_338.listener = text -> System.out.println(plain(text));
        client = ClientLauncher.launch(name > 0 && name < args.length ? args[name] : "Player");
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    client.execute(() -> handle(typed));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When stdin ends, quit is queued so the stopping event still runs before exit.
            client.execute(Main::quit);
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            client.method_1574();
            if (client.field_1755 != printed) print();
            Thread.sleep(50);
        }
    }

    private static void handle(String line) {
        class_437 screen = client.field_1755;
        String[] words = line.trim().split(" ", 3);
        try {
            if (line.equals("quit")) {
                quit();
            } else if (screen instanceof class_408 chat && !line.equals("esc")) {
                chat.send(line);
            } else if (line.equals("clipboard")) {
                System.out.println(client.field_1774.method_1460());
            } else if (line.startsWith("clipboard ")) {
                client.field_1774.method_1455(line.substring(10));
            } else if (screen != null) {
                switch (words[0]) {
                    case "esc" -> screen.method_25419();
                    case "press" -> ((class_4185) widget(screen, words[1])).method_25306();
                    case "type" -> ((class_342) widget(screen, words[1])).method_1852(words.length > 2 ? words[2] : "");
                    default -> System.out.println("With a screen open: press N | type N TEXT | esc | clipboard [TEXT] | quit");
                }
            } else if (line.startsWith("/")) {
                ClientCommandInternals.executeCommand(line.substring(1));
            } else if (line.equals("chat")) {
                List<class_303> lines = client.field_1705.method_1743().lines();
                for (int i = 0; i < lines.size(); i++) System.out.println(i + 1 + ": " + plain(lines.get(i).comp_893()));
            } else if (words[0].equals("click")) {
                click(client.field_1705.method_1743().lines().get(Integer.parseInt(words[1]) - 1).comp_893());
            } else if (line.equals("mods")) {
                client.method_1507(ClientLauncher.entrypoints("modmenu", ModMenuApi.class).getFirst()
                        .getModConfigScreenFactory().create(null));
            } else {
                System.out.println("Commands: /COMMAND | chat | click N | mods | clipboard [TEXT] | quit");
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot do that: " + e);
        }
        print();
    }

    private static class_339 widget(class_437 screen, String number) {
        return screen.method_25396().get(Integer.parseInt(number) - 1);
    }

    private static void click(class_2561 text) {
        class_2558[] event = new class_2558[1];
        // Only the first part's click event counts; the one-slot array lets the lambda set it.
        text.visit((part, style) -> {
            if (event[0] == null) event[0] = style.getClickEvent();
        }, class_2583.field_24360);
        if (event[0] instanceof class_2558.class_10609 run) {
            ClientCommandInternals.executeCommand(run.command().substring(run.command().startsWith("/") ? 1 : 0));
        } else if (event[0] instanceof class_2558.class_10610 suggest) {
            client.method_1507(new class_408(suggest.command(), false));
        } else {
            System.out.println("Nothing to click on that line");
        }
    }

    private static void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        System.exit(0);
    }

    /** Prints the open screen: title, widgets, then what its render drew. */
    private static void print() {
        printed = client.field_1755;
        if (printed == null) return;
        class_332 context = new class_332();
        printed.method_25394(context, 0, 0, 0);
        System.out.println("== " + printed.method_25440().getString() + " ==");
        int number = 0;
        for (class_339 widget : printed.method_25396()) {
            System.out.println(++number + (widget instanceof class_342 field ? " field \"" + field.method_1882() + "\""
                    : " button \"" + widget.method_25369().getString() + "\"" + (widget.field_22763 ? " active" : " inactive")
                    + (widget.field_22764 ? " visible" : " hidden")));
        }
        context.drawn.forEach(text -> System.out.println("  " + text));
    }

    /** The text as plain characters; a glyph of a resource font is asked of the TextRenderer. */
    private static String plain(class_2561 text) {
        StringBuilder out = new StringBuilder();
        text.visit((part, style) -> part.codePoints().forEach(codepoint -> {
            class_11768 glyph = null;
            class_11603 source = null;
            if (style.getFont() instanceof class_11719.class_11721 font) {
                source = class_310.method_1551().field_1772.method_72732(font);
                glyph = source.method_72736(codepoint);
            }
            if (source != null && glyph == source.method_72737(null, 0)) {
                out.append("[img loading]");
            } else if (glyph instanceof class_382 image) {
                out.append("[img ").append(image.texture).append(' ').append(image.width).append('x').append(image.height).append(']');
            } else {
                out.appendCodePoint(codepoint);
            }
        }), class_2583.field_24360);
        return out.toString();
    }
}
