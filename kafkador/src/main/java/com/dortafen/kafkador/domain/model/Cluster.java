/*
 * JPA entity for a saved cluster, keyed by an assigned string id separate from clusterId.
 */
package com.dortafen.kafkador.domain.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Cluster {

    @Id
    private String id;
    private String clusterId;
    private String name;
    private String host;
    private String port;
}
