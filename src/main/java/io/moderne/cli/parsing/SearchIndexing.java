package io.moderne.cli.parsing;

import io.moderne.trigrep.Document;
import io.moderne.trigrep.DocumentSection;
import io.moderne.trigrep.IndexWriter;
import io.moderne.trigrep.Symbol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.NameTree;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.marker.GitProvenance;

/**
 * Utilities for converting OpenRewrite SourceFile ASTs to trigrep IndexWriter Documents.
 * Handles language detection and symbol extraction.
 */
public final class SearchIndexing {

    private SearchIndexing() {
    }

    /**
     * Converts an OpenRewrite SourceFile to a trigrep Document.
     * <p>
     * For Java sources, symbols and their declaration byte ranges are extracted
     * from the AST. Other sources are indexed without symbols.
     */
    public static Document toDocument(SourceFile sourceFile) {
        // Backslashes become forward slashes, so documents get the same path form regardless of
        // the platform separator.
        String path = sourceFile.getSourcePath().toString().replace('\\', '/');
        // Content is the printed tree, so symbol byte offsets are measured against these same
        // bytes.
        String content = sourceFile.printAll();
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        String language = detectLanguage(path);

        // The branch list stays empty unless a GitProvenance marker carries a non-null branch
        // name.
        List<String> branches = Collections.emptyList();
        GitProvenance gitProvenance = sourceFile.getMarkers()
                .findFirst(GitProvenance.class)
                .orElse(null);
        if (gitProvenance != null && gitProvenance.getBranch() != null) {
            branches = Collections.singletonList(gitProvenance.getBranch());
        }

        List<DocumentSection> symbolSections = new ArrayList<>();
        List<Symbol> symbols = new ArrayList<>();
        // Only Java trees get symbols; every other source file has empty symbol and section lists.
        if (sourceFile instanceof JavaSourceFile) {
            extractJavaSymbols((JavaSourceFile) sourceFile, content, symbolSections, symbols);
        }

        return new Document(
                path,
                contentBytes,
                branches,
                null,
                language,
                symbolSections,
                symbols
        );
    }

    /**
     * Indexes a SourceFile directly to the IndexWriter.
     * Skips files that cannot be indexed.
     */
    public static void indexSourceFile(IndexWriter writer, SourceFile sourceFile) throws IOException {
        // Only IllegalArgumentException from the writer is swallowed; an IOException still reaches
        // the caller.
        try {
            writer.add(toDocument(sourceFile));
        } catch (IllegalArgumentException e) {
            // Skip files that can't be indexed
        }
    }

    /**
     * Indexes a single file directly to the IndexWriter, parsing Java files for AST data.
     * Skips files that cannot be indexed.
     */
    public static void indexDocument(IndexWriter writer, String path, byte[] content) throws IOException {
        // For Java files, try to parse with AST for symbol extraction
        if (path.endsWith(".java")) {
            // Any exception from parsing or symbol extraction is caught here, including an
            // IOException from the writer inside indexJavaDocument, and the file goes on to plain
            // indexing below.
            try {
                indexJavaDocument(writer, path, content);
                return;
            } catch (Exception ignored) {
                // Fall through to basic indexing
            }
        }

        // detectLanguage may return null here; the file is still indexed for content search.
        String language = detectLanguage(path);
        Document doc = Document.of(
                path,
                content,
                Collections.emptyList(),
                language,
                Collections.emptyList(),
                Collections.emptyList()
        );
        try {
            writer.add(doc);
        } catch (IllegalArgumentException e) {
            // Skip files that can't be indexed
        }
    }

    /**
     * Parses a Java file and indexes it with symbol information.
     * If parsing yields no Java source, the file is indexed without symbols.
     */
    private static void indexJavaDocument(IndexWriter writer, String path, byte[] content) throws IOException {
        // Decoded as UTF-8 regardless of the file's actual encoding.
        String sourceCode = new String(content, StandardCharsets.UTF_8);
        // A new parser is built for every file.
        JavaParser parser = JavaParser.fromJavaVersion().build();

        // Only the first parsed source file is used. A result that is not a Java source goes to
        // the else branch.
        Optional<SourceFile> parsed = parser.parse(sourceCode).findFirst();
        if (parsed.isPresent() && parsed.get() instanceof JavaSourceFile) {
            JavaSourceFile javaSource = (JavaSourceFile) parsed.get();
            List<DocumentSection> symbolSections = new ArrayList<>();
            List<Symbol> symbols = new ArrayList<>();

            // Sections are measured against the decoded string re-encoded as UTF-8, while the
            // document stores the original bytes. The two line up only when content is valid
            // UTF-8, since malformed sequences are replaced during decoding.
            extractJavaSymbols(javaSource, sourceCode, symbolSections, symbols);

            // Use the actual content bytes for the document
            Document doc = new Document(
                    path,
                    content,
                    Collections.emptyList(),
                    null,
                    "Java",
                    symbolSections,
                    symbols
            );

            try {
                writer.add(doc);
            } catch (IllegalArgumentException e) {
                // Skip files that can't be indexed
            }
        } else {
            // The language is still "Java" because only .java paths reach this method.
            Document doc = Document.of(
                    path,
                    content,
                    Collections.emptyList(),
                    "Java",
                    Collections.emptyList(),
                    Collections.emptyList()
            );
            try {
                writer.add(doc);
            } catch (IllegalArgumentException e) {
                // Skip files that can't be indexed
            }
        }
    }

    /**
     * Extracts symbol declaration byte ranges and symbol information from a Java AST.
     * sections holds one byte range per symbol; the range is {0, 0} where no declaration position is known.
     */
    private static void extractJavaSymbols(JavaSourceFile sourceFile, String content,
                                            List<DocumentSection> sections, List<Symbol> symbols) {
        // The extractor appends to the caller's lists, which start empty in every caller.
        new JavaSymbolExtractor(content, sections, symbols).visit(sourceFile, null);
    }

    /**
     * Visitor that extracts symbol information from Java AST.
     * <p>
     * Declarations (classes, methods, fields, enum constants) and references
     * (method calls, constructor calls, field accesses, type references) are recorded.
     * Fields are recognized via Cursor context.
     */
    private static class JavaSymbolExtractor extends JavaIsoVisitor<Void> {
        /**
         * The content is encoded once here; the section calculators decode it again for text
         * search.
         */
        private final byte[] contentBytes;
        private final List<DocumentSection> sections;
        private final List<Symbol> symbols;
        /**
         * Holds character positions of method names that already received a section. An overloaded
         * method matched later in the visit is then steered to the next textual occurrence instead
         * of reusing an earlier one.
         */
        private final Set<Integer> usedPositions = new HashSet<>();
        /**
         * Holds character positions of class declarations that already received a section, so a
         * later class of the same simple name takes the next one.
         */
        private final Set<Integer> usedClassPositions = new HashSet<>();

        JavaSymbolExtractor(String content, List<DocumentSection> sections, List<Symbol> symbols) {
            this.contentBytes = content.getBytes(StandardCharsets.UTF_8);
            this.sections = sections;
            this.symbols = symbols;
        }

        @Override
        public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, Void ctx) {
            String fqn = getFqn(classDecl);
            // The kind is the lowercased constant name of the declaration kind, for example
            // "interface".
            String kind = classDecl.getKind().name().toLowerCase(Locale.ROOT);
            String parent = getPackageName(classDecl);
            String parentKind = "package";
            int modifiers = convertModifiers(classDecl.getModifiers());

            // Extract extends type
            String extendsType = null;
            if (classDecl.getExtends() != null) {
                JavaType extType = classDecl.getExtends().getType();
                // Unresolved supertypes are left out: extendsType stays null and implementsTypes
                // omits them, so both may list fewer types than the source names.
                if (extType instanceof JavaType.FullyQualified) {
                    extendsType = ((JavaType.FullyQualified) extType).getFullyQualifiedName();
                }
            }

            // Extract implements types
            List<String> implementsTypes = new ArrayList<>();
            if (classDecl.getImplements() != null) {
                for (TypeTree impl : classDecl.getImplements()) {
                    JavaType implType = impl.getType();
                    if (implType instanceof JavaType.FullyQualified) {
                        implementsTypes.add(((JavaType.FullyQualified) implType).getFullyQualifiedName());
                    }
                }
            }

            // Calculate the declaration section for the class (excluding the body)
            int[] section = calculateClassDeclarationSection(classDecl);

            // Adding the class before visiting its body puts each class ahead of its own members
            // in the symbol list.
            addClassSymbol(fqn, kind, parent, parentKind, modifiers, extendsType, implementsTypes, section);

            return super.visitClassDeclaration(classDecl, ctx);
        }

        /**
         * Gets the fully qualified name of a class declaration, handling nested classes.
         * Falls back to package + simple name if type attribution is unavailable.
         */
        private String getFqn(J.ClassDeclaration classDecl) {
            // Without type attribution, a nested class falls back to package plus simple name, so
            // its outer class names are not part of the result.
            JavaType.FullyQualified type = classDecl.getType();
            if (type != null) {
                return type.getFullyQualifiedName();
            }

            String simpleName = classDecl.getSimpleName();
            String pkg = getPackageName(classDecl);
            // An empty package gives just the simple name.
            if (pkg != null && !pkg.isEmpty()) {
                return pkg + "." + simpleName;
            }
            return simpleName;
        }

        /**
         * Gets the package name, falling back to the compilation unit.
         */
        private String getPackageName(J.ClassDeclaration classDecl) {
            JavaType.FullyQualified type = classDecl.getType();
            if (type != null) {
                return type.getPackageName();
            }

            // Try to get package from the compilation unit via cursor
            Cursor cursor = getCursor();
            // Walks upward to the compilation unit. An unnamed package, or a cursor chain with no
            // compilation unit, gives an empty string.
            while (cursor != null) {
                Object value = cursor.getValue();
                if (value instanceof JavaSourceFile) {
                    JavaSourceFile cu = (JavaSourceFile) value;
                    if (cu.getPackageDeclaration() != null) {
                        return cu.getPackageDeclaration().getPackageName();
                    }
                    return "";
                }
                cursor = cursor.getParent();
            }
            return "";
        }

        /**
         * Calculate the byte range of a class declaration (excluding the body).
         * This finds the class name and the opening brace.
         */
        private int[] calculateClassDeclarationSection(J.ClassDeclaration classDecl) {
            // Any failure, including a missing name, yields {0, 0} rather than aborting the visit.
            try {
                J.Identifier name = classDecl.getName();
                if (name == null) {
                    return new int[]{0, 0};
                }

                String source = new String(contentBytes, StandardCharsets.UTF_8);
                String nameStr = name.getSimpleName();

                if (nameStr == null || nameStr.isEmpty()) {
                    return new int[]{0, 0};
                }

                // Find the class declaration keywords followed by the name
                // Handle "class", "interface", "enum", "@interface" patterns
                String keyword = classDecl.getKind().name().toLowerCase(Locale.ROOT);
                // Kind names are lowercased enum constants, so annotation types need their source
                // keyword substituted; class, interface and enum already match.
                if (keyword.equals("annotation")) {
                    keyword = "@interface";
                }
                String searchPattern = keyword + " " + nameStr;
                // Takes the first textual occurrence of the keyword, one space and the simple
                // name that is not part of a longer name and that no earlier class of the same
                // simple name took. A declaration whose keyword and name are separated by other
                // whitespace yields {0, 0}.
                int patternPos = source.indexOf(searchPattern);
                while (patternPos >= 0 && (usedClassPositions.contains(patternPos)
                        || (patternPos + searchPattern.length() < source.length()
                            && Character.isJavaIdentifierPart(source.charAt(patternPos + searchPattern.length()))))) {
                    patternPos = source.indexOf(searchPattern, patternPos + 1);
                }

                if (patternPos < 0) {
                    return new int[]{0, 0};
                }
                usedClassPositions.add(patternPos);

                // Find start - go back for modifiers (public, private, etc.)
                int declStart = findDeclarationStart(source, patternPos);

                // Find the opening brace of the class body
                int bracePos = source.indexOf('{', patternPos);
                // The section ends at the body's opening brace, exclusive. If no brace lies within
                // 500 characters of the match, it ends right after the name instead.
                if (bracePos < 0 || bracePos > patternPos + 500) {
                    // If no brace found close, use the pattern end
                    bracePos = patternPos + searchPattern.length();
                }

                int declEnd = bracePos;

                // Bounds check
                declStart = Math.max(0, Math.min(declStart, source.length() - 1));
                // Both ends are clamped into 0..length-1 and the end is kept at or after the
                // start, so the substring calls below cannot throw.
                declEnd = Math.max(declStart, Math.min(declEnd, source.length() - 1));

                // Converts a character offset to a byte offset by encoding the prefix. For "aéb",
                // char index 3 becomes byte 4 because é takes two bytes in UTF-8.
                int byteStart = source.substring(0, declStart).getBytes(StandardCharsets.UTF_8).length;
                int byteEnd = source.substring(0, declEnd).getBytes(StandardCharsets.UTF_8).length;

                byteEnd = Math.min(byteEnd, contentBytes.length);
                byteStart = Math.min(byteStart, byteEnd);

                // An empty or inverted range is reported as {0, 0}, the same value used for
                // symbols with no known position.
                if (byteStart >= byteEnd) {
                    return new int[]{0, 0};
                }

                return new int[]{byteStart, byteEnd};
            } catch (Exception e) {
                // Fall back to empty section if calculation fails
                return new int[]{0, 0};
            }
        }

        /**
         * Method symbols are added before children are visited, and sections are computed in visit
         * order. Each overload therefore takes the earliest unused matching declaration in the
         * text.
         */
        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration methodDecl, Void ctx) {
            String kind = methodDecl.isConstructor() ? "constructor" : "method";
            int modifiers = convertModifiers(methodDecl.getModifiers());

            // Get FQN from type attribution or build from class hierarchy
            String fqn = getMethodFqn(methodDecl);
            String parentFqn = findParentClassFqn();
            String returnType = null;
            JavaType.Method methodType = methodDecl.getMethodType();
            if (methodType != null && methodType.getReturnType() != null) {
                returnType = extractTypeName(methodType.getReturnType());
            }

            // Extract param types from method type and throws from the declaration
            List<String> paramTypes = new ArrayList<>();
            if (methodType != null) {
                // Parameter types that extractTypeName cannot name are dropped, so paramTypes can
                // be shorter than the parameter list.
                for (JavaType param : methodType.getParameterTypes()) {
                    String paramTypeName = extractTypeName(param);
                    if (paramTypeName != null) {
                        paramTypes.add(paramTypeName);
                    }
                }
            }

            List<String> throwsTypes = new ArrayList<>();
            if (methodDecl.getThrows() != null) {
                for (NameTree thrown : methodDecl.getThrows()) {
                    JavaType thrownType = thrown.getType();
                    // Thrown types without full qualification are left out of throwsTypes.
                    if (thrownType instanceof JavaType.FullyQualified) {
                        throwsTypes.add(((JavaType.FullyQualified) thrownType).getFullyQualifiedName());
                    }
                }
            }

            // Calculate the method signature section (excluding body)
            int[] section = calculateMethodSignatureSection(methodDecl);

            // The parent kind is "class" even when the enclosing type is an interface, enum or
            // record.
            addMethodSymbol(fqn, kind, parentFqn, "class", modifiers,
                           returnType, paramTypes, throwsTypes, section);

            return super.visitMethodDeclaration(methodDecl, ctx);
        }

        /**
         * Gets the fully qualified name of a method (declaring type + method name)
         */
        private String getMethodFqn(J.MethodDeclaration method) {
            JavaType.Method methodType = method.getMethodType();
            // The declaring type from attribution takes precedence; the cursor-based name is used
            // only when attribution is missing.
            if (methodType != null) {
                // Use the declaring type from type attribution
                JavaType.FullyQualified declaringType = methodType.getDeclaringType();
                if (declaringType != null) {
                    return declaringType.getFullyQualifiedName() + "." + method.getSimpleName();
                }
            }

            // Fallback: build from cursor context
            String parentFqn = findParentClassFqn();
            if (!parentFqn.isEmpty()) {
                return parentFqn + "." + method.getSimpleName();
            }
            return method.getSimpleName();
        }

        /**
         * Finds the FQN of the parent class by walking up the cursor tree
         */
        private String findParentClassFqn() {
            // The nearest enclosing class declaration wins. With none found, the result is an
            // empty string.
            Cursor cursor = getCursor().getParentTreeCursor();
            while (cursor != null) {
                Object value = cursor.getValue();
                if (value instanceof J.ClassDeclaration) {
                    return getFqn((J.ClassDeclaration) value);
                }
                if (value instanceof Tree) {
                    // Continue searching upward
                    cursor = cursor.getParentTreeCursor();
                } else {
                    break;
                }
            }
            return "";
        }

        /**
         * Calculate the byte range of a method signature (excluding body).
         */
        private int[] calculateMethodSignatureSection(J.MethodDeclaration methodDecl) {
            // Returns the range from the start of the declaration's line to just past the closing
            // parenthesis of its parameters, in bytes. Any failure yields {0, 0}.
            try {
                String source = new String(contentBytes, StandardCharsets.UTF_8);

                // Find the method name pattern - use the actual method name as anchor
                String methodName = methodDecl.getSimpleName();
                if (methodName == null || methodName.isEmpty()) {
                    return new int[]{0, 0};
                }

                // Build a pattern that includes the method signature start
                // For methods: look for "returnType methodName(" or "methodName(" for constructors
                String searchPattern = buildMethodSearchPattern(methodDecl);

                // Try flexible matching first (handles whitespace variations)
                int patternPos = findPatternFlexible(source, searchPattern);

                // If that fails, try using just the method name followed by '('
                int namePos;
                // When the pattern matched, the name is looked up from that point, so the section
                // is anchored on the name rather than the return type.
                if (patternPos >= 0) {
                    // Found the pattern, that's where the method starts
                    namePos = source.indexOf(methodName, patternPos);
                } else {
                    // Fall back to searching for "methodName(" pattern
                    namePos = findMethodDeclarationByName(source, methodName);
                }

                // Without any textual match, the symbol keeps no position.
                if (namePos < 0) {
                    return new int[]{0, 0};
                }

                // Found position of method name. Now find the declaration boundaries.
                // We go backwards to find "public void" or similar, and forward to find ')'

                // Find start - look backwards to previous newline or beginning
                int declStart = findDeclarationStart(source, namePos);

                // Find end - find the ')' that closes the parameter list
                int declEnd = findDeclarationEnd(source, namePos);

                // Bounds check to prevent StringIndexOutOfBoundsException
                declStart = Math.max(0, Math.min(declStart, source.length() - 1));
                declEnd = Math.max(declStart, Math.min(declEnd, source.length() - 1));

                // Convert character positions to byte positions
                int byteStart = source.substring(0, declStart).getBytes(StandardCharsets.UTF_8).length;
                int byteEnd = source.substring(0, declEnd).getBytes(StandardCharsets.UTF_8).length;

                // Ensure valid range
                byteEnd = Math.min(byteEnd, contentBytes.length);
                byteStart = Math.min(byteStart, byteEnd);

                if (byteStart >= byteEnd) {
                    return new int[]{0, 0};
                }

                // Track this position as used so we don't match the same method again
                usedPositions.add(namePos);

                return new int[]{byteStart, byteEnd};
            } catch (Exception e) {
                // Fall back to empty section if calculation fails
                return new int[]{0, 0};
            }
        }

        /**
         * Build a search pattern for the method signature (used with flexible matching)
         */
        private String buildMethodSearchPattern(J.MethodDeclaration methodDecl) {
            // Produces the return type, name and parameters as types and names. For example,
            // find(String id, int n) returning List<String> gives "List<String>
            // find(String id, int n)". Constructors get no return type.
            StringBuilder sig = new StringBuilder();

            // Add return type for methods (not constructors)
            if (!methodDecl.isConstructor() && methodDecl.getReturnTypeExpression() != null) {
                sig.append(methodDecl.getReturnTypeExpression().print(getCursor()).trim());
                sig.append(" ");
            }

            // Add method name
            sig.append(methodDecl.getSimpleName());
            sig.append("(");

            // Add parameter types and names for reasonable matching (but keep it simple)
            List<Statement> params = methodDecl.getParameters();
            if (params != null && !params.isEmpty()) {
                boolean first = true;
                for (Statement param : params) {
                    if (!first) sig.append(", ");
                    first = false;
                    // Parameters that are not variable declarations add no text, though later
                    // parameters still get the ", " separator.
                    if (param instanceof J.VariableDeclarations) {
                        J.VariableDeclarations vd = (J.VariableDeclarations) param;
                        if (vd.getTypeExpression() != null) {
                            sig.append(vd.getTypeExpression().print(getCursor()).trim());
                        }
                        sig.append(" ").append(vd.getVariables().get(0).getSimpleName());
                    }
                }
            }

            sig.append(")");
            return sig.toString();
        }

        /**
         * Find a pattern in source with flexible whitespace matching.
         * Also skips positions that have already been used (for overloaded methods).
         * Returns the position where the pattern starts, or -1 if not found.
         */
        private int findPatternFlexible(String source, String pattern) {
            // Returns the first unused occurrence, preferring exact matches and falling back to a
            // whitespace-insensitive match from the same search start.
            if (pattern == null || pattern.isEmpty()) {
                return -1;
            }

            // Runs of whitespace collapse to one space, which findNormalizedMatch treats as one or
            // more whitespace characters.
            String normalizedPattern = pattern.replaceAll("\\s+", " ").trim();

            // First try exact match
            int searchStart = 0;
            while (searchStart < source.length()) {
                int pos = source.indexOf(pattern, searchStart);
                if (pos >= 0 && !isPositionUsed(pos)) {
                    return pos;
                }
                // Flexible matching is tried only once no exact occurrence remains after
                // searchStart. A used flexible match advances the start by one character and
                // retries.
                if (pos < 0) {
                    // Try flexible matching (normalize whitespace)
                    int flexStart = findNormalizedMatch(source, normalizedPattern, searchStart);
                    if (flexStart >= 0 && !isPositionUsed(flexStart)) {
                        return flexStart;
                    }
                    if (flexStart < 0) {
                        break;
                    }
                    searchStart = flexStart + 1;
                } else {
                    searchStart = pos + 1;
                }
            }
            return -1;
        }

        /**
         * Check if a position is too close to a position already used
         */
        private boolean isPositionUsed(int pos) {
            // Positions within 30 characters of a recorded one count as taken. The recorded values
            // are method-name positions, while callers compare pattern starts or name positions of
            // the same declaration. For example, with 120 recorded, 145 is taken and 150 is not.
            for (int used : usedPositions) {
                // Allow some tolerance - positions within 30 chars are considered the same
                if (Math.abs(used - pos) < 30) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Find a normalized match (whitespace-insensitive)
         */
        private int findNormalizedMatch(String source, String pattern, int startFrom) {
            // Simple approach: look for pattern with whitespace tolerance
            // This handles cases like "void method(String a, int b)" vs "void method( String a,int b )"
            int patternIdx = 0;
            // Matches pattern characters in order from startFrom. A pattern space consumes a whole
            // whitespace run, and extra source whitespace is skipped only after the first
            // character has matched. For example, "void run( int)" matches the pattern "void
            // run(int)".
            int matchStart = -1;

            for (int i = startFrom; i < source.length() && patternIdx < pattern.length(); i++) {
                char sourceChar = source.charAt(i);
                char patternChar = pattern.charAt(patternIdx);

                if (patternChar == ' ') {
                    // Pattern space matches any whitespace
                    if (Character.isWhitespace(sourceChar)) {
                        // Skip rest of whitespace in source
                        while (i + 1 < source.length() && Character.isWhitespace(source.charAt(i + 1))) {
                            i++;
                        }
                        patternIdx++;
                    } else {
                        // No match, reset
                        patternIdx = 0;
                        matchStart = -1;
                    }
                } else if (sourceChar == patternChar) {
                    // matchStart is fixed at the first non-space pattern character matched and
                    // cleared on every reset.
                    if (matchStart < 0) {
                        matchStart = i;
                    }
                    patternIdx++;
                } else if (Character.isWhitespace(sourceChar) && patternIdx > 0) {
                    // Skip extra whitespace in source
                    continue;
                } else {
                    // No match, reset
                    patternIdx = 0;
                    matchStart = -1;
                }
            }

            // A match counts only when every pattern character was consumed before the source ran
            // out.
            if (patternIdx == pattern.length()) {
                return matchStart;
            }
            return -1;
        }

        /**
         * Find a method declaration by searching for "methodName(" and verifying it's a declaration.
         * This handles complex generics and whitespace variations.
         */
        private int findMethodDeclarationByName(String source, String methodName) {
            // Scans every occurrence of the name. Only one followed by optional whitespace and '('
            // and not preceded by '.' becomes a candidate.
            int searchStart = 0;
            while (true) {
                int namePos = source.indexOf(methodName, searchStart);
                if (namePos < 0) {
                    return -1;
                }

                // Check if this is followed by optional whitespace and '('
                int afterName = namePos + methodName.length();
                while (afterName < source.length() && Character.isWhitespace(source.charAt(afterName))) {
                    afterName++;
                }

                // The trimmed 100 characters before the name decide whether this is a call or a
                // declaration.
                if (afterName < source.length() && source.charAt(afterName) == '(') {
                    // Found it - verify it's not preceded by a dot (method call)
                    String before = source.substring(Math.max(0, namePos - 100), namePos).trim();

                    // If preceded by '.', it's a method call not declaration
                    if (before.endsWith(".")) {
                        searchStart = namePos + 1;
                        continue;
                    }

                    // Check if it looks like a declaration (has modifiers or return type before)
                    // Don't require visibility modifiers since package-private is valid
                    if (looksLikeDeclaration(before)) {
                        // Also verify this declaration hasn't been used before. Candidates are
                        // tested by their name position, as usedPositions holds name positions.
                        if (!isPositionUsed(namePos)) {
                            return namePos;
                        }
                    }

                    searchStart = namePos + 1;
                } else {
                    searchStart = namePos + 1;
                }
            }
        }

        /**
         * Check if the text before a method name suggests it's a declaration
         */
        private boolean looksLikeDeclaration(String before) {
            // Check for common ending patterns before a method name:
            // - Return type (void, int, String, custom types, array brackets, generics)
            // - Modifiers (public, private, static, final, etc.)
            String[] declarationIndicators = {
                "void", "int", "long", "short", "byte", "char", "boolean", "float", "double",
                "public", "private", "protected", "static", "final", "abstract", "synchronized",
                "native", "default", ">", "]"
            };

            // A trailing primitive, modifier, '>' or ']' counts as a declaration. For example,
            // "public static" and "List<String>" both pass.
            for (String indicator : declarationIndicators) {
                if (before.endsWith(indicator) || before.endsWith(indicator + " ")) {
                    return true;
                }
            }

            // Check if ends with a capitalized word (likely a custom return type or type parameter)
            int lastSpace = before.lastIndexOf(' ');
            // Otherwise the last space-separated word must start with an uppercase letter, as in
            // "public Foo". Text with no space at all is rejected here.
            if (lastSpace >= 0) {
                String lastWord = before.substring(lastSpace + 1);
                if (!lastWord.isEmpty() && Character.isUpperCase(lastWord.charAt(0))) {
                    return true;
                }
            }

            // If we can't determine, reject it
            return false;
        }

        /**
         * Find the start of a declaration by looking backwards to the start of its line
         */
        private int findDeclarationStart(String source, int namePos) {
            // Look back up to 200 characters for the start of the line
            int lookBack = Math.max(0, namePos - 200);
            // The look-back window is 200 characters. The result is the first non-whitespace
            // character of the name's line.
            String before = source.substring(lookBack, namePos);

            // Find the last newline
            int lastNewline = before.lastIndexOf('\n');
            int declStart;
            if (lastNewline >= 0) {
                declStart = lookBack + lastNewline + 1;
                // Skip whitespace at the start of the line
                while (declStart < namePos && Character.isWhitespace(source.charAt(declStart))) {
                    declStart++;
                }
            } else {
                // With no newline inside the window, the start is the name itself, for example on
                // the first line of the file.
                declStart = namePos; // Fallback when no newline is within reach
            }

            return declStart;
        }

        /**
         * Find the end of a method declaration by finding the parameter list closing paren.
         */
        private int findDeclarationEnd(String source, int namePos) {
            // Find the opening paren for the parameter list
            int openParen = source.indexOf('(', namePos);
            // The '(' must lie within 100 characters of the name; otherwise the end is taken as 20
            // characters past the name.
            if (openParen < 0 || openParen > namePos + 100) {
                return namePos + 20; // Fallback: just past the method name
            }

            // Find the matching closing paren, accounting for nested parens
            int depth = 1;
            // Nested parentheses, such as in parameter annotations, are counted so the matching
            // ')' is found. The scan stops 500 characters past the name.
            for (int i = openParen + 1; i < source.length() && i < namePos + 500; i++) {
                char c = source.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        return i + 1; // Include the closing paren
                    }
                }
            }

            // A list left unclosed within that range ends the section 100 characters past the
            // name, capped at the source length.
            return Math.min(namePos + 100, source.length());
        }

        /**
         * Fields get a symbol with modifiers but no section; locals and parameters are skipped by
         * isField.
         */
        @Override
        public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, Void ctx) {
            // Check if this is a field by looking at cursor context
            if (isField(getCursor())) {
                String fqn = getFieldFqn(variable);
                String ownerFqn = findParentClassFqn();

                int modifiers = 0;
                // Modifiers live on the enclosing VariableDeclarations, so variables declared
                // together share them.
                Cursor varDeclsCursor = getCursor().getParentTreeCursor();
                if (varDeclsCursor != null && varDeclsCursor.getValue() instanceof J.VariableDeclarations) {
                    J.VariableDeclarations varDecls = (J.VariableDeclarations) varDeclsCursor.getValue();
                    modifiers = convertModifiers(varDecls.getModifiers());
                }

                addSymbol(fqn, "field", ownerFqn, "class", modifiers);
            }
            return super.visitVariable(variable, ctx);
        }

        /**
         * Gets the fully qualified name of a field
         */
        private String getFieldFqn(J.VariableDeclarations.NamedVariable variable) {
            JavaType.Variable varType = variable.getVariableType();
            if (varType != null) {
                JavaType owner = varType.getOwner();
                if (owner instanceof JavaType.FullyQualified) {
                    return ((JavaType.FullyQualified) owner).getFullyQualifiedName() + "." + variable.getSimpleName();
                }
            }

            // Fallback: build from parent class
            String parentFqn = findParentClassFqn();
            if (!parentFqn.isEmpty()) {
                return parentFqn + "." + variable.getSimpleName();
            }
            return variable.getSimpleName();
        }

        @Override
        public J.EnumValue visitEnumValue(J.EnumValue enumValue, Void ctx) {
            String simpleName = enumValue.getName().getSimpleName();

            // Try to get owner from type
            String ownerFqn = findParentClassFqn();
            // Attribution overrides the cursor-based owner whenever the owner is fully qualified.
            JavaType.Variable varType = enumValue.getName().getFieldType();
            if (varType != null) {
                JavaType owner = varType.getOwner();
                if (owner instanceof JavaType.FullyQualified) {
                    ownerFqn = ((JavaType.FullyQualified) owner).getFullyQualifiedName();
                }
            }

            String fqn;
            if (!ownerFqn.isEmpty()) {
                fqn = ownerFqn + "." + simpleName;
            } else {
                fqn = simpleName;
            }

            // Enum constants carry no modifiers and no section.
            addSymbol(fqn, "enumConstant", ownerFqn, "enum");
            return super.visitEnumValue(enumValue, ctx);
        }

        /**
         * Calls are recorded only when attribution resolves the declaring type; unresolved calls
         * leave no symbol.
         */
        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Void ctx) {
            // Method invocations are recorded as references
            JavaType.Method methodType = method.getMethodType();
            if (methodType != null) {
                JavaType.FullyQualified declaringType = methodType.getDeclaringType();
                if (declaringType != null) {
                    String fqn = declaringType.getFullyQualifiedName() + "." + method.getSimpleName();
                    addSymbol(fqn, "method-call", declaringType.getFullyQualifiedName(), "class");
                }
            }
            return super.visitMethodInvocation(method, ctx);
        }

        @Override
        public J.NewClass visitNewClass(J.NewClass newClass, Void ctx) {
            JavaType.Method constructorType = newClass.getConstructorType();
            if (constructorType != null) {
                JavaType.FullyQualified declaringType = constructorType.getDeclaringType();
                if (declaringType != null) {
                    String fqn = declaringType.getFullyQualifiedName();
                    // A constructor call is recorded under the type's own name, with empty parent
                    // and parent kind.
                    addSymbol(fqn, "constructor-call", "", "");
                }
            }
            return super.visitNewClass(newClass, ctx);
        }

        @Override
        public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Void ctx) {
            JavaType.Variable fieldType = fieldAccess.getName().getFieldType();
            if (fieldType != null) {
                JavaType owner = fieldType.getOwner();
                if (owner instanceof JavaType.FullyQualified) {
                    String ownerFqn = ((JavaType.FullyQualified) owner).getFullyQualifiedName();
                    String fqn = ownerFqn + "." + fieldAccess.getSimpleName();
                    addSymbol(fqn, "field-access", ownerFqn, "class");
                }
            }
            return super.visitFieldAccess(fieldAccess, ctx);
        }

        @Override
        public J.Identifier visitIdentifier(J.Identifier identifier, Void ctx) {
            // Track identifiers that resolve to types when they appear in a type reference position
            JavaType type = identifier.getType();
            // Only the immediate parent node is examined, and the identifier must resolve to a
            // fully qualified type.
            if (type instanceof JavaType.FullyQualified && isTypeReference(getCursor())) {
                String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                addSymbol(fqn, "type-ref", "", "");
            }
            return super.visitIdentifier(identifier, ctx);
        }

        /**
         * Check if an identifier appears in a type reference position
         */
        private boolean isTypeReference(Cursor cursor) {
            Cursor parent = cursor.getParentTreeCursor();
            if (parent == null) {
                return false;
            }

            Object value = parent.getValue();

            // Type casts
            if (value instanceof J.TypeCast) {
                return true;
            }

            // Instanceof checks
            if (value instanceof J.InstanceOf) {
                return true;
            }

            // Generic type parameters (List<Foo> - Foo is here)
            if (value instanceof J.ParameterizedType) {
                return true;
            }

            // Array types (Foo[] - Foo is here)
            if (value instanceof J.ArrayType) {
                return true;
            }

            // Type parameters in class/method declarations (<T extends Foo>)
            if (value instanceof J.TypeParameter) {
                return true;
            }

            // Variable declarations with type expressions
            if (value instanceof J.VariableDeclarations) {
                J.VariableDeclarations vd = (J.VariableDeclarations) value;
                if (isTypePosition(cursor, vd)) {
                    return true;
                }
            }

            // Method declarations with return or parameter types
            if (value instanceof J.MethodDeclaration) {
                J.MethodDeclaration md = (J.MethodDeclaration) value;
                if (isMethodTypePosition(cursor, md)) {
                    return true;
                }
            }

            return false;
        }

        private boolean isTypePosition(Cursor cursor, J.VariableDeclarations varDecls) {
            J.Identifier id = (J.Identifier) cursor.getValue();
            return varDecls.getTypeExpression() != null &&
                   containsIdentifier(varDecls.getTypeExpression(), id);
        }

        private boolean isMethodTypePosition(Cursor cursor, J.MethodDeclaration method) {
            J.Identifier id = (J.Identifier) cursor.getValue();
            // Check return type
            if (method.getReturnTypeExpression() != null &&
                containsIdentifier(method.getReturnTypeExpression(), id)) {
                return true;
            }
            // Check parameter types
            for (Statement param : method.getParameters()) {
                if (param instanceof J.VariableDeclarations) {
                    J.VariableDeclarations vd = (J.VariableDeclarations) param;
                    if (vd.getTypeExpression() != null &&
                        containsIdentifier(vd.getTypeExpression(), id)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean containsIdentifier(Tree tree, J.Identifier target) {
            // Uses identity comparison: the target node itself must appear in the type expression,
            // and an equal name elsewhere does not count.
            if (tree == target) {
                return true;
            }
            if (tree instanceof J.ParameterizedType) {
                J.ParameterizedType pt = (J.ParameterizedType) tree;
                if (containsIdentifier(pt.getClazz(), target)) {
                    return true;
                }
            }
            // Descends through the raw type of a parameterized type and the element type of
            // arrays, reaching Foo in Foo<Bar>[].
            if (tree instanceof J.ArrayType) {
                return containsIdentifier(((J.ArrayType) tree).getElementType(), target);
            }
            return false;
        }

        /**
         * Determines if a variable declaration is a field by checking the cursor ancestry.
         * A variable is a field if it's directly inside a ClassDeclaration (not in a method, lambda
         * or initializer block).
         */
        private boolean isField(Cursor cursor) {
            // The nearest enclosing class, method, lambda or initializer block decides. A class
            // first means a field; any of the others first means a local or parameter. Reaching
            // the root without any of them gives false.
            Cursor c = cursor;
            while (c != null) {
                Object value = c.getValue();
                if (value instanceof J.ClassDeclaration) {
                    return true;
                }
                if (value instanceof J.MethodDeclaration || value instanceof J.Lambda) {
                    return false; // Inside a method or lambda - it's a local variable
                }
                if (value instanceof J.Block && c.getParentTreeCursor().getValue() instanceof J.Block) {
                    return false; // Inside an initializer block of the class body
                }
                c = c.getParent();
            }
            return false;
        }

        /**
         * Each listed modifier sets one bit of the modifier mask; for example, public static final
         * gives 0x19. Other modifiers add nothing.
         */
        private static int convertModifiers(List<J.Modifier> mods) {
            int result = 0;
            for (J.Modifier mod : mods) {
                switch (mod.getType()) {
                    case Public:
                        result |= 0x01;
                        break;
                    case Private:
                        result |= 0x02;
                        break;
                    case Protected:
                        result |= 0x04;
                        break;
                    case Static:
                        result |= 0x08;
                        break;
                    case Final:
                        result |= 0x10;
                        break;
                    case Abstract:
                        result |= 0x20;
                        break;
                    case Synchronized:
                        result |= 0x40;
                        break;
                    case Native:
                        result |= 0x80;
                        break;
                    case Default:
                        result |= 0x100;
                        break;
                    default:
                        break;
                }
            }
            return result;
        }

        /**
         * Arrays recurse on the element type, so int[][] becomes "int[][]". Type variables and
         * other types that are neither fully qualified nor primitive give null.
         */
        private static String extractTypeName(JavaType type) {
            if (type instanceof JavaType.FullyQualified) {
                return ((JavaType.FullyQualified) type).getFullyQualifiedName();
            }
            if (type instanceof JavaType.Primitive) {
                return ((JavaType.Primitive) type).getKeyword();
            }
            if (type instanceof JavaType.Array) {
                String elemType = extractTypeName(((JavaType.Array) type).getElemType());
                return elemType != null ? elemType + "[]" : null;
            }
            return null;
        }

        /**
         * Reference symbols use {0, 0} since they carry no declaration range.
         */
        private void addSymbol(String fqn, String kind, String parent, String parentKind) {
            addSymbol(fqn, kind, parent, parentKind, 0, new int[]{0, 0});
        }

        private void addSymbol(String fqn, String kind, String parent, String parentKind, int modifiers) {
            addSymbol(fqn, kind, parent, parentKind, modifiers, new int[]{0, 0});
        }

        private void addSymbol(String fqn, String kind, String parent, String parentKind, int modifiers, int[] section) {
            symbols.add(Symbol.of(fqn, kind, parent, parentKind, modifiers));
            // Sections and symbols are appended together, so the section at index i always belongs
            // to the symbol at index i. Every add path must push to both lists.
            sections.add(new DocumentSection(section[0], section[1]));
        }

        private void addClassSymbol(String fqn, String kind, String parent, String parentKind, int modifiers,
                                    String extendsType, List<String> implementsTypes, int[] section) {
            symbols.add(Symbol.ofClass(fqn, kind, parent, parentKind, modifiers, extendsType, implementsTypes));
            sections.add(new DocumentSection(section[0], section[1]));
        }

        private void addMethodSymbol(String fqn, String kind, String parent, String parentKind, int modifiers,
                                     String returnType, List<String> paramTypes, List<String> throwsTypes, int[] section) {
            symbols.add(Symbol.ofMethod(fqn, kind, parent, parentKind, modifiers, returnType, paramTypes, throwsTypes));
            sections.add(new DocumentSection(section[0], section[1]));
        }
    }

    /**
     * Detects the programming language based on file extension.
     * Returns null for unknown file types.
     */
    public static @Nullable String detectLanguage(String path) {
        // Java/JVM
        if (path.endsWith(".java")) {
            // Extension checks are case-sensitive and run in order, so "Foo.JAVA" gets no
            // language.
            return "Java";
        }
        if (path.endsWith(".kt") || path.endsWith(".kts")) {
            return "Kotlin";
        }
        if (path.endsWith(".groovy") || path.endsWith(".gradle")) {
            return "Groovy";
        }
        if (path.endsWith(".scala")) {
            return "Scala";
        }
        if (path.endsWith(".clj") || path.endsWith(".cljs")) {
            return "Clojure";
        }

        // .NET
        if (path.endsWith(".cs")) {
            return "C#";
        }
        if (path.endsWith(".fs")) {
            return "F#";
        }
        if (path.endsWith(".vb")) {
            return "Visual Basic";
        }

        // JavaScript/TypeScript
        if (path.endsWith(".js") || path.endsWith(".jsx") || path.endsWith(".mjs")) {
            return "JavaScript";
        }
        if (path.endsWith(".ts") || path.endsWith(".tsx")) {
            return "TypeScript";
        }

        // Systems languages
        if (path.endsWith(".go")) {
            return "Go";
        }
        if (path.endsWith(".rs")) {
            return "Rust";
        }
        // ".h" headers are reported as C, never C++.
        if (path.endsWith(".c") || path.endsWith(".h")) {
            return "C";
        }
        if (path.endsWith(".cpp") || path.endsWith(".hpp") || path.endsWith(".cc") || path.endsWith(".cxx")) {
            return "C++";
        }
        if (path.endsWith(".swift")) {
            return "Swift";
        }

        // Scripting languages
        if (path.endsWith(".py") || path.endsWith(".pyw")) {
            return "Python";
        }
        if (path.endsWith(".rb")) {
            return "Ruby";
        }
        if (path.endsWith(".php")) {
            return "PHP";
        }
        if (path.endsWith(".pl") || path.endsWith(".pm")) {
            return "Perl";
        }
        if (path.endsWith(".sh") || path.endsWith(".bash") || path.endsWith(".zsh")) {
            return "Shell";
        }

        // Data/Config formats
        if (path.endsWith(".json")) {
            return "JSON";
        }
        if (path.endsWith(".xml") || path.endsWith(".pom")) {
            return "XML";
        }
        if (path.endsWith(".yaml") || path.endsWith(".yml")) {
            return "YAML";
        }
        if (path.endsWith(".toml")) {
            return "TOML";
        }
        if (path.endsWith(".properties")) {
            return "Java Properties";
        }
        if (path.endsWith(".ini") || path.endsWith(".cfg")) {
            return "INI";
        }

        // Infrastructure as Code
        if (path.endsWith(".tf") || path.endsWith(".hcl")) {
            return "HCL";
        }
        // Any path containing "dockerfile" in any case matches, but only after every extension
        // check above has failed, so "dockerfiles/app.yml" is still YAML.
        if (path.endsWith(".dockerfile") || path.toLowerCase(Locale.ROOT).contains("dockerfile")) {
            return "Dockerfile";
        }
        if (path.endsWith(".proto")) {
            return "Protocol Buffer";
        }

        // Database
        if (path.endsWith(".sql")) {
            return "SQL";
        }

        // Documentation
        if (path.endsWith(".md") || path.endsWith(".markdown")) {
            return "Markdown";
        }
        if (path.endsWith(".rst")) {
            return "reStructuredText";
        }
        if (path.endsWith(".adoc") || path.endsWith(".asciidoc")) {
            return "AsciiDoc";
        }

        // Unknown - return null (file is still indexed for content search)
        return null;
    }
}
