/*
 * Adds RDD-style method syntax to any type constructor F that has an RDDLike instance, so callers
 * can write fa.map(f) instead of calling the instance directly. Every method except zipByIndex
 * hands its receiver and arguments to the matching method on the implicit instance. Pair-only
 * methods also need a PairRDDLike instance. Arrays and URI strings become F values through
 * RDDLikeCreate. The wrappers hold no state, so the instance found by implicit search decides all
 * behaviour.
 */
package com.zalralio.rddlike

import scala.reflect.ClassTag

/**
  * RDD-like syntax for F[_]
  */
object syntax {
  /**
   * Wraps any F[A] once an RDDLike[F] is in implicit scope; ClassTag bounds on methods are passed
   * on for implementations that need runtime element types.
   */
  implicit class RDDLikeOps[F[_], A](fa: F[A])(implicit R: RDDLike[F]) {
    def ++(other: F[A])(implicit ev: ClassTag[A]): F[A] =
      R.++(fa)(other)

    def aggregate[B: ClassTag](zeroValue: B)(seqOp: (B, A) ⇒ B, combOp: (B, B) ⇒ B): B =
      R.aggregate(fa)(zeroValue)(seqOp, combOp)

    def cache(): F[A] =
      R.cache(fa)

    def count(): Long =
      R.count(fa)

    def distinct(): F[A] =
      R.distinct(fa)

    def filter(f: A ⇒ Boolean): F[A] =
      R.filter(fa)(f)

    def flatMap[B: ClassTag](f: A ⇒ TraversableOnce[B]): F[B] =
      R.flatMap(fa)(f)

    def fold(zeroValue: A)(op: (A, A) ⇒ A): A =
      R.fold(fa)(zeroValue)(op)

    def foreach(f: A ⇒ Unit): Unit =
      R.foreach(fa)(f)

    def groupBy[B: ClassTag](f: A ⇒ B): F[(B, Iterable[A])] =
      R.groupBy(fa)(f)

    def isEmpty(): Boolean =
      R.isEmpty(fa)

    def last(): A =
      R.last(fa)

    def map[B: ClassTag](f: A ⇒ B): F[B] =
      R.map(fa)(f)

    def mapPartitions[B: ClassTag](f: Iterator[A] ⇒ Iterator[B],
                                   preservesPartitioning: Boolean = false): F[B] =
      R.mapPartitions(fa)(f, preservesPartitioning)

    def mapPartitionsWithIndex[B: ClassTag](f: (Int, Iterator[A]) ⇒ Iterator[B],
                                            preservesPartitioning: Boolean = false): F[B] =
      R.mapPartitionsWithIndex(fa)(f, preservesPartitioning)

    def sortBy[K: ClassTag: Ordering](f: A ⇒ K): F[A] =
      R.sortBy(fa)(f)

    def take(n: Int)(implicit ev: ClassTag[A]): Array[A] =
      R.take(fa)(n)

    def toArray(implicit ev: ClassTag[A]): Array[A] =
      R.toArray(fa)

    def unzip[AA, B](implicit ev: A =:= (AA, B), cta: ClassTag[AA], ctb: ClassTag[B]):
      (F[AA], F[B]) =
      // The =:= evidence proves that A is the pair (AA, B), which is why this cast is allowed.
      R.unzip(fa.asInstanceOf[F[(AA, B)]])

    def zip[B: ClassTag](fb: F[B]): F[(A, B)] =
      R.zip(fa)(fb)

    def zipWithIndex(): F[(A, Long)] =
      R.zipWithIndex(fa)

    // Pairs up elements at the same position by joining both sides on their index
    def zipByIndex[B: ClassTag](fb: F[B])(implicit CT: ClassTag[A],
                                          P: PairRDDLike[F]): F[(A, B)] = {

      // Flips each pair to (index, value) so the index becomes the join key; for fa = [x, y] this
      // gives (0, x) and (1, y).
      val left  = fa.zipWithIndex().map { case (v, i) ⇒ (i, v) }
      val right = fb.zipWithIndex().map { case (v, i) ⇒ (i, v) }

      // With fb = [p, q], the join gives (0, (x, p)) and (1, (y, q)) in no fixed order; sorting by
      // key restores positional order, and values then drops the index, giving [(x, p), (y, q)].
      P.join(left)(right).sortByKey.values()
    }
  }

  /**
   * Applies only to pair-valued F, and needs RDDLike and PairRDDLike for F plus ClassTags for the
   * key and value.
   */
  implicit class PairRDDOps[F[_]: RDDLike, K: ClassTag, V: ClassTag]
  (fa: F[(K, V)])(implicit P: PairRDDLike[F]) {
    def aggregateByKey[U: ClassTag](zeroValue: U)(seqOp: (U, V) => U, combOp: (U, U) => U): F[(K, U)] =
      P.aggregateByKey(fa)(zeroValue)(seqOp, combOp)

    def join[W: ClassTag](fb: F[(K, W)]): F[(K, (V, W))] =
      P.join(fa)(fb)

    def keys(): F[K] =
      P.keys(fa)

    def reduceByKey(f: (V, V) => V): F[(K, V)] =
      P.reduceByKey(fa)(f)

    def sortByKey[P <: Product2[K, V]: ClassTag](implicit O: Ordering[K]): F[(K, V)] =
      P.sortByKey[K, V, P](fa)

    def values(): F[V] =
      P.values(fa)
  }

  /**
   * Lifts an in-memory Array into F through whichever RDDLikeCreate[F] is in implicit scope.
   */
  implicit class ArrayLikeOps[F[_], A: ClassTag](ar: Array[A])(implicit R: RDDLikeCreate[F]) {
    def create(): F[A] = R.create(ar)
  }

  /**
   * Gives any String a fromUri method that builds an F[String] through RDDLikeCreate.
   */
  implicit class ArrayLikeOpsUri[F[_]](uri: String)(implicit R: RDDLikeCreate[F]) {
    def fromUri: F[String] = R.fromUri(uri)
  }
}
