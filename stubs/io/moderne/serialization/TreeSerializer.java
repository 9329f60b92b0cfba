/*
 * Stand-in for the LST serializer of the serialization library (io.moderne.serialization), which
 * cannot be had here. It stores each file's source path, tree type and printed source as JSON, not
 * the whole tree.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrewrite.SourceFile;
import org.openrewrite.style.NamedStyles;

public class TreeSerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LstFormatVersion version;

    private TreeSerializer(LstFormatVersion version) {
        this.version = version;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * V2 writes every file into lst.json; V3 writes one .lst entry a file and lists them in meta.bin.
     */
    public void write(Stream<SourceFile> sourceFiles, Path dir) throws IOException {
        if (version == LstFormatVersion.V3) {
            Set<String> paths = new TreeSet<>();
            for (SourceFile sourceFile : (Iterable<SourceFile>) sourceFiles::iterator) {
                paths.add(writeEntry(dir, sourceFile));
            }
            MAPPER.writeValue(dir.resolve("meta.bin").toFile(), paths);
        } else {
            List<Map<String, String>> entries = sourceFiles.map(TreeSerializer::entry).collect(Collectors.toList());
            MAPPER.writeValue(dir.resolve("lst.json").toFile(), entries);
        }
    }

    /**
     * Updates a V3 store in place: deletions first, then replacements and additions, each stored
     * under its own source path. A store that does not exist yet starts empty.
     */
    public void update(Path storeDir, Map<String, SourceFile> replacements, List<SourceFile> additions,
                       Set<String> deletions) throws IOException {
        Files.createDirectories(storeDir);
        Path meta = storeDir.resolve("meta.bin");
        Set<String> paths = Files.exists(meta) ?
                MAPPER.readValue(meta.toFile(), new TypeReference<TreeSet<String>>() {
                }) :
                new TreeSet<>();
        List<String> removed = new ArrayList<>(deletions);
        removed.addAll(replacements.keySet());
        for (String path : removed) {
            paths.remove(path);
            Files.deleteIfExists(entryFile(storeDir, path));
        }
        List<SourceFile> written = new ArrayList<>(replacements.values());
        written.addAll(additions);
        for (SourceFile sourceFile : written) {
            paths.add(writeEntry(storeDir, sourceFile));
        }
        MAPPER.writeValue(meta.toFile(), paths);
    }

    /**
     * Writes the style set, its name and its styles, into a file named after it.
     */
    public void writeStyles(NamedStyles styles, Path dir) throws IOException {
        MAPPER.writeValue(dir.resolve(styles.getName() + ".styles.json").toFile(), styles);
    }

    private static String writeEntry(Path dir, SourceFile sourceFile) throws IOException {
        Map<String, String> entry = entry(sourceFile);
        MAPPER.writeValue(entryFile(dir, entry.get("sourcePath")).toFile(), entry);
        return entry.get("sourcePath");
    }

    private static Path entryFile(Path dir, String sourcePath) {
        return dir.resolve(UUID.nameUUIDFromBytes(sourcePath.getBytes(StandardCharsets.UTF_8)) + ".lst");
    }

    private static Map<String, String> entry(SourceFile sourceFile) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("sourcePath", sourceFile.getSourcePath().toString().replace('\\', '/'));
        entry.put("type", sourceFile.getClass().getName());
        entry.put("source", sourceFile.printAll());
        return entry;
    }

    public static class Builder {
        private LstFormatVersion version = LstFormatVersion.V2;

        public Builder writeVersion(LstFormatVersion version) {
            this.version = version;
            return this;
        }

        public TreeSerializer build() {
            return new TreeSerializer(version);
        }
    }
}
