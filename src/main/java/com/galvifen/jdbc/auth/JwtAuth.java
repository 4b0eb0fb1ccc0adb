/*
 * Copies a bearer token from the configured Authorization header onto the request, adding the
 * Bearer prefix when it is missing.
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtAuth implements AuthApplier {
  private static final Logger logger = LoggerFactory.getLogger(JwtAuth.class);

  @Override
  public final void apply(ApiConfig config, Request.Builder requestBuilder) {
    // Token Auth
    String bearerToken;
    // Without a configured Authorization header nothing is added to the request; only a warning is
    // logged.
    if ((bearerToken = config.getHeaders().get("Authorization")) == null) {
      logger.warn("Selected JWT auth type but did not provide any token");
      return;
    }
    // A value already starting with Bearer passes as is, so abc becomes Bearer abc while Bearer
    // abc stays unchanged.
    if (bearerToken.startsWith("Bearer")) {
      requestBuilder.addHeader("Authorization", bearerToken);
    } else {
      requestBuilder.addHeader("Authorization", "Bearer " + bearerToken);
    }
  }
}
