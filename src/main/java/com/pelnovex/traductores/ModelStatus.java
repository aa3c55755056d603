package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lo que el panel aprende de los modelos al probarlos, para dejar de ofrecer a ciegas lo que no
 * anda. Todo sale de la propia respuesta real del servicio, no de una lista fija.
 *
 * <ul>
 *   <li><b>404</b>: el servicio todavía lista el modelo pero ya no lo da → queda como retirado.</li>
 *   <li><b>402</b>: la cuenta no tiene saldo, y eso no depende de cuál modelo sea: no se marca el
 *       modelo, se marca la cuenta entera ({@link State#NO_CREDIT}).</li>
 *   <li><b>429/413</b>: se distingue por qué: un pedido más grande que el cupo por minuto, un modelo
 *       sin plan gratis o un cupo agotado con espera larga. Una espera corta no se marca.</li>
 * </ul>
 */
public final class ModelStatus {

    /** Con una espera menor a esta no se marca nada: alcanza con reintentar. */

    static final long LONG_WAIT_MS = 10 * 60_000L;

    public enum State {
        /** El servicio lo lista pero ya no lo da (404). */
        RETIRED,
        /** El modelo no tiene plan gratis: hace falta saldo. */
        NO_FREE,
        /** El cupo gratis se acabó; vuelve solo más adelante. */
        EXHAUSTED,
        /** El plan gratis deja pedir demasiado poco por minuto como para traducir; no alcanza con esperar. */
        TOO_SMALL,
        /** La cuenta no tiene saldo (402); no depende de cuál modelo sea. */
        NO_CREDIT,
    }

    /**
     * @param until hasta cuándo (epoch ms); 0 si no tiene vuelta (retirado / sin plan)
     * @param limit a qué cupo se refiere y cada cuánto se renueva ("300 peticiones por día"),
     *              armado con el número que informó el servicio; null si no lo informó
     */
    public record Info(State state, long until, String limit) {

        public String tag() {
            return switch (state) {
                case RETIRED -> "RETIRADO";
                case NO_FREE -> "SIN PLAN GRATIS";
                case EXHAUSTED -> "AGOTADO · vuelve en " + inWords(until - System.currentTimeMillis());
                case TOO_SMALL -> "CUPO MUY CHICO";
                case NO_CREDIT -> "SIN SALDO";
            };
        }

        public String explain(String model) {
            return switch (state) {
                case RETIRED -> "El servicio todavía lista «" + model + "», pero ya no lo da: elegí otro.";
                case NO_FREE -> "«" + model + "» no tiene plan gratis: hace falta cargar saldo en el servicio.";
                case EXHAUSTED -> "Se acabó el cupo gratis de «" + model + "»"
                        + (limit != null ? " (" + limit + ")" : "") + ". Vuelve en "
                        + inWords(until - System.currentTimeMillis()) + ". Mientras tanto, usá otro modelo.";
                case TOO_SMALL -> "El plan gratis de «" + model + "» deja pedir muy poco por minuto"
                        + (limit != null ? " (" + limit + ")" : "") + ": no alcanza para traducir. Elegí otro.";
                case NO_CREDIT -> "La cuenta no tiene saldo: los modelos de pago no responden hasta cargar.";
            };
        }
    }

    private static Path file() {
        // The path is resolved again on each call. Changing shareKeys changes where the next save
        // goes, but the map already cached is not reloaded.
        return (Config.get().shareKeys ? Shared.DIR : Config.DIR).resolve("modelos.json");
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The map is loaded lazily and touched only inside synchronized methods. save reads it
     * directly, and every caller holds the lock.
     */
    private static Map<String, Info> data;

    private ModelStatus() {
    }

    private static synchronized Map<String, Info> data() {
        if (data == null) {
            data = new TreeMap<>();
            try {
                if (Files.exists(file())) {
                    Map<String, Info> m = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8),
                            new TypeToken<TreeMap<String, Info>>() {}.getType());
                    // Entries with a null value or null state are dropped, so the switches in tag
                    // and explain never receive a null state.
                    if (m != null) m.forEach((k, v) -> { if (v != null && v.state() != null) data.put(k, v); });
                }
            } catch (Exception e) {
                // A file that cannot be read leaves an empty map. The next save overwrites it.
                TraductorES.LOG.warn("[Traductor ES] modelos.json dañado, se empieza de cero");
            }
        }
        return data;
    }

    /** Clave por servicio y modelo; una URL propia no tiene nombre de preset, así que entra entera. */
    private static String id(String apiUrl, String model) {
        // Known presets share a key across their URLs. A custom URL keys by the full address so
        // two servers with the same model name stay separate.
        return Preset.fromUrl(apiUrl) == Preset.CUSTOM
                ? apiUrl + " " + model
                : Preset.fromUrl(apiUrl).name() + " " + model;
    }

    /** Estado vigente; un cupo cuya espera ya pasó vuelve a contar como disponible. */
    public static synchronized Info get(String apiUrl, String model) {
        Info i = data().get(id(apiUrl, model));
        // Only EXHAUSTED carries a real deadline. Once it has passed, the entry is deleted and
        // saved, so the model counts as available again. Other states persist until ok clears
        // them.
        if (i != null && i.state() == State.EXHAUSTED && i.until() <= System.currentTimeMillis()) {
            data().remove(id(apiUrl, model));
            save();
            return null;
        }
        return i;
    }

    /**
     * Each lookup locks separately, so expired entries are cleared while filtering.
     */
    public static List<String> usable(String apiUrl, List<String> models) {
        List<String> out = new ArrayList<>();
        for (String m : models) if (get(apiUrl, m) == null) out.add(m);
        return out;
    }

    /** Contestó: se olvida todo lo que se sabía (vuelve a contar como disponible). */
    public static synchronized void ok(String apiUrl, String model) {
        boolean changed = data().remove(id(apiUrl, model)) != null;
        // Si contestó un modelo de pago de OpenRouter, la cuenta tiene saldo: se borra la marca de la cuenta.
        if (Preset.fromUrl(apiUrl) == Preset.OPENROUTER && !model.endsWith(":free")) {
            // "*" is the account-wide key used by noCredit and learn. Any paid model answering
            // proves the account has credit.
            changed |= data().remove(id(apiUrl, "*")) != null;
        }
        if (changed) save();
    }

    /** La cuenta de este servicio quedó marcada sin saldo. */
    public static boolean noCredit(String apiUrl) {
        Info i = get(apiUrl, "*");
        return i != null && i.state() == State.NO_CREDIT;
    }

    public static synchronized void set(String apiUrl, String model, Info info) {
        data().put(id(apiUrl, model), info);
        save();
        TraductorES.LOG.info("[Traductor ES] Modelo {}: {}", model, info.tag());
    }

    /**
     * Registra qué le pasó al modelo tras una respuesta real y devuelve lo aprendido; null si no
     * hay nada que marcar en el modelo.
     */
    public static Info learn(String apiUrl, String model, LlmClient.LlmException e) {
        if (model == null || model.isBlank()) return null;
        // On a custom server a 404 may mean a wrong path rather than a missing model, so nothing
        // is recorded.
        if (e.status == 404 && Preset.fromUrl(apiUrl) == Preset.CUSTOM) return null; // en una URL propia un 404 no se toma como del modelo
        Info info = classify(e.status, e.getMessage(), e.retryAfterSeconds, System.currentTimeMillis());
        if (info != null && info.state() == State.NO_CREDIT) {
            set(apiUrl, "*", info); // sin saldo es de la cuenta, no del modelo
            return null;
        }
        if (info != null) set(apiUrl, model, info);
        return info;
    }

    private static final Pattern LIMIT = Pattern.compile("limit:? (\\d+)", Pattern.CASE_INSENSITIVE);
    /** Espera que informa el texto, como "1h30m9.6s"; cada parte es opcional. */
    private static final Pattern RETRY_IN = Pattern.compile(
            "(?:retry|try again) in ((?:\\d+h)?(?:\\d+m(?!s))?(?:[\\d.]+s)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART = Pattern.compile("([\\d.]+)(h|m|s)");

    /** Clasifica la respuesta del servicio; null si no es un problema del modelo (se reintenta solo
        o no hay nada que recordar). */
    static Info classify(int status, String message, long retryAfterSeconds, long now) {
        String msg = message == null ? "" : message;
        String low = msg.toLowerCase(Locale.ROOT);
        if (status == 404) return new Info(State.RETIRED, 0, null);
        if (status == 402) return new Info(State.NO_CREDIT, 0, null);
        if (status != 429 && status != 413) return null;

        Matcher lm = LIMIT.matcher(msg);
        String limitNum = lm.find() ? lm.group(1) : null;
        // Pedido más grande que el cupo por minuto: esperar no alcanza.
        if (low.contains("request too large")) {
            return new Info(State.TOO_SMALL, 0,
                    limitNum == null ? null : limitNum + (low.contains("token") ? " tokens" : " peticiones") + " por minuto");
        }
        // A limit of 0 in a message mentioning free means the model has no free allowance at all,
        // so waiting never helps.
        if ("0".equals(limitNum) && low.contains("free")) return new Info(State.NO_FREE, 0, null);

        // parseWait returns whole seconds. The Retry-After header is used only when the text gives
        // no wait.
        long wait = parseWait(msg) * 1000;
        if (wait == 0) wait = retryAfterSeconds * 1000; // el mismo dato, por encabezado y no por texto
        // RPD y TPD son por día; RPM es por minuto y no agota: la espera del reintento alcanza.
        boolean daily = low.contains("per day") || low.contains("(tpd)") || low.contains("(rpd)")
                || low.contains("perday");
        // This applies even when a short retry time is reported, so a daily quota always gets
        // marked exhausted.
        if (daily) wait = Math.max(wait, 3_600_000L); // un cupo por día espera al menos una hora
        // Cupo por día sin espera informada: hasta la próxima medianoche UTC.
        if (wait == 0 && low.contains("per-day")) {
            long day = 86_400_000L;
            // This runs only when none of the daily markers above matched. With now at 1.5 days
            // the result is 2 days minus now, which is 43,200,000 ms, until 00:00 UTC.
            wait = (now / day + 1) * day - now;
        }
        // Waits under ten minutes, including no wait at all, are left to the normal retry and
        // nothing is recorded.
        if (wait < LONG_WAIT_MS) return null;
        // El límite informado solo se muestra cuando se marca agotado, y siempre se refiere a ese cupo.
        String limit = null;
        if (limitNum != null) {
            boolean dailyLimit = low.contains("per day") || low.contains("perday") || low.contains("per-day")
                    || low.contains("(rpd)") || low.contains("(tpd)") || low.contains("free_tier_requests");
            limit = (low.contains("token") ? limitNum + " tokens" : limitNum + " peticiones")
                    + (dailyLimit ? " por día" : "");
        }
        // until is absolute, so tag and explain compute the time left at display time.
        return new Info(State.EXHAUSTED, now + wait, limit);
    }

    static long parseWait(String msg) {
        Matcher m = RETRY_IN.matcher(msg);
        if (!m.find() || m.group(1).isEmpty()) return 0;
        double secs = 0;
        Matcher p = PART.matcher(m.group(1));
        while (p.find()) {
            double v = Double.parseDouble(p.group(1));
            secs += switch (p.group(2)) {
                case "h" -> v * 3600;
                case "m" -> v * 60;
                default -> v;
            };
        }
        // "1h30m9.6s" gives 3600 + 1800 + 9.6 = 5409.6, truncated to 5409 seconds.
        return (long) secs;
    }

    static String inWords(long ms) {
        // This rounds up to whole minutes with a floor of 1. 61,000 ms gives "2 min", and a
        // deadline already past gives "1 min".
        long min = Math.max(1, (ms + 59_999) / 60_000);
        if (min < 60) return min + " min";
        // Hours are rounded to the nearest hour: 89 min gives "1 h" and 90 min gives "2 h".
        long h = Math.round(min / 60.0);
        return h + " h";
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TraductorES.LOG.warn("[Traductor ES] No se pudo guardar modelos.json: {}", e.toString());
        }
    }
}
