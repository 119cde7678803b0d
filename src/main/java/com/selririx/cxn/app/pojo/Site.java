/*
 * Serializable holder for one site's connection data, credentials and PIN policy settings, set and
 * read through plain getters and setters that do no validation. Identity rests on five fields
 * only, userName, password, publicKey, outsideUrl and insideUrl, which both equals and hashCode
 * use. Site code, directory path, session id, purge flag and all PIN settings therefore play no
 * part in whether two instances match. toString prints a subset of the fields, with the password
 * masked.
 */
package com.selririx.cxn.app.pojo;

import java.io.Serializable;
import java.util.Objects;

public class Site implements Serializable {
	
	/**
	 * Public constant String for siteCode values; nothing in this class assigns or checks it.
	 */
	public static final String SITE_CODE_NEW = "NEW";
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized Site
	 * objects fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String siteCode;
	private String siteDirPath;
	private String userName;
	/**
	 * Takes part in equals and hashCode, so two sites that differ only in password never compare
	 * equal.
	 */
	private String password;
	private String publicKey;
	private String outsideUrl;
	private String insideUrl;
	private boolean sitePurged;
	private int pinHash;
	private int authenticationWindow;
	private int pinLength;
	/**
	 * Kept as a String; nothing here parses it or checks its format, and the same holds for
	 * dataExpirationTime.
	 */
	private String lastPinReset;
	private int pinLockoutThreshold;
	private boolean enableInfoButton;
	private boolean pinReset;
	private boolean enableProhibitedPins;
	private String dataExpirationTime;
	private boolean enablePinExpiration;
	private int daysUntilPinExpires;
	private boolean prohibitLoginSameasPin;
	private boolean prohibitPinReuse;
	private boolean prohibitRepeatingPins;
	/**
	 * Not used by equals, hashCode or toString.
	 */
	private String sessionId;

	public String getSiteCode() {
		return siteCode;
	}

	public String getSiteDirPath() {
		return siteDirPath;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getOutsideUrl() {
		return outsideUrl;
	}

	public String getInsideUrl() {
		return insideUrl;
	}

	public boolean isSitePurged() {
		return sitePurged;
	}

	public int getPinHash() {
		return pinHash;
	}

	public int getAuthenticationWindow() {
		return authenticationWindow;
	}

	public int getPinLength() {
		return pinLength;
	}

	public String getLastPinReset() {
		return lastPinReset;
	}

	public int getPinLockoutThreshold() {
		return pinLockoutThreshold;
	}

	public boolean isEnableInfoButton() {
		return enableInfoButton;
	}

	public boolean isPinReset() {
		return pinReset;
	}

	public boolean isEnableProhibitedPins() {
		return enableProhibitedPins;
	}

	public boolean isProhibitLoginSameasPin() {
		return prohibitLoginSameasPin;
	}

	public int getDaysUntilPinExpires() {
		return daysUntilPinExpires;
	}

	public boolean isEnablePinExpiration() {
		return enablePinExpiration;
	}

	public String getDataExpirationTime() {
		return dataExpirationTime;
	}

	public boolean isProhibitPinReuse() {
		return prohibitPinReuse;
	}

	public boolean isProhibitRepeatingPins() {
		return prohibitRepeatingPins;
	}

	public void setSiteCode(String site_code) {
		this.siteCode = site_code;
	}

	public void setPinHash(int pinHash) {
		this.pinHash = pinHash;

	}

	public void setPinLength(int length) {
		 this.pinLength=length;

	}

	public void setEnableInfoButton(boolean button) {
		enableInfoButton=button;

	}

	public void setDataExpirationTime(String time) {
		dataExpirationTime=time;
	}

	public void setEnablePinExpiration(boolean expiration) {
		this.enablePinExpiration=expiration;
	}

	public void setPinReset(boolean pinReset) {
		this.pinReset=pinReset;

	}

	public void setSiteDirPath(String site_dir_path) {
		this.siteDirPath=site_dir_path;
	}

	public void setUserName(String user_name) {
		this.userName=user_name;
	}

	public void setPassword(String password) {
		this.password=password;
	}

	public void setPublicKey(String public_key) {
		this.publicKey=public_key;
	}

	public void setEnableProhibitedPins(boolean prohibitedPins) {
		this.enableProhibitedPins=prohibitedPins;
	}

	public void setOutsideUrl(String outside_url) {
		this.outsideUrl=outside_url;
	}

	public void setInsideUrl(String inside_url) {
		this.insideUrl=inside_url;
	}

	public void setSitePurged(boolean purged) {
		this.sitePurged=purged;
	}

	public void setPinLockoutThreshold(int pinLockoutThreshold) {
		this.pinLockoutThreshold=pinLockoutThreshold;
	}

	public void setProhibitLoginSameasPin(boolean prohibitLoginSameasPin) {
		this.prohibitLoginSameasPin = prohibitLoginSameasPin;
	}

	public void setProhibitPinReuse(boolean prohibitPinReuse) {
		this.prohibitPinReuse = prohibitPinReuse;
	}

	public void setProhibitRepeatingPins(boolean prohibitRepeatingPins) {
		this.prohibitRepeatingPins = prohibitRepeatingPins;
	}

	public void setLastPinReset(String lastPinReset) {
		this.lastPinReset = lastPinReset;
	}

	public void setDaysUntilPinExpires(int daysUntilPinExpires) {
		this.daysUntilPinExpires = daysUntilPinExpires;
	}

	public void setSessionId(String sessionId) {
		this.sessionId=sessionId;
	}

	public void setAuthenticationWindow(int authenticationWindow) {
		this.authenticationWindow = authenticationWindow;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns true when obj is a Site whose five identity fields each match, using Objects.equals
	 * so two nulls count as equal; null or any other type gives false. Two sites with userName
	 * "a", null password and the same key and URLs are equal even when their siteCode or pinHash
	 * differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof Site) {
			return Objects.equals(userName, ((Site)obj).userName) && Objects.equals(password, ((Site)obj).password) && Objects.equals(publicKey, ((Site)obj).publicKey)
					&& Objects.equals(outsideUrl, ((Site)obj).outsideUrl) && Objects.equals(insideUrl, ((Site)obj).insideUrl);
		} else {
			return false;
		}
	}

	/**
	 * Hashes exactly the five fields equals compares, so equal sites always share a hash code, as
	 * HashMap and HashSet need; a field added to equals must be added here too.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(userName, password, publicKey, outsideUrl, insideUrl);
	}

	/**
	 * Builds a multi-line dump using the platform line separator. enableInfoButton, pinReset,
	 * sessionId, the expiration settings and the prohibit flags are not printed, and null String
	 * fields print as the text null.
	 */
	@Override
	public String toString() {
	    String NEW_LINE = System.getProperty("line.separator");
	    // getName gives the fully qualified class name and "Object {" follows with no space,
	    // producing "com.selririx.cxn.app.pojo.SiteObject {".
	    String result = getClass().getName() + "Object {" + NEW_LINE;
	    String siteCode = "siteCode: " + getSiteCode() + NEW_LINE;
	    String siteDirPath = "siteDirPath: " + getSiteDirPath() + NEW_LINE;
	    String userName = "userName: " + getUserName() + NEW_LINE;
	    // The password itself is never shown, only whether it is set.
	    String password = "password: " + (getPassword() == null ? null : "********") + NEW_LINE;
	    String publicKey = "publicKey: " + getPublicKey() + NEW_LINE;
	    String outsideUrl = "outsideUrl: " + getOutsideUrl() + NEW_LINE;
	    String insideUrl = "insideUrl: " + getInsideUrl() + NEW_LINE;
	    String isSitePurged = "isSitePurged: " + isSitePurged() + NEW_LINE;
	    String pinHash = "pinHash: " + getPinHash() + NEW_LINE;
	    String authenticationWindow = "authenticationWindow: " + getAuthenticationWindow() + NEW_LINE;
	    String pinLength = "pinLength: " + getPinLength() + NEW_LINE;
	    String lastPinReset = "lastPinReset: " + getLastPinReset() + NEW_LINE;
	    String pinLockoutThreshold = "pinLockoutThreshold: " + getPinLockoutThreshold() + NEW_LINE;
	    String enableProhibitedPins = "enableProhibitedPins: " + isEnableProhibitedPins() + NEW_LINE;
	    // Lines appear in this order, and the closing brace follows the last line's separator.
	    result = result + siteCode + siteDirPath + userName + password + publicKey + outsideUrl + insideUrl
	    		+ isSitePurged + pinHash + authenticationWindow + pinLength + lastPinReset + pinLockoutThreshold
	    		+ enableProhibitedPins;
	    return result +  "}";
	}

}
