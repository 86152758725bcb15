/*
 * The two ways a service interval is counted: by jumps or by days.
 */
package com.peldafen.sora.core.data

enum class ServiceKind { JUMPS, DAYS }
