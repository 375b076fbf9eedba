/*
 * Drives the plug-in end to end through the /library command and LibraryManagerAPI. Each test
 * starts a fresh server on a temporary folder, builds small jars of empty classes on the fly,
 * types command lines through says, and compares the joined chat output with the expected text.
 * The sender records every message and answers each permission check from the permitted field, so
 * a test can take permission away midway. Loaders a test leaves registered are unloaded and closed
 * afterwards, because the loader registry is a static map that outlives each test.
 */
package ru.alritec.plugins.library_manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alritec.plugins.library_manager.events.LibraryDownloadEvent;
import ru.alritec.plugins.library_manager.events.LibraryLoadEvent;
import ru.alritec.plugins.library_manager.events.LibraryUnloadEvent;
import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;
import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;

/**
 * Each test starts the stand-in server on its own folder with this class loader, which holds the
 * plug-in and its plugin.yml, and types /library commands as a sender whose permission it sets.
 */
class LibraryManagerTest {
    /**
     * says joins messages with "\n", so this is two messages, and the expected command format is
     * appended after "Usage: ".
     */
    private static final String USAGE = "[LibraryManager] Unknown command format\n[LibraryManager] Usage: ";
    /**
     * The progress message comes first, then the failure, so both prove the job reached the
     * download step and was refused there.
     */
    private static final String DOWNLOAD_REFUSED = "Downloading the library...\n[LibraryManager] Library could not be downloaded";

    @TempDir
    File folder;
    /**
     * The plug-in's data folder is plugins/<name>, so jars created here are the ones load, unload
     * and the tab completer can see.
     */
    File libs;
    List<JavaPlugin> plugins;
    boolean permitted = true;
    /**
     * A list that tolerates writes from another thread, since replies can come from the command's
     * async task while the test thread reads.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    final CommandSender sender = new CommandSender() {
        public void sendMessage(String message) {
            messages.add(message);
        }

        public boolean hasPermission(String name) {
            return permitted;
        }
    };

    @BeforeEach
    void start() throws Exception {
        // start installs a new PluginManager, scheduler and primary thread each time, so listeners
        // registered in one test do not reach the next.
        plugins = StandInServer.start(folder, getClass().getClassLoader());
        libs = new File(folder, "plugins/LibraryManager/libs");
    }

    @AfterEach
    void unloadAll() {
        // Unloading removes each loader from the static registry, so without this a library loaded
        // here would still count as loaded in the next test.
        for (LibraryClassLoader loader : new ArrayList<>(LibraryClassLoader.getLibraryClassLoaders().values()))
            loader.unload(true);
    }

    /**
     * Types "library <line>" and gives what the sender was sent, without colour codes, once the
     * async task has run.
     */
    String says(String line) throws Exception {
        // Cleared first, so the result holds only this command's replies.
        messages.clear();
        StandInServer.run(plugins, sender, "library " + line);
        // Replies sent from the async task are only complete once the scheduler has run all its
        // tasks.
        Bukkit.getScheduler().waitForTasks();
        return String.join("\n", messages).replaceAll("\u00A7.", "");
    }

    /**
     * A jar holding an empty public class for each name.
     */
    static File jar(File file, String... classNames) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String name : classNames) {
                // A dotted name becomes a jar path, so "lib.A" is stored as "lib/A.class".
                out.putNextEntry(new JarEntry(name.replace('.', '/') + ".class"));
                out.write(classFile(name.replace('.', '/')));
            }
        }
        return file;
    }

    static byte[] classFile(String internalName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The class file header: magic, then the minor and major version written together as one
        // int.
        out.writeInt(0xCAFEBABE);
        out.writeInt(52);
        // Constant pool: the class and java/lang/Object, each a class entry and its name.
        out.writeShort(5);
        out.writeByte(7);
        // Entry 1 is a class entry pointing at entry 2, the UTF-8 name that writeUTF writes as a
        // two-byte length and the bytes.
        out.writeShort(2);
        out.writeByte(1);
        out.writeUTF(internalName);
        out.writeByte(7);
        // Entry 3 is the class entry for the superclass, pointing at its name in entry 4.
        out.writeShort(4);
        out.writeByte(1);
        out.writeUTF("java/lang/Object");
        // Public, this class, super class, then no interfaces, fields, methods or attributes.
        for (int value : new int[] {0x21, 1, 3, 0, 0, 0, 0}) out.writeShort(value);
        return bytes.toByteArray();
    }

    @Test
    void startLoadsTheJarsInLibs() throws Exception {
        assertTrue(new File(folder, "plugins/LibraryManager/config.yml").isFile());
        File jar = jar(new File(libs, "a.jar"), "lib.A", "lib.B");
        Files.writeString(new File(libs, "notes.txt").toPath(), "text");
        new File(libs, "folder.jar").mkdir();

        // Started again after the files exist; the text file and the directory named folder.jar
        // must not count as libraries.
        plugins = StandInServer.start(folder, getClass().getClassLoader());

        assertEquals(Set.of(jar), LibraryManagerAPI.getLoadedLibraries());
        // Two classes, because a.jar was built with lib.A and lib.B.
        assertEquals(2, LibraryManagerAPI.getLibraryClassLoader(jar).getClasses().size());
    }

    @Test
    void loadTakesANameWithASpace() throws Exception {
        File jar = jar(new File(libs, "my lib.jar"), "lib.A");

        // The words "my" and "lib.jar" arrive as separate args and are joined back with one space
        // into the file name.
        assertEquals("[LibraryManager] Library my lib.jar loaded", says("load my lib.jar"));
        assertTrue(LibraryManagerAPI.isLoaded(jar));
        assertEquals("[LibraryManager] Library my lib.jar is already loaded", says("load my lib.jar"));
    }

    @Test
    void unloadDropsTheLibrary() throws Exception {
        File jar = jar(new File(libs, "a.jar"), "lib.A");
        LibraryManagerAPI.loadLib(jar);

        assertEquals("[LibraryManager] Library a.jar unloaded", says("unload a.jar"));
        assertFalse(LibraryManagerAPI.isLoaded(jar));
        // The loader was removed from the registry by the first unload, so the lookup finds none
        // and the not-loaded message is sent.
        assertEquals("[LibraryManager] Library a.jar is not loaded", says("unload a.jar"));
    }

    @Test
    void reloadLoadsTheLibraryAnew() throws Exception {
        File jar = jar(new File(libs, "a.jar"), "lib.A");
        LibraryManagerAPI.loadLib(jar);
        LibraryClassLoader before = LibraryManagerAPI.getLibraryClassLoader(jar);

        assertEquals("[LibraryManager] Library a.jar reloaded", says("reload a.jar"));
        // A reload must build a new loader rather than reuse the closed one.
        assertNotSame(before, LibraryManagerAPI.getLibraryClassLoader(jar));
        assertTrue(LibraryManagerAPI.isLoaded(jar));
    }

    @Test
    void infoGivesStateAndClassCount() throws Exception {
        LibraryManagerAPI.loadLib(jar(new File(libs, "a.jar"), "lib.A", "lib.B"));

        assertEquals("Library a.jar\nState: loaded\nClasses: 2", says("info a.jar"));
    }

    @Test
    void listNamesTheLoadedLibraries() throws Exception {
        LibraryManagerAPI.loadLib(jar(new File(libs, "a.jar"), "lib.A"));

        // The expected list text is written out exactly as it is sent.
        assertEquals("Loaded libraries:\n - a.jar\n - ...", says("list"));
    }

    @Test
    void downloadSavesAndLoadsTheJar() throws Exception {
        // File.toURI encodes the space as %20, and the saved file must carry the decoded name
        // "remote lib.jar".
        File source = jar(new File(folder, "remote lib.jar"), "lib.A");

        assertEquals("Downloading the library...\n[LibraryManager] Library downloaded and loaded", says("download " + source.toURI()));
        assertTrue(LibraryManagerAPI.isLoaded(new File(libs, "remote lib.jar")));
    }

    @Test
    void deleteUnloadsAndRemovesTheFile() throws Exception {
        File jar = jar(new File(libs, "a.jar"), "lib.A");
        LibraryManagerAPI.loadLib(jar);

        assertEquals("File a.jar deleted", says("delete a.jar"));
        assertFalse(LibraryManagerAPI.isLoaded(jar));
        assertFalse(jar.exists());
    }

    @Test
    void usageAndPermission() throws Exception {
        // An empty subcommand and an unknown one both get the general usage; "unload" without a
        // name gets the unload usage from the args.length check.
        assertEquals(USAGE + "/library <load|unload|reload|info|list|download|delete>", says(""));
        assertEquals(USAGE + "/library <load|unload|reload|info|list|download|delete>", says("foo"));
        assertEquals(USAGE + "/library unload <file name>", says("unload"));

        permitted = false;
        // With permission refused, even the read-only list command is denied.
        assertEquals("[LibraryManager] You do not have permission to manage libraries", says("list"));
    }

    @Test
    void tabCompletion() throws Exception {
        File loaded = jar(new File(libs, "a.jar"), "lib.A");
        jar(new File(libs, "b.jar"), "lib.B");
        LibraryManagerAPI.loadLib(loaded);
        // The executor registered for the command is also its tab completer.
        TabCompleter completer = (TabCompleter) LibraryManager.getInstance().getCommand("library").getExecutor();

        // "lo" matches only load; load then offers only the jar not yet loaded, and unload only
        // the loaded one.
        assertEquals(List.of("load"), completer.onTabComplete(sender, null, "library", new String[] {"lo"}));
        assertEquals(List.of("b.jar"), completer.onTabComplete(sender, null, "library", new String[] {"load", ""}));
        assertEquals(List.of("a.jar"), completer.onTabComplete(sender, null, "library", new String[] {"unload", ""}));
    }

    @Test
    void apiLoadsALibraryForAnotherPlugin() throws Exception {
        // A plug-in created directly with init, outside any plugin.yml, to act as the owner of a
        // library.
        JavaPlugin other = new JavaPlugin() {
        };
        other.init("Other", folder, null, List.of());
        File jar = jar(new File(libs, "a.jar"), "lib.A");

        assertTrue(LibraryManagerAPI.loadLib(jar, other));
        LibraryClassLoader loader = LibraryManagerAPI.getLibraryClassLoader(jar);
        assertSame(other, loader.getPlugin());
        // The owner's class loader has no lib.A, so the class must be defined by the library's own
        // loader.
        assertSame(loader, Class.forName("lib.A", true, loader).getClassLoader());
        assertEquals(Set.of(jar), LibraryManagerAPI.getLoadedLibraries());
        assertTrue(LibraryManagerAPI.unloadLib(jar));
        assertFalse(LibraryManagerAPI.isLoaded(jar));
    }

    @Test
    void cancelledEventsStopTheJobs() throws Exception {
        File loaded = jar(new File(libs, "a.jar"), "lib.A");
        jar(new File(libs, "b.jar"), "lib.B");
        File source = jar(new File(folder, "c.jar"), "lib.C");
        LibraryManagerAPI.loadLib(loaded);
        // Every library event is cancelled, so each job must stop before changing anything.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void onLoad(LibraryLoadEvent event) {
                event.setCancelled(true);
            }

            @EventHandler
            void onUnload(LibraryUnloadEvent event) {
                event.setCancelled(true);
            }

            @EventHandler
            void onDownload(LibraryDownloadEvent event) {
                event.setCancelled(true);
            }
        }, LibraryManager.getInstance());

        assertEquals("[LibraryManager] Library b.jar could not be loaded", says("load b.jar"));
        assertEquals("[LibraryManager] Library a.jar could not be unloaded", says("unload a.jar"));
        assertEquals(DOWNLOAD_REFUSED, says("download " + source.toURI()));
        // After the refusals, only a.jar, loaded before the listener, is still loaded, and c.jar
        // was never written to libs.
        assertEquals(Set.of(loaded), LibraryManagerAPI.getLoadedLibraries());
        assertFalse(new File(libs, "c.jar").exists());
    }

    @Test
    void loadRefusesWhatIsNoLibraryInLibs() throws Exception {
        // A text file named like a jar cannot be opened as a jar, and bad.jar holds a class entry
        // whose three bytes are no class file.
        Files.writeString(new File(libs, "x.jar").toPath(), "text");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(libs, "bad.jar")))) {
            out.putNextEntry(new JarEntry("lib/Bad.class"));
            out.write(new byte[] {1, 2, 3});
        }
        // Written beside libs, so "../outside.jar" resolves outside the libraries folder and is
        // reported as not found.
        jar(new File(folder, "plugins/LibraryManager/outside.jar"), "lib.A");

        assertEquals("[LibraryManager] Library x.jar could not be loaded", says("load x.jar"));
        assertEquals("[LibraryManager] Library bad.jar could not be loaded", says("load bad.jar"));
        assertEquals("[LibraryManager] File ../outside.jar not found", says("load ../outside.jar"));
        assertTrue(LibraryManagerAPI.getLoadedLibraries().isEmpty());
    }

    @Test
    void downloadRefusesBeforeWriting() throws Exception {
        File existing = jar(new File(libs, "a.jar"), "lib.A");
        byte[] before = Files.readAllBytes(existing.toPath());
        new File(folder, "remote").mkdir();
        String remote = new File(folder, "remote").toURI().toString();
        jar(new File(folder, "remote/a.jar"), "lib.Other");
        jar(new File(folder, "remote/lib.txt"), "lib.T");
        jar(new File(folder, "evil.jar"), "lib.E");
        Files.writeString(new File(folder, "remote/text.jar").toPath(), "text");

        // Each URL probes one case: a name not ending in .jar, an encoded "../" that would leave
        // libs, a name already taken in libs, and content that is no jar.
        assertEquals(DOWNLOAD_REFUSED, says("download " + remote + "lib.txt"));
        assertEquals(DOWNLOAD_REFUSED, says("download " + remote + "..%2Fevil.jar"));
        assertEquals(DOWNLOAD_REFUSED, says("download " + remote + "a.jar"));
        assertEquals(DOWNLOAD_REFUSED, says("download " + remote + "text.jar"));
        // libs still holds only a.jar with its bytes unchanged, and nothing was written one level
        // above it.
        assertEquals(List.of("a.jar"), List.of(libs.list()));
        assertArrayEquals(before, Files.readAllBytes(existing.toPath()));
        assertFalse(new File(folder, "plugins/LibraryManager/evil.jar").exists());
    }

    @Test
    void loadConfigsTurnsColoursAndLineBreaks() throws Exception {
        // In Java the text holds a backslash and n, which YAML single quotes keep as two
        // characters for loadConfigs to turn into a line break.
        Files.writeString(new File(folder, "plugins/LibraryManager/config.yml").toPath(), "formats:\n  error-message-format: '&cA #00FF7f B\\nC'\n");

        LibraryManagerSettings.loadConfigs();

        assertEquals("\u00A7cA \u00A7x\u00A70\u00A70\u00A7f\u00A7f\u00A77\u00A7f B\nC", LibraryManagerSettings.ERROR_MESSAGE_FORMAT);
    }
}
