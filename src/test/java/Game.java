import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a private static method of GameScreen by name, for a rule best tested directly. */
final class Game {
    private Game() { }

    static Object call(String method, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(method + " threw", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("GameScreen has no method " + method + " with " + args.length + " arguments");
    }
}
