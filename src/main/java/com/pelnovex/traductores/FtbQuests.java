package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escanea, reconstruye y escribe los archivos <code>.snbt</code> de
 * localización de FTB Quests.
 *
 * <p>El archivo destino que escribimos queda marcado con una huella
 * (hash SHA-256 en <code>escrito_&lt;destino&gt;.txt</code>). Mientras el
 * archivo conserve esa huella, es nuestra edición y se reescribe a partir
 * de la copia original guardada (<code>original_&lt;destino&gt;.snbt</code>).
 * Si la huella no coincide, el archivo actual se toma como la nueva
 * traducción oficial y se guarda como copia original.</p>
 *
 * <p>El texto inglés se toma de <code>en_us</code>. Lo que ya tiene
 * traducción oficial o de un idioma de respaldo no se traduce.</p>
 */
public final class FtbQuests {

    public static final String NS = "@ftbquests";
    // Una línea que es solo un token entre llaves no se envía a traducir.
    private static final Pattern SPECIAL = Pattern.compile("^\\{@?[a-z_]+(?::[^}]*)?}$");

    /**
     * The backreference requires the closing tag to have the same number. DOTALL lets a tagged
     * span cross line breaks.
     */
    private static final Pattern TAG = Pattern.compile("<c(\\d+)>(.*?)</c\\1>", Pattern.DOTALL);
    // Claves de estilo que sabemos reconstruir; un objeto con cualquier otra clave
    // no se traduce.
    private static final Set<String> STYLE =
            Set.of("text", "color", "bold", "italic", "underlined", "strikethrough", "obfuscated", "font", "insertion", "clickEvent", "hoverEvent");
    private static final Gson GSON = new Gson();

    private FtbQuests() {}

    /** Carpeta de los .snbt de localización. */
    static Path langDir() {
        return Platform.configDir().resolve("ftbquests/quests/lang");
    }

    /**
     * <p><em>english</em> son las entradas de <code>en_us</code>, en orden.
     * <em>base</em> son las entradas oficiales del idioma destino, limitadas
     * a las claves que existen en inglés; esas no se traducen.</p>
     *
     * <p><em>variant</em> guarda las entradas de los idiomas de respaldo
     * para claves que faltan en la base, que conservamos para no
     * traducirlas otra vez.</p>
     */
    public static final class Quests {
        final Path langDir;
        final String target;
        final Map<String, Object> english, base, variant;

        Quests(Path langDir, String target, Map<String, Object> english,
               Map<String, Object> base, Map<String, Object> variant) {
            this.langDir = langDir;
            this.target = target;
            this.english = english;
            this.base = base;
            this.variant = variant;
        }

        /** Entradas con traducción oficial, que no se vuelven a traducir. */
        public int official() {
            return base.size();
        }

        /** Entradas tomadas de los idiomas de respaldo. */
        public int fromVariant() {
            return variant.size();
        }
    }

    /**
     * Lee la carpeta de localización de FTB Quests o devuelve <code>null</code> si
     * no existe el archivo inglés <code>en_us.snbt</code>.
     *
     * @param target      idioma destino.
     * @param fallbacks   idiomas de respaldo, en orden de preferencia.
     */
    public static Quests scan(String target, List<String> fallbacks) throws IOException {
        Path dir = langDir();
        Path en = dir.resolve("en_us.snbt");
        if (!Files.isRegularFile(en)) return null;

        Map<String, Object> english = parse(Files.readString(en, StandardCharsets.UTF_8));
        Map<String, Object> base = parse(officialText(dir, target));
        Map<String, Object> variant = new LinkedHashMap<>();
        // Fallbacks are tried in order, and putIfAbsent keeps the first language that has the key.
        // Missing fallback files are skipped.
        for (String v : fallbacks) {
            Path f = dir.resolve(v + ".snbt");
            if (!Files.isRegularFile(f)) continue;
            parse(Files.readString(f, StandardCharsets.UTF_8)).forEach((k, val) -> {
                // Solo claves que existen en inglés y faltan en la base.
                if (english.containsKey(k) && !base.containsKey(k)) variant.putIfAbsent(k, val);
            });
        }
        // Official entries whose keys are no longer in English are dropped. They do not count in
        // official() and are not written back.
        base.keySet().retainAll(english.keySet());
        return new Quests(dir, target, english, base, variant);
    }

    /**
     * Devuelve el texto oficial del idioma destino. Si el archivo actual es el que
     * escribimos, usa la copia original guardada; si no, lo guarda como nueva copia original.
     */
    private static String officialText(Path dir, String target) throws IOException {
        Path file = dir.resolve(target + ".snbt");
        Path backup = backupFile(target);   // original_<destino>.snbt
        Path mark = markFile(target);       // escrito_<destino>.txt

        // With no target file there is nothing official. An old backup would otherwise come back
        // as official text on the next run.
        if (!Files.isRegularFile(file)) {
            Files.deleteIfExists(backup);   // no hay archivo destino, no hay nada que conservar
            return "";
        }
        String current = Files.readString(file, StandardCharsets.UTF_8);

        boolean ours = Files.isRegularFile(mark)
                && Files.readString(mark).trim().equals(hash(current));
        if (ours) {
            // El archivo actual es nuestro
            return Files.isRegularFile(backup) ? Files.readString(backup, StandardCharsets.UTF_8) : "";
        }
        // Lo que escribimos ya no está aquí: el archivo actual pasa a ser la copia oficial.
        Files.createDirectories(backup.getParent());
        Files.writeString(backup, current, StandardCharsets.UTF_8);
        return current;
    }

    /** Copia original de cada archivo destino, conservada para volver a traducir. */
    private static Path backupFile(String target) {
        return Config.DIR.resolve("ftbquests/original_" + target + ".snbt");
    }

    /** Huella del archivo destino escrito por última vez. */
    private static Path markFile(String target) {
        return Config.DIR.resolve("ftbquests/escrito_" + target + ".txt");
    }

    /**
     * Entrega cada texto inglés traducible <em>(clave, texto)</em> que no tiene
     * traducción oficial ni de un idioma de respaldo.
     *
     * <p>Cada línea de una lista se entrega por separado con la clave
     * <code>clave#índice</code>.</p>
     */
    public static void extract(Quests q, BiConsumer<String, String> out) {
        q.english.forEach((key, value) -> {
            // Keys already covered by an official or fallback entry are never sent to translate.
            if (q.base.containsKey(key) || q.variant.containsKey(key)) return;
            if (value instanceof String s) {
                String t = translatable(s);
                if (t != null) out.accept(key, t);
            } else {
                @SuppressWarnings("unchecked")
                List<String> lines = (List<String>) value;
                // List lines go out as key#index, for example "desc#2" for the third line. write
                // looks them up with the same key form.
                for (int i = 0; i < lines.size(); i++) {
                    String t = translatable(lines.get(i));
                    if (t != null) out.accept(key + "#" + i, t);
                }
            }
        });
    }

    /** Combina las entradas oficiales, las de respaldo y las traducciones en el archivo destino.
     *  Devuelve false si no hay nada que escribir o si el archivo no cambia. */
    public static boolean write(Quests q, Map<String, String> translations) throws IOException {
        Map<String, Object> merged = new LinkedHashMap<>();
        boolean any = !q.base.isEmpty() || !q.variant.isEmpty();

        for (Map.Entry<String, Object> e : q.english.entrySet()) {
            String key = e.getKey();
            if (q.base.containsKey(key)) { merged.put(key, q.base.get(key)); continue; }
            if (q.variant.containsKey(key)) { merged.put(key, q.variant.get(key)); continue; }

            if (e.getValue() instanceof String s) {
                String t = translations.get(key);
                if (t != null) { merged.put(key, restore(s, t)); any = true; }
                continue;
            }

            @SuppressWarnings("unchecked")
            List<String> lines = (List<String>) e.getValue();
            List<String> out = new ArrayList<>(lines.size());
            boolean translated = false;
            for (int i = 0; i < lines.size(); i++) {
                String t = translations.get(key + "#" + i);
                if (t != null) translated = true;
                out.add(t == null ? lines.get(i) : restore(lines.get(i), t));
            }
            if (translated) { merged.put(key, out); any = true; }
        }

        // Añade las entradas oficiales que aún falten.
        q.base.forEach(merged::putIfAbsent);

        // Nothing is written unless there is at least one official, fallback or new entry. An
        // empty target file is never created.
        if (!any) return false;

        String text = format(merged);
        Path file = q.langDir.resolve(q.target + ".snbt");
        // The file is left alone if its content would not change. This also leaves the mark file
        // untouched.
        if (Files.isRegularFile(file)
                && Files.readString(file, StandardCharsets.UTF_8).equals(text)) return false;
        // The mark is written after the file. Its hash must equal exactly the text on disk, so
        // officialText later sees the file as ours.
        Files.writeString(file, text, StandardCharsets.UTF_8);
        Path mark = markFile(q.target);
        Files.createDirectories(mark.getParent());
        Files.writeString(mark, hash(text));
        return true;
    }

    // Componentes de texto JSON

    /** Texto a traducir de una línea, con las partes con estilo como etiquetas
     *  <code>&lt;cN&gt;…&lt;/cN&gt;</code>, o null si no hay nada que traducir. */
    static String translatable(String line) {
        String s = line.strip();
        // Examples of lines skipped here are "{image:...}" and "{@pagebreak}".
        if (s.isEmpty() || SPECIAL.matcher(s).matches()) return null;
        if (!isJson(s)) return line;
        List<JsonElement> parts = jsonParts(s);
        if (parts == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            JsonElement p = parts.get(i);
            if (p.isJsonPrimitive()) sb.append(p.getAsString());
            else
                sb.append("<c").append(i).append('>')
                        .append(p.getAsJsonObject().get("text").getAsString())
                        .append("</c").append(i).append('>');
        }
        String text = sb.toString();
        return text.isBlank() ? null : text;
    }

    /** Rearma la estructura JSON original, con sus estilos, usando el texto traducido. */
    static String restore(String original, String translated) {
        String s = original.strip();
        if (!isJson(s)) return translated; // linea plana: se reemplaza limpia

        List<JsonElement> parts = jsonParts(s);
        if (parts == null) return original; // formato no soportado: se deja igual

        JsonArray out = new JsonArray();
        Matcher m = TAG.matcher(translated);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) out.add(new JsonPrimitive(translated.substring(last, m.start())));
            int i = Integer.parseInt(m.group(1));
            // Si no reconoce la etiqueta, se devuelve la línea original en vez de perder un estilo en silencio.
            if (i >= parts.size() || !parts.get(i).isJsonObject()) return original;
            JsonObject styled = parts.get(i).getAsJsonObject().deepCopy();
            styled.addProperty("text", m.group(2));
            out.add(styled);
            last = m.end();
        }
        if (last < translated.length()) out.add(new JsonPrimitive(translated.substring(last)));
        // The first part of an array styles the ones after it: a styled part moved to the front
        // goes behind an empty text, so the plain parts stay plain as in the original.
        if (parts.get(0).isJsonPrimitive() && !out.isEmpty() && out.get(0).isJsonObject()) {
            out.asList().add(0, new JsonPrimitive(""));
        }

        // Un objeto único se conserva como objeto
        if (s.startsWith("{") && out.size() == 1 && out.get(0).isJsonObject()) return GSON.toJson(out.get(0));
        return GSON.toJson(out);
    }

    private static boolean isJson(String s) {
        // The text must start with a bracket or brace and contain a double quote. This cheap check
        // avoids parsing text like "[WIP]" as JSON. Parse errors count as not JSON.
        if (!(s.startsWith("[") || s.startsWith("{")) || !s.contains("\"")) return false;
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonArray() || e.isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Partes del componente, o null si usa algo que no sabemos reconstruir. */
    private static List<JsonElement> jsonParts(String s) {
        JsonElement root = JsonParser.parseString(s);
        List<JsonElement> parts = new ArrayList<>();
        if (root.isJsonObject()) parts.add(root);
        else if (root.isJsonArray()) root.getAsJsonArray().forEach(parts::add);
        else return null;
        for (JsonElement p : parts) {
            if (p.isJsonPrimitive() && p.getAsJsonPrimitive().isString()) continue;
            if (!p.isJsonObject()) return null;
            JsonObject o = p.getAsJsonObject();
            if (!o.has("text") || !o.get("text").isJsonPrimitive()) return null;
            for (String k : o.keySet()) if (!STYLE.contains(k)) return null;
        }
        return parts;
    }

    // SNBT

    /** Lee pares <code>clave: texto</code> o <code>clave: [líneas]</code> conservando el orden. */
    static Map<String, Object> parse(String text) {
        // Keys keep the order of the file, so output written later follows the order of en_us.
        // Text without an opening brace gives an empty map, not an error.
        Map<String, Object> out = new LinkedHashMap<>();
        Reader r = new Reader(text);
        r.skip();
        if (!r.eat('{')) return out;
        while (true) {
            r.skip();
            if (r.eof() || r.eat('}')) break;
            // A key may be quoted or bare. A bare key ends at the colon or at whitespace.
            String key = r.peek() == '"' || r.peek() == '\'' ? r.string() : r.bare();
            r.skip();
            if (!r.eat(':')) throw new IllegalArgumentException("Falta ':' después de " + key);
            r.skip();
            // A list is read as quoted lines up to the closing bracket. Commas and whitespace
            // between lines are skipped. Any value that is not a quoted string throws an
            // exception.
            if (r.eat('[')) {
                List<String> lines = new ArrayList<>();
                while (true) {
                    r.skip();
                    if (r.eat(']')) break;
                    lines.add(r.string());
                }
                out.put(key, lines);
            } else {
                out.put(key, r.string());
            }
        }
        return out;
    }

    /** Escribe el archivo con tabulaciones; las listas de una sola línea quedan en una línea. */
    static String format(Map<String, Object> values) {
        StringBuilder sb = new StringBuilder("{\n");
        values.forEach((key, value) -> {
            sb.append('\t').append(key).append(": ");
            if (value instanceof String s) {
                sb.append(quote(s));
            } else {
                @SuppressWarnings("unchecked")
                List<String> lines = (List<String>) value;
                if (lines.size() == 1) {
                    sb.append('[').append(quote(lines.get(0))).append(']');
                } else {
                    sb.append("[\n");
                    for (String l : lines) sb.append("\t\t").append(quote(l)).append('\n');
                    sb.append("\t]");
                }
            }
            sb.append('\n');
        });
        return sb.append("}\n").toString();
    }

    /**
     * A backslash kept by the reader in front of a letter, an escape such as the newline \n, is
     * written as is; any other backslash is doubled.
     */
    private static String quote(String s) {
        return "\"" + s.replaceAll("\\\\(?![A-Za-z])", "\\\\\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The hash is taken over the UTF-8 bytes and written as lowercase hex. It must be computed on
     * the exact text written, with the same charset.
     */
    private static String hash(String s) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lector mínimo de SNBT: solo textos entre comillas y listas de textos.
     * Cualquier otro valor lanza una excepción en lugar de interpretarse mal. */
    private static final class Reader {
        private final String s;
        private int i;

        Reader(String s) { this.s = s; }

        boolean eof() { return i >= s.length(); }
        char peek() { return eof() ? '\0' : s.charAt(i); }

        boolean eat(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        /**
         * Commas count as separators, like whitespace. So "a: x, b: y" and entries on separate
         * lines both parse.
         */
        void skip() {
            while (!eof() && (Character.isWhitespace(peek()) || peek() == ',')) i++;
        }

        String bare() {
            int start = i;
            while (!eof() && peek() != ':' && !Character.isWhitespace(peek())) i++;
            return s.substring(start, i);
        }

        /**
         * Single or double quotes both work, and the same quote must close the text. Only escaped
         * quotes and backslashes are unescaped. Any other escape keeps its backslash, so the
         * sequence reaches the translator as written.
         */
        String string() {
            char q = peek();
            if (q != '"' && q != '\'') throw new IllegalArgumentException("Se esperaba un texto en la posición " + i);
            i++;
            StringBuilder sb = new StringBuilder();
            while (!eof()) {
                char c = s.charAt(i++);
                if (c == '\\' && !eof()) {
                    char n = s.charAt(i++);
                    if (n != '"' && n != '\'' && n != '\\') sb.append('\\');
                    sb.append(n);
                } else if (c == q) {
                    return sb.toString();
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("Texto sin cerrar");
        }
    }
}
