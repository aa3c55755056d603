package com.pelnovex.traductores;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpHeaders;
import java.util.Locale;
import java.util.Optional;

/**
 * Lee saldo y límites de los proveedores para mostrarlos.
 */
public final class Quota {

    /** Si la clave de OpenRouter está en el plan gratis; null mientras no se sepa. */
    public static volatile Boolean openRouterFreeTier;

    /** Saldo de la cuenta de OpenRouter (crédito total menos uso). */
    public static volatile Double openRouterBalance;

    private Quota() {}

    /** Arma el resumen de peticiones restantes con las cabeceras de Groq. */
    static String fromGroqHeaders(HttpHeaders headers) {
        // No remaining-requests header means no summary at all, even if the limit header is
        // present.
        Optional<Long> left = number(headers.firstValue("x-ratelimit-remaining-requests"));
        if (left.isEmpty()) return null;
        Optional<Long> limit = number(headers.firstValue("x-ratelimit-limit-requests"));
        return "Groq: quedan " + fmt(left.get())
                + (limit.isPresent() ? " de " + fmt(limit.get()) : "") + " peticiones hoy";
    }

    /**
     * Arma el resumen de OpenRouter con las respuestas de la clave y del crédito de la cuenta.
     */
    static String fromOpenRouter(String keyBody, String creditsBody, boolean freeModel) {
        JsonObject key = data(keyBody);
        // Without key data there is no summary and the shared state is left untouched.
        if (key == null) return null;
        boolean freeTier = bool(key, "is_free_tier");

        // Sin datos de crédito el saldo queda sin calcular y basta con lo de la clave.
        Double balance = null;
        JsonObject credits = data(creditsBody);
        if (credits != null && credits.has("total_credits") && credits.has("total_usage")) {
            // Balance is total credits minus usage, e.g. 10.0 - 3.25 = 6.75.
            balance = credits.get("total_credits").getAsDouble() - credits.get("total_usage").getAsDouble();
        }

        // The free-tier flag is always updated here, but the balance only when it could be
        // computed, so an earlier value stays otherwise.
        openRouterFreeTier = freeTier;
        if (balance != null) openRouterBalance = balance;

        // Con un modelo gratis solo se informa el límite diario de peticiones.
        if (freeModel) {
            return freeTier
                    ? "OpenRouter gratis: 50 peticiones por día (1.000 si cargás 10 US$)"
                    : "OpenRouter gratis: hasta 1.000 peticiones por día";
        }

        // A JSON null limit_remaining means the key has no limit, so that part is omitted.
        Double keyLeft = key.has("limit_remaining") && !key.get("limit_remaining").isJsonNull()
                ? key.get("limit_remaining").getAsDouble() : null;
        if (balance == null && keyLeft == null) return null;

        StringBuilder sb = new StringBuilder("OpenRouter: ");
        if (balance != null) sb.append("saldo ").append(money(balance));
        // The separator is added only when a balance was written before it.
        if (keyLeft != null) sb.append(balance != null ? " \u00b7 " : "").append("a esta clave le quedan ").append(money(keyLeft));
        return sb.toString();
    }

    private static JsonObject data(String body) {
        if (body == null) return null;
        try {
            // Any parse error, non-object body or missing data object gives null rather than an
            // exception.
            JsonElement data = JsonParser.parseString(body).getAsJsonObject().get("data");
            return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement element = object.get(field);
        // Missing or non-primitive values count as false.
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static Optional<Long> number(Optional<String> text) {
        try {
            // A header that is not a whole number gives empty instead of failing.
            return text.map(v -> Long.parseLong(v.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    static String fmt(long n) {
        // Dot as thousands separator: 14400 becomes "14.400".
        return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
    }

    static String money(double v) {
        // Comma as decimal separator and negatives clamped to zero: 6.75 gives "6,75 US$", -1.2
        // gives "0,00 US$".
        return String.format(Locale.ROOT, "%.2f", Math.max(0.0, v)).replace('.', ',') + " US$";
    }
}
