/*
 * Checks the execution context that ProgressExecutionContext builds: each parsed input is reported
 * both to the progress bar and to an extra parsing listener, intermediate messages reach the bar,
 * parse errors go to the error handler, and the Java classpath download target lies under the
 * CLI's configuration root.
 */
package io.moderne.cli.parsing;

import io.moderne.cli.config.ConfigurationDirectory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParserExecutionContextView;
import org.openrewrite.json.JsonParser;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;
import org.openrewrite.yaml.YamlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressExecutionContextTest {
    /**
     * Records what the bar receives: extra messages as given, intermediate results with a prefix.
     */
    private final List<String> shown = new ArrayList<>();
    private final ProgressBar progressBar = new NoopProgressBar() {
        @Override
        public void intermediateResult(String message) {
            shown.add("intermediate " + message);
        }

        @Override
        public ProgressBar setExtraMessage(String message) {
            shown.add(message);
            return this;
        }
    };

    @Test
    void reportsEachInputToTheBarAndTheExtraListener() {
        List<String> events = new ArrayList<>();
        ParsingExecutionContextView ctx = ProgressExecutionContext.build(new ParsingEventListener() {
            @Override
            public void startedParsing(Parser.Input input) {
                events.add("started " + input.getPath());
            }

            @Override
            public void parsed(Parser.Input input, SourceFile sourceFile) {
                events.add("parsed " + sourceFile.getSourcePath());
            }
        }, progressBar);

        // Parsing is lazy, so the stream is drained to make the listeners fire.
        new YamlParser().parse(ctx, "a: 1").forEach(sourceFile -> {
        });
        ctx.getParsingListener().intermediateMessage("resolving");

        // A string source has no real path; its generated path ends in file.yaml and is the bar's
        // first message.
        String path = shown.get(0);
        assertTrue(path.endsWith("file.yaml"), path);
        assertEquals(List.of(path, "intermediate resolving"), shown);
        // The extra listener sees the start and then the result of the single input, with the same
        // path the bar showed.
        assertEquals(List.of("started " + path, "parsed " + path), events);
        assertTrue(JavaParserExecutionContextView.view(ctx).getParserClasspathDownloadTarget().toPath()
                .startsWith(ConfigurationDirectory.getRootDir()));
    }

    @Test
    void handsParseErrorsToOnError() {
        List<Throwable> errors = new ArrayList<>();
        // The JSON is cut off after the colon so the parse fails; the error reaches the handler
        // while the bar still gets the path.
        new JsonParser().parse(ProgressExecutionContext.build(errors::add, progressBar), "{ \"a\": ").forEach(sourceFile -> {
        });
        assertFalse(errors.isEmpty());
        assertTrue(shown.get(0).endsWith("file.json"));
    }
}
