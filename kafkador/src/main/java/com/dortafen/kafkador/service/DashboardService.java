/*
 * Registers an empty Spring service bean holding no state or methods.
 */
package com.dortafen.kafkador.service;

import org.springframework.stereotype.Service;

@Service
public class DashboardService {
}
