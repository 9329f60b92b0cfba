/*
 * Serializes a project's detected source files into an LST store, with a manifest.csv row per file
 * and a project.properties summary. The V3 format is used when the lstVersion override, or
 * ArtifactStore.LST_VERSION if there is none, equals 3. write takes the write lock and calls
 * writeInternal. writeInternal adds common markers to each detected file and records it in the
 * manifest, then either writes a new store or adds the files to an existing V3 store. It then
 * writes auto-detected and configured styles and rewrites project.properties. update changes a V3
 * store in place under the same write lock, and getReadLock lets callers block writes while they
 * read.
 */
package io.moderne.cli.parsing;

import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.Versions;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.TreeSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.style.NamedStyles;

public class LstWriter {

    private final String cliVersion;
    private final String astWriteVersion;

    /**
     * Read only by buildPluginName, which turns it into the plugin name written to the manifest
     * and project.properties.
     */
    @Deprecated
    private final LstProvenance.Type provenanceType;

    /**
     * The LST version override. If non-null, this takes precedence over
     * {@link ArtifactStore#LST_VERSION}. Version 3 selects the V3 format.
     */
    private final @Nullable Integer lstVersion;

    /**
     * Optional build directory for V3 LST output. When set and V3 is active,
     * the TreeSerializer writes into this directory. When null, V3 output goes
     * to the output directory.
     */
    private final @Nullable Path buildDir;

    /**
     * Additionally configured styles, written alongside the auto-detected ones.
     */
    private final List<NamedStyles> configuredStyles;

    /**
     * Takes the CLI and AST write versions from Versions, uses Cli provenance so the plugin name
     * is "mod", and configures no extra styles.
     */
    public LstWriter(@Nullable Integer lstVersion, @Nullable Path buildDir) {
        this(lstVersion, buildDir, Collections.emptyList());
    }

    /**
     * Uses the versions reported by Versions and fixes provenance to Cli, so buildPluginName
     * yields "mod".
     */
    public LstWriter(@Nullable Integer lstVersion, @Nullable Path buildDir, List<NamedStyles> configuredStyles) {
        this(
                Versions.getCliVersion(),
                Versions.getAstWriteVersion(),
                LstProvenance.Type.Cli,
                lstVersion,
                buildDir,
                configuredStyles
        );
    }

    /**
     * Has no build directory, so V3 output goes to the output path, and configures no extra
     * styles.
     */
    public LstWriter(String cliVersion, String astWriteVersion, LstProvenance.Type provenanceType, @Nullable Integer lstVersion) {
        this(cliVersion, astWriteVersion, provenanceType, lstVersion, null, Collections.emptyList());
    }

    private LstWriter(String cliVersion, String astWriteVersion, LstProvenance.Type provenanceType, @Nullable Integer lstVersion, @Nullable Path buildDir, List<NamedStyles> configuredStyles) {
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
        this.provenanceType = provenanceType;
        this.lstVersion = lstVersion;
        this.buildDir = buildDir;
        this.configuredStyles = configuredStyles;
    }

    /**
     * One lock per writer instance. write and update both take its write lock, so they never
     * overlap each other or any holder of the read lock.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * @return the read lock of this writer; writes hold the corresponding write lock
     */
    public Lock getReadLock() {
        return rwLock.readLock();
    }

    public void write(Autodetections sources, Path projectDir, Path outputPath, @Nullable Long dependencyResolutionTime) throws IOException {
        // The lock is taken before the try block, so the finally block only unlocks a lock that
        // was actually acquired.
        rwLock.writeLock().lock();
        try {
            writeInternal(sources, projectDir, outputPath, dependencyResolutionTime);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Write the configured styles to the given directory via the TreeSerializer's
     * writeStyles method, which mirrors how auto-detected styles are handled.
     */
    public void writeConfiguredStyles(Path outputDir) throws IOException {
        // Returns early so no serializer is built when there is nothing to write.
        if (configuredStyles.isEmpty()) {
            return;
        }
        TreeSerializer.Builder builder = TreeSerializer.builder();
        // The override wins over the global setting. Any other value, such as 2 or null, leaves
        // the builder's default format.
        Integer version = lstVersion != null ? lstVersion : ArtifactStore.LST_VERSION.get();
        // Calling equals on a boxed 3 handles a null version without an unboxing
        // NullPointerException.
        if (Integer.valueOf(3).equals(version)) {
            builder.writeVersion(LstFormatVersion.V3);
        }
        TreeSerializer serializer = builder.build();
        for (NamedStyles style : configuredStyles) {
            serializer.writeStyles(style, outputDir);
        }
    }

    public void update(Path storeDir,
                       Map<String, SourceFile> replacements,
                       List<SourceFile> additions,
                       Set<String> deletions) throws IOException {
        // Does nothing, and skips the lock, when all three inputs are empty.
        if (replacements.isEmpty() && additions.isEmpty() && deletions.isEmpty()) {
            return;
        }
        rwLock.writeLock().lock();
        try {
            // The format is fixed to V3 here, independent of lstVersion and
            // ArtifactStore.LST_VERSION.
            TreeSerializer serializer = TreeSerializer.builder()
                    .writeVersion(LstFormatVersion.V3)
                    .build();
            serializer.update(storeDir, replacements, additions, deletions);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private void writeInternal(Autodetections sources, Path projectDir, Path outputPath, @Nullable Long dependencyResolutionTime) throws IOException {
        // The manifest is opened with CREATE and APPEND, so repeated writes to the same output
        // path add rows instead of truncating earlier ones.
        try (CommonMarkers commonMarkers = new CommonMarkers(projectDir, cliVersion, astWriteVersion);
             BufferedWriter manifest = Files.newBufferedWriter(outputPath.resolve("manifest.csv"), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            TreeSerializer.Builder serializerBuilder = TreeSerializer.builder();
            // Uses the same version rule as writeConfiguredStyles.
            boolean v3 = Integer.valueOf(3).equals(lstVersion != null ? lstVersion : ArtifactStore.LST_VERSION.get());
            if (v3) {
                serializerBuilder.writeVersion(LstFormatVersion.V3);
            }
            TreeSerializer treeSerializer = serializerBuilder.build();

            Path storeDir;
            // buildDir only matters for V3. Other formats always write to outputPath.
            if (v3) {
                storeDir = buildDir != null ? buildDir : outputPath;
            } else {
                storeDir = outputPath;
            }

            // Check if V3 artifacts already exist
            boolean v3StoreExists = v3 && Files.exists(storeDir.resolve("meta.bin"));

            // Collects every source file as the stream is consumed, because the update path needs
            // a list rather than a stream.
            List<SourceFile> collected = new ArrayList<>();
            // The stream is lazy, so markers are added and manifest rows written only as a
            // terminal operation pulls each element.
            try (Stream<SourceFile> sourceFiles = sources.detect()
                    .map(commonMarkers::addMarkers)
                    .peek(sourceFile -> {
                        collected.add(sourceFile);
                        try {
                            // Writes a row of path, type, plugin name, CLI version and line count.
                            // The path uses forward slashes and CSV escaping, e.g. src\a,b.java
                            // becomes "src/a,b.java" in quotes.
                            manifest.write(String.format("%s,%s,%s,%s,%d\n",
                                    escape(sourceFile.getSourcePath().toString().replace('\\', '/')),
                                    getSourceFileType(sourceFile.getClass()),
                                    buildPluginName(),
                                    cliVersion,
                                    LineCounter.count(sourceFile)
                            ));
                        } catch (IOException e) {
                            // Wrapped because the lambda cannot throw a checked exception. It
                            // propagates out of whichever call is consuming the stream.
                            throw new UncheckedIOException(e);
                        }
                    })) {

                // With an existing meta.bin, a no-op forEach drains the stream only so peek fills
                // collected and the manifest. Otherwise the serializer consumes the stream itself.
                if (v3StoreExists) {
                    // Update the existing V3 store with the collected files
                    sourceFiles.forEach(ignored -> {
                    });
                    // Everything collected is passed as additions, with no replacements or
                    // deletions.
                    treeSerializer.update(storeDir, Collections.emptyMap(), collected, Collections.emptySet());
                } else {
                    treeSerializer.write(sourceFiles, storeDir);
                }
            }

            // Auto-detected styles
            for (NamedStyles namedStyles : sources.namedStyles()) {
                // Styles go to the same storeDir as the trees.
                treeSerializer.writeStyles(namedStyles, storeDir);
            }

            // Configured styles
            for (NamedStyles namedStyles : configuredStyles) {
                // Configured styles are written after the auto-detected ones.
                treeSerializer.writeStyles(namedStyles, storeDir);
            }

            // Adds the previously stored time to the new one, so runs accumulate: stored 1200 plus
            // new 300 gives 1500. A missing key counts as 0.
            if (dependencyResolutionTime != null && outputPath.resolve("project.properties").toFile().exists()) {
                try (InputStream is = Files.newInputStream(outputPath.resolve("project.properties"))) {
                    Properties props = new Properties();
                    props.load(is);
                    dependencyResolutionTime += Long.parseLong(props.getOrDefault("dependencyResolutionTime", "0").toString());
                }
            }

            // The file is truncated and rewritten, so only the keys put below survive.
            try (OutputStream os = Files.newOutputStream(outputPath.resolve("project.properties"))) {
                Properties p = new Properties();
                if (dependencyResolutionTime != null) {
                    p.put("dependencyResolutionTime", Long.toString(dependencyResolutionTime));
                }
                p.put("weight", Long.toString(sources.getWeight()));
                p.put("maxWeight", Long.toString(sources.getMaxWeight()));
                // Properties extends Hashtable, which rejects null values, so a null file name
                // must not be put.
                if (sources.getMaxWeightSourceFile() != null) {
                    p.put("maxWeightSourceFile", sources.getMaxWeightSourceFile());
                }
                p.setProperty("buildPluginName", buildPluginName());
                p.setProperty("buildPluginVersion", cliVersion);
                p.setProperty("astWriteVersion", astWriteVersion);
                p.store(os, null);
            }
        }
    }

    private String buildPluginName() {
        // Cli and CobolCli share "mod". Any other provenance throws UnsupportedOperationException.
        switch (provenanceType) {
            case Gradle:
                return "modgradle";
            case Maven:
                return "modmaven";
            case Bazel:
                return "bazel";
            case DotNet:
                return "dotnet";
            case Cli:
            case CobolCli:
                return "mod";
            default:
                throw new UnsupportedOperationException("Not supported");
        }
    }

    /**
     * Builds a dotted nested name, e.g. "Outer.Inner" for a member class Inner. The walk stops at
     * the first class that is not a member class.
     */
    private static String getSourceFileType(Class<?> clazz) {
        //.getSimpleName() returns an empty string if clazz or its enclosing class is anonymous.
        StringBuilder simpleName = new StringBuilder(clazz.getSimpleName());
        while (clazz.isMemberClass()) {
            Class<?> enclosingClass = clazz.getEnclosingClass();
            simpleName.insert(0, enclosingClass.getSimpleName() + ".");
            clazz = enclosingClass;
        }
        return simpleName.toString();
    }

    /**
     * Values containing a comma, a double quote or a single quote are wrapped in double quotes,
     * with inner double quotes doubled: a"b becomes "a""b". Single quotes trigger quoting but are
     * left unchanged.
     */
    private static String escape(String data) {
        if (!data.contains(",") && !data.contains("\"") && !data.contains("'")) {
            return data;
        }
        data = data.replace("\"", "\"\"");
        return "\"" + data + "\"";
    }
}
