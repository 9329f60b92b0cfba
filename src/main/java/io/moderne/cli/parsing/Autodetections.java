/*
 * Wraps a stream of parsed source files in lazy stages that, as the stream is consumed, measure
 * each file's size and feed language-specific style detectors. The constructor adds the first
 * stage, which looks up a weight calculator by the file's exact class and adds the result to a
 * running total and a running maximum. Each enable method registers a calculator and, for some
 * languages, also adds a sampling stage and a deferred style builder. Make all enable calls before
 * detect(), and read the weights and namedStyles() only after the returned stream has been
 * consumed.
 */
package io.moderne.cli.parsing;

import io.moderne.serialization.bloom.Bloom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.docker.DockerVisitor;
import org.openrewrite.docker.tree.Docker;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.hcl.HclVisitor;
import org.openrewrite.hcl.tree.Hcl;
import org.openrewrite.java.tree.J;
import org.openrewrite.javascript.tree.JS;
import org.openrewrite.json.JsonVisitor;
import org.openrewrite.json.tree.Json;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.properties.PropertiesVisitor;
import org.openrewrite.properties.tree.Properties;
import org.openrewrite.protobuf.ProtoVisitor;
import org.openrewrite.protobuf.tree.Proto;
import org.openrewrite.python.tree.Py;
import org.openrewrite.scala.tree.S;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.text.PlainText;
import org.openrewrite.toml.TomlVisitor;
import org.openrewrite.toml.tree.Toml;
import org.openrewrite.xml.XmlIsoVisitor;
import org.openrewrite.xml.tree.Xml;
import org.openrewrite.yaml.YamlVisitor;
import org.openrewrite.yaml.tree.Yaml;

public class Autodetections {
    /**
     * Each enable method that adds a stage reassigns this, so it always holds the outermost stage
     * built so far.
     */
    private Stream<SourceFile> sourceFiles;
    /**
     * Deferred build calls on the detectors; invoked before the stream is consumed, they build
     * from whatever was sampled so far, possibly nothing.
     */
    private final List<Supplier<NamedStyles>> stylesByType = new ArrayList<>();

    /**
     * Keyed by concrete class and read lazily inside the constructor's stage, so a calculator
     * registered after construction still applies if it is registered before the stream is
     * consumed; a file whose exact class has no entry adds no weight.
     */
    private final Map<Class<? extends SourceFile>, Function<SourceFile, Long>> weightCalculators = new HashMap<>();

    /**
     * Shared by every file weighed through bloomFilterWeight, so a node already recorded while
     * weighing one file is rejected when reached again from another.
     */
    private final Bloom bloom = Bloom.construct(new long[0], 1.0);
    private final AtomicLong weight = new AtomicLong();
    private final AtomicLong maxWeight = new AtomicLong();

    private final AtomicReference<String> maxWeightSourceFile = new AtomicReference<>();

    public Autodetections(Stream<SourceFile> sourceFiles) {
        // peek runs for each element as it passes, so nothing is measured until a terminal
        // operation pulls files through the stream from detect().
        this.sourceFiles = sourceFiles.peek(sourceFile -> {
            Function<SourceFile, Long> weightCalculator = weightCalculators.get(sourceFile.getClass());
            if (weightCalculator != null) {
                long sourceFileWeight = weightCalculator.apply(sourceFile);
                weight.addAndGet(sourceFileWeight);
                // Example: weights 40, 90, 90 give a total of 220 and a maxWeight of 90 with the
                // second file's path, since a tie does not replace it.
                if (sourceFileWeight > maxWeight.get()) {
                    maxWeight.set(sourceFileWeight);
                    maxWeightSourceFile.set(sourceFile.getSourcePath().toString());
                }
            }
        });
    }

    public long getMaxWeight() {
        return maxWeight.get();
    }

    /**
     * Stays null until a file with a registered calculator and a weight above zero has been
     * consumed.
     */
    @Nullable
    public String getMaxWeightSourceFile() {
        return maxWeightSourceFile.get();
    }

    public long getWeight() {
        return weight.longValue();
    }

    /**
     * Covers the resource formats plus C#, Java, Groovy, Gradle and Kotlin; JavaScript, Python and
     * Scala must be enabled separately.
     */
    public Autodetections enableAll() {
        return this
                .enableResources()
                .enableCSharp()
                .enableJava()
                .enableGroovy()
                .enableGradle()
                .enableKotlin();
    }

    public Autodetections enableResources() {
        return this
                .enableDocker()
                .enableHcl()
                .enableJson()
                .enablePlainText()
                .enableProperties()
                .enableProto()
                .enableToml()
                .enableXml()
                .enableYaml();
    }

    public Autodetections enableHcl() {
        // Counts each non-null node the visitor reaches; Docker, JSON, properties, protobuf, TOML,
        // XML and YAML use the same pattern.
        HclVisitor<AtomicLong> visitor = new HclVisitor<AtomicLong>() {
            @Override
            public Hcl visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        // A fresh counter per file keeps the totals separate even though the one visitor instance
        // is reused.
        weightCalculators.put(Hcl.ConfigFile.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableJava() {
        org.openrewrite.java.style.Autodetect.Detector detector = org.openrewrite.java.style.Autodetect.detector();
        // Samples every file that passes through, not only Java ones; the detector is built later
        // through stylesByType.
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);

        weightCalculators.put(J.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableGroovy() {
        org.openrewrite.groovy.style.Autodetect.Detector detector = org.openrewrite.groovy.style.Autodetect.detector();
        // Files ending in .gradle go to the Gradle detector instead, so the two detectors split
        // files by suffix.
        sourceFiles = sourceFiles.peek(cu -> {
            if (!cu.getSourcePath().toString().endsWith(".gradle")) {
                detector.sample(cu);
            }
        });
        stylesByType.add(detector::build);

        // enableGradle registers the same key, so whichever of the two runs last supplies the
        // calculator; both use bloomFilterWeight.
        weightCalculators.put(G.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableGradle() {
        org.openrewrite.gradle.style.Autodetect.Detector detector = org.openrewrite.gradle.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(cu -> {
            if (cu.getSourcePath().toString().endsWith(".gradle")) {
                detector.sample(cu);
            }
        });
        stylesByType.add(detector::build);

        weightCalculators.put(G.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableCSharp() {
        // Weighing only: no C# detector is added, so namedStyles() gets nothing from C# files.
        weightCalculators.put(Cs.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableDocker() {
        DockerVisitor<AtomicLong> visitor = new DockerVisitor<AtomicLong>() {
            @Override
            public Docker visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        weightCalculators.put(Docker.File.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableJavaScript() {
        weightCalculators.put(JS.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enablePython() {
        weightCalculators.put(Py.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    private Function<SourceFile, Long> bloomFilterWeight() {
        // The predicate accepts a node only if the shared filter does not already report its
        // identity hash, and records the hash on first sight. A Bloom filter can report false
        // positives, and distinct objects can share an identity hash, so some nodes seen for the
        // first time may be rejected too.
        return file -> file.getWeight(t -> {
            int id = System.identityHashCode(t);
            if (bloom.mayContain(id)) {
                return false;
            }
            bloom.add(id);
            return true;
        });
    }

    public Autodetections enableJson() {
        org.openrewrite.json.style.Autodetect.Detector detector = org.openrewrite.json.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);

        JsonVisitor<AtomicLong> visitor = new JsonVisitor<AtomicLong>() {
            @Override
            public Json visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        weightCalculators.put(Json.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableKotlin() {
        org.openrewrite.kotlin.style.Autodetect.Detector detector = org.openrewrite.kotlin.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);

        weightCalculators.put(K.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableScala() {
        // A NoClassDefFoundError, as raised when Scala support is absent from the classpath, is
        // swallowed so callers can enable Scala unconditionally.
        try {
            org.openrewrite.scala.style.Autodetect.Detector detector = org.openrewrite.scala.style.Autodetect.detector();
            sourceFiles = sourceFiles.peek(detector::sample);
            stylesByType.add(detector::build);

            weightCalculators.put(S.CompilationUnit.class, bloomFilterWeight());
        } catch (NoClassDefFoundError ignored) {
        }

        return this;
    }

    public Autodetections enablePlainText() {
        // Accepts every node, with no deduplication across files, unlike bloomFilterWeight.
        weightCalculators.put(PlainText.class, file -> file.getWeight(node -> true));
        return this;
    }

    public Autodetections enableProperties() {
        PropertiesVisitor<AtomicLong> visitor = new PropertiesVisitor<AtomicLong>() {
            @Override
            public Properties visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        weightCalculators.put(Properties.File.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableProto() {
        ProtoVisitor<AtomicLong> visitor = new ProtoVisitor<AtomicLong>() {
            @Override
            public Proto visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        weightCalculators.put(Proto.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableToml() {
        TomlVisitor<AtomicLong> visitor = new TomlVisitor<AtomicLong>() {
            @Override
            public Toml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        weightCalculators.put(Toml.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableXml() {
        // Uses map rather than peek because each XML document gets its own detector and is
        // replaced by a copy that carries the built style as a marker, so XML styles never appear
        // in namedStyles(). The constructor's weighing stage sits upstream, so it sees each file
        // before the marker is added.
        sourceFiles = sourceFiles.map(file -> {
            if (file instanceof Xml.Document) {
                org.openrewrite.xml.style.Autodetect.Detector detector = org.openrewrite.xml.style.Autodetect.detector();
                detector.sample(file);
                return file.withMarkers(file.getMarkers().add(detector.build()));
            }
            return file;
        });

        XmlIsoVisitor<AtomicLong> visitor = new XmlIsoVisitor<AtomicLong>() {
            @Override
            public Xml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };

        weightCalculators.put(Xml.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableYaml() {
        YamlVisitor<AtomicLong> visitor = new YamlVisitor<AtomicLong>() {
            @Override
            public Yaml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        
        weightCalculators.put(Yaml.Documents.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    /**
     * Call only after every enable method, since enable calls chain new stages onto the stream
     * this returns.
     */
    public Stream<SourceFile> detect() {
        return sourceFiles;
    }

    public List<NamedStyles> namedStyles() {
        // Runs each deferred build now, in the order the enable calls were made, so call it after
        // the stream from detect() has been consumed.
        return stylesByType.stream().map(Supplier::get).collect(Collectors.toList());
    }
}
