-- Bundled station database (assets/ituner.sqlite), made with:
--   sqlite3 src/main/assets/ituner.sqlite < src/main/sql/ituner.sql
-- Tables and columns are those of the greenDAO classes in db/greendao (schema 1020000).
-- DatabaseManager checks the settings row setting_key.database_version; greenDAO's open helper
-- checks user_version.

PRAGMA page_size = 1024;
PRAGMA user_version = 1020000;

BEGIN TRANSACTION;

-- Catalogue

CREATE TABLE "country" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT,"CODE" TEXT,"USE_STATES" INTEGER,"SHOW_IN_LIST" INTEGER);
CREATE TABLE "state" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT,"COUNTRY" INTEGER);
CREATE TABLE "city" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT,"STATE" INTEGER,"COUNTRY" INTEGER,"LATITUDE" REAL,"LONGITUDE" REAL);
CREATE TABLE "genre" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT);
CREATE TABLE "stream" ("ID" INTEGER PRIMARY KEY ,"URL" TEXT,"RANK" INTEGER,"QUALITY" INTEGER,"RADIO" INTEGER);
CREATE TABLE "radio" ("ID" INTEGER PRIMARY KEY ,"ORD" INTEGER,"NAME" TEXT,"IMAGE_URL" TEXT,"HIDDEN" INTEGER,"HAS_METADATA" INTEGER,"IGNORE_METADATA" INTEGER,"GEOLOCATION_CODES" TEXT,"COUNTRY" INTEGER);
CREATE TABLE "radios_cities" ("RADIO" INTEGER,"CITY" INTEGER,"FREQUENCY" TEXT);
CREATE UNIQUE INDEX IDX_radios_cities_RADIO_CITY ON radios_cities ("RADIO","CITY");
CREATE TABLE "radios_genres" ("RADIO" INTEGER,"GENRE" INTEGER);
CREATE UNIQUE INDEX IDX_radios_genres_RADIO_GENRE ON radios_genres ("RADIO","GENRE");
CREATE TABLE "radio_list" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT,"RANK" INTEGER);
CREATE TABLE "radio_list_detail" ("RANK" INTEGER,"RADIO" INTEGER,"RADIO_LIST" INTEGER);
CREATE UNIQUE INDEX IDX_radio_list_detail_RADIO_LIST_RADIO ON radio_list_detail ("RADIO_LIST","RADIO");

-- User data (kept across database updates by DatabaseManager: user_selected_entities, tops, podcasts)

CREATE TABLE "podcasts" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT,"ARTIST" TEXT,"DESCRIPTION" TEXT,"IMAGE_URL" TEXT);
CREATE TABLE "tops" ("ID" INTEGER PRIMARY KEY ,"NAME" TEXT,"ARTIST" TEXT,"IMAGE_URL" TEXT,"STREAM_URL" TEXT,"COUNTRY_CODE" TEXT);
CREATE TABLE "user_selected_entities" ("ID" INTEGER,"TYPE" INTEGER,"SUBTYPE" INTEGER,"TIMESTAMP" INTEGER);
CREATE UNIQUE INDEX IDX_user_selected_entities_ID_TYPE_SUBTYPE ON user_selected_entities ("ID","TYPE","SUBTYPE");
CREATE TABLE "settings" ("KEY" TEXT PRIMARY KEY NOT NULL ,"VALUE" TEXT);
CREATE TABLE "operations" ("OBJECT_ID" TEXT,"OPERATION_TYPE" INTEGER,"OBJECT_TYPE" INTEGER,"TIMESTAMP" INTEGER);
CREATE UNIQUE INDEX IDX_operations_OBJECT_ID_OPERATION_TYPE_OBJECT_TYPE_TIMESTAMP ON operations ("OBJECT_ID","OPERATION_TYPE","OBJECT_TYPE","TIMESTAMP");

-- Statistics waiting to be sent

CREATE TABLE "app_usage_events" ("ID" INTEGER PRIMARY KEY AUTOINCREMENT ,"SESSION_ID" TEXT,"DATE" TEXT,"STARTUP" INTEGER);
CREATE TABLE "app_playback_events" ("ID" INTEGER PRIMARY KEY AUTOINCREMENT ,"RADIO" INTEGER,"START_DATE" TEXT,"PLAY_DATE" TEXT,"END_DATE" TEXT,"SUCCESS" INTEGER,"STREAM" INTEGER,"STREAM_URL" TEXT,"METADATA" INTEGER,"ERROR_DOMAIN" TEXT,"ERROR_CODE" TEXT,"ERROR_DESCRIPTION" TEXT);
CREATE TABLE "app_song_events" ("ID" INTEGER PRIMARY KEY AUTOINCREMENT ,"RADIO" INTEGER,"SONG" INTEGER,"METADATA" TEXT,"START_DATE" TEXT,"END_DATE" TEXT,"WAS_ZAPPING" INTEGER);
CREATE TABLE "app_podcast_events" ("ID" INTEGER PRIMARY KEY AUTOINCREMENT ,"PODCAST" INTEGER,"EPISODE" INTEGER,"TIME_PLAYED" INTEGER,"START_DATE" TEXT,"PLAY_DATE" TEXT,"SUCCESS" INTEGER);

INSERT INTO "settings" ("KEY", "VALUE") VALUES ('setting_key.database_version', '1.20.0');

-- Countries (only the United States lists its cities by state)
INSERT INTO "country" ("ID", "NAME", "CODE", "USE_STATES", "SHOW_IN_LIST") VALUES (1, 'United States', 'us', 1, 1);
INSERT INTO "country" ("ID", "NAME", "CODE", "USE_STATES", "SHOW_IN_LIST") VALUES (2, 'Portugal', 'pt', 0, 1);
INSERT INTO "country" ("ID", "NAME", "CODE", "USE_STATES", "SHOW_IN_LIST") VALUES (3, 'United Kingdom', 'gb', 0, 1);

INSERT INTO "state" ("ID", "NAME", "COUNTRY") VALUES (1, 'California', 1);
INSERT INTO "state" ("ID", "NAME", "COUNTRY") VALUES (2, 'New York', 1);

INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (1, 'Los Angeles', 1, 1, 34.0522, -118.2437);
INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (2, 'San Francisco', 1, 1, 37.7749, -122.4194);
INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (3, 'New York', 2, 1, 40.7128, -74.006);
INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (4, 'Lisboa', NULL, 2, 38.7223, -9.1393);
INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (5, 'Porto', NULL, 2, 41.1579, -8.6291);
INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (6, 'London', NULL, 3, 51.5074, -0.1278);
INSERT INTO "city" ("ID", "NAME", "STATE", "COUNTRY", "LATITUDE", "LONGITUDE") VALUES (7, 'Manchester', NULL, 3, 53.4808, -2.2426);

INSERT INTO "genre" ("ID", "NAME") VALUES (1, 'Pop');
INSERT INTO "genre" ("ID", "NAME") VALUES (2, 'Rock');
INSERT INTO "genre" ("ID", "NAME") VALUES (3, 'News');
INSERT INTO "genre" ("ID", "NAME") VALUES (4, 'Jazz');

-- Radios; images are looked up on the stand-in server under /radios/ (/tvos_radios/ on TV)
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (1, 1, 'Pacific Pop FM', 'http://127.0.0.1:18080/radios/1.png', 0, 1, 0, '', 1);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (2, 2, 'Golden Gate Rock', 'http://127.0.0.1:18080/radios/2.png', 0, 1, 0, '', 1);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (3, 3, 'Empire News Radio', 'http://127.0.0.1:18080/radios/3.png', 0, 0, 0, '', 1);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (4, 1, 'Rádio Tejo', 'http://127.0.0.1:18080/radios/4.png', 0, 1, 0, '', 2);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (5, 2, 'Porto Jazz', 'http://127.0.0.1:18080/radios/5.png', 0, 1, 0, '', 2);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (6, 1, 'Thames Rock', 'http://127.0.0.1:18080/radios/6.png', 0, 1, 0, '', 3);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (7, 2, 'London Jazz Live', 'http://127.0.0.1:18080/radios/7.png', 0, 1, 0, '', 3);
INSERT INTO "radio" ("ID", "ORD", "NAME", "IMAGE_URL", "HIDDEN", "HAS_METADATA", "IGNORE_METADATA", "GEOLOCATION_CODES", "COUNTRY") VALUES (8, 3, 'Manchester Beat', 'http://127.0.0.1:18080/radios/8.png', 0, 1, 0, '', 3);

-- Streams; URL holds the address in the stored form GDAOStream.deObfuscate() reads for (ID, RADIO),
-- written with standin.StreamUrls.obfuscate. The plain address is in the comment above each row.
-- stream 1 (radio 1): http://127.0.0.1:18080/streams/direct.mp3
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (1, 'Jw4UdiUCKTAKPAM/CD9yMQosBzMLEik+CQIHcgsFfzwiDgwqHxF3PAp0FDYlKxAsIgVzMiUCC3s=', 1, 128, 1);
-- stream 2 (radio 2): http://127.0.0.1:18080/streams/station.pls
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (2, 'LQQefC8IIzoANgk1AjV4OwAmDTkBGCM0AwgNeAEPdTYoBAYgFRt9NgB/AnwVFB48Ln54OS8LNDY=', 1, 128, 2);
-- stream 3 (radio 3): http://127.0.0.1:18080/streams/station.m3u
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (3, 'dl9FJ3RTeGFbbVJuWW4jYFt9VmJaQ3hvWFNWI1pULm1zX117TkAmbVskWSdOT0VndSUjYnVDWSY=', 1, 64, 3);
-- stream 4 (radio 4): http://127.0.0.1:18080/streams/dead
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (4, 'BSw2VAcgCxIoHiEdKh1QEygOJREpMAscKyAlUCknXR4ALC4IPTNVHihWNgg9MzVZ', 1, 128, 4);
-- stream 5 (radio 4): http://127.0.0.1:18080/streams/direct.mp3
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (5, 'MCcoSQEWMAgaNwg+IS9JAjElMwM1IjwJTBdDbjAQOAk9Rwk2ATNVAz1QJBM6Fw1vY0JQLGcJAng=', 2, 128, 4);
-- stream 6 (radio 5): http://127.0.0.1:18080/streams/station.pls
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (6, 'QnBqAnlnZ3ZEQEJ6Q3oSczpMNlpFcht+Yz53G2BSKHZgX0l6dVgfCj5HXh0oYGhAUTsHDlRNW3M=', 1, 128, 5);
-- stream 7 (radio 5): http://127.0.0.1:18080/streams/direct.mp3
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (7, 'TUdnPG9PRlZlczBZUHosbkwVOld6a2kMSkI9KGk6M1R/THFldlMPdmYUSQ9EeV9XaHQQe0xzUxc=', 2, 64, 5);
-- stream 8 (radio 6): http://127.0.0.1:18080/streams/direct.mp3
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (8, 'eFZuBV9YD0NHbEh1WxNaQG5AUhRdRwZxfiheD0NSF2ZeWWF1ZmQ/EH4zTlh6T2ZwXmE+S0tNQgY=', 1, 192, 6);
-- stream 9 (radio 7): http://127.0.0.1:18080/streams/station.m3u
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (9, 'Zm8JPlNpWUFiKxB1V2gcLWdCE0dHA0t4em5UE0xpKVhgQH89UG0WaW4qRRFYQWJ0cQAAdXJ/Wwc=', 1, 128, 7);
-- stream 10 (radio 8): http://127.0.0.1:18080/streams/station.pls
INSERT INTO "stream" ("ID", "URL", "RANK", "QUALITY", "RADIO") VALUES (10, 'XGhpCkAYN3dYZmAuaFxrSEswaHh1c3dSQ2NcG0RGASZgf2BydkM3VkAnczlHZ2t9fxQsTmFPfls=', 1, 96, 8);

INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (1, 1, '98.7 FM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (2, 2, '104.5 FM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (3, 3, '880 AM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (4, 4, '91.6 FM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (5, 5, '');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (6, 6, '97.3 FM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (7, 6, '102.2 FM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (7, 7, '106.1 FM');
INSERT INTO "radios_cities" ("RADIO", "CITY", "FREQUENCY") VALUES (8, 7, '');

INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (1, 1);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (2, 2);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (3, 3);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (4, 1);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (4, 3);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (5, 4);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (6, 2);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (7, 4);
INSERT INTO "radios_genres" ("RADIO", "GENRE") VALUES (8, 1);

INSERT INTO "radio_list" ("ID", "NAME", "RANK") VALUES (1, 'Featured', 1);

INSERT INTO "radio_list_detail" ("RANK", "RADIO", "RADIO_LIST") VALUES (1, 1, 1);
INSERT INTO "radio_list_detail" ("RANK", "RADIO", "RADIO_LIST") VALUES (2, 4, 1);
INSERT INTO "radio_list_detail" ("RANK", "RADIO", "RADIO_LIST") VALUES (3, 6, 1);
INSERT INTO "radio_list_detail" ("RANK", "RADIO", "RADIO_LIST") VALUES (4, 7, 1);

COMMIT;
