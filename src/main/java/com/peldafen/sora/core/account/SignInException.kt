package com.peldafen.sora.core.account

/** A sign-in failure; [cancelled] marks one the user cancelled. */
class SignInException(message: String, val cancelled: Boolean = false) : Exception(message)
