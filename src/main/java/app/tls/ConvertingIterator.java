/*
 * Wraps an iterator and applies convert to each element read in either direction, while the index
 * queries pass through unchanged. remove reaches the wrapped iterator only when readOnly is false,
 * and set and add always throw.
 */
package app.tls;

import java.util.Iterator;
import java.util.ListIterator;

/** An iterator that converts the elements of another; it cannot convert back, so set and add are refused. */
public abstract class ConvertingIterator<OUT_T, IN_T> implements ListIterator<OUT_T>
{
   public Iterator wrapped;

   public boolean readOnly;

   public ConvertingIterator(Iterator wrapped, boolean readOnly)
   {
      this.wrapped = wrapped;
      this.readOnly = readOnly;
   }

   public abstract OUT_T convert(IN_T in);

   public boolean hasNext()
   {
      return wrapped.hasNext();
   }

   public OUT_T next()
   {
      return convert((IN_T) wrapped.next());
   }

   /**
    * The backward and index methods cast wrapped to ListIterator, so they need one; with a plain
    * Iterator they throw ClassCastException.
    */
   public boolean hasPrevious()
   {
      return ((ListIterator) wrapped).hasPrevious();
   }

   public OUT_T previous()
   {
      return convert((IN_T) ((ListIterator) wrapped).previous());
   }

   public int nextIndex()
   {
      return ((ListIterator) wrapped).nextIndex();
   }

   public int previousIndex()
   {
      return ((ListIterator) wrapped).previousIndex();
   }

   public void remove()
   {
      if (readOnly)
         throw new UnsupportedOperationException(ListMessages.lookup(70, 40, 74));
      // Removes the element the wrapped iterator last returned, so the wrapped iterator's own
      // rules for repeated calls apply.
      wrapped.remove();
   }

   public void set(OUT_T element)
   {
      throw new UnsupportedOperationException(ListMessages.lookup(110, 40, 107));
   }

   public void add(OUT_T element)
   {
      throw new UnsupportedOperationException(ListMessages.lookup(0, 40, 106));
   }
}
