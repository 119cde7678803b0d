-- The data of the screens of the sample site.
DROP TABLE IF EXISTS patient;
CREATE TABLE patient (id INTEGER PRIMARY KEY, name TEXT, color TEXT, font_size INTEGER);
INSERT INTO patient VALUES (1, 'Alice Smith', '#CC0000', 18);
INSERT INTO patient VALUES (2, 'Bob Jones', '#006600', 14);
INSERT INTO patient VALUES (3, 'Carol White', '#000099', 14);
DROP TABLE IF EXISTS click_counter;
CREATE TABLE click_counter (clicks INTEGER, holds INTEGER);
INSERT INTO click_counter VALUES (0, 0);
-- web.mvxml and search.mvxml
DROP TABLE IF EXISTS contact;
CREATE TABLE contact (id INTEGER PRIMARY KEY, name TEXT, phone TEXT, email TEXT);
INSERT INTO contact VALUES (1, 'Dr. Dana Reed', '555-123-4567', 'dana.reed@example.org');
DROP TABLE IF EXISTS web_choice;
CREATE TABLE web_choice (patient_id INTEGER);
INSERT INTO web_choice VALUES (0);
DROP TABLE IF EXISTS typed;
CREATE TABLE typed (field TEXT, text TEXT);
