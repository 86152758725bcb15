@file:JvmName("PointsCodecKt")

package com.peldafen.sora.core.data

import com.peldafen.sora.core.calc.GeoPoint

/** The stored vertices, decoded. */
val LandingAreaEntity.points: List<GeoPoint> get() = PointsCodec.decode(pointsJson)
