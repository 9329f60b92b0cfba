/*
 * Stand-in for the LST format versions of the serialization library (io.moderne.serialization),
 * which cannot be had here.
 */
package io.moderne.serialization;

public enum LstFormatVersion {
    /**
     * All files of a project in one file, written when no version is asked for.
     */
    V2,
    /**
     * One entry a file, listed in meta.bin, so that a store can be updated in place.
     */
    V3
}
