package app.tls;

/** An OCTET STRING, under the name the key-bag code uses. */
public class RawParser extends IntValueParser {
}
