/*
 * Authenticates usernames and passwords against an LDAP directory by binding as the user, with
 * Spring Security's LDAP provider built from an LdapSettings. A single provider is cached with the
 * settings it was built from. It is reused while callers pass equal settings, including the
 * manager password, and replaced when they differ. After the test sign-in, AccessService stores
 * those same settings, so the logins that follow reuse the provider built for the test.
 */
package com.dortafen.kafkador.service.access;

import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.stereotype.Component;

@Component
public class LdapAuthenticator {

    /**
     * Milliseconds, given as strings because they are passed as JNDI environment properties.
     */
    static final String CONNECT_TIMEOUT = "5000";
    static final String READ_TIMEOUT = "10000";

    private volatile Cached cached;

    private record Cached(LdapSettings settings, LdapAuthenticationProvider provider) {
    }

    /**
     * Checks the credentials against the directory, reusing the provider while the settings stay the same.
     */
    public Authentication authenticate(LdapSettings settings, String username, String password)
            throws AuthenticationException {
        return provider(settings).authenticate(UsernamePasswordAuthenticationToken.unauthenticated(username, password));
    }

    /**
     * A lookup and a rebuild can overlap; the worst case is an extra provider being built.
     */
    private LdapAuthenticationProvider provider(LdapSettings settings) {
        var current = cached;
        if (current != null && current.settings().equals(settings))
        {
            return current.provider();
        }
        var provider = build(settings);
        cached = new Cached(settings, provider);
        return provider;
    }

    static LdapAuthenticationProvider build(LdapSettings settings) {
        var source = new DefaultSpringSecurityContextSource(List.of(settings.url()), settings.baseDn());
        // The manager account is used only when a DN is given; otherwise the context source keeps
        // its default.
        if (!settings.managerDn().isBlank())
        {
            source.setUserDn(settings.managerDn());
            source.setPassword(settings.managerPassword());
        }
        // Without timeouts, a slow or half-open LDAP server would stall a login forever.
        source.setBaseEnvironmentProperties(Map.of(
                "com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT,
                "com.sun.jndi.ldap.read.timeout", READ_TIMEOUT));
        source.afterPropertiesSet();

        var authenticator = new BindAuthenticator(source);
        // A DN pattern, when present, is used instead of the search filter. The search then covers
        // the whole subtree below the user search base, which is relative to the base DN.
        if (!settings.userDnPattern().isBlank())
        {
            authenticator.setUserDnPatterns(new String[] { settings.userDnPattern() });
        }
        else
        {
            var search = new FilterBasedLdapUserSearch(settings.userSearchBase(), settings.userSearchFilter(), source);
            search.setSearchSubtree(true);
            authenticator.setUserSearch(search);
        }
        authenticator.afterPropertiesSet();
        return new LdapAuthenticationProvider(authenticator);
    }
}
