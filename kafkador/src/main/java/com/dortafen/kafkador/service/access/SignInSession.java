/*
 * Puts an authenticated user into the current thread's security context and the HTTP session, so
 * the next requests are seen as signed in. signInAfterSaving() is meant to run after
 * AccessService.save(): the save bumps the generation and invalidates the caller's session, and
 * authenticating again afterwards gets a token that carries the new generation's authority.
 */
package com.dortafen.kafkador.service.access;

import com.dortafen.kafkador.domain.dto.AccessSettingsDto;
import com.dortafen.kafkador.domain.options.AccessMode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SignInSession {

    private final AccessService accessService;
    private final SecurityContextRepository repository = new HttpSessionSecurityContextRepository();

    public void signIn(Authentication authentication, HttpServletRequest request, HttpServletResponse response) {
        // A fresh context replaces the thread's one instead of modifying it; saving it to the
        // repository keeps it in the HTTP session.
        var context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        repository.saveContext(context, request, response);
    }

    /**
     * Saving the access settings signs everyone out, so trade the credentials just entered for a
     * session to keep the admin signed in.
     */
    public void signInAfterSaving(AccessSettingsDto settings, HttpServletRequest request,
            HttpServletResponse response) {
        if (!accessService.isLoginRequired())
        {
            return;
        }
        // In LDAP mode the test credentials just checked by saveLdap() are used; in DATABASE mode,
        // the admin credentials.
        boolean ldap = settings.getMode() == AccessMode.LDAP;
        var username = ldap ? settings.getTestUsername() : settings.getUsername();
        var password = ldap ? settings.getTestPassword() : settings.getPassword();
        if (username == null || password == null || password.isEmpty())
        {
            // Nothing to sign in with, e.g. a database save that kept the existing password.
            return;
        }
        try {
            signIn(accessService.authenticate(username, password), request, response);
        } catch (AuthenticationException e) {
            log.debug("Couldn't sign in after saving who may use Kafkador: {}", e.getMessage());
        }
    }
}
