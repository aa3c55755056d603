package com.pelnovex.traductores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Descompone archivos de texto (líneas, IE y Markdown) en trozos numerados
 * («0», «1», …). Los separadores de cada trozo, los trozos fijos que no se
 * traducen y las etiquetas y enlaces protegidos quedan en metadatos
 * («#sep», «#fixed», «#tags») con los que write() vuelve a montar el texto.
 */
final class TextPages {

    private TextPages() {}

    enum Kind { LINES, IE, MARKDOWN }

    /** Enlace IE: el grupo 2 es el texto visible; los grupos 1 y 3 se conservan. */
    private static final Pattern IE_LINK = Pattern.compile("(<link;[^;>]*;)([^;>]*)((?:;[^;>]*)?>)");
    /** Lo que no es texto que traducir, protegido como <tN>. */
    private static final Pattern IE_OTHER = Pattern.compile(
            "<&[^>]*>|<(?:config|keybind|dim|item);[^>]*>|\\\\$");
    /** Enlace md: el grupo 2 es traducible, el grupo 3 (url, título) queda intacto. */
    private static final Pattern MD_LINK = Pattern.compile("(\\[)([^\\]]+)(\\]\\([^)]*\\))");
    private static final Pattern MD_OTHER = Pattern.compile(
            "!\\[[^\\]]*\\]\\([^)]*\\)|`[^`]+`|</?[A-Za-z][^<>]*>"
            + "|\\\\[\\\\`*_{}\\[\\]()#+.!|-]");
    private static final Pattern FRONT_TITLE = Pattern.compile("(\\s*title:\\s*[\"']?)(.*?)([\"']?\\s*)");
    private static final Pattern HEADING = Pattern.compile("(\\s*#{1,6}\\s+)(.*)");
    private static final Pattern ITEM = Pattern.compile("(\\s*(?:[-*+]|\\d+[.)]|>)\\s+)(.*)");
    private static final Pattern INDENT = Pattern.compile("(\\s*)(.*)");
    private static final Pattern TABLE_RULE = Pattern.compile("\\s*\\|?[\\s:|-]+\\|?\\s*");
    private static final Pattern OPEN_TAG = Pattern.compile("</?[A-Za-z]");
    private static final Pattern LINK_BACK = Pattern.compile("<l(\\d+)>(.*?)</l\\1>");
    private static final Pattern TAG_BACK = Pattern.compile("</?[lt](\\d+)>");
    private static final Pattern ANY_TAG = Pattern.compile("<[^>]*>");

    /** Arma el descompuesto de un texto; {@link #parse} lo alimenta línea a línea. */
    private static final class Builder {
        final JsonObject out = new JsonObject();
        final JsonArray fixed = new JsonArray();
        final JsonArray sep = new JsonArray();
        final JsonArray tags = new JsonArray();
        final Pattern other, link;
        int n;

        Builder(Pattern other, Pattern link) { this.other = other; this.link = link; }

        /** Agrega un trozo con su separador; se omite si ambos están vacíos. */
        void add(String s, boolean isFixed, String after) {
            // Skipping empty chunks keeps the numbering dense, which extract() and write() rely on
            // to find every chunk.
            if (s.isEmpty() && after.isEmpty()) return;
            out.addProperty(String.valueOf(n), s);
            if (isFixed) fixed.add(n);
            sep.add(after);
            n++;
        }

        /** Trozo fijo (no se traduce) seguido de salto de línea. */
        void fixed(String s) { add(s, true, "\n"); }
        void fixed(String s, String after) { add(s, true, after); }

        /** Trozo traducible, con etiquetas y enlaces protegidos si el formato los tiene. */
        void text(String s, String after) {
            add(other == null ? s : protect(s), false, after);
        }

        /** Emite el párrafo pendiente, si lo hay, y devuelve null. */
        String flush(String para) {
            if (para != null) text(para, "\n");
            return null;
        }

        /** Reemplaza lo ajeno por <tN> y los enlaces por <lN>texto</lN>, guardando el resto en tags. */
        String protect(String s) {
            StringBuilder sb = new StringBuilder();
            Matcher m = other.matcher(s);
            while (m.find()) {
                tags.add(m.group());
                // Tag numbers are one-based, the array size just after adding, so <t1> is tags[0];
                // tag() subtracts one when restoring. Other tags and links share one counter, so
                // numbers never collide.
                m.appendReplacement(sb, "<t" + tags.size() + ">");
            }
            m.appendTail(sb);
            s = sb.toString();
            sb.setLength(0);
            m = link.matcher(s);
            while (m.find()) {
                // The visible text is not stored; restore() rebuilds the link from this prefix and
                // suffix around the translated text, and a "\0" entry marks a link so the <tN>
                // pass drops it instead of inserting it raw.
                tags.add(m.group(1) + "\0" + m.group(3)); // prefijo y sufijo del enlace, separados por \0
                // quoteReplacement is needed because link text may contain "$" or "\", which
                // appendReplacement would otherwise read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(
                        "<l" + tags.size() + ">" + m.group(2) + "</l" + tags.size() + ">"));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        /** Fila de tabla: bordes y espacios van como trozos fijos, las celdas con
         *  letras se traducen. Las líneas separadoras quedan fijas enteras. */
        void tableRow(String line) {
            if (TABLE_RULE.matcher(line).matches()) { fixed(line); return; }
            // Limit -1 keeps empty cells after a trailing "|", so the row is rebuilt with the same
            // number of bars.
            String[] cells = line.split("\\|", -1);
            StringBuilder pending = new StringBuilder();
            for (int k = 0; k < cells.length; k++) {
                if (k > 0) pending.append('|');
                String cell = cells[k];
                if (!hasLetters(cell)) { pending.append(cell); continue; }
                // The reluctant middle group leaves trailing spaces to group 3, so surrounding
                // spacing stays fixed and only the cell content is translated.
                Matcher m = Pattern.compile("(\\s*)(.*?)(\\s*)").matcher(cell);
                m.matches(); // separa los espacios de alrededor del contenido
                // Bars and blank cells since the previous translated cell go out as one fixed
                // chunk with an empty separator, so the row stays on one line until the final
                // fixed() adds "\n".
                fixed(pending.append(m.group(1)).toString(), "");
                pending.setLength(0);
                text(m.group(2), "");
                pending.append(m.group(3));
            }
            fixed(pending.toString());
        }

        JsonObject build() {
            out.add(SEP, sep);
            if (!fixed.isEmpty()) out.add(FIXED, fixed);
            if (!tags.isEmpty()) out.add(TAGS, tags);
            return out;
        }
    }

    /** Descompone un texto; en LINES e IE cada línea es un trozo. */
    static JsonObject parse(Reader reader, Kind kind) throws IOException {
        // Line endings are dropped here and write() rebuilds them as "\n"; a final line without a
        // newline gains one.
        List<String> lines = new BufferedReader(reader).lines().toList();
        if (kind == Kind.MARKDOWN) return markdown(lines);
        Builder b = new Builder(kind == Kind.IE ? IE_OTHER : null, IE_LINK);
        for (String line : lines) b.text(line, "\n");
        return b.build();
    }

    private static final String TAGS = "#tags", FIXED = "#fixed", SEP = "#sep";

    private static JsonObject markdown(List<String> lines) {
        Builder b = new Builder(MD_OTHER, MD_LINK);
        String para = null;
        boolean front = false, fence = false, inTag = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            // Front matter is recognised only when the very first line is exactly "---".
            if (i == 0 && line.equals("---")) { front = true; b.fixed(line); continue; }
            if (front) {
                // The closing "---" clears front before the title check, so it is written as a
                // plain fixed line.
                if (line.equals("---")) front = false;
                Matcher m = FRONT_TITLE.matcher(line);
                if (front && m.matches() && hasLetters(m.group(2))) {
                    b.fixed(m.group(1), "");
                    b.add(m.group(2), false, ""); // título del front matter, sin proteger
                    b.fixed(m.group(3));
                } else b.fixed(line);
                continue;
            }
            // Inside a fence every line is fixed; the closing ``` line toggles fence back and is
            // itself fixed.
            if (fence || trimmed.startsWith("```")) {
                para = b.flush(para);
                if (trimmed.startsWith("```")) fence = !fence;
                b.fixed(line);
                continue;
            }
            if (inTag) {
                b.fixed(line);
                if (line.indexOf('>') >= 0) inTag = false;
                continue;
            }
            if (trimmed.isEmpty()) { para = b.flush(para); b.fixed(line); continue; }

            Matcher h = HEADING.matcher(line);
            if (h.matches()) { // cabecera
                para = b.flush(para);
                b.fixed(h.group(1), "");
                b.text(h.group(2), "\n");
                continue;
            }
            if (trimmed.startsWith("|")) {
                para = b.flush(para);
                b.tableRow(line);
                continue;
            }
            // An HTML tag that opens without closing on the same line makes following lines fixed
            // until one contains '>'.
            if (OPEN_TAG.matcher(trimmed).lookingAt() && trimmed.indexOf('>') < 0) {
                para = b.flush(para);
                inTag = true;
                b.fixed(line);
                continue;
            }
            // Lines with no letters outside tags, such as rules or bare images, never join a
            // paragraph.
            if (!hasLetters(line)) { para = b.flush(para); b.fixed(line); continue; } // sin letras: no se junta al párrafo

            Matcher li = ITEM.matcher(line);
            String text;
            if (li.matches()) { // item nuevo: cierra el párrafo anterior
                para = b.flush(para);
                b.fixed(li.group(1), "");
                text = li.group(2);
            } else if (para == null) {
                Matcher ind = INDENT.matcher(line);
                ind.matches();
                b.fixed(ind.group(1), "");
                text = ind.group(2);
            } else {                                  // continuación del párrafo
                // Continuation lines are joined with a space into one chunk, so a paragraph's
                // original line breaks are not kept on write.
                para += " " + trimmed;
                continue;
            }
            para = text;
        }
        // The last paragraph is still pending when the lines run out.
        b.flush(para);
        return b.build();
    }

    static boolean hasLetters(String s) {
        // Tags are stripped first so that a chunk made only of markup does not count as text.
        return ANY_TAG.matcher(s).replaceAll("").chars().anyMatch(Character::isLetter);
    }

    /** Claves «/n» de los trozos traducibles que tienen letras, con su texto. */
    static void extract(JsonElement el, BiConsumer<String, String> out) {
        JsonObject o = el.getAsJsonObject();
        Set<Integer> fixed = fixed(o);
        // Chunks are read from "0" upward and stop at the first missing key; a gap hides every
        // later chunk.
        for (int i = 0; o.has(String.valueOf(i)); i++) {
            String s = o.get(String.valueOf(i)).getAsString();
            if (!fixed.contains(i) && hasLetters(s)) out.accept("/" + i, s);
        }
    }

    /** Reconstruye el texto uniendo los trozos con sus separadores; en los
     *  traducibles restaura etiquetas y enlaces. Sin separador guardado usa "\n". */
    static String write(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        Set<Integer> fixed = fixed(o);
        JsonArray tags = o.has(TAGS) ? o.getAsJsonArray(TAGS) : new JsonArray();
        JsonArray sep = o.has(SEP) ? o.getAsJsonArray(SEP) : new JsonArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; o.has(String.valueOf(i)); i++) {
            String s = o.get(String.valueOf(i)).getAsString();
            // Line breaks a translator adds inside a translatable chunk would break the markdown
            // structure, so they become spaces before restoring.
            if (!fixed.contains(i)) s = restore(s.replace("\n", " "), tags);
            // Chunks past the end of #sep get "\n", so a file without #sep still writes one chunk
            // per line.
            sb.append(s).append(i < sep.size() ? sep.get(i).getAsString() : "\n");
        }
        return sb.toString();
    }

    private static Set<Integer> fixed(JsonObject o) {
        Set<Integer> out = new HashSet<>();
        if (o.has(FIXED)) for (var e : o.getAsJsonArray(FIXED)) out.add(e.getAsInt());
        return out;
    }

    private static String restore(String s, JsonArray tags) {
        if (tags.isEmpty()) return s;
        StringBuilder b = new StringBuilder();
        Matcher m = LINK_BACK.matcher(s);
        while (m.find()) {
            // An entry without exactly one "\0" is not a link prefix and suffix; then only the
            // visible text is kept.
            String[] parts = tag(tags, m.group(1)).split("\0", -1);
            m.appendReplacement(b, Matcher.quoteReplacement(
                    parts.length == 2 ? parts[0] + m.group(2) + parts[1] : m.group(2)));
        }
        m.appendTail(b);
        s = b.toString();
        b.setLength(0);
        m = TAG_BACK.matcher(s);
        while (m.find()) {
            // Closing or opening </tN> and any <lN> left unpaired after the link pass are removed;
            // only <tN> brings back its stored text.
            String t = m.group().startsWith("<t") ? tag(tags, m.group(1)) : "";
            m.appendReplacement(b, Matcher.quoteReplacement(t.contains("\0") ? "" : t));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static String tag(JsonArray tags, String number) {
        int n = Integer.parseInt(number);
        // An out-of-range number, for example one a translator typed, restores to an empty string.
        return n >= 1 && n <= tags.size() ? tags.get(n - 1).getAsString() : "";
    }
}
