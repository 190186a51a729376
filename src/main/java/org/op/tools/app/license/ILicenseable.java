package org.op.tools.app.license;

/** Something whose licence is checked with {@link LicenseCheck}. */
public interface ILicenseable {

	/** Name of a licence level, e.g. for the reason a key was accepted. */
	String getDisplayName(int level);

	/** The licenseable the resulting {@link LicensePermissions} apply to. */
	ILicenseable getPermissionSetter();

	/** Licence level without a matching key. */
	int getLicenseTypeNoKey();

	/** Licence level for a product name without version. */
	int getLicenseTypeV0();
}
