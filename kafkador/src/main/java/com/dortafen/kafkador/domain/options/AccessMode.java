package com.dortafen.kafkador.domain.options;

import java.util.Locale;
import java.util.Optional;

/** Who may use Kafkador: everyone, the admin account in the database, or LDAP users. */
public enum AccessMode {
    NONE,
    DATABASE,
    LDAP;

    public boolean requiresLogin() {
        return this != NONE;
    }

    /** Trimmed and case-insensitive; empty for blank or unknown text. */
    public static Optional<AccessMode> parse(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(text.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
