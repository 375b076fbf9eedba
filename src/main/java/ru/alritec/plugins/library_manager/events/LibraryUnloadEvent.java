package ru.alritec.plugins.library_manager.events;

import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;

/**
 * Fired before a library is unloaded. Cancelling it stops the unload.
 */
public class LibraryUnloadEvent extends LibraryEvent {
    private final LibraryClassLoader loader;

    public LibraryUnloadEvent(LibraryClassLoader loader) {
        this.loader = loader;
    }

    public LibraryClassLoader getLoader() {
        return loader;
    }
}
