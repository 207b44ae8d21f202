// Stand-in for the warnings host's interface that TlsWarning plugs into: the host program is not
// part of this library, so only the members that TlsWarning implements are declared here.
package warnings;

public interface Warning {

	enum Severity { HIGH }

	String getID();

	String getMessage();

	Severity getSeverity();
}
