/*
 * Builds the single security filter chain. Path rules decide whether AccessService must approve
 * the current authentication, and CSRF tokens travel in a cookie that scripts can read.
 * Authentication and access failures become JSON bodies through loginRequired and write.
 * CsrfCookieFilter runs at the basic-auth position so each request touches its deferred token and
 * the cookie stays current. Form login, HTTP basic, logout and the saved-request cache are all
 * turned off, so failures get JSON replies instead of redirects or login pages.
 */
package com.dortafen.kafkador.config;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.service.access.AccessService;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * All /api/** paths require a signed-in user (JSON 401 otherwise) except preflight requests,
 * setup, app info, {@code /api/v1/auth} and {@code /api/v1/apm}. Every other path is public.
 */
@Configuration
public class SecurityConfig {

    /** Header set on responses that ask the client to sign in. */
    public static final String LOGIN_REQUIRED_HEADER = "X-Kafkador-Login-Required";

    private static final ObjectMapper MAPPER =
            new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * withHttpOnlyFalse lets browser scripts read the XSRF-TOKEN cookie and echo it back as a
     * header. The plain CsrfTokenRequestAttributeHandler compares that raw value. The apm and h2
     * console paths skip CSRF checks entirely. sameOrigin frame options allow the app to be framed
     * only by pages from its own origin.
     */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, AccessService accessService)
            throws Exception {
        AuthorizationManager<RequestAuthorizationContext> signedIn =
                (authentication, context) ->
                        new AuthorizationDecision(accessService.isAllowed(authentication.get()));

        http.authorizeHttpRequests(
                        requests ->
                                requests
                                        .requestMatchers(HttpMethod.OPTIONS, "/api/**")
                                        .permitAll()
                                        .requestMatchers(
                                                "/api/v1/setup/**",
                                                "/api/v1/app-info",
                                                "/api/v1/auth/**")
                                        .permitAll()
                                        .requestMatchers("/api/v1/apm/**")
                                        .permitAll()
                                        .requestMatchers("/api/**")
                                        .access(signedIn)
                                        .anyRequest()
                                        .permitAll())
                .csrf(
                        csrf ->
                                csrf
                                        .csrfTokenRepository(
                                                CookieCsrfTokenRepository.withHttpOnlyFalse())
                                        .csrfTokenRequestHandler(
                                                new CsrfTokenRequestAttributeHandler())
                                        .ignoringRequestMatchers(
                                                "/api/v1/apm/**", "/kafkador-h2/**"))
                .addFilterAfter(new CsrfCookieFilter(), BasicAuthenticationFilter.class)
                .cors(Customizer.withDefaults())
                .exceptionHandling(
                        exceptions ->
                                exceptions
                                        .authenticationEntryPoint(
                                                (request, response, e) -> loginRequired(response))
                                        .accessDeniedHandler(
                                                (request, response, e) -> {
                                                    // A missing or mismatched CSRF token reaches this
                                                    // handler as a CsrfException and gets a 403 with a
                                                    // reload hint. Any other denial, such as
                                                    // AccessService refusing, is reported as a 401
                                                    // sign-in prompt, the same as a missing
                                                    // authentication.
                                                    if (e instanceof CsrfException) {
                                                        write(
                                                                response,
                                                                HttpStatus.FORBIDDEN,
                                                                "This request is missing its"
                                                                        + " security token. Reload"
                                                                        + " the page and try"
                                                                        + " again.");
                                                    } else {
                                                        loginRequired(response);
                                                    }
                                                }))
                .headers(headers -> headers.frameOptions(frame -> frame.sameOrigin()))
                .formLogin(configurer -> configurer.disable())
                .httpBasic(configurer -> configurer.disable())
                .logout(configurer -> configurer.disable())
                .requestCache(cache -> cache.disable());

        return http.build();
    }

    private static void loginRequired(HttpServletResponse response) throws IOException {
        // The header is set before write touches the writer, so it is in place before any body
        // output can commit the response.
        response.setHeader(LOGIN_REQUIRED_HEADER, "true");
        write(response, HttpStatus.UNAUTHORIZED, "Sign in to use Kafkador.");
    }

    private static void write(HttpServletResponse response, HttpStatus status, String message)
            throws IOException {
        response.setStatus(status.value());
        response.setContentType("application/json;charset=UTF-8");
        // The status appears twice: as the HTTP status and as the body's code string. For example,
        // UNAUTHORIZED gives status 401 and code "401".
        GenericResponse<Void> body =
                new GenericResponse.Builder<Void>()
                        .code(String.valueOf(status.value()))
                        .message(message)
                        .failed(status)
                        .getBody();
        // The shared MAPPER leaves null fields out, so the body carries only what the builder
        // filled in.
        response.getWriter().write(MAPPER.writeValueAsString(body));
    }

    /** Forces the deferred CSRF token to render so its {@code XSRF-TOKEN} cookie is refreshed. */
    static final class CsrfCookieFilter extends OncePerRequestFilter {
        @Override
        protected void doFilterInternal(
                HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            // The token is read from the request attribute keyed by the CsrfToken class name. The
            // null check covers requests that carry no such attribute.
            CsrfToken token = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
            // Reading the value loads the deferred token, which lets the cookie repository write
            // XSRF-TOKEN on this response. Without the read, the cookie would appear only when
            // some later code happened to read the token.
            if (token != null) token.getToken();
            // The chain always continues, so this filter never blocks a request itself.
            chain.doFilter(request, response);
        }
    }
}
