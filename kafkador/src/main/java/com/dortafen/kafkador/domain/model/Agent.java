/*
 * JPA entity for an agent with a name, a host and a status, with an integer id the database
 * generates on insert.
 */
package com.dortafen.kafkador.domain.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import com.dortafen.kafkador.domain.option.EntityStatus;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Agent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    private String host;
    private EntityStatus status;
}
