CREATE TABLE IF NOT EXISTS locations (time INTEGER, runtime INTEGER, latitude REAL, longitude REAL, altitude REAL, speed REAL, bearing REAL, accuracyH INTEGER, accuracyV INTEGER, provider TEXT);
CREATE TABLE IF NOT EXISTS measures (time INTEGER, runtime INTEGER, identifier TEXT, type TEXT, value TEXT);
CREATE TABLE IF NOT EXISTS medias (filename TEXT, type TEXT, runtime INTEGER, latitude REAL, longitude REAL, altitude REAL, accuracyH INTEGER, accuracyV INTEGER);
CREATE TABLE IF NOT EXISTS metadata (metaKey TEXT, metaValue TEXT);
CREATE INDEX IF NOT EXISTS idx_measures_identifier_time ON measures (identifier, time);
