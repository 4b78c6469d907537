package com.dortafen.kafkador.domain.options;

/** Authentication scheme used to call an external service endpoint. */
public enum ServiceAuthMethod {
    /** No authentication headers are sent. */
    NONE,
    /** HTTP Basic authentication using username and password credentials. */
    BASIC,
    /** Bearer token authentication using an API token. */
    BEARER
}
