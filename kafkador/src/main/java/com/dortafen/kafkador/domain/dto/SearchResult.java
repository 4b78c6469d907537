package com.dortafen.kafkador.domain.dto;

/** Named by SearchService; nothing builds or reads one yet. */
public class SearchResult {
}
