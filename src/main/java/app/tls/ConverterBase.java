/*
 * Presents a backing collection through element conversion. The iterator applies convertFrom to
 * each backing element as it is read, while contains, add and remove apply convertTo to the
 * argument before it reaches the backing collection. size comes straight from the backing
 * collection, and readOnly is checked before any change and passed on to the iterator.
 */
package app.tls;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A Collection view over another collection, converting elements with {@link #convertTo} and
 * {@link #convertFrom}; changes are refused when read-only.
 */
public abstract class ConverterBase<OUT_T, IN_T> extends AbstractCollection<OUT_T>
{
   public Collection backing;

   public boolean readOnly;

   public ConverterBase(Collection backing, boolean readOnly)
   {
      this.backing = backing;
      this.readOnly = readOnly;
   }

   public abstract IN_T convertTo(OUT_T out);

   public abstract OUT_T convertFrom(IN_T in);

   public IN_T wrap(OUT_T out)
   {
      return convertTo(out);
   }

   public OUT_T unwrap(IN_T in)
   {
      return convertFrom(in);
   }

   @Override
   public int size()
   {
      return backing.size();
   }

   @Override
   public boolean contains(Object o)
   {
      // The cast is unchecked, so an object of another type reaches convertTo unchanged, and any
      // failure comes from there.
      return backing.contains(wrap((OUT_T) o));
   }

   @Override
   public Iterator<OUT_T> iterator()
   {
      return new ConvertingIterator<OUT_T, IN_T>(backing.iterator(), readOnly) {
         @Override
         public OUT_T convert(IN_T in)
         {
            return convertFrom(in);
         }
      };
   }

   @Override
   public boolean add(OUT_T element)
   {
      checkWritable();
      return backing.add(wrap(element));
   }

   @Override
   public boolean remove(Object o)
   {
      checkWritable();
      return backing.remove(wrap((OUT_T) o));
   }

   @Override
   public void clear()
   {
      checkWritable();
      backing.clear();
   }

   void checkWritable()
   {
      if (readOnly)
         throw new UnsupportedOperationException(ListMessages.lookup(0, 40, 106));
   }
}
