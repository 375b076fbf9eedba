package ru.alritec.plugins.library_manager.events;

import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;

/**
 * Fired before a library is loaded. Cancelling it stops the load.
 */
public class LibraryLoadEvent extends LibraryEvent {
    private final LibraryClassLoader loader;

    public LibraryLoadEvent(LibraryClassLoader loader) {
        this.loader = loader;
    }

    public LibraryClassLoader getLoader() {
        return loader;
    }
}
