-- Bundled units database (R.raw.units), the smallest one that exercises every job of the app.
-- The build (tools/android-res.sh) runs `sqlite3 target/generated-res/raw/units.db < units.sql`;
-- UnitDatabaseHelper copies the result to the app's database on first use.
--
-- Conversion (UnitConverter.computeConversion): base = input*Value + ValueShift,
-- result = (base - to.ValueShift) / to.Value; when exactly one of the two units has Inverse=1
-- the base is replaced by its reciprocal first. Each category has a reference unit of Value 1.
-- Values are stored as TEXT (as UnitDao writes them) in their shortest round-trip decimal form,
-- so cursor.getDouble gives back exactly the intended double.
-- c_numbers: Value is the number base, 0 = Roman numerals (RomanConverter).

PRAGMA user_version = 1;  -- UnitDatabaseHelper opens the file as schema version 1

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- VersionNumber must stay >= 15 (DatabaseProvider deletes and re-copies 10..14) and below 1000;
-- Details 'SemiLite' turns on the category list's show-more toggle (checkLanguageVersion adds
-- 1000). When Language differs from the chosen language, checkLanguageVersion rewrites the
-- category names and descriptions from LocalizedNames by Ident.
CREATE TABLE Version (
  [_id] INTEGER PRIMARY KEY,
  [VersionNumber] INTEGER,
  [Language] TEXT,
  [Details] TEXT
);
INSERT INTO Version (_id, VersionNumber, Language, Details) VALUES (1, 15, 'en', 'SemiLite');

-- Visibility 1 marks the user's custom categories (CategoryManager.createCustomCategoryAdapter);
-- Hidden 1 categories appear only through show-more and Manage. Position follows the English
-- names alphabetically, the order checkLanguageVersion gives them after a language change.
CREATE TABLE Categories (
  [_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [Name] TEXT,
  [Visibility] INTEGER DEFAULT 0,
  [Hidden] INTEGER DEFAULT 0,
  [Position] INTEGER,
  [Description] TEXT,
  [Ident] TEXT
);
INSERT INTO Categories (_id, Name, Visibility, Hidden, Position, Description, Ident) VALUES
  (1, 'Length',               0, 0, 3, 'metre, kilometre, inch, foot, yard, mile',                          'c_length'),
  (2, 'Mass',                 0, 0, 4, 'kilogram, gram, tonne, pound, ounce',                               'c_mass'),
  (3, 'Temperature',          0, 0, 6, 'Celsius, Fahrenheit, kelvin',                                       'c_temperature'),
  (4, 'Temperature interval', 0, 1, 7, 'Celsius degree, Fahrenheit degree, kelvin, Rankine degree',         'c_temperature_interval'),
  (5, 'Fuel efficiency',      0, 0, 2, 'litre/100 km, kilometre/litre, mile/gallon (US), mile/gallon (UK)', 'c_fuel_efficiency'),
  (6, 'Numbers',              0, 0, 5, 'decimal, binary, octal, hexadecimal, Roman numerals',               'c_numbers'),
  (7, 'Currency',             0, 0, 1, 'US dollar, euro, pound sterling, yen, Canadian dollar',             'c_currency');

-- One unit table per category, exactly as UnitDao.insertCategory creates it.
CREATE TABLE Cat1 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));
CREATE TABLE Cat2 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));
CREATE TABLE Cat3 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));
CREATE TABLE Cat4 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));
CREATE TABLE Cat5 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));
CREATE TABLE Cat6 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));
CREATE TABLE Cat7 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id));

-- Length: reference metre.
INSERT INTO Cat1 (_id, Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin) VALUES
  (1, 'Metre',      'Metro',      'Meter',      'm',  1, 1, '1',      '0', 0, 0, 0, ''),
  (2, 'Kilometre',  'Kilómetro',  'Kilometer',  'km', 1, 2, '1000',   '0', 0, 0, 0, ''),
  (3, 'Centimetre', 'Centímetro', 'Zentimeter', 'cm', 1, 3, '0.01',   '0', 0, 0, 0, ''),
  (4, 'Mile',       'Milla',      'Meile',      'mi', 1, 4, '1609.344', '0', 0, 0, 0, ''),
  (5, 'Yard',       'Yarda',      'Yard',       'yd', 1, 5, '0.9144', '0', 0, 0, 0, ''),
  (6, 'Foot',       'Pie',        'Fuß',        'ft', 1, 6, '0.3048', '0', 0, 0, 0, ''),
  (7, 'Inch',       'Pulgada',    'Zoll',       'in', 1, 7, '0.0254', '0', 0, 0, 0, '');

-- Mass: reference kilogram.
INSERT INTO Cat2 (_id, Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin) VALUES
  (1, 'Kilogram', 'Kilogramo', 'Kilogramm', 'kg', 2, 1, '1',              '0', 0, 0, 0, ''),
  (2, 'Gram',     'Gramo',     'Gramm',     'g',  2, 2, '0.001',          '0', 0, 0, 0, ''),
  (3, 'Tonne',    'Tonelada',  'Tonne',     't',  2, 3, '1000',           '0', 0, 0, 0, ''),
  (4, 'Pound',    'Libra',     'Pfund',     'lb', 2, 4, '0.45359237',     '0', 0, 0, 0, ''),
  (5, 'Ounce',    'Onza',      'Unze',      'oz', 2, 5, '0.028349523125', '0', 0, 0, 0, '');

-- Temperature: reference kelvin; ValueShift is the kelvin value of the scale's zero.
-- Fahrenheit: Value 5/9, ValueShift 273.15 - 32*5/9 (both as doubles).
INSERT INTO Cat3 (_id, Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin) VALUES
  (1, 'Kelvin',     'Kelvin',            'Kelvin',          'K',  3, 1, '1',                  '0',                 0, 0, 0, ''),
  (2, 'Celsius',    'Celsius',    'Celsius',    '°C', 3, 2, '1',                  '273.15',            0, 0, 0, ''),
  (3, 'Fahrenheit', 'Fahrenheit', 'Fahrenheit', '°F', 3, 3, '0.5555555555555556', '255.3722222222222', 0, 0, 0, '');

-- Temperature interval: differences only, so no shifts.
INSERT INTO Cat4 (_id, Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin) VALUES
  (1, 'Kelvin',            'Kelvin',           'Kelvin',          'K',  4, 1, '1',                  '0', 0, 0, 0, ''),
  (2, 'Degree Celsius',    'Grado Celsius',    'Grad Celsius',    '°C', 4, 2, '1',                  '0', 0, 0, 0, ''),
  (3, 'Degree Fahrenheit', 'Grado Fahrenheit', 'Grad Fahrenheit', '°F', 4, 3, '0.5555555555555556', '0', 0, 0, 0, ''),
  (4, 'Degree Rankine',    'Grado Rankine',    'Grad Rankine',    '°R', 4, 4, '0.5555555555555556', '0', 0, 0, 0, '');

-- Fuel efficiency: reference kilometres per litre. Litres per 100 km is inverse:
-- 5 L/100 km -> 5*0.01 = 0.05 -> 1/0.05 = 20 km/L. Miles per gallon: 1.609344 km / gallon.
INSERT INTO Cat5 (_id, Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin) VALUES
  (1, 'Kilometres per litre',      'Kilómetros por litro',      'Kilometer pro Liter',   'km/L',     5, 1, '1',                  '0', 0, 0, 0, ''),
  (2, 'Litres per 100 kilometres', 'Litros por 100 kilómetros', 'Liter pro 100 Kilometer', 'L/100 km', 5, 2, '0.01',               '0', 1, 0, 0, ''),
  (3, 'Miles per gallon (US)',     'Millas por galón (EE. UU.)', 'Meilen pro Gallone (US)', 'mpg (US)', 5, 3, '0.425143707430272',  '0', 0, 0, 0, ''),
  (4, 'Miles per gallon (UK)',     'Millas por galón (imperial)', 'Meilen pro Gallone (UK)', 'mpg (UK)', 5, 4, '0.3540061899346471', '0', 0, 0, 0, '');

-- Numbers: Value is the base (0 = Roman numerals); RomanConverter rounds it to an int and puts
-- the unit Name into its error text ("invalid Hexadecimal number").
INSERT INTO Cat6 (_id, Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin) VALUES
  (1, 'Decimal',        'Decimal',         'Dezimal',         'dec',     6, 1, '10', '0', 0, 0, 0, ''),
  (2, 'Binary',         'Binario',         'Binär',           'bin',     6, 2, '2',  '0', 0, 0, 0, ''),
  (3, 'Octal',          'Octal',           'Oktal',           'oct',     6, 3, '8',  '0', 0, 0, 0, ''),
  (4, 'Hexadecimal',    'Hexadecimal',     'Hexadezimal',     'hex',     6, 4, '16', '0', 0, 0, 0, ''),
  (5, 'Roman numerals', 'Números romanos', 'Römische Zahlen', 'I V X',   6, 5, '0',  '0', 0, 0, 0, '');

-- Currency (Cat7): no units; the currency update (UnitConverter.updateCurrencyRates) fills it.

-- Created the same way UnitDao.insertSuggestion does, so hasSuggestions works before any
-- suggestion was made.
CREATE TABLE IF NOT EXISTS Suggestions ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [Abbreviation] TEXT, [CategoryID] TEXT, [Value] TEXT, [ValueToOrigin] TEXT, [CategoryName] TEXT, [Origin] TEXT, [Locale] TEXT, [UserID] TEXT, [Attempt] INTEGER);

COMMIT;
