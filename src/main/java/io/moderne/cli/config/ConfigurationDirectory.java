package io.moderne.cli.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The CLI's configuration root in the user's home directory.
 */
public final class ConfigurationDirectory {

    private ConfigurationDirectory() {
    }

    public static Path getRootDir() {
        return Paths.get(System.getProperty("user.home"), ".mod");
    }
}
