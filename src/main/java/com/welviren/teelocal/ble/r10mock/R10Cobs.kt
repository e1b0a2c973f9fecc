/*
 * Encodes bytes so the output has no zero bytes, and decodes them back. Each code byte gives the
 * distance to the next code byte, and that position stands for a zero in the input. For example,
 * encoding [11, 00, 22] gives [02, 11, 02, 22], and decoding that gives [11, 00, 22] again. An
 * empty input encodes to an empty array.
 */
package com.welviren.teelocal.ble.r10mock

/**
 * Consistent Overhead Byte Stuffing (COBS) encoder and decoder for R10 frame bodies.
 */
object R10Cobs {

    fun encode(input: ByteArray): ByteArray {
        val out = ArrayList<Byte>()
        var codePosition = 0
        var bytesInRun = 1

        for (b in input) {
            if (b != 0.toByte()) {
                out.add(b)
                bytesInRun++
            }
            // A zero, or a run of 254 non-zero bytes, closes the run by inserting its length at
            // the run's start.
            if (b == 0.toByte() || bytesInRun >= 255) {
                out.add(codePosition, bytesInRun.toByte())
                codePosition = out.size
                bytesInRun = 1
            }
        }

        if (out.isNotEmpty()) {
            out.add(codePosition, bytesInRun.toByte())
        }

        return out.toByteArray()
    }

    fun decode(input: ByteArray): ByteArray {
        val out = ArrayList<Byte>()
        var i = 0

        while (i < input.size) {
            val code = input[i].toInt() and 0xFF
            // A code of zero, or one pointing past the end, makes the whole result an empty array.
            if (input.size < i + code || code < 1) {
                return ByteArray(0) // malformed — stop decoding
            }
            for (j in 1 until code) {
                out.add(input[i + j])
            }
            // A zero is restored after each run shorter than 255 unless it is the last run.
            if (code < 255 && i + code < input.size) {
                out.add(0)
            }
            i += code
        }

        return out.toByteArray()
    }
}
