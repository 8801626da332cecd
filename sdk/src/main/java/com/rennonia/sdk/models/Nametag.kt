package com.rennonia.sdk.models

/** Expected size in bytes of a nametag image. */
const val NAMETAG_IMAGE_BYTES = 48_000

/** Default image header for a 240x400 nametag display. */
const val NAMETAG_IMAGE_HEADER_DEFAULT = "P5 240 400 16 "
