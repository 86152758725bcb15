package com.peldafen.sora.core.data

/**
 * Room type converters for [AppDatabase]. Every column is stored as a type SQLite holds natively:
 * enums by name in String columns (read back through each entity's typed getter), geometry and
 * forecasts as JSON strings, flags as Booleans. No DAO needs a conversion, which is why every
 * `getRequiredConverters()` in the DAO implementations is empty; a converted column would add
 * its pair of `@TypeConverter` functions here.
 */
class Converters
