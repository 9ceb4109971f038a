/*
 * Checks that a LazyLogging logger takes the runtime class's name, so a subclass's logger is named
 * after the subclass and not its parent.
 */
package com.zalralio.rddlike

import org.junit.Assert._
import org.junit.Test

class LoggingBase extends LazyLogging

class LoggingChild extends LoggingBase

class LazyLoggingTest {

  @Test def loggerNamedAfterRuntimeClass(): Unit = {
    assertEquals(classOf[LoggingBase].getName, new LoggingBase().logger.getName)
    assertEquals(classOf[LoggingChild].getName, new LoggingChild().logger.getName)
  }
}
