/*
 * Maps attribute names to their dotted OID strings; EMAIL and DOMAIN_COMPONENT take AttributeOids'
 * values, so one definition serves both classes. The literal values are compile-time constants
 * inlined into the classes that read them, so changing one needs those classes recompiled.
 */
package app.tls;

/** The OIDs of the name attributes that have a short name. */
public final class DistinguishedNameAttributes {

	public static final String EMAIL = AttributeOids.EMAIL_OID;
	/**
	 * The 2.5.4 values are the X.520 attribute types.
	 */
	public static final String COMMON_NAME = "2.5.4.3";
	public static final String SURNAME = "2.5.4.4";
	public static final String COUNTRY = "2.5.4.6";
	public static final String LOCALITY = "2.5.4.7";
	public static final String STATE = "2.5.4.8";
	public static final String ORGANIZATION = "2.5.4.10";
	public static final String ORGANIZATIONAL_UNIT = "2.5.4.11";
	public static final String TITLE = "2.5.4.12";
	public static final String GIVEN_NAME = "2.5.4.42";
	public static final String INITIALS = "2.5.4.43";
	public static final String DOMAIN_COMPONENT = AttributeOids.DOMAIN_COMPONENT_OID;
	// the attributes whose short names are hidden: user id, telephone number, street, postal code,
	// serial number
	public static final String USER_ID = "0.9.2342.19200300.100.1.1";
	public static final String TELEPHONE_NUMBER = "2.5.4.20";
	public static final String STREET = "2.5.4.9";
	public static final String POSTAL_CODE = "2.5.4.17";
	public static final String SERIAL_NUMBER = "2.5.4.5";
}
