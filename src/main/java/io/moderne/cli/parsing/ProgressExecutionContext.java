/*
 * Builds a parsing execution context that reports parse progress to a ProgressBar. Errors go to a
 * consumer, which is a no-op when none is given, and Java parser classpath downloads go to
 * rewrite-classpath under the configuration root. The three shorter overloads fill in defaults and
 * delegate to the four-argument build.
 */
package io.moderne.cli.parsing;

import io.moderne.cli.config.ConfigurationDirectory;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParserExecutionContextView;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;

public class ProgressExecutionContext {

    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        return build(t -> {
        }, null, progressBar);
    }

    public static ParsingExecutionContextView build(Consumer<Throwable> onError, ProgressBar progressBar) {
        return build(onError, null, progressBar);
    }

    public static ParsingExecutionContextView build(@Nullable ParsingEventListener extra, ProgressBar progressBar) {
        return build(t -> {
        }, extra, progressBar);
    }

    public static ParsingExecutionContextView build(Consumer<Throwable> onError, @Nullable ParsingEventListener extra, ProgressBar progressBar) {
        // onError receives errors reported through the context.
        InMemoryExecutionContext executionContext = new InMemoryExecutionContext(onError);
        JavaParserExecutionContextView.view(executionContext).setParserClasspathDownloadTarget(
                ConfigurationDirectory.getRootDir().resolve("rewrite-classpath").toFile()
        );
        // The returned view wraps the same context that the Java parser download target was set
        // on.
        return ParsingExecutionContextView.view(executionContext).setParsingListener(new ParsingEventListener() {
            @Override
            public void intermediateMessage(String stateMessage) {
                // Intermediate messages go only to the progress bar and are not forwarded to the
                // extra listener.
                progressBar.intermediateResult(stateMessage);
            }

            @Override
            public void startedParsing(Parser.Input input) {
                // The bar shows the file's path before the extra listener is told parsing started.
                progressBar.setExtraMessage(input.getPath().toString());
                if (extra != null) {
                    extra.startedParsing(input);
                }
            }

            @Override
            public void parsed(Parser.Input input, SourceFile sourceFile) {
                // Completed parses are only forwarded. The progress bar is not updated here.
                if (extra != null) {
                    extra.parsed(input, sourceFile);
                }
            }
        });
    }
}
