/*
 * Gives any class that mixes it in an SLF4J logger named for its runtime class, created on first
 * use.
 */
package com.zalralio.rddlike

import org.slf4j.LoggerFactory

trait LazyLogging {

  lazy val logger = LoggerFactory.getLogger(this.getClass)

}
