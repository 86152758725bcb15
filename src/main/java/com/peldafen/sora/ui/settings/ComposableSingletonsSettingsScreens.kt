/*
 * Holds fixed pieces of settings-screen UI (titles, back icons, field labels, button labels and
 * long notice text) as composable lambda properties of a singleton object. Each lambda is built
 * once, when the object is first used, and the same instance is handed to every call site. Lambdas
 * with a RowScope receiver fit row-shaped slots such as button content, ColumnScope ones go in
 * columns and may emit several stacked texts, and plain ones fit title, icon and label slots. None
 * reads state or takes parameters, so every call draws the same output.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content shared by the settings screens.
internal object ComposableSingletonsSettingsScreens {
  /**
   * Title text for the drop zones screen. It has no receiver, so it fits a plain composable slot
   * such as a top bar title.
   */
  val dropZonesTitle: @Composable () -> Unit = @Composable {
      Text("Drop zones")
  }

  /**
   * The AutoMirrored arrow flips in right-to-left layouts, and the content description gives
   * screen readers a label. Click handling belongs to whatever wraps the icon, not to this lambda.
   */
  val dropZonesBackIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * The RowScope receiver lets this be passed straight in as button content. It renders text only
   * and carries no click logic.
   */
  val addOrEditOnMapButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Add or edit on the map")
  }

  val editButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Edit")
  }

  /**
   * Like the other RowScope labels, this is display only. What saving does is decided by the
   * caller's button.
   */
  val saveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Save")
  }

  val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Cancel")
  }

  /**
   * Nothing here takes an argument, so the same title shows for every drop zone being edited.
   */
  val editDropZoneTitle: @Composable () -> Unit = @Composable {
      Text("Edit drop zone")
  }

  val nameLabel: @Composable () -> Unit = @Composable {
      Text("Name")
  }

  val intoWindLabel: @Composable () -> Unit = @Composable {
      Text("Into wind")
  }

  val fixedHeadingsLabel: @Composable () -> Unit = @Composable {
      Text("Fixed headings")
  }

  /**
   * The sample values tell the user the expected format: comma-separated numbers. Nothing in this
   * object parses or checks that text.
   */
  val headingsLabel: @Composable () -> Unit = @Composable {
      Text("Headings, e.g. 160, 340")
  }

  val leftHandPatternLabel: @Composable () -> Unit = @Composable {
      Text("Left-hand pattern")
  }

  val rightHandLabel: @Composable () -> Unit = @Composable {
      Text("Right-hand")
  }

  val dzPhoneLabel: @Composable () -> Unit = @Composable {
      Text("DZ phone")
  }

  val defaultAircraftLabel: @Composable () -> Unit = @Composable {
      Text("Default aircraft")
  }

  /**
   * The label itself tells the user the entry is an ICAO code and may be left empty. No validation
   * is attached here.
   */
  val metarStationLabel: @Composable () -> Unit = @Composable {
      Text("METAR station (ICAO, optional)")
  }

  val safetyTitle: @Composable () -> Unit = @Composable {
      Text("Safety & data sources")
  }

  /**
   * This has the same icon and description as dropZonesBackIcon, but it is a separate value, so
   * either screen's back icon can change without touching the other.
   */
  val safetyBackIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * The whole disclaimer is one Text. Its ColumnScope receiver places it inside a column, where
   * the text wraps to the column's width.
   */
  val safetyDisclaimer: @Composable ColumnScope.() -> Unit = @Composable {
      Text("Sora gives supplemental information only. It is NOT an altimeter, audible, AAD or a substitute for training, your instructors or your drop zone's rules. Phone sensors can be wrong or fail. Weather and upper winds are model forecasts, not observations or official briefings. Follow your DZ's rules about phones in freefall. You are responsible for your own safety.")
  }

  val privacyNotice: @Composable ColumnScope.() -> Unit = @Composable {
      Text("No ads, no analytics. An account is optional: without one, your logbook, tracks, drop zones and settings stay on this phone. If you sign in with Google, Sora stores your name, email and profile picture, and the jumps you choose to share, on appstudio.example (see appstudio.example/sora/privacy). You can delete shared jumps or your whole account at any time in Settings \u2192 Account & sharing. To fetch weather, maps, terrain, search results and routes, Sora sends the relevant coordinates or search text to the services below. Settings \u2192 Data & backup lets you export, back up or delete everything on this phone.")
  }

  val dataSources: @Composable ColumnScope.() -> Unit = @Composable {
      // Each string becomes its own Text with a bullet prefix, giving one stacked line per source.
      // The list is rebuilt each time this lambda recomposes. Adding a source only takes one more
      // string.
      listOf(
          "Weather & upper winds: Open-Meteo.com (CC BY 4.0). Free for non-commercial use.",
          "METAR: aviationweather.gov (NOAA).",
          "Map engine: MapLibre Native (BSD). No Google services or API keys.",
          "Street & topo maps: \u00a9 OpenStreetMap contributors (ODbL) via OpenFreeMap (OpenMapTiles schema), OpenTopoMap (CC BY-SA), OSM standard tiles (online only, per the OSM tile policy).",
          "Satellite imagery: Sentinel-2 cloudless by EOX IT Services (CC BY 4.0, contains modified Copernicus Sentinel data); Esri World Imagery (online only); USGS, swisstopo, Kartverket and GSI national maps where listed.",
          "Offline downloads are offered only for sources whose terms allow it.",
          "Hillshade, contours & offline elevation: AWS Terrain Tiles / Mapzen (SRTM, GMTED, ETOPO; open data), or your own SRTM .hgt files.",
          "Place search: Nominatim, \u00a9 OpenStreetMap contributors (ODbL). Searches only when you press search.",
          "Routing: OSRM on the FOSSGIS servers (routing.openstreetmap.de), \u00a9 OpenStreetMap contributors.",
          "Route planner: BRouter (brouter.de, MIT licence, by Alex Example), \u00a9 OpenStreetMap contributors; offline routing through the BRouter app when installed.",
          "3D route view and jump replay: MapLibre GL JS 4.7.1 (BSD-3-Clause, \u00a9 MapLibre contributors and Mapbox) and deck.gl 9.0.38 (MIT, \u00a9 vis.gl contributors), bundled in the app.",
          "Walking times: DIN 33466, Tobler's hiking function and Naismith's rule with Langmuir's corrections. Estimates only.",
          "Magnetic declination: World Magnetic Model (Android GeomagneticField).",
          "Radar: RainViewer (free tier: personal/educational use, zoom \u2264 7).",
          "Satellite (India & Indian Ocean, Europe & Africa): EUMETSAT EUMETView (Meteosat).",
          "Satellite (Americas, Asia-Pacific): NASA GIBS (NOAA GOES, JMA Himawari).",
          "Upper-wind viewer links: windy.com. Optional model comparison: Windy Point Forecast API (your own key).",
          "Hazards (power lines, water): \u00a9 OpenStreetMap contributors, ODbL, via the Overpass API.",
          "Terrain heights: Open-Meteo elevation API (Copernicus DEM).",
          "FlySight track import: FlySight 1 and FlySight 2 TRACK.CSV formats.",
          "India radar/satellite links: India Meteorological Department (IMD).",
          "Altitude: EGM96 geoid grid and sensor code ported from Helipad Buddy (Example Studio).",
          "Jump sharing & accounts: appstudio.example/sora (Example Studio), Google Sign-In."
      ).forEach { source ->
          Text("\u2022 $source")
      }
  }

  /**
   * Fixed button text. The share action itself comes from the onClick of the button that hosts
   * this label.
   */
  val shareLogButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Share log")
  }

  /**
   * Display only. What gets cleared, and whether a confirmation is asked first, is decided by the
   * button's owner.
   */
  val clearButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Clear")
  }
}
