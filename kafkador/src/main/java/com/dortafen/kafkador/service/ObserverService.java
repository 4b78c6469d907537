/*
 * Declares one operation that captures, for the given cluster id, what one observer configuration
 * describes.
 */
package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.ObserverConfigDto;

import org.springframework.stereotype.Service;

@Service
public interface ObserverService {

    void capture(String clusterId, ObserverConfigDto.Observer observer);
}
