/*
 * A growable byte buffer where `count` marks how many leading bytes of `buffer` are in use.
 * Appends go through `ensureCapacity`, which enlarges the array as needed, while `clear` and
 * `delete` only move `count` or shift bytes. `capacity` is the size `resetBuffer` goes back to, so
 * a buffer that grew large can be given up. `put` overwrites the buffer when it is empty and
 * appends otherwise. The static helpers search and compare plain arrays without touching any
 * builder state.
 */
package app.tls;

public class ByteBuilder
{
   public ByteBuilder()
   {
      this(256);
   }

   public ByteBuilder(int capacity)
   {
      buffer = new byte[capacity];

      this.capacity = capacity;
   }

   /**
    * `end` is exclusive, and a match must fit wholly before it. For a needle of length 2 and end
    * 5, last is 4, so the scan stops before 4, and a match at 3 reads haystack[4] as its final
    * byte. An empty needle, or a needle longer than the range, returns -1.
    */
   public static int indexOf(byte[] haystack, byte[] needle, int start, int end)
   {
      int last = 1 + end - needle.length;

      if (needle.length == 0 || last < 0)
         return -1;

      byte first = needle[0];

      while (start < last)
         if (haystack[start] != first)
            start++;

         else
         {
            for (int i = 1;; i++)
               if (i >= needle.length)
                  return start;

               else if (haystack[start+i] != needle[i])
                  break;

            start++;
         }

      return -1;
   }

   /**
    * Two nulls also give false, so this cannot be used to test that both are absent.
    */
   public static boolean contentEquals(byte[] s1, byte[] s2)
   {
      if (s1 == null || s2 == null || s1.length != s2.length)
         return false;

      for (int i = 0; i < s1.length; i++)
         if (s1[i] != s2[i])
            return false;

      return true;
   }

   @Override
   public String toString()
   {
      return ByteUtil.asString(buffer, 0, count);
   }

   public void clear()
   {
      count = 0;
   }

   public byte[] tail(int pos)
   {
      return copyRange(pos, count);
   }

   public void setCapacity(int capacity)
   {
      this.capacity = capacity;

      resetBuffer();
   }

   public ByteBuilder append(byte b)
   {
      ensureCapacity(1);

      buffer[count++] = b;

      return this;
   }

   public ByteBuilder appendInt(int value)
   {
      return append(ByteUtil.intToBytes(value));
   }

   /**
    * A range that is empty, reversed or past `count` is ignored without error. Otherwise the bytes
    * after `end` slide left over the deleted span.
    */
   public ByteBuilder delete(int start, int end)
   {
      if (start >= 0 && start < end && end <= count)
      {
         System.arraycopy(buffer, end, buffer, start, count - end);

         count -= end - start;
      }

      return this;
   }

   public ByteBuilder append(byte[] bytes)
   {
      return append(bytes, 0, bytes.length);
   }

   /**
    * `endOffset` is exclusive. A null array adds nothing and returns this builder unchanged.
    */
   public ByteBuilder append(byte[] bytes, int offset, int endOffset)
   {
      if (bytes != null)
      {
         int len = endOffset - offset;

         ensureCapacity(len);

         System.arraycopy(bytes, offset, buffer, count, len);

         count += len;
      }

      return this;
   }

   public byte[] toByteArray()
   {
      byte[] copy = new byte[count];

      System.arraycopy(buffer, 0, copy, 0, count);

      return copy;
   }

   public String decode()
   {
      return ByteUtil.decode(buffer, 0, count, charset);
   }

   public ByteBuilder assign(byte[] bytes)
   {
      return replace(bytes, 0, bytes.length);
   }

   /**
    * The existing array is reused only when it is strictly longer than `length`. Otherwise a fresh
    * array from `ByteUtil.copyOfRange` replaces it.
    */
   public ByteBuilder replace(byte[] bytes, int offset, int length)
   {
      if (buffer.length > length)
         System.arraycopy(bytes, offset, buffer, 0, length);
      else
         buffer = ByteUtil.copyOfRange(bytes, offset, length);

      count = length;

      return this;
   }

   public final void ensureCapacity(int budget)
   {
      int len = count + budget;

      if (buffer.length < len)
         try
         {
            // The new array gets a quarter more room than needed. With count 100 and budget 200,
            // len is 300 and the new array holds 375 bytes.
            byte[] newbuf = new byte[len+(len/4)];

            System.arraycopy(buffer, 0, newbuf, 0, count);

            buffer = newbuf;
         }
         catch (OutOfMemoryError e)
         {
            // Running out of memory while growing is turned into a `TlsException` instead of
            // escaping as an `Error`.
            throw new TlsException(
               MessageStrings2.lookup("", 0, 30, 116));
         }
   }

   public byte[] copyRange(int offset, int endOffset)
   {
      byte[] bytes = new byte[endOffset - offset];

      System.arraycopy(buffer, offset, bytes, 0, bytes.length);

      return bytes;
   }

   public byte byteAt(int offset)
   {
      return buffer[offset];
   }

   /**
    * An empty builder takes the bytes through `assign`, which may reuse the array. A non-empty one
    * appends them after the current content.
    */
   public ByteBuilder put(byte[] value)
   {
      return (count == 0) ? assign(value) : append(value);
   }

   public ByteBuilder put(byte[] value, int offset, int endOffset)
   {
      return (count == 0) ? replace(value, offset, endOffset - offset) : append(value, offset, endOffset);
   }

   public void resetBuffer()
   {
      count = 0;

      // The array is reallocated only when its length differs from `capacity`, so a grown buffer
      // is dropped here.
      if (buffer.length != capacity)
         buffer = new byte[capacity];
   }

   public int capacity;

   public int count;

   public byte[] buffer;

   public String charset;
}
