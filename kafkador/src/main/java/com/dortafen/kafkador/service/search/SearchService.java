package com.dortafen.kafkador.service.search;

import com.dortafen.kafkador.domain.dto.SearchResult;

import java.util.List;

/**
 * Searches what Kafkador shows.
 */
public interface SearchService {

  /**
   * The results matching {@code query}.
   *
   * @param query the words to search for.
   */
  List<SearchResult> search(String query);

}
