import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: runs the MIDlet headless in MicroEmulator, with the descriptor's attributes and
 * serverPath pointed at the server stand-in on a free loopback port, and works its screens through
 * their own commands. Each start loads the MIDlet's classes afresh, as a phone does.
 */
final class Phone {
    static HttpServer server;
    /** The URLs the MIDlet asked the phone to open. */
    static final java.util.List<String> requested = new ArrayList<>();
    private static Common emulator;
    /** The threads the running MIDlet started. */
    private static java.util.List<Thread> workers = new ArrayList<>();
    private static final DeviceEntry DEVICE = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);

    /** The phone: headless, as org.microemu.app.Headless sets it up, noting platform requests. */
    private static final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) {
            requested.add(url);
            return false;
        }
    };

    /** Starts the emulator, with its device and record stores, and the server stand-in once. */
    static void boot() throws Exception {
        if (emulator == null) {
            server = DictionaryServer.start(0);
            emulator = new Common(context);
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
            emulator.initParams(new ArrayList<>(), DEVICE, J2SEDevice.class);
        }
    }

    /**
     * Starts the MIDlet with serverPath pointed at the stand-in; wipe gives it empty record stores,
     * else it finds those it had. A MIDlet still running is dropped without being told, as when a
     * phone's battery is pulled.
     */
    static void start(boolean wipe) throws Exception {
        boot();
        start(wipe, "http://127.0.0.1:" + server.getAddress().getPort() + "/dictionary");
    }

    static void start(boolean wipe, String serverPath) throws Exception {
        boot();
        MIDletBridge.setCurrentMIDlet(null);
        if (wipe) {
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        String descriptor = new String(Files.readAllBytes(Paths.get("slovoed.jad")), StandardCharsets.UTF_8);
        File jad = File.createTempFile("slovoed", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), descriptor.replaceFirst("serverPath: .*", "serverPath: " + serverPath).getBytes(StandardCharsets.UTF_8));
        emulator.initParams(new ArrayList<>(Arrays.asList("SlovoEd", "--propertiesjad", jad.getPath())),
                DEVICE, J2SEDevice.class);
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        emulator.initMIDlet(true);
        workers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        workers.removeIf(t -> !t.getName().startsWith("MIDletThread"));
    }

    /** A fresh start, through the first-start questions and the demo service, to the word screen. */
    static void openDemo() throws Exception {
        start(true);
        chooseDemo();
    }

    /** From the first-start question, through the demo service, to the word screen. */
    static void chooseDemo() throws Exception {
        await("ItemListForm", "Internet");
        press("OK");
        await("ActionMenu", null);
        choose("Demo");
        await("ArticleList", "Demo dictionary");
        choose("Demo dictionary");
        await("SimpleList", "Translate from");
        choose("English");
        await("SimpleList", "Translate to");
        choose("Russian");
        await("SearchBox", "English - Russian");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits for a screen of the named class whose text holds the given text (null: any). */
    static Displayable await(String type, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        Displayable d = null;
        while (System.currentTimeMillis() < end) {
            d = display().getCurrent();
            if (d != null && d.getClass().getSimpleName().equals(type) && (text == null || text(d).contains(text))) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("waited for " + type + " with '" + text + "', have "
                + (d == null ? null : d.getClass().getSimpleName() + ": " + text(d)));
    }

    /** The title and all texts the screen shows. */
    static String text(Displayable d) {
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) sb.append('|').append(((List) d).getString(i));
        } else if (d instanceof TextBox) {
            sb.append('|').append(((TextBox) d).getString());
        } else if (d instanceof Alert) {
            sb.append('|').append(((Alert) d).getString());
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                sb.append('|').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) sb.append(((StringItem) item).getText());
                if (item instanceof TextField) sb.append(((TextField) item).getString());
                if (item instanceof ChoiceGroup) {
                    for (int j = 0; j < ((ChoiceGroup) item).size(); j++) sb.append('|').append(((ChoiceGroup) item).getString(j));
                }
            }
        }
        return sb.toString();
    }

    /** The labels of the commands the current screen offers. */
    static String commands() {
        StringBuilder sb = new StringBuilder();
        for (Object c : commandsOf(display().getCurrent())) sb.append('|').append(((Command) c).getLabel());
        return sb.toString();
    }

    /**
     * Waits until the MIDlet's worker waits for work, as it does whenever a person can press a
     * key but on the wait screen: a request signalled while it is busy is not taken.
     */
    static void idle() throws InterruptedException {
        until(() -> workers.stream().allMatch(t -> t.getState() == Thread.State.WAITING)
                || display().getCurrent().getClass().getSimpleName().equals("RequestListener"));
    }

    /** Fires the command with this label on the current screen, as its soft key does. */
    static void press(String label) throws Exception {
        idle();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Displayable d = display().getCurrent();
            for (Object c : d == null ? new Vector<>() : commandsOf(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    display().commandAction((Command) c, d);
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command '" + label + "' on " + (d == null ? null : text(d)) + " among" + commands());
            }
            Thread.sleep(20);
        }
    }

    /** Chooses the first row of the current list that holds the text. */
    static void choose(String row) throws Exception {
        idle();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Displayable d = display().getCurrent();
            for (int i = 0; d instanceof List && i < ((List) d).size(); i++) {
                if (((List) d).getString(i).contains(row)) {
                    ((List) d).setSelectedIndex(i, true);
                    display().commandAction(List.SELECT_COMMAND, d);
                    return;
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no row '" + row + "' in " + (d == null ? null : text(d)));
            Thread.sleep(20);
        }
    }

    /** Waits until the condition holds. */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain");
            Thread.sleep(20);
        }
    }

    /** Follows the link with this label on the current form through its default command. */
    static void follow(String label) {
        Form form = (Form) display().getCurrent();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem && label.equals(((StringItem) item).getText())) {
                Command go = (Command) field(item, Item.class, "defaultCommand");
                ((ItemCommandListener) field(item, Item.class, "commandListener")).commandAction(go, item);
                return;
            }
        }
        throw new AssertionError("no link '" + label + "' in " + text(form));
    }

    /** Presses a key of the phone and lets the screen handle it. */
    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(150);
    }

    /** Reads the whole request on the socket, so the MIDlet waits for the answer. */
    static void read(java.net.Socket request) throws java.io.IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(request.getInputStream());
        int length = 0;
        for (String line; !(line = in.readLine()).isEmpty();) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        in.readFully(new byte[length]);
    }

    /** Answers the request with the given bytes and closes the socket. */
    static void answer(java.net.Socket request, String response) throws java.io.IOException {
        try (request) {
            request.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Types the word into the word screen and fires the command. */
    static void lookup(String word, String command) throws Exception {
        ((TextBox) await("SearchBox", null)).setString(word);
        press(command);
    }

    private static Vector<?> commandsOf(Displayable d) {
        try {
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector<?>) method.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of the MIDlet, whose classes the test cannot name. */
    static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
