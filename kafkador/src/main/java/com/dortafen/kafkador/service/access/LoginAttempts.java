package com.dortafen.kafkador.service.access;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Counts failed sign-ins per client address and username (compared without case). Five failures
 * within 15 minutes block the pair for 15 minutes; a success clears it.
 */
@Component
public class LoginAttempts {

    static final int MAX_FAILURES = 5;
    static final Duration WINDOW = Duration.ofMinutes(15);
    static final Duration BLOCK = Duration.ofMinutes(15);

    private final Map<String, Attempts> attempts = new ConcurrentHashMap<>();

    private static final class Attempts {
        final Deque<Instant> failures = new ArrayDeque<>();
        Instant blockedUntil;
    }

    public void failed(String address, String username) {
        attempts.compute(key(address, username), (key, current) -> {
            var pair = current == null ? new Attempts() : current;
            var now = Instant.now();
            while (!pair.failures.isEmpty() && pair.failures.peekFirst().isBefore(now.minus(WINDOW)))
            {
                pair.failures.removeFirst();
            }
            pair.failures.addLast(now);
            if (pair.failures.size() >= MAX_FAILURES)
            {
                pair.blockedUntil = now.plus(BLOCK);
                pair.failures.clear();
            }
            return pair;
        });
    }

    public void succeeded(String address, String username) {
        attempts.remove(key(address, username));
    }

    public boolean isBlocked(String address, String username) {
        var pair = attempts.get(key(address, username));
        if (pair == null)
        {
            return false;
        }
        synchronized (pair)
        {
            return pair.blockedUntil != null && Instant.now().isBefore(pair.blockedUntil);
        }
    }

    private static String key(String address, String username) {
        return address + '\u0000' + (username == null ? "" : username.trim().toLowerCase(Locale.ROOT));
    }
}
