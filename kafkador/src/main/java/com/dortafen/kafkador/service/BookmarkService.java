/*
 * Stores per-cluster bookmarks of entities through BookmarkRepository and lists them as DTOs.
 * Adding checks for an existing row before saving, so the same bookmark is never stored twice.
 * Entity ids are trimmed on add and remove so padded input matches stored ids.
 */
package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.BookmarkDto;
import com.dortafen.kafkador.domain.model.Bookmark;
import com.dortafen.kafkador.domain.options.BookmarkEntityType;
import com.dortafen.kafkador.repository.BookmarkRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persists the favorite resources of a cluster.
 */
@Service("BookmarkService")
@RequiredArgsConstructor
public class BookmarkService {

    private final BookmarkRepository bookmarkRepository;

    /**
     * Returns the bookmarks newest first, with each DTO carrying only entity type and id; the row
     * id and creation time are dropped.
     */
    public List<BookmarkDto> getBookmarks(String clusterId, BookmarkEntityType entityType) {
        return bookmarkRepository.findByClusterIdAndEntityTypeOrderByCreateDateTimeDesc(clusterId, entityType)
                .stream()
                .map(b -> new BookmarkDto()
                        .setEntityType(b.getEntityType())
                        .setEntityId(b.getEntityId()))
                .toList();
    }

    /**
     * Keeps the existence check and the save in one transaction.
     */
    @Transactional
    public BookmarkDto addBookmark(String clusterId, BookmarkEntityType entityType, String entityId) {
        // Trimming turns " orders " into "orders", so both inputs refer to one bookmark.
        String id = entityId.trim();
        // An existing bookmark makes this a no-op, but the same DTO is returned either way.
        if (bookmarkRepository.findByClusterIdAndEntityTypeAndEntityId(clusterId, entityType, id).isEmpty()) {
            Bookmark bookmark = new Bookmark();
            // The primary key is a random UUID string, unrelated to the entity id.
            bookmark.setId(UUID.randomUUID().toString());
            bookmark.setClusterId(clusterId);
            bookmark.setEntityType(entityType);
            bookmark.setEntityId(id);
            bookmark.setCreateDateTime(new Date());
            bookmarkRepository.save(bookmark);
        }
        return new BookmarkDto().setEntityType(entityType).setEntityId(id);
    }

    @Transactional
    public void removeBookmark(String clusterId, BookmarkEntityType entityType, String entityId) {
        // A missing bookmark is ignored, so removing the same one twice doesn't throw.
        bookmarkRepository.findByClusterIdAndEntityTypeAndEntityId(clusterId, entityType, entityId.trim())
                .ifPresent(bookmarkRepository::delete);
    }
}
