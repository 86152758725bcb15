/*
 * Exception with a message, thrown when a zip has no .shp entry or a .shp header is invalid.
 */
package com.peldafen.sora.core.places.io

class UnsupportedFileException(message: String) : Exception(message)
