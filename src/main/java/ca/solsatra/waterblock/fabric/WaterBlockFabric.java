/*
 * Fabric entry point that forwards the server started and stopped lifecycle events to
 * WaterBlockCore, reaching the Fabric event API only through reflection. onInitialize calls
 * register for each event; register reads the static event field, builds a dynamic proxy
 * implementing the callback interface and hands it to Event.register.
 */
package ca.solsatra.waterblock.fabric;

import ca.solsatra.waterblock.core.WaterBlockCore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ModInitializer;

public final class WaterBlockFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        register("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "SERVER_STARTED",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents$ServerStarted",
                (method, args) -> {
                    // The first argument of the started callback is the server; the length check
                    // stops a missing argument from raising an index error.
                    if (args != null && args.length >= 1) WaterBlockCore.onServerStarted(args[0]);
                    return null;
                });

        register("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "SERVER_STOPPED",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents$ServerStopped",
                (method, args) -> {
                    WaterBlockCore.onServerStopped();
                    return null;
                });

        System.out.println("[Water Block] Fabric 26.2 entrypoint loaded (ocean preset worldgen mode).");
    }

    /**
     * Any failure while looking up the classes or field, or while registering, is rethrown as
     * IllegalStateException, which stops mod initialization instead of leaving the event silently
     * unhooked.
     */
    private static void register(String eventsClassName, String eventFieldName, String callbackClassName, Callback callback) {
        try {
            Class<?> eventsClass = Class.forName(eventsClassName);
            Object event = eventsClass.getField(eventFieldName).get(null);
            Class<?> callbackClass = Class.forName(callbackClassName);
            InvocationHandler handler = (proxy, method, args) -> {
                // Object methods are answered on the proxy itself with identity semantics, so
                // listener collections can hash and compare it. Passing them to the callback would
                // return null, which cannot be unboxed for hashCode or equals.
                if (method.getDeclaringClass() == Object.class) {
                    if ("toString".equals(method.getName())) return "WaterBlockCallback[" + callbackClassName + "]";
                    if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                    if ("equals".equals(method.getName())) return proxy == (args == null ? null : args[0]);
                }
                return callback.invoke(method, args);
            };
            // The proxy is defined in the callback interface's own class loader so that it can
            // implement that interface.
            Object listener = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, handler);
            Class.forName("net.fabricmc.fabric.api.event.Event")
                    .getMethod("register", Object.class)
                    .invoke(event, listener);
        } catch (Throwable throwable) {
            throw new IllegalStateException("Water Block could not register Fabric event " + eventFieldName, throwable);
        }
    }

    @FunctionalInterface
    private interface Callback {
        Object invoke(Method method, Object[] args) throws Throwable;
    }
}
