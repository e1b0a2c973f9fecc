package com.welviren.teelocal.ble.r10mock

/**
 * CRC-16/ARC: poly 0x8005 reflected (0xA001), init 0x0000, refin/refout true, no final XOR.
 */
object R10Crc16 {

    private const val POLYNOMIAL = 0xA001

    private val table = IntArray(256) { i ->
        var crc = 0
        var value = i
        repeat(8) {
            // Bitwise, LSB-first form of the reflected polynomial, precomputed for each byte
            // value.
            val bit = (crc xor value) and 1
            crc = crc ushr 1
            if (bit != 0) {
                crc = crc xor POLYNOMIAL
            }
            value = value ushr 1
        }
        crc and 0xFFFF
    }

    /** Returns the 2-byte checksum, little-endian as it appears on the wire. */
    fun compute(bytes: ByteArray): ByteArray {
        var crc = 0
        for (b in bytes) {
            crc = (crc ushr 8) xor table[(crc xor (b.toInt() and 0xFF)) and 0xFF]
            crc = crc and 0xFFFF
        }
        // Low byte first: the check value 0xBB3D for ASCII "123456789" is returned as [3D BB].
        return byteArrayOf((crc and 0xFF).toByte(), ((crc ushr 8) and 0xFF).toByte())
    }
}
