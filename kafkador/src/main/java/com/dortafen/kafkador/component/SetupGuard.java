package com.dortafen.kafkador.component;

import com.dortafen.kafkador.config.ApplicationConfig;
import com.dortafen.kafkador.domain.dto.AccessSettingsDto;
import com.dortafen.kafkador.domain.options.AccessMode;
import com.dortafen.kafkador.exception.SetupTokenException;
import com.dortafen.kafkador.service.DatabaseCredentialsService;
import com.dortafen.kafkador.service.access.AccessService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Gates first-run setup, the two unauthenticated wizard steps (database credentials, sign-in).
 *
 * <p>Both steps are open by design: before anything is configured there is no sign-in. So whoever
 * reaches the setup page first claims the app. To stop a stranger claiming it, a one-time setup token
 * gates the form submits. The token is generated on the first run that needs setup and printed to the
 * log, unless one is configured in {@code kafkador.setup.token}; the setup page asks for it.
 *
 * <p>Two automations change that, {@code kafkador.setup.require-token} to switch the token off and
 * {@code kafkador.setup.auto} to complete both steps from preset values so first run is zero-touch.
 * The database credentials are {@code kafkador.setup.username} and {@code kafkador.setup.password}
 * when set, and otherwise generated with Auto; sign-in is then {@code kafkador.access.mode}, and with
 * Auto and no mode set, no sign-in is only chosen when Kafkador is bound to a loopback address.
 */
@Component
@Slf4j
public class SetupGuard implements ApplicationRunner {

  /**
   * A letter, then 2 to 63 letters, digits or underscores, 3 to 64 characters in all.
   * kafkador_3f9a01c2 passes; ab fails.
   */
  static final Pattern USERNAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{2,63}");
  static final int MIN_PASSWORD = 8;
  static final int MAX_PASSWORD = 128;

  private final DatabaseCredentialsService databaseCredentialsService;
  private final AccessService accessService;
  private final ApplicationConfig applicationConfig;
  private final String presetUsername;
  private final String presetPassword;
  private final String configuredToken;
  private final boolean tokenRequired;
  private final boolean autoSetup;
  private final String serverAddress;

  /** The token the admin must transcribe, or {@code null} while none is required. */
  private volatile String token;

  public SetupGuard(DatabaseCredentialsService databaseCredentialsService,
      AccessService accessService, ApplicationConfig applicationConfig,
      @Value("${kafkador.setup.username:}") String presetUsername,
      @Value("${kafkador.setup.password:}") String presetPassword,
      @Value("${kafkador.setup.token:}") String configuredToken,
      @Value("${kafkador.setup.require-token:true}") boolean tokenRequired,
      @Value("${kafkador.setup.auto:false}") boolean autoSetup,
      @Value("${server.address:}") String serverAddress) {
    this.databaseCredentialsService = databaseCredentialsService;
    this.accessService = accessService;
    this.applicationConfig = applicationConfig;
    // Trimmed so whitespace-only properties count as unset. The password is kept as given, since
    // spaces may belong to it.
    this.presetUsername = presetUsername.trim();
    this.presetPassword = presetPassword;
    this.configuredToken = configuredToken.trim();
    this.tokenRequired = tokenRequired;
    this.autoSetup = autoSetup;
    this.serverAddress = serverAddress.trim();
  }

  @Override
  public void run(ApplicationArguments args) throws Exception {
    prepare();
  }

  /**
   * Runs the preset steps, then works out whether the token gate is needed. Package-private so it
   * can be tested without starting the application.
   */
  void prepare() throws Exception {
    // Decide "no sign-in" only while sign-in setup is still open and no mode is configured.
    boolean chooseNoSignIn = autoSetup && accessService.isSetupRequired()
        && applicationConfig.getAccess().getMode().isBlank();
    // chooseNoSignIn is worked out before any step runs, because applying the preset or saving can
    // close sign-in setup and change isSetupRequired.
    if (chooseNoSignIn) {
      // refuse before anything changes, so a bad config leaves no half-set-up state
      requireLoopback();
    }

    if (databaseCredentialsService.isSetupRequired()) {
      if (presetUsername.isEmpty() && presetPassword.isEmpty()) {
        // Without presets or auto, the database step stays open for the wizard. The user is
        // "kafkador_" plus 8 of 32 hex digits, e.g. kafkador_3f9a01c2, which fits USERNAME. The
        // password is all 32.
        if (autoSetup) {
          // Generated, never a fixed default.
          String generatedUser = "kafkador_" + HexFormat.of().formatHex(randomBytes()).substring(0, 8);
          databaseCredentialsService.configure(generatedUser, HexFormat.of().formatHex(randomBytes()));
          log.info("First-run setup generated the database credentials (kafkador.setup.auto)");
        }
      } else {
        // Setting either preset uses both, so one without the other fails checkPreset. The
        // exception escapes run and stops startup.
        checkPreset();
        databaseCredentialsService.configure(presetUsername, presetPassword);
        log.info("First-run setup completed with the database username from kafkador.setup.username");
      }
    }

    // Apply the sign-in preset from config.
    accessService.applyPreset(applicationConfig.getAccess());
    if (chooseNoSignIn) {
      accessService.save(new AccessSettingsDto().setMode(AccessMode.NONE));
      log.info("First-run setup chose no sign-in (kafkador.setup.auto)");
    }

    // Rechecked after the presets, which may have closed both steps.
    if (!isSetupPending()) {
      return; // nothing to set up this run, no gate
    }

    if (!tokenRequired) {
      log.warn("First-run setup is open to anyone who reaches Kafkador (kafkador.setup.require-token=false)");
      return;
    }

    // Required whenever a step is still open, with or without a preset.
    token = configuredToken.isEmpty() ? HexFormat.of().formatHex(randomBytes()) : configuredToken;
    // A generated token is 32 hex digits from 16 random bytes, new on each run while setup is
    // pending. The log is the only place the admin can read it.
    if (configuredToken.isEmpty()) {
      log.warn("\n============================================================\nKafkador needs first-run setup. The setup page asks for this\none-time setup token:  {}\n============================================================", token);
    } else {
      // never log a configured token
      log.warn("Kafkador needs first-run setup; the setup page asks for the token set in kafkador.setup.token");
    }
  }

  /** Whether any first-run step is still open. */
  public boolean isSetupPending() {
    return databaseCredentialsService.isSetupRequired() || accessService.isSetupRequired();
  }

  /** Whether the form submits must carry the setup token. */
  public boolean isTokenRequired() {
    // Also requires pending setup, so no token is asked once both steps are closed, even before
    // stepDone clears it.
    return token != null && isSetupPending();
  }

  /**
   * Checks a submitted token in constant time. Does nothing while no token is required.
   */
  public void verify(String provided) throws SetupTokenException {
    if (!isTokenRequired()) {
      return;
    }
    if (provided == null || provided.isBlank()) {
      throw new SetupTokenException("Enter the setup token from Kafkador's log (look for \"setup token\").");
    }
    // isEqual does not stop at the first differing byte, so timing does not show how much matched.
    // Only the submission is trimmed; the stored token is already trimmed or hex.
    if (!MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), provided.trim().getBytes(StandardCharsets.UTF_8))) {
      throw new SetupTokenException("That setup token is wrong. Copy it from Kafkador's log (look for \"setup token\").");
    }
  }

  String currentToken() {
    return token;
  }

  /** Call once a step has been submitted, so the token leaves memory as soon as it is no longer needed. */
  public void stepDone() {
    // Cleared only after the last open step; after the first, the other still needs the token.
    if (!isSetupPending()) {
      token = null;
    }
  }

  /**
   * The automation refuses rather than guesses: an empty {@code server.address}, or one Kafkador
   * cannot resolve, is treated as not loopback.
   */
  private void requireLoopback() {
    boolean loopback = false;
    if (!serverAddress.isEmpty()) {
      try {
        loopback = InetAddress.getByName(serverAddress).isLoopbackAddress();
      } catch (UnknownHostException e) {
        log.debug("Couldn't resolve server.address {}", serverAddress);
      }
    }
    if (!loopback) {
      throw new IllegalStateException(
          "kafkador.setup.auto turns sign-in off, so it needs server.address=127.0.0.1. "
              + "To reach Kafkador from other machines, set kafkador.access.mode too.");
    }
  }

  private void checkPreset() {
    if (!USERNAME.matcher(presetUsername).matches()) {
      throw new IllegalStateException("kafkador.setup.username must be 3-64 characters, start with a letter, and contain only letters, digits, or underscores");
    }
    // Inclusive bounds on UTF-16 length: 8 and 128 pass, 7 and 129 fail.
    if (presetPassword.length() < MIN_PASSWORD || presetPassword.length() > MAX_PASSWORD) {
      throw new IllegalStateException("kafkador.setup.password must be between " + MIN_PASSWORD + " and " + MAX_PASSWORD + " characters");
    }
  }

  private static byte[] randomBytes() {
    // 16 bytes give 128 random bits, 32 hex digits.
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }
}
