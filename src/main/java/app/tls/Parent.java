package app.tls;

/** Marks the host container that owns a component. */
public interface Parent {
}
