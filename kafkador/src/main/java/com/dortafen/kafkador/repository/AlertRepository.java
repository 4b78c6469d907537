/*
 * Spring Data JPA access to Alert entities, keyed by Integer id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.Alert;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlertRepository extends JpaRepository<Alert, Integer> {
}
