/*
 * Stand-in for the Scala trees of rewrite-scala, which no registry serves: just the compilation
 * unit type that Autodetections weighs. No Scala parser comes with it, so none is ever created.
 */
package org.openrewrite.scala.tree;

import org.openrewrite.SourceFile;

public interface S {

    interface CompilationUnit extends SourceFile {
    }
}
