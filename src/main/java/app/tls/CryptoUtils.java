/*
 * Reads, converts, writes and checks key and certificate material through static helpers.
 * parseInto is the broad entry point for input: it first tries armoured sections found by
 * parseSections, then a series of fallback readers, each filling a KeyDescriptor whose type 1, 2,
 * 3 or 4 selects its rsa, dsa, ecKey or certInfo part. Output goes the other way: formatByType and
 * protectValue pick encodeRsaKey, encodeDsaKey, encodeKeyBlob or encodeCertificateBlob by type,
 * and encryptForRecipient packs a key with certificates into a password-protected, MAC-checked
 * container. Name helpers format, parse and normalize distinguished names through the shared
 * aliasMap, and validateSignature combines expiry, trust, revocation-list, usage and algorithm
 * checks. The decryptions in applyCipherFull and applyAesWithKey synchronize on the shared
 * cipherLock.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every member is static, and no method writes a static field after class initialization, so
 * aliasMap, the string constants and the compiled patterns act as shared read-only tables, with
 * cipherLock as the one shared monitor.
 */
public class CryptoUtils
{
  /**
   * Single-bit masks from 0x80 down to 0x01. Position i pairs with tokens[i], so flagsToString
   * turns bit 0x80 into tokens[0] and parseKeyUsage turns tokens[7] back into 0x01. Reordering one
   * array without the other breaks both directions.
   */
  public static final int[] BIT_MASKS = { 128, 64, 32, 16, 8, 4, 2, 1 };
  /**
   * tokens holds eight names, one per BIT_MASKS entry, in the same order. parseKeyText compares
   * the key-type name against MARKER_I for RSA, LABEL_FIVE for DSA, MARKER_G, MARKER_H or
   * CONSTANT_F for EC, and CONSTANT_G or TAG for the two type-4 variants (curveId 3 and 4);
   * parsePrivateKeyBlob and exportKey also use CONSTANT_G and TAG. COMPOSITE_PATTERN is
   * concatenated from several of these constants plus literal pieces, so it must come after them
   * in textual order, and changing one of them changes the pattern compiled below. ERROR_TEXT is
   * the message parseKeyText attaches to code 280.
   */
  public static final String[] tokens = { ConstantStrings.getString(0, 18, 102), ConstantStrings.getString(18, 18, 118), ConstantStrings.getString(36, 14, 77), ConstantStrings.getString(50, 15, 18), ConstantStrings.getString(65, 13, 30), ConstantStrings.getString(78, 19, 93), ConstantStrings.getString(97, 11, 122), ConstantStrings.getString(108, 15, 10) }; public static final String CONSTANT_B = ConstantStrings.getString(123, 14, 42); public static final String DEFAULT_ENCODING = ConstantStrings.getString(137, 17, 23); public static final String CONSTANT_C = ConstantStrings.getString(154, 17, 72); public static final String LABEL_FOUR = ConstantStrings.getString(171, 5, 22); public static final String CONSTANT_D = ConstantStrings.getString(176, 20, 42); public static final String COMPOSITE_PATTERN = TextBuilder.create("(").append(ConstantStrings.getString(196, 8, 55)).append(LABEL_FOUR).append(ConstantStrings.getString(204, 7, 85)).append(ConstantStrings.getString(211, 48, 57)).append(LABEL_FOUR).append("?\\").append(2).append(")").append(DEFAULT_ENCODING).append(ConstantStrings.getString(259, 10, 50)).append(LABEL_FOUR).append(ConstantStrings.getString(269, 18, 76)).append(CONSTANT_B).append(ConstantStrings.getString(287, 7, 40)).append(CONSTANT_B).append(ConstantStrings.getString(294, 3, 30)).append(DEFAULT_ENCODING).append(ConstantStrings.getString(297, 4, 84)).append(CONSTANT_D).append(CONSTANT_C).append(ConstantStrings.getString(301, 3, 44)).append("(\\").append(2).append(LABEL_FOUR).append("?").append(ConstantStrings.getString(304, 5, 96)).append(3).append(LABEL_FOUR).append("?\\").append(2).append(")").append(DEFAULT_ENCODING).toString(); public static final String CONSTANT_E = ConstantStrings.getString(309, 69, 119) + CONSTANT_D + ConstantStrings.getString(378, 11, 31); public static final String ERROR_TEXT = ConstantStrings.getString(389, 58, 56); public static final String MARKER_G = ConstantStrings.getString(447, 19, 75); public static final String MARKER_H = ConstantStrings.getString(466, 19, 69); public static final String CONSTANT_F = ConstantStrings.getString(485, 19, 80); public static final String MARKER_I = ConstantStrings.getString(504, 7, 12); public static final String LABEL_FIVE = ConstantStrings.getString(511, 7, 86); public static final String CONSTANT_G = ConstantStrings.getString(518, 11, 72); public static final String TAG = ConstantStrings.getString(529, 9, 17);
  /**
   * Static fields are initialized in textual order, so COMPOSITE_PATTERN already holds its value
   * here; moving this field above the constants would hand CharMatcher a null pattern.
   */
  public static CharMatcher compiledPattern = new CharMatcher(COMPOSITE_PATTERN, 6);
  /**
   * Compiled from CONSTANT_E in the same way, which in turn must already hold its value at this
   * point.
   */
  public static CharMatcher compiledSubPattern = new CharMatcher(CONSTANT_E, 6);
  /**
   * Identifier-to-label table filled once by the static block below. lookupName, normalizeSubject
   * and formatRdnSequence read it forward, while parseAttributes walks its entries to map a label
   * back to its identifier. Hashtable rejects null keys and values, so every label stored must be
   * non-null.
   */
  public static Hashtable aliasMap = new Hashtable();
  public static int counter = 0;
  public static final String marker = ConstantStrings.getString(538, 114, 23);
  /**
   * Monitor shared by applyCipherFull and applyAesWithKey: each holds it around one decrypt call,
   * so at most one of those decryptions runs at a time across threads. The static block near the
   * end of the class replaces it once more during class initialization, before any method can lock
   * on it.
   */
  public static Object cipherLock = new Object();

  // Maps distinguished-name attribute identifiers to their short names.
  static
  {
    // Five of the labels come from ConstantStrings rather than literals. parseAttributes matches
    // labels with ByteUtil.matches while scanning the map and stops at the first identifier that
    // matches, so if two identifiers shared a label, the Hashtable's enumeration order would
    // decide which one a parsed name gets.
    aliasMap.put(DistinguishedNameAttributes.EMAIL, "E");
    aliasMap.put(DistinguishedNameAttributes.COMMON_NAME, "CN");
    aliasMap.put(DistinguishedNameAttributes.COUNTRY, "C");
    aliasMap.put(DistinguishedNameAttributes.LOCALITY, "L");
    // STATE is stored as "S", but normalizeSubject rewrites an "S" type to "ST" after parsing, so
    // normalized names carry "ST" while formatRdnSequence prints "S".
    aliasMap.put(DistinguishedNameAttributes.STATE, "S");
    aliasMap.put(DistinguishedNameAttributes.STREET, ConstantStrings.getString(652, 6, 81));
    aliasMap.put(DistinguishedNameAttributes.ORGANIZATION, "O");
    aliasMap.put(DistinguishedNameAttributes.ORGANIZATIONAL_UNIT, "OU");
    aliasMap.put(DistinguishedNameAttributes.TITLE, "T");
    aliasMap.put(DistinguishedNameAttributes.POSTAL_CODE, ConstantStrings.getString(658, 10, 120));
    aliasMap.put(DistinguishedNameAttributes.TELEPHONE_NUMBER, ConstantStrings.getString(668, 5, 18));
    aliasMap.put(DistinguishedNameAttributes.SURNAME, "SN");
    aliasMap.put(DistinguishedNameAttributes.GIVEN_NAME, "G");
    aliasMap.put(DistinguishedNameAttributes.INITIALS, "I");
    aliasMap.put(DistinguishedNameAttributes.DOMAIN_COMPONENT, "DC");
    aliasMap.put(DistinguishedNameAttributes.USER_ID, ConstantStrings.getString(673, 3, 60));
    aliasMap.put(DistinguishedNameAttributes.SERIAL_NUMBER, ConstantStrings.getString(676, 12, 29));
  }

  // Parses "name: value" lines ended by CR LF; a backslash before CR LF continues the value.
  // Returns null when nothing was parsed.
  public static Hashtable parseHeaders(String headers)
  {
    // The table is built up across all lines; a key that appears twice keeps the value of its last
    // occurrence, since Hashtable.put replaces the earlier one.
    Hashtable result = new Hashtable();
    int i = 0;
    if ((headers != null) && (headers.length() > 0))
    {
      // The loop runs while a colon (char 58) is found at an index above 0 from position i, so
      // trailing text without a colon ends parsing. Example: "A: 1\r\nB: 2\r\n" yields {A=1, B=2}.
      while ((i < headers.length()) && (headers.indexOf(58, i) > 0))
      {
        String key = "";
        String value = "";
        // Copies characters up to the next colon into key; the loop condition above guarantees one
        // exists at or after i, so this loop stays inside the string.
        while (headers.charAt(i) != ':')
        {
          key = TextBuilder.create(key).append(headers.charAt(i)).toString();

          i++;
        }
        // The do-while steps over the colon itself before skipping the spaces that may precede the
        // value.
        do
        {
          i++;
        }while ((i < headers.length()) && (headers.charAt(i) == ' '));
        // The value runs up to the next CR. A backslash directly before CR LF drops all three
        // characters and copying continues on the next line, so "X: a\\\r\n b\r\n" gives value "a
        // b" after trimming.
        while ((i < headers.length()) && (headers.charAt(i) != '\r'))
        {
          // The i + 2 < length test keeps the lookahead in range; a backslash in the last two
          // characters is copied as an ordinary character.
          if ((headers.charAt(i) == '\\') && (i + 2 < headers.length()))
          {
            if ((headers.charAt(i + 1) == '\r') && (headers.charAt(i + 2) == '\n'))
            {
              i += 3;
              continue;
            }
          }
          value = TextBuilder.create(value).append(headers.charAt(i)).toString();

          i++;
        }

        // Steps over the CR LF that ended the value. The text is taken to use CR LF pairs, so a
        // bare CR here would also swallow the character after it.
        i += 2;

        // Surrounding whitespace is removed from both parts, so " Host :  x " stores "Host" mapped
        // to "x".
        key = key.trim();
        value = value.trim();

        result.put(key, value);
      }

    }

    // Callers receive null instead of an empty table when nothing was stored, which includes null
    // or empty input; parseSections passes this null on as the headers of its section.
    if (result.size() <= 0)
    {
      result = null;
    }
    return result;
  }

    
    // 将给定名称映射为对应的描述字符串；无匹配时原样返回
    public static String describeCode(String code) {
        // Checks run top to bottom and the first name equal to code returns its paired
        // description. A null code throws NullPointerException at this first equals call, because
        // code is the receiver.
        boolean match0 = code.equals(AlgorithmNames.SHA1_WITH_RSA);
        if (match0) return StringTable2.get(2673, 7, 20);
        
        boolean match1 = code.equals(AlgorithmNames.SHA256_WITH_RSA);
        if (match1) return StringTable2.get(2680, 11, 105);
        
        boolean match2 = code.equals(AlgorithmNames.SHA384_WITH_RSA);
        if (match2) return StringTable2.get(2691, 14, 27);
        
        boolean match3 = code.equals(AlgorithmNames.SHA512_WITH_RSA);
        if (match3) return StringTable2.get(2705, 7, 16);
        
        boolean match4 = code.equals(AlgorithmNames.SHA1_WITH_DSA);
        if (match4) return StringTable2.get(2712, 10, 89);
        
        boolean match5 = code.equals(AlgorithmNames.SHA1_WITH_ECDSA);
        if (match5) return StringTable2.get(2722, 12, 13);
        
        boolean match6 = code.equals(AlgorithmNames.SHA256_WITH_ECDSA);
        if (match6) return StringTable2.get(2734, 12, 6);
        
        boolean match7 = code.equals(AlgorithmNames.SHA384_WITH_ECDSA);
        if (match7) return StringTable2.get(2746, 12, 46);
        
        boolean match8 = code.equals(AlgorithmNames.SHA512_WITH_ECDSA);
        if (match8) return StringTable2.get(2758, 12, 82);
        
        // This is the only check that accepts two keys. RSA_ENCRYPTION and MD5_WITH_RSA both map to the same
        // description, so this one result cannot tell a caller which of the two was passed.
        boolean match9 = code.equals(AlgorithmNames.RSA_ENCRYPTION) || code.equals(AlgorithmNames.MD5_WITH_RSA);
        if (match9) return StringTable2.get(2770, 5, 4);
        
        // From here on both the compared names and the returned descriptions are read from
        // StringTable2 instead of AlgorithmNames constants.
        boolean match10 = code.equals(StringTable2.get(2775, 21, 52));
        if (match10) return StringTable2.get(2796, 10, 103);
        
        boolean match11 = code.equals(StringTable2.get(2806, 14, 42));
        if (match11) return StringTable2.get(2820, 3, 106);
        
        boolean match12 = code.equals(StringTable2.get(2823, 16, 119));
        if (match12) return StringTable2.get(2839, 4, 114);
        
        boolean match13 = code.equals(StringTable2.get(2843, 16, 50));
        if (match13) return StringTable2.get(2859, 8, 57);
        
        boolean match14 = code.equals(StringTable2.get(2867, 16, 72));
        if (match14) return StringTable2.get(2883, 11, 98);
        
        boolean match15 = code.equals(StringTable2.get(2894, 18, 72));
        if (match15) return StringTable2.get(2912, 6, 97);
        
        boolean match16 = code.equals(StringTable2.get(2918, 18, 71));
        if (match16) return StringTable2.get(2936, 6, 69);
        
        boolean match17 = code.equals(StringTable2.get(2942, 18, 73));
        if (match17) return StringTable2.get(2960, 6, 3);
        
        boolean match18 = code.equals(StringTable2.get(2966, 18, 78));
        if (match18) return StringTable2.get(2984, 6, 24);
        
        boolean match19 = code.equals(StringTable2.get(2990, 18, 9));
        if (match19) return StringTable2.get(3008, 6, 65);
        
        boolean match20 = code.equals(StringTable2.get(3014, 18, 118));
        if (match20) return StringTable2.get(3032, 6, 46);
        
        boolean match21 = code.equals(StringTable2.get(3038, 18, 7));
        if (match21) return StringTable2.get(3056, 6, 32);
        
        boolean match22 = code.equals(StringTable2.get(3062, 18, 35));
        if (match22) return StringTable2.get(3080, 6, 117);
        
        boolean match23 = code.equals(StringTable2.get(3086, 18, 69));
        if (match23) return StringTable2.get(3104, 6, 11);
        
        boolean match24 = code.equals(StringTable2.get(3110, 19, 36));
        if (match24) return StringTable2.get(3129, 7, 120);
        
        boolean match25 = code.equals(StringTable2.get(3136, 19, 85));
        if (match25) return StringTable2.get(3155, 7, 50);
        
        boolean match26 = code.equals(StringTable2.get(3162, 20, 127));
        if (match26) return StringTable2.get(3182, 7, 109);
        
        boolean match27 = code.equals(StringTable2.get(3189, 20, 55));
        if (match27) return StringTable2.get(3209, 7, 106);
        
        boolean match28 = code.equals(StringTable2.get(3216, 20, 45));
        if (match28) return StringTable2.get(3236, 7, 118);
        
        boolean match29 = code.equals(StringTable2.get(3243, 20, 84));
        if (match29) return StringTable2.get(3263, 7, 87);
        
        boolean match30 = code.equals(StringTable2.get(3270, 20, 104));
        if (match30) return StringTable2.get(3290, 10, 57);
        
        boolean match31 = code.equals(StringTable2.get(3300, 20, 25));
        if (match31) return StringTable2.get(3320, 10, 87);
        
        boolean match32 = code.equals(StringTable2.get(3330, 20, 90));
        if (match32) return StringTable2.get(3350, 10, 122);
        
        boolean match33 = code.equals(StringTable2.get(3360, 20, 19));
        if (match33) return StringTable2.get(3380, 11, 103);
        
        boolean match34 = code.equals(StringTable2.get(3391, 20, 52));
        if (match34) return StringTable2.get(3411, 15, 26);
        
        boolean match35 = code.equals(StringTable2.get(3426, 21, 14));
        if (match35) return StringTable2.get(3447, 13, 23);
        
        boolean match36 = code.equals(StringTable2.get(3460, 21, 64));
        if (match36) return StringTable2.get(3481, 13, 15);
        
        boolean match37 = code.equals(StringTable2.get(3494, 21, 33));
        if (match37) return StringTable2.get(3515, 13, 99);
        
        boolean match38 = code.equals(StringTable2.get(3528, 21, 23));
        if (match38) return StringTable2.get(3549, 13, 36);
        
        boolean match39 = code.equals(StringTable2.get(3562, 20, 91));
        if (match39) return StringTable2.get(3582, 6, 52);
        
        boolean match40 = code.equals(StringTable2.get(3588, 20, 41));
        if (match40) return StringTable2.get(3608, 8, 76);
        
        boolean match41 = code.equals(StringTable2.get(3616, 20, 18));
        if (match41) return StringTable2.get(3636, 14, 91);
        
        boolean match42 = code.equals(StringTable2.get(3650, 20, 24));
        if (match42) return StringTable2.get(3670, 17, 3);
        
        boolean match43 = code.equals(StringTable2.get(3687, 20, 16));
        if (match43) return StringTable2.get(3707, 15, 108);
        
        boolean match44 = code.equals(StringTable2.get(3722, 20, 79));
        if (match44) return StringTable2.get(3742, 16, 89);
        
        boolean match45 = code.equals(StringTable2.get(3758, 20, 80));
        if (match45) return StringTable2.get(3778, 14, 12);
        
        boolean match46 = code.equals(StringTable2.get(3792, 20, 39));
        if (match46) return StringTable2.get(3812, 17, 11);
        
        boolean match47 = code.equals(StringTable2.get(3829, 20, 1));
        if (match47) return StringTable2.get(3849, 13, 5);
        
        boolean match48 = code.equals(StringTable2.get(3862, 20, 45));
        if (match48) return StringTable2.get(3882, 16, 125);
        
        boolean match49 = code.equals(StringTable2.get(3898, 20, 125));
        if (match49) return StringTable2.get(3918, 15, 57);
        
        boolean match50 = code.equals(StringTable2.get(3933, 20, 116));
        if (match50) return StringTable2.get(3953, 17, 124);
        
        boolean match51 = code.equals(StringTable2.get(3970, 20, 24));
        if (match51) return StringTable2.get(3990, 15, 75);
        
        boolean match52 = code.equals(StringTable2.get(4005, 20, 29));
        if (match52) return StringTable2.get(4025, 15, 111);
        
        boolean match53 = code.equals(StringTable2.get(4040, 20, 61));
        if (match53) return StringTable2.get(4060, 16, 75);
        
        boolean match54 = code.equals(StringTable2.get(4076, 20, 38));
        if (match54) return StringTable2.get(4096, 16, 108);
        
        boolean match55 = code.equals(StringTable2.get(4112, 20, 20));
        if (match55) return StringTable2.get(4132, 16, 74);
        
        boolean match56 = code.equals(StringTable2.get(4148, 21, 7));
        if (match56) return StringTable2.get(4169, 21, 7);
        
        boolean match57 = code.equals(StringTable2.get(4190, 23, 119));
        if (match57) return StringTable2.get(4213, 20, 119);
        
        boolean match58 = code.equals(StringTable2.get(4233, 18, 105));
        if (match58) return StringTable2.get(4251, 10, 85);
        
        boolean match59 = code.equals(StringTable2.get(4261, 18, 67));
        if (match59) return StringTable2.get(4279, 7, 82);
        
        boolean match60 = code.equals(StringTable2.get(4286, 18, 5));
        if (match60) return StringTable2.get(4304, 16, 120);
        
        boolean match61 = code.equals(StringTable2.get(4320, 18, 88));
        if (match61) return StringTable2.get(4338, 14, 113);
        
        boolean match62 = code.equals(StringTable2.get(4352, 13, 11));
        if (match62) return StringTable2.get(4365, 9, 49);
        
        boolean match63 = code.equals(StringTable2.get(4374, 17, 37));
        if (match63) return StringTable2.get(4391, 12, 93);
        
        boolean match64 = code.equals(StringTable2.get(4403, 13, 22));
        if (match64) return StringTable2.get(4416, 4, 34);
        
        boolean match65 = code.equals(StringTable2.get(4420, 17, 126));
        if (match65) return StringTable2.get(4437, 8, 28);
        
        boolean match66 = code.equals(StringTable2.get(4445, 17, 119));
        if (match66) return StringTable2.get(4462, 14, 57);
        
        boolean match67 = code.equals(StringTable2.get(4476, 22, 105));
        if (match67) return StringTable2.get(4498, 15, 33);
        
        boolean match68 = code.equals(StringTable2.get(4513, 3, 65));
        // This entry returns the literal "DS" rather than a table string.
        if (match68) return "DS";
        
        boolean match69 = code.equals(StringTable2.get(4516, 5, 121));
        if (match69) return StringTable2.get(4521, 5, 116);
        
        boolean match70 = code.equals(StringTable2.get(4526, 7, 125));
        if (match70) return StringTable2.get(4533, 10, 0);
        
        boolean match71 = code.equals(StringTable2.get(4543, 7, 47));
        if (match71) return StringTable2.get(4550, 10, 33);
        
        boolean match72 = code.equals(StringTable2.get(4560, 7, 10));
        if (match72) return StringTable2.get(4567, 10, 81);
        
        boolean match73 = code.equals(StringTable2.get(4577, 9, 51));
        if (match73) return StringTable2.get(4586, 9, 65);
        
        boolean match74 = code.equals(StringTable2.get(4595, 6, 80));
        if (match74) return StringTable2.get(4601, 3, 0);
        
        boolean match75 = code.equals(StringTable2.get(4604, 10, 63));
        if (match75) return StringTable2.get(4614, 6, 116);
        
        boolean match76 = code.equals(StringTable2.get(4620, 12, 55));
        if (match76) return StringTable2.get(4632, 13, 33);
        
        boolean match77 = code.equals(StringTable2.get(4645, 12, 115));
        if (match77) return StringTable2.get(4657, 13, 63);
        
        boolean match78 = code.equals(StringTable2.get(4670, 12, 36));
        if (match78) return StringTable2.get(4682, 14, 109);
        
        boolean match79 = code.equals(StringTable2.get(4696, 12, 104));
        if (match79) return StringTable2.get(4708, 13, 101);
        
        boolean match80 = code.equals(StringTable2.get(4721, 12, 56));
        if (match80) return StringTable2.get(4733, 13, 26);
        
        boolean match81 = code.equals(StringTable2.get(4746, 12, 0));
        if (match81) return StringTable2.get(4758, 13, 14);
        
        boolean match82 = code.equals(StringTable2.get(4771, 12, 25));
        if (match82) return StringTable2.get(4783, 13, 25);
        
        boolean match83 = code.equals(StringTable2.get(4796, 13, 24));
        if (match83) return StringTable2.get(4809, 13, 104);
        
        boolean match84 = code.equals(StringTable2.get(4822, 13, 102));
        if (match84) return StringTable2.get(4835, 14, 125);
        
        boolean match85 = code.equals(StringTable2.get(4849, 13, 88));
        if (match85) return StringTable2.get(4862, 10, 23);
        
        boolean match86 = code.equals(StringTable2.get(4872, 13, 53));
        if (match86) return StringTable2.get(4885, 13, 119);
        
        boolean match87 = code.equals(StringTable2.get(4898, 13, 92));
        if (match87) return StringTable2.get(4911, 14, 39);
        
        boolean match88 = code.equals(StringTable2.get(4925, 13, 45));
        if (match88) return StringTable2.get(4938, 13, 11);
        
        boolean match89 = code.equals(StringTable2.get(4951, 13, 100));
        if (match89) return StringTable2.get(4964, 16, 99);
        
        boolean match90 = code.equals(StringTable2.get(4980, 13, 70));
        if (match90) return StringTable2.get(4993, 13, 34);
        
        boolean match91 = code.equals(StringTable2.get(5006, 13, 27));
        if (match91) return StringTable2.get(5019, 10, 60);
        
        boolean match92 = code.equals(StringTable2.get(5029, 13, 28));
        if (match92) return StringTable2.get(5042, 11, 96);
        
        boolean match93 = code.equals(StringTable2.get(5053, 13, 89));
        if (match93) return StringTable2.get(5066, 14, 116);
        
        boolean match94 = code.equals(StringTable2.get(5080, 13, 115));
        if (match94) return StringTable2.get(5093, 17, 55);
        
        boolean match95 = code.equals(StringTable2.get(5110, 13, 50));
        if (match95) return StringTable2.get(5123, 14, 119);
        
        boolean match96 = code.equals(StringTable2.get(5137, 13, 123));
        if (match96) return StringTable2.get(5150, 18, 42);
        
        boolean match97 = code.equals(StringTable2.get(5168, 13, 40));
        if (match97) return StringTable2.get(5181, 17, 70);
        
        boolean match98 = code.equals(StringTable2.get(5198, 13, 11));
        if (match98) return StringTable2.get(5211, 17, 15);
        
        boolean match99 = code.equals(StringTable2.get(5228, 13, 100));
        if (match99) return StringTable2.get(5241, 11, 51);
        
        boolean match100 = code.equals(StringTable2.get(5252, 13, 38));
        if (match100) return StringTable2.get(5265, 14, 88);
        
        boolean match101 = code.equals(StringTable2.get(5279, 13, 117));
        if (match101) return StringTable2.get(5292, 18, 85);
        
        boolean match102 = code.equals(StringTable2.get(5310, 13, 92));
        if (match102) return StringTable2.get(5323, 18, 30);
        
        boolean match103 = code.equals(StringTable2.get(5341, 10, 16));
        if (match103) return StringTable2.get(5351, 6, 9);
        
        boolean match104 = code.equals(StringTable2.get(5357, 12, 51));
        if (match104) return StringTable2.get(5369, 11, 123);
        
        boolean match105 = code.equals(StringTable2.get(5380, 12, 2));
        if (match105) return StringTable2.get(5392, 11, 55);
        
        boolean match106 = code.equals(StringTable2.get(5403, 12, 71));
        if (match106) return StringTable2.get(5415, 11, 72);
        
        boolean match107 = code.equals(StringTable2.get(5426, 14, 34));
        if (match107) return StringTable2.get(5440, 10, 92);
        
        boolean match108 = code.equals(StringTable2.get(5450, 14, 77));
        if (match108) return StringTable2.get(5464, 13, 89);
        
        boolean match109 = code.equals(StringTable2.get(5477, 18, 120));
        if (match109) return StringTable2.get(5495, 7, 31);
        
        boolean match110 = code.equals(StringTable2.get(5502, 22, 83));
        if (match110) return StringTable2.get(5524, 21, 12);
        
        boolean match111 = code.equals(StringTable2.get(5545, 22, 122));
        if (match111) return StringTable2.get(5567, 23, 127);
        
        boolean match112 = code.equals(StringTable2.get(5590, 22, 40));
        if (match112) return StringTable2.get(5612, 27, 36);
        
        boolean match113 = code.equals(StringTable2.get(5639, 22, 8));
        if (match113) return StringTable2.get(5661, 29, 11);
        
        boolean match114 = code.equals(StringTable2.get(5690, 22, 64));
        if (match114) return StringTable2.get(5712, 21, 23);
        
        boolean match115 = code.equals(StringTable2.get(5733, 22, 99));
        if (match115) return StringTable2.get(5755, 23, 63);
        
        boolean match116 = code.equals(StringTable2.get(5778, 22, 46));
        if (match116) return StringTable2.get(5800, 27, 84);
        
        boolean match117 = code.equals(StringTable2.get(5827, 22, 70));
        if (match117) return StringTable2.get(5849, 29, 108);
        
        boolean match118 = code.equals(StringTable2.get(5878, 22, 19));
        if (match118) return StringTable2.get(5900, 25, 60);
        
        boolean match119 = code.equals(StringTable2.get(5925, 23, 77));
        if (match119) return StringTable2.get(5948, 27, 27);
        
        boolean match120 = code.equals(StringTable2.get(5975, 23, 56));
        if (match120) return StringTable2.get(5998, 20, 43);
        
        boolean match121 = code.equals(StringTable2.get(6018, 23, 13));
        if (match121) return StringTable2.get(6041, 22, 111);
        
        boolean match122 = code.equals(StringTable2.get(6063, 23, 111));
        if (match122) return StringTable2.get(6086, 23, 34);
        
        boolean match123 = code.equals(StringTable2.get(6109, 23, 122));
        if (match123) return StringTable2.get(6132, 29, 23);
        
        boolean match124 = code.equals(StringTable2.get(6161, 23, 4));
        if (match124) return StringTable2.get(6184, 23, 53);
        
        boolean match125 = code.equals(StringTable2.get(6207, 23, 101));
        if (match125) return StringTable2.get(6230, 29, 42);
        
        boolean match126 = code.equals(StringTable2.get(6259, 23, 118));
        if (match126) return StringTable2.get(6282, 27, 114);
        
        boolean match127 = code.equals(StringTable2.get(6309, 23, 37));
        if (match127) return StringTable2.get(6332, 22, 103);
        
        boolean match128 = code.equals(StringTable2.get(6354, 23, 56));
        if (match128) return StringTable2.get(6377, 24, 125);
        
        boolean match129 = code.equals(StringTable2.get(6401, 23, 49));
        if (match129) return StringTable2.get(6424, 25, 62);
        
        boolean match130 = code.equals(StringTable2.get(6449, 23, 45));
        if (match130) return StringTable2.get(6472, 26, 6);
        
        // An unmatched code is returned unchanged, so a caller cannot tell an unknown code from
        // one whose description happens to equal it.
        return code;
    }

/**
 * Static helpers for key parsing, DER decoding, file reading and certificate lookup.
 */

    public static final String LABEL_ONE = ConstantStrings.decode(123, 14, 42);

    /**
     * LABEL_ONE, LABEL_TWO and LABEL_THREE pass the same three arguments as CONSTANT_B,
     * DEFAULT_ENCODING and CONSTANT_C, but go through ConstantStrings.decode instead of getString.
     */
    public static final String LABEL_TWO = ConstantStrings.decode(137, 17, 23);

    public static final String LABEL_THREE = ConstantStrings.decode(154, 17, 72);

    /**
     * Returns the length computed from the key bytes of the known reader types, or 0 for any other type.
     */
    public static int getKeyLength(KeyInfoReader keyInfo)
    {
        // Only the runtime type of the delegate is checked. For SessionReader the modulus bytes
        // are measured, for ChainReader and ValueReader the delegate's own value bytes;
        // roundedBitLength rounds up to whole bytes, so a 2047-bit modulus reports 2048.
        if (keyInfo.delegate instanceof SessionReader)
        {
            return roundedBitLength(((SessionReader) keyInfo.delegate).modulus.value);
        }

        if (keyInfo.delegate instanceof ChainReader)
        {
            return roundedBitLength(((ChainReader) keyInfo.delegate).value);
        }

        if (keyInfo.delegate instanceof ValueReader)
        {
            return roundedBitLength(((ValueReader) keyInfo.delegate).value);
        }

        return 0;
    }

    /**
     * Looks up a mapped name for a given key in the alias map.
     *
     * @param key the key to look up in the map
     * @return the mapped name, or null if not found
     */
    public static String lookupName(String key)
    {
        // Hashtable.get throws NullPointerException for a null key, so the caller must pass an
        // identifier; an identifier not in aliasMap gives null, which formatRdnSequence treats as
        // an unknown attribute.
        return((String)aliasMap.get(key));
    }

    /**
     * Parses the given DER bytes, enters the first SEQUENCE element and returns
     * its first element if that is an OBJECT IDENTIFIER.
     *
     * @param derBytes the DER-encoded byte array to parse
     * @return the decoded OID string, or an empty string if parsing fails
     */
    public static String parseOid(byte[] derBytes)
    {
        try
        {
            // BinaryWriter serves as a DER reader here: enter() opens the outer element, child(0)
            // must be a SEQUENCE (tag 48) and its first child an OBJECT IDENTIFIER (tag 6).
            // parseKeyData relies on this to pick the key type of a public-key block from its
            // algorithm identifier.
            BinaryWriter reader = new BinaryWriter(derBytes);
            reader.enter();

            if (reader.childCount() > 0 && reader.child(0).tag == 48)
            {
                // The inner SEQUENCE has to be entered before its children can be counted or read.
                reader.child(0).enter();
                if (reader.child(0).childCount() > 0 && reader.child(0).child(0).tag == 6)
                {
                    return(reader.child(0).child(0).asString());
                }
            }
        }
        catch(Exception ignored)
        {
            // Ignore parsing errors
        }
        // Any exception, such as truncated or malformed input, ends in the empty string, so
        // callers compare the result with known OIDs and treat "" as no match.
        return("");
    }

    /**
     * Parses a key string in property format and loads it into a KeyDescriptor.
     * Supports RSA, EC and OKP key properties.
     *
     * @param keyDesc     the KeyDescriptor to populate
     * @param keyPropStr  the key string in property format
     * @throws TlsException if parsing fails or the key type is unsupported
     */
    public static void parseKeyProperties(KeyDescriptor keyDesc, String keyPropStr)
    {
        // A reader with no parent is set up for the text. If the key-type entry is missing, or
        // names a type not listed below, TlsException 271 is thrown before any field of keyDesc
        // changes.
        KeyTextReader propReader = new KeyTextReader(null, new Object());
        propReader.setLevel(1);
        propReader.strictMode = true;
        propReader.trimValues = true;
        propReader.setText(keyPropStr);
        Vector subKeys;
        String keyType;
        // The type entry maps to descriptor type 1 (rsa fields), 3 (ecKey) or 4 (certInfo); type 2
        // cannot result from this method.
        if (propReader.hasKey(ConstantStrings.decode(9973, 9, 102)))
        {
            keyType = propReader.readValue();
            if (keyType.equals(ConstantStrings.decode(9982, 3, 65)))
            {
                keyDesc.type = 1;
            }
            else if (keyType.equals("EC"))
            {
                keyDesc.type = 3;
            }
            else if (keyType.equals(ConstantStrings.decode(9985, 3, 99)))
            {
                keyDesc.type = 4;
            }
            else
            {
                throw new TlsException(271, ConstantStrings.decode(9988, 18, 89));
            }
        }
        else
        {
            throw new TlsException(271, ConstantStrings.decode(10006, 15, 23));
        }
        // Selects the section whose children are the individual key properties. When it is absent,
        // subKeys is empty and only the required-field checks at the end run, which then fail for
        // RSA and EC.
        propReader.selectKey(ConstantStrings.decode(10021, 6, 28));
        subKeys = (propReader.currentSection == null) ? new Vector() : propReader.currentSection.children();
        for (int i = 0; i < subKeys.size(); i++)
        {
            // Each child name is selected as a path below the section and its value read; the name
            // decides which descriptor field receives the decoded bytes.
            String propName = ((Section)subKeys.get(i)).name;
            propReader.selectKey(ConstantStrings.decode(10027, 6, 71) + propName);
            String propValue = propReader.readValue();

            // For EC keys a curve name maps to curveId 0, 1, 2 or 10, and any other curve name
            // fails with 271; x, y and d are decoded into the public coordinates and the private
            // scalar.
            if ((keyDesc.type == 3))
            {
                if (ConstantStrings.decode(10033, 3, 31).equals(propName))
                {
                    if (ConstantStrings.decode(10036, 5, 18).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 0;
                    }
                    else if (ConstantStrings.decode(10041, 5, 28).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 1;
                    }
                    else if (ConstantStrings.decode(10046, 5, 124).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 2;
                    }
                    else if (ConstantStrings.decode(10051, 9, 114).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 10;
                    }
                    else
                    {
                        throw new TlsException(271, ConstantStrings.decode(10060, 24, 112));
                    }
                }
                else if ("x".equals(propName))
                {
                    keyDesc.ecKey.publicX = ByteUtil.decodeValue(propValue);
                }
                else if ("y".equals(propName))
                {
                    keyDesc.ecKey.publicY = ByteUtil.decodeValue(propValue);
                }
                else if ("d".equals(propName))
                {
                    keyDesc.ecKey.privateKey = ByteUtil.decodeValue(propValue);
                }
            }

            if ((keyDesc.type == 1))
            {
                // For RSA, every property value is decoded before its name is examined, so
                // decodeValue runs even for names not listed below.
                byte[] propItem = ByteUtil.decodeValue(propValue);

                if ("n".equals(propName))
                {
                    keyDesc.rsa.modulus = propItem;
                }
                else if ("e".equals(propName))
                {
                    keyDesc.rsa.publicExponent = propItem;
                }
                else if ("d".equals(propName))
                {
                    keyDesc.rsa.privateExponent = propItem;
                }
                else if ("p".equals(propName))
                {
                    keyDesc.rsa.prime1 = propItem;
                }
                else if ("q".equals(propName))
                {
                    keyDesc.rsa.prime2 = propItem;
                }
                else if ("dp".equals(propName))
                {
                    keyDesc.rsa.exponent1 = propItem;
                }
                else if ("dq".equals(propName))
                {
                    keyDesc.rsa.exponent2 = propItem;
                }
                else if ("qi".equals(propName))
                {
                    keyDesc.rsa.coefficient = propItem;
                }
            }

            if ((keyDesc.type == 4))
            {
                // For type-4 keys the curve name maps to curveId 3, 4 or 5, with two different
                // names both giving 5; x is the public key and d the private key, and there is no
                // y.
                if (ConstantStrings.decode(10084, 3, 99).equals(propName))
                {
                    if (ConstantStrings.decode(10087, 7, 117).equals(propValue))
                    {
                        keyDesc.certInfo.curveId = 3;
                    }
                    else if (ConstantStrings.decode(10094, 5, 14).equals(propValue))
                    {
                        keyDesc.certInfo.curveId = 4;
                    }
                    else if (ConstantStrings.decode(10099, 6, 44).equals(propValue) || ConstantStrings.decode(10105, 4, 70).equals(propValue))
                    {
                        keyDesc.certInfo.curveId = 5;
                    }
                    else
                    {
                        throw new TlsException(271, ConstantStrings.decode(10109, 24, 103));
                    }
                }
                else if ("x".equals(propName))
                {
                    keyDesc.certInfo.publicKey = ByteUtil.decodeValue(propValue);
                }
                else if ("d".equals(propName))
                {
                    keyDesc.certInfo.privateKey = ByteUtil.decodeValue(propValue);
                }
            }

            // Every property, listed or not, is also stored in attributes as its raw text, under a
            // key built from a fixed prefix, the reader's current name, "_" and the property name.
            keyDesc.attributes.put(ConstantStrings.decode(10133, 4, 88) + propReader.currentName() + "_" + propName, propValue);
        }

        // Required fields are checked only after all properties have been read: RSA needs n and e
        // and EC needs x and y. Private fields stay optional, and type 4 has no check here.
        if ((keyDesc.type == 1) && (keyDesc.rsa.modulus == null || keyDesc.rsa.publicExponent == null))
        {
            throw new TlsException(271, ConstantStrings.decode(10137, 39, 119));
        }
        if ((keyDesc.type == 3) && (keyDesc.ecKey.publicX == null || keyDesc.ecKey.publicY == null))
        {
            throw new TlsException(271, ConstantStrings.decode(10176, 41, 38));
        }
    }


    /**
     * Returns the name string assigned to a known algorithm OID.
     *
     * @param oid The OID string of the algorithm
     * @return Algorithm name string
     * @throws CryptoException if the OID is unknown
     */
    public static String getAlgorithmName(String oid) throws CryptoException
    {
        // buildEnvelope and verifySignatureWithKey pass this result to CipherFactory for EC
        // signatures. The OIDs are compared in order, and an OID outside these five throws
        // CryptoException instead of falling back to a default.
        if (oid.equals(AttributeOids.OID_RSA))
        {
            return(ConstantStrings.decode(2122, 4, 56));
        }
        else if (oid.equals(AttributeOids.OID_DSA))
        {
            return(ConstantStrings.decode(2126, 6, 107));
        }
        else if (oid.equals(AttributeOids.SHA256_WITH_ECDSA))
        {
            return(ConstantStrings.decode(2132, 6, 62));
        }
        else if (oid.equals(AttributeOids.OID_EC))
        {
            return(ConstantStrings.decode(2138, 6, 89));
        }
        else if (oid.equals(AttributeOids.SHA512_WITH_ECDSA))
        {
            return(ConstantStrings.decode(2144, 6, 116));
        }
        else
        {
            throw new CryptoException(ConstantStrings.decode(2150, 17, 103));
        }
    }


    /**
     * Parses a single-line key entry ("type data [comment]") and imports the key data.
     * A trailing comment is stored in the descriptor's attributes.
     *
     * @param keyDesc KeyDescriptor object to populate
     * @param strData String containing the key line
     */
    public static void parseHeaderLine(KeyDescriptor keyDesc, String strData)
    {
        // The line is trimmed first, so the prefix checks below see the type word at position 0
        // and the data and comment positions are counted from there.
        String strHeader = strData.trim();

        // key format check
        if (!strHeader.startsWith(ConstantStrings.decode(11123, 8, 125)) && !strHeader.startsWith(ConstantStrings.decode(11131, 8, 46)) && !strHeader.startsWith(ConstantStrings.decode(11139, 8, 53)) &&
                !strHeader.startsWith(ConstantStrings.decode(11147, 12, 105)) && !strHeader.startsWith(ConstantStrings.decode(11159, 10, 34)) && !strHeader.startsWith(ConstantStrings.decode(11169, 20, 63)) &&
                !strHeader.startsWith(ConstantStrings.decode(11189, 20, 57)) && !strHeader.startsWith(ConstantStrings.decode(11209, 20, 66)))
        {
            // A line beginning with none of the eight accepted type prefixes is rejected with 271
            // before anything is stored in keyDesc.
            String errorString =ConstantStrings.decode(11236, 69, 102);
            throw new TlsException(271,errorString);
        }

        // indexOf returns -1 when there is no space, so dataStart is then 0 and the whole line is
        // taken as data. For "abc DATA note text", dataStart is 4 and dataEnd is 8, so the data is
        // "DATA" and the comment is "note text".
        int dataStart = strHeader.indexOf(' ') + 1;
        int dataEnd = strHeader.indexOf(' ', dataStart);
        // A comment is stored only when non-blank text follows the data field, so "abc DATA   "
        // stores none; the comment is trimmed before it goes into attributes.
        if (dataEnd > 0 && ByteUtil.slice(strHeader, dataEnd + 1, strHeader.length()).trim().length() > 0)
        {
            String commentKeyName = ConstantStrings.decode(11229, 7, 4);
            keyDesc.attributes.put(commentKeyName, strHeader.substring(dataEnd + 1, strHeader.length()).trim());
        }
        // The data field is passed to importKey as bytes, and importKey decodes Base64 when
        // needed. The comment has already been stored at this point, so it stays in keyDesc even
        // when importKey throws.
        importKey(keyDesc, ByteUtil.toBytes(ByteUtil.slice(strHeader, dataStart, ((dataEnd > 0) ? dataEnd : strHeader.length()))));
    }


    /**
     * Ensures that the byte array represents a positive BigInteger by adding
     * a leading zero byte if necessary.
     *
     * <p>If the most significant bit of the first byte is set, the two's complement
     * value is negative; a leading 0x00 byte makes it positive.</p>
     *
     * @param orig Original byte array
     * @return Byte array guaranteed to represent a positive BigInteger
     */
    public static byte[] ensurePositive(byte[] orig)
    {
        // orig must hold at least one byte. Example: {0x80, 0x01} becomes {0x00, 0x80, 0x01},
        // while {0x7F, 0x01} is returned as the same array object, not a copy.
        if ((orig[0] & 0xFF) >= 0x80)
        {
            byte[] padded = new byte[orig.length + 1];
            System.arraycopy(orig, 0, padded, 1, orig.length);
            return(padded);
        }
        else
        {
            return(orig);
        }
    }



    /**
     * Reads the entire contents of the specified file into a byte array.
     *
     * @param strInput File path to read.
     * @return Byte array of the file contents.
     * @throws TlsException if file reading fails.
     */
    public static byte[] readFileBytes(String strInput)
    {
        FileInputStream stream;
        try
        {
            // Opening the stream first turns a missing or unreadable path into code 303, while
            // errors during reading become 305.
            stream = new FileInputStream(strInput);
        }
        catch(IOException exc)
        {
            String errorString =
                    ConstantStrings.decode(1085, 21, 121) + strInput + ").";
            throw new TlsException(303,errorString);
        }
        // The buffer is sized from File.length() at this moment and cast to int, so a file that
        // grows after this point is read only up to the recorded size.
        int intSize = (int)(new File(strInput)).length();
        byte[] fileBytes = new byte[intSize];
        int intIn;
        int iPos = 0;
        try
        {
            do
            {
                try
                {
                    // read may deliver fewer bytes than requested, so the loop keeps reading into
                    // the remaining space until the buffer is full or read returns 0 or -1. For a
                    // 10-byte file read in chunks of 6 and 4, iPos goes 0, 6, 10.
                    intIn = stream.read(fileBytes, iPos, intSize - iPos);
                }
                catch(IOException exc)
                {
                    throw new TlsException(305,ConstantStrings.decode(1106, 30, 85) + strInput + ").");
                }

                if ((intIn > 0) && (iPos < intSize))
                {
                    iPos += intIn;
                }
                else
                {
                    break;
                }
            }
            while(true);
        }
        finally
        {
            // Ensure the stream is closed even if an exception occurs
            try
            {
                stream.close();
            }
            catch(IOException exc)
            {
                // Ignore close errors
            }
        }
        // A stream that ended before the recorded size was reached throws 305 instead of returning
        // a partly filled array.
        if (iPos < intSize)
        {
            String strError = ConstantStrings.decode(1136, 54, 101) + strInput + ").";
            throw new TlsException(305,strError);
        }
        return(fileBytes);
    }


    /**
     * Retrieves a KeyFactory instance for the specified algorithm.
     *
     * When {@link OutputSink#isEnabled()} is true, a specific provider is requested.
     *
     * @param strAlgorithmName Key algorithm name
     * @return A KeyFactory instance for the given algorithm
     * @throws CryptoException if the KeyFactory cannot be created or an error occurs
     */

    public static KeyFactory getKeyFactory(String strAlgorithmName) throws CryptoException
    {
        KeyFactory keyFactObj;
        try
        {
            // When OutputSink.isEnabled() is true, the factory is requested from one named
            // provider; otherwise KeyFactory.getInstance lets the platform choose. Any failure,
            // such as an unknown algorithm or an unavailable provider, is rethrown as
            // CryptoException carrying only the message.
            if (OutputSink.isEnabled())
            {
                keyFactObj = KeyFactory.getInstance(strAlgorithmName,ConstantStrings.decode(6794, 6, 46));
            }
            else
            {
                keyFactObj = KeyFactory.getInstance(strAlgorithmName);
            }
            return(keyFactObj);
        }
        catch(Exception exc)
        {
            // Wraps original exception message into a CryptoException
            throw new CryptoException(exc.getMessage());
        }
    }

    /**
     * Decodes DER-encoded explicit Elliptic Curve domain parameters into an ECParameterSpec object.
     *
     * This method manually parses:
     * - Field prime (modulus)
     * - Curve coefficients (a and b) and the optional seed
     * - The uncompressed generator point (x, y coordinates)
     * - Order and optional cofactor (1 if absent)
     *
     * @param derEncodedParams DER-encoded curve parameters
     * @return Reconstructed ECParameterSpec object
     * @throws TlsException if the generator point is not in uncompressed form
     */
    public static ECParameterSpec decodeEcParams(byte[] derEncodedParams)
    {
        // The fields are read in the order of the encoding: a version integer (discarded), the
        // field id, the curve, the base point, the order and an optional cofactor. Each readBytes
        // call consumes the next element, so reordering the calls would read the wrong fields.
        BinaryWriter dp = new BinaryWriter(derEncodedParams);
        dp.readInt();
        // The field id is parsed on its own: its first entry, the field type, is skipped and the
        // next one is the prime p, read as an unsigned number.
        BinaryWriter primeField = new BinaryWriter(dp.readBytes());
        primeField.skip();
        BigInteger p = new BigInteger(1, primeField.readBytes());
        ECFieldFp field = new ECFieldFp(p);
        // The curve element holds a and b as unsigned numbers, then an optional seed that is read
        // only when elements remain.
        BinaryWriter curveHolder = new BinaryWriter(dp.readBytes());
        BigInteger a = new BigInteger(1, curveHolder.readBytes());
        BigInteger b = new BigInteger(1, curveHolder.readBytes());
        byte[] seed = null;
        if (!curveHolder.isEmpty())
        {
            seed = curveHolder.readOptionalBytes();
        }
        EllipticCurve curve = new EllipticCurve(field, a, b, seed);
        byte[] ECPointData = dp.readBytes();
        // An uncompressed point is 0x04 followed by X and Y of equal length, so a 65-byte point
        // gives baseLength (65 - 1) / 2 = 32 and two 32-byte coordinates.
        int baseLength = (ECPointData.length - 1) / 2;
        byte[] XCoordinate = new byte[baseLength];
        byte[] YCoordinate = new byte[baseLength];
        if (ECPointData[0] != 0x04)
        {
            throw new TlsException(ConstantStrings.decode(13895, 27, 13));
        }
        System.arraycopy(ECPointData, 0 + 1, XCoordinate, 0, baseLength);
        System.arraycopy(ECPointData, 0 + 1 + baseLength, YCoordinate, 0, baseLength);

        ECPoint generator = new ECPoint(new BigInteger(1, XCoordinate), new BigInteger(1, YCoordinate));
        BigInteger order = new BigInteger(1, dp.readBytes());
        int cofactor = 1;
        if (!dp.isEmpty())
        {
            cofactor = dp.readInt();
        }
        // parseKeyStructure and parseKeyData pass the returned spec to EcParams to find the
        // matching curve id.
        return new ECParameterSpec(curve, generator, order, cofactor);
    }

    /**
     * Parses an encoded key string and stores the resulting key into {@code target}.
     *
     * Strings containing a recognised block marker are decoded according to the block type;
     * for public key blocks the key type is taken from the algorithm OID. Any other string
     * is handed to {@link #parseKeyData(KeyDescriptor, String)}.
     *
     * @param target     KeyDescriptor instance to be populated
     * @param encodedKey String representation of the key
     */
    public static void parseKeyEntry(KeyDescriptor target, String encodedKey)
    {
        KeyDescriptor keyDesc;
        byte[] derBytes;
        // Armoured text containing the outer marker is decoded by block type; the inner markers
        // are checked in order and the first one present wins. Other text goes to parseKeyData.
        if (encodedKey.contains(ConstantStrings.decode(10217, 11, 104)))
        {
            keyDesc = new KeyDescriptor();
            boolean wrapped = false;

            if (encodedKey.contains(ConstantStrings.decode(12158, 11, 65)))
            {
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12169, 15, 104));
                // The type set here tells parseKeyStructure which part of keyDesc to fill: 1 for
                // rsa, 2 for dsa and 3 for ecKey.
                keyDesc.type = 1;
            }
            else if (encodedKey.contains(ConstantStrings.decode(12184, 11, 124)))
            {
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12195, 15, 68));
                keyDesc.type = 2;
            }
            else if (encodedKey.contains(ConstantStrings.decode(12210, 10, 119)))
            {
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12220, 14, 17));
                keyDesc.type = 3;
            }
            else if (encodedKey.contains(ConstantStrings.decode(12234, 11, 54)))
            {
                // For this block the key type comes from the algorithm OID in the DER data, and
                // several OIDs map to type 4. Only this branch sets wrapped.
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12245, 11, 72));
                // decodeOid expects a version INTEGER followed by the algorithm SEQUENCE, so it
                // returns the key algorithm OID; an unreadable block gives "" and ends in the 271
                // error below.
                String keyPairOid = decodeOid(derBytes);
                if (keyPairOid.equals(AttributeOids.RSA_OID))
                {
                    keyDesc.type = 1;
                }
                else if (keyPairOid.equals(AttributeOids.DSA_OID))
                {
                    keyDesc.type = 2;
                }
                else if (keyPairOid.equals(AttributeOids.EC_OID))
                {
                    keyDesc.type = 3;
                }
                else if (keyPairOid.equals(AttributeOids.X448_OID) ||
                        keyPairOid.equals(AttributeOids.ED448_OID) ||
                        keyPairOid.equals(CertificateInfo.X25519_OID) ||
                        keyPairOid.equals(CertificateInfo.ED25519_OID))
                {
                    keyDesc.type = 4;
                }
                else
                {
                    String message = ConstantStrings.decode(12256, 23, 80) + keyPairOid;
                    throw new TlsException(271, message);
                }

                wrapped = true;
            }
            else
            {
                // Armoured text carrying none of the four known inner markers fails with 271.
                throw new TlsException(271, ConstantStrings.decode(12279, 19, 66));
            }
            // wrapped tells parseKeyStructure to check the algorithm OID against the type and
            // unwrap the inner key before reading fields.
            parseKeyStructure(keyDesc, derBytes, wrapped);
        }
        else
        {
            keyDesc = new KeyDescriptor();
            parseKeyData(keyDesc, encodedKey);
        }

        // The parsed key is passed through exportKey and importKey. exportKey writes the type name
        // and public numbers, so target receives the type and public values, not the private
        // numbers parsed into keyDesc; the empty comment argument does not enter the blob.
        importKey(target, exportKey(keyDesc, ""));
    }

    /**
     * Skips over any whitespace characters in the input string starting from the given index.
     * Whitespace characters considered: space, tab, carriage return, and line feed.
     *
     * @param input The string to search for whitespace.
     * @param startIndex The starting index from which to skip whitespace.
     * @return The index of the first non-whitespace character after whitespace.
     */
    public static int skipWhitespace(String input, int startIndex)
    {
        // Returns input.length() when only whitespace remains, and startIndex itself when it
        // already points at a non-whitespace character or beyond the end.
        int idx = startIndex;
        while (idx < input.length() && (input.charAt(idx) == ' ' || input.charAt(idx) == '\t' || input.charAt(idx) == '\r' || input.charAt(idx) == '\n') )
        {
            idx++;
        }
        return idx;
    }


    /**
     * Reads a single line from the input string starting at the given position.
     * A line ends with CRLF, a single carriage return or a single newline character.
     * Extracts the line content into the first element of the provided outLine array.
     *
     * @param input  The string to read from.
     * @param startPos The starting position index from where to read.
     * @param outLine A single-element array to store the extracted line.
     * @return The index position after the end of the line (pointing just after line terminators).
     */
    public static int readLine(String input, int startPos, String[] outLine)
    {
        // outLine[0] receives the text without its terminator. For "ab\r\ncd" from 0 it stores
        // "ab" and returns 4; at the end of input the returned index equals input.length(), which
        // callers use to stop their loops.
        outLine[0] = "";
        int currentPos = startPos;
        while (currentPos < input.length() && (input.charAt(currentPos) != '\r' && input.charAt(currentPos) != '\n') )
        {
            currentPos++;
        }
        outLine[0] = input.substring(startPos, currentPos);

        // The bounds test keeps a CR in the last position from reading past the end; that CR is
        // then consumed by the else branch as a single terminator.
        if (currentPos + 1 < input.length() && input.charAt(currentPos) == '\r' && input.charAt(currentPos + 1) == '\n' )
        {
            currentPos += 2;
        }
        else if (currentPos < input.length())
        {
            currentPos += 1;
        }
        return currentPos;
    }

    /**
     * Returns the index of the first entry whose subject matches {@code subjectString}.
     * A null, empty or "*" subject matches the first non-null entry. If no exact or normalized
     * match is found, the index of the first case-insensitive substring match is returned, or -1.
     */
    public static int findCertificateIndex(Vector signersVector, String subjectString)
    {
        int foundIndex = -1;

        if (signersVector.size() == 0)
        {
            return -1;
        }

        for (int i = 0; i < signersVector.size(); i++)
        {
            // Null entries are skipped and their indexes are not returned.
            if (signersVector.get(i) != null)
            {
                SignerEntry signerEntry = (SignerEntry)signersVector.get(i);

                // Normalization sorts attributes, maps dotted identifiers to labels and decodes
                // hex values, so names that differ only in attribute order compare equal.
                String subjectDN = normalizeSubject(formatName(signerEntry.cert.structure.subject));
                // containsOrMatches(subjectDN, subjectString) succeeds when the entry's name
                // occurs inside the query text, directly or after normalizing both strings, so a
                // query longer than the name can still match.
                if (subjectString == null || subjectString.length() == 0 || subjectString.equals("*")
                        || containsOrMatches(subjectDN, subjectString)
                        || containsOrMatches(normalizeSubject(subjectDN), normalizeSubject(subjectString)))
                {
                    return i;
                }

                // Only a query containing a particular marker triggers this second pass, which
                // re-reads the certificate through the platform CertificateFactory and compares
                // the query against the getSubjectDN() text, a second rendering of the same name.
                if (subjectString.contains(ConstantStrings.decode(14144, 3, 77)))
                {
                    try
                    {
                        CertificateFactory certFactory = CertificateFactory.getInstance(ConstantStrings.decode(14147, 5, 5));
                        ByteArrayInputStream bais = new ByteArrayInputStream(signerEntry.cert.encoded());
                        X509Certificate x509cert = (X509Certificate)certFactory.generateCertificate(bais);
                        java.security.Principal subjectDNObj = x509cert.getSubjectDN();
                        String certificateSubject = subjectDNObj.toString();
                        if (subjectString.equals(certificateSubject) || containsOrMatches(normalizeSubject(certificateSubject), normalizeSubject(subjectString)))
                        {
                            return i;
                        }
                        // Substring hits are only remembered: the first entry whose name contains
                        // the query, ignoring case, becomes the fallback, and a later exact match
                        // in the loop still returns first.
                        if (foundIndex < 0 && certificateSubject.toLowerCase().contains(subjectString.toLowerCase()) )
                        {
                            foundIndex = i;
                        }
                    }
                    catch(Exception ignore)
                    {
                        // Ignore certificate parsing errors
                    }
                }

                // The same fallback test runs on the formatted name, raw and normalized, for
                // entries the marker branch did not already record.
                if (foundIndex < 0 && (subjectDN.toLowerCase().contains(subjectString.toLowerCase())
                        || normalizeSubject(subjectDN).toLowerCase().contains(normalizeSubject(subjectString).toLowerCase())))
                {
                    foundIndex = i;
                }
            }
        }

        return foundIndex;
    }

    /**
     * Result codes of validateSignature. CAUTHENTICODE is a flag bit in nFlags that turns off the
     * expiry check. CERT_E_EXPIRED and TRUST_E_SUBJECT_NOT_TRUSTED have the top bit set, so they
     * are negative as Java ints.
     */
    public static final int CAUTHENTICODE = 0x00000001;
    public static final int SUCCESS = 0x00000000;
    public static final int E_EXCEPTION = 0x00000113;
    public static final int CERT_E_EXPIRED = 0x800B0101;
    public static final int TRUST_E_SUBJECT_NOT_TRUSTED = 0x800B0109;

    /**
     * Returns SUCCESS or an error code and writes a message into ppszValidationError[0], which
     * starts as "OK"; unexpected exceptions also fill ppszErrorString[0]. Checks run in order:
     * expiry, trust, revocation lists when checkRemote is set, usage when szUsage is given, then
     * the signature algorithm against szOID. The algorithm check runs even after an earlier
     * failure and can replace that code with 280.
     */
    public static int validateSignature(CertificateChain chain, Vector chainTexts, String trustedText, String name, int nFlags, String szUsage, String szOID, String[] ppszErrorString, String[] ppszValidationError, boolean checkRemote) {
        String joined;
        int nResult, x, n;
        String entry, s, startUsage, endUsage;
        String[] segments;
        boolean matched;
        CipherSuites cipherSuites;
        Vector trusted, entries;
        CertificateChain signedChain = chain;

        ppszValidationError[0] = "OK";
        nResult = SUCCESS;
        // An expired chain sets CERT_E_EXPIRED, which also skips the trust, revocation and usage
        // checks below, because they run only while nResult is SUCCESS.
        if (((nFlags & CAUTHENTICODE) == 0) && (chain.countExpired() != 0)) {
            ppszValidationError[0] = ConstantStrings.get(16383, 57, 61);
            nResult = CERT_E_EXPIRED;
        }
        // join all entries into one block
        joined = "";
        // Chain texts are joined with CR LF so the combined text can be parsed as one
        // multi-certificate input.
        for (x = 0; x < chainTexts.size(); x++) {
            if (joined.length() > 0) {
                joined += "\r\n";
            }
            joined += (String) chainTexts.get(x);
        }

        try {
            cipherSuites = new CipherSuites();
            // With more than one chain text, the joined text is parsed as a new chain in mode 9,
            // passing the subject text of chain; with one text or none, chain itself is validated.
            if (chainTexts.size() > 1) {
                if (joined.length() > 0) {
                    signedChain = new CertificateChain(9, joined, "", chain.getSubjectText());
                }
            }

            if (nResult == SUCCESS) {
                // Each segment of trustedText from splitSegments is parsed in mode 7 and its node
                // value collected; a segment without a node adds null. The list replaces the
                // allowed values of cipherSuites before validate runs.
                if (!StringUtil.isEmpty(trustedText)) {
                    trusted = new Vector();
                    segments = splitSegments(trustedText);
                    for (n = 0; n < segments.length; n++) {
                        CertificateChain certificate = new CertificateChain(7, segments[n], "", "*");
                        trusted.add((certificate.node == null ? null : certificate.node.getValue()));
                    }
                    cipherSuites.allowedValues = trusted;
                }

                // A non-zero result from validate marks the subject as not trusted, but the
                // revocation checks below still run, and a TlsException from them replaces this
                // code and message.
                if (cipherSuites.validate(signedChain, name, nFlags) != 0) {
                    ppszValidationError[0] = ConstantStrings.get(16440, 113, 88);
                    nResult = TRUST_E_SUBJECT_NOT_TRUSTED;
                }
                if (checkRemote) {
                    try {
                        // Position 0 is always the passed chain. Entries of chainTexts and segments of
                        // trustedText are checked from index 1, so segment 0 is never
                        // checked here.
                        checkRemoteCertificates(chain, 0, signedChain, chainTexts, trustedText);
                        for (x = 1; x < chainTexts.size(); x++) {
                            checkRemoteCertificates(new CertificateChain(9, (String) chainTexts.get(x), "", "*"), x, signedChain, chainTexts, trustedText);
                        }

                        if (!StringUtil.isEmpty(trustedText)) {
                            segments = splitSegments(trustedText);
                            for (x = 1; x < segments.length; x++) {
                                checkRemoteCertificates(new CertificateChain(9, segments[x], "", "*"), x, signedChain, chainTexts, trustedText);
                            }
                        }
                    } catch (TlsException e) {
                        nResult = e.code;
                        ppszValidationError[0] = e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            // Other exceptions from parsing or validation give E_EXCEPTION, with the description
            // in ppszErrorString rather than ppszValidationError.
            ppszErrorString[0] = ConstantStrings.get(16553, 35, 124) + TlsException.describeException(e);
            nResult = E_EXCEPTION;
        }
        if (nResult == SUCCESS) {
            if (!StringUtil.isEmpty(szUsage)) {
                // The usage name is compared against the first subject entry that starts with a
                // fixed prefix, using HeaderUtil.regionMatches with case ignored; later entries
                // with that prefix are not tried.
                entries = TextSplitter.splitEntries(chain.getSubjectText());
                matched = false;
                for (x = 0; x < entries.size(); x++) {
                    entry = ((String) entries.get(x)).toLowerCase();
                    if (entry.startsWith(StringTable.lookup(1348, 3, 61))) {
                        entry = entry.substring(3);
                        matched = HeaderUtil.regionMatches(szUsage.toCharArray(), 0, entry.toCharArray(), 0, true);
                        break;
                    }
                }
                if (!matched) {
                    // When the subject did not match, the alternative names are searched for
                    // entries with either of two prefixes; the first match ends the search, and no
                    // match gives code 275.
                    s = chain.getAltNames();
                    matched = false;
                    if ((!StringUtil.isEmpty(s)) && (!StringUtil.isEmpty(szUsage))) {
                        entries = TextSplitter.splitEntries(s);
                        for (x = 0; x < entries.size(); x++) {
                            entry = ((String) entries.get(x)).toLowerCase();
                            if (entry.startsWith(StringTable.lookup(1351, 4, 105))) {
                                s = entry.substring(4);
                                matched = HeaderUtil.regionMatches(szUsage.toCharArray(), 0, s.toCharArray(), 0, true);
                                if (matched) {
                                    break;
                                }
                            }
                            if (entry.startsWith(StringTable.lookup(1355, 3, 84))) {
                                s = entry.substring(3);
                                matched = HeaderUtil.regionMatches(szUsage.toCharArray(), 0, s.toCharArray(), 0, true);
                                if (matched) {
                                    break;
                                }
                            }
                        }
                    }
                    if (!matched) {
                        ppszValidationError[0] = ConstantStrings.get(16588, 45, 9);
                        nResult = 275;
                    }
                }
            }
        }
        if (!StringUtil.isEmpty(szOID) && (chain != null) && (chain.getSignatureAlgorithm() != null)) {
            // The signature algorithm name is compared, ignoring case, against fifteen known
            // names, each paired with the start and end labels that hasUsageRange looks for. An
            // unknown name returns 280 at once with the name in the message.
            String sigName = chain.getSignatureAlgorithm().trim();
            // map the signature algorithm to the values checked against szOID
            if (sigName.equalsIgnoreCase(ConstantStrings.get(16633, 7, 2))) {
                startUsage = ConstantStrings.get(16640, 4, 21);
                endUsage = ConstantStrings.get(16644, 3, 123);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16647, 14, 21))) {
                startUsage = ConstantStrings.get(16661, 4, 102);
                endUsage = ConstantStrings.get(16665, 3, 9);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16668, 15, 84))) {
                startUsage = ConstantStrings.get(16683, 6, 113);
                endUsage = ConstantStrings.get(16689, 3, 122);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16692, 7, 24))) {
                startUsage = ConstantStrings.get(16699, 3, 54);
                endUsage = ConstantStrings.get(16702, 3, 34);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16705, 10, 58))) {
                startUsage = ConstantStrings.get(16715, 3, 115);
                endUsage = ConstantStrings.get(16718, 3, 106);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16721, 11, 49))) {
                startUsage = ConstantStrings.get(16732, 4, 12);
                endUsage = ConstantStrings.get(16736, 3, 23);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16739, 13, 39))) {
                startUsage = ConstantStrings.get(16752, 6, 94);
                endUsage = ConstantStrings.get(16758, 3, 39);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16761, 13, 79))) {
                startUsage = ConstantStrings.get(16774, 6, 38);
                endUsage = ConstantStrings.get(16780, 3, 78);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16783, 13, 107))) {
                startUsage = ConstantStrings.get(16796, 6, 70);
                endUsage = ConstantStrings.get(16802, 3, 24);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16805, 13, 25))) {
                startUsage = ConstantStrings.get(16818, 6, 57);
                endUsage = ConstantStrings.get(16824, 3, 101);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16827, 10, 56))) {
                startUsage = ConstantStrings.get(16837, 4, 32);
                endUsage = ConstantStrings.get(16841, 5, 95);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16846, 12, 29))) {
                startUsage = ConstantStrings.get(16858, 6, 14);
                endUsage = ConstantStrings.get(16864, 5, 127);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16869, 12, 9))) {
                startUsage = ConstantStrings.get(16881, 6, 101);
                endUsage = ConstantStrings.get(16887, 5, 123);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16892, 12, 73))) {
                startUsage = ConstantStrings.get(16904, 6, 93);
                endUsage = ConstantStrings.get(16910, 5, 60);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16915, 12, 110))) {
                startUsage = ConstantStrings.get(16927, 6, 123);
                endUsage = ConstantStrings.get(16933, 5, 30);
            } else {
                ppszValidationError[0] = ConstantStrings.get(16938, 53, 58) + sigName + ").";
                return 280;
            }
            // A miss sets 280 and a message naming both the algorithm and szOID.
            matched = hasUsageRange(szOID, startUsage, endUsage);
            if (!matched) {
                ppszValidationError[0] = ConstantStrings.get(16991, 45, 30) + sigName + ConstantStrings.get(17036, 35, 108) + szOID;
                nResult = 280;
            }
        }
        return nResult;
    }

    /**
     * The chain's DSA keys are copied into a SignedContent. The public key is dropped when the
     * chain has no key data and the private key when isPrivateAllowed is false, and null is
     * returned when neither remains. A non-DSA key makes the casts throw ClassCastException.
     */
    public static Object extractDsaKey(CertificateChain chain) {
        DSAPrivateKey prv = (DSAPrivateKey) chain.getPrivateKey();
        DSAPublicKey pub = (DSAPublicKey) chain.getPublicKey();
        SignedContent signedContent = null;
        DSAParams par = null;
        if (chain.getKeyData().length() <= 0)
            pub = null;
        if (!chain.isPrivateAllowed())
            prv = null;
        if (prv != null || pub != null) {
            signedContent = new SignedContent();
            if (pub != null) {
                signedContent.y = bigIntegerToBytes(pub.getY());
                par = pub.getParams();
            }
            if (prv != null) {
                signedContent.x = bigIntegerToBytes(prv.getX());
                // When both keys exist, par ends up as the private key's parameters, because that
                // assignment comes last.
                par = prv.getParams();
            }
            if (par != null) {
                signedContent.p = bigIntegerToBytes(par.getP());
                signedContent.g = bigIntegerToBytes(par.getG());
                signedContent.q = bigIntegerToBytes(par.getQ());
            }
        }
        return signedContent;
    }

    /**
     * Same filtering as extractDsaKey, applied to RSA keys and returned as an EncryptedContent, or
     * null when neither key remains.
     */
    public static Object extractRsaKey(CertificateChain chain, boolean publicOnly) {
        // With publicOnly set the private key is never read, so only public values are exported.
        RSAPrivateKey privateKey = publicOnly ? null : (RSAPrivateKey) chain.getPrivateKey();
        RSAPublicKey pub = (RSAPublicKey) chain.getPublicKey();
        EncryptedContent encryptedContent = null;
        if (chain.getKeyData().length() <= 0)
            pub = null;
        if (!chain.isPrivateAllowed())
            privateKey = null;
        if (privateKey != null || pub != null) {
            encryptedContent = new EncryptedContent();
            if (pub != null) {
                encryptedContent.modulus = bigIntegerToBytes(pub.getModulus());
                encryptedContent.publicExponent = bigIntegerToBytes(pub.getPublicExponent());
            }
            if (privateKey != null) {
                // A private key's modulus overwrites the public one. For a CRT key every remaining
                // field, the public exponent included, comes from the private key; a non-CRT
                // private key leaves the primes and CRT values null.
                encryptedContent.modulus = bigIntegerToBytes(privateKey.getModulus());
                encryptedContent.privateExponent = bigIntegerToBytes(privateKey.getPrivateExponent());
                if (privateKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey prv = (RSAPrivateCrtKey) privateKey;
                    encryptedContent.publicExponent = bigIntegerToBytes(prv.getPublicExponent());
                    encryptedContent.prime1 = bigIntegerToBytes(prv.getPrimeP());
                    encryptedContent.prime2 = bigIntegerToBytes(prv.getPrimeQ());
                    encryptedContent.exponent1 = bigIntegerToBytes(prv.getPrimeExponentP());
                    encryptedContent.exponent2 = bigIntegerToBytes(prv.getPrimeExponentQ());
                    encryptedContent.coefficient = bigIntegerToBytes(prv.getCrtCoefficient());
                }
            }
        }
        return encryptedContent;
    }

    /**
     * Codes 0 and 1 have their own texts, and most others come in pairs sharing one text (2 and 3,
     * 4 and 5, up to 20 and 21), but 10 shares its text with 13 and 11 with 12; 99 has its own
     * text, and any other code gets the default text.
     */
    public static String describeCode(int code) {
        switch (code) {
            case  0: return ConstantStrings.get(16281, 4, 79);
            case  1: return ConstantStrings.get(16285, 7, 31);
            case  2: return ConstantStrings.get(16292, 3, 91);
            case  3: return ConstantStrings.get(16292, 3, 91);
            case  4: return ConstantStrings.get(16295, 3, 14);
            case  5: return ConstantStrings.get(16295, 3, 14);
            case  6: return ConstantStrings.get(16298, 3, 122);
            case  7: return ConstantStrings.get(16298, 3, 122);
            case  8: return ConstantStrings.get(16301, 10, 60);
            case  9: return ConstantStrings.get(16301, 10, 60);
            case 10: return ConstantStrings.get(16314, 14, 44);
            case 11: return ConstantStrings.get(16311, 3, 113);
            case 12: return ConstantStrings.get(16311, 3, 113);
            case 13: return ConstantStrings.get(16314, 14, 44);
            case 14: return ConstantStrings.get(16328, 3, 65);
            case 15: return ConstantStrings.get(16328, 3, 65);
            case 16: return ConstantStrings.get(16331, 3, 42);
            case 17: return ConstantStrings.get(16331, 3, 42);
            case 18: return ConstantStrings.get(16334, 3, 67);
            case 19: return ConstantStrings.get(16334, 3, 67);
            case 20: return ConstantStrings.get(16337, 5, 126);
            case 21: return ConstantStrings.get(16337, 5, 126);
            case 99: return ConstantStrings.get(16342, 4, 67);
            default: return ConstantStrings.get(16346, 7, 12);
        }
    }

    /**
     * Rewrites a name as canonical comma-separated text with upper-case types, aliases applied,
     * hex values decoded and pairs sorted by type then value, so "O=x, CN=a" and "CN=a,O=x" both
     * give "CN=a,O=x". If the text cannot be parsed as key=value pairs, the input is returned
     * unchanged.
     */
    public static String normalizeSubject(String subjectString) {
        Vector type, value;
        ByteAccumulator input;
        String s, a, b;
        String k;
        int i;
        try {
            type = new Vector();
            value = new Vector();
            input = new ByteAccumulator();
            input.setInput(subjectString);
            // Each round expects a key, "=", a value and then "," or the end; anything else
            // returns the input string unchanged.
            while (input.remaining() > 0) {
                // key
                s = parseAttributeValue(input);
                // equals
                k = parseAttributeValue(input);
                if ((k == null) || !k.equals("="))
                    return subjectString;
                // value
                a = parseAttributeValue(input);
                // A type made of a fixed four-character prefix and a dotted number loses the
                // prefix; a dotted number that aliasMap knows is then replaced by its label, while
                // unknown numbers stay as they are.
                if (s.toUpperCase().startsWith(ConstantStrings.get(2540, 4, 59)) && isDottedNumeric(s.substring(4)))
                    s = s.substring(4);
                if (isDottedNumeric(s) && aliasMap.containsKey(s))
                    s = lookupName(s);
                type.add(s.toUpperCase());
                value.add(a);
                // comma
                s = parseAttributeValue(input);
                // A null token with input still left would throw at s.equals below; the catch then
                // returns the input unchanged.
                if ((s == null) && (input.remaining() == 0))
                    break;
                if (!s.equals(","))
                    return subjectString;
            }
            // After parsing, "S" becomes "ST", two other labels become "E" and one becomes "T", so
            // those spellings compare equal.
            for (i = 0; i < type.size(); i++) {
                if (((String) type.get(i)).equals("S"))
                    type.setElementAt("ST", i);
                if (((String) type.get(i)).equals(ConstantStrings.get(2544, 5, 16)))
                    type.setElementAt("E", i);
                if (((String) type.get(i)).equals(ConstantStrings.get(2549, 12, 94)))
                    type.setElementAt("E", i);
                if (((String) type.get(i)).equals(ConstantStrings.get(2561, 5, 112)))
                    type.setElementAt("T", i);
                // A value starting with "#" is hex of an encoded element: it is parsed without
                // strict checks and replaced by the text decodeValue gives for it.
                if (((String) value.get(i)).startsWith("#")) {
                    a = StringUtil.substringFrom((String) value.get(i), 1);
                    // hex-encoded value
                    AbstractParser h = new AbstractParser();
                    h.strict = false;
                    h.load(StringUtil.hexToBytes(a));
                    value.setElementAt(decodeValue(h), i);
                }
            }
            // sort by type, then by value
            for (i = 0; i < type.size(); i++) {
                for (int t = type.size() - 1; t > i; t--) {
                    a = (String) type.get(t - 1);
                    b = (String) type.get(t);
                    s = (String) value.get(t - 1);
                    k = (String) value.get(t);
                    if ((a.compareTo(b) > 0) || ((a.compareTo(b) == 0) && (s.compareTo(k) > 0))) {
                        type.setElementAt(b, t - 1);
                        value.setElementAt(k, t - 1);
                        type.setElementAt(a, t);
                        value.setElementAt(s, t);
                    }
                }
            }
            // Pairs are joined with "," and no space, unlike formatRdnSequence, which uses ", ",
            // so both sides of a comparison need normalizing to compare equal.
            s = "";
            for (i = 0; i < type.size(); i++) {
                if (s.length() > 0) s += ",";
                s += (type.get(i) + "=" + value.get(i));
            }
            subjectString = s;
        } catch (Exception e) {
            // nothing
        }
        return subjectString;
    }

    public static String computeDigestBase64(String algorithm, byte[] data) {
        byte[] digest;
        // Null or empty data returns "" without creating the digest.
        if ((data == null) || (data.length == 0))
            return "";
        digest = ConfigHandler.EMPTY_BYTES;
        // If the algorithm cannot be created or fails, digest stays EMPTY_BYTES and the result is
        // the Base64 text of no bytes.
        try {
            digest = CipherFactory.getCipher(algorithm).doFinal(data);
        } catch (Exception any) {
            // nothing
        }
        return StringUtil.toText(StringUtil.encodeBase64(8, digest, 0, digest.length, false));
    }

    /**
     * The date is formatted with a short and a long pattern in a fixed time zone, each with "Z"
     * appended. If the four-digit year of the long form sorts below a fixed year string, the short
     * form is returned and tag[0] set to 0x17 (UTCTime); otherwise the long form with 0x18
     * (GeneralizedTime). tag needs at least one element, and four-digit years order the same as
     * strings and as numbers.
     */
    public static String formatTimeForCertificate(Date date, int[] tag) {
        DateFormat df = new SimpleDateFormat(ConstantStrings.get(836, 12, 72));
        df.setTimeZone(TimeZone.getTimeZone(ConstantStrings.get(848, 3, 79)));
        String utcTime = df.format(date) + "Z";
        df = new SimpleDateFormat(ConstantStrings.get(851, 14, 57));
        df.setTimeZone(TimeZone.getTimeZone(ConstantStrings.get(865, 3, 53)));
        String generalizedTime = df.format(date) + "Z";
        if (generalizedTime.substring(0, 4).compareTo(ConstantStrings.get(868, 4, 99)) < 0) {
            tag[0] = 0x17;
            return utcTime;
        } else {
            tag[0] = 0x18;
            return generalizedTime;
        }
    }

    public static String formatName(DistinguishedName name) {
        // formatRdnSequence without hex encoding, so unknown attributes also show their decoded
        // values.
        return formatRdnSequence(name, false);
    }

    /**
     * RDNs are printed in stored order and separated by ", ", attributes inside one RDN by a
     * space. Known identifiers become their aliasMap label; with encode set, an unknown identifier
     * keeps its OID and gets "#" plus the hex of its raw value. A value containing a comma and
     * neither starting nor ending with a quote is quoted, so O with value a,b prints as O="a,b".
     */
    public static String formatRdnSequence(DistinguishedName name, boolean encode) {
        Vector rdns = name.rdns;
        String rdnText = "", text = "", value;
        Vector entries, attributes;
        AttributeEntry attribute;
        int index, i;
        boolean known;
        for (i = 0; i < rdns.size(); i++) {
            entries = ((RelativeDn) rdns.get(i)).entries;
            rdnText = "";
            for (attributes = entries, index = 0; index < attributes.size(); index++) {
                attribute = (AttributeEntry) attributes.get(index);
                String type = attribute.type.oid;
                known = false;
                if (lookupName(type) != null) {
                    type = lookupName(type);
                    known = true;
                }
                if ((!known) && encode)
                    value = "#" + StringUtil.toHex(attribute.value.value);
                else
                    value = decodeValue(attribute.value);
                if ((value.indexOf(",") >= 0) && (!value.startsWith("\"")) && (!value.endsWith("\"")))
                    value = "\"" + value + "\"";
                rdnText += ((rdnText.length() > 0) ? " " : "") +
                        type + "=" + value;
            }
            text += ((text.length() > 0) ? ", " : "");
            text += rdnText;
        }
        return text;
    }

    public static String encodeKeyBlob(CertificateInfo certificateInfo, boolean asPublic) {
        boolean canExport = true;
        // only the types handled by the switch below are encoded
        int type = certificateInfo.curveId;
        if (type != 0 && type != 1 && type != 2 && type != 10 && type != 9 && type != 8 && type != 7) {
            return "";
        }

        // Without a private key or when asPublic, only the curve and the public point are
        // written: no version, no private part.
        if (asPublic || certificateInfo.privateKey == null || certificateInfo.privateKey.length <= 0) {
            canExport = false;
        }

        BinaryWriter writer = new BinaryWriter();
        writer.beginSequence();
        if (canExport) {
            writer.writeInt(0);
        }

        writer.beginSequence();
        writer.writeOid(AttributeOids.OID_EC);
        int coordinateLength = 32;
        switch (certificateInfo.curveId) {
            case 0: {
                writer.writeOid(CertificateInfo.CURVE_P256);
                coordinateLength = 32;
                break;
            }

            case 1: {
                writer.writeOid(CertificateInfo.CURVE_P384);
                coordinateLength = 48;
                break;
            }

            case 2: {
                writer.writeOid(CertificateInfo.CURVE_P521);
                coordinateLength = 66;
                break;
            }

            case 9: {
                writer.writeOid(CertificateInfo.CURVE_P224);
                coordinateLength = 28;
                break;
            }

            case 8: {
                writer.writeOid(CertificateInfo.CURVE_P192);
                coordinateLength = 24;
                break;
            }

            case 10: {
                writer.writeOid(CertificateInfo.CURVE_SECP256K1);
                coordinateLength = 32;
                break;
            }

            case 7: {
                writer.writeOid(CertificateInfo.CURVE_P160);
                coordinateLength = 20;
                break;
            }
        }

        writer.endSequence();
        if (canExport) {
            writer.writeHeader(4);
            writer.beginSequence();
            writer.writeInt(1);
            writer.writeOctetString(certificateInfo.privateKey, 4);
            if (certificateInfo.publicX != null && certificateInfo.publicX.length > 0 && certificateInfo.publicY != null && certificateInfo.publicY.length > 0) {
                ByteBuilder point = new ByteBuilder();
                point.append((byte) 4);
                point.append(CertificateInfo.padCoordinate(certificateInfo.publicX, coordinateLength));
                point.append(CertificateInfo.padCoordinate(certificateInfo.publicY, coordinateLength));
                writer.writeHeader(161);
                writer.writeBitString(point.toByteArray(), 3);
                writer.endTagged();
            }

            writer.endSequence();
            writer.endTagged();
        } else {
            ByteBuilder point = new ByteBuilder();
            point.append((byte) 4);
            point.append(CertificateInfo.padCoordinate(certificateInfo.publicX, coordinateLength));
            point.append(CertificateInfo.padCoordinate(certificateInfo.publicY, coordinateLength));
            writer.writeBitString(point.toByteArray(), 3);
        }

        writer.endSequence();
        byte[] block = writer.toByteArray();
        String header = canExport ? ConstantStrings.get(6582, 11, 84) : ConstantStrings.get(6593, 10, 31);
        return ByteUtil.encode(ByteUtil.toPem(block, header));
    }

    public static String encodeRsaKey(EncryptedContent encryptedContent) {
        BinaryWriter contentWriter = new BinaryWriter();
        contentWriter.reset();
        // && binds tighter than ||, so this is: privateExponent present, or both primes present.
        boolean isPrivate = encryptedContent.privateExponent != null && encryptedContent.privateExponent.length > 0
                || encryptedContent.prime1 != null && encryptedContent.prime1.length > 0
                && encryptedContent.prime2 != null && encryptedContent.prime2.length > 0;
        BinaryWriter keyWriter = new BinaryWriter();
        keyWriter.reset();
        boolean withVersion = encryptedContent.privateExponent != null && encryptedContent.privateExponent.length > 0
                || encryptedContent.prime1 != null && encryptedContent.prime1.length > 0
                && encryptedContent.prime2 != null && encryptedContent.prime2.length > 0;
        if (withVersion) {
            keyWriter.writeInt(0);
        }

        if (encryptedContent.modulus != null && encryptedContent.modulus.length > 0) {
            keyWriter.writeBytes(encryptedContent.modulus);
        }
        if (encryptedContent.publicExponent != null && encryptedContent.publicExponent.length > 0) {
            keyWriter.writeBytes(encryptedContent.publicExponent);
        }
        if (encryptedContent.privateExponent != null && encryptedContent.privateExponent.length > 0) {
            keyWriter.writeBytes(encryptedContent.privateExponent);
        }
        if (encryptedContent.prime1 != null && encryptedContent.prime1.length > 0) {
            keyWriter.writeBytes(encryptedContent.prime1);
        }
        if (encryptedContent.prime2 != null && encryptedContent.prime2.length > 0) {
            keyWriter.writeBytes(encryptedContent.prime2);
        }
        if (encryptedContent.exponent1 != null && encryptedContent.exponent1.length > 0) {
            keyWriter.writeBytes(encryptedContent.exponent1);
        }
        if (encryptedContent.exponent2 != null && encryptedContent.exponent2.length > 0) {
            keyWriter.writeBytes(encryptedContent.exponent2);
        }
        if (encryptedContent.coefficient != null && encryptedContent.coefficient.length > 0) {
            keyWriter.writeBytes(encryptedContent.coefficient);
        }
        byte[] payload = keyWriter.toByteArray();
        if (isPrivate) {
            contentWriter.writeInt(0);
        }

        BinaryWriter oidWriter = new BinaryWriter();
        oidWriter.reset();
        oidWriter.writeOid(AttributeOids.RSA_OID);
        try {
            BinaryWriter.writeLength(oidWriter.buffer, 5, 0);
        } catch (IOException e) {
            throw new TlsException(e);
        }
        contentWriter.writeNested(oidWriter);
        if (isPrivate) {
            contentWriter.writeOctetString(payload, 4);
        } else {
            contentWriter.writeBitString(payload, 3);
        }
        byte[] block = contentWriter.toByteArray();
        String header = isPrivate
                ? ConstantStrings.get(6540, 11, 73)
                : ConstantStrings.get(6551, 10, 77);
        return ByteUtil.encode(ByteUtil.toPem(block, header));
    }

    // Reads the next token: a single '=' or ',', a quoted string, or text up to the next unescaped separator.
    public static String parseAttributeValue(ByteAccumulator input) {
        ByteAccumulator output = new ByteAccumulator();
        input.skipSpaces();
        if (input.length() == 0) {
            return null;
        }
        if (input.charAt(0) == '=' || input.charAt(0) == ',') {
            output.appendFrom(input);
            output.appendRange(0, 1);
            input.advance(1);
            return output.build();
        }
        if (input.charAt(0) == '"') {
            for (int i = 1; i < input.length(); i++) {
                if (input.charAt(i) == '\\') {
                    i++;
                } else if (input.charAt(i) == '"') {
                    output.appendFrom(input);
                    output.appendRange(0, i + 1);
                    input.advance(i + 1);
                    return output.build();
                }
            }
            return null;
        }
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\\') {
                i++;
            } else if (input.charAt(i) == ',' || input.charAt(i) == '=') {
                output.appendFrom(input);
                output.appendRange(0, i);
                input.advance(i);
                return output.build();
            }
        }
        output.appendFrom(input);
        input.takeRest();
        return output.build();
    }

    public static String toDisplayString(KeyDescriptor key) {
        return key.hasPrivatePart() ? protectValue(key, "") : formatByType(key);
    }

    public static String decodeValue(AbstractParser value) {
        int tag = value.tag;
        if (tag == 30) {
            return ByteUtil.decodeText(value.value, ConstantStrings.get(828, 8, 60));
        }
        byte[] data = value.value;
        if (tag == 12) {
            return ByteUtil.decodeText(data);
        }
        return ByteUtil.encode(data);
    }

    public static String encodePublicKey(RsaCollector collector) {
        return ByteUtil.encode(ByteUtil.toPem(collector.getPublicKey(), ConstantStrings.get(6921, 10, 91)));
    }

    public static String encodeDsaKey(SignedContent signedContent) {
        BinaryWriter writer = new BinaryWriter();
        writer.reset();
        // A non-empty x selects the private layout: version 0, x as OCTET
        // STRING, and the first header. Otherwise y goes out as BIT STRING.
        boolean isPrivate = signedContent.x != null && signedContent.x.length > 0;
        if (isPrivate) {
            writer.writeInt(0);
        }

        BinaryWriter algorithmWriter = new BinaryWriter();
        algorithmWriter.reset();
        algorithmWriter.writeOid(AttributeOids.DSA_OID);
        BinaryWriter paramsWriter = new BinaryWriter();
        paramsWriter.reset();
        paramsWriter.writeBytes(signedContent.p);
        paramsWriter.writeBytes(signedContent.q);
        paramsWriter.writeBytes(signedContent.g);
        algorithmWriter.writeNested(paramsWriter);
        writer.writeNested(algorithmWriter);
        if (isPrivate) {
            BinaryWriter keyWriter = new BinaryWriter();
            keyWriter.writeBytes(signedContent.x);
            writer.writeOctetString(keyWriter.toByteArray(), 4);
        } else {
            BinaryWriter keyWriter = new BinaryWriter();
            keyWriter.writeBytes(signedContent.y);
            writer.writeBitString(keyWriter.toByteArray(), 3);
        }

        byte[] block = writer.toByteArray();
        String header = isPrivate ? ConstantStrings.get(6561, 11, 123) : ConstantStrings.get(6572, 10, 103);
        return ByteUtil.encode(ByteUtil.toPem(block, header));
    }

    public static String formatSubjectAltNames(byte[] encodedNames) {
        GeneralNames names = new GeneralNames();
        names.parse(encodedNames);
        String formatted = "";
        for (int i = 0; i < names.size(); i++) {
            GeneralName name = (GeneralName) names.get(i);
            if (name.value == null) {
                continue;
            }

            if (formatted.length() > 0) {
                formatted = TextBuilder.joinWith(formatted, ",");
            }
            switch (name.type) {
                case 0: {
                    // no prefix for this type
                    break;
                }

                case 1: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6728, 6, 30)).toString();
                    break;
                }

                case 2: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6734, 4, 15)).toString();
                    break;
                }

                case 8: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6753, 4, 104)).toString();
                    break;
                }

                case 7: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6750, 3, 86)).toString();
                    break;
                }

                case 6: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6746, 4, 123)).toString();
                    break;
                }

                case 4: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6738, 8, 78)).toString();
                    break;
                }

                default: {
                    throw new TlsException(ConstantStrings.get(6757, 37, 63));
                }
            }

            formatted = TextBuilder.builderFor(formatted).append(name.value).toString();
        }

        return formatted;
    }

    public static KeyStore getKeyStore(int storageType, String provider) {
        String keyStoreType = ConstantStrings.get(1042, 3, 113);
        switch (storageType) {
            case 2:
            case 3: {
                keyStoreType = ConstantStrings.get(1048, 6, 102);
                break;
            }

            case 4:
            case 5: {
                keyStoreType = ConstantStrings.get(1045, 3, 13);
                break;
            }
        }

        try {
            if (provider != null && provider.length() > 0) {
                return KeyStore.getInstance(keyStoreType, provider);
            }
            return KeyStore.getInstance(keyStoreType);
        } catch (Exception e) {
            String message = ConstantStrings.get(1054, 31, 14) + TlsException.describe(e);
            throw new TlsException(271, message);
        }
    }

    public static Vector toAttributeList(SequenceBuilder source) {
        Vector target = new Vector();
        for (int i = 0; i < source.size(); i++) {
            AttributeEntry entry = (AttributeEntry) source.get(i);
            // The flag is true only when the critical element holds data and its first byte is non-zero.
            target.add(new Attribute(entry.type.oid, entry.value.value, entry.critical.hasContent && entry.critical.value[0] != 0));
        }
        return target;
    }

/**
 * Helpers for building signed messages, picking entries out of a certificate list, and loading keys.
 */

    /**
     * Builds a signed message for the given subject, signed either with the issuer's key or with the key itself.
     */
    public static SignedMessage buildEnvelope(KeyDescriptor keyInfo, String subjectDn, int serialValue,
                                               int startDays, int validityDays, CertificateChain signingCert,
                                               Vector extensions, String signatureOid) throws CryptoException {
        int keyType = signingCert == null ? keyInfo.type : signingCert.getType();
        String oid;
        if (keyType == 1) {
            if (signatureOid != null && signatureOid.length() > 0) {
                String upperOid = signatureOid.toUpperCase();
                if (upperOid.indexOf(ConstantStrings.get(2189, 3, 12)) >= 0)
                    oid = AttributeOids.MD2_WITH_RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2192, 3, 97)) >= 0)
                    oid = AttributeOids.MD5_WITH_RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2195, 4, 61)) >= 0 || upperOid.indexOf(ConstantStrings.get(2199, 5, 21)) >= 0)
                    oid = AttributeOids.SHA1_WITH_RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2204, 6, 38)) >= 0 || upperOid.indexOf(ConstantStrings.get(2210, 7, 21)) >= 0)
                    oid = AttributeOids.SHA512_WITH_RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2217, 6, 26)) >= 0 || upperOid.indexOf(ConstantStrings.get(2223, 7, 89)) >= 0)
                    oid = AttributeOids.SHA384_WITH_RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2230, 6, 109)) >= 0 || upperOid.indexOf(ConstantStrings.get(2236, 7, 41)) >= 0)
                    oid = AttributeOids.SHA256_WITH_RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2243, 6, 25)) >= 0 || upperOid.indexOf(ConstantStrings.get(2249, 7, 22)) >= 0)
                    oid = AttributeOids.SHA224_WITH_RSA;
                else
                    oid = signatureOid;
            } else {
                // A null or empty signatureOid falls back to SHA1_WITH_RSA. A non-empty one that matches
                // nothing is used unchanged.
                oid = AttributeOids.SHA1_WITH_RSA;
            }
        } else if (keyType == 2) {
            oid = AttributeOids.SHA1_WITH_DSA;
        } else if (keyType == 3) {
            int curveId = keyInfo.ecKey.curveId;
            if (curveId == 0 || curveId == 10 || curveId == 9 || curveId == 8 || curveId == 7)
                oid = AttributeOids.SHA256_WITH_ECDSA;
            else if (curveId == 1)
                oid = AttributeOids.SHA384_WITH_ECDSA;
            else if (curveId == 2)
                oid = AttributeOids.SHA512_WITH_ECDSA;
            else
                throw new CryptoException(ConstantStrings.get(2167, 22, 7));
        } else if (keyType == 4) {
            oid = keyInfo.certInfo.getFormat();
        } else {
            oid = "";
        }

        ProtocolVersionValue protoVal = new TaggedVersionValue();
        protoVal.value = 2;
        SignedMessage signed = new SignedMessage();
        signed.structure.version = protoVal;
        signed.structure.serial.value = new BigInteger(1, ByteUtil.intToBytes(serialValue)).toByteArray();
        if (signingCert == null) {
            signed.structure.issuer = parseAttributes(subjectDn);
        } else {
            SignedMessage issuerMsg = new SignedMessage();
            issuerMsg.setData(signingCert.getData());
            signed.structure.issuer = issuerMsg.structure.subject;
        }
        int[] dateLen = new int[1];
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, startDays);
        Date start = cal.getTime();
        // Calendar.add accumulates, so the end date is validityDays days after the start, not after
        // today. For example, startDays=0 and validityDays=365 gives today to today+365.
        cal.add(Calendar.DATE, validityDays);
        Date end = cal.getTime();
        signed.structure.notBefore.value = ByteUtil.toBytes(formatTimeForCertificate(start, dateLen));
        signed.structure.notBefore.tag = dateLen[0];
        signed.structure.notAfter.value = ByteUtil.toBytes(formatTimeForCertificate(end, dateLen));
        signed.structure.notAfter.tag = dateLen[0];
        signed.structure.subject = parseAttributes(subjectDn);
        KeyInfoReader keyData = new KeyInfoReader();
        if (keyInfo.hasRsaPrivateKey()) CipherFactory.validate(keyInfo.rsa);
        if (keyInfo.hasDsaPrivateKey()) CipherFactory.validate(keyInfo.dsa);
        byte[] keyBytes = ByteUtil.removeMarker(ByteUtil.encode(formatByType(keyInfo)), ConstantStrings.get(8242, 10, 118));
        keyData.load(keyBytes);
        signed.structure.keyInfo = keyData;
        signed.signatureAlgorithm.algorithm.oid = oid;
        if (extensions != null && extensions.size() > 0) {
            signed.structure.attributes.hasContent = true;
            SequenceBuilder attrBuilder = new SequenceBuilder();
            for (int i = 0; i < extensions.size(); i++) {
                Attribute attr = (Attribute) extensions.get(i);
                String attrOid = attr.name;
                AttributeEntry entry = new AttributeEntry();
                entry.type.oid = attrOid;
                entry.value.value = attr.value;
                if (attr.critical) {
                    entry.critical.hasContent = true;
                    entry.critical.value = new byte[]{-1};
                } else {
                    entry.critical.hasContent = false;
                }
                attrBuilder.items.add(entry);
            }
            signed.structure.attributes.value = attrBuilder.build();
        }
        byte[] encoded = null;
        if (signingCert != null) {
            if (signingCert.getType() == 1) {
                signed.signatureAlgorithm.algorithm.oid = oid;
                encoded = CipherFactory.sign((EncryptedContent) extractRsaKey(signingCert, false), signed.structure.encode(), toJavaAlgorithmName(oid));
            } else if (signingCert.getType() == 2) {
                signed.signatureAlgorithm.algorithm.oid = oid;
                byte[] sig = CipherFactory.sign((SignedContent) extractDsaKey(signingCert), signed.structure.encode(), ConstantStrings.get(1882, 4, 51));
                SplitValue dsaParsed = new SplitValue();
                dsaParsed.first.value = ByteUtil.slice(sig, 0, 20);
                dsaParsed.second.value = ByteUtil.slice(sig, 20, 20);
                encoded = dsaParsed.encode();
            } else if (signingCert.getType() == 3) {
                throw new TlsException(ConstantStrings.get(1886, 45, 75));
            } else if (signingCert.getType() == 4) {
                throw new TlsException(ConstantStrings.get(1931, 45, 62));
            }
        } else if (keyInfo.hasRsaPrivateKey()) {
            signed.signatureAlgorithm.algorithm.oid = oid;
            encoded = CipherFactory.sign(keyInfo.getEncryptedContent(), signed.structure.encode(), toJavaAlgorithmName(oid));
        } else if (keyInfo.hasDsaPrivateKey()) {
            signed.signatureAlgorithm.algorithm.oid = oid;
            byte[] sig = CipherFactory.sign(keyInfo.getSignedContent(), signed.structure.encode(), ConstantStrings.get(1976, 4, 96));
            SplitValue dsaParsed = new SplitValue();
            dsaParsed.first.value = ByteUtil.slice(sig, 0, sig.length / 2);
            dsaParsed.second.value = ByteUtil.slice(sig, sig.length / 2, sig.length / 2);
            encoded = dsaParsed.encode();
        } else if (keyInfo.hasEcPrivateKey()) {
            signed.signatureAlgorithm.algorithm.oid = oid;
            byte[] sig = CipherFactory.sign(keyInfo.getEcKey(), signed.structure.encode(), getAlgorithmName(oid));
            HalfSplitValue splitRaw = new HalfSplitValue();
            splitRaw.first.value = CipherFactory.toPositiveInteger(ByteUtil.slice(sig, 0, sig.length / 2));
            splitRaw.second.value = CipherFactory.toPositiveInteger(ByteUtil.slice(sig, sig.length / 2, sig.length / 2));
            encoded = splitRaw.encode();
        } else if (keyInfo.hasOidPrivateKey()) {
            signed.signatureAlgorithm.algorithm.oid = oid;
            signed.signatureAlgorithm.value.hasContent = false;
            encoded = CipherFactory.sign(keyInfo.getRaw(), signed.structure.encode(), null);
        }
        // The signature is stored after a leading zero byte
        byte[] wrapped = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, wrapped, 1, encoded.length);
        signed.content.value = wrapped;
        return signed;
    }

    /**
     * Loads a key pair and copies public and private values into the result.
     */
    public static KeyPairData loadKeyPair(KeyDescriptor keyInfo, String providerName) {
        KeyPairData result = null;
        if (keyInfo.type == 1) {
            RsaParams data = new RsaParams();
            result = data;
            byte[] modulus = keyInfo.rsa.modulus;
            if (modulus != null && modulus.length > 0) data.modulus = new BigInteger(1, modulus);
            byte[] pubExp = keyInfo.rsa.publicExponent;
            if (pubExp != null && pubExp.length > 0) data.publicExponent = new BigInteger(1, pubExp);
            byte[] privExp = keyInfo.rsa.privateExponent;
            if (privExp != null && privExp.length > 0) data.privateExponent = new BigInteger(1, privExp);
            byte[] p = keyInfo.rsa.prime1;
            if (p != null && p.length > 0) data.prime1 = new BigInteger(1, p);
            byte[] q = keyInfo.rsa.prime2;
            if (q != null && q.length > 0) data.prime2 = new BigInteger(1, q);
            byte[] dp = keyInfo.rsa.exponent1;
            if (dp != null && dp.length > 0) data.exponent1 = new BigInteger(1, dp);
            byte[] dq = keyInfo.rsa.exponent2;
            if (dq != null && dq.length > 0) data.exponent2 = new BigInteger(1, dq);
            byte[] crt = keyInfo.rsa.coefficient;
            if (crt != null && crt.length > 0) data.coefficient = new BigInteger(1, crt);
            if (data.modulus == null) throw new TlsException(280, ConstantStrings.get(19498, 34, 55));
            if (data.publicExponent == null && data.privateExponent == null)
                throw new TlsException(280, ConstantStrings.get(19532, 51, 115));
            try {
                KeyFactory rsaF = KeyPairData.getKeyFactory(ConstantStrings.get(19583, 3, 26), providerName);
                if (data.publicExponent != null)
                    data.publicKey = rsaF.generatePublic(new RSAPublicKeySpec(data.modulus, data.publicExponent));
                if (data.privateExponent != null) {
                    RSAPrivateKeySpec privSpec;
                    if (data.publicExponent != null && data.prime1 != null && data.prime2 != null) {
                        if (data.exponent1 == null) data.exponent1 = data.privateExponent.mod(data.prime1.subtract(BigInteger.ONE));
                        if (data.exponent2 == null) data.exponent2 = data.privateExponent.mod(data.prime2.subtract(BigInteger.ONE));
                        if (data.coefficient == null) data.coefficient = data.prime2.modInverse(data.prime1);
                        privSpec = new RSAPrivateCrtKeySpec(data.modulus, data.publicExponent, data.privateExponent, data.prime1, data.prime2, data.exponent1, data.exponent2, data.coefficient);
                    } else {
                        privSpec = new RSAPrivateKeySpec(data.modulus, data.privateExponent);
                    }
                    data.privateKey = rsaF.generatePrivate(privSpec);
                }
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.get(19586, 32, 42));
            }
        } else if (keyInfo.type == 2) {
            DsaParams data = new DsaParams();
            result = data;
            byte[] p = keyInfo.dsa.p;
            if (p != null && p.length > 0) data.p = new BigInteger(1, p);
            byte[] q = keyInfo.dsa.q;
            if (q != null && q.length > 0) data.q = new BigInteger(1, q);
            byte[] g = keyInfo.dsa.g;
            if (g != null && g.length > 0) data.g = new BigInteger(1, g);
            byte[] y = keyInfo.dsa.y;
            if (y != null && y.length > 0) data.publicValue = new BigInteger(1, y);
            byte[] x = keyInfo.dsa.x;
            if (x != null && x.length > 0) data.privateValue = new BigInteger(1, x);
            if (data.p == null || data.q == null || data.g == null)
                throw new TlsException(280, ConstantStrings.get(19618, 47, 126));
            if (data.publicValue == null && data.privateValue == null)
                throw new TlsException(280, ConstantStrings.get(19665, 51, 66));
            if (data.publicValue == null)
                data.publicValue = data.g.modPow(data.privateValue, data.p);
            try {
                KeyFactory dsaF = KeyPairData.getKeyFactory(ConstantStrings.get(19716, 3, 103), providerName);
                if (data.publicValue != null)
                    data.publicKey = dsaF.generatePublic(new DSAPublicKeySpec(data.publicValue, data.p, data.q, data.g));
                if (data.privateValue != null)
                    data.privateKey = dsaF.generatePrivate(new DSAPrivateKeySpec(data.privateValue, data.p, data.q, data.g));
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.get(19719, 32, 51));
            }
        } else if (keyInfo.type == 3) {
            EcParams data = new EcParams();
            result = data;
            byte[] ecX = keyInfo.ecKey.publicX;
            if (ecX != null && ecX.length > 0) {
                byte[] ecY = keyInfo.ecKey.publicY;
                if (ecY != null && ecY.length > 0) {
                    data.x = new BigInteger(1, ecX);
                    data.y = new BigInteger(1, keyInfo.ecKey.publicY);
                }
            }
            data.curveId = keyInfo.ecKey.curveId;
            byte[] d = keyInfo.ecKey.privateKey;
            if (d != null && d.length > 0) data.d = new BigInteger(1, d);
            if (data.curveId == -1) throw new TlsException(280, ConstantStrings.get(19867, 38, 51));
            if ((data.x == null || data.y == null) && data.d == null)
                throw new TlsException(280, ConstantStrings.get(19905, 50, 65));
            try {
                String name = CertificateInfo.getCurveName(data.curveId);
                ECParameterSpec spec = EcParams.getSpec(data.curveId);
                if (data.x != null && data.y != null)
                    data.publicKey = new EcPublicKey(data.x, data.y, spec, name);
                if (data.d != null)
                    data.privateKey = new EcPrivateKey(data.d, data.x, data.y, spec, name);
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.get(19955, 31, 87));
            }
        } else if (keyInfo.type == 4) {
            String extra = (String) keyInfo.attributes.get(ConstantStrings.get(8262, 7, 96));
            CertificateInfo ci = keyInfo.certInfo;
            result = new KeyWrapper(ci.curveId, ci.publicKey, ci.privateKey, extra == null ? "" : extra, providerName);
        }
        return result;
    }

    public static SignerEntry removeMatchingEntry(SignerEntry subject, Vector certificates, boolean forward) {
        SignerEntry result = null;
        String subjectDn = normalizeSubject(formatName(subject.message.structure.subject));
        String issuerDn = normalizeSubject(formatName(subject.message.structure.issuer));
        if (forward) {
            for (int i = 0; i < certificates.size(); i++) {
                SignerEntry item = (SignerEntry) certificates.get(i);
                if (issuerDn.equals(normalizeSubject(formatName(item.message.structure.subject)))) {
                    certificates.removeElementAt(i);
                    result = item;
                    break;
                }
            }
        } else {
            for (int i = 0; i < certificates.size(); i++) {
                SignerEntry item = (SignerEntry) certificates.get(i);
                if (subjectDn.equals(normalizeSubject(formatName(item.message.structure.issuer)))) {
                    certificates.removeElementAt(i);
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    public static void parseKeyList(String content, Vector singleKeys, Vector keyPairs) {
        if (content.indexOf(ConstantStrings.get(13922, 11, 55)) < 0
                && content.indexOf(ConstantStrings.get(13933, 11, 51)) < 0
                && content.indexOf(ConstantStrings.get(13944, 8, 103)) < 0) {
            throw new TlsException(271, ConstantStrings.get(14082, 62, 127));
        }
        Vector stack;
        SessionState session = new SessionState(null, new Object());
        session.setStrict(true);
        session.parse(content);
        stack = new Vector<>();
        TlvNode currentNode = session.root;
        if (currentNode != null) {
            stack.add(currentNode);
        }
        // depth-first walk over the parsed tree
        while (stack.size() > 0) {
            currentNode = (TlvNode) stack.get(stack.size() - 1);
            stack.removeElementAt(stack.size() - 1);
            if (currentNode.isNamed(ConstantStrings.get(13952, 8, 57))) {
                currentNode = currentNode.child(ConstantStrings.get(13960, 15, 61));
                if (currentNode != null) {
                    EncodedKey encodedKey = new EncodedKey(ByteUtil.decode(currentNode.getValue()));
                    singleKeys.add(encodedKey);
                }
            } else if (currentNode.isNamed(ConstantStrings.get(13975, 11, 24))) {
                KeyDescriptor key = new KeyDescriptor();
                key.type = 1;
                for (int count = 0; count < currentNode.childCount; count++) {
                    TlvNode child = currentNode.childAt(count);
                    if (child.isNamed(ConstantStrings.get(13986, 7, 66))) {
                        key.rsa.publicExponent = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed(ConstantStrings.get(13993, 8, 41))) {
                        key.rsa.modulus = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed("D")) {
                        key.rsa.privateExponent = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed("P")) {
                        key.rsa.prime1 = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed("Q")) {
                        key.rsa.prime2 = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed(ConstantStrings.get(14001, 8, 45))) {
                        key.rsa.exponent1 = ByteUtil.decode(child.getValue());
                    }
                }
                keyPairs.add(key);
            } else if (currentNode.isNamed(ConstantStrings.get(14009, 11, 12))) {
                KeyDescriptor key = new KeyDescriptor();
                key.type = 2;
                for (int index = 0; index < currentNode.childCount; index++) {
                    TlvNode element = currentNode.childAt(index);
                    if (element.isNamed("P")) {
                        key.dsa.p = ByteUtil.decode(element.getValue());
                    } else if (element.isNamed("Q")) {
                        key.dsa.q = ByteUtil.decode(element.getValue());
                    } else if (element.isNamed("G")) {
                        key.dsa.g = ByteUtil.decode(element.getValue());
                    } else if (element.isNamed("Y")) {
                        key.dsa.y = ByteUtil.decode(element.getValue());
                    } else if (element.isNamed("X")) {
                        key.dsa.x = ByteUtil.decode(element.getValue());
                    }
                }
                keyPairs.add(key);
            } else {
                int i = 0;
                while (i < currentNode.childCount) {
                    stack.add(currentNode.childAt(i));
                    i++;
                }
            }
        }
        if (singleKeys.size() <= 0 && keyPairs.size() <= 0) {
            throw new TlsException(271, ConstantStrings.get(14020, 62, 19));
        }
    }

    public static void orderChain(Vector certs) {
        Vector ordered;
        SignerEntry head;
        SignerEntry tail;
        int index = 0;
        if (certs.size() <= 1) {
            return;
        }
        ordered = new Vector<>();
        head = (SignerEntry) certs.get(0);
        certs.removeElementAt(0);
        ordered.add(head);
        // extend the chain towards the front, then towards the back
        while (true) {
            head = removeMatchingEntry(head, certs, true);
            if (head == null) {
                break;
            }
            ordered.insertElementAt(head, 0);
        }
        tail = (SignerEntry) ordered.get(ordered.size() - 1);
        while (true) {
            tail = removeMatchingEntry(tail, certs, false);
            if (tail == null) {
                break;
            }
            ordered.add(tail);
        }
        for (int i = 0; i < certs.size(); i++) {
            ordered.add(certs.get(i));
        }
        certs.clear();
        while (index < ordered.size()) {
            certs.add(ordered.get(index));
            index++;
        }
    }

    public static void decodeBinary(KeyDescriptor key, int kind, byte[] contents) {
        key.type = kind;
        parseKeyStructure(key, contents, decodeOid(contents) != "");
    }

    public static void parseKeyText(KeyDescriptor key, String content, String passphrase) {
        String name;
        String value;
        int count;
        Hashtable props = new Hashtable();
        Map blocks = new Hashtable();
        int pos = 0;
        int length = content.length();
        String[] line = new String[]{""};
        while (pos < length) {
            pos = readLine(content, pos, line);
            line[0] = line[0].trim();
            if (line[0].contains(":")) {
                int colonPos = line[0].indexOf(":");
                name = line[0].substring(0, colonPos).trim();
                value = line[0].substring(colonPos + 1).trim();
                props.put(name, value);
                if (name.equals(ConstantStrings.get(14256, 12, 8))) {
                    count = Integer.parseInt(value);
                    String txt = "";
                    for (int i = 0; i < count; i++) {
                        pos = readLine(content, pos, line);
                        line[0] = line[0].trim();
                        txt = TextBuilder.create(txt).append(line[0]).toString();
                    }
                    blocks.put(ConstantStrings.get(14268, 6, 108), txt);
                }
                if (name.equals(ConstantStrings.get(14274, 13, 118))) {
                    count = Integer.parseInt(value);
                    String txt = "";
                    for (int i = 0; i < count; i++) {
                        pos = readLine(content, pos, line);
                        line[0] = line[0].trim();
                        txt = TextBuilder.create(txt).append(line[0]).toString();
                    }
                    blocks.put(ConstantStrings.get(14287, 7, 73), txt);
                }
            }
        }

        // count is reused below as a validity flag: 1 means the header set is accepted and 0
        // means it is rejected with code 271.
        if (props.containsKey(ConstantStrings.get(14294, 21, 99))) {
            if (props.containsKey(ConstantStrings.get(14315, 10, 94))
                    && props.containsKey(ConstantStrings.get(14325, 7, 108))
                    && props.containsKey(ConstantStrings.get(14332, 12, 40))
                    && props.containsKey(ConstantStrings.get(14344, 13, 26))
                    && props.containsKey(ConstantStrings.get(14357, 11, 109))) {
                value = (String) props.get(ConstantStrings.get(14368, 21, 58));
                if (value.equals(ConstantStrings.get(14389, 7, 41)) ||
                        value.equals(ConstantStrings.get(14396, 7, 15)) ||
                        value.equals(ConstantStrings.get(14403, 7, 51)) ||
                        value.equals(ConstantStrings.get(14410, 11, 30)) ||
                        value.equals(ConstantStrings.get(14421, 9, 65)) ||
                        value.equals(ConstantStrings.get(14430, 19, 101)) ||
                        value.equals(ConstantStrings.get(14449, 19, 51)) ||
                        value.equals(ConstantStrings.get(14468, 19, 52))) {
                    String keyAlgo = (String) props.get(ConstantStrings.get(14487, 10, 78));
                    if (keyAlgo.equals(ConstantStrings.get(14497, 10, 14))
                            ? props.containsKey(ConstantStrings.get(14507, 14, 47))
                            && props.containsKey(ConstantStrings.get(14521, 13, 67))
                            && props.containsKey(ConstantStrings.get(14534, 13, 61))
                            && props.containsKey(ConstantStrings.get(14547, 18, 97))
                            && props.containsKey(ConstantStrings.get(14565, 11, 63))
                            : keyAlgo.equals(ConstantStrings.get(14576, 4, 17))) {
                        count = 1;
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }
            } else {
                count = 0;
            }
        } else if ((props.containsKey(ConstantStrings.get(14580, 21, 117))
                || props.containsKey(ConstantStrings.get(14601, 21, 29)))
                && props.containsKey(ConstantStrings.get(14622, 10, 96))
                && props.containsKey(ConstantStrings.get(14632, 7, 62))
                && props.containsKey(ConstantStrings.get(14639, 12, 17))
                && props.containsKey(ConstantStrings.get(14651, 13, 14))
                && props.containsKey(ConstantStrings.get(14664, 11, 123))) {
            value = (String) props.get(props.containsKey(ConstantStrings.get(14675, 21, 29)) ? ConstantStrings.get(14696, 21, 117) : ConstantStrings.get(14717, 21, 97));
            if (value.equals(ConstantStrings.get(14738, 7, 47)) || value.equals(ConstantStrings.get(14745, 7, 0)) || value.equals(ConstantStrings.get(14752, 7, 27)) || value.equals(ConstantStrings.get(14759, 11, 72)) || value.equals(ConstantStrings.get(14770, 9, 10)) || value.equals(ConstantStrings.get(14779, 19, 0)) || value.equals(ConstantStrings.get(14798, 19, 81)) || value.equals(ConstantStrings.get(14817, 19, 33))) {
                String keyAlgo = (String) props.get(ConstantStrings.get(14836, 10, 91));
                if (keyAlgo.equals(ConstantStrings.get(14846, 10, 2)) || keyAlgo.equals(ConstantStrings.get(14856, 4, 92))) {
                    count = 1;
                } else {
                    count = 0;
                }
            } else {
                count = 0;
            }
        } else {
            count = 0;
        }

        if (count == 0) {
            throw new TlsException(271, ConstantStrings.get(9612, 62, 65));
        }
        value = (String) props.get(ConstantStrings.get(9674, 10, 58));
        String publicText = (String) blocks.get(ConstantStrings.get(14268, 6, 108));
        String privateText = (String) blocks.get(ConstantStrings.get(14287, 7, 73));
        byte[] derivedKey = null;
        if (props.containsKey(ConstantStrings.get(9697, 21, 21)) && value.equalsIgnoreCase(ConstantStrings.get(9718, 10, 112))) {
            try {
                CipherParams params = new CipherParams();
                String modeText = (String) props.get(ConstantStrings.get(9728, 14, 19));
                if (ByteUtil.matchesIgnoreCase(modeText, MessageStrings.get(0, 7, 96))) {
                    params.mode = 0;
                } else if (modeText.equalsIgnoreCase(MessageStrings.get(7, 7, 102))) {
                    params.mode = 1;
                } else if (modeText.equalsIgnoreCase(MessageStrings.get(14, 8, 92))) {
                    params.mode = 2;
                }
                params.iterations = Integer.parseInt((String) props.get(ConstantStrings.get(9742, 13, 0)));
                params.memoryKib = Integer.parseInt((String) props.get(ConstantStrings.get(9755, 13, 92)));
                params.lanes = Integer.parseInt((String) props.get(ConstantStrings.get(9768, 18, 78)));
                params.salt = ByteUtil.decodeHex((String) props.get(ConstantStrings.get(9786, 11, 78)));
                byte[] pass = passphrase.getBytes();
                derivedKey = params.process(pass, 0, pass.length);
            } catch (Exception e) {
                throw new TlsException(280, ERROR_TEXT);
            }
        }

        byte[] privateBlob = CryptoUtils.applyAesWithKey(decodeIfBase64(ByteUtil.toByteArray(privateText)), derivedKey, passphrase, value);
        BinaryReader privateBuffer = new BinaryReader(privateBlob);
        BinaryReader publicBuffer = new BinaryReader(decodeIfBase64(publicText.getBytes()));

        try {
            // The first field of the blob that is not passed through applyAesWithKey names the
            // algorithm. That blob carries the public fields, and the
            // blob produced by applyAesWithKey carries the private ones.
            name = publicBuffer.readString();
        } catch (TlsException e) {
            throw new TlsException(e, 271, ConstantStrings.get(9797, 107, 80));
        }

        if (name.equalsIgnoreCase(MARKER_I)) {
            key.type = 1;
            try {
                key.rsa.publicExponent = publicBuffer.readBytes();
                key.rsa.modulus = publicBuffer.readBytes();
                key.rsa.privateExponent = privateBuffer.readBytes();
                key.rsa.prime1 = privateBuffer.readBytes();
                key.rsa.prime2 = privateBuffer.readBytes();
                key.rsa.coefficient = privateBuffer.readBytes();
            } catch (Exception e) {
                throw new TlsException(280, ERROR_TEXT);
            }
        } else if (name.equalsIgnoreCase(LABEL_FIVE)) {
            key.type = 2;
            try {
                key.dsa.p = publicBuffer.readBytes();
                key.dsa.q = publicBuffer.readBytes();
                key.dsa.g = publicBuffer.readBytes();
                key.dsa.y = publicBuffer.readBytes();
                key.dsa.x = privateBuffer.readBytes();
            } catch (Exception e) {
                throw new TlsException(280, ERROR_TEXT);
            }
        } else if (name.equalsIgnoreCase(CONSTANT_G) || name.equalsIgnoreCase(TAG)) {
            key.type = 4;
            byte[] privateBytes;
            byte[] certPublicBytes;
            try {
                privateBytes = privateBuffer.readBytes();
                certPublicBytes = publicBuffer.readBytes();
            } catch (Exception e) {
                throw new TlsException(280, ERROR_TEXT);
            }
            key.certInfo.curveId = name.equalsIgnoreCase(CONSTANT_G) ? 3 : 4;
            key.certInfo.publicKey = certPublicBytes;
            key.certInfo.privateKey = privateBytes;
        } else if (name.equalsIgnoreCase(MARKER_G) || name.equalsIgnoreCase(MARKER_H) || name.equalsIgnoreCase(CONSTANT_F)) {
            key.type = 3;
            try {
                key.ecKey.curveId = EcParams.lookupCurve(publicBuffer.readString());
                key.ecKey.setPublicBytes(publicBuffer.readBytes());
                key.ecKey.privateKey = privateBuffer.readBytes();
            } catch (Exception e) {
                throw new TlsException(280, ERROR_TEXT);
            }
        } else {
            throw new TlsException(271, ConstantStrings.get(9904, 69, 22));
        }
    }

    public static void fillFromPublicKey(KeyDescriptor key, KeyInfoReader info) {
        parseKeyEntry(key, ByteUtil.encode(ByteUtil.toPem(info.encode(), ConstantStrings.get(8252, 10, 66))));
    }

    public static void fillFromKeySpec(KeyDescriptor key, KeyPairData params) {
        key.reset();
        int kind = params.kind;
        if (kind == 1) {
            RsaParams rsa = (RsaParams) params;
            key.type = 1;
            BigInteger modulus = rsa.modulus;
            if (modulus != null) {
                key.rsa.modulus = modulus.toByteArray();
            }
            modulus = rsa.publicExponent;
            if (modulus != null) {
                key.rsa.publicExponent = modulus.toByteArray();
            }
            modulus = rsa.privateExponent;
            if (modulus != null) {
                key.rsa.privateExponent = modulus.toByteArray();
            }
            modulus = rsa.prime1;
            if (modulus != null) {
                key.rsa.prime1 = modulus.toByteArray();
            }
            modulus = rsa.prime2;
            if (modulus != null) {
                key.rsa.prime2 = modulus.toByteArray();
            }
            modulus = rsa.exponent1;
            if (modulus != null) {
                key.rsa.exponent1 = modulus.toByteArray();
            }
            modulus = rsa.exponent2;
            if (modulus != null) {
                key.rsa.exponent2 = modulus.toByteArray();
            }
            modulus = rsa.coefficient;
            if (modulus != null) {
                key.rsa.coefficient = modulus.toByteArray();
            }
        } else if (kind == 2) {
            DsaParams dsa = (DsaParams) params;
            key.type = 2;
            BigInteger p = dsa.p;
            if (p != null) {
                key.dsa.p = p.toByteArray();
            }
            p = dsa.q;
            if (p != null) {
                key.dsa.q = p.toByteArray();
            }
            p = dsa.g;
            if (p != null) {
                key.dsa.g = p.toByteArray();
            }
            p = dsa.publicValue;
            if (p != null) {
                key.dsa.y = p.toByteArray();
            }
            p = dsa.privateValue;
            if (p != null) {
                key.dsa.x = p.toByteArray();
            }
        } else if (kind == 3) {
            EcParams ec = (EcParams) params;
            key.type = ec.kind;
            // curveId is assigned before the values below, which are sized with
            // key.ecKey.getKeySize().
            key.ecKey.curveId = ec.curveId;
            BigInteger px = ec.x;
            if (px != null) {
                key.ecKey.publicX = CertificateInfo.padCoordinate(px.toByteArray(), key.ecKey.getKeySize());
            }
            px = ec.y;
            if (px != null) {
                key.ecKey.publicY = CertificateInfo.padCoordinate(px.toByteArray(), key.ecKey.getKeySize());
            }
            px = ec.d;
            if (px != null) {
                key.ecKey.privateKey = CertificateInfo.padCoordinate(px.toByteArray(), key.ecKey.getKeySize());
            }
        } else if (kind == 4) {
            KeyWrapper wrapper = (KeyWrapper) params;
            key.type = wrapper.kind;
            key.certInfo.curveId = wrapper.curveCode;
            if (wrapper.publicData != null) {
                key.certInfo.publicKey = wrapper.publicData;
            }
            if (wrapper.privateData != null) {
                key.certInfo.privateKey = wrapper.privateData;
            }
        }
    }

/**
 * Parsers that fill a KeyDescriptor from several key layouts. Each sets ki.type to match the field
 * it fills: 1 fills rsa, 2 dsa, 3 ecKey and 4 certInfo. Errors surface as TlsException.
 */

    public static void parsePrivateKeyBlob(KeyDescriptor ki, byte[] data)
    {
        data = decodeIfBase64(data);

        String text;
        BinaryReader buff;

        buff = new BinaryReader(data);
        try
        {
            text = buff.readString();
        }
        catch (TlsException exp)
        {
            text = ConstantStrings.get(11305, 107, 105);
            throw new TlsException
                (exp,271,text);
        }

        if (text.equalsIgnoreCase(ConstantStrings.get(11412, 7, 115)))
        {
            try
            {
                ki.type = 1;
                ki.rsa.publicExponent = buff.readBytes();
                ki.rsa.modulus = buff.readBytes();
            }
            catch (Exception exp)
            {
                text = ConstantStrings.get(11419, 43, 79);
                throw new TlsException
                    (280,text);
            }
        }
        else if (text.equalsIgnoreCase(ConstantStrings.get(11462, 7, 80)))
        {
            try
            {
                ki.type = 2;
                ki.dsa.p = buff.readBytes();
                ki.dsa.q = buff.readBytes();
                ki.dsa.g = buff.readBytes();
                ki.dsa.y = buff.readBytes();
            }
            catch (Exception exp)
            {
                text = ConstantStrings.get(11469, 43, 127);
                throw new TlsException
                    (280,text);
            }
        }
        else if (text.startsWith(ConstantStrings.get(11512, 11, 1)))
        {
            try
            {
                ki.type = 3;
                ki.ecKey.curveId = EcParams.forName(buff.readString());
                ki.ecKey.setPoint(buff.readBytes());
            }
            catch (Exception exp)
            {
                text = ConstantStrings.get(11523, 43, 60);
                throw new TlsException
                    (280,text);
            }

        }
        else if (text.equalsIgnoreCase(CONSTANT_G) || text.equalsIgnoreCase(TAG))
        {
            ki.type = 4;
            ki.certInfo.curveId = text.equalsIgnoreCase(CONSTANT_G) ? 3 : 4;
            ki.certInfo.publicKey = buff.readBytes();
            ki.certInfo.privateKey = null;

        }
        else
        {
            text = ConstantStrings.get(11566, 69, 89);
            throw new TlsException(271,text);
        }
    }


    public static void parseEncryptedKeyBlob(KeyDescriptor ki, byte[] data, String pass)
    {
        String keyType;
        String cipherName;
        BinaryReader buff;
        BinaryReader keyBuff;

        data = decodeIfBase64(data);
        buff = new BinaryReader(data);

        if (buff.readInt() != 0x3f6ff9eb)
        {
            throw new TlsException
                (271,ConstantStrings.get(10855, 79, 115));
        }
        buff.readInt();
        keyType = buff.readString();
        cipherName = buff.readString();
        data = buff.readBytes();

        data = applyCipher(data,pass,cipherName,
                                                null,true);
        keyType = keyType.toLowerCase();

        keyBuff = new BinaryReader(data);
        if (keyType.startsWith(ConstantStrings.get(10934, 16, 42)))
        {
            try
            {
                ki.type = 1;
                keyBuff.readInt();
                ki.rsa.publicExponent = keyBuff.readMpint();
                ki.rsa.privateExponent = keyBuff.readMpint();
                ki.rsa.modulus = keyBuff.readMpint();
                ki.rsa.coefficient = keyBuff.readMpint();
                ki.rsa.prime2 = keyBuff.readMpint();
                ki.rsa.prime1 = keyBuff.readMpint();
            }
            catch (Exception exp)
            {
                throw new TlsException
                    (280,ConstantStrings.get(10950, 43, 113));
            }
        }

        else if (keyType.startsWith(ConstantStrings.get(10993, 16, 124)))
        {
            try
            {
                ki.type = 2;
                keyBuff.readInt();
                keyBuff.readInt();
                ki.dsa.p = keyBuff.readMpint();
                ki.dsa.g = keyBuff.readMpint();
                ki.dsa.q = keyBuff.readMpint();
                ki.dsa.y = keyBuff.readMpint();
                ki.dsa.x = keyBuff.readMpint();
            }
            catch (Exception exp)
            {
                throw new TlsException
                    (280,ConstantStrings.get(11009, 43, 58));
            }

        }
        else if (keyType.startsWith(ConstantStrings.get(11052, 7, 109)))
        {
            try
            {
                ki.type = 3;
                keyBuff.readInt();
                keyBuff.readInt();
                // The curve must be set before padCoordinate, because getKeySize reads it.
                // validate runs last, so any mismatch is reported as code 280.
                ki.ecKey.curveId = EcParams.forName(keyBuff.readString());
                ki.ecKey.privateKey = CertificateInfo.padCoordinate(keyBuff.readMpint(), ki.ecKey.getKeySize());
                ki.ecKey.validate();
            }
            catch (Exception exp)
            {
                throw new TlsException
                    (280,ConstantStrings.get(11059, 43, 91));
            }
        }

        else
        {
            throw new TlsException
                (280,ConstantStrings.get(11102, 21, 77));
        }

    }

    /**
     * With wrapped set, data is an outer wrapper. Its algorithm OID must match ki.type, and
     * the inner key structure is decoded from element 2's value.
     */
    public static void parseKeyStructure(KeyDescriptor ki, byte[] data,
        boolean wrapped)
    {
        BinaryWriter element;
        BinaryWriter part;
        BinaryWriter params;
        String str;
        int i;

        BinaryWriter inner,sequence,holder,wrapper;

        try
        {
            sequence = new BinaryWriter(data);
            sequence.decode();

            if (ki.type == 1)
            {
                if (wrapped)
                {
                    wrapper = sequence;
                    str = decodeOid(data);
                    if (! AttributeOids.OID_RSA.equals(str))
                    {
                        throw new Exception(ConstantStrings.get(12298, 26, 38));
                    }

                    sequence = wrapper.get(2);
                    sequence = new BinaryWriter(sequence.value());
                    sequence.decode();
                }

                ki.rsa.modulus = sequence.get(1).value();
                ki.rsa.publicExponent = sequence.get(2).value();
                ki.rsa.privateExponent = sequence.get(3).value();
                ki.rsa.prime1 = sequence.get(4).value();
                ki.rsa.prime2 = sequence.get(5).value();
                ki.rsa.exponent1 = sequence.get(6).value();
                ki.rsa.exponent2 = sequence.get(7).value();
                ki.rsa.coefficient = sequence.get(8).value();

            }
            else if (ki.type == 2)
            {
                if (wrapped)
                {
                    str = decodeOid(data);
                    if (! AttributeOids.OID_DSA.equals(str))
                    {
                        throw new Exception(ConstantStrings.get(12324, 26, 56));
                    }

                    element = sequence.get(1);
                    params = element.get(1);
                    ki.dsa.p = params.get(0).value();
                    ki.dsa.q = params.get(1).value();
                    ki.dsa.g = params.get(2).value();

                    part = sequence.get(2);
                    inner = new BinaryWriter(part.value());
                    inner.decode();
                    ki.dsa.x = inner.value();

                }
                else
                {
                    ki.dsa.p = sequence.get(1).value();
                    ki.dsa.q = sequence.get(2).value();
                    ki.dsa.g = sequence.get(3).value();
                    ki.dsa.y = sequence.get(4).value();
                    ki.dsa.x = sequence.get(5).value();
                }
            }
            else if (ki.type == 3)
            {
                if (wrapped)
                {
                    str = decodeOid(data);
                    if (! AttributeOids.OID_EC.equals(str))
                    {
                        throw new Exception(ConstantStrings.get(12350, 26, 48));
                    }

                    // explicit curve parameters (SEQUENCE) or a named curve OID
                    if (sequence.get(1).get(1).tag == 0x30)
                    {
                        ki.ecKey.curveId = EcParams.forSpec(decodeEcParams
                            (sequence.get(1).get(1).value()));
                    }
                    else
                    {
                        ki.ecKey.setCurveOid
                            (sequence.get(1).get(1).getOid());
                    }

                    sequence = sequence.get(2).unwrap();
                    sequence.decode();
                }

                ki.ecKey.privateKey = sequence.get(1).value();

                part = null;
                element = null;
                if (sequence.count() == 4)
                {
                    part = sequence.get(2).get(0);
                    inner = sequence.get(3);
                    element = inner.get(0);
                }
                else
                {
                    if (sequence.count()==3)
                    {
                        if (
                            (sequence.get(2).tag & 0x20) == 0x20 &&
                                (sequence.get(2).tag & 0x0F) == 0)
                        {
                            holder = sequence.get(2);
                            part = holder.get(0);
                        }

                        if (
                            (sequence.get(2).tag & 0x20) == 0x20 &&
                                (sequence.get(2).tag & 0x0F) == 1)
                        {
                            inner = sequence.get(2);
                            element = inner.get(0);
                        }

                    }
                }

                if (part != null)
                {

                    if (( part.tag & 0x10) == 0x10)
                    {
                        ki.ecKey.curveId = EcParams.forSpec(decodeEcParams(part.value()));
                    }
                    else
                    {
                        ki.ecKey.setCurveOid(part.getOid());
                    }
                }

                if (element != null)
                {
                    ki.ecKey.setPoint(element.bitString());
                }

            }
            else if (ki.type == 4)
            {
                element = sequence.get(1);
                element = element.get(0);
                ki.certInfo.setCurveOid(element.getOid());

                part = sequence.get(2);
                part = new BinaryWriter(part.value());
                part.decodeSingle();
                ki.certInfo.privateKey = part.value();

                for (i = 3; i < sequence.count();i++)
                {
                    if ((sequence.get(i).tag & 0x20) == 0x20)
                    {
                        continue;
                    }


                    if ((sequence.get(i).tag & 0x81) == 0x81)
                    {
                        ki.certInfo.publicKey = sequence.get(i).bitString();
                    }

                }

                ki.certInfo.finish();

            }
            else
            {
                throw new TlsException
                    (280,ConstantStrings.get(12376, 17, 103));
            }
            str = "";
        }
        catch (Exception exp)
        {
            str = TlsException.messageOf(exp);
        }
        if (!ByteUtil.isEmpty(str))
        {
            throw new TlsException
                (280,ConstantStrings.get(12393, 20, 107) + str);
        }
        
    }

    public static void parseKeyContainer(KeyDescriptor ki,byte[] data,boolean pem,boolean pkcs8,String pass)
    {
        byte[] encrypted;
        String algorithmOid;
        String keyOid;
        String kdfOid;
        String cipherOid;
        String cipherName;
        byte[] iv;
        byte[] cipherParams;
        int iterations;
        int keyKind;
        BinaryWriter container;
        BinaryWriter kdfParams;
        BinaryWriter scheme;
        String digestName;



        try
        {
            if (pem)
            {
                data = decodeIfBase64(data);
            }

            if (pkcs8)
            {
                container = new BinaryWriter(data);
                encrypted = container.element(0).getBytes(1);

                algorithmOid = container.element(0).element(0).getOid();
                // One OID leads to a scheme with separate KDF and cipher parts. Every other OID
                // fixes the cipher and digestName directly.
                if (algorithmOid.equals(ConstantStrings.get(10228, 21, 120)))
                {
                    kdfOid = container.element(0).element(0).element(1).element(0).getOid();
                    kdfParams = container.element(0).element(0).element(1).element(0).element(1);
                    iv = kdfParams.value();
                    iterations = kdfParams.getInt();
                    digestName = ConstantStrings.get(10249, 8, 2);
                    try
                    {
                        if (kdfParams.element(2).getOid().equals(ConstantStrings.get(10257, 18, 76)))
                        {
                            digestName = ConstantStrings.get(10275, 10, 2);
                        }
                    }
                    catch (Exception exp)
                    {
                    }
                    scheme = container.element(0).element(0).element(1).element(1);
                    cipherOid = scheme.getOid();
                    cipherParams = scheme.value();
                    if (!kdfOid.equals(ConstantStrings.get(10285, 21, 90)) ||
                            !algorithmOid.equals(ConstantStrings.get(10306, 21, 63)))
                    {
                        throw new TlsException
                            (271,ConstantStrings.get(10327, 73, 84));

                    }

                    if (cipherOid.equals(ConstantStrings.get(10400, 18, 56)))
                    {
                        cipherName = ConstantStrings.get(10418, 12, 59);

                    }
                    else if (cipherOid.equals(ConstantStrings.get(10430, 22, 2)))
                    {
                        cipherName = ConstantStrings.get(10452, 11, 34);
                    }
                    else if (cipherOid.equals(ConstantStrings.get(10463, 23, 62)))
                    {
                        cipherName = ConstantStrings.get(10486, 11, 33);
                    }
                    else
                    {
                        throw new TlsException
                            (271,ConstantStrings.get(10497, 76, 33) + cipherOid + ")");
                    }
                }
                else
                {
                    kdfParams = container.element(0).element(0).element(1);
                    iv = kdfParams.value();
                    iterations = kdfParams.getInt();

                    if (algorithmOid.equals(ConstantStrings.get(10573, 20, 76)))
                    {
                        cipherName = ConstantStrings.get(10593, 7, 82);
                        digestName = ConstantStrings.get(10600, 3, 1);
                    }
                    else if (algorithmOid.equals(ConstantStrings.get(10603, 20, 57)))
                    {
                        cipherName = ConstantStrings.get(10623, 7, 39);
                        digestName = ConstantStrings.get(10630, 3, 1);
                    }
                    else if (algorithmOid.equals(ConstantStrings.get(10633, 20, 70)))
                    {
                        cipherName = ConstantStrings.get(10653, 7, 95);
                        digestName = ConstantStrings.get(10660, 3, 103);
                    }
                    else if (algorithmOid.equals(ConstantStrings.get(10663, 20, 37)))
                    {
                        cipherName = ConstantStrings.get(10683, 7, 32);
                        digestName = ConstantStrings.get(10690, 3, 24);
                    }
                    else if (algorithmOid.equals(ConstantStrings.get(10693, 21, 54)))
                    {
                        cipherName = ConstantStrings.get(10714, 7, 14);
                        digestName = ConstantStrings.get(10721, 4, 126);
                    }
                    else if (algorithmOid.equals(ConstantStrings.get(10725, 21, 103)))
                    {
                        cipherName = ConstantStrings.get(10746, 7, 92);
                        digestName = ConstantStrings.get(10753, 4, 13);
                    }

                    else
                    {
                        throw new TlsException(271,ConstantStrings.get(10757, 62, 24) + algorithmOid + ".");
                    }
                    cipherParams = null;
                }
                data = applyCipherFull(encrypted,pass,
                    cipherName,iv,false,digestName,iterations,cipherParams);
            }

            keyOid = decodeOid(data);

            if ( keyOid.equals(AttributeOids.OID_RSA))
            {
                keyKind = 1;
            }
            else if (keyOid.equals(AttributeOids.OID_DSA))
            {
                keyKind = 2;
            }
            else if (keyOid.equals(AttributeOids.OID_EC))
            {
                keyKind = 3;
            }
            else if (keyOid.equals(AttributeOids.ED25519_OID) ||
                    keyOid.equals(AttributeOids.ED448_OID))
            {
                keyKind = 4;
            }
            else
            {
                keyKind = 0;
            }

            decodeBinary(ki,keyKind,data);

        }
        catch (Exception ex)
        {
            throw new TlsException
                (271,ConstantStrings.get(10819, 36, 108) + TlsException.messageOf(ex));
        }

    }

// Parsing raw input into a list of result entries, and adding wrapped content entries.

	public static final String DEFAULT_LABEL = MessageLookup.get(123, 14, 42);
	public static final String FIRST_MARKER = MessageLookup.get(137, 17, 23);
	public static final String SECOND_MARKER = MessageLookup.get(154, 17, 72);
	public static final String UNKNOWN_ALGORITHM = MessageLookup.get(389, 58, 56);
	public static final String SHORT_LABEL = MessageLookup.get(504, 7, 12);

	public static void addWrappedEntry(ContentList contentList, Recipient recipient, AlgorithmParams params) {
		AlgorithmIdentifier alg = new AlgorithmIdentifier();
		alg.oid.value = AttributeOids.X509_CERTIFICATE_OID;
		alg.params.value = params;
		ContentInfo cinfo = new ContentInfo();
		cinfo.type.value = AttributeOids.CERT_BAG_OID;
		cinfo.content.value = alg;
		if(recipient != null) {
			cinfo.recipients.items.add(recipient);
		}
		contentList.items.add(cinfo);
	}

	/**
	 * Parses the input into result.entries and reports the detected kind through kind[0].
	 * fromFile, kind and logger are optional and may be null. Each kind code comes in a
	 * pair that tells whether the input was read from a file.
	 */
	public static void parseInto(ParseResult result, byte[] data, String password, ByteAccumulator logger, boolean[] fromFile, int[] kind){
		// true unless the input named an existing file whose contents were loaded
		boolean	notFromFile = true;
		ResultEntry entry;
		result.entries.clear();
		result.text = "";
		result.buffer.reset();  result.position = -1;
		if(fromFile != null)  fromFile[0] = false;
		if(kind != null)  kind[0] = 0;
		// Only inputs shorter than 1024 bytes are tried as a file path. If that file exists, its
		// bytes replace the input and fromFile[0] becomes true; longer input is always parsed
		// as content.
		if(data.length < 1024) {
			String fileName = StringUtil.bytesToPath(data);
			File file = new File(fileName);
			if(file.isFile()) {
				if(logger != null)  logger.log(MessageLookup.get(14860, 31, 25));
				data = readFileIfExists(fileName);
				if(fromFile != null)  fromFile[0] = true;
				notFromFile = false;
			}
		}

		String dataString = StringUtil.bytesToString(data);
		Vector containerList = new Vector();
		Vector keyEntryList = new Vector();
		Vector typeList = new Vector();
		Vector headersList = new Vector();
		Vector asnList = new Vector();

		if(parseSections(dataString,typeList,headersList,asnList)){
			KeyContainer	keyContainer = null;
			KeyDescriptor	keyEntry = null;
			if(logger != null)  logger.log(MessageLookup.get(14891, 37, 112));
			for(int i=0; i<typeList.size(); i++){
				KeyDescriptor keyDescriptor = new KeyDescriptor();
				String type = (String)typeList.get(i);
				Map headers = (Hashtable)headersList.get(i);
				byte[] body = (byte[])asnList.get(i);
				if(logger != null)  logger.log(MessageLookup.get(14928, 13, 44)+type+ "\r\n");
				if(type.equals(MessageLookup.get(14941, 5, 33))){
					RawKey rawKey = new RawKey();
					rawKey.load(body);
					if(kind != null)  kind[0] = (notFromFile) ? 12 : 11;
					entry = new ResultEntry();  entry.rawKey = rawKey;  result.entries.add(entry);
					continue;
				} else if(type.equals(MessageLookup.get(14946, 11, 117))){
					keyContainer = new KeyContainer(body);
					if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
					entry = new ResultEntry();  entry.container = keyContainer;
					StringUtil.decodeText(body,MessageLookup.get(14957, 11, 78));
					result.entries.add(entry);
					continue;
				} else if(type.equals(MessageLookup.get(14968, 26, 34))){
					parseEncryptedKeyBlob(keyDescriptor, body, password);
					if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
					entry = new ResultEntry();
				} else if(type.equals(MessageLookup.get(14994, 15, 28))){
					parsePrivateKeyBlob(keyDescriptor, body);
					if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
					entry = new ResultEntry();
				} else if(type.equals(MessageLookup.get(15009, 19, 63))){
					parseResponse(keyDescriptor, body, password);
					if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
					entry = new ResultEntry();
				} else if(type.equals(MessageLookup.get(15028, 21, 106)) ||
					  type.equals(MessageLookup.get(15049, 11, 37))){
					parseKeyContainer(keyDescriptor, body, false, type.equals(MessageLookup.get(15060, 21, 103)), password);
					if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
					entry = new ResultEntry();
					entry.keyDescriptor = keyDescriptor;
					StringUtil.normalize(toDisplayString(keyDescriptor));
					result.entries.add(entry);
					keyEntry = keyDescriptor;
					continue;
				} else if(type.equals(MessageLookup.get(15081, 10, 49))){
					parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(body,MessageLookup.get(15091, 10, 72))));
					if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
					entry = new ResultEntry();
				} else {
					byte[] iv;
					String algo;
					// The header value is split on commas: the first field names the algorithm and
					// the second gives the IV. A value without a second field makes fields[1] throw
					// out of the whole method.
					if(headers != null && headers.get(MessageLookup.get(15101, 8, 9)) != null){
						String[] fields = StringUtil.split((String)headers.get(MessageLookup.get(15109, 8, 59)),",",true);
						algo = fields[0];
						iv =  StringUtil.decodeHex(8,fields[1].getBytes());
					} else {
						iv = null;
						algo = null;
					}
					if(type.equals(MessageLookup.get(15117, 15, 125))){
						body = applyCipher(body, password, algo, iv, false);
						decodeBinary(keyDescriptor,1, body);
						if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						keyEntry = keyDescriptor;
						continue;
					} else if(type.equals(MessageLookup.get(15132, 15, 6))){
						body = applyCipher(body, password, algo, iv, false);
						decodeBinary(keyDescriptor,2, body);
						if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						keyEntry = keyDescriptor;
						continue;
					} else if(type.equals(MessageLookup.get(15147, 14, 66))){
						body = applyCipher(body, password, algo, iv, false);
						decodeBinary(keyDescriptor,3, body);
						if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						keyEntry = keyDescriptor;
						continue;
					} else if(type.equals(MessageLookup.get(15161, 14, 126))){
						parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(body,MessageLookup.get(15175, 14, 114))));
						if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
						entry = new ResultEntry();
					} else if(type.equals(MessageLookup.get(15189, 14, 28))){
						parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(body,MessageLookup.get(15203, 14, 88))));
						if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						continue;
					} else if(type.equals(MessageLookup.get(15217, 13, 119))){
						parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(body,MessageLookup.get(15230, 13, 87))));
						if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						continue;
					} else if(type.equals(MessageLookup.get(15243, 12, 15))){
						PemKey pemKey = new PemKey();
						pemKey.load(dataString);
						if(kind != null)  kind[0] = 22;
						entry = new ResultEntry();  entry.pemKey = pemKey;  result.entries.add(entry);
						continue;
					} else {
						if(logger != null)  logger.log(MessageLookup.get(15255, 17, 103)+type+MessageLookup.get(15272, 16, 87));
						continue;
					}
				}
				entry.keyDescriptor = keyDescriptor;
				StringUtil.normalize(toDisplayString(keyDescriptor));
				result.entries.add(entry);
			}
			// Exactly two sections, a container and a key entry, trigger re-parsing. The
			// container's signer data is encrypted for the last key entry and fed back into this
			// method with the same result. That call clears the entries collected so far. Its
			// logger and out-arrays are null, so kind is set again afterwards.
			if(typeList.size() == 2 && keyContainer != null && keyEntry != null){
				byte[] bytes = keyContainer.signer.data;
				byte[] encrypted = encryptForRecipient(bytes,password,keyEntry,null);
				parseInto(result,encrypted,password,null,null,null);
				if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
			}
			return;
		}
		// Try everything else
		if(isBase64(dataString)){
			data = StringUtil.decodeBase64(dataString);
		}
		if(BinaryWriter.isEncoded(data,true)){
	 		try {
				KeyStoreEntry keyStore = new KeyStoreEntry();
				keyStore.load(data, password);
				if(kind != null)  kind[0] = (notFromFile) ? 3 : 2;
				entry = new ResultEntry();  entry.keyStore = keyStore;  result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15288, 58, 90));
	 			return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15346, 52, 124)+TlsException.describe(e)+ "\r\n");
				// A TlsException with code 500 from the keystore load ends parsing at once. No
				// entry is added, yet kind still reports the keystore kind.
				if(e instanceof TlsException
					&& ((TlsException)e).code == 500)
				{
					if(kind != null)  kind[0] = (notFromFile) ? 3 : 2;
		 			return;
				}
			}
			try {
				KeyContainer keyContainer = new KeyContainer(data);
				if(kind != null)  kind[0] = (notFromFile) ? 7 : 6;
				entry = new ResultEntry();  entry.container = keyContainer;
				StringUtil.decodeText(data,MessageLookup.get(15398, 11, 55));
				result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15409, 59, 123));
				return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15468, 53, 5)+TlsException.describe(e)+ "\r\n");
			}
			try {
				RawKey rawKey = new RawKey();
				rawKey.load(data);
				if(kind != null)  kind[0] = (notFromFile) ? 12 : 11;
				entry = new ResultEntry();  entry.rawKey = rawKey;  result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15521, 58, 58));
				return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15579, 52, 109)+TlsException.describe(e)+ "\r\n");
			}
			try {
				EncryptedKey encryptedKey = new EncryptedKey();
				encryptedKey.load(data,password);
				if(kind != null)  kind[0] = (notFromFile) ? 21 : 20;
				entry = new ResultEntry();  entry.encryptedKey = encryptedKey;  result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15631, 58, 91));
				return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15689, 54, 22)+TlsException.describe(e)+ "\r\n");
			}
		}
		try {
			parseKeyList(dataString,containerList,keyEntryList);
			if(kind != null)  kind[0] = (notFromFile) ? 17 : 16;
			for(int i=0; i<containerList.size(); i++){
				KeyContainer container = (KeyContainer)containerList.get(i);
				entry = new ResultEntry();  entry.container = container;
				SignerInfo signer = container.signer;
				StringUtil.decodeText((signer == null) ? ConfigHandler.EMPTY_BYTES : signer.getEncoded(),MessageLookup.get(15743, 11, 78));
				result.entries.add(entry);
			}
			for(int i=0; i<keyEntryList.size(); i++){
				entry = new ResultEntry();  entry.keyDescriptor = (KeyDescriptor)keyEntryList.get(i);
				StringUtil.normalize(toDisplayString(entry.keyDescriptor));
				result.entries.add(entry);
			}
			if(logger != null)  logger.log(MessageLookup.get(15754, 46, 114));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(15800, 34, 54)+TlsException.describe(e)+ "\r\n");
		}
		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parseKeyText(keyDescriptor,dataString,password);
			if(kind != null)  kind[0] = (notFromFile) ? 15 : 14;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(15834, 46, 120));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(15880, 34, 60)+TlsException.describe(e)+ "\r\n");
			// This message also ends parsing with no entry added, while kind reports the
			// key-text kind as if it had succeeded.
			if(TlsException.describe(e).equals(UNKNOWN_ALGORITHM)){
				if(kind != null)  kind[0] = (notFromFile) ? 15 : 14;
				return;
			}
		}

		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parseKeyProperties(keyDescriptor,dataString);
			if(kind != null)  kind[0] = (notFromFile) ? 19 : 18;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(15914, 46, 109));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(15960, 34, 62)+TlsException.describe(e)+ "\r\n");
		}

		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parseHeaderLine(keyDescriptor,dataString);
			if(kind != null)  kind[0] = (notFromFile) ? 10 : 13;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(15994, 61, 51));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(16055, 49, 104)+TlsException.describe(e)+ "\r\n");
		}
		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parsePrivateKeyBlob(keyDescriptor,data);
			if(kind != null)  kind[0] = (notFromFile) ? 10 : 13;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(16104, 72, 105));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(16176, 60, 109)+TlsException.describe(e)+ "\r\n");
		}
		if(logger != null)  logger.log(MessageLookup.get(16236, 45, 105));
	}

	public static final String LEADING_TEXT = ConstantStrings.decode(123, 14, 42);

	public static final String SECONDARY_TEXT = ConstantStrings.decode(154, 17, 72);

	public static final String EMBEDDED_TEXT = ConstantStrings.decode(176, 20, 42);

	public static final String PENULTIMATE_TEXT = ConstantStrings.decode(485, 19, 80);
	public static final String TRAILING_TEXT = ConstantStrings.decode(518, 11, 72);

	// Checks the certificate against the revocation lists it names
	public static void checkRemoteCertificates(CertificateChain currentCert, int crlStartIndex, CertificateChain crlIssuerCert,
			Vector chainTexts, String crlPemData) throws CryptoException {

		Vector crlUrls = currentCert.getCrlUrls();

		for (int i = 0; i < crlUrls.size(); i++) {
			String crlUrl = ((String) crlUrls.get(i)).trim();

			if (!crlUrl.startsWith(ConstantStrings.decode(17071, 7, 64))
					&& !crlUrl.startsWith(ConstantStrings.decode(17078, 8, 64))) {
				continue;
			}

			Vector crlSerialNumbers = new Vector();
			Vector revocationDates = new Vector();

			// Fetch the CRL DER bytes over HTTP
			ByteArrayOutputStream crlBuf = new ByteArrayOutputStream();
			try {
				HttpURLConnection crlConn = (HttpURLConnection) new URL(crlUrl).openConnection();
				crlConn.setRequestMethod(ConstantStrings.decode(16380, 3, 54));
				crlConn.setInstanceFollowRedirects(true);
				crlConn.connect();
				if (crlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = crlConn.getInputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf, 0, buf.length)) > 0)
						crlBuf.write(buf, 0, n);

				}
			} catch (Exception ignored) {
			}
			byte[] crlData = crlBuf.toByteArray();
			BinaryWriter wrapper = new BinaryWriter(crlData);
			wrapper.parseTlv();
			BinaryWriter crlSeq = wrapper.child(0);
			byte[] tbsCertList = crlSeq.raw;
			int idx = 0;
			// Optional version
			if (crlSeq.child(idx).tag == 2) {
				BinaryWriter crlVersionWriter = crlSeq.child(idx);
				crlVersionWriter.skipHeader(0);
				crlVersionWriter.finish();
				idx++;
			}
			OidDecoder sigAlgDecoder = new OidDecoder();
			sigAlgDecoder.decode(crlSeq.child(idx++).raw, 0);
			String signatureAlgorithm = sigAlgDecoder.result.oid;
			DistinguishedName crlIssuerDn = new DistinguishedName();
			crlIssuerDn.parse(crlSeq.child(idx++).raw);
			String crlIssuerName = normalizeSubject(formatName(crlIssuerDn));
			DerString thisUpdateWriter = new DerString();
			thisUpdateWriter.parse(crlSeq.child(idx++).raw);
			thisUpdateWriter.decode();
			if (crlSeq.child(idx).tag == 23) {
				DerString nextUpdateWriter = new DerString();
				nextUpdateWriter.parse(crlSeq.child(idx).raw);
				nextUpdateWriter.decode();
				idx++;
			}
			if (crlSeq.child(idx).tag == 48) {
				BinaryWriter revokedCertsWriter = crlSeq.child(idx++);
				for (int j = 0; j < revokedCertsWriter.childCount(); j++) {
					BinaryWriter revokedCert = revokedCertsWriter.child(j);
					crlSerialNumbers.add(revokedCert.child(0).getValue(0));
					revocationDates.add(
							new DerString(ByteUtil.stripLeadingZeros(revokedCert.child(1).getValue(0))).decode());
					if (revokedCert.childCount() > 2)
						revokedCert.child(2).getValue(0);

				}
			}
			if (crlSeq.child(idx).tag == 160)
				crlSeq.child(idx).getValue(0);

			wrapper.child(1).getValue(0);
			byte[] signature = wrapper.child(2).getValueBytes();
			CertificateChain crlIssuer = null;
			if (chainTexts.size() > 1) {
				CertificateChain[] candidates = crlIssuerCert.getCertificates();
				for (int j = crlStartIndex; j < candidates.length; j++) {
					CertificateChain candidate = candidates[j];
					if (crlIssuerName.equals(formatName(candidate.getSubjectName()))) {
						crlIssuer = candidate;
						break;
					}
				}
			}
			String serialNumberString = "";
			if (crlIssuer == null && !ByteUtil.isBlank(crlPemData)) {
				String[] segments = splitSegments(crlPemData);
				for (int j = 0; j < segments.length; j++) {
					CertificateChain certificateChain = new CertificateChain(7, segments[j],
							"",
							"*");
					if (crlIssuerName.equals(formatName(certificateChain.getSubjectName()))) {
						crlIssuer = certificateChain;
						break;
					}
				}
			}

			// A list whose issuer is not found cannot be verified and is not trusted
			if (crlIssuer == null || !verifySignatureWithKey(signature, tbsCertList, signatureAlgorithm, crlIssuer))
				throw new TlsException(280, ConstantStrings.decode(17086, 37, 53));

			if (crlSerialNumbers.size() != 0) {
				KeyMaterial keyIdentity = currentCert.keyIdentity;
				if (keyIdentity != null)
					serialNumberString = keyIdentity.value;

				byte[] serialNumberBytes = ByteUtil.toBytes(serialNumberString);
				for (int j = 0; j < crlSerialNumbers.size(); j++) {
					byte[] serialNumber = (byte[]) crlSerialNumbers.get(j);
					// Both missing counts as a match, one missing as none
					boolean revoked = (serialNumber == null || serialNumberBytes == null)
							? serialNumber == serialNumberBytes
							: new BigInteger(1, serialNumber).equals(new BigInteger(1, serialNumberBytes));
					if (revoked) {
						throw new TlsException(280, ConstantStrings.decode(17123, 53, 89)
								+ revocationDates.get(j));
					}
				}
			}
		}
	}

	// Follows issuers from the first certificate through the given certificate text
	public static void buildCertificateChain(CertificateChain firstCert, String caText, Vector chain) {
		chain.add(firstCert);
		if (ByteUtil.isBlank(caText))
			return;

		String[] segments = splitSegments(caText);
		Vector candidates = new Vector();
		for (int i = 0; i < segments.length; i++)
			candidates.add(new CertificateChain(7, segments[i], "", "*"));

		CertificateChain current = firstCert;
		while (true) {

			String issuerDn = formatName(current.getIssuerName());
			int i = 0;
			for (; i < candidates.size(); i++) {
				CertificateChain candidate = (CertificateChain) candidates.get(i);
				try {
					if (!formatName(candidate.getSubjectName()).equals(issuerDn)
							|| !containsOrMatches(current.getAuthorityIdentifier(), candidate.getIdentifier()))
						continue;

				} catch (CryptoException e) {
					// An unreadable candidate is dropped and the search starts over
					break;
				}
				chain.add(candidate);
				current = candidate;
				break;
			}

			if (i >= candidates.size())
				return;

			candidates.removeElementAt(i);

		}
	}

	public static boolean containsOrMatches(String value, String pattern) {
		if (pattern.indexOf(value) >= 0)
			return true;

		String normalizedValue = normalizeSubject(value);
		return normalizeSubject(pattern).indexOf(normalizedValue) >= 0;
	}

	public static boolean hasUsageRange(String certVal, String startUsage, String endUsage) {
		// Split the list by commas
		String[] ranges = ByteUtil.split(certVal, ",", true, true);

		boolean startMatched = false;
		boolean endMatched = false;

		for (int i = 0; i < ranges.length; i++) {
			String[] bounds = ByteUtil.split(ranges[i], "-", true, true);

			// Each entry has the form start-end
			if (bounds.length == 2) {
				String start = bounds[0].trim().toLowerCase();
				String end = bounds[1].trim().toLowerCase();

				if (!startMatched) {
					startMatched = (start.equals(ConstantStrings.decode(17176, 4, 98))
							&& start.equals(startUsage)) ||
							(start.equals(ConstantStrings.decode(17180, 3, 39))
									&& start.equals(startUsage))
							||
							(start.equals(ConstantStrings.decode(17183, 4, 114))
									&& start.equals(startUsage))
							||
							(start.equals(ConstantStrings.decode(17187, 6, 77))
									&& start.equals(startUsage))
							|| (start.equals(ConstantStrings.decode(17193, 6, 3))
									&& start.equals(startUsage))
							|| (start.equals(ConstantStrings.decode(17199, 6, 70))
									&& start.equals(startUsage))
							|| (start.equals(ConstantStrings.decode(17205, 6, 108))
									&& start.equals(startUsage))
							|| start.equals(ConstantStrings.decode(17211, 3, 4));
				}

				if (!endMatched) {
					endMatched = (end
							.equals(ConstantStrings.decode(17214, 9, 109))
							&& end.equals(endUsage)) ||
							(end.equals(ConstantStrings.decode(17223, 3, 62))
									&& end.equals(endUsage))
							||
							(end.equals(ConstantStrings.decode(17226, 3, 13))
									&& end.equals(endUsage))
							||
							(end.equals(ConstantStrings.decode(17229, 5, 108))
									&& end.equals(endUsage))
							|| end.equals(ConstantStrings.decode(17234, 3, 62));
				}
			}

			// Stop once both sides match
			if (startMatched && endMatched) {
				break;
			}
		}
		return startMatched && endMatched;

	}

	// Splits armoured text into its types, headers and decoded bodies
	public static boolean parseSections(String text, Vector types, Vector hdrs, Vector bodies) {
		String[] titles = { "" };
		String term = "";
		String title = "";
		int p = 0;
		int l = text.length();

		int state = 0;
		ByteAccumulator encoded = null;
		byte[] data = null;
		Hashtable header = null;
		String error = null;
		while ((p < l) && (error == null)) {

			switch (state) {
				case 0: { // Skip whitespace and look for the opening line
					p = readLine(text, skipWhitespace(text, p), titles);
					titles[0] = titles[0].trim();
					term = "";
					title = "";

					if (titles[0].startsWith(ConstantStrings.decode(14176, 4, 21))
							&& titles[0].endsWith(ConstantStrings.decode(14180, 4, 6))) {
						if (p == text.length()) {
							p = 0;
							state = 100;
						} else
							state = 1;
					}
					break;
				}

				case 100: { // Extract the block and start over
					text = extractPemBlock(text);
					l = text.length();
					p = 0;
					state = 0;
					break;
				}

				case 1: { // Read the dashes and the type
					String line = titles[0];
					for (int i = 0; i < line.length(); i++) {
						if (line.charAt(i) == '-')
							term = TextBuilder.create(term).append(line.charAt(i))
									.toString();
						else
							break;

					}

					if (((term.length() == 4) || (term.length() == 5)) && line.endsWith(term)) {
						line = (line.substring(term.length(), line.length() - term.length())).trim();
						if (line.startsWith(ConstantStrings.decode(14184, 6, 41))) {
							title = line.substring(
									ConstantStrings.decode(14190, 6, 78).length()).trim();
							state = 2;
						} else
							error = ConstantStrings.decode(14196, 15, 21) + line;

					} else
						error = ConstantStrings.decode(14196, 15, 21) + line;

					break;
				}

				case 2: { // Look at the next line without consuming it
					readLine(text, p, titles);
					titles[0] = titles[0].trim();
					encoded = new ByteAccumulator();

					if (isValidBase64Padding(titles[0]))
						state = 4;
					else if (titles[0].contains(":"))
						state = 3;
					else
						error = ConstantStrings.decode(14211, 18, 94) + titles[0];

					header = null;
					break;
				}

				case 3: { // Header parsing
					p = readLine(text, p, titles);
					titles[0] = titles[0].trim();
					if (titles[0].length() > 0) {
						if (!encoded.getText().endsWith("\\")
								&&
								isValidBase64Padding(titles[0])) {
							header = parseHeaders(encoded.getText());
							encoded.reset(titles[0]);
							state = 4;
						} else {
							if (encoded.length() > 0)
								encoded.append("\r\n");
							encoded.append(titles[0]);
						}

					} else {
						header = parseHeaders(encoded.getText());
						encoded.clear();
						state = 4;
					}

					break;
				}

				case 4: { // Base-64 encoded part
					p = readLine(text, p, titles);
					titles[0] = titles[0].trim();
					if (isValidBase64Padding(titles[0])) {
						encoded.append(titles[0]);
						break;
					}
					data = ByteUtil.decodeBase64(encoded.getText());
					state = 5;
				}
					// Fall through: the line that ended the body is the closing line

				case 5: { // Closing line
					String line = titles[0];
					if (line.startsWith(term)
							&&
							line.endsWith(term)) {
						line = line.substring(term.length(),
								line.length() - term.length()).trim();
						if (line.equals(ConstantStrings.decode(14229, 4, 20) + title)) {
							types.add(title);
							hdrs.add(header);
							bodies.add(data);
							state = 0;
							break;
						}
					}
					error = ConstantStrings.decode(14233, 13, 2) + line;

					break;
				}

			} // End of switch

		} // End of while

		return (types.size() > 0);
	}

	public static boolean verifySignature(byte[] data, byte[] key) throws CryptoException {
		SignerEntry signerEntry = new SignerEntry();
		signerEntry.parse(data);
		SignedMessage message = signerEntry.message;
		CertificateChain signerCert = new CertificateChain(9, key, "", "*",
				CipherModes.DEFAULT);
		return verifySignatureWithKey(message.content.value, message.structure.getSignedBytes(),
				message.signatureAlgorithm.algorithm.oid, signerCert);
	}

	public static boolean verifySignatureWithKey(byte[] sig, byte[] signed, String hashOid, CertificateChain cert)
			throws CryptoException {
		if (cert.getType() == 1) {
			EncryptedContent rsa = (EncryptedContent) extractRsaKey(cert, false);
			return CipherFactory.verify(rsa, sig, signed,
					toJavaAlgorithmName(hashOid));

		} else if (cert.getType() == 2) {
			SignedContent dsa = (SignedContent) extractDsaKey(cert);
			SplitValue sb = new SplitValue();
			sb.split(sig, 1);
			byte[] rb = sb.first.value;
			byte[] r = new byte[rb.length + sb.second.value.length];
			System.arraycopy(rb, 0, r, 0, rb.length);
			byte[] sv = sb.second.value;
			System.arraycopy(sv, 0, r, sb.first.value.length, sv.length);
			return CipherFactory.verify(dsa, r, signed,
					ConstantStrings.decode(2067, 4, 96));

		} else if (cert.getType() == 3) {
			CertificateInfo ecc = (CertificateInfo) toEcKeyParams(cert);
			int part = sig.length - 1;
			byte[] buffer = new byte[256];
			if (256 > part)
				System.arraycopy(sig, 1, buffer, 0, part);
			else
				buffer = ByteUtil.copyRange(sig, 1, part);

			byte[] raw = new byte[part];
			System.arraycopy(buffer, 0, raw, 0, part);
			return CipherFactory.verify(ecc, raw, signed,
					getAlgorithmName(hashOid));

		} else if (cert.getType() == 4) {
			CertificateInfo info = (CertificateInfo) toCertificateInfo(cert);
			int part = sig.length - 1;
			byte[] buffer = new byte[256];
			if (256 > part)
				System.arraycopy(sig, 1, buffer, 0, part);
			else
				buffer = ByteUtil.copyRange(sig, 1, part);

			byte[] raw = new byte[part];
			System.arraycopy(buffer, 0, raw, 0, part);
			return CipherFactory.verify(info, raw, signed, null);
		} else
			return false;

	}

	public static byte[] bigIntegerToBytes(BigInteger value) {
		return (value == null) ? null : value.toByteArray();
	}

// Builds password-protected key containers, applies password-based ciphers and converts EC keys.

  static {
    cipherLock = new Object();
  }

  public static byte[] encryptForRecipient(
      SignedMessage message,
      String password,
      KeyDescriptor key,
      CertificateChain recipientCert) {

    ContentInfo contents;

    if (key.hasRsaPrivateKey()) {
      EncryptedContent source = key.getEncryptedContent();

      ContentBuilder builder = new ContentBuilder();
      builder.version.value = 0;
      builder.modulus.data = ensurePositive(source.modulus);
      builder.publicExponent.data = ensurePositive(source.publicExponent);
      builder.privateExponent.data = ensurePositive(source.privateExponent);
      builder.prime1.data = ensurePositive(source.prime1);
      builder.prime2.data = ensurePositive(source.prime2);
      builder.exponent1.data = ensurePositive(source.exponent1);
      builder.exponent2.data = ensurePositive(source.exponent2);
      builder.coefficient.data = ensurePositive(source.coefficient);
      builder.flag.flag = false;

      contents = new ContentInfo();
      contents.version.value = 0;
      contents.algorithm.type.value = AttributeOids.RSA_OID;
      contents.body.data = builder.encode();
      contents.constructed.flag = true;

    } else if (key.hasDsaPrivateKey()) {
      SignedContent source = key.getSignedContent();
      ContentDetails params = new ContentDetails();
      params.p.data = ensurePositive(source.p);
      params.q.data = ensurePositive(source.q);
      params.g.data = ensurePositive(source.g);

      AbstractParser privateValue = new SimpleParser();
      privateValue.value = ensurePositive(source.x);

      contents = new ContentInfo();
      contents.version.value = 0;
      contents.algorithm.type.value = AttributeOids.DSA_OID;
      contents.algorithm.value = params;
      contents.body.data = privateValue.encode();
      contents.constructed.flag = true;

    } else if (key.hasEcPrivateKey() || key.hasOidPrivateKey()) {
      CertificateInfo target;

      if (key.hasEcPrivateKey()) {
        target = key.getEcKey();
      } else {
        target = key.getOidKey();
      }

      contents = new ContentInfo();
      contents.version.value = 0;

      if (target.isOidOnly()) {
        BinaryWriter out = new BinaryWriter();
        out.writeRaw(target.privateKey);

        contents.body.data = out.toByteArray();
        contents.algorithm.type.value = target.getFormat();
        contents.algorithm.value.flag = false;
        contents.constructed.flag = false;

        if (target.hasRawPublicKey()) {
          contents.version.value = 1;
          out = new BinaryWriter();
          out.writeBitString(target.publicKey, 129);
          contents.extensions = out.toByteArray();
        }

      } else {
        byte[] bodyBytes;

        BinaryWriter out = new BinaryWriter();
        out.beginSequence();
        out.writeInteger(1);
        bodyBytes = CertificateInfo.padCoordinate(target.privateKey, target.getKeySize());
        out.writeTagged(bodyBytes, 4);
        byte[] point = target.encodeBody(false);
        out.writeTag(161);
        out.writeBitString(point, 3);
        out.endContext();
        out.endSequence();

        contents.body.data = out.toByteArray();
        FormatInfo extra = new FormatInfo();
        extra.curveOid = target.getFormat();

        contents.algorithm.type.value = AttributeOids.EC_OID;
        contents.algorithm.value = extra;
        contents.constructed.flag = true;
      }

    } else {
      contents = null;
    }

    KeyDerivationParams pbeParams = new KeyDerivationParams();

    byte[] salt = CipherFactory.randomBytes(8);
    CipherFactory.fillRandom(salt, 0, salt.length);
    pbeParams.salt.data = salt;
    pbeParams.iterations.value = 2000;

    WrappedContent encryptedKey = new WrappedContent();
    encryptedKey.algorithm.type.value = AttributeOids.TRIPLE_DES_OID;
    encryptedKey.algorithm.value = pbeParams;

    encryptedKey.encryptedData.data = applyKeyedCipher(
        contents.encode(),
        encryptedKey.algorithm.type.value,
        pbeParams.salt.data,
        pbeParams.iterations.value,
        password);

    TaggedSequence keyIdAttr = new TaggedSequence();
    keyIdAttr.type.value = AttributeOids.LOCAL_KEY_ID_OID;
    AbstractParser keyIdValue = new IntValueParser();
    keyIdValue.value = ByteUtil.intBytes(1 << 24);
    keyIdAttr.values.items.add(keyIdValue);

    TaggedSequence nameAttr = new TaggedSequence();
    nameAttr.type.value = AttributeOids.FRIENDLY_NAME_OID;

    String digits = "";
    Random random = new Random();
    for (int i = 0; i < 18; i++) {
      digits = TextBuilder.newBuilder(digits).append(random.nextInt(10)).toString();
    }

    AbstractParser nameValue = new AbstractParser();
    nameValue.tag = 30;
    nameValue.value = ByteUtil.encodeText(digits, ConstantStrings.lookup(1845, 8, 50));

    nameAttr.values.items.add(nameValue);

    Envelope keyBag = new Envelope();
    keyBag.type.value = AttributeOids.SHROUDED_KEY_BAG_OID;
    keyBag.content.value = encryptedKey;
    keyBag.attributes.items.add(keyIdAttr);
    keyBag.attributes.items.add(nameAttr);

    RecipientSet keyBags = new RecipientSet();
    keyBags.entries.add(keyBag);

    AbstractParser envSet = new RawParser();
    envSet.value = keyBags.encode();

    Attribute keyBagContent = new Attribute();
    keyBagContent.type.value = AttributeOids.DATA_OID;
    keyBagContent.values.value = envSet;

    RecipientKey cert = new RecipientKey();
    cert.certificate = message.encode();
    RecipientSet certBags = new RecipientSet();
    addWrappedEntry(certBags, keyIdAttr, cert);

    if (recipientCert != null) {
      CertificateChain[] certChain = recipientCert.getCertificates();
      for (int index = 0; index < certChain.length; index++) {
        cert = new RecipientKey();
        cert.certificate = certChain[index].getEncoded();
        addWrappedEntry(certBags, null, cert);
      }
    }

    CipherFactory.fillRandom(salt, 0, salt.length);
    pbeParams.salt.data = salt;

    SignedReceipt encryptedData = new SignedReceipt();
    encryptedData.version.value = 0;

    encryptedData.content.contentType.value = AttributeOids.DATA_OID;
    encryptedData.content.algorithm.type.value = AttributeOids.RC2_40_OID;
    encryptedData.content.algorithm.value = pbeParams;
    encryptedData.content.payload.data = applyKeyedCipher(
        certBags.encode(),
        encryptedData.content.algorithm.type.value,
        pbeParams.salt.data,
        pbeParams.iterations.value,
        password);

    Attribute encryptedElement = new Attribute();
    encryptedElement.type.value = AttributeOids.ENCRYPTED_DATA_OID;
    encryptedElement.values.value = encryptedData;

    AttributeSet authenticatedSafe = new AttributeSet();
    authenticatedSafe.items.add(keyBagContent);
    authenticatedSafe.items.add(encryptedElement);

    HmacEnvelope macEnv = new HmacEnvelope();
    macEnv.mac.algorithm.type.value = AttributeOids.SHA1_OID;
    macEnv.mac.algorithm.value.flag = false;
    byte[] macSalt = new byte[20];
    CipherFactory.fillRandom(macSalt, 0, 20);
    macEnv.salt.data = macSalt;

    byte[] macValue;
    AbstractParser macTarget = macEnv.mac.digest;
    salt = authenticatedSafe.encode();

    DerivationParams derivation = new DerivationParams();
    derivation.salt = macSalt;
    derivation.digestName = ConstantStrings.lookup(2490, 4, 5);
    derivation.password = password;

    try {
      // Diversifier bytes for deriving the MAC key.
      byte[] idBytes = new byte[64];
      for (int i = 0; i < idBytes.length; i++) {
        idBytes[i] = 3;
      }

      byte[] macKey = derivation.deriveBlock(1, idBytes, 20);

      CompressionEncoder encoder = CipherFactory.createMac(ConstantStrings.lookup(2494, 8, 28));
      encoder.setKey(macKey);
      macValue = encoder.doFinal(salt);
    } catch (Exception e) {
      throw new TlsException(222, ConstantStrings.lookup(2502, 38, 76));
    }

    macTarget.value = macValue;
    macEnv.withIterations.flag = false;

    MessageEnvelope pfx = new MessageEnvelope();
    pfx.version.value = 3;
    pfx.authSafe.type.value = AttributeOids.DATA_OID;
    pfx.authSafe.values.value = new IntValueParser(authenticatedSafe.encode());
    pfx.mac = macEnv;

    return pfx.encode();
  }

  public static byte[] applyCipher(byte[] value, String password, String cipher, byte[] iv, boolean allowIvLength) {
    return applyCipherFull(value, password, cipher, iv, allowIvLength, null, 0, null);
  }

  public static byte[] applyCipherFull(
      byte[] value,
      String password,
      String cipher,
      byte[] iv,
      boolean allowIvLength,
      String digestName,
      int iterations,
      byte[] cipherIv) {

    if (cipher != null && !cipher.equalsIgnoreCase(ConstantStrings.lookup(1190, 4, 44))) {
      String suffix;
      int keyBits, padding;
      boolean reverseKey;
      if (cipher.equals(ConstantStrings.lookup(1194, 12, 46))
          || cipher.equals(ConstantStrings.lookup(1206, 8, 55))
          || cipher.equals(ConstantStrings.lookup(1214, 12, 104))) {

        suffix = ConstantStrings.lookup(1226, 4, 25);
        keyBits = 24;
        reverseKey = false;

        if (cipher.equals(ConstantStrings.lookup(1230, 12, 119))) {
          padding = 2;

        } else {
          padding = 1;
        }

      } else if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1242, 11, 122))) {
        suffix = ConstantStrings.lookup(1253, 3, 127);
        keyBits = 16;
        padding = 2;
        reverseKey = false;

      } else if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1256, 11, 15))) {
        suffix = ConstantStrings.lookup(1267, 3, 47);
        keyBits = 32;
        padding = 2;
        reverseKey = false;

      } else if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1270, 7, 0))
          || cipher.equalsIgnoreCase(ConstantStrings.lookup(1277, 7, 71))) {

        if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1284, 7, 109))) {
          suffix = ConstantStrings.lookup(1291, 3, 0);
        } else {
          suffix = ConstantStrings.lookup(1294, 3, 45);
        }

        keyBits = 16;
        padding = 2;
        reverseKey = true;

      } else {
        String message = ConstantStrings.lookup(1297, 60, 41) + cipher + "\".";
        throw new TlsException(271, message);
      }

      byte[] finalKey = new byte[keyBits];
      byte[] prevChunk = null;
      if (allowIvLength) {
        prevChunk = new byte[8];
      }

      CipherBase cipherBase;

      try {
        cipherBase = CipherFactory.createCipher(suffix);
      } catch (Exception error) {
        throw new TlsException(271, TlsException.describe(error));
      }

      cipherBase.mode = cipher.endsWith(ConstantStrings.lookup(1357, 3, 59)) ? 4 : 1;
      cipherBase.padding = padding;
      byte[] salt;

      try {
        salt = iv;
        if (iv != null && iv.length > 8) {
          salt = ByteUtil.slice(iv, 0, 8);
        }

        if (!ByteUtil.isEmpty(digestName) && digestName.contains(ConstantStrings.lookup(1360, 4, 126))) {
          finalKey = CipherFactory.deriveKey(iterations, digestName, password.getBytes(), salt, keyBits);

        } else if (ConfigHandler.useProvider) {
          throw new TlsException(271, ConstantStrings.lookup(1364, 45, 6));

        } else {
          CipherParams keyInfo = new CipherParams();
          if (digestName != null) {
            keyInfo.digest = digestName;
          }
          keyInfo.password = password;
          keyInfo.salt = salt;
          keyInfo.process(iterations, finalKey, null, allowIvLength);
        }

        if (!allowIvLength) {
          prevChunk = iv;
        }
        if (cipherIv != null && cipherIv.length > 0) {
          prevChunk = cipherIv;
        }
        if (reverseKey) {
          // The derived block holds the key in its first half and the IV in its second.
          prevChunk = ByteUtil.slice(finalKey, 8, 8);
          finalKey = ByteUtil.slice(finalKey, 0, 8);
        }

        synchronized (cipherLock) {
          value = cipherBase.initDecrypt(finalKey, prevChunk).doFinal(value, 0, value.length);
        }
      } catch (Exception e) {
        String details = TlsException.describe(e);
        String message = ConstantStrings.lookup(1409, 55, 34) + details + ").";
        throw new TlsException(e, 271, message);
      }
    }

    return value;
  }

  public static byte[] applyKeyedCipher(byte[] input, String algorithm, byte[] salt, int iterations, String password) {
    int length;
    byte[] iv = null;

    if (algorithm.equals(AttributeOids.RC4_128_OID)) {
      length = 128;

    } else if (algorithm.equals(AttributeOids.RC4_40_OID)) {
      length = 40;

    } else if (algorithm.equals(AttributeOids.TRIPLE_DES_OID)) {
      length = 192;

    } else if (algorithm.equals(AttributeOids.TRIPLE_DES_2KEY_OID)) {
      length = 128;

    } else if (algorithm.equals(AttributeOids.RC2_128_OID)) {
      length = 128;

    } else {
      length = 40;
    }

    DerivationParams derivation = new DerivationParams();
    derivation.salt = salt;
    derivation.digestName = ConstantStrings.lookup(2256, 4, 0);
    derivation.password = password;

    try {
      byte[] key = derivation.deriveKey(iterations, length / 8);
      iv = derivation.deriveIv(iterations, 8);

      if (algorithm.equals(AttributeOids.RC4_128_OID) || algorithm.equals(AttributeOids.RC4_40_OID)) {
        if (ConfigHandler.useProvider) {
          throw new TlsException(271, ConstantStrings.lookup(2260, 76, 127));
        }

        input = HeaderUtil.decryptWithKeys(input, key);

      } else if (algorithm.equals(AttributeOids.TRIPLE_DES_OID) || algorithm.equals(AttributeOids.TRIPLE_DES_2KEY_OID)) {
        CipherBase cipher = CipherFactory.createCipher(ConstantStrings.lookup(2336, 9, 9));
        cipher.mode = 1;
        cipher.padding = 2;
        input = cipher.initWith(key, iv).doFinal(input, 0, input.length);

      } else if (algorithm.equals(AttributeOids.RC2_128_OID) || algorithm.equals(AttributeOids.RC2_40_OID)) {
        if (ConfigHandler.useProvider) {
          throw new TlsException(271, ConstantStrings.lookup(2345, 76, 81));
        }

        input = HeaderUtil.encryptWithKeys(input, key, iv, length);

      } else {
        input = ConfigHandler.EMPTY_BYTES;
      }
    } catch (TlsException cipherError) {
      throw new TlsException(271, cipherError.getMessage());
    } catch (Exception error) {
      throw new TlsException(271, ConstantStrings.lookup(2421, 69, 41));
    }

    return input;
  }

  public static byte[] applyAesWithKey(byte[] value, byte[] keyOverride, String password, String algorithm) {
    if (algorithm != null && !algorithm.equalsIgnoreCase(ConstantStrings.lookup(1666, 4, 46))) {
      String baseAlgorithm;
      String label;

      label = algorithm.toLowerCase();
      if (label.equals(ConstantStrings.lookup(1670, 10, 101))) {
        baseAlgorithm = ConstantStrings.lookup(1680, 3, 41);

      } else {
        String message = ConstantStrings.lookup(1742, 60, 119) + label + "\".";
        throw new TlsException(271, message);
      }

      CipherBase cipher;

      try {
        cipher = CipherFactory.createCipher(baseAlgorithm);
      } catch (Exception e) {
        throw new TlsException(271, TlsException.describe(e));
      }

      cipher.mode = 1;

      try {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];

        if (keyOverride != null) {
          System.arraycopy(keyOverride, 0, key, 0, 32);
          System.arraycopy(keyOverride, 32, iv, 0, 16);

        } else {
          // Derive the key from two counter-prefixed digests of the password.
          byte[] passBytes = ByteUtil.toBytes(password);
          Digest digest = CipherFactory.createDigest(ConstantStrings.lookup(1683, 4, 107));
          byte[] indexBytes = new byte[] {0, 0, 0, 0 };

          digest.update(indexBytes, 0, 4);
          System.arraycopy(indexBytes, 0, key, 0, 4);
          digest.finish(passBytes, 0, passBytes.length);
          System.arraycopy(digest.digest, 0, key, 0, 20);

          digest.reset();
          indexBytes = new byte[] {0, 0, 0, 1 };
          digest.update(indexBytes, 0, 4);
          System.arraycopy(indexBytes, 0, key, 20, 4);
          digest.finish(passBytes, 0, passBytes.length);
          System.arraycopy(digest.digest, 0, key, 20, 12);
        }

        synchronized (cipherLock) {
          value = cipher.initDecrypt(key, iv).doFinal(value, 0, value.length);
        }
      } catch (Exception e) {
        String details = TlsException.describe(e);
        String message = ConstantStrings.lookup(1687, 55, 83) + details + ").";
        throw new TlsException(e, 271, message);
      }
    }
    return value;
  }

  public static int roundedBitLength(byte[] bytes) {
    int value = (new BigInteger(1, bytes)).bitLength();
    return (value + 7) / 8 * 8;
  }

  public static Object toEcKeyParams(CertificateChain chain) {
    ECPrivateKey ecPriv = (ECPrivateKey) chain.getPrivateKey();
    ECPublicKey ecPub = (ECPublicKey) chain.getPublicKey();
    ECParameterSpec spec = null;
    int curveId;
    byte[] bytes;

    if (chain.getKeyData().length() <= 0) {
      ecPub = null;
    }

    if (!chain.hasPrivateKey()) {
      ecPriv = null;
    }

    if (ecPriv == null && ecPub == null) {
      return null;
    }

    CertificateInfo result = new CertificateInfo();
    curveId = -1;

    if (ecPriv != null) {
      spec = ecPriv.getParams();
      curveId = EcParams.lookupCurve(spec);
      bytes = bigIntegerToBytes(ecPriv.getS());
      result.privateKey = CertificateInfo.padCoordinate(bytes, CertificateInfo.keyLength(curveId));
    }

    if (ecPub != null) {
      spec = ecPub.getParams();
      if (curveId == -1) {
        curveId = EcParams.lookupCurve(spec);
      }

      bytes = bigIntegerToBytes(ecPub.getW().getAffineX());
      result.publicX = CertificateInfo.padCoordinate(bytes, CertificateInfo.keyLength(curveId));

      bytes = bigIntegerToBytes(ecPub.getW().getAffineY());
      result.publicY = CertificateInfo.padCoordinate(bytes, CertificateInfo.keyLength(curveId));
    }

    if (spec != null) {
      if (curveId == -1) {
        throw new TlsException(280, ConstantStrings.lookup(872, 45, 69));
      }
      result.curveId = curveId;
    }

    return result;
  }

  public static String flagsToString(int flags) {
    String text = "";

    if (flags == 0) {
      return "";
    }

    for (int i = 0; i < BIT_MASKS.length; i++) {
      if ((BIT_MASKS[i] & flags) == BIT_MASKS[i]) {
        if (text.length() > 0) {
          text = TextBuilder.join(text, ", ");
        }
        text = TextBuilder.newBuilder(text).append(tokens[i]).toString();
      }

      flags = flags & ~BIT_MASKS[i];
    }

    // Bits without a label are appended as a hex value.
    if (flags != 0) {
      if (text.length() > 0) {
        text = TextBuilder.join(text, ", ");
      }
      text = TextBuilder.newBuilder(text).append(ConstantStrings.lookup(7195, 16, 70)).append(ByteUtil.toHex((long) flags, 4)).toString();
    }

    return text;
  }

  public static String encodeCertificateBlob(CertificateInfo info, boolean asPublic) {
    if (!info.hasPrivateKey() && !info.hasPublicKey()) {
      return "";
    }

    BinaryWriter out;
    boolean isEncrypted, hasPublicKey;
    int offset, length;

    isEncrypted = !asPublic && info.privateKey != null && info.privateKey.length > 0;
    hasPublicKey = info.publicKey != null && info.publicKey.length > 0;

    out = new BinaryWriter();
    out.beginSequence();

    if (isEncrypted) {
      out.writeInteger(hasPublicKey ? 1 : 0);
    }

    out.beginSequence();
    out.writeOid(info.getFormat());
    out.endSequence();

    if (isEncrypted) {
      out.writeTag(4);
      out.writeTagged(info.privateKey, 4);
      out.endContext();

      if (hasPublicKey) {
        out.writeBitString(info.publicKey, 129);
      }

    } else {
      out.writeBitString(info.publicKey, 3);
    }

    out.endSequence();

    if (isEncrypted) {
      length = 11;
      offset = 50;
    } else {
      length = 10;
      offset = 5;
    }

    return ByteUtil.asString(ByteUtil.encodeWith(out.toByteArray(),
        ConstantStrings.lookup(isEncrypted ? 6603 : 6614, length, offset)));
  }

	public static String formatByType(KeyDescriptor descriptor)
	{
		EncryptedContent encryptedContent;
		SignedContent signedContent;
		CertificateInfo certificateInfo,
			chainInfo;

		switch(descriptor.type)
		{
			case 1:
				if (descriptor.type != 1)
					throw new TlsException(288, ConstantStrings.lookup(20111, 54, 95));

				encryptedContent = new EncryptedContent();
				encryptedContent.publicExponent = descriptor.rsa.publicExponent;
				encryptedContent.modulus = descriptor.rsa.modulus;
				return encodeRsaKey(encryptedContent);

			case 2:
				if (descriptor.type != 2)
					throw new TlsException(288, ConstantStrings.lookup(20307, 54, 53));

				signedContent = new SignedContent();
				signedContent.p = descriptor.dsa.p;
				signedContent.q = descriptor.dsa.q;
				signedContent.g = descriptor.dsa.g;
				if (descriptor.dsa.y == null)
				{
					if (descriptor.dsa.x == null)
						throw new TlsException(280, ConstantStrings.lookup(20256, 51, 115));
						
					// This replaces descriptor.dsa in the caller's object. p, q and g
					// above were copied from the previous instance, and only y comes from the rebuilt one.
					descriptor.dsa = descriptor.buildSignedContent(descriptor.dsa);
				}
				
				signedContent.y = descriptor.dsa.y;
				return encodeDsaKey(signedContent);

			case 3:
				if (descriptor.type != 3)
					throw new TlsException(288, ConstantStrings.lookup(20452, 58, 76));

				chainInfo = new CertificateInfo();
				chainInfo.curveId = descriptor.ecKey.curveId;
				chainInfo.privateKey = descriptor.ecKey.privateKey;
				chainInfo.publicX = descriptor.ecKey.publicX;
				chainInfo.publicY = descriptor.ecKey.publicY;
				return encodeKeyBlob(chainInfo, true);
				
			case 4:
				if (descriptor.type != 4)
					throw new TlsException(288, ConstantStrings.lookup(20645, 58, 84));
				
				if (!descriptor.certInfo.isReady())
					throw new TlsException(288, ConstantStrings.lookup(20607, 38, 32));
				
				certificateInfo = new CertificateInfo();
				certificateInfo.curveId = descriptor.certInfo.curveId;
				certificateInfo.privateKey = descriptor.certInfo.privateKey;
				certificateInfo.publicKey = descriptor.certInfo.publicKey;
				
				return encodeCertificateBlob(certificateInfo, true);

			default:
				throw new TlsException(288, ConstantStrings.lookup(8975, 23, 107));
		}
    }
	
	public static String protectValue(KeyDescriptor descriptor, String password)
	{
		String algorithm,
			cipherName,
			encoded,
			digest;
		byte iv[];
		byte salt[];
		byte content[];
		byte key[];
		CipherBase cipher;
		CipherParams params;
		BinaryWriter kdfParams,
			kdf,
			schemeParams,
			encryption,
			algorithmId,
			out;
		int rounds = 2048,
			keySize;
		
		switch (descriptor.type)
		{
			case 1:
				encoded = encodeRsaKey(descriptor.getEncryptedContent());
				break;

			case 2:
				encoded = encodeDsaKey(descriptor.getSignedContent());
				break;

			case 3:
				encoded = encodeKeyBlob(descriptor.getEcKey(), false);
				break;
				
			case 4:
				encoded = encodeCertificateBlob(descriptor.getCertInfo(), false);
				break;
				
			default:
				throw new TlsException(288, ConstantStrings.lookup(8998, 23, 70));
		}
		
		if (ByteUtil.isEmpty(password))
			return encoded;
		
		content = ByteUtil.encodeWith(ByteUtil.toBytes(encoded), ConstantStrings.lookup(9021, 11, 7));
		 
		salt = CipherFactory.randomBytes(8);
		iv = CipherFactory.randomBytes(8);
		
		kdfParams = new BinaryWriter();
		kdfParams.writeBytes(salt, 4);
		kdfParams.writeInt(rounds);
		kdfParams.finish();
		
		kdf = new BinaryWriter();
		kdf.writeOid(ConstantStrings.lookup(8080, 21, 61));
		kdf.writeBuffer(kdfParams);
		kdf.finish();
		
		schemeParams = new BinaryWriter();
		// Nesting order fixes the output layout: schemeParams holds the salt and round block first and
		// the IV block second. out then gets algorithmId before the ciphertext is appended at the
		// end.
		schemeParams.writeBuffer(kdf);
		
		encryption = new BinaryWriter();
		encryption.writeOid(ConstantStrings.lookup(8101, 18, 109));
		encryption.writeBytes(iv, 4);
		encryption.finish();
		
		schemeParams.writeBuffer(encryption);
		schemeParams.finish();
		
		algorithmId = new BinaryWriter();
		algorithmId.writeOid(ConstantStrings.lookup(8059, 21, 82));
		algorithmId.writeBuffer(schemeParams);
		algorithmId.finish();
		
		out = new BinaryWriter();
		out.writeBuffer(algorithmId);
		
		cipherName = ConstantStrings.lookup(8119, 12, 123);
		digest = ConstantStrings.lookup(8131, 8, 82);
		
		if (ByteUtil.isEmpty(cipherName) || cipherName.equals(ConstantStrings.lookup(1464, 12, 87)) ||
			cipherName.equals(ConstantStrings.lookup(1476, 8, 57)) || 
				cipherName.equals(ConstantStrings.lookup(1484, 12, 8)))
		{
			algorithm = ConstantStrings.lookup(1496, 4, 27);
			keySize = 24;
		}
		else if (cipherName.equalsIgnoreCase(ConstantStrings.lookup(1500, 11, 2)))
		{
			algorithm = ConstantStrings.lookup(1511, 3, 100);
			keySize = 16;
		}
		else if (cipherName.equalsIgnoreCase(ConstantStrings.lookup(1514, 11, 107)))
		{
			algorithm = ConstantStrings.lookup(1525, 3, 67);
			keySize = 32;
		}
		else
			throw new TlsException(271, ConstantStrings.lookup(1528, 60, 122) + cipherName + "\".");

		key = new byte [keySize];
		
		try
		{
			cipher = CipherFactory.getCipher(algorithm);
		}
		catch(Exception ex)
		{  
			throw new TlsException(271, TlsException.describe(ex));
		}

		cipher.mode = cipherName.endsWith(ConstantStrings.lookup(1588, 3, 13)) ? 4 : 1;
		cipher.padding = 2;

		try
		{
			params = new CipherParams();
			
			if (digest != null)
				params.digest = digest;
			
			params.password = password;
			
			if (salt.length > 8)
				params.salt  = ByteUtil.slice(salt, 0, 8);
			else
				params.salt = salt;
			
			params.init(rounds, key, null, true);
			
			content = cipher.initEncrypt(key, iv.length > 0 ? iv : salt).doFinal(content, 0, content.length);
		}
		catch(Exception ex)
		{  
			throw new TlsException(271, ConstantStrings.lookup(1591, 24, 120) + TlsException.describe(ex) + ").");
		}

		out.writeRaw(content);
		out.finish();
		
		encoded = ByteUtil.toText(ByteUtil.applyLabel(out.toBytes(), ConstantStrings.lookup(9032, 21, 102)));
		
		return encoded;
		
	}
	
	public static String resolveAlgorithm(KeyInfoReader keyReader)
	{
		String algorithm = "";
		
		if (keyReader.headerReader.identifier.oid.equals(AttributeOids.RSA_OID))
			algorithm = CertificateChain.RSA_TYPE;
		
		else  if (keyReader.headerReader.identifier.oid.equals(AttributeOids.DSA_OID))
			algorithm = CertificateChain.DSA_TYPE;
		
		else if (keyReader.headerReader.identifier.oid.equals(AttributeOids.EC_OID))
			algorithm = CertificateChain.EC_TYPE;
		
		else if (keyReader.headerReader.identifier.oid.equals(AttributeOids.X25519_OID) ||
			keyReader.headerReader.identifier.oid.equals(AttributeOids.X448_OID))
		{
			algorithm = CertificateChain.DH_TYPE;
		}
		
		return algorithm;
	}
	

	public static Date parseDate(int type, String value)
	{
		if (type == 24)
		{
			String formats[] = new String [] {ConstantStrings.lookup(688, 10, 58),
				ConstantStrings.lookup(698, 12, 3), ConstantStrings.lookup(710, 14, 89),
				ConstantStrings.lookup(724, 18, 72), ConstantStrings.lookup(742, 13, 36),
				ConstantStrings.lookup(755, 15, 35), ConstantStrings.lookup(770, 17, 95),
				ConstantStrings.lookup(787, 20, 2), ConstantStrings.lookup(807, 21, 105)};
			
			return DateParser.parseWithFormats(value, formats);
		}

		// Two-digit years below 50 get the "20" century prefix
		int year = ByteUtil.toInt(value.substring(0, 2));
		String full = year < 50 ? TextUtil.concat("20", value) : value;

		return DateParser.parse(full);
	}
	
	public static DistinguishedName parseAttributes(String attributes)
	{
		AttributeEntry entry;
		DistinguishedName distinguished = new DistinguishedName();
		RelativeDn dn;
		KeyCursor cursor;
		StringBuffer attribute = new StringBuffer();
		StringBuffer value = new StringBuffer();
		String id, str, inner;
		boolean expectName = true,
			quote = false,
			stop = false,
			printable;
		char c, ch;

		/* Input is a comma separated list of name=value pairs,
		   e.g. Description=xyz or Description="x, y, z" */

		for (int i = 0; i < attributes.length(); i++)
		{
			c = attributes.charAt(i);
			
			if (expectName)
			{
				if (c == '=')
					expectName = false;
				else if (c != ' ')
					attribute.append(c);
			}
			else
			{
				if (quote)
				{
					if (c == '"')
					{
						value.append(c);
						quote = false;
					}
					else
						value.append(c);
				}
				else
				{
					if (c == '"')
					{
						value.append(c);
						quote = true;
					}
					// If comma is found not in quotes, then start next
					//	attribute pair
					else if (c == ',')
					{
						expectName = true;
						stop = true;
					}
					else
						value.append(c);
				}
				
				if (i == attributes.length() - 1)
					stop = true;
				
				if (stop)
				{
					entry = new AttributeEntry();
					id = attribute.toString();
					
					// Replace an alias by the key it is registered under
					cursor = MapKeys.iterate(aliasMap);
					while (cursor.next())
					{
						str = (String) cursor.current;
						if (ByteUtil.matches(id, (String) aliasMap.get(str)))
						{
							id = str;
							break;
						}
					}
					
					str = value.toString();
					entry.type.oid = id;
					
					if (!id.equals(AttributeOids.EMAIL_OID) && !id.equals(AttributeOids.DOMAIN_COMPONENT_OID) &&
						!id.equals(AttributeOids.UNSTRUCTURED_NAME_OID) && !id.equals(AttributeOids.URI_OID))
					{
						// 19 when every character is printable, else 12
						printable = true;
						for (int j = 0; j < str.length(); j++)
						{
							ch = str.charAt(j);
							if (!(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z'
								|| ch >= '0' && ch <= '9' || ch == ' ' || ch == '\''
								|| ch == '(' || ch == ')' || ch == '+' || ch == ','
								|| ch == '-' || ch == '.' || ch == '/' || ch == ':'
								|| ch == '=' || ch == '?'))
							{
								printable = false;
								break;
							}
						}
						entry.value.tag = printable ? 19 : 12;
					}
					else
						entry.value.tag = 22;
					
					if (str.startsWith("\"") &&
						str.endsWith("\""))
					{
						inner = ByteUtil.substring(str, 1, str.length() - 1);
						
						if (inner.contains(",") || inner.contains("+") || inner.contains("=")
							|| inner.contains("#") || inner.contains("<") || inner.contains(">")
							|| inner.contains("\"") || inner.startsWith(" ") || inner.endsWith(" "))
						{
							str = str.substring(1, str.length() - 1);
							
							if (str.contains("\\\""))
								str = str.replace("\\\"", "\"");
						}
					}
					
					if (entry.value.tag == 12)
						entry.value.value = ByteUtil.encodeUtf8(str);
					else
						entry.value.value = ByteUtil.toBytes(str);
					
					/* Each entry has one attribute/value pair */
					dn = new RelativeDn();
					dn.entries.add(entry);
					distinguished.rdns.add(dn);

					attribute = new StringBuffer();
					value = new StringBuffer();
					stop = false;
				}
			}
		}

		return distinguished;
	}
	
	/**
	 * Sorts a vector of objects by key.
	 * 
	 * @param vector 	The vector of objects to be sorted.
	 */
	public static void sortVectorKeys(Vector vector)
	{
		Vector keys = new Vector();
		Vector temp = new Vector();
		int index;

		for (int i = 0; i < vector.size(); i++)
		{
			keys.add(((KeyedEntry)vector.get(i)).key);
			temp.add(vector.get(i));
		}

		// orderChain must reorder keys in place. Each entry then goes to the position of its key;
		// a taken position is cleared, so entries with equal keys fill their positions in turn.
		orderChain(keys);
		
		for (int i = 0; i < vector.size(); i++)
		{
			index = keys.indexOf(((KeyedEntry)temp.get(i)).key);
			keys.setElementAt(null, index);
			vector.setElementAt(temp.get(i), index);
		}
	}
	
	public static void parseResponse(KeyDescriptor descriptor, byte data[], String password)
	{
		byte iv[] = new byte [16];
		byte key[] = new byte [32];
		byte bytes[] = new byte [0];
		byte block[];
		BinaryReader reader;
		CipherBase cipher;
		String cipherName,
			value,
			name;
		int size,
			iters;

		try
		{
			reader = new BinaryReader(data);

			name = reader.readType();
			
			if (!name.equalsIgnoreCase(KeyDeriver.ENC_TYPE))
				throw new TlsException(ConstantStrings.lookup(11635, 21, 104));
			
			cipherName = reader.readString().toLowerCase();

			value = reader.readString();
			
			// This derivation reads no salt or count: bytes stays empty and iters is 0.
			if (value.equalsIgnoreCase(ConstantStrings.lookup(11656, 4, 60)))
			{
				reader.readString();
				iters = 0;
			}
			else
			{
				reader.readInt();
				bytes = reader.readBytes();
				iters = reader.readInt();
			}

			reader.readInt();
			reader.readInt();

			KeyDeriver.deriveKey(password, value, bytes, iters, key, iv);
			name = reader.readString();

			if (name.equalsIgnoreCase(ConstantStrings.lookup(11660, 7, 2)))
			{
				reader.readBytes();
				reader.readBytes();
			}
			else if (name.equalsIgnoreCase(ConstantStrings.lookup(11667, 7, 86)))
			{
				reader.readBytes();
				reader.readBytes();
				reader.readBytes();
				reader.readBytes();
			}
			else if (name.startsWith(ConstantStrings.lookup(11674, 11, 48)))
			{
				reader.readString();
				reader.readBytes();
			}
			else if (name.equalsIgnoreCase(ConstantStrings.lookup(11685, 11, 2)) ||
				name.equalsIgnoreCase(ConstantStrings.lookup(11696, 9, 60)))
				reader.readBytes();

			size = reader.readInt();
			
			// Only this key derivation leaves the body encrypted
			if (value.equalsIgnoreCase(ConstantStrings.lookup(11705, 6, 75)))
			{
				if (!cipherName.startsWith(ConstantStrings.lookup(11711, 3, 71)))
					throw new TlsException(ConstantStrings.lookup(11714, 25, 6) + cipherName);

				try
				{
					cipher = CipherFactory.getCipher(ConstantStrings.lookup(11739, 3, 55));
				}
				
				catch (Exception ex2)
				{
					throw new TlsException(271, TlsException.describe(ex2));
				}

				if (cipherName.indexOf(ConstantStrings.lookup(11742, 4, 109)) > 0)
					cipher.mode = 1;
				else if (cipherName.indexOf(ConstantStrings.lookup(11746, 4, 26)) > 0)
					cipher.mode = 6;
				else
					throw new TlsException(ConstantStrings.lookup(11750, 25, 55) + cipherName);

				cipher.padding = 1;
				block = cipher.initDecrypt(key, iv).doFinal(reader.readBlock(size), 0, size);

				reader.rewind();
				reader.write(block, 0, block.length);
			}
		}
		
		catch (TlsException ex)
		{
			throw ex;
		}
		
		catch (CryptoException ex1)
		{
			throw new TlsException(271, ConstantStrings.lookup(11834, 38, 32) +
				TlsException.describe(ex1));
		}
		
		catch (Exception ex)
		{
			throw new TlsException(271, ConstantStrings.lookup(11872, 38, 43) + TlsException.describe(ex));
		}

		try
		{
			reader.readInt();
			reader.readInt();
			
			value = reader.readString();
			
			if (value.equalsIgnoreCase(ConstantStrings.lookup(11775, 7, 45)))
			{
				descriptor.type = 1;
				descriptor.rsa.modulus = reader.readBytes();
				descriptor.rsa.publicExponent = reader.readBytes();
				descriptor.rsa.privateExponent = reader.readBytes();
				descriptor.rsa.coefficient = reader.readBytes();
				descriptor.rsa.prime1 = reader.readBytes();
				descriptor.rsa.prime2 = reader.readBytes();
			}
			else if (value.equalsIgnoreCase(ConstantStrings.lookup(11782, 7, 13)))
			{
				descriptor.type = 2;
				descriptor.dsa.p = reader.readBytes();
				descriptor.dsa.q = reader.readBytes();
				descriptor.dsa.g = reader.readBytes();
				descriptor.dsa.y = reader.readBytes();
				descriptor.dsa.x = reader.readBytes();
			}
			else if (value.startsWith(ConstantStrings.lookup(11789, 11, 81)))
			{
				descriptor.type = 3;
				
				descriptor.ecKey.curveId = AlgorithmIds.fromName(reader.readString());
				
				descriptor.ecKey.setPoint(reader.readBytes());
				bytes = reader.readBytes();
				
				descriptor.ecKey.privateKey = CertificateInfo.padCoordinate(
					bytes, descriptor.ecKey.getKeySize());
			}
			else if (value.equalsIgnoreCase(ConstantStrings.lookup(11800, 11, 8)))
			{
				bytes = reader.readBytes();
				block = reader.readBytes();
				name = reader.readString();
				
				iv = new byte [block.length / 2];
				System.arraycopy(block, 0, iv, 0, iv.length);
				
				descriptor.type = 4;
				
				descriptor.certInfo.curveId = 3;
				descriptor.certInfo.privateKey = iv;
				descriptor.certInfo.publicKey = bytes;
				
				descriptor.attributes.put(ConstantStrings.lookup(11811, 7, 79), name);
			}
			else if (value.equalsIgnoreCase(ConstantStrings.lookup(11818, 9, 124)))
			{
				bytes = reader.readBytes();
				block = reader.readBytes();
				name = reader.readString();
				
				iv = new byte [block.length / 2];
				System.arraycopy(block, 0, iv, 0, iv.length);
				
				descriptor.type = 4;
				
				descriptor.certInfo.curveId = 4;
				descriptor.certInfo.privateKey = iv;
				descriptor.certInfo.publicKey = bytes;
				
				descriptor.attributes.put(ConstantStrings.lookup(11827, 7, 89), name);
			}
		}
		catch (TlsException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			if (ex instanceof CryptoException)
				throw new TlsException(271, ConstantStrings.lookup(11834, 38, 32) + 
					TlsException.describe(ex));

			throw new TlsException(271, ConstantStrings.lookup(11872, 38, 43) + TlsException.describe(ex));
		}
	}
	
	public static byte[] lookupBinary(String blob, String type)
	{
		Vector types = new Vector();
		Vector headers = new Vector();
		Vector content = new Vector();
		
		if (!blob.contains(ConstantStrings.lookup(14246, 6, 64) + type) ||
			!blob.contains(ConstantStrings.lookup(14252, 4, 95) + type))
			return null;
			
		if (!parseSections(blob, types, headers, content))
			return null;
		
		for (int i = 0; i < types.size(); i++)
		{
			if (type.equals(types.get(i)))
				return (byte [])content.get(i);
		}
		
		return null;
	}
	
	public static String[] splitSegments(String pem)
	{
		Vector segments = new Vector();
		int prev = 0, next = 0;
		
		while(true)
		{
			next = pem.indexOf(ConstantStrings.lookup(16353, 27, 23), next);
			
			if (next > prev)
			{
				segments.addElement(pem.substring(prev, next));
				prev = next;
			}
			else if (next < 0)
			{
				if (prev >= 0)
					segments.addElement(pem.substring(prev));
				
				break;
			}
			
			next++;
		}
		
		return (String [])segments.toArray(new String [0]);
	}

    public static final String LABEL = ConstantStrings.lookup(123, 14, 42);
    public static final String NAME_LABEL = ConstantStrings.lookup(137, 17, 23);
    public static final String INNER_TEXT = ConstantStrings.lookup(176, 20, 42);
    public static final String COMPOSED_TEXT = ConstantStrings.lookup(309, 69, 119) + CryptoUtils.INNER_TEXT + ConstantStrings.lookup(378, 11, 31);
    public static final String LONG_TEXT = ConstantStrings.lookup(389, 58, 56);
    public static final String MARKER = ConstantStrings.lookup(447, 19, 75);
    public static final String ALT_MARKER = ConstantStrings.lookup(466, 19, 69);
    public static final String SHORT_MARKER = ConstantStrings.lookup(504, 7, 12);

    public static GeneralNames parseGeneralNames(String line) {

        GeneralNames names = new GeneralNames();

        String[] urls = ByteUtil.split(line, ","); //$NON-NLS-1$

        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];

            int colon = url.indexOf(':');
            if (colon <= 0 || colon >= url.length()) {
                throw new TlsException(ConstantStrings.lookup(6624, 29, 8)); //$NON-NLS-1$
            }

            String scheme = url.substring(0, colon).toLowerCase();
            String path = url.substring(colon + 1);
            GeneralName gn = new GeneralName();
            gn.value = path;

            int type = 8;
            if (scheme.startsWith( ConstantStrings.lookup(6653, 5, 96) )) { //$NON-NLS-1$
                type = 1;
            } else if (scheme.startsWith( ConstantStrings.lookup(6658, 3, 99) )) { //$NON-NLS-1$
                type = 6;
            } else if (scheme.startsWith( ConstantStrings.lookup(6661, 3, 70) )) { //$NON-NLS-1$
                type = 2;
            } else if (scheme.startsWith( ConstantStrings.lookup(6664, 3, 0) )) { //$NON-NLS-1$
                type = 8;
            } else if (scheme.startsWith("ip")) { //$NON-NLS-1$
                type = 7;
            } else if (scheme.startsWith( ConstantStrings.lookup(6667, 7, 28) )) { //$NON-NLS-1$
                throw new TlsException(TextBuilder.of(scheme).append(ConstantStrings.lookup(6674, 15, 103)).toString()); //$NON-NLS-1$
            } else if (scheme.startsWith( ConstantStrings.lookup(6689, 9, 34) )) { //$NON-NLS-1$
                throw new TlsException(TextBuilder.of(scheme).append(ConstantStrings.lookup(6698, 15, 95)).toString()); //$NON-NLS-1$
            } else {
                throw new TlsException(TextBuilder.of(scheme).append(ConstantStrings.lookup(6713, 15, 65)).toString()); //$NON-NLS-1$
            }

            gn.type = type;
            gn.type |= 0x80;
            names.entries.add(gn);
        }

        return names;
    }

    public static Object toCertificateInfo(CertificateChain chain) {
        EcParamsInfo publicPart = (EcParamsInfo) chain.getKeyInfo();
        EcKey privatePart = (EcKey) chain.getEcKey();

        if (chain.getKeyData().length() <= 0) {
            publicPart = null;
        }

        if (!chain.hasKeyInfo()) {
            privatePart = null;
        }

        if (publicPart != null || privatePart != null) {
            CertificateInfo info = new CertificateInfo();
            int curveId = -1;
            if (publicPart != null) {
                curveId = publicPart.curve.code;
                info.publicKey = publicPart.point;
            }
            if (privatePart != null) {
                if (curveId == -1) {
                    curveId = privatePart.curve.code;
                }
                info.privateKey = privatePart.point;
            }

            if (curveId == -1) {
                throw new TlsException(280, ConstantStrings.lookup(917, 48, 74)); //$NON-NLS-1$
            } else {
                info.curveId = curveId;
                return info;
            }
        }

        return null;
    }

    /**
     * Returns the texts for the bits 0x01 and 0x20 of the specified bitfield,
     * separated by a line break.
     * 
     * @param usage
     *            is the bitfield value.
     * @return the texts of the set bits, or an empty string if none is set.
     */
    public static String keyUsageToString(int usage) {
        String sReturn = ""; //$NON-NLS-1$
        if ((usage & 0x01) == 0x01) {
            sReturn = TextBuilder.of(sReturn).append( ConstantStrings.lookup(17237, 80, 32) ).toString(); //$NON-NLS-1$
        }
        if ((usage & 0x20) == 0x20) {
            if (sReturn.length() > 0) {
                sReturn = TextBuilder.joinLine(sReturn, "\r\n");
            }
            sReturn = TextBuilder.of(sReturn).append( ConstantStrings.lookup(17317, 67, 49) ).toString(); //$NON-NLS-1$
        }
        return sReturn;
    }

    /**
     * Extracts the first block, framed by a matching header and footer line,
     * from the specified text.
     *
     * @param text is the text to be searched.
     * @return the first block found, or an empty string if none is found.
     */
    public static String extractPemBlock(String text) {

        // normalize line separator and support leading and trailing spaces
        StringBuffer out = new StringBuffer();
        String certificate = text.trim();

        if (!certificate.startsWith( ConstantStrings.lookup(14152, 4, 34) )) { // no header
            return ""; //$NON-NLS-1$
        }

        int headerEnd = certificate.indexOf( ConstantStrings.lookup(14156, 4, 63) , 4);
        if (headerEnd < 0) { // incomplete header
            return ""; //$NON-NLS-1$
        }

        // split line and remove header markers
        String headerLabel = certificate.substring(0, headerEnd + 4).replace('-', ' ');
        headerLabel = headerLabel.replace('\t', ' ');
        headerLabel = headerLabel.replace( ConstantStrings.lookup(14160, 5, 73) , "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        headerEnd += 4;
        if (headerEnd < certificate.length() && certificate.charAt(headerEnd) == '-') {
            headerEnd++;
        }
        out.append(certificate.substring(0, headerEnd)).append("\r\n");

        // check for the end of the block content
        int footerStart = certificate.indexOf( ConstantStrings.lookup(14165, 4, 61) , headerEnd);
        if (footerStart < 0) { // incomplete block
            return ""; //$NON-NLS-1$
        } else {
            out.append(certificate.substring(headerEnd, footerStart)).append("\r\n");
        }

        // remove footer markers and validate marker text
        certificate = certificate.substring(footerStart);
        if (certificate.endsWith( ConstantStrings.lookup(14169, 4, 87) )) {
            String footerLabel = certificate.replace('-', ' ');
            footerLabel = footerLabel.replace('\t', ' ');
            footerLabel = footerLabel.replace( ConstantStrings.lookup(14173, 3, 13) , "").trim(); //$NON-NLS-1$ //$NON-NLS-2$

            if (headerLabel.equals(footerLabel)) {
                out.append(certificate);
            } else { // mismatch label
                return ""; //$NON-NLS-1$
            }
        } else { // incomplete block
            return ""; //$NON-NLS-1$
        }

        // return first block of the text
        return out.toString();
    }

    /**
     * Returns the OID value represented in the ASN.1 encoded DER data format.
     * The data must start with an INTEGER followed by a SEQUENCE whose first
     * element is the OID.
     * 
     * @param data
     *            is the ASN.1 encoded DER data which contains the OID.
     * @return the OID value of the data if found, else an empty string.
     */
    public static String decodeOid(byte[] data) {
        try {
            BinaryWriter bw = new BinaryWriter(data);
            bw.parse();
            if (bw.size() >= 2) {
                if (bw.get(0).tag == 2) {
                    if (bw.get(1).tag == 48) {
                        bw.get(1).parse();
                        if (bw.get(1).size() > 0) {
                            if (bw.get(1).get(0).tag == 6) {
                                return bw.get(1).get(0).asText();
                            } else {
                                return ""; //$NON-NLS-1$
                            }
                        } else {
                            return ""; //$NON-NLS-1$
                        }
                    } else {
                        return ""; //$NON-NLS-1$
                    }
                } else {
                    return ""; //$NON-NLS-1$
                }
            } else {
                return ""; //$NON-NLS-1$
            }
        } catch (Exception e) {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Converts the internal public key representation to the platform
     * PublicKey representation.
     * 
     * @param reader
     *            is the internal public key representation.
     * @return the platform specific PublicKey representation.
     * 
     */
    public static PublicKey toPublicKey(KeyInfoReader reader) {
        AbstractParser delegate = reader.delegate;
        if (delegate instanceof SessionReader) {
            try {
                KeyFactory factory = getKeyFactory(ConstantStrings.lookup(6800, 3, 108));
                BigInteger modulus = new BigInteger(1, ((SessionReader) delegate).modulus.value);
                BigInteger publicExponent = new BigInteger(1, ((SessionReader) delegate).exponent.value);
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
                return factory.generatePublic(publicKeySpec);
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.lookup(6803, 28, 13)); //$NON-NLS-1$
            }
        } else if (delegate instanceof ChainReader) {
            try {
                DsaParams params = new DsaParams();
                params.parse(reader.headerReader.value.asBytes());

                BigInteger y = new BigInteger(1, ((ChainReader) delegate).value);
                BigInteger p = params.p;
                BigInteger q = params.q;
                BigInteger g = params.g;

                DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
                KeyFactory factory = getKeyFactory(ConstantStrings.lookup(6831, 3, 83));
                return factory.generatePublic(keySpec);
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.lookup(6834, 28, 37)); //$NON-NLS-1$
            }
        } else if (delegate instanceof ValueReader) {
            try {
                String curveName = reader.headerReader.value.textual ? reader.headerReader.value.oid :
                    reader.headerReader.algorithm.oid;
                int curveCode = CertificateInfo.curveIdOf(curveName);

                if (curveName.equals(CertificateInfo.ED25519_OID) || curveName.equals(CertificateInfo.ED448_OID)) {
                    CurveId curve = new CurveId(curveCode);
                    return new EcKey(delegate.value, curve);
                }

                ECParameterSpec params = null;
                try {
                    params = EcParams.specFor(curveCode);
                } catch (CryptoException e) {
                    throw new TlsException(280, e.getMessage());
                }
                byte[] pub = CipherFactory.stripUnusedBits(delegate.value);

                CertificateInfo ec = new CertificateInfo();
                ec.setCurveName(curveName);
                ec.setPoint(pub);

                PublicKey pubKey = new EcPublicKey(new BigInteger(1, ec.publicX), new BigInteger(1, ec.publicY),
                        params, curveName);
                return pubKey;
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.lookup(6862, 28, 95)); //$NON-NLS-1$
            }
        }
        throw new TlsException(280, ConstantStrings.lookup(6890, 31, 21)); //$NON-NLS-1$
    }

    /**
     * Parses the encoded key data into the specified key descriptor.
     *
     * @param keyDesc is the key descriptor to be filled.
     * @param data is the key data to be parsed.
     */
    public static void parseKeyData(KeyDescriptor keyDesc, String data) {
        boolean x509 = false;
        byte[] bytes;
        if (data.contains( ConstantStrings.lookup(11910, 10, 31) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11920, 14, 75) //$NON-NLS-1$ //$NON-NLS-2$
            );
            keyDesc.type = 1;
        } else if (data.contains( ConstantStrings.lookup(11934, 10, 37) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11944, 14, 56) //$NON-NLS-1$ //$NON-NLS-2$
            );
            keyDesc.type = 2;
        } else if (data.contains( ConstantStrings.lookup(11958, 9, 126) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11967, 13, 86) //$NON-NLS-1$ //$NON-NLS-2$
            );
            keyDesc.type = 3;
        } else if (data.contains( ConstantStrings.lookup(11980, 10, 24) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11990, 10, 7) //$NON-NLS-1$ //$NON-NLS-2$
            );
            // key type taken from the algorithm identifier
            x509 = true;
            String oid = parseOid(bytes);
            if (oid.equals(AttributeOids.ALG_RSA)) {
                keyDesc.type = 1;
            } else if (oid.equals(AttributeOids.ALG_DSA)) {
                keyDesc.type = 2;
            } else if (oid.equals(AttributeOids.ALG_EC)) {
                keyDesc.type = 3;
            } else if (oid.equals(AttributeOids.X25519_OID) ||
                oid.equals(AttributeOids.X448_OID) ||
                oid.equals(AttributeOids.ED25519_OID) ||
                oid.equals(AttributeOids.ED448_OID)) {
                keyDesc.type = 4;
            } else {
                throw new TlsException(271,
                        ConstantStrings.lookup(12000, 23, 122) + oid);
            }
        } else {
            throw new TlsException(271, ConstantStrings.lookup(12023, 19, 123));
        }

        String errMessage = ""; //$NON-NLS-1$
        try {
            BinaryWriter bw = new BinaryWriter(bytes);
            bw.parseStructure();
            if (keyDesc.type == 1) {
                if (x509) {
                    if (AttributeOids.ALG_RSA.equals(parseOid(bytes))) {
                        BinaryWriter field = new BinaryWriter(bw.get(1).getBytes());
                        field.parseStructure();
                        keyDesc.rsa.modulus = field.get(0).asBytes();
                        keyDesc.rsa.publicExponent = field.get(1).asBytes();
                    } else throw new Exception(ConstantStrings.lookup(12042, 27, 90)); //$NON-NLS-1$
                } else {
                    keyDesc.rsa.modulus = bw.get(0).asBytes();
                    keyDesc.rsa.publicExponent = bw.get(1).asBytes();
                }
            } else if (keyDesc.type == 2) {
                if (x509) {
                    if (AttributeOids.ALG_DSA.equals(parseOid(bytes))) {
                        keyDesc.dsa.p = bw.get(0).get(1).get(0).asBytes();
                        keyDesc.dsa.q = bw.get(0).get(1).get(1).asBytes();
                        keyDesc.dsa.g = bw.get(0).get(1).get(2).asBytes();

                        BinaryWriter field = new BinaryWriter(bw.get(1).getBytes());
                        field.parseStructure();
                        keyDesc.dsa.y = field.asBytes();
                    } else throw new Exception(ConstantStrings.lookup(12069, 26, 124)); //$NON-NLS-1$
                } else {
                    keyDesc.dsa.p = bw.get(0).asBytes();
                    keyDesc.dsa.q = bw.get(1).asBytes();
                    keyDesc.dsa.g = bw.get(2).asBytes();
                    keyDesc.dsa.y = bw.get(3).asBytes();
                }
            } else if (keyDesc.type == 3) {
                if (AttributeOids.ALG_EC.equals(parseOid(bytes))) {
                    if (bw.get(0).get(1).tag == 48) {
                        // specified curve by its domain parameters
                        ECParameterSpec ecSpec = CryptoUtils.decodeEcParams(bw.get(0).get(1).asBytes());
                        keyDesc.ecKey.curveId = EcParams.fromSpec(ecSpec);
                    } else {
                        // named curve
                        String curveName = bw.get(0).get(1).asText();
                        keyDesc.ecKey.setCurveName(curveName);
                    }
                    keyDesc.ecKey.setPoint(bw.get(1).getBytes());
                } else throw new Exception(ConstantStrings.lookup(12095, 26, 11)); //$NON-NLS-1$
            } else if (keyDesc.type == 4) {
                keyDesc.certInfo.setCurveOid(bw.get(0).get(0).asText());
                keyDesc.certInfo.publicKey = bw.get(1).getBytes();
            } else {
                throw new TlsException(280, ConstantStrings.lookup(12121, 17, 24)); //$NON-NLS-1$
            }
        } catch (Exception e) {
            errMessage = TlsException.messageOf(e);
        }

        // If error message is not empty it is the reason text why the key reading failed.
        if (!ByteUtil.isEmpty(errMessage)) {
            throw new TlsException(280, ConstantStrings.lookup(12138, 20, 105) + errMessage);
        }
    }

    /**
     * Returns true if the specified String is base64 encoded.
     *
     * @param text is the String instance to be tested.
     * @return true if the specified String is base64 encoded else false.
     */
    public static boolean isBase64(String text) {

        int len = text.length();
        int pos = skipWhitespace(text, 0);
        if (pos >= len) {
            return false;
        }

        char c = ' '; // default value

        int validCharsCount = 0;
        while (true) {
            while (pos < len) {
                c = text.charAt(pos);
                if ((c == '/') || (c == '+') || // valid base64 characters
                    (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z')) {
                    pos++;
                    validCharsCount++;
                } else { // end of base64 character sequence
                    break;
                }
            }

            if (pos < len) {
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {

                    boolean foundLineBreak = false;
                    while (pos < len && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) { // end should be whitespace
                        if (!foundLineBreak && (c == '\r' || c == '\n')) {
                            foundLineBreak = true;
                        }
                        pos++;
                        if (pos < len) {
                            c = text.charAt(pos);
                        }
                    }
                    if (pos < len) {
                        if (!foundLineBreak) {
                            return false;
                        }
                        continue; // next line of base64 characters
                    }
                } else if (c == '=') // end of base64 sequence
                {
                    pos++;
                    validCharsCount++;
                    if (pos < len && text.charAt(pos) == '=') {
                        pos++;
                        validCharsCount++;
                    }
                } else {
                    return false; // invalid character;
                }
            }
            break;
        }

        pos = skipWhitespace(text, pos);
        return (pos >= len && validCharsCount > 0 && (validCharsCount % 4 == 0));
    }

    /**
     * Returns true if the specified String contains only dotted numeric values (divided by a dot).
     *
     * @param inp is the String instance to be verified.
     * @return true if the specified String contains only dotted numeric values (divided by a dot) else false.
     */
    public static boolean isDottedNumeric(String inp) {
        int digits = 0, dots = 0;
        for (int i = 0; i < inp.length(); i++) {
            char c = inp.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                continue;
            }
            if (c == '.') {
                if (digits > 0) {
                    dots++;
                    digits = 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return (dots > 0 && digits > 0);
    }

    /**
     * Return the X509 key usage bitfield for the specified list of supported key usage functions. 
     * The value 0 is returned if a supported token is not found.
     * 
     * @param keyUsageList is the comma separated list of supported key usage functions.
     * @return the X509 key usage bitfield.
     */
    public static int parseKeyUsage(String keyUsageList) {
        String[] values = ByteUtil.split(keyUsageList, ","); //$NON-NLS-1$
        int usage = 0;
        for (int i = 0; i < values.length; i++) {
            String s = values[i].trim();
            for (int j = 0; j < tokens.length; j++) {
                if (s.equalsIgnoreCase(tokens[j])) {
                    usage |= BIT_MASKS[j];
                }
            }
        }
        return usage;
    }

    /**
     * Returns the X509 certificate for the ASN.1 DER encoded certificate data.
     * 
     * @param bytes
     *            is the X509 certificate DER file content.
     * @return the X509 certificate object.
     */
    public static X509Certificate parseCertificate(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new TlsException(280, ConstantStrings.lookup( 2566, 64, 33)); //$NON-NLS-1$
        }
        InputStream certificateIn = new ByteArrayInputStream(bytes);
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(ConstantStrings.lookup( 2630, 5, 35)); //$NON-NLS-1$
            return (X509Certificate) certificateFactory.generateCertificate(certificateIn);
        } catch (Exception e) {
            throw new TlsException(280, ConstantStrings.lookup( 2635, 38, 101) + TlsException.messageOf(e)); //$NON-NLS-1$
        } finally {
            try {
                certificateIn.close();
            } catch (IOException e) {
            }
        }
    }

    //
    // Returns the entire file content for the specified file name.
    //
    public static byte[] readFileIfExists(String fileName) {

        File file = new File(fileName);
        if (!file.exists()) {
            return ConfigHandler.EMPTY_BYTES;
        }

        ByteBuilder bytes = new ByteBuilder();
        byte[] buffer = new byte[1 << 16];

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int len = 0;

            while ((len = in.read(buffer)) > 0) {
                bytes.append(buffer, 0, len);
            }
            in.close();
            in = null;
        } catch (Exception e) {
            throw new TlsException(305,
                    ConstantStrings.lookup(7211, 21, 106) + file.getName() + ")."); //$NON-NLS-1$
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (Exception e2) {
                }
            }
        }

        return bytes.toByteArray();
    }

    /**
     * Returns true if the Base64 padding is valid else false.
     * 
     * @param s
     *            is the Base64 encoded string.
     * @return true if the Base64 padding is valid else false.
     */
    public static boolean isValidBase64Padding(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c == '/') || (c == '+') || // valid base64 characters
                    (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z')) {
                continue;
            } else { // padding detection
                if (c == '=' && (i + 1) == s.length()) {
                    return true;
                } else if (c == '=' && (i + 2) == s.length() && s.charAt(i + 1) == '=') {
                    return true;
                } else {
                    return false; // invalid character
                }
            }
        }
        return true;
    }

    /**
     * Returns the algorithm name for the specified algorithm identifier.
     */
    public static String toJavaAlgorithmName(String algorithmOid) throws CryptoException {
        if (algorithmOid.equals(AttributeOids.MD2_WITH_RSA)) {
            return ConstantStrings.lookup( 2071, 3, 104); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.MD5_WITH_RSA)) {
            return ConstantStrings.lookup( 2074, 3, 19); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.SHA1_WITH_RSA) ||
                algorithmOid.equals(AttributeOids.SHA1_WITH_RSA_OIW)) {
            return ConstantStrings.lookup( 2077, 4, 48); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.SHA256_WITH_RSA)) {
            return ConstantStrings.lookup( 2081, 6, 101); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.SHA384_WITH_RSA)) {
            return ConstantStrings.lookup( 2087, 6, 126); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.SHA512_WITH_RSA)) {
            return ConstantStrings.lookup( 2093, 6, 102); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.SHA224_WITH_RSA)) {
            return ConstantStrings.lookup( 2099, 6, 105); //$NON-NLS-1$
        } else {
            throw new CryptoException(ConstantStrings.lookup( 2105, 17, 22)); //$NON-NLS-1$
        }
    }

    /**
     * Returns the specified bytes Base64-decoded where they are all Base64 text, else as they are.
     * 
     * @param inp
     *            is the bytes to be decoded.
     * @return the decoded bytes, or inp itself.
     */
    public static byte[] decodeIfBase64(byte[] inp) {
        if (!ByteUtil.isBinary(inp)) {
            return StringUtil.fromBase64(1, inp, 0, inp.length);
        }
        return inp;
    }

    /** The same bytes as {@link ConfigHandler#EMPTY_BYTES}. */
    public static final byte[] EMPTY_BYTES = ConfigHandler.EMPTY_BYTES;

    /** Reads a public-key blob into the descriptor (the blob that {@link #exportKey} writes). */
    public static void importKey(KeyDescriptor key, byte[] blob) {
        parsePrivateKeyBlob(key, blob);
    }

    /**
     * The public-key blob of the descriptor's key: its type name, then its public numbers, each as a
     * 32-bit length and the bytes. The comment is not part of it.
     */
    public static byte[] exportKey(KeyDescriptor key, String comment) {
        ByteBuilder blob = new ByteBuilder();
        byte[][] fields;
        if (key.type == 1) {
            fields = new byte[][] { ByteUtil.toBytes(ConstantStrings.get(11412, 7, 115)), key.rsa.publicExponent, key.rsa.modulus };
        } else if (key.type == 2) {
            if (key.dsa.y == null) {
                key.buildSignedContent(key.dsa);
            }
            fields = new byte[][] { ByteUtil.toBytes(ConstantStrings.get(11462, 7, 80)), key.dsa.p, key.dsa.q, key.dsa.g, key.dsa.y };
        } else if (key.type == 3) {
            String curve = CertificateInfo.getCurveName(key.ecKey.curveId);
            fields = new byte[][] { ByteUtil.toBytes(ConstantStrings.get(11512, 11, 1) + curve), ByteUtil.toBytes(curve), key.ecKey.encodeBody(false) };
        } else if (key.type == 4) {
            fields = new byte[][] { ByteUtil.toBytes(key.certInfo.curveId == 4 ? TAG : CONSTANT_G), key.certInfo.publicKey };
        } else {
            throw new TlsException(288, ConstantStrings.get(8998, 23, 70));
        }
        for (int i = 0; i < fields.length; i++) {
            blob.appendInt(fields[i].length).append(fields[i]);
        }
        return blob.toByteArray();
    }

    /** {@link #encryptForRecipient(SignedMessage, String, KeyDescriptor, CertificateChain)} for a certificate's DER bytes. */
    public static byte[] encryptForRecipient(byte[] certificate, String password, KeyDescriptor key, CertificateChain recipientCert) {
        SignedMessage message = new SignedMessage();
        message.setData(certificate);
        return encryptForRecipient(message, password, key, recipientCert);
    }
}
