/*
 * JPA entity storing one configuration value under a key, optionally tied to a cluster id, with a
 * generated integer id.
 */
package com.dortafen.kafkador.domain.model;

import com.dortafen.kafkador.component.ConfigValueSchemaMigration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class KafkadorConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * Nothing here makes keys unique, per cluster or otherwise.
     */
    private String configKey;
    // The length ConfigValueSchemaMigration gives the column, so schema updates keep it.
    @Column(length = ConfigValueSchemaMigration.MAX_LENGTH)
    private String configValue;
    private String clusterId;
}
