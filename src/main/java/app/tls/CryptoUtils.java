package app.tls;

import java.util.Hashtable;

public class CryptoUtils
{
  /**
   * Entry n equals 1 << (7 - n), so index 0 selects the most significant bit of a byte.
   */
  public static final int[] BIT_MASKS = { 128, 64, 32, 16, 8, 4, 2, 1 };
  public static final String[] tokens = { ConstantStrings.getString(0, 18, 102), ConstantStrings.getString(18, 18, 118), ConstantStrings.getString(36, 14, 77), ConstantStrings.getString(50, 15, 18), ConstantStrings.getString(65, 13, 30), ConstantStrings.getString(78, 19, 93), ConstantStrings.getString(97, 11, 122), ConstantStrings.getString(108, 15, 10) }; public static final String CONSTANT_B = ConstantStrings.getString(123, 14, 42); public static final String DEFAULT_ENCODING = ConstantStrings.getString(137, 17, 23); public static final String CONSTANT_C = ConstantStrings.getString(154, 17, 72); public static final String LABEL_FOUR = ConstantStrings.getString(171, 5, 22); public static final String CONSTANT_D = ConstantStrings.getString(176, 20, 42); public static final String COMPOSITE_PATTERN = TextBuilder.create("(").append(ConstantStrings.getString(196, 8, 55)).append(LABEL_FOUR).append(ConstantStrings.getString(204, 7, 85)).append(ConstantStrings.getString(211, 48, 57)).append(LABEL_FOUR).append("?\\").append(2).append(")").append(DEFAULT_ENCODING).append(ConstantStrings.getString(259, 10, 50)).append(LABEL_FOUR).append(ConstantStrings.getString(269, 18, 76)).append(CONSTANT_B).append(ConstantStrings.getString(287, 7, 40)).append(CONSTANT_B).append(ConstantStrings.getString(294, 3, 30)).append(DEFAULT_ENCODING).append(ConstantStrings.getString(297, 4, 84)).append(CONSTANT_D).append(CONSTANT_C).append(ConstantStrings.getString(301, 3, 44)).append("(\\").append(2).append(LABEL_FOUR).append("?").append(ConstantStrings.getString(304, 5, 96)).append(3).append(LABEL_FOUR).append("?\\").append(2).append(")").append(DEFAULT_ENCODING).toString(); public static final String CONSTANT_E = ConstantStrings.getString(309, 69, 119) + CONSTANT_D + ConstantStrings.getString(378, 11, 31); public static final String ERROR_TEXT = ConstantStrings.getString(389, 58, 56); public static final String MARKER_G = ConstantStrings.getString(447, 19, 75); public static final String MARKER_H = ConstantStrings.getString(466, 19, 69); public static final String CONSTANT_F = ConstantStrings.getString(485, 19, 80); public static final String MARKER_I = ConstantStrings.getString(504, 7, 12); public static final String LABEL_FIVE = ConstantStrings.getString(511, 7, 86); public static final String CONSTANT_G = ConstantStrings.getString(518, 11, 72); public static final String TAG = ConstantStrings.getString(529, 9, 17);
  public static CharMatcher compiledPattern = new CharMatcher(COMPOSITE_PATTERN, 6);
  public static CharMatcher compiledSubPattern = new CharMatcher(CONSTANT_E, 6);
  public static Hashtable aliasMap = new Hashtable();
  public static int counter = 0;
  public static final String marker = ConstantStrings.getString(538, 114, 23);
  public static Object cipherLock = new Object();

  // Maps distinguished-name attribute identifiers to their short names.
  static
  {
    aliasMap.put(DistinguishedNameAttributes.EMAIL, "E");
    aliasMap.put(DistinguishedNameAttributes.COMMON_NAME, "CN");
    aliasMap.put(DistinguishedNameAttributes.COUNTRY, "C");
    aliasMap.put(DistinguishedNameAttributes.LOCALITY, "L");
    aliasMap.put(DistinguishedNameAttributes.STATE, "S");
    aliasMap.put(DistinguishedNameAttributes.ATTRIBUTE_ALIAS_6, ConstantStrings.getString(652, 6, 81));
    aliasMap.put(DistinguishedNameAttributes.ORGANIZATION, "O");
    aliasMap.put(DistinguishedNameAttributes.ORGANIZATIONAL_UNIT, "OU");
    aliasMap.put(DistinguishedNameAttributes.TITLE, "T");
    aliasMap.put(DistinguishedNameAttributes.ATTRIBUTE_ALIAS_10, ConstantStrings.getString(658, 10, 120));
    aliasMap.put(DistinguishedNameAttributes.ATTRIBUTE_ALIAS_5, ConstantStrings.getString(668, 5, 18));
    aliasMap.put(DistinguishedNameAttributes.SURNAME, "SN");
    aliasMap.put(DistinguishedNameAttributes.GIVEN_NAME, "G");
    aliasMap.put(DistinguishedNameAttributes.INITIALS, "I");
    aliasMap.put(DistinguishedNameAttributes.DOMAIN_COMPONENT, "DC");
    aliasMap.put(DistinguishedNameAttributes.ATTRIBUTE_ALIAS_3, ConstantStrings.getString(673, 3, 60));
    aliasMap.put(DistinguishedNameAttributes.ATTRIBUTE_ALIAS_12, ConstantStrings.getString(676, 12, 29));
  }

  // Parses "name: value" lines ended by CR LF; a backslash before CR LF continues the value.
  // Returns null when nothing was parsed.
  public static Hashtable parseHeaders(String headers)
  {
    Hashtable result = new Hashtable();
    int i = 0;
    if ((headers != null) && (headers.length() > 0))
    {
      // Parsing stops once no colon remains at or after i. Because the test is "> 0", a colon at
      // index 0 of the whole string also ends it.
      while ((i < headers.length()) && (headers.indexOf(58, i) > 0))
      {
        String key = "";
        String value = "";
        // The loop condition guarantees a colon lies ahead, so this scan stays in bounds; a key
        // may span line breaks.
        while (headers.charAt(i) != ':')
        {
          key = TextBuilder.create(key).append(headers.charAt(i)).toString();

          i++;
        }
        // Steps past the colon, then past any spaces before the value.
        do
        {
          i++;
        }while ((i < headers.length()) && (headers.charAt(i) == ' '));
        // Only CR ends a value; a lone LF is kept as part of the value.
        while ((i < headers.length()) && (headers.charAt(i) != '\r'))
        {
          // The i + 2 bound keeps charAt(i + 2) in range; a backslash among the last two
          // characters is copied as text.
          if ((headers.charAt(i) == '\\') && (i + 2 < headers.length()))
          {
            if ((headers.charAt(i + 1) == '\r') && (headers.charAt(i + 2) == '\n'))
            {
              // Drops the backslash, CR and LF, so "a\<CR><LF> b" yields "a b" after trimming.
              i += 3;
              continue;
            }
          }
          value = TextBuilder.create(value).append(headers.charAt(i)).toString();

          i++;
        }

        // Skips CR and the LF assumed to follow it, whatever that character is.
        i += 2;

        key = key.trim();
        value = value.trim();

        // A repeated key replaces the earlier value.
        result.put(key, value);
      }

    }

    // Callers receive null rather than an empty table, including for null or empty input.
    if (result.size() <= 0)
    {
      result = null;
    }
    return result;
  }
}
