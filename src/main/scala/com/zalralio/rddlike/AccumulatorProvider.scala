/*
 * Supplies mutable accumulators for any type that has an Accumulable instance. The implicit AP
 * provider builds one seeded with the given value, and each += folds a new value in through that
 * type's append. Instances cover Int, Long and Double by addition, and pairs componentwise, so
 * nested tuples combine recursively.
 */
package com.zalralio.rddlike

/**
  * Trait describing an entity that provides accumulators for a particular type in the context of a job.
  */
trait AccumulatorProvider {

  def accumulator[A: Accumulable](a: A): Accumulator[A]

}

object AccumulatorProvider {

  def apply(implicit A: AccumulatorProvider): AccumulatorProvider = A

  implicit object AP extends AccumulatorProvider {
    override def accumulator[A: Accumulable](a: A): Accumulator[A] = new Accumulator[A] {
      // Starts from the value passed in, not from zero: accumulator(5) followed by += 3 gives
      // value 8.
      private var acc: A = a
      override def +=(a: A): Unit = {
        acc = Accumulable[A].append(acc, a)
      }
      override def value(): A = acc
    }
  }

}

trait Accumulator[A] {
  def +=(a: A): Unit
  def value(): A
}

trait Accumulable[A] extends Serializable {
  def zero: A
  def append(a1: A, a2: A): A
}

object Accumulable extends Serializable {

  def apply[A](implicit A: Accumulable[A]): Accumulable[A] = A

  implicit val IntAccumulable: Accumulable[Int] = new Accumulable[Int] {
    override val zero: Int = 0
    override def append(a1: Int, a2: Int): Int = a1 + a2
  }

  implicit val LongAccumulable: Accumulable[Long] = new Accumulable[Long] {
    override val zero: Long = 0L
    override def append(a1: Long, a2: Long): Long = a1 + a2
  }

  implicit val DoubleAccumulable: Accumulable[Double] = new Accumulable[Double] {
    override val zero: Double = 0
    override def append(a1: Double, a2: Double): Double = a1 + a2
  }

  /**
   * Built from the instances of both sides, so (Int, (Long, Double)) resolves recursively;
   * append((1, 2), (3, 4)) gives (4, 6).
   */
  implicit def Tuple2Accumulable[A, B](implicit AA: Accumulable[A], AB: Accumulable[B]): Accumulable[(A, B)] = new Accumulable[(A, B)] {
    override val zero: (A, B) = (AA.zero, AB.zero)
    override def append(a1: (A, B), a2: (A, B)): (A, B) = (AA.append(a1._1, a2._1), AB.append(a1._2, a2._2))
  }
}
