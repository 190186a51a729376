package org.op.tools.app.license;

/** Result of a licence check. */
public class LicensePermissions {

	/** False when a key was found but its version or level does not fit. */
	public final boolean valid;
	public final int licenseType;
	/** Why a ranged or transition key was accepted, null otherwise. */
	public final String keyFoundReason;
	public final String renewPs;
	public final ILicenseable permissionSetter;

	public LicensePermissions(boolean valid, int licenseType, String keyFoundReason, String renewPs, ILicenseable permissionSetter) {
		this.valid = valid;
		this.licenseType = licenseType;
		this.keyFoundReason = keyFoundReason;
		this.renewPs = renewPs;
		this.permissionSetter = permissionSetter;
	}
}
