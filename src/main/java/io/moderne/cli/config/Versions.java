package io.moderne.cli.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The versions of the CLI and of the LST writer it ships with, read from versions.properties,
 * which the build fills in from the project's version.
 */
public final class Versions {
    private static final Properties VERSIONS = new Properties();

    static {
        try (InputStream is = Versions.class.getResourceAsStream("versions.properties")) {
            VERSIONS.load(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Versions() {
    }

    public static String getCliVersion() {
        return VERSIONS.getProperty("cliVersion");
    }

    public static String getAstWriteVersion() {
        return VERSIONS.getProperty("astWriteVersion");
    }
}
