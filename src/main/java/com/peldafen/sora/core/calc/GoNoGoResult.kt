/*
 * Pairs a GoStatus with the reasons that produced it.
 */
package com.peldafen.sora.core.calc

data class GoNoGoResult(val status: GoStatus, val reasons: List<String>) {
    companion object {
        /**
         * Returned by GoNoGoEvaluator.evaluate when both windKt and weatherCode are null.
         */
        val UNKNOWN = GoNoGoResult(GoStatus.UNKNOWN, listOf("No weather data yet"))
    }
}
