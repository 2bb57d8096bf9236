/*
 * Factory that returns a fresh NoOpLogger on each call; the class argument is passed on and
 * ignored by that logger.
 */
package com.telvitec.coupler.logging.impl;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.spi.CouplerLoggerFactory;

public class NoOpLoggerFactory implements CouplerLoggerFactory {
  @Override
  public CouplerLogger getLogger() {
    return new NoOpLogger();
  }

  @Override
  public CouplerLogger getLogger(Class<?> clazz) {
    return new NoOpLogger(clazz);
  }
}
