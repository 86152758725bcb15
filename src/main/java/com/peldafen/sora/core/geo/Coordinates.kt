/*
 * Converts WGS84 latitude/longitude points to and from decimal degrees, degree-minute and
 * degree-minute-second text, UTM, MGRS/USNG, British grid references and Maidenhead locators. The
 * object holds only constants, so calls can come in any order. `format` picks one writer per
 * CoordFormat; the UTM writer uses `utmForward` and `meridionalArc`, MGRS is built on top of
 * `toUtm`, and `fromMgrs` and `parseUtm` end in the inverse `fromUtm`. `parse` tries URI pairs,
 * MGRS, Maidenhead, UTM and then free-form degrees in that order, and the first non-null result
 * wins.
 */
package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Coordinate formatting, parsing and projections in pure Kotlin. WGS84 geographic is the
 * interchange format; every projected system converts through lat/lon.
 */
object Coordinates {

    // WGS84 ellipsoid
    private const val A = 6378137.0
    /**
     * Flattening of the ellipsoid; E2 below is the first eccentricity squared derived from it, and
     * EP2 is the second eccentricity squared used in the series terms.
     */
    private const val F = 1.0 / 298.257223563
    private val E2 = F * (2 - F)
    private val EP2 = E2 / (1 - E2)
    /**
     * Central-meridian scale factor: `utmForward` multiplies by it and `fromUtm` divides by it.
     */
    private const val K0 = 0.9996

    /**
     * UTM and MGRS fall back to decimal degrees when `toUtm` returns null (latitudes outside
     * -80..84). OSGB gives a fixed message outside its box instead. QTH always asks for the
     * 8-character locator.
     */
    fun format(p: GeoPoint, fmt: CoordFormat): String = when (fmt) {
        CoordFormat.DD -> "%.5f, %.5f".format(Locale.US, p.lat, p.lon)
        CoordFormat.DMM -> "${dmm(p.lat, 'N', 'S')} ${dmm(p.lon, 'E', 'W')}"
        CoordFormat.DMS -> "${dms(p.lat, 'N', 'S')} ${dms(p.lon, 'E', 'W')}"
        CoordFormat.UTM -> toUtm(p)?.toString() ?: format(p, CoordFormat.DD)
        CoordFormat.MGRS, CoordFormat.USNG -> toMgrs(p) ?: format(p, CoordFormat.DD)
        CoordFormat.OSGB -> toOsgb(p) ?: "Outside British grid"
        CoordFormat.QTH -> toMaidenhead(p, 8)
    }

    /**
     * Carries rounding into the degree so output never shows 60 minutes: 10.9999999 gives deg 10,
     * min 59.999994, which prints as "60.000", so it becomes 11°00.000′. Zero counts as the
     * positive hemisphere.
     */
    private fun dmm(v: Double, pos: Char, neg: Char): String {
        val a = abs(v); var deg = floor(a).toInt(); var min = (a - deg) * 60
        if ("%.3f".format(Locale.US, min) == "60.000") { deg += 1; min = 0.0 }
        return String.format(Locale.US, "%d°%06.3f′%c", deg, min, if (v >= 0) pos else neg)
    }

    /**
     * Does the same carry twice: seconds that round to 60.0 bump the minutes, and minutes that
     * reach 60 bump the degree.
     */
    private fun dms(v: Double, pos: Char, neg: Char): String {
        val a = abs(v); var deg = floor(a).toInt()
        val dMin = (a - deg) * 60
        var min = floor(dMin).toInt(); var sec = (dMin - min) * 60
        if ("%.1f".format(Locale.US, sec) == "60.0") { min += 1; sec = 0.0 }
        if (min == 60) { deg += 1; min = 0 }
        return String.format(Locale.US, "%d°%02d′%04.1f″%c", deg, min, sec, if (v >= 0) pos else neg)
    }

    // ---- UTM ----------------------------------------------------------------

    fun utmZone(lat: Double, lon: Double): Int {
        // Longitude normalised to -180..180
        val lonN = ((lon + 180) % 360 + 360) % 360 - 180
        // The normalisation maps lon 190 to -170, giving zone floor(10/6)+1 = 2; lon 180 maps to
        // -180 and zone 1.
        var zone = floor((180 + lonN) / 6).toInt() + 1
        // Norway
        if (lat >= 56.0 && lat < 64.0 && lonN >= 3.0 && lonN < 12.0) zone = 32
        // Svalbard
        if (lat in 72.0..84.0) {
            // Only latitudes 72..84 (inclusive) and longitudes 0..42 get the widened odd zones;
            // other longitudes keep the zone computed above.
            zone = when {
                lonN >= 0 && lonN < 9 -> 31
                lonN >= 9 && lonN < 21 -> 33
                lonN >= 21 && lonN < 33 -> 35
                lonN >= 33 && lonN < 42 -> 37
                else -> zone
            }
        }
        return zone.coerceIn(1, 60)
    }

    /** MGRS latitude band letter (C..X, no I/O). */
    fun band(lat: Double): Char {
        // Index example: lat 45 gives floor(125/8) = 15, which is 'T'. Lat 84 gives 20, the
        // repeated 'X'. Out-of-range latitudes are clamped to 'C' or 'X'.
        val bands = "CDEFGHJKLMNPQRSTUVWXX"   // X repeats so 80°–84° also maps to X
        val idx = floor((lat + 80.0) / 8.0).toInt().coerceIn(0, 20)
        return bands[idx]
    }

    /**
     * Projects WGS84 to UTM. [forceZone], when given, evaluates the projection in that specific
     * zone's central meridian rather than the natural zone.
     */
    fun toUtm(p: GeoPoint, forceZone: Int? = null): Utm? {
        // Null outside -80..84, which is what `format` and `toMgrs` treat as "no UTM". A forced
        // zone is not range-checked.
        if (p.lat < -80.0 || p.lat > 84.0) return null
        val zone = forceZone ?: utmZone(p.lat, p.lon)
        val (e, n) = utmForward(p.lat, p.lon, zone)
        // Southern points get 10,000,000 m added so the stored northing is positive; `fromUtm`
        // subtracts it again when `north` is false.
        return Utm(zone, band(p.lat), e, if (p.lat < 0) n + 10_000_000.0 else n)
    }

    /**
     * Distance along the meridian from the equator to latitude phi (radians), as a series in E2;
     * it supplies the base northing in `utmForward`.
     */
    private fun meridionalArc(phi: Double): Double {
        val e4 = E2 * E2; val e6 = e4 * E2
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi -
            (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * phi) +
            (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * phi) -
            (35 * e6 / 3072) * sin(6 * phi))
    }

    /**
     * Returns raw easting and northing with no false northing, so southern latitudes give a
     * negative northing. Both `toUtm` and `fromMgrs` rely on that.
     */
    private fun utmForward(lat: Double, lon: Double, zone: Int): Pair<Double, Double> {
        val phi = Math.toRadians(lat)
        // Central meridian of the zone, e.g. zone 31 gives (30*6 - 180 + 3) = 3°.
        val lambda0 = Math.toRadians(((zone - 1) * 6 - 180 + 3).toDouble())
        var dLambda = Math.toRadians(lon) - lambda0
        // Wraps the longitude difference into -PI..PI so a point across the antimeridian from its
        // central meridian is measured the short way.
        while (dLambda > PI) dLambda -= 2 * PI
        while (dLambda < -PI) dLambda += 2 * PI

        // n is the prime-vertical radius of curvature; t, c and a are the standard terms of the
        // transverse Mercator series below.
        val n = A / sqrt(1 - E2 * sin(phi).pow(2))
        val t = tan(phi).pow(2)
        val c = EP2 * cos(phi).pow(2)
        val a = cos(phi) * dLambda
        val m = meridionalArc(phi)

        // Adds the 500,000 m false easting so the central meridian sits at 500 km.
        val easting = K0 * n * (a + (1 - t + c) * a.pow(3) / 6 +
            (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a.pow(5) / 120) + 500_000.0
        val northing = K0 * (m + n * tan(phi) * (a * a / 2 +
            (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
            (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a.pow(6) / 720))
        return easting to northing
    }

    /**
     * Inverse of `utmForward`: it first finds the footpoint latitude phi1 from the northing, then
     * corrects it and adds the longitude offset from the easting. Set north=false when the
     * northing includes the 10,000,000 m southern offset.
     */
    fun fromUtm(zone: Int, north: Boolean, easting: Double, northing: Double): GeoPoint {
        val x = easting - 500_000.0
        val y = if (north) northing else northing - 10_000_000.0
        // e1 and mu (the rectifying latitude) feed the series that gives footpoint latitude phi1.
        val e1 = (1 - sqrt(1 - E2)) / (1 + sqrt(1 - E2))
        val m = y / K0
        val mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256))
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
            (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
            (151 * e1.pow(3) / 96) * sin(6 * mu) + (1097 * e1.pow(4) / 512) * sin(8 * mu)

        val c1 = EP2 * cos(phi1).pow(2); val t1 = tan(phi1).pow(2)
        val n1 = A / sqrt(1 - E2 * sin(phi1).pow(2))
        val r1 = A * (1 - E2) / (1 - E2 * sin(phi1).pow(2)).pow(1.5)
        // d is the easting offset scaled by the radius and K0; the latitude and longitude
        // corrections are power series in it.
        val d = x / (n1 * K0)

        val lat = phi1 - (n1 * tan(phi1) / r1) * (d * d / 2 -
            (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d.pow(4) / 24 +
            (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d.pow(6) / 720)
        val lon = (Math.toRadians(((zone - 1) * 6 - 180 + 3).toDouble()) +
            (d - (1 + 2 * t1 + c1) * d.pow(3) / 6 +
            (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d.pow(5) / 120) / cos(phi1))
        return GeoPoint(Math.toDegrees(lat), Math.toDegrees(lon))
    }

    // ---- MGRS / USNG --------------------------------------------------------

    // 100km column letter sets for the three zone-group patterns
    private val COL_SETS = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")
    private const val ROWS = "ABCDEFGHJKLMNPQRSTUV"

    /**
     * Example: zone 38 uses set 1 ("JKLMNPQR"); easting 447645 gives colIdx 4, 'M'; northing
     * 4968345 gives (49+5)%20 = 14, 'Q'. A 100 km column outside 1..8 gives null.
     */
    fun toMgrs(p: GeoPoint, digits: Int = 5): String? {
        val u = toUtm(p) ?: return null
        val set = (u.zone - 1) % 3
        val colIdx = floor(u.easting / 100_000.0).toInt()
        val col = COL_SETS[set].getOrNull(colIdx - 1) ?: return null
        val rowOffset = if (u.zone % 2 == 0) 5 else 0
        val row = ROWS[(floor(u.northing / 100_000.0).toInt() + rowOffset) % 20]
        // digits sets the precision: 5 gives 1 m, 3 gives 100 m, so 47645 becomes 476.
        val scale = (10.0).pow(5 - digits)
        val e = floor((u.easting % 100_000.0) / scale).toInt()
        val n = floor((u.northing % 100_000.0) / scale).toInt()
        val nd = "%0${digits}d"
        return "${u.zone}${u.band} $col$row ${nd.format(e)} ${nd.format(n)}"
    }

    /**
     * Whitespace is removed before matching, so "38T MQ 4764 6834" and "38TMQ47646834" parse
     * alike. The digit string must have even length up to 10, and an empty one gives the square's
     * south-west corner.
     */
    fun fromMgrs(text: String): GeoPoint? {
        val s = text.uppercase(Locale.US).replace("\\s+".toRegex(), "")
        val m = Regex("""^(\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\d*)$""").find(s) ?: return null
        val zone = m.groupValues[1].toInt(); if (zone !in 1..60) return null
        val band = m.groupValues[2][0]
        val coords = m.groupValues[5]
        if (coords.length % 2 != 0 || coords.length > 10) return null
        val half = coords.length / 2
        // Example: "47646834" gives half 4 and scale 10, so e = 47640 and n = 68340.
        val scale = (10.0).pow(5 - half)
        val e = (if (half == 0) 0.0 else coords.substring(0, half).toDouble()) * scale
        val n = (if (half == 0) 0.0 else coords.substring(half).toDouble()) * scale

        val set = (zone - 1) % 3
        val colIdx = COL_SETS[set].indexOf(m.groupValues[3][0]).takeIf { it >= 0 } ?: return null
        val rowOffset = if (zone % 2 == 0) 5 else 0
        // Adding 20 before the modulo undoes the even-zone shift of 5 without going negative.
        val rowIdx = (ROWS.indexOf(m.groupValues[4][0]) - rowOffset + 20) % 20

        val easting = (colIdx + 1) * 100_000.0 + e
        var northing = rowIdx * 100_000.0 + n
        // Resolve the 2,000 km row ambiguity against the latitude band
        val bands = "CDEFGHJKLMNPQRSTUVWXX"
        // The band's southern latitude comes from its index. 'X' finds its first entry, giving
        // 72°.
        val minLat = -80.0 + bands.indexOf(band) * 8.0
        val isNorth = band >= 'N'
        // Northing of the band's southern edge on the central meridian, in the same false-northing
        // form `fromUtm` expects. Steps of 2,000 km are added until the candidate is no more than
        // 50 km below it.
        val minN = utmForward(minLat, ((zone - 1) * 6 - 180 + 3).toDouble(), zone)
            .let { if (isNorth) it.second else it.second + 10_000_000.0 }
        while (northing < minN - 50_000) northing += 2_000_000.0
        return fromUtm(zone, isNorth, easting, northing)
    }

    /** Parses a UTM string like "38T 447645 4968345". */
    fun parseUtm(text: String): GeoPoint? {
        // Accepts zone, an optional band letter in either case, a six-digit easting and a 6–7
        // digit northing. Each number may carry a unit suffix, and the two are separated by a
        // comma or whitespace.
        val m = Regex(
            """^\s*(\d{1,2})\s*([C-HJ-NP-Xc-hj-np-x])?\s+(\d{6}(?:\.\d+)?)\s*(?:mE|E|m)?\s*[,\s]\s*(\d{6,7}(?:\.\d+)?)\s*(?:mN|N|m)?\s*$"""
        ).find(text) ?: return null
        val zone = m.groupValues[1].toInt(); if (zone !in 1..60) return null
        // Without a band letter the point is treated as northern; letters N..X mean north.
        val north = (m.groupValues[2].uppercase(Locale.US).firstOrNull() ?: 'N') >= 'N'
        val e = m.groupValues[3].toDouble(); val n = m.groupValues[4].toDouble()
        // Eastings outside 100,000..900,000 are rejected before the inverse projection.
        if (e < 100_000 || e > 900_000) return null
        return fromUtm(zone, north, e, n)
    }

    // ---- British (OSGB36 / OSGB grid reference) -----------------------------

    /** Ordnance Survey grid reference, e.g. "TQ 30000 79000". Null outside the GB bounding box. */
    fun toOsgb(p: GeoPoint): String? {
        // The latitude/longitude box is checked first; points inside it can still get null from
        // `osgbGridRef`.
        if (p.lat < 49.0 || p.lat > 61.5 || p.lon < -9.0 || p.lon > 2.5) return null
        val (lat36, lon36) = wgs84ToOsgb36(p.lat, p.lon)
        val (e, n) = osgbProject(lat36, lon36)
        return osgbGridRef(e, n)
    }

    /** Maps a valid BNG easting/northing onto the two-letter grid reference. */
    internal fun osgbGridRef(e: Double, n: Double): String? {
        // The grid covers 0..700 km east and 0..1,300 km north. Example: e=530000, n=179000 gives
        // e100=5 and n100=1, so l1 = 18-3+3 = 18 and l2 = 90%25+0 = 15. After `adj` skips 'I',
        // that is "TQ 30000 79000".
        if (e < 0.0 || e >= 700_000.0 || n < 0.0 || n >= 1_300_000.0) return null
        val e100 = floor(e / 100_000.0).toInt(); val n100 = floor(n / 100_000.0).toInt()
        val l1 = (19 - n100) - (19 - n100) % 5 + floor((e100 + 10) / 5.0).toInt()
        val l2 = (19 - n100) * 5 % 25 + e100 % 5
        val adj = { c: Int -> if (c > 7) c + 1 else c }
        val first = "${(adj(l1) + 65).toChar()}${(adj(l2) + 65).toChar()}"
        val en = "%05d %05d".format(Locale.US, floor(e % 100_000.0).toInt(), floor(n % 100_000.0).toInt())
        return "$first $en"
    }

    /**
     * Converts the point at zero height to Earth-centred x, y, z and applies a seven-parameter
     * transform. That is a translation in metres, scale s and small rotations given in arc
     * seconds. Latitude on the a36/e236 ellipsoid is then found by a fixed ten-step iteration.
     */
    private fun wgs84ToOsgb36(lat: Double, lon: Double): Pair<Double, Double> {
        val phi = Math.toRadians(lat); val lam = Math.toRadians(lon)
        val a84 = 6378137.0; val e284 = 0.006694379990197619
        val nu = a84 / sqrt(1 - e284 * sin(phi).pow(2))
        val x = nu * cos(phi) * cos(lam); val y = nu * cos(phi) * sin(lam); val z = (1 - e284) * nu * sin(phi)
        val tx = -446.448; val ty = 125.157; val tz = -542.060
        val s = 20.4894e-6
        val rx = Math.toRadians(-0.1502 / 3600); val ry = Math.toRadians(-0.2470 / 3600); val rz = Math.toRadians(-0.8421 / 3600)
        val x2 = tx + (1 + s) * x + (-rz) * y + ry * z
        val y2 = ty + rz * x + (1 + s) * y + (-rx) * z
        val z2 = tz + (-ry) * x + rx * y + (1 + s) * z
        val a36 = 6377563.396; val e236 = 0.006670540074149134
        val p = sqrt(x2 * x2 + y2 * y2)
        var latN = atan2(z2, p * (1 - e236))
        repeat(10) {
            val nu2 = a36 / sqrt(1 - e236 * sin(latN).pow(2))
            latN = atan2(z2 + e236 * nu2 * sin(latN), p)
        }
        return Math.toDegrees(latN) to Math.toDegrees(atan2(y2, x2))
    }

    /**
     * Transverse Mercator projection with true origin 49°N, 2°W and scale f0. Easting adds a
     * 400,000 m offset and northing adds -100,000 m.
     */
    internal fun osgbProject(lat: Double, lon: Double): Pair<Double, Double> {
        val a = 6377563.396; val b = 6356256.909; val f0 = 0.9996012717
        val lat0 = Math.toRadians(49.0); val lon0 = Math.toRadians(-2.0)
        val phi = Math.toRadians(lat); val lam = Math.toRadians(lon)
        val e2 = 1 - (b * b) / (a * a); val n = (a - b) / (a + b)
        val n2 = n * n; val n3 = n * n * n
        val sp = sin(phi); val t = tan(phi)
        val nu = a * f0 / sqrt(1 - e2 * sp * sp)
        val rho = a * f0 * (1 - e2) / (1 - e2 * sp * sp).pow(1.5)
        val eta2 = nu / rho - 1
        val mArc = b * f0 * ((1 + n + (5.0 / 4) * n2 + (5.0 / 4) * n3) * (phi - lat0) -
            (3 * n + 3 * n2 + (21.0 / 8) * n3) * sin(phi - lat0) * cos(phi + lat0) +
            ((15.0 / 8) * n2 + (15.0 / 8) * n3) * sin(2 * (phi - lat0)) * cos(2 * (phi + lat0)) -
            (35.0 / 24) * n3 * sin(3 * (phi - lat0)) * cos(3 * (phi + lat0)))
        // i, ii, iii and iiv are the northing series coefficients; they are multiplied by even
        // powers of dl below.
        val i = mArc + (-100_000.0)
        val ii = (nu / 2) * sp * cos(phi)
        val iii = (nu / 24) * sin(phi) * cos(phi).pow(3) * (5 - t * t + 9 * eta2)
        val iiv = (nu / 720) * sin(phi) * cos(phi).pow(5) * (61 - 58 * t * t + t.pow(4))
        val dl = lam - lon0
        val easting = 400_000.0 + (nu * cos(phi) * dl + (nu / 6) * cos(phi).pow(3) * (nu / rho - t * t) * dl.pow(3) +
            (nu / 120) * cos(phi).pow(5) *
            (5 - 18 * t * t + t.pow(4) + 14 * eta2 - 58 * t * t * eta2) * dl.pow(5))
        val northing = i + (ii * dl * dl + iii * dl.pow(4) + iiv * dl.pow(6))
        return easting to northing
    }

    // ---- Maidenhead / Ham QTH locator ----------------------------------------

    fun toMaidenhead(p: GeoPoint, chars: Int = 6): String {
        var lon = p.lon + 180.0; var lat = p.lat + 90.0
        lon = lon.coerceIn(0.0, 359.999999); lat = lat.coerceIn(0.0, 179.999999)
        val sb = StringBuilder()
        sb.append(('A' + floor(lon / 20).toInt())).append(('A' + floor(lat / 10).toInt()))
        lon %= 20; lat %= 10
        sb.append(floor(lon / 2).toInt()).append(floor(lat).toInt())
        lon %= 2; lat %= 1
        if (chars >= 6) { sb.append(('a' + floor(lon * 12).toInt())).append(('a' + floor(lat * 24).toInt())) }
        // Extended digits split each subsquare into tenths using the fractional part left after
        // the letter.
        if (chars >= 8) { sb.append(floor((lon * 12) % 1 * 10).toInt()).append(floor((lat * 24) % 1 * 10).toInt()) }
        return sb.toString()
    }

    /**
     * Returns the centre of the smallest square the text gives. Example: "IO91" has corner lat 51,
     * lon -2 and returns 51.5, -1.
     */
    fun fromMaidenhead(text: String): GeoPoint? {
        val s = text.trim()
        if (!Regex("^[A-Ra-r]{2}\\d{2}([A-Xa-x]{2}(\\d{2})?)?$").matches(s)) return null
        val u = s.uppercase(Locale.US)
        var lon = -180.0 + (u[0] - 'A') * 20 + (u[2] - '0') * 2
        var lat = -90.0 + (u[1] - 'A') * 10 + (u[3] - '0')
        var lonSize = 2.0; var latSize = 1.0
        if (s.length >= 6) {
            lon += (u[4] - 'A') * (2.0 / 24); lat += (u[5] - 'A') * (1.0 / 24)
            lonSize = 2.0 / 24; latSize = 1.0 / 24
        }
        if (s.length >= 8) {
            lon += (u[6] - '0') * (2.0 / 240); lat += (u[7] - '0') * (1.0 / 240)
            lonSize = 2.0 / 240; latSize = 1.0 / 240
        }
        return GeoPoint(lat + latSize / 2, lon + lonSize / 2)
    }

    /**
     * Order matters: the first parser that returns non-null decides, so text matching an earlier
     * form never reaches a later one.
     */
    fun parse(input: String): GeoPoint? {
        val s = input.trim()
        if (s.isEmpty()) return null

        // geo: URI or a URL carrying a "lat,lon" pair
        Regex("""(?:geo:|[?&](?:q|ll|query)=|@)(-?\d+(?:\.\d+)?),\s*(-?\d+(?:\.\d+)?)""")
            .find(s)?.let { m -> return valid(m.groupValues[1].toDouble(), m.groupValues[2].toDouble()) }

        fromMgrs(s)?.let { return it }
        fromMaidenhead(s)?.let { return it }
        parseUtm(s)?.let { return it }

        // Plain two-number forms: comma, semicolon, explicit N/S/E/W, or separate DMS parts
        parseDegrees(s)?.let { return it }
        return null
    }

    /**
     * Both ranges are inclusive.
     */
    private fun valid(lat: Double, lon: Double): GeoPoint? =
        if (lat in -90.0..90.0 && lon in -180.0..180.0) GeoPoint(lat, lon) else null

    /**
     * Parses one coordinate into a signed decimal-degree value and its hemisphere letter, if any.
     * Takes one to three numbers (degrees, minutes, seconds) whatever symbols separate them; a
     * leading minus or an S/W letter makes the value negative. Returns null without a usable
     * number or with minutes or seconds of 60 or more.
     */
    private fun parseAngle(part: String): Pair<Double, Char?>? {
        // Only the first N/S/E/W letter in the part counts.
        val dir = Regex("""[NSEW]""").find(part)?.value?.get(0)
        // European decimal comma (48,85) — rewrite only a single one so comma-separated DMS still splits cleanly.
        val decimalComma = Regex("""(?<=\d),(?=\d)""")
        // Example: "48,85" becomes 48.85, while "48,51,30" keeps its commas and splits into 48, 51
        // and 30.
        val cleaned = if (decimalComma.findAll(part).count() == 1) decimalComma.replace(part, ".") else part
        // Numbers are matched unsigned; the sign comes from the minus or hemisphere check below.
        val nums = Regex("""\d+(?:\.\d+)?""").findAll(cleaned).map { it.value.toDouble() }.toList()
        if (nums.isEmpty() || nums.size > 3) return null
        var value = (nums.getOrNull(0) ?: 0.0) +
            (nums.getOrNull(1) ?: 0.0) / 60 + (nums.getOrNull(2) ?: 0.0) / 3600
        // Reject minutes or seconds that overflow.
        if (nums.size > 1 && nums[1] >= 60) return null
        if ((nums.getOrNull(2) ?: 0.0) >= 60) return null
        // Negative via a leading minus sign or an S/W hemisphere
        val neg = part.trim().startsWith("-") || dir == 'S' || dir == 'W'
        if (neg) value = -value
        return value to dir
    }

    /**
     * Uppercasing lets lower-case hemisphere letters and "deg" match. Turning DEG into ° first
     * keeps its E from being taken as a hemisphere.
     */
    private fun parseDegrees(text: String): GeoPoint? {
        // Normalise the many symbols people use for degrees, minutes and seconds to ° ' "
        val s = text.uppercase(Locale.US)
            .replace('′', '\'').replace('’', '\'').replace('″', '"').replace("''", "\"").replace('”', '"')
            .replace('º', '°').replace("DEG", "°")

        // A hemisphere letter disambiguates everything, so prefer it, then a comma, then semicolons.
        val parts: List<String>? = when {
            // This branch needs one of N/S and one of E/W in either order.
            Regex("""[NS].*[EW]|[EW].*[NS]""").containsMatchIn(s) -> splitAtHemisphere(s)
            s.count { it == ',' } == 1 -> s.split(',')
            s.contains(';') -> s.split(';')
            else -> {
                // Signs and decimal commas are kept here. Example: "48,85, 2,35" has three commas,
                // so it lands here and gives "48,85" and "2,35".
                val nums = Regex("""-?\d+(?:[.,]\d+)?""").findAll(s).map { it.value }.toList()
                when (nums.size) {
                    2 -> nums
                    4 -> listOf("${nums[0]} ${nums[1]}", "${nums[2]} ${nums[3]}")
                    6 -> listOf("${nums[0]} ${nums[1]} ${nums[2]}", "${nums[3]} ${nums[4]} ${nums[5]}")
                    else -> null
                }
            }
        }
        if (parts == null) return null
        if (parts.size != 2) return null

        val vertical = parseAngle(parts[0]) ?: return null
        val horizontal = parseAngle(parts[1]) ?: return null

        // Pick latitude vs longitude by hemisphere letter when present, otherwise by position.
        val aAxis = vertical.second       // 'N'/'S' => latitude, 'E'/'W' => longitude
        val bAxis = horizontal.second
        // The parts swap when the first names E/W or the second names N/S. Example: "2.35E 48.85N"
        // gives lat 48.85, lon 2.35. Otherwise the first part is the latitude.
        return if (aAxis == 'E' || aAxis == 'W' || bAxis == 'N' || bAxis == 'S') {
            valid(horizontal.first, vertical.first)
        } else {
            valid(vertical.first, horizontal.first)
        }
    }

    /** Splits a coordinate string around the latitude/longitude hemisphere letters. */
    private fun splitAtHemisphere(s: String): List<String>? {
        // More or fewer than two letters returns null, which makes `parseDegrees` fail.
        val marks = Regex("""[NSEW]""").findAll(s).toList()
        if (marks.size != 2) return null
        val first = marks[0]
        val boundary = first.range.last + 1
        val part1 = s.substring(0, boundary)
        // Letters written after their numbers split just after the first letter; letters written
        // before their numbers split just before the second letter.
        val first0 = s.substring(0, first.range.first)
        // Example: in "N48.85 E2.35" nothing before N is a digit, so the split falls before E and
        // gives "N48.85 " and "E2.35".
        if (!first0.any { it.isDigit() }) return listOf(s.substring(0, marks[1].range.first), s.substring(marks[1].range.first))
        return listOf(part1, s.substring(boundary))
    }
}
