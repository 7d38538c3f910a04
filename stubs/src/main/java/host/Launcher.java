// Stands in for the game launcher: boots Mixin (host.MixinHost), then starts the game's console
// (host.Console) through the transforming loader so every game and mod class gets its mixins.
package host;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        MixinLoader loader = MixinHost.boot();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("host.Console", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
        System.exit(0);
    }
}
