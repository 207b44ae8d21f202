package app.tls;

/** {@link TextBuilder} under the name that some parts use. */
public final class StringBuilders extends TextBuilder {
}
