-- The data of the screens of the sample site.
DROP TABLE IF EXISTS patient;
CREATE TABLE patient (id INTEGER PRIMARY KEY, name TEXT, color TEXT, font_size INTEGER);
INSERT INTO patient VALUES (1, 'Alice Smith', '#CC0000', 18);
INSERT INTO patient VALUES (2, 'Bob Jones', '#006600', 14);
INSERT INTO patient VALUES (3, 'Carol White', '#000099', 14);
DROP TABLE IF EXISTS click_counter;
CREATE TABLE click_counter (clicks INTEGER, holds INTEGER);
INSERT INTO click_counter VALUES (0, 0);
DROP TABLE IF EXISTS errlog;
CREATE TABLE errlog (code TEXT, message TEXT);
-- web.mvxml and search.mvxml
DROP TABLE IF EXISTS contact;
CREATE TABLE contact (id INTEGER PRIMARY KEY, name TEXT, phone TEXT, email TEXT);
INSERT INTO contact VALUES (1, 'Dr. Dana Reed', '555-123-4567', 'dana.reed@example.org');
DROP TABLE IF EXISTS web_choice;
CREATE TABLE web_choice (patient_id INTEGER);
INSERT INTO web_choice VALUES (0);
DROP TABLE IF EXISTS typed;
CREATE TABLE typed (field TEXT, text TEXT);
-- beds.mvxml
DROP TABLE IF EXISTS bed;
CREATE TABLE bed (id INTEGER PRIMARY KEY, patient TEXT, icon TEXT, taps INTEGER);
INSERT INTO bed VALUES (1, 'Alice Smith', 'logo.png', 0);
INSERT INTO bed VALUES (2, 'Bob Jones', 'logo.png', 0);
INSERT INTO bed VALUES (3, 'Carol White', 'logo.png', 0);
INSERT INTO bed VALUES (4, 'Dan Brown', 'none.png', 0);
INSERT INTO bed VALUES (5, 'Eve Black', 'none.png', 0);
INSERT INTO bed VALUES (6, 'Frank Green', 'none.png', 0);
INSERT INTO bed VALUES (7, 'Grace Hall', 'none.png', 0);
INSERT INTO bed VALUES (8, 'Henry King', 'none.png', 0);
INSERT INTO bed VALUES (9, 'Iris Lane', 'none.png', 0);
INSERT INTO bed VALUES (10, 'Jack Moore', 'none.png', 0);
DROP TABLE IF EXISTS ward;
CREATE TABLE ward (id INTEGER PRIMARY KEY, name TEXT, selected INTEGER);
INSERT INTO ward VALUES (1, 'North', 0);
INSERT INTO ward VALUES (2, 'South', 1);
INSERT INTO ward VALUES (3, 'East', 0);
-- Times the Details tab of the patient screens was chosen.
DROP TABLE IF EXISTS tab_visit;
CREATE TABLE tab_visit (visits INTEGER);
INSERT INTO tab_visit VALUES (0);
