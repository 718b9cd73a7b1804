/*
 * Adds the method-scope extension to the active Mixin transformer's extension registry. It then
 * moves the extension to the front of both the configured list and the active list, so its export
 * runs before the other export extensions. The public register finds the registry, and the
 * package-private overload skips all work when the instance is already present. positionFirst
 * reaches the two private fields by reflection and turns any reflective or runtime failure into a
 * MixinInitialisationError.
 */
package org.telvavia.injector.internal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinInitialisationError;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.IExtensionRegistry;

public final class MethodScopeExtensionRegistrar {
    private static final String CONFIGURED_EXTENSIONS_FIELD = "extensions";
    private static final String ACTIVE_EXTENSIONS_FIELD = "activeExtensions";

    private MethodScopeExtensionRegistrar() {
    }

    public static void register() {
        Object activeTransformer = MixinEnvironment.getDefaultEnvironment().getActiveTransformer();
        // Also fails when no transformer exists yet, since instanceof rejects null; init therefore
        // has to run after Mixin has created its transformer.
        if (!(activeTransformer instanceof IMixinTransformer)) {
            throw new MixinInitialisationError("TelvaVia could not find the active Mixin transformer");
        }
        IExtensionRegistry registry = ((IMixinTransformer) activeTransformer).getExtensions();
        if (!(registry instanceof Extensions)) {
            throw new MixinInitialisationError("TelvaVia requires Mixin's Extensions registry");
        }
        register((Extensions) registry);
    }

    static void register(Extensions extensions) {
        // Makes repeated registration a no-op, so the extension is never added or reordered twice.
        if (extensions.getExtensions().contains(MethodScopeApplicatorExtension.INSTANCE)) {
            return;
        }
        extensions.add(MethodScopeApplicatorExtension.INSTANCE);
        // Reordering follows add, so the instance is already in the configured list when it is
        // moved.
        positionFirst(extensions);
    }

    private static void positionFirst(Extensions extensions) {
        try {
            moveConfiguredExtension(extensions);
            replaceActiveSnapshot(extensions);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new MixinInitialisationError("TelvaVia could not order MethodScope before Mixin's export extensions", exception);
        }
    }

    private static void moveConfiguredExtension(Extensions extensions) throws ReflectiveOperationException {
        moveInstanceFirst(extensionList(extensions, CONFIGURED_EXTENSIONS_FIELD));
    }

    private static void replaceActiveSnapshot(Extensions extensions) throws ReflectiveOperationException {
        Field field = accessibleField(ACTIVE_EXTENSIONS_FIELD);
        // The list read from the field is copied rather than edited; the edited copy is stored
        // back wrapped as unmodifiable.
        List<IExtension> active = new ArrayList<IExtension>(extensionList(field, extensions));
        moveInstanceFirst(active);
        field.set(extensions, Collections.unmodifiableList(active));
    }

    private static void moveInstanceFirst(List<IExtension> extensions) {
        // Removing first leaves a single entry, and remove does nothing when the element is
        // absent; for example [a, b, S] becomes [S, a, b].
        extensions.remove(MethodScopeApplicatorExtension.INSTANCE);
        extensions.add(0, MethodScopeApplicatorExtension.INSTANCE);
    }

    private static List<IExtension> extensionList(Extensions extensions, String fieldName) throws ReflectiveOperationException {
        return extensionList(accessibleField(fieldName), extensions);
    }

    @SuppressWarnings("unchecked")
    private static List<IExtension> extensionList(Field field, Extensions extensions) throws IllegalAccessException {
        return (List<IExtension>) field.get(extensions);
    }

    private static Field accessibleField(String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on Extensions itself, and setAccessible can
        // throw a RuntimeException, which positionFirst also wraps.
        Field field = Extensions.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
