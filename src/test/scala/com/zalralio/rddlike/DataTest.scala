/*
 * Runs ArrayData, ListData and ArraySeqData through the same expectations, so every form must give
 * the same results in the same order. checkData covers element operations and actions on one fixed
 * input, and checkPairs covers key-value operations after toPairs. doubleForms builds each form's
 * DoubleData for the statistics and histogram tests. Results are copied into a Seq by seq before
 * comparison.
 */
package com.zalralio.rddlike

import java.io.FileNotFoundException
import java.nio.file.Files

import scala.collection.mutable

import org.junit.Assert._
import org.junit.Test

class DataTest {

  /**
   * A Seq compares by elements, while an Array would compare by reference in assertEquals.
   */
  def seq[A](d: Data[A]): Seq[A] = d.toArray.toSeq

  def checkData(d: Data[Int]): Unit = {
    val s = Seq(3, 1, 2, 2)
    assertEquals(4L, d.count())
    assertEquals(2, d.count(_ == 2))
    assertEquals(Seq(6, 2, 4, 4), seq(d.map(_ * 2)))
    assertEquals(Seq(3, 3, 1, 1, 2, 2, 2, 2), seq(d.flatMap(x => Seq(x, x))))
    assertEquals(Seq(3, 2, 2), seq(d.filter(_ > 1)))
    // distinct keeps the first occurrence of each value in input order, so 3, 1, 2 and not a
    // sorted or hashed order.
    assertEquals(Seq(3, 1, 2), seq(d.distinct()))
    assertEquals(s ++ s, seq(d ++ d))
    val (left, right) = d.zip(d.map(_ * 10)).unzip[Int, Int]
    assertEquals((s, s.map(_ * 10)), (seq(left), seq(right)))
    assertEquals(Seq(1, 2, 2, 3), seq(d.sortBy(identity)))
    assertEquals(8, d.reduce(_ + _))
    assertEquals(8, d.fold(0)(_ + _))
    // The result "3122" shows the elements folded in input order within a single partition.
    assertEquals("3122", d.aggregate("")(_ + _, _ + _))
    assertEquals(Seq(3, 1), d.take(2).toSeq)
    assertEquals(2, d.last())
    assertTrue(d.forall(_ > 0))
    assertFalse(d.forall(_ > 1))
    val (big, small) = d.partition(_ > 1)
    assertEquals((Seq(3, 2, 2), Seq(1)), (seq(big), seq(small)))
    // The order of groups is not fixed, so they are sorted by key and each group becomes a List
    // before comparison.
    assertEquals(Seq(0 -> List(2, 2), 1 -> List(3, 1)),
      seq(d.groupBy(_ % 2)).map { case (k, vs) => (k, vs.toList) }.sortBy(_._1))
    // Indices are Long and start at 0, and the duplicate 2s get separate indices.
    assertEquals(Seq(3 -> 0L, 1 -> 1L, 2 -> 2L, 2 -> 3L), seq(d.zipWithIndex()))
    assertEquals(Seq(3 -> 30, 1 -> 10, 2 -> 20, 2 -> 20), seq(d.zipByIndex(d.map(_ * 10))))
    // Only partition index 0 appears, and its sum 3+1+2+2=8 shows that all four elements sit in
    // one partition.
    assertEquals(Seq(0 -> 8), seq(d.mapPartitionsWithIndex((i, it) => Iterator(i -> it.sum))))
  }

  @Test def dataOpsOnEachForm(): Unit = {
    checkData(new ArrayData(Array(3, 1, 2, 2)))
    checkData(new ListData(List(3, 1, 2, 2)))
    checkData(new ArraySeqData(mutable.ArraySeq(3, 1, 2, 2)))
  }

  def checkPairs(p: PairsData[String, Int]): Unit = {
    // For key "a", the values are 1+3=4, and sortByKey makes the result order fixed.
    assertEquals(Seq("a" -> 4, "b" -> 2), seq(p.reduceByKey(_ + _).sortByKey))
    assertEquals(Seq("a" -> "13", "b" -> "2"), seq(p.aggregateByKey("")(_ + _, _ + _).sortByKey))
    assertEquals(Seq("a" -> 1, "a" -> 3, "b" -> 2), seq(p.sortByKey))
    // The join keeps only keys present on both sides, so "c" drops out and each left "a" pairs
    // with the one right value 5, in left order.
    assertEquals(Seq("a" -> (1, 5), "a" -> (3, 5)), seq(p.join(new ListData(List("c" -> 0, "a" -> 5)).toPairs[String, Int])))
    assertEquals(Seq(1, 2, 3), seq(p.values()))
    assertEquals(Seq(1, 3), p.lookup("a"))
    // A missing key throws rather than giving an empty Seq.
    assertThrows(classOf[NoSuchElementException], () => p.lookup("z"))
  }

  @Test def pairsOpsOnEachForm(): Unit = {
    val pairs = Seq("a" -> 1, "b" -> 2, "a" -> 3)
    checkPairs(new ArrayData(pairs.toArray).toPairs[String, Int])
    checkPairs(new ListData(pairs.toList).toPairs[String, Int])
    checkPairs(new ArraySeqData(mutable.ArraySeq(pairs: _*)).toPairs[String, Int])
  }

  /**
   * The mean is 40/8=5, and the squared deviations 9+1+1+1+0+0+4+16=32 give 32/8=4 and a standard
   * deviation of 2, dividing by n and not n-1.
   */
  val values = Seq(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0)

  def doubleForms(xs: Seq[Double]): Seq[DoubleData] = Seq(
    new ArrayData(xs.toArray).toDoubles,
    new ListData(xs.toList).toDoubles,
    new ArraySeqData(mutable.ArraySeq(xs: _*)).toDoubles)

  @Test def statisticsOnEachForm(): Unit = doubleForms(values).foreach { d =>
    // The expected fields match min 2, max 9, sum 40, mean 5 and count 8 for these values.
    assertEquals(DoubleStats(2.0, 9.0, 40.0, 5.0, 8), d.stats)
    assertEquals(5.0, d.mean, 0.0)
    assertEquals(40.0, d.sum, 0.0)
    assertEquals(2.0, d.stdev, 1e-12)
  }

  /**
   * The range 0 to 10 split into 4 gives a width of 2.5. The values 0.0 and 1.0 fall in the first
   * bucket, 2.5 in the second, 5.0 in the third, and the top value 10.0 counts in the last bucket
   * instead of being left out.
   */
  @Test def histogramBucketsWithTopValueInLastBucket(): Unit = doubleForms(Seq(0.0, 1.0, 2.5, 5.0, 10.0)).foreach { d =>
    val (buckets, counts) = d.histogram(4)
    assertEquals(Seq(0.0, 2.5, 5.0, 7.5, 10.0), buckets.toSeq)
    assertEquals(Seq(2L, 1L, 1L, 1L), counts.toSeq)
  }

  @Test def histogramRules(): Unit = {
    // Empty input and NaN both throw. When every value is equal, there is one bucket [3, 3]
    // holding all three, whatever count is requested. Zero buckets is rejected as an illegal
    // argument.
    assertThrows(classOf[UnsupportedOperationException], () => doubleForms(Nil).head.histogram(2))
    assertThrows(classOf[UnsupportedOperationException], () => doubleForms(Seq(1.0, Double.NaN)).head.histogram(2))
    val (buckets, counts) = doubleForms(Seq(3.0, 3.0, 3.0)).head.histogram(5)
    assertEquals((Seq(3.0, 3.0), Seq(3L)), (buckets.toSeq, counts.toSeq))
    assertThrows(classOf[IllegalArgumentException], () => doubleForms(Seq(1.0, 2.0)).head.histogram(0))
  }

  /**
   * The trailing newline adds no empty last line, and reading after the file is deleted throws
   * FileNotFoundException.
   */
  @Test def readsFileLines(): Unit = {
    val file = Files.createTempFile("rddlike", ".txt")
    Files.write(file, "one\ntwo\n".getBytes("UTF-8"))
    assertEquals(Seq("one", "two"), seq(ArrayData.fromURI(file.toUri)))
    Files.delete(file)
    assertThrows(classOf[FileNotFoundException], () => ArrayData.fromURI(file.toUri))
  }
}
