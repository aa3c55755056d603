package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configuración persistente en config/traductor_es/config.json.
 */
public class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    public static final Path DIR = Platform.configDir().resolve("traductor_es");
    public static final Path FILE = DIR.resolve("config.json");

    /** URL del servicio, en formato compatible con OpenAI. */
    public String apiUrl = "http://localhost:11434/v1/chat/completions";
    /** Clave del servicio activo. Vacía = sin autenticación. */
    public String apiKey = "";
    /**
     * Claves de cada servicio, aparte: cambiar entre ellos no debe obligar a re-tipear.
     * Nombre del preset -> clave. Con shareKeys se guardan en {@link Shared}.
     */
    public Map<String, String> apiKeys = new HashMap<>();
    /** Modelo de traducción. */
    public String model = "translategemma:12b";
    /** Cuántas entradas van por pedido al traductor. Más = menos pedidos. */
    public int batchSize = 20;
    /** Cuántos pedidos al traductor en paralelo. */
    public int parallelRequests = 1;
    /** Tope de caracteres por pedido, para no pisar la ventana de contexto del modelo. */
    public int batchMaxChars = 2500;
    /** Timeout por request, en segundos. */
    public int timeoutSeconds = 180;
    public double temperature = 0.2;
    /** Pedir respuesta JSON. Apagar si el servidor lo rechaza. */
    public boolean jsonMode = true;
    /** El asistente terminó al menos una vez (traducir hecho o saltado). */
    public boolean setupDone = false;
    /** Mostrar el asistente al abrir el título. */
    public boolean showWizard = true;
    /** Traducir solo al entrar al título. */
    public boolean autoStart = true;
    /** Recargar el idioma al terminar. */
    public boolean autoReload = true;
    /**
     * Traducir mientras se juega. "auto": solo si la IA no corre en esta máquina.
     * Se puede forzar con "si" o "no".
     */
    public String whilePlaying = "auto";
    /** Incluir los libros. */
    public boolean translateBooks = true;
    /** Mantener ALT para ver el texto original. */
    public boolean originalOnAlt = true;
    /** Reintentar los textos que volvieron sin cambios. */
    public boolean retryUnchanged = true;
    /** Idioma al que se traduce; "auto" se resuelve con {@link SpanishTarget}. */
    public String targetLanguage = "auto";
    public boolean useSpanishVariants = true;

    /** Namespaces que la traducción no toca. */
    public List<String> excludedNamespaces = new ArrayList<>();

    public boolean autoSwitch = true;

    /**
     * Guardar las claves de los servicios en el almacén compartido ({@link Shared}) en
     * vez de config.json.
     */
    public boolean shareKeys = true;

    /**
     * Prompt de sistema que se le manda al modelo. Vacío = el de {@link Prompts}.
     */
    public String systemPrompt = "";

    private static Config instance;

    /** Copia independiente: mutarla no toca la instancia viva ni lo que esté por guardar. */
    public Config snapshot() {
        // A JSON round trip gives a deep copy: lists and maps are not shared with the original.
        return GSON.fromJson(GSON.toJson(this), Config.class);
    }

    public static Config get() {
        // Lazy and without locking; the first caller loads from disk.
        if (instance == null) instance = load();
        return instance;
    }

    public static Config load() {
        Config cfg = null;
        if (Files.exists(FILE)) {
            try {
                // Any read or parse error leaves cfg null and the defaults are used.
                cfg = GSON.fromJson(new String(Files.readAllBytes(FILE), StandardCharsets.UTF_8), Config.class);
            } catch (Exception e) {
                TraductorES.LOG.error("[Traductor ES] config.json inválido, se usan valores por defecto", e);
            }
        }
        if (cfg == null) cfg = new Config();
        // Sanitize runs before pulling shared keys so apiKeys is never null there.
        cfg.sanitize();
        // Con shareKeys, las claves compartidas se cargan encima de las locales.
        if (cfg.shareKeys) cfg.pullSharedKeys();
        // instance is set before save() so that any code reached from saving that calls get() sees
        // this config instead of loading it again.
        instance = cfg;
        // Writing back fills in fields added since the file was made.
        cfg.save(); // materializar/migrar el archivo en disco
        return cfg;
    }

    public void save() {
        // La clave activa va a su casillero del servicio que está puesto; así cambiar de
        // servicio y volver no obliga a re-tipear.
        Preset p = Preset.fromUrl(this.apiUrl);
        // Local services never store the active key, so a blank local key cannot overwrite a cloud
        // one.
        if (!p.isLocal()) this.apiKeys.put(p.name(), this.apiKey);

        // Only when the shared store accepts the keys are they blanked in the file; if it fails
        // they stay in config.json so none are lost.
        boolean keysElsewhere = this.shareKeys && Shared.saveKeys(this.apiKeys);
        try {
            Files.createDirectories(DIR);
            var json = GSON.toJsonTree(this).getAsJsonObject();
            if (keysElsewhere) {
                // Las claves quedaron guardadas aparte: no se repiten en config.json.
                json.addProperty("apiKey", "");
                json.add("apiKeys", new JsonObject());
            }
            Files.write(FILE, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            TraductorES.LOG.error("[Traductor ES] No se pudo guardar config.json", e);
        }
    }

    /** Valores faltantes o corruptos vuelven al default seguro. */
    private void sanitize() {
        if (apiUrl == null || apiUrl.isBlank()) apiUrl = Preset.OLLAMA.url;
        if (model == null) model = "";
        if (apiKeys == null) apiKeys = new HashMap<>();
        if (apiKey == null) apiKey = "";
        // Any value other than exactly "si" or "no" becomes "auto".
        if (!("si".equals(whilePlaying) || "no".equals(whilePlaying))) whilePlaying = "auto";
        // un servicio local no usa clave
        if (Preset.fromUrl(apiUrl).isLocal()) apiKey = "";
        // Counts are clamped: batch at least 1, parallel 1 to 16, at least 200 characters, timeout
        // at least 10 seconds.
        if (batchSize < 1) batchSize = 1;
        if (parallelRequests < 1) parallelRequests = 1;
        if (parallelRequests > 16) parallelRequests = 16;
        if (batchMaxChars < 200) batchMaxChars = 200;
        if (timeoutSeconds < 10) timeoutSeconds = 10;
        if (targetLanguage == null || targetLanguage.isBlank()) targetLanguage = "auto";
        if (excludedNamespaces == null) excludedNamespaces = new ArrayList<>();
        if (systemPrompt == null) systemPrompt = "";
    }

    /**
     * Carga las claves de {@link Shared} encima de las locales; si el servicio activo
     * tiene una, pasa a ser la clave activa.
     */
    public void pullSharedKeys() {
        Map<String, String> shared = Shared.loadKeys();
        // An empty shared store leaves the local keys and the active key untouched.
        if (shared.isEmpty()) return;
        apiKeys.putAll(shared);
        Preset p = Preset.fromUrl(apiUrl);
        // The active key is replaced only for a service that is not local and has a shared entry.
        if (!p.isLocal() && shared.containsKey(p.name())) apiKey = shared.get(p.name());
    }

    /**
     * Cambia a un servicio predefinido: guarda la clave del actual en su casillero,
     * pasa a la URL y modelo del preset y recupera la clave que ya tenía para él.
     */
    public void applyPreset(Preset p) {
        // Must run before the URL changes: save() files the current key under the preset derived
        // from the old URL.
        save(); // la clave que hubiera se recoge en ESTE servicio antes de irse
        this.apiUrl = p.url;
        this.model = p.model;
        // A preset with parallel 0 or less keeps the user's setting.
        if (p.parallel > 0) this.parallelRequests = p.parallel;
        // Local presets always get an empty key.
        this.apiKey = p.isCloud() ? apiKeys.getOrDefault(p.name(), "") : "";
        save();
    }

    /** ¿La IA corre en esta máquina? */
    public boolean isLocalAi() {
        String host;
        try {
            host = URI.create(LlmClient.normalizeUrl(apiUrl)).getHost();
        } catch (IllegalArgumentException e) {
            return false; // URL inválida: no se considera local
        }
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("localhost") || host.startsWith("127.")
                || host.equals("::1") || host.equals("[::1]") || host.equals("0.0.0.0");
    }

    /** ¿Traducir también con el mundo abierto? "auto": solo si la IA no corre local. */
    public boolean translateWhilePlaying() {
        return switch (whilePlaying) {
            case "si" -> true;
            case "no" -> false;
            default -> !isLocalAi();
        };
    }

    /** El prompt de sistema: el personalizado, o el de {@link Prompts} si está vacío. */
    public String effectivePrompt(String target) {
        // A blank custom prompt, spaces included, falls back to the default for the target.
        return systemPrompt.isBlank() ? Prompts.system(target) : systemPrompt;
    }
}
