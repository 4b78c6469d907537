/*
 * Spring Data JPA lookups of Bookmark entities by cluster, entity type and entity id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.Bookmark;
import com.dortafen.kafkador.domain.options.BookmarkEntityType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BookmarkRepository extends JpaRepository<Bookmark, String> {

    /**
     * Returns bookmarks newest first by creation time.
     */
    List<Bookmark> findByClusterIdAndEntityTypeOrderByCreateDateTimeDesc(String clusterId, BookmarkEntityType entityType);

    /**
     * Returns an empty Optional when nothing matches; BookmarkService relies on this to skip
     * duplicates.
     */
    Optional<Bookmark> findByClusterIdAndEntityTypeAndEntityId(String clusterId, BookmarkEntityType entityType, String entityId);
}
