/*
 * Stand-in for the trigram search index (io.moderne.trigrep), which cannot be had here:
 * a symbol of a document, declared or referenced.
 */
package io.moderne.trigrep;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record Symbol(String fqn, String kind, String parent, String parentKind, int modifiers,
                     @Nullable String extendsType, @Nullable List<String> implementsTypes,
                     @Nullable String returnType, @Nullable List<String> paramTypes,
                     @Nullable List<String> throwsTypes) {

    public static Symbol of(String fqn, String kind, String parent, String parentKind, int modifiers) {
        return new Symbol(fqn, kind, parent, parentKind, modifiers, null, null, null, null, null);
    }

    public static Symbol ofClass(String fqn, String kind, String parent, String parentKind, int modifiers,
                                 @Nullable String extendsType, List<String> implementsTypes) {
        return new Symbol(fqn, kind, parent, parentKind, modifiers, extendsType, implementsTypes, null, null, null);
    }

    public static Symbol ofMethod(String fqn, String kind, String parent, String parentKind, int modifiers,
                                  @Nullable String returnType, List<String> paramTypes, List<String> throwsTypes) {
        return new Symbol(fqn, kind, parent, parentKind, modifiers, null, null, returnType, paramTypes, throwsTypes);
    }
}
