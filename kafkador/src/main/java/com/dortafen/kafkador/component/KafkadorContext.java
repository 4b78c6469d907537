/*
 * Each Service constant pairs the key used in the services.{key}.implementation setting with the
 * name of a default implementation; Lombok generates the constructor and getters.
 */
package com.dortafen.kafkador.component;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The services whose implementation kafkador.services.{key}.implementation may choose. */
@Component
public class KafkadorContext {

  @Getter
  @RequiredArgsConstructor
  public enum Service {
    AGENT("agent", "AgentService"),
    ALERT("alert", "AlertService"),
    CONNECTION("connection", "ConnectionService");

    private final String key;
    private final String defaultImplementation;
  }
}
