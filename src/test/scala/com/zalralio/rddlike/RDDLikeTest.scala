/*
 * Exercises the RDDLike type class and its syntax through generic functions, each run with several
 * of the IndexedSeq, List and Array instances so that one expected value covers them all.
 * Transformations and actions need only RDDLike. Grouping, zipping and key-value operations also
 * take a PairRDDLike, and building from an array or a file path needs RDDLikeCreate.
 */
package com.zalralio.rddlike

import java.io.FileNotFoundException
import java.nio.file.Files

import com.zalralio.rddlike.syntax._
import org.junit.Assert._
import org.junit.Test

class RDDLikeTest {

  /**
   * Traced: 3,1,2,2,4 filtered to 3,2,2,4, made distinct as 3,2,4, and sorted descending to 4,3,2.
   * It expands to 4,40,3,30,2,20, gains "!", and is prefixed with partition index 0.
   */
  def transform[F[_] : RDDLike](fa: F[Int], other: F[Int]): F[String] =
    (fa ++ other).cache().filter(_ > 1).distinct().sortBy(x => -x)
      .flatMap(x => Seq(x, x * 10)).map(_.toString)
      .mapPartitions(_.map(_ + "!"))
      .mapPartitionsWithIndex((i, it) => it.map(i + ":" + _))

  @Test def transformsOnEachInstance(): Unit = {
    val expected = Seq("0:4!", "0:40!", "0:3!", "0:30!", "0:2!", "0:20!")
    // The explicit type argument makes F IndexedSeq rather than the inferred Vector.
    assertEquals(expected, transform[IndexedSeq](Vector(3, 1, 2), Vector(2, 4)))
    assertEquals(expected, transform(List(3, 1, 2), List(2, 4)))
    // The Array result is turned into a Seq because arrays compare by reference.
    assertEquals(expected, transform(Array(3, 1, 2), Array(2, 4)).toSeq)
  }

  def checkActions[F[_] : RDDLike](fa: F[Int]): Unit = {
    assertEquals(3L, fa.count())
    assertFalse(fa.isEmpty())
    assertEquals(6, fa.fold(0)(_ + _))
    assertEquals("123", fa.aggregate("")(_ + _, _ + _))
    assertArrayEquals(Array(1, 2), fa.take(2))
    assertArrayEquals(Array(1, 2, 3), fa.toArray)
    assertEquals(3, fa.last())
    var seen = List.empty[Int]
    // foreach visits in order, and prepending each element reverses it, hence 3, 2, 1.
    fa.foreach(x => seen ::= x)
    assertEquals(List(3, 2, 1), seen)
  }

  def lastOf[F[_] : RDDLike](fa: F[Int]): Int = fa.last()

  @Test def actionsOnEachInstance(): Unit = {
    checkActions[IndexedSeq](Vector(1, 2, 3))
    checkActions(List(1, 2, 3))
    checkActions(Array(1, 2, 3))
    // last on an empty List throws rather than returning a default.
    assertThrows(classOf[NoSuchElementException], () => lastOf(List.empty[Int]))
  }

  /**
   * zip stops at the shorter side, so "b" has no length and drops out of both zip and zipByIndex.
   * zipWithIndex still numbers all three words with Long indices.
   */
  def groupAndZip[F[_] : RDDLike](words: F[String], lengths: F[Int])(implicit P: PairRDDLike[F]): Unit = {
    assertEquals(Seq(1 -> List("a", "b"), 2 -> List("cc")),
      words.groupBy(_.length).map { case (k, vs) => (k, vs.toList) }.sortBy(_._1).toArray.toSeq)
    val (ws, ls) = words.zip(lengths).unzip[String, Int]
    assertEquals(Seq("a", "cc"), ws.toArray.toSeq)
    assertEquals(Seq(1, 2), ls.toArray.toSeq)
    assertEquals(Seq("a" -> 0L, "cc" -> 1L, "b" -> 2L), words.zipWithIndex().toArray.toSeq)
    assertEquals(Seq("a" -> 1, "cc" -> 2), words.zipByIndex(lengths).toArray.toSeq)
  }

  @Test def groupsAndZips(): Unit = {
    groupAndZip[IndexedSeq](Vector("a", "cc", "b"), Vector(1, 2))
    groupAndZip(Array("a", "cc", "b"), Array(1, 2))
  }

  def keyValue[F[_] : RDDLike](pairs: F[(String, Int)], other: F[(String, String)])(implicit P: PairRDDLike[F]): Unit = {
    assertEquals(Seq("a" -> 4, "b" -> 2), pairs.reduceByKey(_ + _).sortByKey.toArray.toSeq)
    assertEquals(Seq("a" -> "13", "b" -> "2"), pairs.aggregateByKey("")(_ + _, _ + _).sortByKey.toArray.toSeq)
    // The join keeps left order and pairs each left row with its matching right value, and the
    // unmatched right key "c" is dropped.
    assertEquals(Seq("a" -> (1, "x"), "b" -> (2, "y"), "a" -> (3, "x")), pairs.join(other).toArray.toSeq)
    assertEquals(Seq("a", "b", "a"), pairs.keys().toArray.toSeq)
    assertEquals(Seq(1, 2, 3), pairs.values().toArray.toSeq)
    assertEquals(Seq("a" -> 1, "a" -> 3, "b" -> 2), pairs.sortByKey.toArray.toSeq)
  }

  @Test def keyValueOps(): Unit = {
    keyValue[IndexedSeq](Vector("a" -> 1, "b" -> 2, "a" -> 3), Vector("c" -> "z", "b" -> "y", "a" -> "x"))
    keyValue(Array("a" -> 1, "b" -> 2, "a" -> 3), Array("c" -> "z", "b" -> "y", "a" -> "x"))
  }

  /**
   * Both the array and the path string become F through RDDLikeCreate, and the file is read as one
   * element per line.
   */
  def build[F[_] : RDDLike : RDDLikeCreate](path: String): (Seq[Int], Seq[String]) =
    (Array(1, 2).create().toArray.toSeq, path.fromUri.toArray.toSeq)

  @Test def createsFromArrayAndFile(): Unit = {
    val file = Files.createTempFile("rddlike", ".txt")
    Files.write(file, "one\ntwo\n".getBytes("UTF-8"))
    val expected = (Seq(1, 2), Seq("one", "two"))
    assertEquals(expected, build[IndexedSeq](file.toString))
    assertEquals(expected, build[List](file.toString))
    assertEquals(expected, build[Array](file.toString))
    Files.delete(file)
    // Reading a deleted path throws FileNotFoundException.
    assertThrows(classOf[FileNotFoundException], () => build[List](file.toString))
  }
}
