import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, inside a class loader of its own, so
 * every start is a fresh phone; the record store is kept in files under a folder that a restart
 * can share. Keys go to Progress.instance and the game's own fields are read by path, such as
 * "Progress.screenId" or "GameScreen.player.screenX".
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private final ClassLoader loader;

    Phone(File home) throws Exception {
        System.setProperty("user.home", home.getPath());
        String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            urls[i] = new File(parts[i]).toURI().toURL();
        }
        loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        main.invoke(null, (Object) new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
        await("Progress.instance", 10000);
    }

    Object get(String path) throws Exception {
        String[] names = path.split("\\.");
        Class<?> type = loader.loadClass(names[0]);
        Object value = null;
        for (int i = 1; i < names.length; i++) {
            Field field = type.getDeclaredField(names[i]);
            field.setAccessible(true);
            value = field.get(value);
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    int number(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot > path.indexOf('.') ? get(path.substring(0, dot)) : null;
        Class<?> type = owner != null ? owner.getClass() : loader.loadClass(path.substring(0, dot));
        Field field = type.getDeclaredField(path.substring(dot + 1));
        field.setAccessible(true);
        field.set(owner, value);
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    Object create(String className) throws Exception {
        return loader.loadClass(className).getConstructor().newInstance();
    }

    /** Calls a public method of an object of the game. */
    Object callOn(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses a key and holds it for the given number of frames. */
    void hold(int keyCode, int frames) throws Exception {
        Object canvas = get("Progress.instance");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        sleep(frames);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        sleep(3);
    }

    void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    void sleep(int frames) throws InterruptedException {
        Thread.sleep(frames * 70L);
    }

    /** Waits until the path holds a non-null value other than false. */
    void await(String path, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Object value = get(path);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + path);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the number at the path equals the value, then for the wipe and the loading to end. */
    void awaitNumber(String path, int expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (get(path) == null || number(path) != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " = " + get(path) + ", expected " + expected);
            }
            Thread.sleep(50);
        }
        settle();
    }

    /** Waits until Progress drives a screen of that class, then for the wipe and the loading to end. */
    void awaitScreen(String name, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object screen;
        while ((screen = get("Progress.currentScreen")) == null || !screen.getClass().getName().equals(name)
                || number("Progress.nextScreenId") >= 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + ", expected " + name);
            }
            Thread.sleep(50);
        }
        settle();
    }

    void settle() throws Exception {
        while (number("Progress.transitionState") != 0 || loadingThreadRuns()) {
            Thread.sleep(50);
        }
        sleep(1);
    }

    /** The loading bar's thread drops the input once more as it ends. */
    private static boolean loadingThreadRuns() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : trace) {
                if (frame.getClassName().equals("Progress") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ends the game loop, as the exit item does. */
    void close() throws Exception {
        set("Progress.exiting", true);
        Thread.sleep(300);
    }
}
