package com.welviren.teelocal.nova

/**
 * Constants for the Nova transport.
 */
object NovaProtocol {
    /**
     * DNS-SD service type in _name._tcp. form, including the trailing dot.
     */
    const val OPENAPI_SERVICE_TYPE = "_openapi-nova._tcp."
    const val DEFAULT_OPENAPI_PORT = 2921
}
