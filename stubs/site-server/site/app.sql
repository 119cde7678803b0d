-- The app's own tables and views of a synced site. The site server fills in ${SITE_CODE},
-- ${SESSION_ID}, ${PIN_HASH} (NixCRC32(PIN) XOR NixCRC32(public key)) for the user that syncs, and
-- ${NOW} (the time it serves the script, yyyy-MM-dd HH:mm:ss).
UPDATE site_sync_config SET site_code = '${SITE_CODE}', session_id = '${SESSION_ID}', site_purged = 0;
DROP TABLE IF EXISTS site_environment;
CREATE TABLE site_environment (pin_hash INTEGER, pin_length INTEGER, enable_info_button INTEGER,
  pin_reset INTEGER, prohibit_login_sameas_pin INTEGER, enable_pin_expiration INTEGER,
  data_expiration_time TEXT, prohibit_pin_reuse INTEGER, prohibit_repeating_pins INTEGER,
  last_pin_reset TEXT, days_until_pin_expires INTEGER, pin_lockout_threshold INTEGER,
  authentication_window INTEGER, message TEXT, enable_prohibited_pins INTEGER);
INSERT INTO site_environment VALUES (${PIN_HASH}, 4, 1, 0, 0, 1, '2099-12-31 11:00:00', 1, 1,
  '${NOW}', 90, 3, 5, 'Welcome to the sample site.', 1);
DROP TABLE IF EXISTS site_state;
CREATE TABLE site_state (key TEXT PRIMARY KEY, value INTEGER);
INSERT INTO site_state VALUES ('current_pin_wrong_enters_count', 0);
INSERT INTO site_state VALUES ('query_status_timeout', 60);
DROP TABLE IF EXISTS strings;
CREATE TABLE strings (string_id INTEGER PRIMARY KEY, string1 TEXT);
INSERT INTO strings VALUES (1, '1-800-555-0199');
DROP TABLE IF EXISTS date_formats;
CREATE TABLE date_formats (format_id INTEGER PRIMARY KEY, format_descrip TEXT);
INSERT INTO date_formats VALUES (0, 'MM/DD/YYYY');
INSERT INTO date_formats VALUES (1, 'DD.MM.YYYY');
INSERT INTO date_formats VALUES (2, 'YYYY-MM-DD');
DROP VIEW IF EXISTS v_date_formats;
CREATE VIEW v_date_formats AS SELECT format_id, format_descrip FROM date_formats;
DROP TABLE IF EXISTS user_preference;
CREATE TABLE user_preference (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO user_preference VALUES ('date_format', '0');
DROP TABLE IF EXISTS prohibited_pins;
CREATE TABLE prohibited_pins (pin TEXT);
INSERT INTO prohibited_pins VALUES ('1234');
INSERT INTO prohibited_pins VALUES ('0000');
DROP TABLE IF EXISTS message_queue;
CREATE TABLE message_queue (msg_id INTEGER PRIMARY KEY, payload TEXT);
DROP VIEW IF EXISTS v_message_queue;
CREATE VIEW v_message_queue AS SELECT msg_id, payload FROM message_queue;
DROP VIEW IF EXISTS v_message_queue_static;
CREATE VIEW v_message_queue_static AS SELECT 0 AS msg_id, 'site locked' AS payload;
