/*
 * Stand-in for the Scala style detection of rewrite-scala, which no registry serves. No Scala
 * compilation unit can be parsed here, so the detector learns nothing and builds a Scala style set
 * with no styles.
 */
package org.openrewrite.scala.style;

import java.util.Collections;

import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.style.NamedStyles;

public final class Autodetect {

    private Autodetect() {
    }

    public static Detector detector() {
        return new Detector();
    }

    public static class Detector {

        /**
         * Only Scala compilation units would be sampled, and none can be parsed here.
         */
        public void sample(SourceFile sourceFile) {
        }

        public NamedStyles build() {
            return new NamedStyles(Tree.randomId(), "org.openrewrite.scala.Autodetect", "Auto-detected",
                    "Automatically detect styles from a repository's existing code.", Collections.emptySet(),
                    Collections.emptyList());
        }
    }
}
