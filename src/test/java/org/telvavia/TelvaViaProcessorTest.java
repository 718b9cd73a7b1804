package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.telvavia.processor.TelvaViaProcessor;

/**
 * Compiles a small target and mixin with the system Java compiler and its annotation processors,
 * then checks that the refmap maps both InjectLite and MethodScope selectors to names from an SRG
 * file. Sources, mappings, classes and refmap all live in a JUnit temporary directory.
 */
class TelvaViaProcessorTest {
    /**
     * Descriptor of a String-to-String method, shared by greet and farewell, used in the SRG lines
     * and expected refmap entries.
     */
    private static final String DESC = "(Ljava/lang/String;)Ljava/lang/String;";

    @Test
    void refmapCoversInjectLiteAndMethodScopeTargets(@TempDir Path dir) throws Exception {
        // One method for each annotation, so the refmap must cover both kinds of selector.
        Files.write(dir.resolve("Target.java"), Arrays.asList(
                "package demo;",
                "public class Target {",
                "  public String greet(String name) { return name; }",
                "  public String farewell(String name) { return name; }",
                "}"));
        Files.write(dir.resolve("TargetMixin.java"), Arrays.asList(
                "package demo;",
                "import org.spongepowered.asm.mixin.Mixin;",
                "import org.spongepowered.asm.mixin.injection.At;",
                "import org.telvavia.injector.*;",
                "@Mixin(Target.class) abstract class TargetMixin {",
                "  @InjectLite(method = \"greet\", at = @At(\"HEAD\")) private void lite(String name) {}",
                "  @MethodScope(method = \"farewell\", exit = \"exit\") private String enter(String name) { return name; }",
                "  private void exit(String token) {}",
                "}"));
        // The class maps to itself, while greet becomes func_1_a and farewell func_2_b with
        // unchanged descriptors.
        Files.write(dir.resolve("mappings.srg"), Arrays.asList(
                "CL: demo/Target demo/Target",
                "MD: demo/Target/greet " + DESC + " demo/Target/func_1_a " + DESC,
                "MD: demo/Target/farewell " + DESC + " demo/Target/func_2_b " + DESC));
        // TelvaVia ahead of Mixin, as the README asks.
        String path = String.join(File.pathSeparator, location(TelvaViaProcessor.class), location(InjectionInfo.class),
                location(com.google.common.base.Joiner.class), location(com.google.gson.Gson.class),
                location(ClassVisitor.class), location(ClassNode.class));
        // Passed to the processor through -AoutRefMapFile.
        File refmap = dir.resolve("refmap.json").toFile();

        // Needs a JDK runtime, as this returns null where no compiler is present.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams mean the compiler uses System.in, out and err; the same path serves as
        // class path and processor path so the processors are found, and the -A options pass the
        // SRG file and refmap target to them.
        int result = javac.run(null, null, null, "-classpath", path, "-processorpath", path,
                "-AreobfSrgFile=" + dir.resolve("mappings.srg"), "-AoutRefMapFile=" + refmap,
                "-d", dir.toString(), dir.resolve("Target.java").toString(), dir.resolve("TargetMixin.java").toString());

        // Zero means compilation succeeded.
        assertTrue(result == 0);
        String json = new String(Files.readAllBytes(refmap.toPath()), StandardCharsets.UTF_8);
        // An entry has the form L<owner>;<name><descriptor>, e.g. greet maps to
        // Ldemo/Target;func_1_a(Ljava/lang/String;)Ljava/lang/String;, and the JSON is the failure
        // message.
        assertTrue(json.contains("\"greet\": \"Ldemo/Target;func_1_a" + DESC + "\""), json);
        assertTrue(json.contains("\"farewell\": \"Ldemo/Target;func_2_b" + DESC + "\""), json);
    }

    private static String location(Class<?> type) throws Exception {
        // Gives the jar or directory holding the class; going through a URI decodes escaped
        // characters in the path.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
