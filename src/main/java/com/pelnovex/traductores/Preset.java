package com.pelnovex.traductores;

/**
 * Atajos de proveedor para el asistente, con su dirección y modelo. Casi todos
 * hablan el mismo protocolo (chat/completions).
 * {@link #CUSTOM} es una configuración escrita a mano.
 */
public enum Preset {

    OLLAMA("Ollama (en tu PC)",
            "http://localhost:11434/v1/chat/completions", "translategemma:12b", false, 1, "https://ollama.com/download"),
    LM_STUDIO("LM Studio (en tu PC)",
            "http://localhost:1234/v1/chat/completions", "", false, 1, "https://lmstudio.ai"),
    GEMINI("Google Gemini (nube)",
            "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions",
            "", true, 2, "https://aistudio.google.com/apikey"),
    OPENROUTER("OpenRouter (nube)",
            "https://openrouter.ai/api/v1/chat/completions", "", true, 4, "https://openrouter.ai/settings/keys"),
    GROQ("Groq (nube)",
            "https://api.groq.com/openai/v1/chat/completions",
            "", true, 2, "https://console.groq.com/keys"),
    /**
     * CUSTOM has no url, so fromUrl never matches it directly; it is only the fallback.
     */
    CUSTOM("Personalizado", null, null, false, 0, null);

    public final String label;
    public final String helpUrl;
    public final String url;
    public final String model;
    public final boolean needsKey;
    public final int parallel;

    Preset(String label, String url, String model, boolean needsKey, int parallel, String helpUrl) {
        this.label = label;
        this.helpUrl = helpUrl;
        this.url = url;
        this.model = model;
        this.needsKey = needsKey;
        this.parallel = parallel;
    }

    /** Reconoce el proveedor por su dirección; si no coincide con ninguno, personalizado. */
    public static Preset fromUrl(String url) {
        String u = url == null ? "" : url.trim();
        // Comparison ignores case and surrounding spaces; null and unknown urls give CUSTOM.
        for (Preset p : values()) if (p.url != null && p.url.equalsIgnoreCase(u)) return p;
        return CUSTOM;
    }

    /** Recorre los proveedores en círculo, sin pasar por CUSTOM. */
    public Preset next() { return step(1); }
    public Preset previous() { return step(-1); }

    private Preset step(int dir) {
        // Relies on CUSTOM being the last constant; a constant after it would break the cycle.
        int n = values().length - 1; // todos menos CUSTOM
        // From CUSTOM, next gives the first preset (-1+1=0) and previous the last (0-1 floorMod 5
        // = 4, GROQ).
        int i = this == CUSTOM ? (dir > 0 ? -1 : 0) : ordinal();
        return values()[Math.floorMod(i + dir, n)];
    }

    /**
     * Only cloud presets need a key, so needsKey doubles as the cloud flag.
     */
    public boolean isCloud() { return needsKey; }

    /** Proveedores que corren en la propia PC. */
    public boolean isLocal() { return this == OLLAMA || this == LM_STUDIO; }
}
