/*
 * Checks what LstWriter puts in an output folder, namely the LST store, manifest.csv, styles JSON
 * files and project.properties, and how repeated writes and updates change them. The store format
 * comes from the constructor's version, else from the shared ArtifactStore.LST_VERSION. In these
 * cases a build folder is used only with V3, where it takes the store while the manifest stays in
 * the output folder. Helpers read the store back in either layout and load the properties file.
 */
package io.moderne.cli.parsing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.style.IntelliJ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LstWriterTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    /**
     * LST_VERSION is static and shared, so a value set by one test would change the format chosen
     * in later tests.
     */
    @AfterEach
    void resetLstVersion() {
        ArtifactStore.LST_VERSION.set(null);
    }

    private static SourceFile java(String path, String source) {
        return JavaParser.fromJavaVersion().build().parse(source).findFirst().orElseThrow().withSourcePath(Paths.get(path));
    }

    /**
     * The output folder is created first and the project root is always the temporary folder; time
     * is the dependency resolution time, or null for none.
     */
    private void write(LstWriter writer, Path out, @Nullable Long time, SourceFile... files) throws IOException {
        writer.write(new Autodetections(Stream.of(files)).enableAll(), dir, Files.createDirectories(out), time);
    }

    /**
     * The printed source of each file in a store, by source path.
     */
    private static Map<String, String> stored(Path store) throws IOException {
        // A V2 store is one lst.json array, otherwise each .lst file in the folder holds one
        // entry; either way entries are keyed by source path, sorted by the TreeMap.
        List<JsonNode> entries = new ArrayList<>();
        if (Files.exists(store.resolve("lst.json"))) {
            MAPPER.readTree(store.resolve("lst.json").toFile()).forEach(entries::add);
        } else {
            try (Stream<Path> files = Files.list(store)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".lst")).collect(Collectors.toList())) {
                    entries.add(MAPPER.readTree(file.toFile()));
                }
            }
        }
        Map<String, String> stored = new TreeMap<>();
        entries.forEach(entry -> stored.put(entry.get("sourcePath").asText(), entry.get("source").asText()));
        return stored;
    }

    private static Properties properties(Path out) throws IOException {
        Properties properties = new Properties();
        try (InputStream is = Files.newInputStream(out.resolve("project.properties"))) {
            properties.load(is);
        }
        return properties;
    }

    @Test
    void writesStoreManifestStylesAndProperties() throws IOException {
        String source = "class A {\n    int a;\n}\n";
        // The path holds a backslash and a comma so that escaping is checked.
        write(new LstWriter(null, null), dir, 300L, java("src\\a,b.java", source));

        String version = Versions.getCliVersion();
        assertTrue(version.matches("\\d+\\.\\d+\\.\\d+.*"), version);
        // The manifest row quotes the path and turns the backslash into a slash, then gives the
        // tree type, the tool mod, the CLI version and the line count, 3 for the three-line
        // source.
        assertEquals(List.of("\"src/a,b.java\",J.CompilationUnit,mod," + version + ",3"),
                Files.readAllLines(dir.resolve("manifest.csv")));
        assertEquals(Map.of("src/a,b.java", source), stored(dir));
        JsonNode styles = MAPPER.readTree(dir.resolve("org.openrewrite.java.Autodetect.styles.json").toFile());
        assertFalse(styles.get("styles").isEmpty());

        Properties properties = properties(dir);
        assertEquals("300", properties.getProperty("dependencyResolutionTime"));
        assertTrue(Long.parseLong(properties.getProperty("weight")) > 0);
        // With one file the total weight equals the maximum, and maxWeightSourceFile keeps the
        // path as given, backslash included.
        assertEquals(properties.getProperty("weight"), properties.getProperty("maxWeight"));
        assertEquals("src\\a,b.java", properties.getProperty("maxWeightSourceFile"));
        assertEquals("mod", properties.getProperty("buildPluginName"));
        assertEquals(version, properties.getProperty("buildPluginVersion"));
        assertEquals(Versions.getAstWriteVersion(), properties.getProperty("astWriteVersion"));
    }

    @Test
    void appendsRowsAndSumsTheDependencyResolutionTime() throws IOException {
        LstWriter writer = new LstWriter(null, null);
        write(writer, dir, 1200L, java("A.java", "class A {}"));
        // Writing twice with the same writer and folder appends manifest rows, A before B, and
        // sums the times, 1200 plus 300 giving 1500.
        write(writer, dir, 300L, java("B.java", "class B {}"));
        assertEquals(List.of("A.java", "B.java"), Files.readAllLines(dir.resolve("manifest.csv")).stream()
                .map(row -> row.substring(0, row.indexOf(','))).collect(Collectors.toList()));
        assertEquals("1500", properties(dir).getProperty("dependencyResolutionTime"));

        // A null time removes the key rather than adding zero.
        write(writer, dir, null, java("B.java", "class B {}"));
        assertFalse(properties(dir).containsKey("dependencyResolutionTime"));
    }

    @Test
    void choosesTheStoreFormatAndFolder() throws IOException {
        ArtifactStore.LST_VERSION.set(2);
        // The constructor's 3 overrides the shared 2, giving a meta.bin store in the output
        // folder.
        write(new LstWriter(3, null), dir.resolve("override"), null, java("A.java", "class A {}"));
        assertTrue(Files.exists(dir.resolve("override/meta.bin")));
        // With V2 the build folder is ignored and never created; the store lands in the output
        // folder.
        write(new LstWriter(null, dir.resolve("unused")), dir.resolve("v2"), null, java("A.java", "class A {}"));
        assertEquals(Set.of("A.java"), stored(dir.resolve("v2")).keySet());
        assertFalse(Files.exists(dir.resolve("unused")));

        ArtifactStore.LST_VERSION.set(3);
        Path build = Files.createDirectories(dir.resolve("build"));
        // With V3 and a build folder, the store and meta.bin go to the build folder while
        // manifest.csv stays in the output folder.
        write(new LstWriter(null, build), dir.resolve("v3"), null, java("A.java", "class A {}"));
        assertTrue(Files.exists(build.resolve("meta.bin")));
        assertEquals(Set.of("A.java"), stored(build).keySet());
        assertTrue(Files.exists(dir.resolve("v3/manifest.csv")));
        assertFalse(Files.exists(dir.resolve("v3/meta.bin")));
    }

    @Test
    void updatesAnExistingV3Store() throws IOException {
        LstWriter writer = new LstWriter(3, null);
        // A second V3 write into the same folder adds B and keeps A.
        write(writer, dir, null, java("A.java", "class A {}"));
        write(writer, dir, null, java("B.java", "class B {}"));
        assertEquals(Map.of("A.java", "class A {}", "B.java", "class B {}"), stored(dir));
    }

    @Test
    void updateReplacesAddsAndDeletes() throws IOException {
        LstWriter writer = new LstWriter(2, null);
        Path store = dir.resolve("store");
        // An update with nothing to replace, add or delete creates no store at all.
        writer.update(store, Map.of(), List.of(), Set.of());
        assertFalse(Files.exists(store));

        // Although this writer was built with version 2, its update produces a meta.bin store.
        writer.update(store, Map.of(), List.of(java("A.java", "class A {}"), java("B.java", "class B {}")), Set.of());
        assertTrue(Files.exists(store.resolve("meta.bin")));
        // Replacements are keyed by source path, additions are new files and deletions are paths;
        // afterwards A holds the new source, C is added and B is gone.
        writer.update(store, Map.of("A.java", java("A.java", "class A { int a; }")),
                List.of(java("C.java", "class C {}")), Set.of("B.java"));
        assertEquals(Map.of("A.java", "class A { int a; }", "C.java", "class C {}"), stored(store));
    }

    @Test
    void writesConfiguredStyles() throws IOException {
        // Configured styles are passed as the third constructor argument, and each is written to
        // its name plus .styles.json.
        new LstWriter(null, null, List.of(IntelliJ.defaults())).writeConfiguredStyles(dir);
        JsonNode styles = MAPPER.readTree(dir.resolve("org.openrewrite.java.IntelliJ.styles.json").toFile());
        assertEquals("org.openrewrite.java.IntelliJ", styles.get("name").asText());
        assertFalse(styles.get("styles").isEmpty());
    }
}
