package com.rennemex.victor;

/** Application-specific resources. */
public final class R {

  private R() {
    // Prevent instantiation
  }
}
