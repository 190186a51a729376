package org.op.tools.app.license;

import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

/**
 * The application's licence: a key stored in the app options and checked with
 * {@link LicenseCheck}. Without a valid key the level is {@link #getLicenseTypeNoKey()}.
 */
public class BasicLicenseManager implements ILicenseable {

	/** App option holding the licence key. */
	public static final int APPOPT_LICENSEKEY = 81;
	public static final int LEVEL_NOKEY = 0;

	private final String keyName;
	private final String salt;
	private final List<String> transitionNames;
	/** Level of the stored key, null until first asked. */
	private Integer level = null;

	/**
	 * @param keyName product and version, e.g. "Prod v3"
	 * @param salt name the keys are made with
	 * @param transitionNames previous product names, may be null
	 */
	public BasicLicenseManager(String keyName, String salt, List<String> transitionNames) {
		this.keyName = keyName;
		this.salt = salt;
		this.transitionNames = transitionNames;
	}

	/** Level of the given key; the no-key level when it matches nothing or does not fit. */
	public int check(String key) {
		LicensePermissions p = new LicenseCheck(transitionNames).checkLicense(this, key.trim(), keyName, salt);
		return p.valid ? p.licenseType : getLicenseTypeNoKey();
	}

	public synchronized int getLicenseLevel() {
		if (level == null) {
			String key = AppOptionsStore.getInstance().getOption(APPOPT_LICENSEKEY);
			level = key == null ? getLicenseTypeNoKey() : check(key);
		}
		return level;
	}

	/** Stores the key if it gives a licence level above the no-key level. */
	public synchronized boolean setKey(String key) {
		int keyLevel = check(key);
		if (keyLevel == getLicenseTypeNoKey()) {
			return false;
		}
		AppOptionsStore.getInstance().setOption(APPOPT_LICENSEKEY, key.trim());
		level = keyLevel;
		return true;
	}

	@Override
	public String getDisplayName(int level) {
		if (level == getLicenseTypeNoKey()) {
			return JavaApplication.getLabel("lictrial");
		}
		return JavaApplication.getLabel("liclevel") + " " + level;
	}

	@Override
	public ILicenseable getPermissionSetter() {
		return this;
	}

	@Override
	public int getLicenseTypeNoKey() {
		return LEVEL_NOKEY;
	}

	@Override
	public int getLicenseTypeV0() {
		return LEVEL_NOKEY;
	}
}
