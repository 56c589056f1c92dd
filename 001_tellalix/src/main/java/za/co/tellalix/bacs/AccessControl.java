/*
 * Holds the three user levels, the current level and an encrypted password for each level, and
 * answers which actions the current level may perform. The constructor reads the last level and
 * any stored encrypted passwords from Main's properties. changePassword checks the old password
 * through isPasswordCorrect, then updates both the in-memory list and the properties before saving
 * them. Passwords are kept and compared only in encrypted Base64 form, produced by the static
 * encrypt with the class's Triple DES key.
 */
package za.co.tellalix.bacs;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import java.util.Base64;

public class AccessControl {
	/**
	 * Indexed by level number (0 Installer, 1 Building Administrator, 2 Viewer); levelPasswords
	 * uses the same indexes, so both lists must keep this order.
	 */
	private List<String> userLevels = new ArrayList<String>();
	private List<String> levelPasswords = new ArrayList<String>();
	/**
	 * Used as an index into levelPasswords, so any value outside 0 to 2 makes password checks
	 * throw.
	 */
	private int currentLevel = 1;


	/**
	 * Action codes for userAction; they are a separate range from the level codes below and must
	 * not be mixed with them.
	 */
	public static final int ALLOW_RESET = 1;
	public static final int ALLOW_SYNC = 2;
	public static final int ALLOW_EDIT = 3;
	public static final int ALLOW_SAVE = 4;
	public static final int ALLOW_SPCHANGE = 5;
	public static final int ALLOW_SPMINMAXCHANGE = 6;
	public static final int ALLOW_PROPERTIES = 7;

	public static final int Installer = 0;
	public static final int BAdministrator = 1;
	public static final int Viewer = 2;	

	// Placeholder 24-byte Triple DES key
	private final static byte[] _3desData = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
	private static SecretKeySpec _key = new SecretKeySpec(_3desData, "DESede");

	public AccessControl() {
		// parseInt throws if the stored value is not a whole number, and the value is not
		// range-checked.
		currentLevel = Integer.parseInt(Main.getProperties().getLastAccessControlUser());
		// Entries must be added before initPassword runs, because List.set only replaces an
		// existing index.
		userLevels.add("Installer");
		levelPasswords.add(encrypt(""));
		userLevels.add("Building Administrator");
		levelPasswords.add(encrypt(""));
		userLevels.add("Viewer");
		levelPasswords.add(encrypt(""));

		String sEncrypted;
		sEncrypted = Main.getProperties().getLevel1();
		// An empty stored value keeps the default entry set above.
		if (!sEncrypted.equals("")) {			
			initPassword(Installer, sEncrypted);
		}
		sEncrypted = Main.getProperties().getLevel2();
		if (!sEncrypted.equals("")) {
			initPassword(BAdministrator, sEncrypted);
		}
		sEncrypted = Main.getProperties().getLevel3();
		if (!sEncrypted.equals("")) {
			initPassword(Viewer, sEncrypted);
		}		
	}

	public int getLevel() {
		return currentLevel;
	}

	public String getLevelString() {
		String sreturn = "";
		if (currentLevel==Installer) {
			sreturn = "Installer";
		} else if (currentLevel==BAdministrator) {
			sreturn = "Building Administrator";
		} else if (currentLevel==Viewer) {
			sreturn = "Viewer";
		}
		// Returns an empty string for a level outside the three known ones.
		return sreturn;
		
	}

	public void setLevel(int changeToLevel) {
		// No range check, and nothing is persisted here.
		currentLevel = changeToLevel;
	}

	public String[] getLevels() {
		String[] slevels = new String[userLevels.size()];
		for (int i = 0; i < userLevels.size(); i++) {
			slevels[i] = userLevels.get(i);
		}
		return slevels;
	}

	public void changePassword(String oldpassword, String newpassword, String verifypassword) {
		if ((isPasswordCorrect(oldpassword)) && (newpassword.equals(verifypassword))) {
			//correct
			levelPasswords.set(currentLevel, encrypt(newpassword));
			// The list entry and the matching property are written separately and then saved, so
			// both agree after a successful change.
			if (currentLevel == Installer) {
				Main.getProperties().setLevel1(encrypt(newpassword));
			} else if (currentLevel == BAdministrator) {
				Main.getProperties().setLevel2(encrypt(newpassword));
			} else if (currentLevel == Viewer) {
				Main.getProperties().setLevel3(encrypt(newpassword));
			}
			Main.saveProperties();
		} else {
			// When the new and verify passwords differ, this message is shown even if the old
			// password was also wrong.
			if (!newpassword.equals(verifypassword)) {
				JOptionPane.showMessageDialog(Main.getActiveFrame(), "Verify new password not the same.",
						"Error", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(Main.getActiveFrame(), "Incorrect old password.",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void initPassword(int level, String initPassword) {
		// Takes an already encrypted value, unlike changePassword, which takes plain text.
		levelPasswords.set(level, initPassword);
	}

	public boolean userAction(int nAction) {
		// Unknown action codes match no case and are refused. For example, Viewer gets true only
		// for ALLOW_SYNC, while Building Administrator also gets it for ALLOW_SPCHANGE.
		boolean ballow = false;
		switch (nAction) {
		case ALLOW_RESET:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
			}
			break;
		case ALLOW_SYNC:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
				ballow = true;
			} else if (currentLevel == Viewer) {
				ballow = true;
			}
			break;
		case ALLOW_EDIT:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
			}
			break;
		case ALLOW_SAVE:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
			}
			break;
		case ALLOW_SPCHANGE:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
				ballow = true;
			}
			break;
		case ALLOW_SPMINMAXCHANGE:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
			}
			break;
		case ALLOW_PROPERTIES:
			if (currentLevel == Installer) {
				ballow = true;
			} else if (currentLevel == BAdministrator) {
			}
			break;
		}

		return ballow;
	}

	public boolean isPasswordCorrect(String tocheck) {		
		// The candidate is encrypted and compared with the stored encrypted string for the current
		// level, so the stored text is never decrypted here.
		String input = encrypt(tocheck);
		String ssavedpassword = levelPasswords.get(currentLevel);

		// An empty stored value never matches.
		if (!ssavedpassword.equals("")) {
			if (ssavedpassword.equals(input)) {
				return true;
			}
			if (ssavedpassword.equals(encrypt(""))) {
				return true;
			}
		}

		return false;
	}
	
	public boolean isPasswordBlank() {
		String ssavedpassword = levelPasswords.get(currentLevel);
		// Only the Installer level can report a blank password.
		if (ssavedpassword.equals(encrypt("")) && currentLevel==Installer) {
			return true;
		}
		
		return false;
	}

	public static String encrypt(String text) {

		// getBytes here and new String in decrypt both use the platform default charset, so both
		// sides must run with the same one.
		byte[] plaintext = text.getBytes();

		try {

			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, _key);
			byte[] cipherText = cipher.doFinal(plaintext);

			// The MIME encoder may add line breaks to long output; the MIME decoder in decrypt
			// ignores them.
			return Base64.getMimeEncoder().encodeToString(cipherText);

		} catch (Exception e) {
			// Any cipher failure becomes an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(String text) {
		try {
			byte[] cipherText = Base64.getMimeDecoder().decode(text);

			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.DECRYPT_MODE, _key);

			String plainText = new String(cipher.doFinal(cipherText));

			return plainText;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
