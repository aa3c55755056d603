/*
 * Checks how Quota turns account data into one-line Spanish summaries: Groq rate-limit headers,
 * and OpenRouter key and credit JSON. fromOpenRouter also sets the static openRouterBalance and
 * openRouterFreeTier fields, which keep their values between calls, so the order of the assertions
 * in the second test matters.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpHeaders;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QuotaTest {

    /**
     * Builds HttpHeaders from name/value pairs, with a filter that keeps every header.
     */
    private static HttpHeaders headers(String... kv) {
        Map<String, List<String>> m = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], List.of(kv[i + 1]));
        return HttpHeaders.of(m, (k, v) -> true);
    }

    @Test
    void groqSummaryNeedsTheRemainingRequests() {
        // Numbers are shown with a dot for thousands.
        assertEquals("Groq: quedan 13.999 de 14.400 peticiones hoy", Quota.fromGroqHeaders(headers(
                "x-ratelimit-remaining-requests", "13999", "x-ratelimit-limit-requests", "14400")));
        // Spaces are trimmed, and a limit that is not a number only drops the "de N" part.
        assertEquals("Groq: quedan 7 peticiones hoy", Quota.fromGroqHeaders(headers(
                "x-ratelimit-remaining-requests", " 7 ", "x-ratelimit-limit-requests", "n/a")));
        // Without a numeric remaining count there is no summary.
        assertNull(Quota.fromGroqHeaders(headers("x-ratelimit-limit-requests", "14400")));
        assertNull(Quota.fromGroqHeaders(headers("x-ratelimit-remaining-requests", "many")));
    }

    @Test
    void openRouterSummaryAndAccountState() {
        String key = "{\"data\":{\"is_free_tier\":false,\"limit_remaining\":4.5}}";
        String noLimit = "{\"data\":{\"limit_remaining\":null}}";
        // The balance is credits minus usage, 10.0 - 3.25 = 6.75, shown with a decimal comma;
        // limit_remaining 4.5 becomes "4,50 US$".
        assertEquals("OpenRouter: saldo 6,75 US$ \u00b7 a esta clave le quedan 4,50 US$",
                Quota.fromOpenRouter(key, "{\"data\":{\"total_credits\":10.0,\"total_usage\":3.25}}", false));
        assertEquals(6.75, Quota.openRouterBalance);
        assertEquals(Boolean.FALSE, Quota.openRouterFreeTier);
        // Sin respuesta de crédito: queda el saldo anterior y se informa solo la clave.
        assertEquals("OpenRouter: a esta clave le quedan 4,50 US$", Quota.fromOpenRouter(key, "no json", false));
        assertEquals(6.75, Quota.openRouterBalance);
        // With no key limit and no credit data the result is null.
        assertNull(Quota.fromOpenRouter(noLimit, null, false));
        // 1 - 2.5 = -1.5 is shown as "0,00", but the field keeps -1.5, as the last assertion
        // checks.
        assertEquals("OpenRouter: saldo 0,00 US$",
                Quota.fromOpenRouter(noLimit, "{\"data\":{\"total_credits\":1,\"total_usage\":2.5}}", false));
        // Con un modelo gratis manda el plan de la clave.
        assertEquals("OpenRouter gratis: 50 peticiones por día (1.000 si cargás 10 US$)",
                Quota.fromOpenRouter("{\"data\":{\"is_free_tier\":true}}", null, true));
        // With a free model and is_free_tier true, the summary gives the free plan and the flag
        // becomes TRUE.
        assertEquals(Boolean.TRUE, Quota.openRouterFreeTier);
        // When the key JSON has no is_free_tier, only the upper cap is given.
        assertEquals("OpenRouter gratis: hasta 1.000 peticiones por día", Quota.fromOpenRouter("{\"data\":{}}", null, true));
        // Una respuesta de clave inservible no informa nada ni toca el estado.
        Quota.openRouterFreeTier = null;
        // A key response with no data returns null before the credits are read, so the flag stays
        // null and the balance is still -1.5, not 50.
        assertNull(Quota.fromOpenRouter("{\"error\":{\"code\":401}}", "{\"data\":{\"total_credits\":50,\"total_usage\":0}}", false));
        assertNull(Quota.openRouterFreeTier);
        assertEquals(-1.5, Quota.openRouterBalance);
    }
}
