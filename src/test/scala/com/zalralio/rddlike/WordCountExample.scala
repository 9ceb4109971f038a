package com.zalralio.rddlike

import java.io.File

import com.zalralio.rddlike.syntax._

/**
 * What a caller writes: the words of a text file counted by one function written against any
 * RDDLike, then the statistics and a histogram of the file's line lengths through ArrayData.
 */
object WordCountExample {

  def wordCount[F[_] : RDDLike](lines: F[String])(implicit P: PairRDDLike[F]): F[(String, Int)] =
    lines.flatMap(_.split("\\s+").filter(_.nonEmpty)).map(w => (w, 1)).reduceByKey(_ + _).sortByKey

  def readLines[F[_] : RDDLikeCreate](path: String): F[String] = path.fromUri

  def main(args: Array[String]): Unit = {
    val path = args(0)
    wordCount(readLines[IndexedSeq](path)).foreach { case (word, n) => println(s"$word\t$n") }

    val lengths = ArrayData.fromURI(new File(path).toURI).map(_.length.toDouble).toDoubles
    println(lengths.stats)
    val (buckets, counts) = lengths.histogram(4)
    println("buckets: " + buckets.mkString(" "))
    println("counts:  " + counts.mkString(" "))
  }
}
