/*
 * Holds the LDAP connection and user lookup settings as an immutable value. The constructor trims
 * each field and turns nulls into "", so two settings that differ only in surrounding spaces are
 * equal, and callers can use isBlank() without null checks. problem() checks the settings before
 * AccessService saves them, and toString() leaves out the manager password.
 */
package com.dortafen.kafkador.service.access;

import com.dortafen.kafkador.domain.dto.LdapSettingsDto;

import java.util.Locale;

public record LdapSettings(String url, String baseDn, String userDnPattern,
                           String userSearchBase, String userSearchFilter,
                           String managerDn, String managerPassword) {

    public LdapSettings {
        url = clean(url);
        baseDn = clean(baseDn);
        userDnPattern = clean(userDnPattern);
        userSearchBase = clean(userSearchBase);
        userSearchFilter = clean(userSearchFilter);
        managerDn = clean(managerDn);
        // The password is not trimmed, since spaces may be part of it; only null becomes "".
        managerPassword = managerPassword == null ? "" : managerPassword;
    }

    public static LdapSettings of(LdapSettingsDto dto) {
        return new LdapSettings(dto.getUrl(), dto.getBaseDn(), dto.getUserDnPattern(), dto.getUserSearchBase(),
                dto.getUserSearchFilter(), dto.getManagerDn(), dto.getManagerPassword());
    }

    /**
     * Goes through the constructor again, so a null password still becomes "".
     */
    public LdapSettings withManagerPassword(String password) {
        return new LdapSettings(url, baseDn, userDnPattern, userSearchBase, userSearchFilter, managerDn, password);
    }

    /**
     * Null if these are safe to save, the reason otherwise.
     */
    public String problem() {
        var lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("ldap://") && !lower.startsWith("ldaps://"))
        {
            return "The LDAP URL must start with ldap:// or ldaps://.";
        }
        if (userDnPattern.isBlank() && userSearchFilter.isBlank())
        {
            return "Give a user DN pattern or a user search filter.";
        }
        // The filter is checked only when no pattern is given, matching the order
        // LdapAuthenticator.build uses.
        if (!userDnPattern.isBlank() && !userDnPattern.contains("{0}"))
        {
            return "The user DN pattern must contain {0} where the username goes, e.g. uid={0},ou=people.";
        }
        if (userDnPattern.isBlank() && !userSearchFilter.contains("{0}"))
        {
            return "The user search filter must contain {0} where the username goes, e.g. (uid={0}).";
        }
        // E.g. DN "cn=admin" with an empty password is rejected, and so is a password without a
        // DN.
        if (managerDn.isBlank() != managerPassword.isEmpty())
        {
            return "Give both the manager DN and its password, or neither.";
        }
        return null;
    }

    @Override
    public String toString() {
        // The manager password is left out, so logging the settings doesn't write it.
        return "LdapSettings[url=" + url + ", baseDn=" + baseDn + ", userDnPattern=" + userDnPattern
                + ", userSearchBase=" + userSearchBase + ", userSearchFilter=" + userSearchFilter
                + ", managerDn=" + managerDn + "]";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
