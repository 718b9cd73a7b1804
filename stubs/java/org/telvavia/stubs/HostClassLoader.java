// Stand-in for the class loader of a mod loader, which Mixin runs inside and which cannot be had here.
package org.telvavia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the classes of the given packages from the bytes that Mixin's transformer returns, and
 * leaves every other class to its parent. Mixin classes themselves are never loaded, so their
 * package must not be given.
 */
public final class HostClassLoader extends ClassLoader {
    private final IMixinTransformer transformer;
    private final String[] packages;

    public HostClassLoader(IMixinTransformer transformer, String... packages) {
        super(HostClassLoader.class.getClassLoader());
        this.transformer = transformer;
        this.packages = packages;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!this.transforms(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (this.getClassLoadingLock(name)) {
            Class<?> loaded = this.findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = this.transformer.transformClassBytes(name, name, this.read(name));
                loaded = this.defineClass(name, bytes, 0, bytes.length);
            }
            return loaded;
        }
    }

    private boolean transforms(String name) {
        for (String prefix : this.packages) {
            if (name.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    private byte[] read(String name) throws ClassNotFoundException {
        InputStream in = this.getParent().getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
