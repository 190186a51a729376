/*
 * Checks license keys by search: for a key name such as 'Foo 3', it builds candidate keys with
 * LicenseKeys.makeKey over start and end versions up to the name's version, levels up to 10 and
 * each transition name, and compares each candidate with the given key. findMatch gives the
 * version and level range of the matching key, and checkLicense turns that range into
 * LicensePermissions. The getLicenseType overloads give a license type for a single key, or for a
 * chain of keys whose ranges must join end to start.
 */
package org.op.tools.app.license;

import java.util.ArrayList;
import java.util.List;

import org.LicenseKeys;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;

public class LicenseCheck {

	// transition names used for key checking, the empty entry stands for keys without transition
	private final List<String> transitionNames = new ArrayList<String>();
	
	/**
	 * fromVersion/toVersion and level/subLevel give the version and level range that a key covers,
	 * and customName is the transition of a single-level key; all fields zero means no key
	 * matched.
	 */
	final class LicenseMatch {
		final int fromVersion;
		final int toVersion;
		final int level;
		final int subLevel;
		final String customName;
		public LicenseMatch(int fromVersion, int toVersion, int level,
				int subLevel, String customName) {
			super();
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
			this.level = level;
			this.subLevel = subLevel;
			this.customName = customName;
		}
	}
	
	public LicenseCheck(List<String> transitionLicenses) {
		transitionNames.clear();
		// The empty entry comes first, so each combination is tried without a transition before
		// any named transition.
		transitionNames.add("");
		if (transitionLicenses != null) {
			transitionNames.addAll(transitionLicenses);
		}
	}
	
	public LicensePermissions checkLicense(ILicenseable licenseable, String key, String keyName, String keyNameSalt) {
		
		LicenseMatch connectionMatch = findMatch(key, keyName, keyNameSalt);
		
		String renewPs = null;
		
		// Any nonzero field means findMatch found a key; the all-zero result means no match.
		if (connectionMatch.subLevel != 0 || connectionMatch.level != 0 || connectionMatch.toVersion != 0 || connectionMatch.fromVersion != 0) {
			String keyFoundReason = null;
			// For example, the match (1,3,2,2,null) for key name 'Foo 3' has toVersion 3, which
			// differs from 1, so the reason becomes 'Foo v3, ' plus the display name of level 2.
			if (connectionMatch.toVersion > 0 && connectionMatch.toVersion != connectionMatch.fromVersion 
					|| connectionMatch.subLevel > 0 && connectionMatch.subLevel != connectionMatch.level
					|| (connectionMatch.customName != null && connectionMatch.customName.length() > 0)) {
				
	        	if (connectionMatch.customName != null && connectionMatch.customName.length() != 0) {
	        		keyFoundReason = connectionMatch.customName;
	        	} else {
	        		keyFoundReason = productName(keyName) + " v" + connectionMatch.toVersion + ", " + licenseable.getDisplayName(connectionMatch.subLevel);
	        	}
			}
			// Permission is granted only when the target version and sub level are each zero or
			// equal to the start; the example above is denied because 1 and 3 differ.
			return new LicensePermissions(
					((connectionMatch.toVersion == 0 || connectionMatch.fromVersion == connectionMatch.toVersion) //version matches
					&& 
					(connectionMatch.subLevel == 0 || connectionMatch.subLevel == connectionMatch.level)), //level matches
					getLicenseType(licenseable, key, keyName, keyNameSalt),
					keyFoundReason,
					renewPs,
					licenseable.getPermissionSetter());
		} else {
			
			// no key matched
			return new LicensePermissions(true, licenseable.getLicenseTypeNoKey(), null, renewPs, licenseable.getPermissionSetter());
		}
	}
	
	private LicenseMatch findMatch(String key, String name, String saltedName) {
		
		LicenseKeys dcKey = new LicenseKeys();
			
		// A version of 0 runs no loop at all and returns the all-zero match.
		int version = parseVersion(name);
		
		String product = productName(name);

		for (int fromVersion = 1; fromVersion <= version; fromVersion++) {
			for (int toVersion = 1; toVersion <= version; toVersion++) {
				for (int fromLevel = 1; fromLevel < 11; fromLevel++) {
					for (int toLevel = 1; toLevel < 11; toLevel++) {
						for (String transition : transitionNames) {
					
							// For example, product Foo with versions 1 and 3 and no transition
							// gives 'Foo v1<-v3'.
							String keyName = buildKeyString(product, fromVersion, transition, toVersion);
					    
					        String tmpKey = LicenseKeys.makeKey(keyName, formatLevel(fromLevel, toLevel), saltedName);
							
					        if (key.equals(tmpKey) && transition.length() == 0) { // -> exact
					        	return new LicenseMatch(fromVersion, toVersion, fromLevel, toLevel, null);
					        }
					        
					        // The single-level key form is tried only for unequal versions or when
					        // a transition is set.
					        if (fromVersion == toVersion && transition.length() <= 0) { // exact versions without transition only have exact keys
					        	continue;
					        }

					        tmpKey = LicenseKeys.makeKey(keyName, String.valueOf(fromLevel), saltedName);
					        if (key.equals(tmpKey)) {
					        	// A single-level key has no target version or sub level, and its
					        	// transition becomes customName, which is empty when no transition
					        	// was used.
					        	return new LicenseMatch(fromVersion, 0, fromLevel, 0, transition);
					        }

						}
					}
				}
			}	
		}
		return new LicenseMatch(0, 0, 0, 0, null);
	}
	
	// this returns the license type, without any version / level checks
	public int getLicenseType(ILicenseable licenseable, String key, String name, String saltedName) {
		
		LicenseKeys dcKey = new LicenseKeys();
		
		int version = parseVersion(name);
		
		// When the name's version parses to 0, the licenseable's V0 type is returned without any
		// key check.
		if (version == 0) {
			return licenseable.getLicenseTypeV0();
		}
		
		// Unlike findMatch, the start version is always the name's own version and fromLevel
		// starts at 0; the matching start level itself is returned as the type.
		for (int fromLevel = 0; fromLevel < 11; fromLevel++) {
			for (int tillVersion = 1; tillVersion <= version; tillVersion++) {
				for (int toLevel = 1; toLevel < 11; toLevel++) {
					for (String transition : transitionNames) {
				
						String keyName = buildKeyString(name, version, transition, tillVersion);
				        
						if (LicenseKeys.makeKey(keyName, formatLevel(fromLevel, toLevel), saltedName).equals(key)) {
							return fromLevel;
						}
				    
					}
				}
			}
		}
		return licenseable.getLicenseTypeNoKey();
	}
	
		// checks a list of keys, each key must continue version and level of the key before it
		public int getLicenseType(ILicenseable licenseable, String[] keys, String name, String saltedName) {
			
			int maxversion = parseVersion(name);
			if (maxversion == 0) {
				return licenseable.getLicenseTypeV0();
			}

			if (keys == null || keys.length <= 0) {
				return licenseable.getLicenseTypeNoKey();
			}
			
			String basekey = keys[0];
			// a key without range decides on its own
			if (!isRanged(basekey, name, saltedName)) {
				return getLicenseType(licenseable, basekey, name, saltedName);
			}
			
			// A ranged first key needs a following key to continue it, so a ranged key on its own
			// gets the no-key type.
			if (keys.length <= 1) {
				return JavaApplication.getApp().getLicenseManager().getLicenseTypeNoKey();
			}
			
			boolean isOk = true;
			// Once a pair of keys fails, isOk stays false and the remaining pairs are skipped.
			for (int i = 0; i < keys.length - 1; i++) {
				String currentKey = keys[i];
				String nextKey = keys[i + 1];
				if (isOk) {
					String checkName = name;
					
					//resolve recursive custom names
					String customName = null;
					// A custom name such as 'Barv2' is rewritten to 'Bar v2' and searched again
					// until no custom name is left, so the later lookups use the transition's
					// product and version.
					while ((customName = findMatch(currentKey, checkName, saltedName).customName) != null && customName.length() != 0) {
						checkName = customName.substring(0, customName.lastIndexOf('v')) + " " + customName.substring(customName.lastIndexOf('v'));
					}
					
					int toName = findMatch(currentKey, checkName, saltedName).toVersion;
					int fromNext = findMatch(nextKey, checkName, saltedName).fromVersion;
					
					// the next key must start where the current one ends
					if (fromNext != 0 && (toName <= 0 || fromNext == toName)) {
						// Levels join the same way: a current key with levels 3<-4 needs a next
						// key that starts at level 4, while a current key with no sub level
						// accepts any nonzero next level.
						int toDefFrom = findMatch(currentKey, checkName, saltedName).subLevel;
						int toDefLower = findMatch(nextKey, checkName, saltedName).level;
						isOk = toDefLower != 0 && (toDefFrom <= 0 || toDefLower == toDefFrom);
					} else {
						isOk = false;
					}
				}
			}
			// the last key in the list must not be ranged
			if (isOk && !isRanged(keys[keys.length - 1], name, saltedName)) {
				// The chain only decides acceptance; the type returned is that of the first key
				// alone.
				return getLicenseType(licenseable, basekey, name, saltedName);
			}
			return JavaApplication.getApp().getLicenseManager().getLicenseTypeNoKey();
		}
	
	private static String formatLevel(int fromLevel, int toLevel) {
		// Equal levels give a plain number such as '3', and (2,5) gives '2<-5'.
		if (fromLevel == toLevel) {
			return String.valueOf(fromLevel);
		}
		return String.valueOf(fromLevel) + "<-" +String.valueOf(toLevel);
	}
	
	private static String buildKeyString(String product, int from, String transition, int till) {
		// Any version part is stripped first, so a full key name such as 'Foo 3' can be passed.
		product = productName(product);
		if (transition == null || transition.length() == 0) {
				// -> no transition
			if (from == till) {
				return product + " v" + from;
			} else {
				return product + " v" + from + "<-v" + till;
			}
		} else {
			if (from == till) {
				return product + " v" + from + "<-" + transition;
			} else {
				return product + " v" + from + "<-" + transition + "v" + till;
			}
		}
	}
	
	private static int parseVersion(String name) {
		try {
			// Without a blank, substring(-1) throws and the whole name is parsed instead; 'Foo 3'
			// leaves ' 3' for StringTools.keepNumbers, and a result that is not an int throws
			// NumberFormatException to the caller.
			name = name.substring(name.lastIndexOf(" "));
		} catch (Exception e) {
			// ignore, no blank found, therefore no version part
			 
		}
		return Integer.parseInt(StringTools.keepNumbers(name));
	}

	private static String productName(String name) {
		try {
			// Without a blank, substring(0, -1) throws and the name is returned unchanged; 'Foo 3'
			// gives 'Foo'.
			name = name.substring(0, name.indexOf(' '));
		} catch (Exception e) {
			// ignore, no version part found
		}
		return name;
	}
	
	// no keys are revoked
	public boolean isRevoked(String keycode) {
		return false;
	}
	
	// true when the key covers a version or level range or a transition
	private boolean isRanged(String name, String key, String label) {
		LicenseMatch mkCheck = findMatch(name, key, label);
		// A key is ranged when its versions differ, its levels differ or customName is non-empty;
		// the all-zero no-match result counts as not ranged.
		return (
				!(
						(mkCheck.fromVersion == mkCheck.toVersion) 
						&& (mkCheck.level == mkCheck.subLevel) 
						&& (mkCheck.customName == null || mkCheck.customName.length() == 0) 
			)
		);
	}

}
