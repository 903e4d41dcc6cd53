// Build step: does for the Facebook Audience Network SDK what an Android build's Jetifier does. The SDK names
// the old support libraries (android.support.*), which no registry here serves; their androidx successors are
// on the classpath. Each class file under the folders given is rewritten to name the androidx classes, and is
// marked Java 6 so the JVM checks it by type inference: the SDK ships without the stack maps that Java 7 class
// files must carry.
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Jetify {
    /**
     * Insertion order matters because the first matching prefix wins. The specific v4/view entries
     * (ViewCompat, animation/) must come before the general "android/support/v4/view/" entry. For
     * example, android/support/v4/view/ViewCompat becomes androidx/core/view/ViewCompat, not
     * androidx/viewpager/widget/ViewCompat.
     */
    static final Map<String, String> PREFIXES = new LinkedHashMap<>();
    static {
        PREFIXES.put("android/support/annotation/", "androidx/annotation/");
        PREFIXES.put("android/support/v7/widget/", "androidx/recyclerview/widget/");
        PREFIXES.put("android/support/v4/content/LocalBroadcastManager", "androidx/localbroadcastmanager/content/LocalBroadcastManager");
        PREFIXES.put("android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper");
        PREFIXES.put("android/support/v4/graphics/", "androidx/core/graphics/");
        PREFIXES.put("android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat");
        PREFIXES.put("android/support/v4/view/animation/", "androidx/interpolator/view/animation/");
        PREFIXES.put("android/support/v4/view/", "androidx/viewpager/widget/");
    }

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> e : PREFIXES.entrySet())
                    if (name.startsWith(e.getKey()))
                        return e.getValue() + name.substring(e.getKey().length());
                // A name that matches no prefix, including any other android/support class, is
                // kept as it is.
                return name;
            }
        };
        for (String dir : args) {
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    ClassReader reader = new ClassReader(Files.readAllBytes(p));
                    // Flags 0 means nothing is recomputed. Renaming leaves the bytecode and max
                    // stack sizes as they were, and SKIP_FRAMES drops the stack maps on reading.
                    ClassWriter writer = new ClassWriter(0);
                    ClassVisitor java6 = new ClassVisitor(Opcodes.ASM9, writer) {
                        @Override
                        public void visit(int version, int access, String name, String sig, String sup, String[] ifs) {
                            // Math.min keeps class files that are already Java 6 or older at their
                            // own version and lowers only newer ones.
                            super.visit(Math.min(version, Opcodes.V1_6), access, name, sig, sup, ifs);
                        }
                    };
                    reader.accept(new ClassRemapper(java6, remapper), ClassReader.SKIP_FRAMES);
                    // Each file is overwritten in place. A second run changes no names, since
                    // androidx names match no prefix.
                    Files.write(p, writer.toByteArray());
                }
            }
        }
    }
}
