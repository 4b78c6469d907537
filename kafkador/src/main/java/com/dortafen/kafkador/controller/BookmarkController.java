/*
 * Reads, adds and removes bookmarks of a given entity type, each scoped to a cluster. Every
 * endpoint first takes the cluster id from the active connection and passes it to BookmarkService,
 * so the same request acts on different bookmarks depending on which connection is active.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.domain.dto.BookmarkDto;
import com.dortafen.kafkador.domain.options.BookmarkEntityType;
import com.dortafen.kafkador.service.BookmarkService;
import com.dortafen.kafkador.service.ConnectionService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** API for bookmarks, scoped to the active connection's cluster. */
@RestController
@RequestMapping("/api/v1/bookmarks")
@RequiredArgsConstructor
@Validated
public class BookmarkController {

  private final BookmarkService bookmarkService;
  private final ConnectionService connectionService;

  /** Returns the bookmarks of one type. */
  @GetMapping
  public ResponseEntity<GenericResponse<List<BookmarkDto>>> getBookmarks(
          @RequestParam BookmarkEntityType type) {
    // The type parameter is bound by Spring's string-to-enum conversion, so a value that names no
    // BookmarkEntityType fails binding before this method runs.
    String clusterId = connectionService.getActiveConnection().getClusterId();
    List<BookmarkDto> result = bookmarkService.getBookmarks(clusterId, type);

    return new GenericResponse.Builder<List<BookmarkDto>>()
            .data(result)
            .success(HttpStatus.OK);
  }

  /** Adds a bookmark. */
  @PostMapping
  public ResponseEntity<GenericResponse<BookmarkDto>> addBookmark(
          @Valid @RequestBody BookmarkDto request) {
    String clusterId = connectionService.getActiveConnection().getClusterId();
    // Only the entity type and id are taken from the body; the cluster comes from the active
    // connection, not from the client.
    BookmarkDto result =
        bookmarkService.addBookmark(clusterId, request.getEntityType(), request.getEntityId());

    // Answers 201 Created with the bookmark as the service returned it.
    return new GenericResponse.Builder<BookmarkDto>()
            .data(result)
            .success(HttpStatus.CREATED);
  }

  /** Removes a bookmark. */
  @DeleteMapping
  public ResponseEntity<Void> removeBookmark(
          @RequestParam BookmarkEntityType type,
          @RequestParam @NotBlank String id) {
    // The id was checked by @NotBlank, which is enforced on method parameters because the class is
    // @Validated.
    String clusterId = connectionService.getActiveConnection().getClusterId();
    bookmarkService.removeBookmark(clusterId, type, id);
    // Answers 204 with no body.
    return ResponseEntity.noContent().build();
  }
}
