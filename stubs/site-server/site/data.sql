-- The data of the screens of the sample site.
DROP TABLE IF EXISTS patient;
CREATE TABLE patient (id INTEGER PRIMARY KEY, name TEXT, color TEXT, font_size INTEGER);
INSERT INTO patient VALUES (1, 'Alice Smith', '#CC0000', 18);
INSERT INTO patient VALUES (2, 'Bob Jones', '#006600', 14);
INSERT INTO patient VALUES (3, 'Carol White', '#000099', 14);
DROP TABLE IF EXISTS click_counter;
CREATE TABLE click_counter (clicks INTEGER, holds INTEGER);
INSERT INTO click_counter VALUES (0, 0);
-- Times the Details tab of the patient screens was chosen.
DROP TABLE IF EXISTS tab_visit;
CREATE TABLE tab_visit (visits INTEGER);
INSERT INTO tab_visit VALUES (0);
