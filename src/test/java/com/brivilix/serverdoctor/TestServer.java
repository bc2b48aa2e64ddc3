package com.brivilix.serverdoctor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Assertions;

import standin.StandInServer;

/**
 * Runs the stand-in server in the test working directory, a server folder, with the plug-in loaded
 * from the class path by its plugin.yml. Every line the server prints is kept.
 */
public final class TestServer implements AutoCloseable {

    /** Surefire runs the tests in target/test-server. */
    public static final Path FOLDER = Path.of("").toAbsolutePath();

    public final StandInServer server;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int mark;

    private TestServer() {
        server = new StandInServer(FOLDER.toFile());
        server.setOutput(lines::add);
        server.loadPlugins();
        server.loadPlugin(TestServer.class.getClassLoader());
        server.start();
        // The crash analysis run at start-up logs a line; waiting for it keeps that line out of
        // the first command's output.
        Plugin plugin = server.getPluginManager().getPlugin("ServerDoctor");
        if (plugin.isEnabled() && ServerDoctorPlugin.getInstance().getConfigurationManager().getModulesConfig().crashAnalyzer.isAutoAnalyze()) {
            await("Crash analysis complete");
        }
    }

    /** Empties the server folder, writes the given files (path, content, path, content...) and starts. */
    public static TestServer start(String... files) {
        clean();
        for (int i = 0; i + 1 < files.length; i += 2) write(files[i], files[i + 1]);
        return new TestServer();
    }

    /** Starts in the server folder as it is, keeping what an earlier server or the test left there. */
    public static TestServer restart() {
        return new TestServer();
    }

    /** Empties the server folder. */
    public static void clean() {
        try (Stream<Path> all = Files.walk(FOLDER)) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(FOLDER)).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bundled config.yml with each "from" text replaced by the "to" text after it. */
    public static String config(String... replacements) {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                Assertions.assertTrue(text.contains(replacements[i]), replacements[i]);
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            return text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes plugins/NAME.jar holding only the given plugin.yml; its main class can be
     * DummyPlugin, which the jar's class loader finds on the class path.
     */
    public static void pluginJar(String name, String pluginYml) {
        try {
            Path jar = FOLDER.resolve("plugins/" + name + ".jar");
            Files.createDirectories(jar.getParent());
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
                out.putNextEntry(new JarEntry("plugin.yml"));
                out.write(pluginYml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(String path, String content) {
        try {
            Path file = FOLDER.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a console or host line; the output of earlier lines is not looked at after this. */
    public TestServer run(String line) {
        mark = lines.size();
        server.runLine(line);
        return this;
    }

    /** Waits until a line printed since the last run contains the text, and returns it. */
    public String await(String text) {
        return await(l -> l.contains(text), text);
    }

    public String await(Predicate<String> match, String what) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (String line : output()) if (match.test(line)) return line;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No line with \"" + what + "\" in:\n" + String.join("\n", output()));
    }

    /** The lines printed since the last run. */
    public List<String> output() {
        List<String> all = List.copyOf(lines);
        return all.subList(mark, all.size());
    }

    /** The lines printed since the last run, as one text. */
    public String text() {
        return String.join("\n", output());
    }

    /** Shuts the server down; every message key a test reached must have been in messages.yml. */
    @Override
    public void close() {
        server.shutdown();
        for (String line : lines) Assertions.assertFalse(line.contains("Missing message"), line);
    }
}
