/*
 * Declares an interface with no methods, so implementers take on no contract.
 */
package com.dortafen.kafkador.service.integration;

public interface IntegrationService {
}
