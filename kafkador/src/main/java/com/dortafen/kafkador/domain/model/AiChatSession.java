/*
 * JPA entity for a chat session whose string id must be set before saving.
 */
package com.dortafen.kafkador.domain.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class AiChatSession {

    @Id
    private String id;
    private Date updateDateTime;
}
