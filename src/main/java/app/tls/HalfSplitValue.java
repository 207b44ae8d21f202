package app.tls;

/** The signature r, s under the name the EC signing code uses. */
public class HalfSplitValue extends SplitValue {
}
