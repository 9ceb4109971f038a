package com.zalralio.rddlike

import java.net.URI
import java.util

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * In the implementations below, transforms run at once and return a newly built wrapper; none
 * defers work.
 */
trait Data[A] {
  def count() : Long
  /**
   * Unlike count(), this predicate count is an Int.
   */
  def count(f : A => Boolean) : Int

  def flatMap[B:ClassTag](f : A => TraversableOnce[B]) : Data[B]
  def isEmpty : Boolean

  def map[B:ClassTag](f : A => B) : Data[B]
  def toArray : Array[A]

  def take(n : Int) : Array[A]

  /**
   * Single-collection implementations call f once, with partition index 0 and an iterator over all
   * elements.
   */
  def mapPartitionsWithIndex[B:ClassTag](f : (Int, Iterator[A]) => Iterator[B], preservesPartitioning : Boolean = false) : Data[B]
  def mapPartitions[B:ClassTag](f : Iterator[A] => Iterator[B], preservesPartitioning : Boolean = false) : Data[B]
  def filter(f : A => Boolean) : Data[A]

  /**
   * Stores nothing; the same object comes back.
   */
  def cache() : Data[A] = this

  def ++(other : Data[A]) : Data[A]
  def zip[B:ClassTag](other : Data[B]) : Data[(A, B)]
  def distinct() : Data[A]

  /**
   * Callable only when each element is a pair, as the evidence ev proves; the result holds the
   * first and second halves in order.
   */
  def unzip[AA, B](implicit ev: A =:= (AA, B), cta : ClassTag[AA], ctb : ClassTag[B]) : (Data[AA], Data[B])
  def aggregate[B:ClassTag](zeroValue : B)(seqOp : (B, A) => B, combOp : (B, B) => B) : B

  /**
   * Positions start at 0 and are widened to Long; for example "a","b" gives ("a",0L),("b",1L).
   */
  def zipWithIndex() : PairsData[A, Long]
  def foreach(f : A => Unit) : Unit
  def sortBy[K:ClassTag:Ordering](f : A => K) : Data[A]

  def zipByIndex[B:ClassTag](other : Data[B])(implicit CT : ClassTag[A]) : Data[(A, B)]

  /**
   * Implementations reuse the backing collection under a cast instead of rebuilding the pairs.
   */
  def toPairs[B:ClassTag, C:ClassTag](implicit ev: A =:= (B, C)) : PairsData[B, C]
  def toDoubles : DoubleData

  def reduce(op : (A, A) => A) : A
  def groupBy[B:ClassTag](f : A => B) : Data[(B, Iterable[A])]

  def fold(zeroValue : A)(op : (A, A) => A): A

  def unpersist() = { }

  /**
   * The default keeps the one in-memory collection and returns this.
   */
  def repartition(numPartitions: Int)(implicit ord: Ordering[A] = null): Data[A] = this
  def last() : A
  /**
   * One partition, matching the index 0 passed by mapPartitionsWithIndex.
   */
  def partitionCount : Int = 1

  /**
   * First holds elements where f is true, second the rest.
   */
  def partition(f : A => Boolean) : (Data[A], Data[A])
  def forall(f : A => Boolean) : Boolean
}

object ArrayData extends Serializable {
  def fromURI(uri : URI) = {
    // getLines is lazy, so toArray must read every line before the finally block closes the
    // source.
    val source = scala.io.Source.fromFile(uri)
    try new ArrayData(source.getLines().toArray) finally source.close()
  }
}

/**
 * data is visible across the zalralio package, so code there can reach the backing array directly.
 */
class ArrayData[A : ClassTag](private [zalralio] val data : Array[A]) extends Data[A] with Serializable {
  override def count() : Long = data.length

  override def count(f : A => Boolean) = data.count(f)

  /**
   * Returns ArraySeqData, not ArrayData, like map below.
   */
  override def flatMap[B:ClassTag](f : A => TraversableOnce[B]) : Data[B] = new ArraySeqData[B](data.flatMap(f))

  override def map[B:ClassTag](f : A => B) : Data[B] = new ArraySeqData[B](data.map(f))

  /**
   * Hands out the backing array itself, so writes to it change this wrapper.
   */
  override def toArray : Array[A] = data

  override def isEmpty: Boolean = data.isEmpty

  /**
   * n larger than the length returns every element; n of zero or less returns an empty array.
   */
  override def take(n : Int) = data.take(n)

  /**
   * The iterator f returns is drained into a new array before this returns.
   */
  override def mapPartitionsWithIndex[B:ClassTag](f : (Int, Iterator[A]) => Iterator[B], preservesPartitioning : Boolean) : Data[B] = new ArrayData(f(0, data.iterator).toArray)
  override def mapPartitions[B:ClassTag](f : Iterator[A] => Iterator[B], preservesPartitioning : Boolean) : Data[B] = new ArrayData(f(data.iterator).toArray)
  override def filter(f : A => Boolean) : Data[A] = new ArrayData[A](data.filter(f))
  override def ++(other : Data[A]) : Data[A] = new ArraySeqData[A](data ++ other.toArray)
  /**
   * Stops at the shorter side; extra elements of either are dropped.
   */
  override def zip[B:ClassTag](other : Data[B]) : Data[(A, B)] = new ArraySeqData[(A, B)](data.zip(other.toArray))
  /**
   * Keeps the first occurrence of each value, in original order.
   */
  override def distinct() : Data[A] = new ArrayData[A](data.distinct)

  override def unzip[AA, B](implicit ev: A =:= (AA, B), cta : ClassTag[AA], ctb : ClassTag[B]) : (Data[AA], Data[B]) = {
    // Array.unzip takes the pair evidence and both ClassTags as implicits, so they are passed here
    // explicitly.
    val (aa, b) = data.unzip(ev, cta, ctb)
    (new ArrayData(aa), new ArrayData(b))
  }

  /**
   * An empty array returns zeroValue unchanged.
   */
  override def aggregate[B:ClassTag](zeroValue : B)(seqOp : (B, A) => B, combOp : (B, B) => B) : B = data.aggregate(zeroValue)(seqOp, combOp)

  override def zipWithIndex() : PairsData[A, Long] = new ArrayPairsData[A, Long](data.zipWithIndex.map { case (a, i) => (a, i.toLong) })

  override def foreach(f : A => Unit) = data.foreach(f)
  /**
   * Elements with equal keys keep their input order.
   */
  override def sortBy[K:ClassTag:Ordering](f : A => K) : Data[A] = new ArrayData(data.sortBy(f))

  override def toPairs[B:ClassTag, C:ClassTag](implicit ev: A =:= (B, C)) : PairsData[B, C] = new ArrayPairsData[B, C](data.asInstanceOf[Array[(B, C)]])

  /**
   * Keys both sides by position, zips them, sorts on the index and drops it; with this [x0,x1] and
   * other [y0,y1,y2], a is [(0,x0),(1,x1)], the zip drops (2,y2), and the result is
   * [(x0,y0),(x1,y1)].
   */
  override def zipByIndex[B:ClassTag](other : Data[B])(implicit CT : ClassTag[A]) = {
    val a = new ArrayData(data.zipWithIndex.map { case (x, i) => (i.toLong, x) })
    // The index of other is discarded in the zip below; pairing follows position alone.
    val b = other.zipWithIndex.map { case (x, i) => (i, x) }
    val c = a.zip(b).map { case ((i, x), (_, y)) => (i, (x, y)) }.toPairs[Long, (A, B)]
    c.sortByKey(Ordering.Long).values()
  }

  /**
   * Meant for data already holding Doubles; the array is reinterpreted, not converted.
   */
  override def toDoubles : DoubleData = new ArrayDoubleData(data.asInstanceOf[Array[Double]])

  /**
   * An empty array makes reduce throw UnsupportedOperationException.
   */
  override def reduce(op : (A, A) => A) = data.reduce(op)
  /**
   * Group order follows the Map built by groupBy, not input order.
   */
  override def groupBy[B:ClassTag](f : A => B) : Data[(B, Iterable[A])] = new ArrayData[(B, Iterable[A])](data.groupBy(f).map { case ((k, vs)) => (k, vs.toIterable) }.toArray)

  override def fold(zeroValue : A)(op : (A, A) => A) = data.fold(zeroValue)(op)
  /**
   * Throws NoSuchElementException when empty.
   */
  override def last() = data.last

  override def partition(f : A => Boolean) : (Data[A], Data[A]) = {
    val (p1, p2) = data.partition(f)
    (new ArrayData[A](p1), new ArrayData[A](p2))
  }

  override def forall(f : A => Boolean) = data.forall(f)
}

class ArrayPairsData[K : ClassTag, V : ClassTag](data : Array[(K, V)]) extends ArrayData[(K, V)](data) with PairsData[K, V] {
  /**
   * Every group holds at least one value, so reduce never meets an empty list; [(a,1),(b,2),(a,3)]
   * with + gives (a,4) and (b,2), in Map order.
   */
  override def reduceByKey(f : (V, V) => V) : PairsData[K, V] = new ArrayPairsData[K, V](data.groupBy(_._1).map { case ((k, vs)) => (k, vs.map(_._2).reduce(f)) }.toArray)
  override def aggregateByKey[U:ClassTag](zeroValue : U)(seqOp : (U, V) => U, combOp : (U, U) => U) : PairsData[K, U] =
    // Each key's values are aggregated separately, each starting from zeroValue.
    new ArrayPairsData[K, U](data.groupBy(_._1).map { case ((k, vs)) => (k, vs.map(_._2).aggregate(zeroValue)(seqOp, combOp)) }.toArray)

  /**
   * Each entry is paired with every entry of other under an equal key, in this side's order, and
   * keys found on one side alone are dropped.
   */
  override def join[W:ClassTag](other : PairsData[K, W]) = {
    // Grouping the right side once lets each left entry find its matches with one map lookup.
    val right = other.toArray.toSeq.groupBy(_._1)
    // flatMap here returns ArraySeqData, so the join result is an ArraySeqPairsData; left
    // (k,1),(k,2) against right (k,x),(k,y) yields four entries.
    flatMap { case (k, v) => right.getOrElse(k, Nil).map { case (_, w) => (k, (v, w)) } }.toPairs[K, (V, W)]
  }

  override def sortByKey(implicit O: Ordering[K]) : PairsData[K, V] = new ArrayPairsData[K, V](data.sortBy(_._1))
  override def values() : Data[V] = new ArrayData(data.map(_._2))
  /**
   * A key absent from data makes the map apply throw NoSuchElementException.
   */
  override def lookup(key : K) : Seq[V] = data.groupBy(_._1)(key).map(_._2).toSeq
}

class ArrayDoubleData(data : Array[Double]) extends ArrayData[Double](data) with DoubleData {
  override def stats = {
    // Starts at the largest and most negative finite doubles; an empty array keeps them, giving
    // sum 0 and mean 0/0, which is NaN. A NaN element never wins a comparison but turns sum to
    // NaN.
    val (min, max, sum) = data.foldLeft((Double.MaxValue, Double.MinValue, 0.0))({
      case ((min, max, sum), a) =>
        (if (a < min) a else min, if (a > max) a else max, sum + a)
    })
    // For [2,5,-1]: min -1, max 5, sum 6, mean 2, count 3.
    DoubleStats(min, max, sum, sum / data.length, data.length)
  }

  override def histogram(bucketCount: Int) : (Array[Double], Array[Long]) = {
    // Evenly spaced bucket boundaries from min to max, inclusive
    def customRange(min: Double, max: Double, steps: Int): IndexedSeq[Double] = {
      val span = max - min
      // Yields steps+1 points: min 0, max 10, steps 4 gives 0, 2.5, 5, 7.5, 10. A bucketCount of
      // zero or less leaves only max, which spark_histogram rejects.
      Range.Int(0, steps, 1).map(s => min + s * span / steps) :+ max
    }

    val (max, min) = mapPartitions { items =>
      // foldRight walks the partition collecting (max, min); an empty partition leaves (-Infinity,
      // +Infinity), and a NaN element spreads through max and min.
      Iterator(items.foldRight((Double.NegativeInfinity, Double.PositiveInfinity))((e, x) => (x._1.max(e), x._2.min(e))))
    }.reduce { (maxmin1, maxmin2) =>
      (maxmin1._1.max(maxmin2._1), maxmin1._2.min(maxmin2._2))
    }

    // Catches empty input too, since its max and min stay infinite.
    if (min.isNaN || max.isNaN || max.isInfinity || min.isInfinity) {
      throw new UnsupportedOperationException("Histogram on either an empty RDD or RDD containing +/-infinity or NaN")
    }

    // When every value is equal, [min, min] forms one bucket; the fast function then computes 0/0,
    // NaN.toInt is 0, so all values land in bucket 0.
    val buckets = (if (min != max) customRange(min, max, bucketCount) else List(min, min)).toArray
    (buckets, spark_histogram(buckets, true))
  }

  /**
   * Returns one count per gap between neighbouring boundaries, buckets.length - 1 in all.
   */
  private def spark_histogram(buckets: Array[Double], evenBuckets: Boolean = false): Array[Long] = {
    if (buckets.length < 2) {
      throw new IllegalArgumentException("buckets array must have at least two elements")
    }

    // Counts the elements of one partition per bucket
    def histogramPartition(bucketFunction: Double => Option[Int])(iter: Iterator[Double]): Iterator[Array[Long]] = {
      // Values the bucket function maps to None are not counted.
      val counters = new Array[Long](buckets.length - 1)
      while (iter.hasNext) {
        bucketFunction(iter.next()) match {
          case Some(x) => counters(x) += 1
          case _ =>
        }
      }
      Iterator(counters)
    }

    // Adds a2 into a1 in place and returns a1; both come from histogramPartition and share one
    // length.
    def mergeCounters(a1: Array[Long], a2: Array[Long]): Array[Long] = {
      a1.indices.foreach(i => a1(i) += a2(i))
      a1
    }

    // Locates the bucket by binary search over arbitrary boundaries
    def basicBucketFunction(e: Double): Option[Int] = {
      // For buckets [0,5,10]: 3 is not found, location -2, insertion point 1, bucket 0; 5 is found
      // at 1, bucket 1; 10 is found at the last index and falls back to bucket 1; -1 has insertion
      // point 0, None.
      val location = util.Arrays.binarySearch(buckets, e)
      if (location < 0) {
        val insertionPoint = -location - 1
        if (insertionPoint > 0 && insertionPoint < buckets.length) Some(insertionPoint - 1) else None
      } else if (location < buckets.length - 1) {
        Some(location)
      } else {
        Some(location - 1)
      }
    }

    // Computes the bucket directly when boundaries are evenly spaced
    def fastBucketFunction(min: Double, max: Double, count: Int)(e: Double): Option[Int] = {
      // Both ends are inclusive; NaN and values outside [min, max] are skipped.
      if (e.isNaN || e < min || e > max) {
        None
      } else {
        // For min 0, max 10, count 4: 2.4 gives 0.96, bucket 0; 7.5 gives 3; 10 gives 4, clamped
        // below to the last bucket, 3.
        val bucketNumber = ((e - min) / (max - min) * count).toInt
        Some(math.min(bucketNumber, count - 1))
      }
    }

    val bucketFunction =
      // With even spacing the first and last boundaries are min and max, and the bucket count is
      // one less than the boundary count.
      if (evenBuckets) fastBucketFunction(buckets.head, buckets.last, buckets.length - 1) _
      else basicBucketFunction _

    // One partition gives one counter array, which reduce returns as is.
    mapPartitions(histogramPartition(bucketFunction) _).reduce(mergeCounters)
  }

  /**
   * An empty array gives 0.0/0, NaN.
   */
  override def mean = data.fold(0.0)(_ + _) / data.length
  override def sum = data.sum
  override def stdev = {
    val _mean = stats.mean;
    // Population deviation, dividing by n: for [1,3] the mean is 2, squared gaps 1 and 1, sum 2,
    // over 2 is 1, root 1.
    math.sqrt(map(x => math.pow(x - _mean, 2)).toDoubles.sum / data.length)
  }
}

/**
 * count is an Int, unlike Data.count().
 */
case class DoubleStats(min : Double, max : Double, sum : Double, mean : Double, count : Int)

trait DoubleData extends Data[Double] {
  def stats : DoubleStats
  def histogram(bucketCount: Int) : (Array[Double], Array[Long])

  def mean: Double
  def sum: Double
  def stdev: Double
}

trait PairsData[K, V] extends Data[(K, V)] {
  def reduceByKey(f : (V, V) => V) : PairsData[K, V]
  def aggregateByKey[U:ClassTag](zeroValue : U)(seqOp : (U, V) => U, combOp : (U, U) => U) : PairsData[K, U]
  def join[W:ClassTag](other : PairsData[K, W]) : PairsData[K, (V, W)]

  def sortByKey(implicit O: Ordering[K]) : PairsData[K, V]

  def values() : Data[V]
  def lookup(key : K) : Seq[V]
}

/**
 * Same contract as ArrayData, but most results stay List-backed.
 */
class ListData[A : ClassTag](private [zalralio] val data : List[A]) extends Data[A] with Serializable {
  override def count() : Long = data.length
  override def count(f : A => Boolean) = data.count(f)

  override def flatMap[B:ClassTag](f : A => TraversableOnce[B]) : Data[B] = new ListData[B](data.flatMap(f))
  override def filter (f : (A) => Boolean) : Data[A] = new ListData[A](data.filter(f))

  override def aggregate[B:ClassTag](zeroValue : B)(seqOp : (B, A) => B, combOp : (B, B) => B) : B = data.aggregate(zeroValue)(seqOp, combOp)
  override def distinct() : Data[A] = new ListData[A](data.distinct)
  override def take(n : Int) = data.take(n).toArray
  override def toArray = data.toArray

  override def zipWithIndex() : PairsData[A, Long] = new ListPairsData[A, Long](data.zipWithIndex.map { case (a, i) => (a, i.toLong) })
  override def zip[B : ClassTag](other : Data[B]) : Data[(A, B)] = new ListData[(A, B)](data.zip(other.toArray))
  /**
   * Runs f once over the whole list as one partition.
   */
  override def mapPartitions[B:ClassTag](f : Iterator[A] => Iterator[B], preservesPartitioning : Boolean) : Data[B] = new ListData[B](f(data.iterator).toList)
  override def unzip[AA, B](implicit ev: A =:= (AA, B), cta : ClassTag[AA], ctb : ClassTag[B]) : (Data[AA], Data[B]) = {
    // List.unzip takes the pair view from ev implicitly.
    val (aa, b) = data.unzip
    (new ListData[AA](aa), new ListData[B](b))
  }

  override def mapPartitionsWithIndex[B:ClassTag](f : (Int, Iterator[A]) => Iterator[B], preservesPartitioning : Boolean) : Data[B] = new ListData[B](f(0, data.iterator).toList)
  override def isEmpty: Boolean = data.isEmpty
  /**
   * Returns ArrayData, not ListData.
   */
  override def ++(other : Data[A]) : Data[A] = new ArrayData[A](data.toArray ++ other.toArray)

  override def foreach(f : A => Unit) = data.foreach(f)
  override def map[B:ClassTag](f : A => B) : Data[B] = new ListData[B](data.map(f))

  override def sortBy[K:ClassTag:Ordering](f : A => K) : Data[A] = new ListData[A](data.sortBy(f))
  override def toPairs[B:ClassTag, C:ClassTag](implicit ev: A =:= (B, C)) : PairsData[B, C] = new ListPairsData[B, C](data.asInstanceOf[List[(B, C)]])

  override def zipByIndex[B:ClassTag](other : Data[B])(implicit CT : ClassTag[A]) = {
    val a = new ListData(data.zipWithIndex.map { case (x, i) => (i.toLong, x) })
    val b = other.zipWithIndex.map { case (x, i) => (i, x) }
    // Follows the ArrayData version; here the zip result is a ListData, so sorting runs on a
    // ListPairsData.
    val c = a.zip(b).map { case ((i, x), (_, y)) => (i, (x, y)) }.toPairs[Long, (A, B)]
    c.sortByKey(Ordering.Long).values()
  }

  override def toDoubles : DoubleData = new ListDoubleData(data.asInstanceOf[List[Double]])
  override def reduce(op : (A, A) => A) = data.reduce(op)
  /**
   * Each group is the List that groupBy produced, in Map order.
   */
  override def groupBy[B:ClassTag](f : A => B) : Data[(B, Iterable[A])] = new ListData[(B, Iterable[A])](data.groupBy(f).toList)
  override def fold(zeroValue : A)(op : (A, A) => A) = data.fold(zeroValue)(op)
  override def last() = data.last

  override def partition(f : A => Boolean) : (Data[A], Data[A]) = {
    val (p1, p2) = data.partition(f)
    (new ListData[A](p1), new ListData[A](p2))
  }

  override def forall(f : A => Boolean) = data.forall(f)
}

class ListPairsData[K : ClassTag, V : ClassTag](data : List[(K, V)]) extends ListData[(K, V)](data) with PairsData[K, V] {
  /**
   * As in ArrayPairsData, one reduced value per key, in Map order.
   */
  override def reduceByKey(f : (V, V) => V) : PairsData[K, V] = new ListPairsData[K, V](data.groupBy(_._1).map { case ((k, vs)) => (k, vs.map(_._2).reduce(f)) }.toList)
  override def aggregateByKey[U:ClassTag](zeroValue : U)(seqOp : (U, V) => U, combOp : (U, U) => U) : PairsData[K, U] = new ListPairsData[K, U](data.groupBy(_._1).map { case ((k, vs)) => (k, vs.map(_._2).aggregate(zeroValue)(seqOp, combOp)) }.toList)
  override def join[W:ClassTag](other : PairsData[K, W]) = {
    val right = other.toArray.toSeq.groupBy(_._1)
    // flatMap keeps the list backing, so the join result is a ListPairsData.
    flatMap { case (k, v) => right.getOrElse(k, Nil).map { case (_, w) => (k, (v, w)) } }.toPairs[K, (V, W)]
  }
  override def sortByKey(implicit O: Ordering[K]) : PairsData[K, V] = new ListPairsData[K, V](this.data.sortBy { case (k, _) => k } )
  override def values() : Data[V] = new ListData(this.data.map { case (_, v) => v })
  /**
   * A missing key makes the map apply throw NoSuchElementException.
   */
  override def lookup(key : K) : Seq[V] = data.groupBy(_._1)(key).map(_._2).toSeq
}

class ListDoubleData(data : List[Double]) extends ListData[Double](data) with DoubleData {
  override def stats = {
    // Same fold as ArrayDoubleData.stats, with the same empty and NaN results.
    val (min, max, sum) = data.foldLeft((Double.MaxValue, Double.MinValue, 0.0))({
      case ((min, max, sum), a) =>
        (if (a < min) a else min, if (a > max) a else max, sum + a)
    })
    DoubleStats(min, max, sum, sum / data.length, data.length)
  }

  /**
   * Copies into an array and reuses the ArrayDoubleData histogram, its checks and exceptions
   * included.
   */
  override def histogram(bucketCount: Int) = new ArrayDoubleData(this.data.toArray).histogram(bucketCount)

  override def mean = data.fold(0.0)(_ + _) / data.length
  override def sum = data.sum
  override def stdev = {
    val _mean = stats.mean;
    // map keeps the list backing, so the squared gaps are summed by a ListDoubleData.
    math.sqrt(map(x => math.pow(x - _mean, 2)).toDoubles.sum / data.length)
  }
}

/**
 * Same contract as ArrayData, with a mutable.ArraySeq backing.
 */
class ArraySeqData[A : ClassTag](private [zalralio] val data : mutable.ArraySeq[A]) extends Data[A] with Serializable {
  override def count() : Long = data.length
  override def count (f : A => Boolean) = data.count(f)

  override def flatMap[B:ClassTag](f : A => TraversableOnce[B]) : Data[B] = new ArraySeqData(data.flatMap(f))

  override def map[B:ClassTag](f : A => B) : Data[B] = new ArraySeqData(data.map(f))

  override def toArray : Array[A] = data.toArray

  override def isEmpty: Boolean = data.isEmpty

  /**
   * Results of both mapPartitions methods are ArrayData.
   */
  override def mapPartitionsWithIndex[B:ClassTag](f : (Int, Iterator[A]) => Iterator[B], preservesPartitioning : Boolean) : Data[B] = new ArrayData(f(0, data.iterator).toArray)

  override def take(n : Int) = data.take(n).toArray
  override def mapPartitions[B:ClassTag](f : Iterator[A] => Iterator[B], preservesPartitioning : Boolean) : Data[B] = new ArrayData(f(data.iterator).toArray)
  override def filter(f : A => Boolean) : Data[A] = new ArraySeqData[A](data.filter(f))
  /**
   * Returns ArrayData.
   */
  override def ++(other : Data[A]) : Data[A] = new ArrayData[A](data.toArray ++ (other.toArray))
  override def zip[B:ClassTag](other : Data[B]) : Data[(A, B)] = new ArraySeqData[(A, B)](data.zip(other.toArray))
  override def distinct() : Data[A] = new ArraySeqData[A](data.distinct)

  override def unzip[AA, B](implicit ev: A =:= (AA, B), cta : ClassTag[AA], ctb : ClassTag[B]) : (Data[AA], Data[B]) = {
    val (aa, b) = data.unzip(ev)
    (new ArraySeqData(aa), new ArraySeqData(b))
  }

  override def aggregate[B:ClassTag](zeroValue : B)(seqOp : (B, A) => B, combOp : (B, B) => B) : B = data.aggregate(zeroValue)(seqOp, combOp)

  override def zipWithIndex() : PairsData[A, Long] = new ArraySeqPairsData[A, Long](data.zipWithIndex.map { case (a, i) => (a, i.toLong) })

  override def foreach(f : A => Unit) = data.foreach(f)
  override def sortBy[K:ClassTag:Ordering](f : A => K) : Data[A] = new ArraySeqData(data.sortBy(f))

  override def toPairs[B:ClassTag, C:ClassTag](implicit ev: A =:= (B, C)) : PairsData[B, C] = new ArraySeqPairsData[B, C](data.asInstanceOf[mutable.ArraySeq[(B, C)]])

  override def zipByIndex[B:ClassTag](other : Data[B])(implicit CT : ClassTag[A]) = {
    val a = new ArraySeqData(data.zipWithIndex.map { case (x, i) => (i.toLong, x) })
    val b = other.zipWithIndex.map { case (x, i) => (i, x) }
    val c = a.zip(b).map { case ((i, x), (_, y)) => (i, (x, y)) }.toPairs[Long, (A, B)]
    c.sortByKey(Ordering.Long).values()
  }

  override def toDoubles : DoubleData = new ArraySeqDoubleData(data.asInstanceOf[mutable.ArraySeq[Double]])

  override def reduce(op : (A, A) => A) = data.reduce(op)
  /**
   * Returns ArrayData; each group is still the ArraySeq that groupBy produced.
   */
  override def groupBy[B:ClassTag](f : A => B) : Data[(B, Iterable[A])] = new ArrayData[(B, Iterable[A])](data.groupBy(f).toArray)
  override def fold(zeroValue : A)(op : (A, A) => A) = data.fold(zeroValue)(op)

  override def last() = data.last

  override def partition(f : A => Boolean) : (Data[A], Data[A]) = {
    val (p1, p2) = data.partition(f)
    (new ArraySeqData[A](p1), new ArraySeqData[A](p2))
  }

  override def forall(f : A => Boolean) = data.forall(f)

}

class ArraySeqPairsData[K : ClassTag, V : ClassTag](data : mutable.ArraySeq[(K, V)]) extends ArraySeqData[(K, V)](data) with PairsData[K, V] {
  /**
   * Both keyed reductions here return ArrayPairsData, not ArraySeqPairsData.
   */
  override def reduceByKey(f : (V, V) => V) : PairsData[K, V] = new ArrayPairsData(data.groupBy(_._1).map { case ((k, vs)) => (k, vs.map(_._2).reduce(f)) }.toArray)
  override def aggregateByKey[U:ClassTag](zeroValue : U)(seqOp : (U, V) => U, combOp : (U, U) => U) : PairsData[K, U] =
    new ArrayPairsData(data.groupBy(_._1).map { case ((k, vs)) => (k, vs.map(_._2).aggregate(zeroValue)(seqOp, combOp)) }.toArray)

  override def join[W:ClassTag](other : PairsData[K, W]) = {
    val right = other.toArray.toSeq.groupBy(_._1)
    // flatMap keeps the ArraySeq backing, so the join result is an ArraySeqPairsData.
    flatMap { case (k, v) => right.getOrElse(k, Nil).map { case (_, w) => (k, (v, w)) } }.toPairs[K, (V, W)]
  }

  override def sortByKey(implicit O: Ordering[K]) : PairsData[K, V] = new ArraySeqPairsData[K, V](this.data.sortBy { case (k, _) => k } )
  override def values() : Data[V] = new ArraySeqData(this.data.map { case (_, v) => v })
  /**
   * A missing key makes the map apply throw NoSuchElementException.
   */
  override def lookup(key : K) : Seq[V] = data.groupBy(_._1)(key).map(_._2).toSeq
}

class ArraySeqDoubleData(data : mutable.ArraySeq[Double]) extends ArraySeqData[Double](data) with DoubleData {
  override def stats = {
    val (min, max, sum) = data.foldLeft((Double.MaxValue, Double.MinValue, 0.0))({
      case ((min, max, sum), a) =>
        (if (a < min) a else min, if (a > max) a else max, sum + a)
    })
    DoubleStats(min, max, sum, sum / data.length, data.length)
  }

  /**
   * Copies into an array and reuses the ArrayDoubleData histogram.
   */
  override def histogram(bucketCount: Int) = new ArrayDoubleData(this.data.toArray).histogram(bucketCount)
  override def mean = data.fold(0.0)(_ + _) / data.length
  override def sum = data.sum
  override def stdev = {
    val _mean = stats.mean;
    // Same population formula as ArrayDoubleData.stdev; map keeps the ArraySeq backing, so the sum
    // runs on an ArraySeqDoubleData.
    math.sqrt(map(x => math.pow(x - _mean, 2)).toDoubles.sum / data.length)
  }
}
