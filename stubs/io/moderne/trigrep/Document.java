/*
 * Stand-in for the trigram search index (io.moderne.trigrep), which cannot be had here:
 * a file to index, with its symbols; the section at index i belongs to the symbol at index i.
 */
package io.moderne.trigrep;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record Document(String path, byte[] content, List<String> branches, @Nullable String commit,
                       @Nullable String language, List<DocumentSection> sections, List<Symbol> symbols) {

    public static Document of(String path, byte[] content, List<String> branches, @Nullable String language,
                              List<DocumentSection> sections, List<Symbol> symbols) {
        return new Document(path, content, branches, null, language, sections, symbols);
    }
}
