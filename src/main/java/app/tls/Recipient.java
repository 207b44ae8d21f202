package app.tls;

/** An attribute of a bag in a key container. */
public class Recipient extends AbstractParser {
}
