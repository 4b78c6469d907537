/*
 * Decides who may use Kafkador (nobody needs to sign in, a single admin account in the user
 * repository, or an LDAP directory) and checks sign-ins against that choice. The choice is stored
 * as config entries under the global scope. It is cached in a volatile State that state() loads on
 * first use and store() replaces after each change. Every store() bumps a generation counter, and
 * each token from authenticate() carries an authority naming the generation it was issued under,
 * so isAllowed() turns away tokens issued before the change. save() takes settings from the UI;
 * applyPreset() takes them from application config and afterwards makes save() refuse.
 */
package com.dortafen.kafkador.service.access;

import com.dortafen.kafkador.config.ApplicationConfig;
import com.dortafen.kafkador.domain.dto.AccessSettingsDto;
import com.dortafen.kafkador.domain.dto.AccessStatusDto;
import com.dortafen.kafkador.domain.dto.LdapSettingsDto;
import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.domain.model.KafkadorUser;
import com.dortafen.kafkador.domain.options.AccessMode;
import com.dortafen.kafkador.exception.InvalidAccessSettingsException;
import com.dortafen.kafkador.repository.KafkadorUserRepository;
import com.dortafen.kafkador.service.config.KafkadorConfigService;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class AccessService {

    /**
     * Every key below is stored under this one scope; LDAP is a prefix, so the URL key becomes
     * "kafkador.access.ldap.url".
     */
    static final String SCOPE = "global";
    static final String MODE = "kafkador.access.mode";
    static final String GENERATION = "kafkador.access.generation";
    static final String LDAP = "kafkador.access.ldap.";

    /**
     * Joined with the current generation to form the single authority a signed-in token must
     * carry, e.g. generation 3 gives "KAFKADOR_ACCESS_3".
     */
    public static final String AUTHORITY_PREFIX = "KAFKADOR_ACCESS_";

    /**
     * One letter followed by 2 to 63 more of the listed characters, so 3 to 64 characters in all:
     * "ab" fails, "admin" passes.
     */
    static final Pattern USERNAME = Pattern.compile("[A-Za-z][A-Za-z0-9._@-]{2,63}");
    static final int MIN_PASSWORD = 8;
    static final int MAX_PASSWORD = 128;

    private final KafkadorConfigService<String, Map.Entry<String, String>> config;
    private final KafkadorUserRepository users;
    private final LdapAuthenticator ldapAuthenticator;
    private final PasswordEncoder encoder = passwordEncoder();
    /**
     * Encoded once so that authenticate() can run a full password check even when no user has the
     * given name, doing the same hashing work as for a known name.
     */
    private final String unknownUserHash = encoder.encode("no such user");

    /**
     * Null until state() first loads it from config; afterwards only store() replaces it.
     */
    private volatile State state;
    /**
     * Set only by applyPreset(): true after a preset was applied, false when the preset names no
     * mode.
     */
    private volatile boolean managedByEnvironment;

    /**
     * A null mode means access was never set up. The ldap part is never null once loaded or
     * stored, because blank settings stand in for it outside LDAP mode.
     */
    record State(AccessMode mode, long generation, LdapSettings ldap) {
    }

    public AccessService(KafkadorConfigService<String, Map.Entry<String, String>> config,
            KafkadorUserRepository users, LdapAuthenticator ldapAuthenticator) {
        this.config = config;
        this.users = users;
        this.ldapAuthenticator = ldapAuthenticator;
    }

    /**
     * New hashes get the PBKDF2 encoder's id as their "{id}" prefix, while stored hashes with a
     * "{bcrypt}" prefix can still be matched.
     */
    static PasswordEncoder passwordEncoder() {
        var id = "pbkdf2@SpringSecurity_v5_8";
        return new DelegatingPasswordEncoder(id, Map.of(
                id, Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8(),
                "bcrypt", new BCryptPasswordEncoder()));
    }

    public boolean isSetupRequired() {
        return state().mode() == null;
    }

    public Optional<AccessMode> mode() {
        return Optional.ofNullable(state().mode());
    }

    public boolean isLoginRequired() {
        var m = state().mode();
        return m != null && m.requiresLogin();
    }

    public boolean isManagedByEnvironment() {
        return managedByEnvironment;
    }

    /**
     * Everyone passes while no login is needed, including before setup. Otherwise the token must
     * be authenticated, not anonymous, and hold exactly the current generation's authority, so a
     * session from generation 3 fails once the generation is 4.
     */
    public boolean isAllowed(Authentication authentication) {
        if (!isLoginRequired())
        {
            return true;
        }
        if (authentication == null || !authentication.isAuthenticated()
            || authentication instanceof AnonymousAuthenticationToken)
        {
            return false;
        }
        var current = authority(state().generation());
        return authentication.getAuthorities().stream()
                .anyMatch(granted -> current.equals(granted.getAuthority()));
    }

    public AccessStatusDto status(Authentication authentication) {
        // Reported as signed in only when a login is needed; username stays null otherwise.
        var signedIn = isLoginRequired() && isAllowed(authentication);
        return new AccessStatusDto()
                .setMode(state().mode())
                .setLoginRequired(isLoginRequired())
                .setAuthenticated(signedIn)
                .setUsername(signedIn ? authentication.getName() : null);
    }

    /**
     * Trims the username but passes the password as typed. The returned token holds no credentials
     * and carries only the current generation's authority. Any login-requiring mode other than
     * DATABASE is checked against LDAP.
     */
    public Authentication authenticate(String username, String password) throws AuthenticationException {
        var current = state();
        if (current.mode() == null || !current.mode().requiresLogin())
        {
            throw new BadCredentialsException("Kafkador doesn't ask anyone to sign in.");
        }
        var name = username.trim();
        if (current.mode() == AccessMode.DATABASE)
        {
            // The lookup ignores case, but the token gets the username as stored, so "ADMIN" signs
            // in as "admin".
            var user = users.findByUsernameIgnoreCase(name);
            var matched = encoder.matches(password,
                    user.map(KafkadorUser::getPasswordHash).orElse(unknownUserHash));
            if (user.isEmpty() || !matched)
            {
                throw new BadCredentialsException("Wrong username or password.");
            }
            return signedIn(user.get().getUsername(), current);
        }
        return signedIn(ldapAuthenticator.authenticate(current.ldap(), name, password).getName(), current);
    }

    public AccessSettingsDto view() {
        var current = state();
        var view = new AccessSettingsDto().setMode(current.mode()).setManagedByEnvironment(managedByEnvironment);
        if (current.mode() == AccessMode.DATABASE)
        {
            // At most one user remains after saveDatabase(), so the first one found is the admin.
            users.findAll().stream().findFirst().ifPresent(admin -> view.setUsername(admin.getUsername()));
        }
        if (current.mode() == AccessMode.LDAP)
        {
            var ldap = current.ldap();
            view.setLdap(new LdapSettingsDto()
                    .setUrl(ldap.url())
                    .setBaseDn(ldap.baseDn())
                    .setUserDnPattern(ldap.userDnPattern())
                    .setUserSearchBase(ldap.userSearchBase())
                    .setUserSearchFilter(ldap.userSearchFilter())
                    .setManagerDn(ldap.managerDn())
                    .setManagerPasswordSaved(!ldap.managerPassword().isEmpty()));
        }
        return view;
    }

    /**
     * Rejected while a preset owns the settings. Saving NONE when NONE is already in place stores
     * nothing, so the generation stays the same and nobody is signed out.
     */
    @Transactional
    public synchronized void save(AccessSettingsDto settings) throws InvalidAccessSettingsException {
        if (managedByEnvironment)
        {
            throw new InvalidAccessSettingsException("KAFKADOR_ACCESS_MODE decides who may use Kafkador, so it can't be changed here.");
        }
        if (settings.getMode() == null)
        {
            throw new InvalidAccessSettingsException("Choose who may use Kafkador.");
        }
        var current = state();
        switch (settings.getMode())
        {
            case NONE -> {
                if (current.mode() != AccessMode.NONE)
                {
                    store(AccessMode.NONE, null);
                }
            }
            case DATABASE -> saveDatabase(current, trim(settings.getUsername()), settings.getPassword());
            case LDAP -> saveLdap(current, settings);
            default -> {
            }
        }
    }

    /**
     * A blank preset mode hands control back to the UI. An unknown mode, or settings that fail the
     * same checks save() applies, throws IllegalStateException. managedByEnvironment becomes true
     * only after the preset has been applied. Unlike saveLdap(), LDAP settings from a preset are
     * stored without a test sign-in.
     */
    @Transactional
    public synchronized void applyPreset(ApplicationConfig.Access preset) {
        var modeText = preset.getMode();
        if (modeText == null || modeText.isBlank())
        {
            managedByEnvironment = false;
            return;
        }
        var mode = AccessMode.parse(modeText).orElseThrow(() -> new IllegalStateException(
                "kafkador.access.mode must be none, database or ldap, not '" + modeText + "'"));
        var current = state();
        try {
            switch (mode)
            {
                case NONE -> {
                    if (current.mode() != AccessMode.NONE)
                    {
                        store(AccessMode.NONE, null);
                    }
                }
                case DATABASE -> {
                    var password = preset.getAdminPassword() == null
                            ? ""
                            : preset.getAdminPassword();
                    if (password.isEmpty())
                    {
                        throw new InvalidAccessSettingsException("Set the admin password too.");
                    }
                    saveDatabase(current, trim(preset.getAdminUsername()), password);
                }
                case LDAP -> {
                    var ldap = preset.getLdap();
                    var settings = new LdapSettings(
                            ldap.getUrl(), ldap.getBaseDn(), ldap.getUserDnPattern(), ldap.getUserSearchBase(),
                            ldap.getUserSearchFilter(), ldap.getManagerDn(), ldap.getManagerPassword());
                    var problem = settings.problem();
                    if (problem != null)
                    {
                        throw new InvalidAccessSettingsException(problem);
                    }
                    // Storing only on a real change keeps the generation, and thus existing
                    // sessions, intact when the preset is applied again unchanged.
                    if (current.mode() != AccessMode.LDAP || !settings.equals(current.ldap()))
                    {
                        store(AccessMode.LDAP, settings);
                    }
                }
            }
        } catch (InvalidAccessSettingsException e) {
            throw new IllegalStateException("kafkador.access (KAFKADOR_ACCESS_*): " + e.getMessage(), e);
        }
        managedByEnvironment = true;
        log.info("Who may use Kafkador is set by kafkador.access.mode: {}", mode);
    }

    /**
     * Leaves exactly one user, the admin, in the repository.
     */
    private void saveDatabase(State current, String username, String password) throws InvalidAccessSettingsException {
        if (!USERNAME.matcher(username).matches())
        {
            throw new InvalidAccessSettingsException(
                    "The admin username must be 3-64 characters, start with a letter, and contain only letters, digits and . _ @ -");
        }
        var existing = users.findByUsernameIgnoreCase(username);
        // An empty password means "keep the current one", which is allowed only if the account
        // already exists and DATABASE is already the mode.
        var keepPassword = password == null || password.isEmpty();
        if (keepPassword && (existing.isEmpty() || current.mode() != AccessMode.DATABASE))
        {
            throw new InvalidAccessSettingsException("Choose a password for the admin account.");
        }
        if (!keepPassword && (password.length() < MIN_PASSWORD || password.length() > MAX_PASSWORD))
        {
            throw new InvalidAccessSettingsException("The admin password must be 8-128 characters.");
        }
        // Nothing is written, and nobody is signed out, when the admin is the only user, has the
        // same name with the same case, and the password is kept or matches the stored hash.
        var unchanged = current.mode() == AccessMode.DATABASE
                && existing.isPresent()
                && users.count() == 1
                && existing.get().getUsername().equals(username)
                && (keepPassword || encoder.matches(password, existing.get().getPasswordHash()));
        if (unchanged)
        {
            return;
        }
        var now = new Date();
        var admin = existing.orElseGet(() -> {
            var fresh = new KafkadorUser();
            fresh.setCreateDateTime(now);
            return fresh;
        });
        admin.setUsername(username);
        if (!keepPassword)
        {
            admin.setPasswordHash(encoder.encode(password));
        }
        admin.setUpdateDateTime(now);
        // The existing admin row is kept (found ignoring case), so a case-only rename updates it
        // in place; every other user is deleted.
        users.findAll().stream().filter(user -> !user.getId().equals(admin.getId())).forEach(users::delete);
        users.save(admin);
        store(AccessMode.DATABASE, null);
    }

    private void saveLdap(State current, AccessSettingsDto settings) throws InvalidAccessSettingsException {
        if (settings.getLdap() == null)
        {
            throw new InvalidAccessSettingsException("Fill in the LDAP settings.");
        }
        var ldap = LdapSettings.of(settings.getLdap());
        // The form never receives the stored manager password, so an empty one is filled in from
        // the stored settings when LDAP is already the mode with the same non-blank manager DN.
        if (ldap.managerPassword().isEmpty() && current.mode() == AccessMode.LDAP
                && !ldap.managerDn().isBlank() && ldap.managerDn().equals(current.ldap().managerDn()))
        {
            ldap = ldap.withManagerPassword(current.ldap().managerPassword());
        }
        var problem = ldap.problem();
        if (problem != null)
        {
            throw new InvalidAccessSettingsException(problem);
        }
        // Unchanged settings skip the test sign-in and keep the generation.
        if (current.mode() == AccessMode.LDAP && ldap.equals(current.ldap()))
        {
            return;
        }
        // Sign in once through the new settings before saving them, so broken settings can't lock everyone out.
        var testUsername = trim(settings.getTestUsername());
        var testPassword = settings.getTestPassword() == null
                ? ""
                : settings.getTestPassword();
        if (testUsername.isEmpty() || testPassword.isEmpty())
        {
            throw new InvalidAccessSettingsException(
                    "Enter an LDAP username and password to sign in with, to check the settings work.");
        }
        try {
            ldapAuthenticator.authenticate(ldap, testUsername, testPassword);
        } catch (BadCredentialsException e) {
            throw new InvalidAccessSettingsException(
                    "LDAP didn't accept that username and password with these settings.");
        } catch (AuthenticationException e) {
            log.warn("Trying the LDAP settings {} failed", ldap, e);
            throw new InvalidAccessSettingsException(
                    "Couldn't sign in through LDAP. Check the URL, base DN and manager account; Kafkador's log has the details.");
        }
        store(AccessMode.LDAP, ldap);
    }

    /**
     * Clears all users unless the mode is DATABASE. Writes all seven LDAP keys each time, blank
     * outside LDAP mode, then the bumped generation and the mode, and finally swaps the cached
     * state.
     */
    private void store(AccessMode mode, LdapSettings ldap) {
        if (mode != AccessMode.DATABASE)
        {
            users.deleteAll();
        }
        var saved = ldap == null ? new LdapSettings(null, null, null, null, null, null, null) : ldap;
        put(LDAP + "url", saved.url());
        put(LDAP + "base-dn", saved.baseDn());
        put(LDAP + "user-dn-pattern", saved.userDnPattern());
        put(LDAP + "user-search-base", saved.userSearchBase());
        put(LDAP + "user-search-filter", saved.userSearchFilter());
        put(LDAP + "manager-dn", saved.managerDn());
        put(LDAP + "manager-password", saved.managerPassword());
        // Counting from the stored generation means tokens from before this call no longer match
        // the authority isAllowed() expects.
        var generation = state().generation() + 1;
        put(GENERATION, String.valueOf(generation));
        put(MODE, mode.name());
        state = new State(mode, generation, saved);
        log.info("Who may use Kafkador changed to {}; everyone signed in before has to sign in again", mode);
    }

    private State state() {
        var current = state;
        if (current == null) {
            current = load();
            state = current;
        }
        return current;
    }

    /**
     * A missing or non-numeric generation counts as 0, since value() turns a missing entry into ""
     * and parsing that fails. A mode that parses to nothing stays null, which isSetupRequired()
     * reports as needing setup.
     */
    private State load() {
        var saved = config.get(SCOPE);
        long generation;
        try {
            generation = Long.parseLong(value(saved, GENERATION));
        } catch (NumberFormatException e) {
            generation = 0;
        }
        var ldap = new LdapSettings(
                value(saved, LDAP + "url"), value(saved, LDAP + "base-dn"),
                value(saved, LDAP + "user-dn-pattern"), value(saved, LDAP + "user-search-base"),
                value(saved, LDAP + "user-search-filter"), value(saved, LDAP + "manager-dn"),
                value(saved, LDAP + "manager-password"));
        return new State(AccessMode.parse(value(saved, MODE)).orElse(null), generation, ldap);
    }

    private void put(String key, String value) {
        config.save(new AbstractMap.SimpleEntry<>(key, value), SCOPE);
    }

    private static String value(Map<String, KafkadorConfig> saved, String key) {
        var entry = saved.get(key);
        // Missing keys and null values both read as "".
        return entry == null || entry.getConfigValue() == null ? "" : entry.getConfigValue();
    }

    /**
     * The token holds no credentials, only the authority for the state's generation.
     */
    private static Authentication signedIn(String username, State state) {
        return UsernamePasswordAuthenticationToken.authenticated(username, null,
                List.of(new SimpleGrantedAuthority(authority(state.generation()))));
    }

    private static String authority(long generation) {
        return AUTHORITY_PREFIX + generation;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
