/*
 * Checks that one provider's accumulators start from the given value and add with `+=` for Int,
 * Long, Double and (Int, Double) pairs.
 */
package com.zalralio.rddlike

import org.junit.Assert._
import org.junit.Test

class AccumulatorProviderTest {

  @Test def accumulatesFromTheGivenValue(): Unit = {
    val provider = AccumulatorProvider.apply
    val ints = provider.accumulator(10)
    ints += 1
    ints += 2
    val longs = provider.accumulator(5L)
    longs += 1L
    val doubles = provider.accumulator(0.5)
    doubles += 1.0
    val pairs = provider.accumulator((1, 2.0))
    pairs += ((3, 0.5))
    // The expected values are 10+1+2=13, 5+1=6 and 0.5+1.0=1.5, and the pair adds element by
    // element to (4, 2.5).
    assertEquals((13, 6L, 1.5, (4, 2.5)), (ints.value(), longs.value(), doubles.value(), pairs.value()))
  }
}
