-- Stand-in for the vendor's MySQL server (database TNE), for MariaDB on this machine.
-- Only the tables the program uses for "check for new version" and the activity log.
-- It holds no licence tables: every licence query against it fails, so the licence check refuses.
CREATE DATABASE IF NOT EXISTS TNE;
USE TNE;
CREATE TABLE IF NOT EXISTS Versions (ID INT PRIMARY KEY, Version VARCHAR(20) NOT NULL);
INSERT IGNORE INTO Versions VALUES (30, '3.0.0');
CREATE TABLE IF NOT EXISTS Activity (ID INT AUTO_INCREMENT PRIMARY KEY, Licence VARCHAR(64), TNEversion INT, ActivityType VARCHAR(64), Logged TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON TNE.* TO 'DB_USER'@'localhost';
GRANT ALL ON TNE.* TO 'DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
