// Stand-in for two elevation servers that can't be reached here, both answering from the elevation
// function (lat, lon → metres) given at run time:
//  - Open-Meteo's elevation API (api.open-meteo.com/v1/elevation): one value per requested point;
//  - AWS Terrain Tiles (s3.amazonaws.com/elevation-tiles-prod/terrarium/z/x/y.png): a 256-px PNG whose
//    pixels hold the elevation at their centres in Terrarium encoding (R·256 + G + B/256 − 32768).
package com.peldafen.sora.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.floor

/**
 * Dispatches by path alone, returning null for other paths and for tile paths whose last three
 * parts aren't integers or fall outside zoom 0..15 and its 2^z grid; the point endpoint drops
 * entries that don't parse, and tile elevations are clamped to the encodable range before packing.
 */
class ElevationStub(private val elevation: (lat: Double, lon: Double) -> Double) : StubServer.Handler {

    override fun handle(request: StubServer.Request): StubServer.Response? = when {
        request.path == "/v1/elevation" -> openMeteo(request)
        request.path.startsWith("/elevation-tiles-prod/terrarium/") -> terrarium(request.path)
        else -> null
    }

    private fun openMeteo(request: StubServer.Request): StubServer.Response {
        val lats = request.query["latitude"].orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }
        val lons = request.query["longitude"].orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (lats.isEmpty() || lats.size != lons.size) {
            return StubServer.Response(400, """{"error":true,"reason":"latitude and longitude must have the same number of elements"}""")
        }
        val body = buildJsonObject {
            put("elevation", JsonArray(lats.zip(lons).map { (a, b) -> JsonPrimitive(elevation(a, b)) }))
        }
        return StubServer.Response(200, body.toString())
    }

    private fun terrarium(path: String): StubServer.Response? {
        val (z, x, y) = path.removeSuffix(".png").split('/').takeLast(3).map { it.toIntOrNull() ?: return null }
        if (z !in 0..15 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return null
        val img = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
        for (py in 0 until SIZE) {
            val lat = GeoStubMath.tileLat(y + (py + 0.5) / SIZE, z)
            for (px in 0 until SIZE) {
                val lon = GeoStubMath.tileLon(x + (px + 0.5) / SIZE, z)
                val v = (elevation(lat, lon) + 32768.0).coerceIn(0.0, 65535.99)
                val r = floor(v / 256).toInt()
                val g = floor(v - r * 256).toInt()
                val b = floor((v - floor(v)) * 256).toInt()
                img.setRGB(px, py, (r shl 16) or (g shl 8) or b)
            }
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return StubServer.Response(200, out.toByteArray(), "image/png")
    }

    companion object {
        const val OPEN_METEO_HOST = "api.open-meteo.com"
        const val TERRARIUM_HOST = "s3.amazonaws.com"
        private const val SIZE = 256
    }
}
