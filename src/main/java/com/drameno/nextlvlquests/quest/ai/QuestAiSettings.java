/*
 * Resolves the quest generator's endpoint, bearer token and request timeout, each read from a JVM
 * system property first and an environment variable second, with built-in defaults when both are
 * absent or blank.
 */
package com.drameno.nextlvlquests.quest.ai;

import java.time.Duration;

public final class QuestAiSettings {
    private static final String DEFAULT_ENDPOINT_URL = "https://quest-api.example/api/boards/generate";
    private static final String DEFAULT_BEARER_TOKEN = "YOUR_BEARER_TOKEN";

    private QuestAiSettings() {
    }

    /**
     * True whenever endpointUrl yields non-blank text, which the built-in default also satisfies.
     */
    public static boolean enabled() {
        String url = endpointUrl();
        return url != null && !url.isBlank();
    }

    public static String endpointUrl() {
        String configured = value("NEXTLVL_QUESTS_AI_URL", "nextlvl.quests.ai.url");
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        return DEFAULT_ENDPOINT_URL;
    }

    public static String bearerToken() {
        String configured = value("NEXTLVL_QUESTS_AI_BEARER", "nextlvl.quests.ai.bearer");
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        return DEFAULT_BEARER_TOKEN != null && !DEFAULT_BEARER_TOKEN.isBlank() ? DEFAULT_BEARER_TOKEN : null;
    }

    /**
     * Unset or unparseable values give 10 seconds; numbers are milliseconds with a 1000 floor, so
     * 250 or -5 become one second.
     */
    public static Duration timeout() {
        String raw = value("NEXTLVL_QUESTS_AI_TIMEOUT_MS", "nextlvl.quests.ai.timeoutMs");
        if (raw == null || raw.isBlank()) {
            return Duration.ofSeconds(10L);
        }
        try {
            return Duration.ofMillis(Math.max(1_000L, Long.parseLong(raw)));
        } catch (NumberFormatException ignored) {
            return Duration.ofSeconds(10L);
        }
    }

    /**
     * A non-blank property wins; otherwise the environment value is returned as is, possibly null
     * or blank, for the caller to check.
     */
    private static String value(String envKey, String propertyKey) {
        String fromProperty = System.getProperty(propertyKey);
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty;
        }
        return System.getenv(envKey);
    }
}
