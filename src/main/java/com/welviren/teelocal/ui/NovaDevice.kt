package com.welviren.teelocal.ui

/** A resolved Nova device shown in the picker. */
data class NovaDevice(val name: String, val host: String, val port: Int)
