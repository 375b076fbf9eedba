package ru.alritec.plugins.library_manager.events;

/**
 * Fired before a library is downloaded. Cancelling it stops the download.
 */
public class LibraryDownloadEvent extends LibraryEvent {
    private final String fileURL;

    public LibraryDownloadEvent(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getFileURL() {
        return fileURL;
    }
}
