/*
 * Creates, from the application context, the repositories, sessions and shared state that screens
 * reach through `appContainer`. Only `settings`, `mapBus`, `recorder` and `baroOffset` are built
 * with the container; the other members are built on first read, and building one also builds
 * every lazy member it is passed. Most data repositories reach the database through the `database`
 * getter. `planner` receives the container itself, so it can read any member whenever it needs
 * one.
 */
package com.peldafen.sora

import android.content.Context
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.DropZoneRepository
import com.peldafen.sora.core.data.GearRepository
import com.peldafen.sora.core.data.JumpRepository
import com.peldafen.sora.core.data.SettingsRepository
import com.peldafen.sora.core.geo.ElevationService
import com.peldafen.sora.core.geo.GeoDataRepository
import com.peldafen.sora.core.geo.OnlineGeo
import com.peldafen.sora.core.maps.MapStyleRepository
import com.peldafen.sora.core.maps.OfflineMaps
import com.peldafen.sora.core.places.MapBus
import com.peldafen.sora.core.places.PlacemarkRepository
import com.peldafen.sora.core.places.TrackRecorder
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.sensors.SensorRepository
import com.peldafen.sora.core.weather.ConditionsRepository
import com.peldafen.sora.jump.JumpSessionManager
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Manual dependency container for the app shell.
 *
 * Heavyweight objects are `lazy` so they are only created when a feature
 * first needs them.
 */
class AppContainer(context: Context) {

    /**
     * The application context is kept rather than the passed one, so nothing built here holds on
     * to a shorter-lived context such as an Activity.
     */
    private val app: Context = context.applicationContext

    val appContext: Context
        get() = app

    /**
     * Built eagerly, because `dropZones`, `share`, `profile` and `jumpSession` take it as a
     * constructor argument.
     */
    val settings = SettingsRepository(app)

    val sensors by lazy { SensorRepository(app) }

    /**
     * This is a getter, not a stored field, so every read calls `AppDatabase.getInstance(app)`
     * again.
     */
    val database: AppDatabase
        get() = AppDatabase.getInstance(app)

    val dropZones by lazy { DropZoneRepository(database, settings) }

    val jumps by lazy { JumpRepository(database) }

    val gear by lazy { GearRepository(database) }

    val conditions by lazy {
        // `ConditionsRepository` receives two DAOs rather than the database object.
        ConditionsRepository(app, database.weatherCacheDao(), database.dropZoneDao())
    }

    val geo by lazy { GeoDataRepository(database) }

    val mapStyles by lazy { MapStyleRepository(app) }

    /**
     * `configureAmbientCache` runs once, on the first read of `offlineMaps`, and that read also
     * builds `mapStyles`.
     */
    val offlineMaps by lazy { OfflineMaps(app, mapStyles).also { it.configureAmbientCache() } }

    /**
     * A lambda is passed rather than the database, so each time the repository invokes it, the
     * call goes through the `database` getter.
     */
    val places by lazy { PlacemarkRepository(app, { database }) }

    /** Cross-screen handoff for map actions. */
    val mapBus = MapBus()

    /** Records the live track. */
    val recorder = TrackRecorder()

    /** Barometric altitude offset; null when none is set. */
    val baroOffset = MutableStateFlow<Double?>(null)

    val elevation by lazy { ElevationService(app) }

    val onlineGeo by lazy { OnlineGeo() }

    /** Shared planning session. */
    val planner by lazy { PlanSession(app, this) }

    val account by lazy { com.peldafen.sora.core.account.AccountRepository(app) }
    /**
     * The first read of `share` also builds `jumps`, `dropZones`, `account` and `mapStyles` if
     * they do not exist yet.
     */
    val share by lazy { com.peldafen.sora.core.share.ShareRepository(app, jumps, dropZones, account, mapStyles) }
    /** Signed-in profile. */
    val profile by lazy { com.peldafen.sora.core.account.ProfileRepository(app, account, jumps, settings) }
    /** Live-share publisher/subscriber. */
    val liveShare by lazy { com.peldafen.sora.core.share.LiveShare(app, account) }

    /** Tracks the current jump session. */
    val jumpSession by lazy {
        // The first read of `jumpSession` builds all ten of these dependencies that are still
        // unbuilt, including `liveShare` and, through it, `account`.
        JumpSessionManager(app, sensors, dropZones, jumps, gear, conditions, settings, geo, elevation, liveShare)
    }
}
