package app.tls;

/** The content infos of a key container (AuthenticatedSafe). */
public class AttributeSet extends ContentList {
}
