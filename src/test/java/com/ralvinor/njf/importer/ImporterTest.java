/*
 * Tests the Importer end to end by launching it in a separate JVM against a temporary home
 * directory. Each test calls run once: it writes episodes.txt and the given empty files into eps,
 * starts the process with the stubs directory first on PATH, and captures the process's combined
 * output. assertEntries then reads the resulting episodes.json.
 */
package com.ralvinor.njf.importer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImporterTest {

    /**
     * Each line is colon-separated: episode, id, start, date, so "1:abc:90:2020-01-01" yields
     * FIRST_ENTRY's episode 1, id abc, start 90 and date.
     */
    static final List<String> LINES = List.of("1:abc:90:2020-01-01", "2.5:def:30:2020-02-02");
    static final String FIRST = "Night Jazz_Guest A Ep. 1-abc.m4a", DECIMAL = "Night Jazz_Guest B Ep. 2.5-def.m4a";
    static final String FIRST_ENTRY = "{title:'Night Jazz',episode:1,src:'" + FIRST + "',id:abc,start:90,date:'2020-01-01'}";
    static final String DECIMAL_ENTRY = "{title:'Night Jazz',episode:2.5,src:'" + DECIMAL + "',id:def,start:30,date:'2020-02-02'}";

    @TempDir
    Path home;

    String output;

    /** Runs Importer as its users do on ~/eps, with stubs/ first on PATH and ~/site as the stub's site. */
    int run(String... files) throws Exception {
        Files.write(home.resolve("episodes.txt"), LINES);
        Files.createDirectories(home.resolve("eps"));
        for (String name : files) {
            Files.createFile(home.resolve("eps").resolve(name));
        }
        // The child reuses this JVM's java binary and classpath, and user.home points at the temp
        // dir, where the literal "~/eps" argument is meant to resolve.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, Importer.class.getName(), "~/eps");
        pb.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("output").toFile());
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("YOUTUBE_DL_STUB_DIR", home.resolve("site").toString());
        Process process = pb.start();
        // The child is killed whatever the outcome, so a hung import cannot outlive the test;
        // output is read before the assert so a timeout message still shows it.
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        output = Files.readString(home.resolve("output"));
        assertTrue(exited, "still running: " + output);
        return process.exitValue();
    }

    void assertEntries(String... expected) throws Exception {
        JSONArray actual = new JSONArray(Files.readString(home.resolve("episodes.json")));
        assertEquals(expected.length, actual.length(), actual.toString());
        for (String entry : expected) {
            JSONObject wanted = new JSONObject(entry);
            // similar ignores key order and anyMatch ignores array order, while the length check
            // above rules out extra entries.
            assertTrue(actual.toList().stream().anyMatch(e -> wanted.similar(new JSONObject((Map<?, ?>) e))),
                    entry + " in " + actual);
        }
    }

    @Test
    void importsMatchingFilesWithTheirListedEpisodes() throws Exception {
        // The unlisted episode 7 gets only title, episode and src, and notes.txt produces no
        // entry.
        assertEquals(0, run(FIRST, DECIMAL, "Night Jazz_Guest C Ep. 7-xyz.m4a", "notes.txt"), output);
        assertTrue(output.contains("4 out of 2 episodes downloaded."), output);
        assertEntries(
                FIRST_ENTRY, DECIMAL_ENTRY,
                "{title:'Night Jazz',episode:7,src:'Night Jazz_Guest C Ep. 7-xyz.m4a'}");
    }

    @Test
    void downloadsTheMissingNewestEpisode() throws Exception {
        Files.createDirectories(home.resolve("site"));
        // 3 << 20 is 3145728 bytes, the size the stub reports and copies into eps.
        Files.write(home.resolve("site").resolve(DECIMAL), new byte[3 << 20]);
        assertEquals(0, run(FIRST), output);
        assertTrue(output.contains("2 out of 2 episodes downloaded."), output);
        assertTrue(output.contains("[download] 100% of 3145728 bytes"), output);
        assertEquals(3 << 20, Files.size(home.resolve("eps").resolve(DECIMAL)));
        assertEntries(FIRST_ENTRY, DECIMAL_ENTRY);
    }

    @Test
    void abortsWhenTheDownloadFails() throws Exception {
        // With no site directory the stub has nothing to serve, so the import exits with 1 and
        // leaves episodes.json as an empty array.
        assertEquals(1, run(FIRST), output);
        assertTrue(output.contains("1 out of 2 episodes downloaded.\nAborting."), output);
        assertEntries();
    }
}
