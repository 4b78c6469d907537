/*
 * JPA entity bookmarking one entity of a cluster, with a string id that must be set before saving.
 */
package com.dortafen.kafkador.domain.model;

import com.dortafen.kafkador.domain.options.BookmarkEntityType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Bookmark {

    @Id
    private String id;
    private String clusterId;
    /**
     * Stored as the constant's name, so reordering the enum leaves stored rows intact.
     */
    @Enumerated(EnumType.STRING)
    private BookmarkEntityType entityType;
    private String entityId;
    private Date createDateTime;
}
