// Stand-in for OpenStreetMap Nominatim's search (nominatim.openstreetmap.org), which can't be reached
// here. It searches the places given to it at run time: a place matches when every word of `q` occurs
// in its name or display name; places inside the `viewbox` come first, then the rest by name, up to
// `limit`, answered in Nominatim's jsonv2 form.
package com.peldafen.sora.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NominatimStub(private val places: List<Place>) : StubServer.Handler {

    class Place(
        val name: String,
        val lat: Double,
        val lon: Double,
        val displayName: String = name,
        val category: String = "place",
        val type: String = "town",
    )

    override fun handle(request: StubServer.Request): StubServer.Response? {
        if (request.path != "/search") return null
        val words = request.query["q"].orEmpty().lowercase().split(Regex("[\\s,]+")).filter { it.isNotBlank() }
        val limit = request.query["limit"]?.toIntOrNull() ?: 10
        val box = request.query["viewbox"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
        fun inBox(p: Place) = box != null &&
            p.lon in minOf(box[0], box[2])..maxOf(box[0], box[2]) && p.lat in minOf(box[1], box[3])..maxOf(box[1], box[3])
        val hits = places
            .filter { p -> words.isNotEmpty() && words.all { w -> p.name.lowercase().contains(w) || p.displayName.lowercase().contains(w) } }
            .sortedWith(compareBy<Place> { !inBox(it) }.thenBy { it.name })
            .take(limit)
        val body = JsonArray(hits.mapIndexed { i, p ->
            buildJsonObject {
                put("place_id", i + 1)
                put("lat", p.lat.toString()); put("lon", p.lon.toString())
                put("name", p.name); put("display_name", p.displayName)
                put("category", p.category); put("type", p.type)
            }
        })
        return StubServer.Response(200, body.toString())
    }

    companion object {
        const val HOST = "nominatim.openstreetmap.org"
    }
}
