/*
 * Stand-in for the trigram search index (io.moderne.trigrep), which cannot be had here:
 * a byte range [start, end) of a document's content.
 */
package io.moderne.trigrep;

public record DocumentSection(int start, int end) {
}
