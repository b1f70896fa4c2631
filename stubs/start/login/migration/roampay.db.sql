PRAGMA user_version = 40;
CREATE TABLE Products (title TEXT, subTitle TEXT, price TEXT, isTaxable INTEGER, taxRate TEXT, priceIncludesTax INTEGER, itemNumber TEXT, newFlag INTEGER, isQuick INTEGER, description TEXT, features TEXT, imagePath TEXT);
INSERT INTO Products VALUES ('Coffee', 'Large', '3.50', 1, '8.25', 0, 'C-100', 0, 0, 'Fresh brewed coffee', '', '');
INSERT INTO Products VALUES ('Bagel', 'Plain', '2.25', 1, '8.25', 0, 'B-200', 0, 0, 'Toasted bagel', '', '');
INSERT INTO Products VALUES ('Tip jar', '', '1.00', 0, '0', 0, 'Q-1', 0, 1, 'Quick item, not migrated', '', '');
