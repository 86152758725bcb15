/*
 * Builds a MapLibre style, returned as a compact JSON string, from a base map source, the user's
 * layer config and any custom sources. `build` first picks the base: either the parsed vector
 * style or a background plus a raster layer. It then forces the version, name and glyph endpoint.
 * Hillshade and overlay layers are inserted just below the base's first symbol layer, and one
 * empty GeoJSON source with four layers per `Group` is appended on top. The private helpers each
 * return ready-made JSON objects that `build` only places and stacks.
 */
package com.peldafen.sora.core.maps

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Supports two base kinds:
 *  • `raster` / `mbtiles` — wraps tiles into a MapLibre style + our overlays.
 *  • `vector-style` — the fetched style JSON becomes the base; the
 *    user overlays merge on top.
 *
 * An unparseable vector style falls back to a background-only style instead of
 * crashing the map screen.
 */
object MapStyleBuilder {

    /** One GeoJSON group with its own layer stack; [FIRST_GROUP_LAYER] uses `Group.entries.first()`. */
    enum class Group(val dashed: Boolean = false, val lineLabels: Boolean = false, val pinnedLabels: Boolean = false) {
        /**
         * Declaration order is stacking order: `build` appends each group's layers in `entries`
         * order, so SLOPE draws lowest and ME topmost. `dashed` adds a dash pattern to the line
         * layer, `lineLabels` places labels along lines, and `pinnedLabels` lets labels overlap
         * and ignore collisions.
         */
        SLOPE, CONTOURS(lineLabels = true), GRID(dashed = true, lineLabels = true), HAZARDS, AREAS, PLACEMARKS, TRACKS, OVERLAY,
        DASHED(dashed = true), PLAN_DASHED(dashed = true), PLAN(pinnedLabels = true),
        MEASURE(lineLabels = true), DRAW, MARKERS, ME;

        /** GeoJSON source id for this group. */
        val sourceId: String get() = "g-${name.lowercase()}"
    }

    /** Id of the first group's fill layer, the lowest of all group layers. */
    val FIRST_GROUP_LAYER: String get() = "${Group.entries.first().sourceId}-fill"

    // Standard Latin glyphs.
    const val GLYPHS = "https://tiles.openfreemap.org/fonts/{fontstack}/{range}.pbf"
    /**
     * These names go into `text-font` arrays, and MapLibre fills them into `{fontstack}` of the
     * glyph URL, so the endpoint must serve them.
     */
    const val FONT = "Noto Sans Regular"
    const val FONT_BOLD = "Noto Sans Bold"

    /**
     * Lenient parsing lets `build` accept a fetched style that is not strictly valid JSON instead
     * of falling back.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = false }

    fun build(
        base: MapSource,
        baseStyleJson: String?,
        config: MapLayerConfig,
        custom: List<MapSource>,
    ): String {
        // Declared without values; every branch below assigns all three exactly once, which Kotlin
        // checks for these vals.
        val root: MutableMap<String, JsonElement>
        val sources: MutableMap<String, JsonElement>
        val layers: MutableList<JsonElement>

        // ---- Base ----
        if (base.kind == SourceKind.VECTOR_STYLE && baseStyleJson != null) {
            // Both a syntax error and a top-level value that is not an object (`jsonObject`
            // throws) end up as null here and take the fallback branch.
            val parsed = runCatching { json.parseToJsonElement(baseStyleJson).jsonObject }.getOrNull()
            if (parsed != null) {
                // Every other top-level key of the fetched style is kept; `sources` and `layers`
                // are copied out here and written back at the end.
                root = parsed.toMutableMap()
                sources = (parsed["sources"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                layers = (parsed["layers"] as? JsonArray)?.toMutableList() ?: mutableListOf()
                // Ensure glyph endpoint for our symbol layers.
                if (root["glyphs"] == null) root["glyphs"] = JsonPrimitive(GLYPHS)
            } else {
                root = mutableMapOf(); sources = mutableMapOf(); layers = mutableListOf(background())
            }
        } else {
            root = mutableMapOf()
            sources = mutableMapOf(); layers = mutableListOf(background())
            // This is false only for a VECTOR_STYLE base whose JSON is null, so that case gets a
            // background-only style with no base source.
            if (base.kind != SourceKind.VECTOR_STYLE) {
                sources["base"] = rasterSource(base)
                layers += rasterLayer("base", "base", config.baseLook)
            }
        }

        root["version"] = JsonPrimitive(8)
        // Always override the style's own `name`.
        root["name"] = JsonPrimitive("Sora — ${base.name}")
        if (root["glyphs"] == null) root["glyphs"] = JsonPrimitive(GLYPHS)

        // Extra layers go just below the first symbol layer (or on top if there is none).
        val firstSymbol = layers.indexOfFirst { (it as? JsonObject)?.get("type")?.jsonPrimitive?.content == "symbol" }
            .let { if (it < 0) layers.size else it }
        val extraLayers = mutableListOf<JsonObject>()

        // ---- Hillshade (needs a dem source) ----
        if (config.hillshade) {
            // The `!!` throws if the catalog lookup for this id returns null.
            val aws = MapCatalog.find("aws-terrarium", custom)!!
            sources["dem"] = buildJsonObject {
                put("type", "raster-dem")
                putJsonArray("tiles") { add(JsonPrimitive(aws.url)) }
                put("tileSize", 256)
                put("maxzoom", aws.maxZoom)
                put("encoding", "terrarium")
                put("attribution", aws.attribution)
            }
            extraLayers += buildJsonObject {
                put("id", "hillshade")
                put("type", "hillshade")
                put("source", "dem")
                putJsonObject("paint") {
                    put("hillshade-exaggeration", config.hillshadeExaggeration)
                    put("hillshade-shadow-color", "#3d3427")
                    put("hillshade-highlight-color", "#ffffff")
                }
            }
        }

        // ---- Enabled overlays ----
        for (ov in config.overlays) {
            // Overlays whose source id is not found are skipped. The `ov-` prefix keeps their
            // source and layer ids apart from `base`, `dem` and the `g-` group ids.
            val src = MapCatalog.find(ov.sourceId, custom) ?: continue
            val id = "ov-${src.id}"
            when {
                // OpenMapTiles roads + place labels, restyled white with a dark halo.
                src.id == "ofm-overlay" -> {
                    // This case is tested first, so it wins over the raster branch whatever the
                    // source's kind.
                    sources[id] = buildJsonObject { put("type", "vector"); put("url", src.url) }
                    extraLayers += osmOverlayLayers(id, ov.look.opacity)
                }
                src.kind == SourceKind.RASTER || src.kind == SourceKind.MBTILES -> {
                    sources[id] = rasterSource(src)
                    extraLayers += rasterLayer(id, id, ov.look)
                }
                // Other source kinds are skipped.
                else -> Unit
            }
        }
        // Inserting at one index keeps the extras in the order they were added: hillshade lowest,
        // then overlays in config order.
        layers.addAll(firstSymbol, extraLayers)

        // ---- Group sources + layers ----
        for (g in Group.entries) {
            val src = g.sourceId
            sources[src] = buildJsonObject {
                put("type", "geojson")
                putJsonObject("data") { put("type", "FeatureCollection"); putJsonArray("features") {} }
            }
            layers += groupLayers(g)
        }

        // These overwrite the `sources` and `layers` copied from a parsed base style, so the
        // edited copies take effect.
        root["sources"] = JsonObject(sources)
        root["layers"] = JsonArray(layers)
        return JsonObject(root).toString()
    }

    private fun background(): JsonObject = buildJsonObject {
        put("id", "background"); put("type", "background")
        putJsonObject("paint") { put("background-color", "#dfe7ec") }
    }

    fun rasterSource(src: MapSource): JsonObject = buildJsonObject {
        put("type", "raster")
        if (src.kind == SourceKind.MBTILES) put("url", "mbtiles://${src.url}")
        else {
            putJsonArray("tiles") { add(JsonPrimitive(src.url)) }
            put("minzoom", src.minZoom); put("maxzoom", src.maxZoom)
        }
        put("tileSize", src.tileSize)
        put("attribution", src.attribution)
    }

    private fun rasterLayer(id: String, source: String, look: LayerLook): JsonObject = buildJsonObject {
        put("id", id); put("type", "raster"); put("source", source)
        putJsonObject("paint") {
            put("raster-opacity", look.opacity)
            put("raster-contrast", look.contrast)
            put("raster-saturation", look.saturation)
            put("raster-brightness-min", look.brightnessMin)
            put("raster-brightness-max", look.brightnessMax)
            put("raster-hue-rotate", look.hueRotate)
            // Zero fade makes new tiles appear at once instead of cross-fading.
            put("raster-fade-duration", 0)
        }
    }

    /**
     * OpenMapTiles overlay layers: white roads + road names along the line,
     * and bold white place labels, all with a dark text halo.
     */
    private fun osmOverlayLayers(source: String, opacity: Float): List<JsonObject> {
        val roads = buildJsonObject {
            put("id", "$source-roads"); put("type", "line"); put("source", source)
            put("source-layer", "transportation")
            putJsonObject("paint") {
                put("line-color", "#ffffff")
                // Roads are drawn at three quarters of the overlay opacity, e.g. 0.8 gives 0.6.
                put("line-opacity", (opacity * 0.75).toDouble())
                // Width grows linearly with zoom: 0.4 at z8, 1.6 at z14, 5 at z18. At z11 this is
                // 1.0, and it is clamped outside 8–18.
                put("line-width", Json.parseToJsonElement("""["interpolate",["linear"],["zoom"],8,0.4,14,1.6,18,5]"""))
            }
        }
        val roadNames = buildJsonObject {
            put("id", "$source-roadnames"); put("type", "symbol"); put("source", source)
            put("source-layer", "transportation_name")
            putJsonObject("layout") {
                put("symbol-placement", "line")
                put("text-field", Json.parseToJsonElement("""["get","name"]"""))
                // `text-font` must be an array of font names, so the name is placed inside a JSON
                // array literal.
                put("text-font", Json.parseToJsonElement("""["$FONT"]"""))
                put("text-size", 11)
            }
            putJsonObject("paint") {
                put("text-color", "#ffffff"); put("text-halo-color", "#000000"); put("text-halo-width", 1.2)
            }
        }
        val places = buildJsonObject {
            put("id", "$source-places"); put("type", "symbol"); put("source", source)
            put("source-layer", "place")
            putJsonObject("layout") {
                put("text-field", Json.parseToJsonElement("""["get","name"]"""))
                put("text-font", Json.parseToJsonElement("""["$FONT_BOLD"]"""))
                // Size runs from 10 at z6 to 15 at z14, giving 12.5 at z10.
                put("text-size", Json.parseToJsonElement("""["interpolate",["linear"],["zoom"],6,10,14,15]"""))
            }
            putJsonObject("paint") {
                put("text-color", "#ffffff"); put("text-halo-color", "#000000"); put("text-halo-width", 1.5)
            }
        }
        return listOf(roads, roadNames, places)
    }

    private fun groupLayers(g: Group): List<JsonObject> {
        val src = g.sourceId
        val layers = mutableListOf<JsonObject>()
        // Builds a property-with-default expression as raw text. For example, `col("color",
        // "#ff8a00")` gives `["coalesce",["get","color"],"#ff8a00"]`. Key and default must not
        // contain quotes, or the parse fails.
        fun col(key: String, def: String) = "[\"coalesce\",[\"get\",\"$key\"],\"$def\"]"
        // fill
        layers += buildJsonObject {
            put("id", "$src-fill"); put("type", "fill"); put("source", src)
            // Only polygons are filled. The line layer below takes every non-point geometry, so
            // polygons also get an outline, while points get only the circle layer.
            put("filter", Json.parseToJsonElement("""["==",["geometry-type"],"Polygon"]"""))
            putJsonObject("paint") {
                put("fill-color", Json.parseToJsonElement(col("color", "#ff8a00")))
                put("fill-opacity", Json.parseToJsonElement("""["coalesce",["get","fillOpacity"],0.25]"""))
            }
        }
        // line
        layers += buildJsonObject {
            put("id", "$src-line"); put("type", "line"); put("source", src)
            put("filter", Json.parseToJsonElement("""["!=",["geometry-type"],"Point"]"""))
            putJsonObject("layout") { put("line-cap", "round"); put("line-join", "round") }
            putJsonObject("paint") {
                put("line-color", Json.parseToJsonElement(col("color", "#ff8a00")))
                put("line-width", Json.parseToJsonElement("""["coalesce",["get","width"],3]"""))
                put("line-opacity", Json.parseToJsonElement("""["coalesce",["get","opacity"],1]"""))
                // Dashes of 2 and gaps of 1.5, measured in line widths.
                if (g.dashed) put("line-dasharray", Json.parseToJsonElement("[2,1.5]"))
            }
        }
        // circle
        layers += buildJsonObject {
            put("id", "$src-circle"); put("type", "circle"); put("source", src)
            put("filter", Json.parseToJsonElement("""["==",["geometry-type"],"Point"]"""))
            putJsonObject("paint") {
                put("circle-radius", Json.parseToJsonElement("""["coalesce",["get","radius"],6]"""))
                put("circle-color", Json.parseToJsonElement(col("color", "#ff8a00")))
                put("circle-stroke-color", Json.parseToJsonElement(col("stroke", "#ffffff")))
                put("circle-stroke-width", Json.parseToJsonElement("""["coalesce",["get","strokeWidth"],2]"""))
            }
        }
        // label
        layers += buildJsonObject {
            put("id", "$src-label"); put("type", "symbol"); put("source", src)
            // Any geometry type is labelled, as long as it has a `label` property.
            put("filter", Json.parseToJsonElement("""["has","label"]"""))
            putJsonObject("layout") {
                put("text-field", Json.parseToJsonElement("""["get","label"]"""))
                put("text-font", Json.parseToJsonElement("""["$FONT_BOLD"]"""))
                put("text-size", Json.parseToJsonElement("""["coalesce",["get","textSize"],13]"""))
                if (g.lineLabels) {
                    // Line groups get one label at the middle of each line instead of the point
                    // offset and anchor.
                    put("symbol-placement", "line-center")
                } else {
                    // Features with `inside` get a centred label; others sit just below the point.
                    put(
                        "text-offset",
                        Json.parseToJsonElement("""["case",["has","inside"],["literal",[0,0]],["literal",[0,1.2]]]"""),
                    )
                    put("text-anchor", Json.parseToJsonElement("""["case",["has","inside"],"center","top"]"""))
                }
                // Pinned labels: never omitted by collision, never hidden behind another label.
                if (g.pinnedLabels) {
                    put("text-allow-overlap", true)
                    put("text-ignore-placement", true)
                }
                put("text-optional", true)
            }
            putJsonObject("paint") {
                put("text-color", Json.parseToJsonElement(col("textColor", "#111111")))
                put("text-halo-color", Json.parseToJsonElement(col("halo", "#ffffff")))
                // All label styling falls back to dark text with a white halo 1.6 px wide when the
                // feature sets none.
                put("text-halo-width", Json.parseToJsonElement("""["coalesce",["get","haloWidth"],1.6]"""))
            }
        }
        // Order within a group is fill, line, circle, label. `FIRST_GROUP_LAYER` relies on the
        // fill layer coming first and on SLOPE being the first group.
        return layers
    }
}
