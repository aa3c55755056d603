package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Guías in-game de mods: libros de Patchouli, de Mantle y de Citadel, el
 * manual de Immersive Engineering y las guías de GuideME.
 * <p>
 * Se leen las páginas en inglés de los recursos cargados, se sacan los textos
 * a traducir y las traducciones se escriben en el pack, en la carpeta del
 * idioma destino. Los archivos que ya tienen traducción oficial se dejan como
 * están.
 */
public final class Books {

  /** Prefijo que marca en cada glosario de un libro los términos de autor. */
  public static final String PREFIX = "@";

  /**
   * Las familias de guía que se leen. Cada una tiene su propia gramática de
   * rutas, más clara que una sola expresión regular para todo.
   */
  public enum Format {
    /**
     * Patchouli: {@code <ns>/patchouli_books/<libro>/<lang>/...json}.
     */
    PATCHOULI("patchouli_books", "@patchouli/", "json", null,
        Set.of("name", "title", "text", "description", "subtitle", "link_text", "header"),
        Set.of()),
    /**
     * Mantle: {@code <ns>/book/<libro>/<lang>/...json} o {@code .lang}. Cada
     * libro se confirma por su {@code index.json}. Además de los campos de
     * texto se recorren listas como efectos, propiedades o tooltips.
     */
    MANTLE("book", "@mantle/", "json|lang", "index.json", Set.of("title", "text", "description", "subText"),
        Set.of("effects", "properties", "entity", "block", "tooltip")),
    /**
     * Citadel: {@code <ns>/book/<libro>/<lang>/...txt}, confirmado por su
     * {@code root.json}. Páginas en un formato de texto propio.
     */
    CITADEL("book", "@citadel/", "txt", "root.json", Set.of(), Set.of()),
    /**
     * Immersive Engineering: {@code <ns>/manual/<lang>/*.txt}. Es un único
     * manual por namespace.
     */
    IE_MANUAL("manual", "@manual/", "txt", null, Set.of(), Set.of()),
    /**
     * GuideME: {@code <libro>/_<lang>/...md}, con el inglés directamente en
     * {@code <libro>/}, bajo {@code ae2guide} o {@code guides/<a>/<b>}.
     */
    GUIDEME("ae2guide|guides", "@guideme/", "md", null, Set.of(), Set.of());

    /** Carpeta(s) de assets donde vive el formato. */
    final List<String> folders;
    /** Prefijo de sus claves en el pseudo-namespace del lote. */
    final String prefix;
    /** Archivo que confirma que la ruta habla de <b>este</b> formato. */
    final String marker;
    /** Campos de texto planos que se traducen. */
    final Set<String> textFields;
    /** Campos cuyo contenido son listas de textos. */
    final Set<String> arrayFields;
    /** {@code (libro)/(idioma)/(ruta)} relativo a la carpeta de assets. */
    final Pattern path;

    Format(String folders, String prefix, String extensions, String marker,
           Set<String> textFields, Set<String> arrayFields) {
      // "ae2guide|guides" becomes two folders; folders.get(0) is the one used when writing the
      // default layouts.
      this.folders = List.of(folders.split("\\|"));
      this.prefix = prefix;
      this.marker = marker;
      this.textFields = textFields;
      this.arrayFields = arrayFields;
      String lang = "([a-z]{2,3}_[a-z]{2,3})";
      String base;
      switch (extensions) {
        // Group 2 (language) is optional here, so in the English pages it is null and scan treats
        // them as en_us; files starting with an underscore never match.
        case "md" ->
          // Los archivos que empiezan con «_» no se traducen; el idioma es
          // opcional porque el inglés está sin carpeta de idioma.
          base = "(ae2guide|guides/[^/]+/[^/]+)/(?:_" + lang + "/)?((?!_)[^/].*\\.md)";
        case "txt" -> {
          // El manual de IE no tiene carpeta de libro: el grupo queda vacío.
          String book = folders.equals("manual") ? "()" : "([^/]+)/";
          base = folders + "/" + book + lang + "/([^/]+\\.txt)";
        }
        // Mantle passes "json|lang", so its pages can be either .json or .lang; for example
        // "book/guide/en_us/intro.json" gives book "guide", language "en_us" and file
        // "intro.json".
        default -> base = folders + "/([^/]+)/" + lang + "/(.+\\.(?:" + extensions + "))";
      }
      path = Pattern.compile(base);
    }

    /** Carpeta donde se escribe el libro traducido, relativa al namespace. */
    String dir(String book, String lang) {
      return switch (this) {
        // El manual es uno solo por namespace.
        case IE_MANUAL -> "manual/" + lang;
        // GuideME usa _<lang> dentro de la carpeta del libro.
        case GUIDEME -> book + "/_" + lang;
        default -> folders.get(0) + "/" + book + "/" + lang;
      };
    }

    /** Cómo se escriben sus páginas de texto ({@code .txt} o {@code .md}). */
    TextPages.Kind textKind() {
      return switch (this) {
        case IE_MANUAL -> TextPages.Kind.IE;
        case GUIDEME -> TextPages.Kind.MARKDOWN;
        default -> TextPages.Kind.LINES;
      };
    }
  }

  /** Textos con forma de clave o id, que no se traducen. */
  private static final Pattern KEY_LIKE = Pattern.compile("^[a-z0-9_.:/-]+$");

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /** Un libro, con todo lo leído listo para trabajar con él. */
  public static final class Book {
    /** Su familia. */
    public final Format format;
    /** Mod dueño del libro. */
    public final String ns;
    /** Carpeta del libro. */
    public final String book;
    /** Archivos en inglés por traducir, por ruta relativa. */
    public final Map<String, JsonObject> english = new TreeMap<>();
    /** Archivos ya traducidos de un idioma próximo, tal cual. */
    public final Map<String, JsonElement> fromVariant = new TreeMap<>();
    /** Archivos que ya tienen traducción oficial y se dejan como están. */
    public int official;

    Book(Format format, String ns, String book) {
      this.format = format;
      this.ns = ns;
      this.book = book;
    }

    /** Su namespace dentro del glosario del lote. */
    public String pseudoNamespace() {
      return format.prefix + ns + "/" + book;
    }
  }

  private Books() {}

  // ---------------------------------------------------------------
  // Textos de los book.json de Patchouli
  // ---------------------------------------------------------------

  /** {@code book.json} de Patchouli dentro de los jars de mods. */
  private static final Pattern DATA_BOOK =
      Pattern.compile("data/([a-z0-9_.-]+)/patchouli_books/[^/]+/book\\.json");

  /** Campos de un {@code book.json} a traducir. */
  private static final List<String> BOOK_FIELDS = List.of("name", "landing_text", "subtitle");

  /**
   * Textos sueltos de cada libro de Patchouli con {@code i18n} activado: su
   * nombre, el texto de bienvenida y el subtítulo. Salen del
   * {@code book.json} que viaja dentro del jar del mod, agrupados por mod.
   */
  public static Map<String, Set<String>> bookTexts(Path modsDir) {
    Map<String, Set<String>> out = new TreeMap<>();
    if (!Files.isDirectory(modsDir)) return out;
    try (Stream<Path> jars = Files.list(modsDir)) {
      for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList()) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
          Enumeration<? extends ZipEntry> en = zip.entries();
          while (en.hasMoreElements()) {
            ZipEntry entry = en.nextElement();
            Matcher m = DATA_BOOK.matcher(entry.getName());
            if (!m.matches()) continue;
            try (Reader r = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
              JsonElement el = JsonParser.parseReader(r);
              if (!el.isJsonObject()) continue;
              JsonObject book = el.getAsJsonObject();
              // Solo los libros que se traducen; el resto se ignora entero.
              if (!book.has("i18n") || !book.get("i18n").getAsBoolean()) continue;
              for (String field : BOOK_FIELDS) {
                JsonElement v = book.get(field);
                if (v != null && v.isJsonPrimitive()) {
                  String text = v.getAsString();
                  // Blank texts and texts made only of lowercase, digits and _.:/- are taken as
                  // keys or ids, not prose.
                  if (!text.isBlank() && !KEY_LIKE.matcher(text).matches()) {
                    out.computeIfAbsent(m.group(1), k -> new TreeSet<>()).add(text);
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          TraductorES.LOG.debug("[Traductor ES] No se pudo revisar {}: {}",
              jar.getFileName(), e.toString());
        }
      }
    } catch (IOException e) {
      TraductorES.LOG.warn("[Traductor ES] No se pudo leer la carpeta de mods: {}", e.toString());
    }
    return out;
  }

  // ---------------------------------------------------------------
  // Lectura
  // ---------------------------------------------------------------

  /**
   * Lee todos los libros que hay cargados.
   * @param target idioma al que se lleva (para contar lo que ya está hecho)
   * @param variants códigos de idiomas próximos al destino, en orden, de donde
   *     se traen traducciones ya hechas
   */
  public static List<Book> scan(class_3300 rm, String target, List<String> variants) {
    List<Book> books = new ArrayList<>();
    for (Format f : Format.values()) books.addAll(scan(rm, f, target, variants));
    return books;
  }

  private static List<Book> scan(class_3300 rm, Format format, String target, List<String> variants) {
    // Todos los recursos de texto de las carpetas del formato, con su pila.
    Map<class_2960, List<class_3298>> stacks = new HashMap<>();
    for (String folder : format.folders)
      stacks.putAll(rm.method_41265(folder, id -> id.method_12832().endsWith(".json")
          || id.method_12832().endsWith(".lang") || id.method_12832().endsWith(".txt")
          || id.method_12832().endsWith(".md")));
    // Rutas completas, para confirmar que la ruta habla de este formato.
    Set<String> paths = new HashSet<>();
    // Stored as "ns:path" so belongs can look up marker files with plain string tests.
    for (class_2960 id : stacks.keySet()) paths.add(id.method_12836() + ":" + id.method_12832());

    // libro → idioma → archivo, con el recurso de mayor prioridad.
    Map<String, Map<String, Map<String, class_3298>>> index = new TreeMap<>();
    for (var e : stacks.entrySet()) {
      Matcher m = format.path.matcher(e.getKey().method_12832());
      if (!m.matches()) continue;
      String ns = e.getKey().method_12836();
      // El manual de IE no tiene carpeta de libro: se llama «manual».
      String bookName = m.group(1).isEmpty() ? "manual" : m.group(1);
      String rel = m.group(3);
      String lang = m.group(2) == null ? "en_us" : m.group(2);

      // Descarta rutas que no son de un libro de este formato.
      if (!belongs(format, paths, ns, bookName, rel)) continue;

      String id = ns + "/" + bookName;
      // Only English and Spanish variants are indexed; other languages are dropped here, so target
      // and variants only ever find es_* entries.
      if (lang.equals("en_us") || lang.startsWith("es_")) {
        // El último recurso de la pila que no venga de nuestro propio pack.
        class_3298 top = null;
        // The stack is walked to the end, so the last matching resource wins; files written by
        // this pack are skipped so its own output is never read back as a source.
        for (class_3298 resource : e.getValue())
          if (!PackWriter.PACK_ID.equals(resource.method_14480())) top = resource;
        if (top == null) continue;
        Map<String, class_3298> files = index.computeIfAbsent(id, k -> new TreeMap<>())
            .computeIfAbsent(lang, k -> new TreeMap<>());
        // For GuideME the English file has no language folder; if the same relative path is
        // already indexed without one, the first stays.
        if (m.group(2) == null && files.containsKey(rel)) continue;
        files.put(rel, top);
      }
    }

    List<Book> books = new ArrayList<>();
    for (var e : index.entrySet()) {
      Map<String, class_3298> en = e.getValue().get("en_us");
      if (en == null) continue;
      // The id was built as ns + "/" + book, and a namespace has no slash, so the split gives
      // exactly namespace and book even when the book itself holds slashes.
      String[] parts = e.getKey().split("/", 2);
      Book book = new Book(format, parts[0], parts[1]);
      Map<String, class_3298> es = e.getValue().getOrDefault(target, Map.of());
      for (var file : en.entrySet()) {
        String rel = file.getKey();
        // Archivo a archivo: los que ya tienen oficial se cuentan y se dejan.
        if (es.containsKey(rel)) { book.official++; continue; }
        class_3298 variant = null;
        // Variants are tried in the given order; the first language that has this file is the one
        // copied.
        for (String v : variants) {
          variant = e.getValue().getOrDefault(v, Map.of()).get(rel);
          if (variant != null) break;
        }
        JsonElement parsed = read(format, variant != null ? variant : file.getValue(), rel);
        // Files that fail to read are skipped without a count; the rest of the book still loads.
        if (parsed == null) continue;
        if (variant != null) book.fromVariant.put(rel, parsed);
        else if (parsed.isJsonObject()) book.english.put(rel, parsed.getAsJsonObject());
      }
      // A book whose files are all official, or all unreadable, is not returned.
      if (!book.english.isEmpty() || !book.fromVariant.isEmpty()) books.add(book);
    }
    return books;
  }

  /**
   * ¿Es esta ruta un libro de este formato? Mantle y Citadel se confirman por
   * su archivo marcador ({@code index.json}, {@code root.json}); el manual de
   * IE, por algún {@code .json} en {@code manual/}.
   */
  private static boolean belongs(Format format, Set<String> paths, String ns, String book, String rel) {
    return switch (format) {
      case PATCHOULI, GUIDEME -> true;
      // Mantle and Citadel both use the "book" folder, so only the marker file (index.json or
      // root.json) tells which format owns a book.
      case MANTLE, CITADEL -> paths.contains(ns + ":book/" + book + "/" + format.marker);
      case IE_MANUAL -> paths.stream().anyMatch(p ->
          p.startsWith(ns + ":manual/") && p.endsWith(".json")
              // Solo un .json directamente en «manual/».
              && p.indexOf('/', ns.length() + 8) < 0);
    };
  }

  /** {@code null} si el archivo no se puede leer. */
  private static JsonElement read(Format format, class_3298 resource, String rel) {
    try (Reader reader = resource.method_43039()) {
      // Text pages are parsed into a JsonElement by TextPages so every format flows through the
      // same extract and write steps.
      if (rel.endsWith(".txt") || rel.endsWith(".md")) return TextPages.parse(reader, format.textKind());
      return rel.endsWith(".lang") ? parseLang(reader) : JsonParser.parseReader(reader);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Los {@code .lang} (Mantle) son clave=texto por línea. Las líneas que
   * empiezan con {@code //} y las que no tienen {@code =} se saltan.
   */
  static JsonObject parseLang(Reader reader) throws IOException {
    JsonObject out = new JsonObject();
    BufferedReader lines = new BufferedReader(reader);
    String line;
    while ((line = lines.readLine()) != null) {
      // Lines are split at the first "=", so the text may contain more "=" signs; a duplicate key
      // keeps the last value.
      if (line.startsWith("//")) continue;
      int eq = line.indexOf('=');
      if (eq < 0) continue;
      out.addProperty(line.substring(0, eq), line.substring(eq + 1));
    }
    return out;
  }

  /** De vuelta a {@code .lang}; los saltos de línea se cambian por espacios. */
  static String toLang(JsonElement el) {
    StringBuilder sb = new StringBuilder();
    for (var e : el.getAsJsonObject().entrySet())
      sb.append(e.getKey()).append('=').append(e.getValue().getAsString().replace("\n", " ")).append('\n');
    return sb.toString();
  }

  // ---------------------------------------------------------------
  // Árbol de un .json de libro: qué nodos traducir y dónde caen
  // ---------------------------------------------------------------

  /**
   * Saca los textos traducibles de un archivo de libro, cada uno con su
   * puntero dentro del archivo.
   */
  public static void extract(Format format, String file, JsonElement el, BiConsumer<String, String> out) {
    if (file.endsWith(".lang")) {
      // Mantle .lang: se saltan las claves con «/» y los textos vacíos.
      for (var e : el.getAsJsonObject().entrySet()) {
        String s = e.getValue().getAsString();
        // Keys containing "/" are skipped because the pointer is split on "/" later in apply and
        // such a key could not be located again.
        if (!e.getKey().contains("/") && !s.isBlank())
          out.accept("/" + e.getKey(), s);
      }
    } else if (file.endsWith(".txt") || file.endsWith(".md")) {
      // .txt de Citadel y de Immersive Engineering, .md de GuideME.
      TextPages.extract(el, out);
    } else {
      extract(format, el, "", out);
    }
  }

  private static void extract(Format format, JsonElement el, String pointer, BiConsumer<String, String> out) {
    if (el.isJsonObject()) {
      for (var e : el.getAsJsonObject().entrySet()) {
        String p = pointer + "/" + e.getKey();
        JsonElement v = e.getValue();
        if (format.textFields.contains(e.getKey()) && isString(v)) {
          // Pointers are JSON-pointer-like paths, e.g. "/pages/2/text"; keys are not escaped, so a
          // key containing "/" yields a pointer apply cannot follow.
          accept(p, v.getAsString(), out);
        } else if (format.arrayFields.contains(e.getKey()) && v.isJsonArray()) {
          JsonArray array = v.getAsJsonArray();
          for (int i = 0; i < array.size(); i++) {
            // Strings inside a listed array are taken directly; non-string items are searched
            // recursively like any other node.
            if (isString(array.get(i))) accept(p + "/" + i, array.get(i).getAsString(), out);
            else extract(format, array.get(i), p + "/" + i, out);
          }
        } else {
          extract(format, v, p, out);
        }
      }
    } else if (el.isJsonArray()) {
      JsonArray array = el.getAsJsonArray();
      for (int i = 0; i < array.size(); i++) extract(format, array.get(i), pointer + "/" + i, out);
    }
  }

  private static boolean isString(JsonElement v) {
    return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
  }

  private static void accept(String pointer, String s, BiConsumer<String, String> out) {
    if (!s.isBlank() && !KEY_LIKE.matcher(s).matches()) out.accept(pointer, s);
  }

  // ---------------------------------------------------------------
  // Escribir sobre el árbol original
  // ---------------------------------------------------------------

  /**
   * Aplica traducciones por puntero JSON sobre una copia del original, así el
   * resto del libro queda intacto.
   */
  static JsonElement apply(JsonObject original, Map<String, String> translations) {
    JsonElement copy = original.deepCopy();
    for (var t : translations.entrySet()) {
      // The leading "/" is dropped before splitting; e.g. "/pages/2/text" walks object "pages",
      // array index 2, then sets "text".
      String[] parts = t.getKey().substring(1).split("/");
      JsonElement cur = copy;
      // If the path breaks because the original changed (a missing key, or an array index that
      // is no longer there), that translation is silently skipped.
      try {
        for (int i = 0; i < parts.length - 1 && cur != null; i++) {
          cur = cur.isJsonObject() ? cur.getAsJsonObject().get(parts[i])
              : cur.isJsonArray() ? cur.getAsJsonArray().get(Integer.parseInt(parts[i])) : null;
        }
        String last = parts[parts.length - 1];
        if (cur != null && cur.isJsonObject()) cur.getAsJsonObject().add(last, new JsonPrimitive(t.getValue()));
        else if (cur != null && cur.isJsonArray()) cur.getAsJsonArray().set(Integer.parseInt(last), new JsonPrimitive(t.getValue()));
      } catch (IndexOutOfBoundsException | NumberFormatException e) {
        // camino roto: se omite
      }
    }
    return copy;
  }

  /**
   * Escribe las traducciones en el pack. Cada archivo se escribe completo,
   * con el inglés sin traducir incluido, y se borran los archivos de libro
   * del idioma destino que ya no se escriben.
   */
  public static boolean write(List<Book> books, Map<String, Map<String, String>> output, String target)
      throws IOException {
    boolean changed = false;
    Set<Path> written = new HashSet<>();
    for (Book book : books) {
      // Output goes into the pack under the target language folder, in the same layout the game
      // reads for that format.
      Path base = PackWriter.DIR.resolve("assets").resolve(book.ns).resolve(book.format.dir(book.book, target));

      // Ya traducidos en un idioma próximo: se copian tal cual.
      for (var v : book.fromVariant.entrySet())
        changed |= writeIfChanged(base.resolve(v.getKey()), serialize(v.getKey(), v.getValue()), written);

      Map<String, String> done = output.getOrDefault(book.pseudoNamespace(), Map.of());
      for (var file : book.english.entrySet()) {
        Map<String, String> perPointer = new TreeMap<>();
        String prefix = file.getKey() + "#";
        for (var t : done.entrySet())
          if (t.getKey().startsWith(prefix)) perPointer.put(t.getKey().substring(prefix.length()), t.getValue());
        // Files with no translated text are not written, so the original English keeps serving
        // them and cleanup below deletes any stale copy.
        if (perPointer.isEmpty()) continue;
        changed |= writeIfChanged(base.resolve(file.getKey()), serialize(file.getKey(), apply(file.getValue(), perPointer)), written);
      }
    }

    // Limpieza de archivos viejos: todo archivo de libro en una carpeta del
    // idioma destino es nuestro.
    Path assets = PackWriter.DIR.resolve("assets");
    if (Files.isDirectory(assets)) {
      String q = Pattern.quote(target);
      // Carpetas, relativas a assets:
      //   Patchouli        → <ns>/patchouli_books/<libro>/<lang>/…
      //   Mantle, Citadel  → <ns>/book/<libro>/<lang>/…
      //   IE manual        → <ns>/manual/<lang>/…
      //   GuideME          → <ns>/ae2guide/_<lang>/… o <ns>/guides/<a>/<b>/_<lang>/…
      Pattern ours = Pattern.compile("[^/]+/(?:(?:patchouli_books|book)/[^/]+/" + q + "|manual/" + q
          + "|(?:ae2guide|guides/[^/]+/[^/]+)/_" + q + ")/.+");
      try (Stream<Path> files = Files.walk(assets)) {
        for (Path p : files.filter(Files::isRegularFile).toList()) {
          String s = assets.relativize(p).toString().replace('\\', '/');
          // Any book file in a target folder that this run did not write is removed, including
          // translations left from books no longer installed.
          if (ours.matcher(s).matches() && !written.contains(p)) {
            Files.delete(p);
            changed = true;
          }
        }
      }
    }
    return changed;
  }

  /** Las páginas vuelven a su texto, los .lang a clave=texto, lo demás a JSON. */
  private static String serialize(String file, JsonElement el) {
    if (file.endsWith(".txt") || file.endsWith(".md")) return TextPages.write(el);
    return file.endsWith(".lang") ? toLang(el) : GSON.toJson(el);
  }

  private static boolean writeIfChanged(Path file, String json, Set<Path> written) throws IOException {
    // The path is recorded even when unchanged, so the cleanup keeps it.
    written.add(file);
    // Identical content is not rewritten, so the return value reports real changes only.
    if (Files.exists(file) && Files.readString(file, StandardCharsets.UTF_8).equals(json)) return false;
    Files.createDirectories(file.getParent());
    Files.writeString(file, json, StandardCharsets.UTF_8);
    return true;
  }
}
