package com.dortafen.kafkador.component;

import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The HTTP session of the current request. */
@Component
public class SessionHolder {

  /** The current request's session, made when missing. */
  public HttpSession getSession() {
    return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
        .getRequest()
        .getSession(true);
  }
}
