/*
 * Warning with a fixed ID from WarningIds, HIGH severity, and a message built by
 * HeaderUtil.decodeTail.
 */
package app.tls;

import warnings.Warning;

/**
 * A {@link Warning} with {@link Warning.Severity#HIGH} severity.
 */
public final class TlsWarning implements Warning {

	@Override
	public String getID() {
		return WarningIds.ID;
	}

	public String getMessage() {
		return HeaderUtil.decodeTail(84, 41, 122);
	}

	public Warning.Severity getSeverity() {
		return Warning.Severity.HIGH;
	}

}
