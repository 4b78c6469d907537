/*
 * Spring Data JPA access to Metric entities, keyed by Integer id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.Metric;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetricRepository extends JpaRepository<Metric, Integer> {
}
