/*
 * Factory that returns a new CouplerLoggerImpl on every call, either unbound or bound to the given
 * class.
 */
package com.telvitec.coupler.logging.impl;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.spi.CouplerLoggerFactory;

public class CouplerLoggerFactoryImpl implements CouplerLoggerFactory {

  @Override
  public CouplerLogger getLogger() {
    return new CouplerLoggerImpl();
  }

  @Override
  public CouplerLogger getLogger(Class<?> clazz) {
    return new CouplerLoggerImpl(clazz);
  }
}
