/*
 * Converts between curve codes, curve names and JDK ECParameterSpec values through
 * CertificateInfo's name table, and carries an EC key's numbers, with curveId -1 meaning no curve.
 * The remaining static methods are aliases of specFor and of the two lookupCurve forms.
 */
package app.tls;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/** EC numbers of a key, and the registry of the curves by their codes (see {@link CertificateInfo}). */
public class EcParams extends KeyPairData {

	public BigInteger x;
	public BigInteger y;
	public BigInteger d;
	public int curveId = -1;

	public EcParams() {
		super(3);
	}

	/** The JDK's parameters of the curve with this code. */
	public static ECParameterSpec specFor(int curveId) throws CryptoException {
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
			// The JDK's EC parameters resolve the name to its standard domain; an unknown name or
			// any failure here becomes a CryptoException.
			parameters.init(new ECGenParameterSpec(CertificateInfo.getCurveName(curveId)));
			return parameters.getParameterSpec(ECParameterSpec.class);
		} catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	public static ECParameterSpec getSpec(int curveId) throws CryptoException { return specFor(curveId); }

	/** The code of the curve with these parameters, -1 if it is none of the known curves. */
	public static int lookupCurve(ECParameterSpec spec) {
		// A null spec skips the loop and gives -1. Each call rebuilds the JDK spec for every code
		// in turn, and the match compares order, curve and generator but not the cofactor.
		for (int i = 0; spec != null && i < CertificateInfo.NAMES.length; i++) {
			try {
				ECParameterSpec known = specFor(i);
				if (known.getOrder().equals(spec.getOrder()) && known.getCurve().equals(spec.getCurve()) && known.getGenerator().equals(spec.getGenerator()))
					return i;
			} catch (CryptoException e) {
				// a curve this JDK does not have
			}
		}
		return -1;
	}

	public static int forSpec(ECParameterSpec spec) { return lookupCurve(spec); }

	public static int fromSpec(ECParameterSpec spec) { return lookupCurve(spec); }

	/** The code of a curve by its OID or name, -1 if unknown. */
	public static int lookupCurve(String name) {
		return CertificateInfo.curveIdOf(name);
	}

	public static int forName(String name) { return lookupCurve(name); }
}
