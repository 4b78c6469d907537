/*
 * Reports the application version from the build properties once resolved at construction, falling
 * back to a fixed development label.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.domain.dto.AppInfoDto;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** The app's version from the build properties, or "development" when there is none. */
@RestController
@RequestMapping("/api/v1/app-info")
public class AppInfoController {

  static final String DEVELOPMENT = "development";

  private final String version;

  public AppInfoController(ObjectProvider<BuildProperties> buildProperties) {
    // getIfAvailable returns null when no BuildProperties bean exists, as when the app runs
    // without build information.
    BuildProperties build = buildProperties.getIfAvailable();
    // The fallback also applies when build properties exist but carry no version.
    this.version = (build != null && build.getVersion() != null) ? build.getVersion() : DEVELOPMENT;
  }

  @GetMapping
  public ResponseEntity<GenericResponse<AppInfoDto>> getAppInfo() {
    return new GenericResponse.Builder<AppInfoDto>()
        .data(new AppInfoDto().setVersion(version))
        .success(HttpStatus.OK);
  }
}
