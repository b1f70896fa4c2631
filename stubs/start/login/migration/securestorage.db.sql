PRAGMA user_version = 1;
CREATE TABLE config (user TEXT);
INSERT INTO config (user) VALUES ('nnhszg2V8PYIlYr+96R2oh9sb7Pc6YHSrAVLXx6cuSE=' || char(10));
