/*
 * Contract for creating loggers, either unbound or bound to a class.
 */
package com.telvitec.coupler.logging.spi;

import com.telvitec.coupler.logging.CouplerLogger;

public interface CouplerLoggerFactory {
  CouplerLogger getLogger();
  CouplerLogger getLogger(Class<?> clazz);
}
