/*
 * Reads and writes the per-site settings, PIN state, date-format preference and message queue of
 * the synced SQLite database through the shared DBManager, using a single lazily created instance.
 * Each method fetches the IDataBase from DBManager and opens it. It then runs a select, an update
 * or raw SQL, and maps the first row, or every row, onto return values or a Site. Column names
 * come from the FIELDS_LIST arrays, and getSite and the flag readers depend on their index order.
 * The CRC32 XOR hash written by changePin is the one isPinRight and isPinSubstrUsername compare
 * against, while purgeDB, setStateUnpurged and lockDB set the flags that getMessageQueue and
 * isSitePurged read back.
 */
package com.selririx.cxn.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selririx.cxn.R;
import com.selririx.cxn.app.NixCRC32;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.mvf.db.DBElement;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is an implementation of the Data Access Object (DAO) pattern for
 * site db. Also this class uses a database manager that handles all the
 * interaction with the DB.
 */

public class SiteDynamicDAO {

	/**
	 * Column names of the message queue views.
	 */

	public static final String MESSAGE_ID = "msg_id";
	public static final String PAYLOAD = "payload";
	/**
	 * Format id cached by getSelectedFormat from the user preference row; it stays null until that
	 * method finds the row, so getSelectedFormatId is only meaningful after such a call.
	 */
	private String selectedFormatId;
	/**
	 * Keys of rows in the key/value table site_state, used by the wrong-PIN counter and the sync
	 * timeout methods.
	 */
	private static final String COUNT_WRONG_PIN_ROW = "current_pin_wrong_enters_count";
	private static final String SYNC_TIMEOUT_ROW = "query_status_timeout";
	public static final String VIEW_MSG_QUEUE = "v_message_queue";
	private static final String VIEW_MSG_QUEUE_STATIC = "v_message_queue_static";
	private static final String TABLE_NAME_DATA_FORMAT = "v_date_formats";
	private static final String TABLE_NAME_USER_PREFERENCE = "user_preference";
	public static final String TABLE_NAME_SITE_STATE = "site_state";
	public static final String TABLE_NAME_SITE_SYNC_CNFG = "site_sync_config";
	public static final String TABLE_NAME_SITE_ENVIRONMENT = "site_environment";
	public static final String TABLE_NAME_STRINGS = "strings";

	/**
	 * Column order is positional: getSite reads these by index 0 to 7, and other methods use [5]
	 * for site_purged and [7] for session_id, so reordering or inserting names changes what they
	 * read and write.
	 */
	public static final String[] FIELDS_LIST_STNG = "username,password,public_key,url_public,url_private,site_purged,site_code,session_id"
			.split(",");
	/**
	 * Index order matches getSite's getInt/getString calls (0 pin_hash to 12
	 * authentication_window) and the indexes 4, 6, 7, 8 and 14 used by the field readers; message
	 * (13) and enable_prohibited_pins (14) are not copied into Site.
	 */
	public static final String[] FIELDS_LIST_SITE_ENVIRONMENT = ("pin_hash,pin_length,enable_info_button,pin_reset,prohibit_login_sameas_pin,"
			+ "enable_pin_expiration,data_expiration_time,prohibit_pin_reuse,prohibit_repeating_pins,last_pin_reset,"
			+ "days_until_pin_expires,pin_lockout_threshold,authentication_window,message,enable_prohibited_pins").split(",");

	/**
	 * site_state holds key/value rows; [0] is the key column filtered on, and [1] is the value
	 * column read or updated.
	 */
	public static final String[] FIELDS_LIST_SITE_STATE = "key,value".split(",");
	public static final String[] FIELDS_LIST_STRINGS = "string_id,string1".split(",");
	private static final String[] FIELDS_LIST_DATA_FORMAT = new String[] { "format_id", "format_descrip" };
	/**
	 * Value comes first and key second, so [0] is the column read or updated and [1] is the one
	 * filtered on.
	 */
	private static final String[] FIELDS_LIST_USER_PREFERENCE = new String[] { "value", "key" };
	/**
	 * Shared by the expiry parsing and by changePin, so the timestamp changePin writes parses back
	 * in isPinExpired.
	 */
	private static final String EXPIRE_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATA_FORMAT_KEY = "date_format";
	private Context context;

	private DBManager dbManager;

	/**
	 * Created on the first getInstance call; being static, it lives for the rest of the process.
	 */
	private static SiteDynamicDAO instance = null;

	/**
	 * Creates the DAO
	 * @param context The application context
	 */

	private SiteDynamicDAO(Context context) {
		super();
		this.context = context;
		// Only the manager is kept; each method calls getDataBase again rather than caching a
		// database handle.
		this.dbManager = DBManager.getInstance();
	}

	public String getSelectedFormatId() {
		return selectedFormatId;
	}

	/**
	 * Returns a single instance of the DAO
	 * 
	 * @param context
	 *            The application context
	 * @return SiteDynamicDAO The object that is an implementation of DAO
	 */

	public static SiteDynamicDAO getInstance(Context context) {
		// The first caller's context is kept for getDir and resource lookups, and contexts passed
		// by later calls are ignored.
		if (instance == null) {
			instance = new SiteDynamicDAO(context);
		}
		return instance;
	}

	/**
	 * Reads a single field from the site environment
	 * 
	 * @param field
	 *            The column name
	 * @return The value of the field, or null if there is none
	 */

	private String getSiteEnvironmentField(String field) {
		IDataBase iDataBase = dbManager.getDataBase();

		iDataBase.open();

		// A null selection returns every row, but only the first row's value is used; the cursor
		// is closed and the database is left open.
		Cursor cursor = iDataBase.select(TABLE_NAME_SITE_ENVIRONMENT, new String[] { field }, null);
		// Stays null when the table is empty or the column holds NULL.
		String content = null;
		if ((cursor != null) && (cursor.moveToFirst())) {
			content = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return content;
	}

	public boolean isLoginSameAsPinProhibited() {

		// Index 4 is prohibit_login_sameas_pin; only the exact text "1" counts as enabled, so
		// NULL, "0" or a missing row give false.
		String prohibitData = getSiteEnvironmentField(FIELDS_LIST_SITE_ENVIRONMENT[4]);
		return "1".equals(prohibitData);
	}

	public boolean isNewPinWithoutRepeating() {

		// Index 8 is prohibit_repeating_pins, with the same "1"-only rule.
		String prohibitRepeating = getSiteEnvironmentField(FIELDS_LIST_SITE_ENVIRONMENT[8]);
		return "1".equals(prohibitRepeating);
	}

	public boolean isPinReuseProhibited() {

		// Index 7 is prohibit_pin_reuse, with the same "1"-only rule.
		String data = getSiteEnvironmentField(FIELDS_LIST_SITE_ENVIRONMENT[7]);
		return "1".equals(data);
	}

	public boolean isProhobotedPinsEnabled() {

		// Index 14 is enable_prohibited_pins, with the same "1"-only rule.
		String data = getSiteEnvironmentField(FIELDS_LIST_SITE_ENVIRONMENT[14]);
		return "1".equals(data);
	}

	/**
	 * Gets a path to the folder that contains the data of the tenant
	 * @param siteCode The tenant's code
	 * @return String The absolute path of the folder
	 */

	public String getSiteDirPath(String siteCode) {
		// Context.getDir creates the private folder if it does not exist yet, so each site code
		// gets its own folder.
		File dbDir = context.getDir(siteCode, Context.MODE_PRIVATE);

		return dbDir.getAbsolutePath();
	}

	public String getSiteDBPath(String siteCode) {
		// Appends the fixed file name to the site folder; the database file itself is not created
		// here.
		return getSiteDirPath(siteCode) + File.separator + "CXN_SYNC.db";
	}

	/**
	 * Gets the date expiration time
	 * @return result is long result of the expiration date
	 */

	public long getDateExpirationTime() {

		// Index 6 is data_expiration_time, stored as text in the yyyy-MM-dd HH:mm:ss pattern.
		String date = getSiteEnvironmentField(FIELDS_LIST_SITE_ENVIRONMENT[6]);
		long expireDate = 0;
		Date expDate = null;

		// SimpleDateFormat parses in the device's default time zone, and getTime gives
		// milliseconds since the epoch.
		SimpleDateFormat formatter = new SimpleDateFormat(EXPIRE_DATE_FORMAT_PATTERN);

		if (date != null) {
			try {
				// trim strips surrounding whitespace first; a parse failure is only logged and
				// leaves expDate null.
				expDate = formatter.parse(date.trim());
			} catch (ParseException e) {
				Log.e("SiteDynamicDAO", "Error in parsing data expiration date!!!");
			}

		}

		if (expDate != null) {
			expireDate = expDate.getTime();
		}
		// 0 when the field is missing or cannot be parsed.
		return expireDate;

	}

	/**
	 * Gets the available formats in DB
	 * @return The list of all available format descriptions in DB
	 */

	public List<String> getAvailableFormats() {
		IDataBase iDataBase = dbManager.getDataBase();

		iDataBase.open();

		Cursor cursor = iDataBase.select(TABLE_NAME_DATA_FORMAT, FIELDS_LIST_DATA_FORMAT, null);

		List<String> datesFormats = new ArrayList<String>();
		List<String> datesFormatIds = new ArrayList<String>();
		// Ids and descriptions are collected in cursor order, but only descriptions are returned,
		// so list positions are not format ids; no rows give an empty list, never null.
		if ((cursor != null) && (cursor.moveToFirst())) {
			do {
				datesFormatIds.add(cursor.getString(0));
				datesFormats.add(cursor.getString(1));
			} while (cursor.moveToNext());
			cursor.close();
		}
		return datesFormats;
	}

	/**
	 * Selects the first format and returns it
	 * @return The description of the first format from DB
	 */

	public String getFirstAvailableFormat() {
		// Stores format id 0 and reads it back through getSelectedFormat, replacing any earlier
		// choice; the result is null unless v_date_formats has a row with format_id 0.
		selectDateFormat(0);
		return getSelectedFormat();
	}

	/**
	 * Stores the chosen date format id in the user preferences
	 * @param selectedFormatId The id of format id from DB that is chosen for now
	 */

	public void selectDateFormat(Integer selectedFormatId) {
		IDataBase iDataBase = dbManager.getDataBase();

		iDataBase.open();
		iDataBase.beginTransaction();
		// The id is concatenated unquoted into the update, which targets only the user_preference
		// row keyed date_format; no row is inserted if that key is missing.
		iDataBase.execSQL("update " + TABLE_NAME_USER_PREFERENCE + " set " + FIELDS_LIST_USER_PREFERENCE[0] + "=" + selectedFormatId + " where "
				+ FIELDS_LIST_USER_PREFERENCE[1] + "='" + DATA_FORMAT_KEY + "'");
		// Marking the transaction successful before endTransaction keeps the update; the database
		// stays open afterwards.
		iDataBase.setTransactionSuccessful();
		iDataBase.endTransaction();
	}

	/**
	 * Gets a string representation of the date format chosen in the user
	 * preferences
	 * 
	 * @return String The representation of date format from DB
	 */

	public String getSelectedFormat() {
		String selectedFormat = null;
		IDataBase iDataBase = dbManager.getDataBase();
		iDataBase.open();
		Cursor cursor = iDataBase.select(TABLE_NAME_USER_PREFERENCE, new String[] { FIELDS_LIST_USER_PREFERENCE[0] }, FIELDS_LIST_USER_PREFERENCE[1]
				+ "= '" + DATA_FORMAT_KEY + "';");
		if ((cursor != null) && (cursor.moveToFirst())) {
			// Caches the stored id for getSelectedFormatId even if the second lookup then finds
			// nothing.
			selectedFormatId = cursor.getString(0);
			cursor.close();
			// Second lookup compares the id unquoted against format_id; example: a stored value 2
			// selects format_descrip where format_id=2.
			cursor = iDataBase.select(TABLE_NAME_DATA_FORMAT, new String[] { FIELDS_LIST_DATA_FORMAT[1] }, FIELDS_LIST_DATA_FORMAT[0] + "="
					+ selectedFormatId);
			if ((cursor != null) && (cursor.moveToFirst())) {
				selectedFormat = cursor.getString(0);
				cursor.close();
			}
		}
		// Null when either the preference row or the matching format row is missing.
		return selectedFormat;
	}

	/**
	 * Gets a boolean answer does a pin match with the hash of the site.
	 * Calculates CRC for PIN, public key, and compares (PIN CRC XOR Public key
	 * CRC) with the PIN hash of the site
	 * 
	 * @param site
	 *            The current site
	 * @param pin
	 *            The string representation of PIN
	 * @return boolean The result of equality
	 */

	public boolean isPinRight(Site site, String pin) {
		boolean res = false;
		// Without a public key no hash can be built, so the PIN is always rejected.
		if (site.getPublicKey() == null) {
			return res;
		}

		// CRC32 of the entered PIN XOR CRC32 of the public key; the int cast keeps the low 32
		// bits, the same form changePin stores and getSite loads with getInt.
		int hashInputPin = (int) (NixCRC32.getCRC32(pin) ^ NixCRC32.getCRC32(site.getPublicKey()));

		if (site.getPinHash() == hashInputPin) {
			res = true;
		}

		return res;
	}

	/**
	 * Gets a boolean answer is a PIN expired or not
	 * 
	 * 
	 * @return boolean The result of equality
	 */

	public boolean isPinExpired(Site site) {
		// Defaults to expired: a zero expiry period and an empty or unparsable last reset time all
		// return true.
		boolean res = true;
		int daysUntilPinExpires = site.getDaysUntilPinExpires();

		if ((daysUntilPinExpires == 0)) {
			return res;
		}

		String strLastPinReset = site.getLastPinReset();

		if (strLastPinReset == null || strLastPinReset.length() < 1)
			return res;

		SimpleDateFormat format = new SimpleDateFormat(EXPIRE_DATE_FORMAT_PATTERN);

		Date dateLastPinReset = null;
		try {
			dateLastPinReset = format.parse(strLastPinReset);
		} catch (ParseException e) {
			e.printStackTrace();
			return res;
		}

		Calendar calLastPinReset = Calendar.getInstance();
		// Example: a reset 10 days ago with 30 days until expiry puts the limit 20 days ahead, so
		// now is before it and the result is false; with 5 days the limit has passed and true is
		// kept.
		calLastPinReset.setTime(dateLastPinReset);

		// Get current time to compare
		Calendar calCurTime = Calendar.getInstance();

		// Get last pin reset time + daysUntilPinExpires
		calLastPinReset.add(Calendar.DAY_OF_MONTH, daysUntilPinExpires);

		// If now is still before the expiry time, the PIN has not expired
		if (calCurTime.before(calLastPinReset)) {
			res = false;
		}

		return res;
	}

	/**
	 * Sets a new PIN in db. After this action the flag pin reset should be set
	 * to false. Also insert into site_environment new hash of PIN
	 * 
	 * @param curSite
	 *            The current site
	 * @param newPIN
	 *            input PIN
	 */

	public void changePin(Site curSite, String newPIN) {
		// Same hash as isPinRight, so entering newPIN afterwards matches; the public key is hashed
		// directly, so curSite must have one.
		int newHashPin = (int) (NixCRC32.getCRC32(newPIN) ^ NixCRC32.getCRC32(curSite.getPublicKey()));
		SimpleDateFormat format = new SimpleDateFormat(EXPIRE_DATE_FORMAT_PATTERN);

		Date curDate = new Date();
		// Formatted in EXPIRE_DATE_FORMAT_PATTERN so isPinExpired can parse it back; this restarts
		// the expiry period from now.
		StringBuilder now = new StringBuilder(format.format(curDate));

		ContentValues values = new ContentValues();

		values.put(FIELDS_LIST_SITE_ENVIRONMENT[0], newHashPin);
		// Index 3 (pin_reset) is cleared to "0", index 9 (last_pin_reset) becomes now, and index 0
		// (pin_hash) is replaced.
		values.put(FIELDS_LIST_SITE_ENVIRONMENT[3], "0");
		values.put(FIELDS_LIST_SITE_ENVIRONMENT[9], now.toString());

		IDataBase iDataBase = dbManager.getDataBase();
		iDataBase.open();
		iDataBase.beginTransaction();

		try {
			// A null where clause updates every site_environment row; if update throws,
			// setTransactionSuccessful is skipped, so the change is not marked to be kept.
			iDataBase.update(TABLE_NAME_SITE_ENVIRONMENT, values, null);
			iDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both paths, ending the transaction and then closing the database.
			iDataBase.endTransaction();
			iDataBase.close();
		}
	}

	/**
	 * Gets a boolean answer does a data exp date have exceeded the current date
	 * on the system
	 * 
	 * @param site
	 *            The site whose data expiration time is checked
	 * @return boolean result of comparation
	 */

	public boolean isDataExpired(Site site) {
		// Reads the time already loaded into Site by getSite instead of querying the database.
		String strDateExp = site.getDataExpirationTime();

		SimpleDateFormat format = new SimpleDateFormat(EXPIRE_DATE_FORMAT_PATTERN);

		Date dateExp = null;
		try {
			if (strDateExp != null) {
				dateExp = format.parse(strDateExp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date now = new Date();

		// A missing or unreadable time counts as expired, as in getDateExpirationTime
		return dateExp == null || dateExp.before(now);
	}

	/**
	 * This function determines does a PIN match any substring of a user name
	 * 
	 * @param site
	 *            The site with the user name and the PIN hash
	 * @return Is pin match any substring of a user name or not
	 */

	public boolean isPinSubstrUsername(Site site) {

		boolean res = false;

		String userName = site.getUserName();
		// The user name must be non-null; each window of pin_length characters is hashed like a
		// PIN and compared with the stored hash.
		int userNameLen = userName.length();
		int pinLen = site.getPinLength();

		// Example: a 7-character name with PIN length 4 gives 4 windows starting at 0 to 3; a PIN
		// longer than the name gives zero or fewer windows, so the result is false.
		int numberOfSubstrings = userNameLen - pinLen + 1;
		for (int i = 0; i < numberOfSubstrings; i++) {
			String substring = userName.substring(i, i + pinLen);
			int hashSubstring = (int) (NixCRC32.getCRC32(substring) ^ NixCRC32.getCRC32(site.getPublicKey()));
			// The loop does not stop at a match; the result only records whether any window
			// matched.
			if (hashSubstring == site.getPinHash())
				res = true;
		}

		return res;
	}

	/**
	 * Builds a string from the messages in the message queue
	 * 
	 * @return The string representation of message queue
	 */

	public String getMessageQueue() {
		String s = null;
		String msgQueue = "";
		IDataBase db = dbManager.getDataBase();
		db.open();

		// get pin. if it's 0 then site locked and we use static view of
		// message_queue
		// for this operation.
		Cursor curPin = db.select(TABLE_NAME_SITE_ENVIRONMENT, new String[] { FIELDS_LIST_SITE_ENVIRONMENT[0] }, null);
		// -1 when site_environment has no row, which still selects the live view below unless the
		// site is purged.
		int pin = -1;

		if (curPin != null && curPin.moveToFirst()) {
			pin = curPin.getInt(0);
		}
		if (curPin != null) {
			curPin.close();
		}

		Cursor cur;

		// The live view is used only when the PIN hash is nonzero and isSitePurged is false; the
		// zero hash from lockDB or a purged site selects the static view that purgeDB keeps.
		if (pin != 0 && !isSitePurged()) {
			cur = db.select(VIEW_MSG_QUEUE, null, null);
		} else {
			cur = db.select(VIEW_MSG_QUEUE_STATIC, null, null);
		}

		// With no cursor the database is closed and null is returned.
		if (cur == null) {
			db.close();
			return s;
		}

		// Builds id,payload pairs joined by "|"; example: rows (7, a) and (8, b) give 7,a|8,b, and
		// the isLast check prevents a trailing separator.
		while (cur.moveToNext()) {
			msgQueue += cur.getString(cur.getColumnIndex(MESSAGE_ID));
			msgQueue += ",";
			msgQueue += cur.getString(cur.getColumnIndex(PAYLOAD));

			if (!cur.isLast()) {
				msgQueue += "|";
			}
		}

		cur.close();

		db.close();

		// An empty queue returns null rather than an empty string.
		if (msgQueue.length() != 0) {
			return msgQueue;
		} else {
			db.close();
			return s;
		}
	}

	/**
	 * Using site code, get all info about site
	 * 
	 * @param prmSiteCode
	 *            The id of site code
	 * @return The site, or null if the code is null
	 */

	public Site getSite(String prmSiteCode) {
		Site site = null;
		// A null code returns null; otherwise a Site is always returned, keeping its defaults for
		// any row that is missing.
		if (prmSiteCode != null) {
			site = new Site();
			site.setSiteCode(prmSiteCode);
			site.setSiteDirPath(getSiteDirPath(prmSiteCode));

			Cursor cur_config = null;
			Cursor cur_environment = null;

			IDataBase iDataBase = dbManager.getDataBase();
			iDataBase.open();
			iDataBase.beginTransaction();
			try {
				// The select runs inside a transaction that is ended without being marked
				// successful, which is harmless here because it only reads.
				cur_config = iDataBase.select(TABLE_NAME_SITE_SYNC_CNFG, FIELDS_LIST_STNG, null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				iDataBase.endTransaction();
			}

			// Columns follow FIELDS_LIST_STNG order; site_purged is true only for 1, and the
			// stored site_code overwrites the code passed in.
			if ((cur_config != null) && (cur_config.moveToFirst())) {
				site.setUserName(cur_config.getString(0));
				site.setPassword(cur_config.getString(1));
				site.setPublicKey(cur_config.getString(2));
				site.setOutsideUrl(cur_config.getString(3));
				site.setInsideUrl(cur_config.getString(4));
				site.setSitePurged(cur_config.getInt(5) == 1);
				site.setSiteCode(cur_config.getString(6));
				site.setSessionId(cur_config.getString(7));
				cur_config.close();
			}

			// For the code held in R.string.codeNewSite the environment is not read, so PIN hash,
			// length and expiry settings keep Site's defaults.
			if (prmSiteCode.equals(context.getString(R.string.codeNewSite))) {
				iDataBase.close();
			} else {
				iDataBase.beginTransaction();
				try {
					cur_environment = iDataBase.select(TABLE_NAME_SITE_ENVIRONMENT, FIELDS_LIST_SITE_ENVIRONMENT, null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					iDataBase.endTransaction();
				}

				if ((cur_environment != null) && (cur_environment.moveToFirst())) {
					// Indexes follow FIELDS_LIST_SITE_ENVIRONMENT up to 12, and each flag becomes
					// true only when its column is 1.
					site.setPinHash(cur_environment.getInt(0));
					site.setPinLength(cur_environment.getInt(1));
					site.setEnableInfoButton(cur_environment.getInt(2) == 1);
					site.setPinReset(cur_environment.getInt(3) == 1);
					site.setProhibitLoginSameasPin(cur_environment.getInt(4) == 1);
					site.setEnablePinExpiration(cur_environment.getInt(5) == 1);
					site.setDataExpirationTime(cur_environment.getString(6));
					site.setProhibitPinReuse(cur_environment.getInt(7) == 1);
					site.setProhibitRepeatingPins(cur_environment.getInt(8) == 1);
					site.setLastPinReset(cur_environment.getString(9));
					site.setDaysUntilPinExpires(cur_environment.getInt(10));
					site.setPinLockoutThreshold(cur_environment.getInt(11));
					site.setAuthenticationWindow(cur_environment.getInt(12));
					cur_environment.close();
				}

				iDataBase.close();
			}

		}

		return site;
	}

	/**
	 * Saves a site.
	 * 
	 * @param site
	 *            data to save
	 */

	public void saveSite(Site site) {
		ContentValues values = new ContentValues();

		// Indexes 5 (site_purged) and 7 (session_id) are not put, so the update leaves them
		// unchanged.
		values.put(FIELDS_LIST_STNG[0], site.getUserName());
		values.put(FIELDS_LIST_STNG[1], site.getPassword());
		values.put(FIELDS_LIST_STNG[2], site.getPublicKey());
		values.put(FIELDS_LIST_STNG[3], site.getOutsideUrl());
		values.put(FIELDS_LIST_STNG[4], site.getInsideUrl());
		values.put(FIELDS_LIST_STNG[6], site.getSiteCode());

		IDataBase iDataBase = dbManager.getDataBase();
		iDataBase.open();
		iDataBase.beginTransaction();

		try {
			// A null where clause writes every site_sync_config row; nothing is inserted if the
			// table is empty.
			iDataBase.update(TABLE_NAME_SITE_SYNC_CNFG, values, null);
			iDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			iDataBase.endTransaction();
			iDataBase.close();
		}
	}

	public int getSiteSyncTimeout() {
		// -1 means the query_status_timeout row is missing or the query threw; setSiteSyncTimeout
		// relies on this value.
		int res = -1;
		Cursor cur;

		try {
			IDataBase db = dbManager.getDataBase();
			db.open();
			cur = db.select(TABLE_NAME_SITE_STATE, new String[] { FIELDS_LIST_SITE_STATE[1] }, FIELDS_LIST_SITE_STATE[0] + "= '" + SYNC_TIMEOUT_ROW
					+ "';");
			db.close();
		} catch (Exception e) {
			cur = null;
			e.printStackTrace();
		}

		if ((cur != null) && (cur.moveToFirst())) {
			res = cur.getInt(0);
			cur.close();
		}
		return res;
	}

	public String getSiteMessage() {
		Cursor cur;
		String ret = "";
		try {
			IDataBase db = dbManager.getDataBase();
			db.open();
			cur = db.select(TABLE_NAME_SITE_ENVIRONMENT, new String[] { "message" }, null);
			db.close();
		} catch (Exception e) {
			cur = null;
			e.printStackTrace();
		}

		if ((cur != null) && (cur.moveToFirst())) {
			ret = cur.getString(0);
			cur.close();
		}

		return ret;
	}

	public int getCountWrongPin() {
		// -1 when the current_pin_wrong_enters_count row is absent.
		int res = -1;

		IDataBase db = dbManager.getDataBase();
		db.open();
		Cursor cur = db.select(TABLE_NAME_SITE_STATE, new String[] { FIELDS_LIST_SITE_STATE[1] }, FIELDS_LIST_SITE_STATE[0] + "= '"
				+ COUNT_WRONG_PIN_ROW + "';");

		if ((cur != null) && (cur.moveToFirst())) {
			res = cur.getInt(0);
			cur.close();
		}
		return res;
	}

	public void setSiteSyncTimeout(int syncTimeout) {
		// Only an existing row is updated; when the row is missing nothing is written, because no
		// insert is issued.
		if (getSiteSyncTimeout() != -1) {
			String whereClause = FIELDS_LIST_SITE_STATE[0] + "= '" + SYNC_TIMEOUT_ROW + "';";

			IDataBase db = dbManager.getDataBase();
			db.open();

			ContentValues values = new ContentValues();

			values.put(FIELDS_LIST_SITE_STATE[1], syncTimeout);

			db.update(TABLE_NAME_SITE_STATE, values, whereClause);

			db.close();
		}
	}

	public void increaseCountWrongPin() {
		// Read-then-write: the stored count plus one is written back, so 2 becomes 3; if the row
		// is missing, count is -1 and the update matches no row.
		int count = getCountWrongPin();
		IDataBase db = dbManager.getDataBase();
		db.open();

		String whereClause = FIELDS_LIST_SITE_STATE[0] + "= '" + COUNT_WRONG_PIN_ROW + "';";

		ContentValues values = new ContentValues();

		values.put(FIELDS_LIST_SITE_STATE[1], count + 1);

		db.update(TABLE_NAME_SITE_STATE, values, whereClause);

		db.close();
	}

	public void resetCountWrongPin() {
		IDataBase db = dbManager.getDataBase();
		db.open();

		String whereClause = FIELDS_LIST_SITE_STATE[0] + "= '" + COUNT_WRONG_PIN_ROW + "';";
		ContentValues values = new ContentValues();
		// Writes 0 into the counter row; when the row is missing, the update matches nothing.
		values.put(FIELDS_LIST_SITE_STATE[1], 0);

		db.update(TABLE_NAME_SITE_STATE, values, whereClause);

	}

	public HashMap<String, String> getSiteData(String siteName) {
		HashMap<String, String> settings = new HashMap<String, String>();
		// escapeSql doubles quotes, so a'b becomes a''b inside the literal.
		String selectSiteSettings = "select public_key, url_public, url_private, site_code from site_sync_config where site_code = '"
				+ escapeSql(siteName) + "';";

		IDataBase db = dbManager.getDataBase();
		db.open();
		db.beginTransaction();
		Cursor cur = db.execSQLWithCursor(selectSiteSettings);
		db.setTransactionSuccessful();
		db.endTransaction();
		// Map keys are the four selected column names, and the values come from the first row.
		if (cur != null) {
			cur.moveToFirst();
			for (String s : cur.getColumnNames()) {
				settings.put(s, cur.getString(cur.getColumnIndexOrThrow(s)));
			}
			cur.close();
		}

		return settings;
	}

	public void setSiteData(HashMap<String, String> sett) {
		// Always inserts a new row using the keys public_key, URL_public, URL_private and
		// site_code; a missing key gives null, which concatenation writes as the text null inside
		// quotes.
		String insertSiteSettings = "insert into site_sync_config(public_key, url_public, url_private, site_code) values(" + "'"
				+ escapeSql(sett.get("public_key")) + "', '" + escapeSql(sett.get("URL_public")) + "', '" + escapeSql(sett.get("URL_private"))
				+ "', '" + escapeSql(sett.get("site_code")) + "');";

		IDataBase db = dbManager.getDataBase();
		db.open();
		db.beginTransaction();
		db.execSQL(insertSiteSettings);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void purgeDB() {
		// Keep the site environment, the sync config and the static message
		// queue view
		List<DBElement> listExcept = new ArrayList<DBElement>();
		// These elements are kept, so settings, PIN state and the queue used when locked or purged
		// survive the drop.
		listExcept.add(new DBElement("table", TABLE_NAME_SITE_ENVIRONMENT));
		listExcept.add(new DBElement("table", TABLE_NAME_SITE_SYNC_CNFG));
		listExcept.add(new DBElement("view", VIEW_MSG_QUEUE_STATIC));
		purgeDB(listExcept);

		IDataBase db = dbManager.getDataBase();
		db.open();
		ContentValues val = new ContentValues();
		// After the drop, site_purged is set to 1 in every config row and the session id is reset,
		// which is the state isSitePurged and getMessageQueue check.
		val.put(FIELDS_LIST_STNG[5], 1);
		db.update(TABLE_NAME_SITE_SYNC_CNFG, val, null);
		db.close();
		resetSessionId();
	}

	public void resetSessionId() {
		IDataBase db = dbManager.getDataBase();
		db.open();
		ContentValues val = new ContentValues();
		// 0 is also what getSessionId returns when no config row exists.
		val.put(FIELDS_LIST_STNG[7], 0);
		db.update(TABLE_NAME_SITE_SYNC_CNFG, val, null);
		db.close();
	}

	public int getSessionId() {
		
		int session_id = 0;
		Cursor cursor;
		
		IDataBase db = dbManager.getDataBase();
		db.open();
		
		cursor = db.select(TABLE_NAME_SITE_SYNC_CNFG, new String[]{FIELDS_LIST_STNG[7]}, null);
		
		if ((cursor != null) && (cursor.moveToFirst())) {
			session_id = cursor.getInt(cursor.getColumnIndex(FIELDS_LIST_STNG[7]));
			cursor.close();
		}		
		return session_id;
	}
	
	public boolean isSitePurged() {
		boolean valid = true;
		boolean purged = false;
		Cursor cur;
		int pin_hash = -1;

		IDataBase db = dbManager.getDataBase();
		db.open();

		cur = db.select(TABLE_NAME_SITE_SYNC_CNFG, new String[] { FIELDS_LIST_STNG[5] }, null);

		if ((cur != null) && (cur.moveToFirst())) {
			if (cur.getInt(cur.getColumnIndex(FIELDS_LIST_STNG[5])) == 1) {
				purged = true;
			} else {
				purged = false;
			}
		}
		if (cur != null) {
			cur.close();
		}

		cur = db.select(TABLE_NAME_SITE_ENVIRONMENT, new String[] { FIELDS_LIST_SITE_ENVIRONMENT[0] }, null);

		if ((cur != null) && (cur.moveToFirst())) {
			pin_hash = cur.getInt(cur.getColumnIndex(FIELDS_LIST_SITE_ENVIRONMENT[0]));
			cur.close();
		}

		// True only when site_purged is 1 and pin_hash is nonzero; with no environment row
		// pin_hash stays -1, so the flag alone decides; example: flag 1 with hash 0 from lockDB
		// gives false.
		valid = purged == false ? false : pin_hash == 0 ? false : true;

		return valid;
	}

	public boolean isSiteNew(Context ctx, String siteCode) {
		// compareTo gives 0 only for equal strings, so this is an exact match; a null siteCode
		// throws NullPointerException.
		return siteCode.compareTo(ctx.getString(R.string.codeNewSite)) == 0;
	}

	public void setStateUnpurged() {
		IDataBase db = dbManager.getDataBase();
		db.open();
		ContentValues values = new ContentValues();

		// Clears the flag purgeDB sets, in every config row; an update failure is only printed.
		values.put(FIELDS_LIST_STNG[5], 0);

		try {
			db.update(TABLE_NAME_SITE_SYNC_CNFG, values, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public void lockDB() {
		IDataBase db = dbManager.getDataBase();
		db.open();
		ContentValues values = new ContentValues();

		// A zero pin_hash makes getMessageQueue use the static view and makes isSitePurged return
		// false.
		values.put(FIELDS_LIST_SITE_ENVIRONMENT[0], 0);

		try {
			db.update(TABLE_NAME_SITE_ENVIRONMENT, values, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public String getSupportContact() {
		IDataBase db = dbManager.getDataBase();
		db.open();
		// Reads string1 of the row whose string_id is '1'; the result is null when no such row
		// exists.
		String whereClause = FIELDS_LIST_STRINGS[0] + "= '1';";
		Cursor cur = db.select(TABLE_NAME_STRINGS, new String[] { FIELDS_LIST_STRINGS[1] }, whereClause);
		String res = null;
		if ((cur != null) && (cur.moveToFirst())) {
			res = cur.getString(0);
			cur.close();
		}

		db.close();

		return res;
	}

	// Help-methods

	/**
	 * Doubles single quotes so the value can be used inside a quoted SQL
	 * literal
	 */

	private static String escapeSql(String value) {
		// Example: it's becomes it''s; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Drops all tables, views, triggers and indexes of the database that are
	 * not contained in listExceptElements
	 * 
	 * @param listExceptElements
	 *            List of exceptions
	 */

	private void purgeDB(List<DBElement> listExceptElements) {
		List<DBElement> elements = new ArrayList<DBElement>();
		IDataBase database = dbManager.getDataBase();
		database.open();
		// sqlite_master lists every table, view, index and trigger by type and name.
		Cursor cur = database.select("sqlite_master", new String[] { "type", "name" }, null);
		try {
			if (cur.moveToFirst()) {
				do {
					String typeDBElement = cur.getString(0);
					String nameDBElement = cur.getString(1);
					DBElement dbElement = new DBElement(typeDBElement, nameDBElement);
					// Exclusion relies on DBElement's equality matching the type and name pairs
					// built by the caller.
					if (!listExceptElements.contains(dbElement)) {
						elements.add(dbElement);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}

		// Elements are collected first and dropped only after the cursor is closed, so the catalog
		// is not changed while it is being read.
		for (DBElement element : elements) {
			String querySites = null;
			if (element.getType().equalsIgnoreCase("table")) {
				// The name is placed unquoted after the keyword; IF EXISTS means an element that
				// is already gone, such as an index dropped together with its table, causes no
				// error.
				querySites = MessageFormat.format("DROP TABLE IF EXISTS {0}", element.getName());
			} else if (element.getType().equalsIgnoreCase("view")) {
				querySites = MessageFormat.format("DROP VIEW IF EXISTS {0}", element.getName());
			} else if (element.getType().equalsIgnoreCase("trigger")) {
				querySites = MessageFormat.format("DROP TRIGGER IF EXISTS {0}", element.getName());
			} else if (element.getType().equalsIgnoreCase("index")) {
				querySites = MessageFormat.format("DROP INDEX IF EXISTS {0}", element.getName());
			}
			Log.v("--querySites--", querySites);
			// sqlite_stat1 appears in sqlite_master but is never dropped here.
			if (!"sqlite_stat1".equals(element.getName())) {
				database.execSQL(querySites);
			}
		}
	}
	
	private final String GET_PROHIBITED_PINS = "select * from prohibited_pins";
	
	public Set<String> getProhibitedPins() {
		// Adds the first column of every prohibited_pins row; duplicates collapse in the set, and
		// an empty table gives an empty set.
		HashSet<String> pins = new HashSet<String>();
		
		IDataBase base = DBManager.getInstance().getDataBase();
		base.open();
		
		Cursor cursor = base.execSQLWithCursor(GET_PROHIBITED_PINS);
		
		if ((cursor != null) && (cursor.moveToFirst())) {
			do {
				pins.add(cursor.getString(0));
			}while (cursor.moveToNext());
			cursor.close();
		}
		
		return pins;
	}
}
