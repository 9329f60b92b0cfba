package io.moderne.cli.parsing;

import org.openrewrite.SourceFile;

/**
 * Counts the lines of a source file as it prints, for the manifest.
 */
final class LineCounter {

    private LineCounter() {
    }

    static long count(SourceFile sourceFile) {
        return sourceFile.printAll().lines().count();
    }
}
