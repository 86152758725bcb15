package com.peldafen.sora.core.weather

import android.content.Context
import com.peldafen.sora.core.calc.CloudBaseEstimator
import com.peldafen.sora.core.calc.ConditionsInput
import com.peldafen.sora.core.calc.GoNoGoEvaluator
import com.peldafen.sora.core.calc.LandingDirection
import com.peldafen.sora.core.calc.LandingDirectionCalculator
import com.peldafen.sora.core.calc.SunTimes
import com.peldafen.sora.core.data.DropZoneDao
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingRule
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.WeatherCacheDao
import com.peldafen.sora.core.data.WeatherCacheEntity
import com.peldafen.sora.core.net.ApiJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Couche données des conditions d'une zone de parachutisme.
 *
 * Effectue le **fetch réseau** (Open-Meteo + METAR optionnel) et écrit le résultat brut dans le
 * cache Room. La **reconstruction** des conditions exploitables ([DzConditions]) à partir du cache
 * est faite par [build], pure et testable sans réseau. Le rafraîchissement s'exécute sur
 * [Dispatchers.IO].
 *
 * @param cacheDao accès au cache.
 * @param openMeteo client Open-Meteo.
 * @param metarRepository client METAR.
 * @param dropZoneDao source des zones pour compléter l'élévation lorsqu'elle est inconnue.
 */
class ConditionsRepository(
    context: Context,
    private val cacheDao: WeatherCacheDao,
    private val dropZoneDao: DropZoneDao,
    private val openMeteo: OpenMeteoClient = OpenMeteoClient(),
    private val metarRepository: MetarRepository = MetarRepository(),
) {
    /**
     * Only the application context is kept, so this repository never holds on to an Activity.
     */
    private val stations: NearestStationRepository = NearestStationRepository(context.applicationContext)

    /** Flux observable du cache pour une zone ; réémet après chaque écriture. */
    fun observeCache(dzId: Long): Flow<WeatherCacheEntity?> = cacheDao.observe(dzId)

    /** Cache brut (ou null). */
    suspend fun cached(dzId: Long): WeatherCacheEntity? = cacheDao.get(dzId)

    /**
     * Récupère et met en cache les conditions pour [dz] avec [model]. Un échec réseau n'efface pas
     * le cache existant et renvoie `false` ; `true` si le cache a été mis à jour.
     */
    suspend fun refresh(dz: DropZoneEntity, model: WeatherModel): Boolean = withContext(Dispatchers.IO) {
        // When the forecast fetch fails, the function returns before any write, so both the cache
        // and the elevation stay untouched.
        val fetched = openMeteo.fetchForecast(dz.latitude, dz.longitude, model) ?: return@withContext false

        // Altitude inconnue (0 m) : la compléter avec celle renvoyée par Open-Meteo.
        val elevation = fetched.first.elevationM
        // The elevation is filled only when the stored value is exactly 0.0 and Open-Meteo
        // returned a non-zero value. The row is read again from the DAO and copied, so the update
        // starts from the stored entity rather than the passed dz. If that row no longer exists,
        // nothing is written.
        if (dz.elevationM == 0.0 && elevation != null && elevation != 0.0) {
            dropZoneDao.get(dz.id)?.let { dropZoneDao.update(it.copy(elevationM = elevation)) }
        }

        // Station METAR : celle renseignée si elle est connue, sinon la plus proche ; ignorée
        // au-delà de MAX_METAR_DISTANCE_KM.
        val anchor = dz.metarIcao?.takeIf { it.isNotBlank() }?.let { stations.findByIcao(it) }
            ?: stations.findNearest(dz.latitude, dz.longitude)
        val distanceKm = anchor?.let {
            stations.distanceKm(dz.latitude, dz.longitude, it.latitude, it.longitude)
        }
        // A null distance counts as Double.MAX_VALUE, so it never passes the limit. The limit is
        // inclusive: 60.0 km is kept and 60.1 km is ignored.
        val useMetar = anchor != null &&
            (distanceKm ?: Double.MAX_VALUE) <= MAX_METAR_DISTANCE_KM

        // useMetar is true only when anchor is non-null, so the !! here and in metarIcao cannot
        // throw.
        val metar = if (useMetar) metarRepository.fetchMetar(anchor!!.icao) else null
        val metarJson = metar?.let { ApiJson.instance.encodeToString(AviationMetarResponse.serializer(), it) }

        // The row for dz.id is replaced as a whole. A refresh with no METAR therefore clears the
        // previously cached METAR, ICAO and distance.
        cacheDao.upsert(
            WeatherCacheEntity(
                dzId = dz.id,
                fetchedAt = System.currentTimeMillis(),
                model = model.id,
                openMeteoJson = fetched.second,
                metarJson = metarJson,
                metarIcao = if (useMetar) anchor!!.icao else null,
                // null si aucune station n'a été retenue.
                metarDistanceKm = if (useMetar) distanceKm else null,
            ),
        )
        // true means the forecast was stored, even when the METAR is missing.
        true
    }

    companion object {
        /** Distance max (km) au-delà de laquelle le METAR d'une station est ignoré. */
        const val MAX_METAR_DISTANCE_KM = 60.0

        /** Âge au-delà duquel le cache est considéré périmé. */
        const val STALE_AFTER_MS: Long = 3_600_000L // 1 h

        // Parseur de couches nuageuses et de visibilité METAR, partagé entre les appels.
        private val metarParser = MetarRepository()

        /**
         * Reconstruit les conditions depuis le cache JSON brut. Fonction pure : aucun I/O, testable
         * directement. Renvoie `null` si la prévision est illisible.
         *
         * Les valeurs instantanées viennent du bloc `current` ; la couverture nuageuse et la
         * probabilité de précipitation viennent de l'heure correspondant à [nowMillis].
         */
        fun build(dz: DropZoneEntity, cache: WeatherCacheEntity, settings: Settings, nowMillis: Long): DzConditions? {
            // Only an unreadable forecast yields null. An undecodable METAR is dropped by
            // runCatching, and the build continues without it.
            val forecast = OpenMeteoParser.parse(cache.openMeteoJson) ?: return null
            val metar = cache.metarJson?.let {
                runCatching { ApiJson.instance.decodeFromString(AviationMetarResponse.serializer(), it) }.getOrNull()
            }
            val hourly = forecast.hourly
            // The hourly index is looked up in epoch seconds, so 1_700_000_000_123 ms becomes
            // 1_700_000_000 s.
            val hourIndex = hourly.indexAt(nowMillis / 1_000L)
            val current = forecast.current

            fun hourlyInt(key: String): Int? = hourly.value(key, hourIndex)?.toInt()

            val metarLayers = metarParser.parseCloudLayers(metar?.clouds)
            val lowCoverPct = hourlyInt("cloud_cover_low")
            val estimatedBaseFtAgl = CloudBaseEstimator.estimatedBaseFtAgl(
                temperatureC = current?.temperatureC,
                dewPointC = current?.dewPointC,
            )
            // Plafond : couche METAR si elle est renseignée (>0), sinon estimation
            // (CloudBaseEstimator).
            val layerCeilingFtAgl = CloudBaseEstimator.ceilingFtAgl(
                metarLayers.ceilingFt.takeIf { it > 0 },
                metarStationElevationDiffFt = 0,
                estimatedBaseFtAgl = estimatedBaseFtAgl,
                lowCloudCoverPct = lowCoverPct,
            )
            // Visibilité : celle du METAR si elle est exploitable (>0), sinon celle d'Open-Meteo,
            // en mètres.
            val metarVisibilityKm = metar?.visib?.let { metarParser.parseVisibilityKm(it) }?.takeIf { it > 0 }
            // Open-Meteo reports visibility in metres, so 8000 m becomes 8.0 km.
            val currentVisibilityKm = metarVisibilityKm ?: current?.visibilityM?.let { it / 1000.0 }
            val input = ConditionsInput(
                windKt = current?.windSpeedKt,
                gustKt = current?.windGustKt,
                ceilingFtAgl = layerCeilingFtAgl,
                visibilityKm = currentVisibilityKm,
                weatherCode = current?.weatherCode,
                precipitationProbability = hourlyInt("precipitation_probability"),
                // Nuage convectif signalé dans le METAR brut : pointer la station qui le rapporte.
                convectiveCloudStation = when {
                    // When the station ICAO is unknown, the generic label "METAR" is used so the
                    // warning still names its source.
                    MetarRepository.reportsConvectiveCloud(metar?.rawOb) ->
                        cache.metarIcao ?: "METAR"
                    else -> null
                },
            )

            val evaluation = GoNoGoEvaluator.evaluate(input, settings.limits)

            // A suggestion needs both wind direction and speed. If either is missing, it is null.
            val headingSuggestion: LandingDirection? = current?.windDirectionDeg?.let { windFrom ->
                val strength = current.windSpeedKt ?: return@let null
                // FIXED_HEADINGS picks among the configured headings; any other rule faces
                // straight into the wind.
                when (dz.rule) {
                    LandingRule.FIXED_HEADINGS ->
                        LandingDirectionCalculator.bestOf(
                            headings = LandingDirectionCalculator.parseHeadings(dz.landingHeadings),
                            windFromDeg = windFrom.toDouble(),
                            windKt = strength,
                        )
                    else -> LandingDirectionCalculator.intoWind(windFrom.toDouble(), strength)
                }
            }

            // Lumière du jour depuis la position de la DZ et le fuseau de la prévision ; un
            // SunTimes.Day par jour local, mis en cache par jour.
            val sunCache = HashMap<Long, SunTimes.Day>()
            fun sunFor(epochSec: Long): SunTimes.Day {
                // Shifting by utcOffsetSeconds before dividing makes the key the local calendar
                // day, not the UTC day. floorDiv keeps instants before the epoch on the previous
                // day: with offset 0, -1 s gives day -1, where plain division would give 0.
                val dayKey = Math.floorDiv(epochSec + forecast.utcOffsetSeconds, 86_400L)
                return sunCache.getOrPut(dayKey) {
                    // The first instant requested on a local day fixes that day's SunTimes, and
                    // later hours of the same day reuse it.
                    SunTimes.of(dz.latitude, dz.longitude, epochSec * 1_000L, forecast.utcOffsetSeconds)
                }
            }

            // Pour chaque heure : plafond estimé depuis T/Td et la couverture basse ; le METAR
            // courant n'est pas appliqué aux heures futures.
            val hourly24 = OpenMeteoParser.forecastHours(forecast).map { hour ->
                val hourBase = CloudBaseEstimator.estimatedBaseFtAgl(hour.temperatureC, hour.dewPointC)
                val hourCeiling = CloudBaseEstimator.ceilingFtAgl(
                    null,
                    metarStationElevationDiffFt = 0,
                    estimatedBaseFtAgl = hourBase,
                    lowCloudCoverPct = hour.cloudCoverLowPct,
                )
                val hourStatus = GoNoGoEvaluator.evaluate(
                    ConditionsInput(
                        windKt = hour.windSpeedKt,
                        gustKt = hour.windGustKt,
                        ceilingFtAgl = hourCeiling,
                        visibilityKm = hour.visibilityM?.let { it / 1000.0 },
                        weatherCode = hour.weatherCode,
                        precipitationProbability = hour.precipitationProbability,
                    ),
                    settings.limits,
                ).status
                // Lumière calculée au milieu de l'heure (le créneau affiché commence à l'heure pleine).
                HourVerdict(
                    hour = hour,
                    status = hourStatus,
                    daylight = sunFor(hour.timeEpochSec).isDaylight(hour.timeEpochSec * 1_000L + 1_800_000L),
                )
            }

            // sunToday goes through the same per-day cache, so it reuses the entry when an hourly
            // slot already fell on the current local day.
            return DzConditions(
                dz = dz,
                fetchedAt = cache.fetchedAt,
                model = cache.model,
                forecast = forecast,
                current = current,
                metar = metar,
                metarIcao = cache.metarIcao,
                metarDistanceKm = cache.metarDistanceKm,
                cloudLowPct = lowCoverPct,
                cloudMidPct = hourlyInt("cloud_cover_mid"),
                cloudHighPct = hourlyInt("cloud_cover_high"),
                estimatedBaseFtAgl = estimatedBaseFtAgl,
                ceilingFtAgl = layerCeilingFtAgl,
                ceilingObserved = metarLayers.ceilingFt > 0,
                metarLayers = metarLayers,
                goNoGo = evaluation,
                landing = headingSuggestion,
                hours = hourly24,
                visibilityKm = currentVisibilityKm,
                visibilityObserved = metarVisibilityKm != null,
                // Heures de soleil du jour courant.
                sun = sunFor(nowMillis / 1_000L),
            )
        }
    }
}
