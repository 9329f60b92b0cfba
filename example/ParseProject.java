/*
 * Parses every regular file under a project folder, writes the resulting LSTs with autodetected
 * styles into an output folder, then builds a search index of the same files under output/index
 * and prints the weights. Files are handed out in turn: each structured parser claims what it
 * accepts from one shared list, and plain text parses whatever remains, so no file is parsed
 * twice. LSTs are written before the common markers are added for indexing, so those markers reach
 * only the index.
 */
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.CommonMarkers;
import io.moderne.cli.parsing.LstWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.parsing.SearchIndexing;
import io.moderne.trigrep.IndexWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.json.JsonParser;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.properties.PropertiesParser;
import org.openrewrite.text.PlainTextParser;
import org.openrewrite.xml.XmlParser;
import org.openrewrite.yaml.YamlParser;

/**
 * Does the part of the tool's build step: parses a project, writes its LSTs and indexes it.
 * Usage: ParseProject <project folder> <output folder>
 */
public class ParseProject {

    public static void main(String[] args) throws Exception {
        // Both paths are made absolute and normalized so that the startsWith checks below match
        // the absolute paths Files.walk yields from projectDir.
        Path projectDir = Paths.get(args[0]).toAbsolutePath().normalize();
        Path outputDir = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(outputDir);

        // Each parser takes the files it accepts out of rest; plain text takes what is left.
        List<Path> rest;
        try (Stream<Path> walk = Files.walk(projectDir)) {
            // Files under .git and under outputDir are skipped, so when the output folder sits
            // inside the project, earlier LSTs and index files are not parsed again. The list must
            // be a mutable ArrayList because each parser removes what it takes.
            rest = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.startsWith(projectDir.resolve(".git")) && !p.startsWith(outputDir))
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        // Each file's path arrives through setExtraMessage as it is parsed, so printing there
        // gives one line per file.
        ProgressBar progressBar = new NoopProgressBar() {
            @Override
            public ProgressBar setExtraMessage(String message) {
                System.out.println("Parsing " + message);
                return this;
            }
        };
        // Parse errors are printed and parsing goes on with the next file.
        ExecutionContext ctx = ProgressExecutionContext.build(Throwable::printStackTrace, progressBar);

        // Order matters: the first parser whose accept matches takes a file, so a file that two
        // parsers accept goes to the one listed first.
        List<Parser> parsers = List.of(JavaParser.fromJavaVersion().build(), new YamlParser(), new JsonParser(),
                new XmlParser(), new PropertiesParser());
        List<SourceFile> sourceFiles = new ArrayList<>();
        for (Parser parser : parsers) {
            // Accepted files are collected first and removed afterwards, since removing from rest
            // while streaming it would fail.
            List<Path> accepted = rest.stream().filter(parser::accept).collect(Collectors.toList());
            rest.removeAll(accepted);
            // Draining the returned stream here is what makes the parse happen; source paths are
            // made relative to projectDir.
            parser.parse(accepted, projectDir, ctx).forEach(sourceFiles::add);
        }
        new PlainTextParser().parse(rest, projectDir, ctx).forEach(sourceFiles::add);

        Autodetections autodetections = new Autodetections(sourceFiles.stream()).enableAll();
        // A null version and build folder put the store and manifest in outputDir; a null time
        // leaves dependencyResolutionTime out of project.properties.
        new LstWriter(null, null).write(autodetections, projectDir, outputDir, null);

        Path indexDir = outputDir.resolve("index");
        // The index is complete only once the writer closes at the end of this block.
        try (CommonMarkers markers = new CommonMarkers(projectDir, Versions.getCliVersion(), Versions.getAstWriteVersion());
             IndexWriter writer = new IndexWriter(indexDir)) {
            for (SourceFile sourceFile : sourceFiles) {
                SearchIndexing.indexSourceFile(writer, markers.addMarkers(sourceFile));
            }
        }

        // These are read after write, which weighs the files as it passes them through
        // autodetection; the heaviest file is null when nothing was weighed.
        System.out.println("Total weight: " + autodetections.getWeight());
        System.out.println("Heaviest file: " + autodetections.getMaxWeightSourceFile()
                           + " (" + autodetections.getMaxWeight() + ")");
        System.out.println("LSTs, manifest.csv and project.properties: " + outputDir);
        System.out.println("Search index: " + indexDir);
    }
}
