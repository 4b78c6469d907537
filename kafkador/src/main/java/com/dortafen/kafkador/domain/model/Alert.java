/*
 * JPA entity for an alert, holding a generated integer id, the cluster id as text, a name, a
 * message and a creation time.
 */
package com.dortafen.kafkador.domain.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Alert {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String clusterId;
    private String name;
    private String message;
    private Date createDateTime;
}
