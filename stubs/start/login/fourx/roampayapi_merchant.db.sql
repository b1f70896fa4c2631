CREATE TABLE OfflineTransactions (Amount TEXT, CardNumber TEXT, Expiry TEXT);
INSERT INTO OfflineTransactions VALUES ('12.00', '4111111111111111', '1230');
INSERT INTO OfflineTransactions VALUES ('3.50', '5500005555555559', '0629');
