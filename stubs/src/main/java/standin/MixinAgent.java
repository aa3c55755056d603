/*
 * Stand-in for the part of Fabric Loader that applies mods' mixins (Mixin 0.8) when the game's
 * classes load. It is a Java agent: it reads the "mixins" configs named by every fabric.mod.json on
 * the class path and merges each mixin into its target class. It knows just what this project's
 * mixins use: @Shadow fields (with @Mutable, the final is dropped), and @Inject at "RETURN"
 * (the handler is called before every return of the named method, with a fresh CallbackInfo).
 * Other methods of the mixin (lambdas among them) are copied into the target as they are.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinAgent implements ClassFileTransformer {

    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

    /** Target class (internal name) → the mixin classes to merge into it. */
    private final Map<String, List<ClassNode>> mixins;

    private MixinAgent(Map<String, List<ClassNode>> mixins) {
        this.mixins = mixins;
    }

    public static void premain(String args, Instrumentation inst) throws IOException {
        inst.addTransformer(new MixinAgent(mixins(ClassLoader.getSystemClassLoader())));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        List<ClassNode> list = className == null ? null : mixins.get(className);
        if (list == null) return null;
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            for (ClassNode mixin : list) apply(mixin, target);
            ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(out);
            return out.toByteArray();
        } catch (Throwable e) {
            // On failure the error is printed and null is returned, so the class loads without the
            // mixin merged, whereas Mixin itself stops with an error.
            System.err.println("[mixin] no se pudo aplicar a " + className + ": " + e);
            e.printStackTrace();
            return null;
        }
    }

    /** Reads the mixin configs of every mod on the class path, before any game class loads. */
    private static Map<String, List<ClassNode>> mixins(ClassLoader cl) throws IOException {
        Map<String, List<ClassNode>> found = new HashMap<>();
        for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url).getAsJsonObject();
            if (!mod.has("mixins")) continue;
            for (JsonElement name : mod.getAsJsonArray("mixins")) {
                URL cfgUrl = cl.getResource(name.getAsString());
                if (cfgUrl == null) throw new IOException("falta " + name.getAsString());
                JsonObject cfg = read(cfgUrl).getAsJsonObject();
                String pkg = cfg.get("package").getAsString().replace('.', '/');
                // Only the "mixins" and "client" lists are read, and "client" always applies;
                // Fabric also reads "server" and applies each side's list only in that
                // environment.
                for (String side : new String[] {"mixins", "client"}) {
                    if (!cfg.has(side)) continue;
                    for (JsonElement m : cfg.getAsJsonArray(side)) {
                        ClassNode node = new ClassNode();
                        try (InputStream in = cl.getResourceAsStream(pkg + "/" + m.getAsString() + ".class")) {
                            if (in == null) throw new IOException("falta la clase del mixin " + m.getAsString());
                            new ClassReader(in).accept(node, 0);
                        }
                        for (Type t : targets(node)) {
                            found.computeIfAbsent(t.getInternalName(), k -> new ArrayList<>()).add(node);
                        }
                    }
                }
            }
        }
        return found;
    }

    private static JsonElement read(URL url) throws IOException {
        try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Type> targets(ClassNode mixin) {
        AnnotationNode a = annotation(mixin.invisibleAnnotations, MIXIN);
        if (a == null) a = annotation(mixin.visibleAnnotations, MIXIN);
        Object value = a == null ? null : value(a, "value");
        return value == null ? List.of() : (List<Type>) value;
    }

    private static void apply(ClassNode mixinNode, ClassNode target) {
        // Every reference to the mixin class becomes one to the target.
        ClassNode mixin = new ClassNode();
        mixinNode.accept(new ClassRemapper(mixin, new SimpleRemapper(mixinNode.name, target.name)));

        for (FieldNode f : mixin.fields) {
            if (has(f.visibleAnnotations, f.invisibleAnnotations, SHADOW)) {
                if (has(f.visibleAnnotations, f.invisibleAnnotations, MUTABLE)) {
                    for (FieldNode t : target.fields) {
                        if (t.name.equals(f.name)) t.access &= ~Opcodes.ACC_FINAL;
                    }
                }
            } else {
                target.fields.add(f);
            }
        }
        for (MethodNode m : mixin.methods) {
            // Mixin constructors are skipped, so initializers of added fields never run; Mixin
            // instead merges them into the target's constructors.
            if (m.name.equals("<init>") || (m.access & Opcodes.ACC_ABSTRACT) != 0
                    || has(m.visibleAnnotations, m.invisibleAnnotations, SHADOW)) {
                continue;
            }
            target.methods.add(m);
            AnnotationNode inject = annotation(m.visibleAnnotations, INJECT);
            if (inject == null) inject = annotation(m.invisibleAnnotations, INJECT);
            if (inject != null) inject(target, m, inject);
        }
    }

    @SuppressWarnings("unchecked")
    private static void inject(ClassNode target, MethodNode handler, AnnotationNode inject) {
        List<String> names = (List<String>) value(inject, "method");
        List<AnnotationNode> at = (List<AnnotationNode>) value(inject, "at");
        String where = (String) value(at.get(0), "value");
        // Any injection point other than "RETURN" throws here, while Mixin supports others such as
        // "HEAD" and "INVOKE".
        if (!"RETURN".equals(where)) throw new IllegalStateException("@At(\"" + where + "\") no está soportado");
        int done = 0;
        for (MethodNode m : target.methods) {
            if (m == handler || !names.contains(m.name) && !names.contains(m.name + m.desc)) continue;
            // The handler takes the method's own arguments and then the CallbackInfo.
            Type[] args = Type.getArgumentTypes(m.desc);
            String expected = Type.getMethodDescriptor(Type.VOID_TYPE, append(args, Type.getObjectType(CALLBACK_INFO)));
            // The handler must take every argument of the method; Mixin also accepts a handler
            // that takes only the CallbackInfo.
            if (!expected.equals(handler.desc)) continue;
            for (AbstractInsnNode insn : m.instructions.toArray()) {
                // Only the void RETURN opcode is matched, so a non-void method gets no call; Mixin
                // injects before every kind of return, passing a CallbackInfoReturnable.
                if (insn.getOpcode() != Opcodes.RETURN) continue;
                m.instructions.insertBefore(insn, call(target, m, handler, args));
            }
            done++;
        }
        if (done == 0) throw new IllegalStateException("no se encontró " + names + " para " + handler.name);
    }

    private static InsnList call(ClassNode target, MethodNode m, MethodNode handler, Type[] args) {
        InsnList list = new InsnList();
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        if (!isStatic) list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int slot = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (Type t : args) {
            list.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
            slot += t.getSize();
        }
        list.add(new TypeInsnNode(Opcodes.NEW, CALLBACK_INFO));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(m.name));
        // The CallbackInfo is never cancellable here, because the annotation's cancellable
        // setting, which Mixin honours, is ignored.
        list.add(new InsnNode(Opcodes.ICONST_0));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false));
        int op = isStatic ? Opcodes.INVOKESTATIC
                : (handler.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        list.add(new MethodInsnNode(op, target.name, handler.name, handler.desc, false));
        return list;
    }

    private static Type[] append(Type[] args, Type last) {
        Type[] all = new Type[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = last;
        return all;
    }

    private static boolean has(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        return annotation(visible, desc) != null || annotation(invisible, desc) != null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> list, String desc) {
        if (list == null) return null;
        for (AnnotationNode a : list) {
            if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        if (a.values == null) return null;
        for (int i = 0; i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        }
        return null;
    }
}
