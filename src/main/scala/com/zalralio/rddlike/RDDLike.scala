/*
 * Three type classes give local collections a distributed-collection style API over a container F:
 * RDDLike covers element operations, PairRDDLike covers collections of key/value tuples, and
 * RDDLikeCreate builds an F from an array or a text file. Each companion object holds implicit
 * instances for IndexedSeq, List and Array (PairRDDLike only for IndexedSeq and Array), which
 * implicit search finds when code asks for, say, RDDLike[List]. Every instance forwards to the
 * matching standard collection method, so all work is eager and in one thread. Partition-based
 * calls see the whole collection as a single partition numbered 0, and the instances hold no
 * state.
 */
package com.zalralio.rddlike

import scala.reflect.ClassTag
import scala.language.higherKinds

/**
 * The collection comes in the first parameter list and the operation in the second, so callers
 * write ev.map(xs)(f). The ClassTag bounds exist because Array instances must know the element
 * class at runtime to build a new Array[B].
 */
trait RDDLike[F[_]] {

  def ++[A : ClassTag](fa: F[A])(other: F[A]): F[A]

  def aggregate[A, B: ClassTag](fa: F[A])(zeroValue: B)(seqOp: (B, A) => B, combOp: (B, B) => B): B

  def cache[A](fa: F[A]): F[A]

  def count[A](fa: F[A]): Long

  def distinct[A](fa: F[A]): F[A]

  def filter[A](fa: F[A])(f: A => Boolean): F[A]

  def flatMap[A, B: ClassTag](fa: F[A])(f: A => TraversableOnce[B]): F[B]

  def fold[A](fa: F[A])(zeroValue: A)(op: (A, A) => A): A

  def foreach[A](fa: F[A])(f: A => Unit): Unit

  def groupBy[A, B: ClassTag](fa: F[A])(f: A => B): F[(B, Iterable[A])]

  def isEmpty[A](fa: F[A]): Boolean

  def last[A](fa: F[A]): A

  def map[A, B: ClassTag](fa: F[A])(f: A => B): F[B]

  def mapPartitions[A, B: ClassTag](fa: F[A])(
      f: Iterator[A] => Iterator[B],
      preservesPartitioning: Boolean = false): F[B]

  def mapPartitionsWithIndex[A, B: ClassTag](fa: F[A])(
      f: (Int, Iterator[A]) => Iterator[B],
      preservesPartitioning: Boolean = false): F[B]

  def sortBy[A, K : ClassTag : Ordering](fa: F[A])(f: A => K): F[A]

  def take[A: ClassTag](fa: F[A])(n: Int): Array[A]

  def toArray[A: ClassTag](fa: F[A]): Array[A]

  def unzip[A: ClassTag, B: ClassTag](fab: F[(A, B)]): (F[A], F[B])

  def zip[A, B: ClassTag](fa: F[A])(fb: F[B]): F[(A, B)]

  def zipWithIndex[A](fa: F[A]): F[(A, Long)]
}

object RDDLike {

  /**
   * Each method returns a new sequence built by the standard library and leaves the input
   * unchanged.
   */
  implicit object IndexedSeqRDDLike extends RDDLike[IndexedSeq] {

    def ++[A : ClassTag](fa: IndexedSeq[A])(other: IndexedSeq[A]): IndexedSeq[A] = fa ++ other

    /**
     * A sequential collection aggregates as a left fold with seqOp from zeroValue. For example,
     * zero 0 and seqOp adding string lengths over "ab","c" gives 0+2+1 = 3.
     */
    def aggregate[A, B : ClassTag](fa: IndexedSeq[A])(zeroValue: B)(seqOp: (B, A) => B, combOp: (B, B) => B): B = fa.aggregate(zeroValue)(seqOp, combOp)

    /**
     * A local collection is already in memory, so the argument is returned as is.
     */
    def cache[A](fa: IndexedSeq[A]): IndexedSeq[A] = fa

    /**
     * Int size is widened to Long to fit the shared signature.
     */
    def count[A](fa: IndexedSeq[A]): Long = fa.size

    /**
     * Keeps the first occurrence of each element in input order: 3,1,3,2 gives 3,1,2.
     */
    def distinct[A](fa: IndexedSeq[A]): IndexedSeq[A] = fa.distinct

    def filter[A](fa: IndexedSeq[A])(f: (A) => Boolean): IndexedSeq[A] = fa.filter(f)

    def flatMap[A, B : ClassTag](fa: IndexedSeq[A])(f: A => TraversableOnce[B]): IndexedSeq[B] = fa.flatMap(f)

    /**
     * zeroValue is used once as the start of the fold, so 0 with + over 1,2,3 gives 6.
     */
    def fold[A](fa: IndexedSeq[A])(zeroValue: A)(op: (A, A) => A): A = fa.fold(zeroValue)(op)

    def foreach[A](fa: IndexedSeq[A])(f: (A) => Unit): Unit = fa.foreach(f)

    /**
     * Groups come out in the grouping map's iteration order, not in order of first appearance.
     */
    def groupBy[A, B : ClassTag](fa: IndexedSeq[A])(f: (A) => B): IndexedSeq[(B, Iterable[A])] = fa.groupBy(f).toIndexedSeq

    def isEmpty[A](fa: IndexedSeq[A]): Boolean = fa.isEmpty

    /**
     * Throws on an empty sequence; check isEmpty first when that can happen.
     */
    def last[A](fa: IndexedSeq[A]): A = fa.last

    def map[A, B : ClassTag](fa: IndexedSeq[A])(f: (A) => B): IndexedSeq[B] = fa.map(f)

    // a local collection is treated as one single partition
    def mapPartitions[A, B : ClassTag](fa: IndexedSeq[A])(f: Iterator[A] => Iterator[B], preservesPartitioning: Boolean): IndexedSeq[B] =
      f(fa.iterator).toIndexedSeq

    def mapPartitionsWithIndex[A, B : ClassTag](fa: IndexedSeq[A])(f: (Int, Iterator[A]) => Iterator[B], preservesPartitioning: Boolean): IndexedSeq[B] =
      // f always receives partition index 0 with an iterator over every element. toIndexedSeq
      // drains that iterator before returning, and preservesPartitioning has no effect here.
      f(0, fa.iterator).toIndexedSeq

    /**
     * The standard sort is stable, so elements with equal keys keep their input order.
     */
    def sortBy[A, K : ClassTag : Ordering](fa: IndexedSeq[A])(f: (A) => K): IndexedSeq[A] = fa.sortBy(f)

    /**
     * n larger than the size returns every element, and n of zero or less returns an empty array.
     */
    def take[A: ClassTag](fa: IndexedSeq[A])(n: Int): Array[A] = fa.take(n).toArray

    def toArray[A : ClassTag](fa: IndexedSeq[A]): Array[A] = fa.toArray

    def unzip[A : ClassTag, B : ClassTag](fab: IndexedSeq[(A, B)]): (IndexedSeq[A], IndexedSeq[B]) = fab.unzip

    /**
     * The result is as long as the shorter input: 3 elements zipped with 2 gives 2 pairs.
     */
    def zip[A, B : ClassTag](fa: IndexedSeq[A])(fb: IndexedSeq[B]): IndexedSeq[(A, B)] = fa.zip(fb)

    /**
     * Int indices start at 0 and are widened to Long, so x,y becomes (x,0),(y,1).
     */
    def zipWithIndex[A](fa: IndexedSeq[A]): IndexedSeq[(A, Long)] = fa.zipWithIndex.map { case (a, i) => (a, i.toLong) }
  }

  /**
   * Same behaviour as the IndexedSeq instance, but results are Lists.
   */
  implicit object ListRDDLike extends RDDLike[List] {

    def ++[A : ClassTag](fa: List[A])(other: List[A]): List[A] = fa ++ other

    def aggregate[A, B : ClassTag](fa: List[A])(zeroValue: B)(seqOp: (B, A) => B, combOp: (B, B) => B): B = fa.aggregate(zeroValue)(seqOp, combOp)

    def cache[A](fa: List[A]): List[A] = fa

    /**
     * List size walks the whole list, so this costs time linear in its length.
     */
    def count[A](fa: List[A]): Long = fa.size

    def distinct[A](fa: List[A]): List[A] = fa.distinct

    def filter[A](fa: List[A])(f: (A) => Boolean): List[A] = fa.filter(f)

    def flatMap[A, B : ClassTag](fa: List[A])(f: A => TraversableOnce[B]): List[B] = fa.flatMap(f)

    def fold[A](fa: List[A])(zeroValue: A)(op: (A, A) => A): A = fa.fold(zeroValue)(op)

    def foreach[A](fa: List[A])(f: (A) => Unit): Unit = fa.foreach(f)

    /**
     * to[List] turns the grouping map's pairs into a List, keeping the map's iteration order.
     */
    def groupBy[A, B : ClassTag](fa: List[A])(f: (A) => B): List[(B, Iterable[A])] = fa.groupBy(f).to[List]

    def isEmpty[A](fa: List[A]): Boolean = fa.isEmpty

    def last[A](fa: List[A]): A = fa.last

    def map[A, B : ClassTag](fa: List[A])(f: (A) => B): List[B] = fa.map(f)

    /**
     * to[List] drains f's iterator eagerly, and the whole list is the single partition.
     */
    def mapPartitions[A, B : ClassTag](fa: List[A])(f: Iterator[A] => Iterator[B], preservesPartitioning: Boolean): List[B] = f(fa.iterator).to[List]

    def mapPartitionsWithIndex[A, B : ClassTag](fa: List[A])(f: (Int, Iterator[A]) => Iterator[B], preservesPartitioning: Boolean): List[B] = f(0, fa.iterator).to[List]

    def sortBy[A, K : ClassTag : Ordering](fa: List[A])(f: A => K): List[A] = fa.sortBy(f)

    def take[A : ClassTag](fa: List[A])(n: Int): Array[A] = fa.take(n).toArray

    def toArray[A : ClassTag](fa: List[A]): Array[A] = fa.toArray

    def unzip[A : ClassTag, B : ClassTag](fab: List[(A, B)]): (List[A], List[B]) = fab.unzip

    def zip[A, B : ClassTag](fa: List[A])(fb: List[B]): List[(A, B)] = fa.zip(fb)

    def zipWithIndex[A](fa: List[A]): List[(A, Long)] = fa.zipWithIndex.map { case (a, i) => (a, i.toLong) }
  }

  /**
   * ClassTag bounds let map, flatMap, filter and similar calls allocate arrays of the right
   * element class.
   */
  implicit object ArrayRDDLike extends RDDLike[Array] {

    def ++[A : ClassTag](fa: Array[A])(other: Array[A]): Array[A] = fa ++ other

    def aggregate[A, B : ClassTag](fa: Array[A])(zeroValue: B)(seqOp: (B, A) => B, combOp: (B, B) => B): B = fa.aggregate(zeroValue)(seqOp, combOp)

    def cache[A](fa: Array[A]): Array[A] = fa

    def count[A](fa: Array[A]): Long = fa.size

    def distinct[A](fa: Array[A]): Array[A] = fa.distinct

    def filter[A](fa: Array[A])(f: (A) => Boolean): Array[A] = fa.filter(f)

    def flatMap[A, B : ClassTag](fa: Array[A])(f: A => TraversableOnce[B]): Array[B] = fa.flatMap(f)

    def fold[A](fa: Array[A])(zeroValue: A)(op: (A, A) => A): A = fa.fold(zeroValue)(op)

    def foreach[A](fa: Array[A])(f: (A) => Unit): Unit = fa.foreach(f)

    /**
     * Each group's values arrive as an Array and are turned into an IndexedSeq, because an Array
     * is not an Iterable[A].
     */
    def groupBy[A, B : ClassTag](fa: Array[A])(f: (A) => B): Array[(B, Iterable[A])] = fa.groupBy(f).toArray.map { case (b, arr) => (b, arr.toIndexedSeq) }

    def isEmpty[A](fa: Array[A]): Boolean = fa.isEmpty

    def last[A](fa: Array[A]): A = fa.last

    def map[A, B : ClassTag](fa: Array[A])(f: (A) => B): Array[B] = fa.map(f)

    def mapPartitions[A, B : ClassTag](fa: Array[A])(f: Iterator[A] => Iterator[B], preservesPartitioning: Boolean): Array[B] = f(fa.iterator).toArray

    def mapPartitionsWithIndex[A, B : ClassTag](fa: Array[A])(f: (Int, Iterator[A]) => Iterator[B], preservesPartitioning: Boolean): Array[B] =
      f(0, fa.iterator).toArray

    def sortBy[A, K : ClassTag : Ordering](fa: Array[A])(f: (A) => K): Array[A] =
      fa.sortBy(f)

    def take[A : ClassTag](fa: Array[A])(n: Int): Array[A] = fa.take(n)

    /**
     * Returns the same array instance, so writes through either reference are seen by both.
     */
    def toArray[A : ClassTag](fa: Array[A]): Array[A] = fa

    def unzip[A : ClassTag, B : ClassTag](fab: Array[(A, B)]): (Array[A], Array[B]) = fab.unzip

    def zip[A, B : ClassTag](fa: Array[A])(fb: Array[B]): Array[(A, B)] = fa.zip(fb)

    def zipWithIndex[A](fa: Array[A]): Array[(A, Long)] = fa.zipWithIndex.map { case (a, i) => (a, i.toLong) }
  }
}

/**
 * Key-based operations over an F of (key, value) tuples, kept apart from RDDLike because they only
 * make sense for pairs.
 */
trait PairRDDLike[F[_]] {

  def aggregateByKey[K : ClassTag, V: ClassTag, U : ClassTag](fa: F[(K, V)])(zeroValue: U)(seqOp: (U, V) => U, combOp: (U, U) => U): F[(K, U)]

  def join[K : ClassTag, V : ClassTag, W : ClassTag](fa: F[(K, V)])(fb: F[(K, W)]): F[(K, (V, W))]

  def keys[K : ClassTag, V : ClassTag](fa: F[(K,V)]): F[K]

  def reduceByKey[K : ClassTag, V : ClassTag](fa: F[(K, V)])(f: (V, V) => V): F[(K, V)]

  def sortByKey[K : ClassTag : Ordering, V : ClassTag, P <: Product2[K, V] : ClassTag](fa: F[(K, V)]): F[(K, V)]

  def values[K : ClassTag, V : ClassTag](fa: F[(K,V)]): F[V]
}

object PairRDDLike {

  implicit object IndexedSeqPairRDD extends PairRDDLike[IndexedSeq] {

    def aggregateByKey[K: ClassTag, V: ClassTag, U: ClassTag](fa: IndexedSeq[(K, V)])
                                                    (zeroValue: U)
                                                    (seqOp: (U, V) => U, combOp: (U, U) => U): IndexedSeq[(K, U)] =
      // Groups pairs by key, then folds each group's values from zeroValue with seqOp. For
      // example, (a,1),(b,2),(a,3) with zero 0 and + gives (a,4) and (b,2), in the map's order.
      fa.groupBy(_._1).map { case (k, vs) =>
        val values = vs.map(_._2)
        (k, values.aggregate(zeroValue)(seqOp, combOp))}.toIndexedSeq

    // pairs the elements by key
    def join[K: ClassTag, V: ClassTag, W: ClassTag](fa: IndexedSeq[(K, V)])(fb: IndexedSeq[(K, W)]): IndexedSeq[(K, (V, W))] = {
      // Each element of fa meets every element of fb with an equal key, in fa's order, and keys
      // found on one side alone are dropped. For example, (a,1),(b,2) joined with (x,9),(a,8)
      // gives (a,(1,8)).
      val right = fb.groupBy(_._1)
      fa.flatMap { case (k, v) => right.getOrElse(k, Nil).map { case (_, w) => k -> (v, w) } }
    }

    def keys[K: ClassTag, V: ClassTag](fa: IndexedSeq[(K, V)]): IndexedSeq[K] = fa.map(_._1)

    def reduceByKey[K: ClassTag, V: ClassTag](fa: IndexedSeq[(K, V)])(f: (V, V) => V): IndexedSeq[(K, V)] =
      // groupBy never yields an empty group, so reduce always has at least one value. For example,
      // (a,5),(a,2) with max gives (a,5).
      fa.groupBy(_._1).map { case (k, vs) =>
        val values = vs.map(_._2)
        (k, values reduce f)}.toIndexedSeq

    def sortByKey[K : ClassTag : Ordering, V : ClassTag, P <: Product2[K, V] : ClassTag](fa: IndexedSeq[(K, V)]): IndexedSeq[(K, V)] =
      // Stable sort on the key using the implicit Ordering[K], so ties keep their input order.
      fa.sortBy(_._1)

    def values[K : ClassTag, V : ClassTag](fa: IndexedSeq[(K,V)]): IndexedSeq[V] = fa.map(_._2)
  }

  implicit object ArrayPairRDD extends PairRDDLike[Array] {
    def aggregateByKey[K: ClassTag, V: ClassTag, U: ClassTag](fa: Array[(K, V)])
                                                    (zeroValue: U)
                                                    (seqOp: (U, V) => U, combOp: (U, U) => U): Array[(K, U)] =
      // Same per-key fold as the IndexedSeq instance, with results collected into an Array in the
      // map's order.
      fa.groupBy(_._1).map { case (k, vs) =>
        val values = vs.map(_._2)
        (k, values.aggregate(zeroValue)(seqOp, combOp))}.toArray

    // pairs the elements by key
    def join[K: ClassTag, V: ClassTag, W: ClassTag](fa: Array[(K, V)])(fb: Array[(K, W)]): Array[(K, (V, W))] = {
      // Grouping a Seq makes every group a Seq, so the Nil default for a key missing from fb has a
      // matching type. As with the IndexedSeq join, keys found on only one side are dropped.
      val right = fb.toSeq.groupBy(_._1)
      fa.flatMap { case (k, v) => right.getOrElse(k, Nil).map { case (_, w) => k -> (v, w) } }
    }

    def keys[K: ClassTag, V: ClassTag](fa: Array[(K, V)]): Array[K] = fa.map(_._1)

    def reduceByKey[K: ClassTag, V: ClassTag](fa: Array[(K, V)])(f: (V, V) => V): Array[(K, V)] =
      // Groups are never empty, so reduce does not fail. Results follow the grouping map's order.
      fa.groupBy(_._1).map { case (k, vs) =>
        val values = vs.map(_._2)
        (k, values reduce f)}.toArray

    /**
     * Stable sort on the key, like the IndexedSeq version.
     */
    def sortByKey[K : ClassTag : Ordering, V : ClassTag, P <: Product2[K, V] : ClassTag](fa: Array[(K, V)]): Array[(K, V)] =
      fa.sortBy(_._1)

    def values[K: ClassTag, V: ClassTag](fa: Array[(K, V)]): Array[V] = fa.map(_._2)
  }
}

/**
 * Builds an F either from an in-memory array or from the lines of a text source.
 */
trait RDDLikeCreate[F[_]] {

  def create[A : ClassTag](a: Array[A]): F[A]

  def fromUri(uri: String): F[String]
}

object RDDLikeCreate {

  import scala.io.Source

  implicit object IndexedSeqRDDLike extends RDDLikeCreate[IndexedSeq] {
    /**
     * Copies the array's elements into an immutable IndexedSeq.
     */
    def create[A : ClassTag](ar: Array[A]): IndexedSeq[A] = ar.toIndexedSeq

    def fromUri(uri: String): scala.collection.immutable.IndexedSeq[String] = {
      // The uri is opened as a local file path. A missing file fails here, before the try, so
      // there is no source to close.
      val source = Source.fromFile(uri)
      // getLines is lazy, so toIndexedSeq must read every line before finally closes the source.
      // Lines come without their terminators.
      try source.getLines.toIndexedSeq finally source.close()
    }
  }

  implicit object ListRDDLike extends RDDLikeCreate[List] {
    def create[A : ClassTag](ar: Array[A]): List[A] = ar.toList

    def fromUri(uri: String): List[String] = {
      val source = Source.fromFile(uri)
      // toList reads every line before the source is closed.
      try source.getLines.toList finally source.close()
    }
  }

  implicit object ArrayRDDLike extends RDDLikeCreate[Array] {
    /**
     * Returns the given array itself, not a copy.
     */
    def create[A : ClassTag](ar: Array[A]): Array[A] = ar

    def fromUri(uri: String): Array[String] = {
      val source = Source.fromFile(uri)
      try source.getLines.toArray finally source.close()
    }
  }
}
