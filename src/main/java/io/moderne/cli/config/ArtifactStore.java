package io.moderne.cli.config;

import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Settings of the LST artifact store shared across the CLI.
 */
public final class ArtifactStore {

    /**
     * The configured LST format version, or null when none is set.
     */
    public static final AtomicReference<@Nullable Integer> LST_VERSION = new AtomicReference<>();

    private ArtifactStore() {
    }
}
