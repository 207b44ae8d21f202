/*
 * A `List` view over another list whose elements are converted on the way in and out. `wrap` turns
 * a caller's value into the stored form, and `unwrap` turns it back. `readOnly` blocks `add`,
 * `remove` and `set` by index. Iterators and sublists build their own converting objects but send
 * each conversion back to this list's `convertTo` and `convertFrom`, so all views convert alike.
 */
package app.tls;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public abstract class ConvertingList<OUT_T, IN_T>
   extends ConverterBase<OUT_T, IN_T>
   implements List<OUT_T>
{

   public List wrapped = null;

   public ConvertingList(List wrapped, boolean readOnly)
   {
      super(wrapped, readOnly);

      this.wrapped = wrapped;
   }

   @Override
   public void add(int index, OUT_T element)
   {
      if (readOnly)
      {
         throw new UnsupportedOperationException(ListMessages.lookup(0, 40, 106));
      }

      wrapped.add(index, wrap(element));
   }

   @Override
   public boolean addAll(int index, Collection<? extends OUT_T> c)
   {
      // Always throws, even when the list is writable.
      throw new RuntimeException(ListMessages.lookup(40, 30, 104));
   }

   @Override
   public OUT_T get(int index)
   {
      return unwrap((IN_T) wrapped.get(index));
   }

   @Override
   public int indexOf(Object o)
   {
      // The searched value is converted to the stored form first, so matching uses the wrapped
      // list's `equals` on converted elements.
      return wrapped.indexOf(wrap((OUT_T)o));
   }

   @Override
   public int lastIndexOf(Object o)
   {
      return wrapped.lastIndexOf(wrap((OUT_T)o));
   }

   @Override
   public ListIterator<OUT_T> listIterator()
   {
      return listIterator(0);
   }

   @Override
   public ListIterator<OUT_T> listIterator(int index)
   {
      // The iterator reads through `convertFrom` of this list and inherits its `readOnly` setting.
      return new ConvertingIterator<OUT_T, IN_T>(wrapped.listIterator(index), readOnly) {
         @Override
         public OUT_T convert(IN_T in)
         {
            return ConvertingList.this.convertFrom(in);
         }
      };
   }

   @Override
   public OUT_T remove(int index)
   {
      if (readOnly)
      {
         throw new UnsupportedOperationException(ListMessages.lookup(70, 40, 74));
      }

      return unwrap((IN_T) wrapped.remove(index));
   }

   @Override
   public OUT_T set(int index, OUT_T element)
   {
      if (readOnly)
      {
         throw new UnsupportedOperationException(ListMessages.lookup(110, 40, 107));
      }

      return unwrap((IN_T) wrapped.set(index, wrap(element)));
   }

   @Override
   public List<OUT_T> subList(int fromIndex, int toIndex)
   {
      // The sublist sits over the wrapped list's own `subList`, so its writes reach the same
      // backing list, and it keeps this list's conversions.
      return new ConvertingList<OUT_T, IN_T>(wrapped.subList(fromIndex, toIndex), readOnly) {
         @Override
         public IN_T convertTo(OUT_T out)
         {
            return ConvertingList.this.convertTo(out);
         }

         @Override
         public OUT_T convertFrom(IN_T in)
         {
            return ConvertingList.this.convertFrom(in);
         }
      };
   }

}
