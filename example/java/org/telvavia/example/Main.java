/*
 * Starts Mixin outside any mod loader and runs the example's woven Greeter. boot initialises
 * Mixin, adds each config, takes the transformer from the host service, runs
 * TelvaViaBootstrap.init and wraps the transformer in a loader limited to the given packages. main
 * then calls greet and farewell for each argument and prints each result with the events that call
 * recorded.
 */
package org.telvavia.example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;
import org.telvavia.TelvaViaBootstrap;
import org.telvavia.stubs.HostClassLoader;
import org.telvavia.stubs.HostMixinService;

/** Boots Mixin on the host stand-in, then greets and bids farewell to each word given. */
public final class Main {
    private Main() {
    }

    /** Boots Mixin with the given configs and returns a loader that weaves the given packages. */
    public static ClassLoader boot(String[] packages, String... configs) {
        MixinBootstrap.init();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        // The cast holds only while HostMixinService is the active service; its getTransformer
        // creates the transformer on the first call.
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).getTransformer();
        TelvaViaBootstrap.init();
        return new HostClassLoader(transformer, packages);
    }

    public static void main(String[] args) throws Exception {
        // The mixin package is left out because the loader must never define mixin classes itself.
        ClassLoader loader = boot(new String[] {"org.telvavia.example.target"}, "telvavia.example.mixins.json");
        // The class must come through this loader, since only its copy is defined from the woven
        // bytes.
        Class<?> greeter = loader.loadClass("org.telvavia.example.target.Greeter");
        Object instance = greeter.getConstructor().newInstance();
        for (String word : args) {
            for (String name : new String[] {"greet", "farewell"}) {
                Method method = greeter.getMethod(name, String.class);
                String result;
                try {
                    result = "= " + method.invoke(instance, word);
                } catch (InvocationTargetException exception) {
                    // An empty argument reaches here too, because the body's charAt(0) throws on
                    // it.
                    result = "threw " + exception.getCause();
                }
                // Draining after each call keeps each printed list to that call's events.
                System.out.println(name + "(" + word + ") " + result + "  " + Events.drain());
            }
        }
    }
}
