package com.welviren.teelocal.ble.r10mock

/**
 * A bare-bones Protobuf wire-format writer/reader -- enough to hand-build the
 * handful of messages the R10 mock sends, without pulling in a protobuf
 * library dependency.
 *
 * Reading supports varint, length-delimited and fixed32 fields; fixed64 fields
 * are skipped and unknown wire types are ignored. Writing supports
 * float/uint32/bool/message only.
 */
object R10Protobuf {

    /** Builds a message body by appending fields in any order via [build]. */
    class Writer {
        private val buf = ArrayList<Byte>()

        /**
         * Each byte carries 7 bits, lowest group first, with the high bit set on every byte but
         * the last. For example, 300 encodes as 0xAC 0x02. Because ushr shifts in zeros, a
         * negative Long takes ten bytes.
         */
        private fun writeVarint(value: Long) {
            var v = value
            while (true) {
                val b = (v and 0x7F).toInt()
                v = v ushr 7
                if (v == 0L) {
                    buf.add(b.toByte())
                    break
                }
                buf.add((b or 0x80).toByte())
            }
        }

        private fun tag(fieldNumber: Int, wireType: Int) {
            // The key is (fieldNumber << 3) | wireType. For example, field 1 as fixed32 gives
            // 0x0D, a single byte.
            writeVarint(((fieldNumber shl 3) or wireType).toLong())
        }

        fun float(fieldNumber: Int, value: Float) {
            tag(fieldNumber, 5) // fixed32
            val bits = java.lang.Float.floatToIntBits(value)
            // Protobuf fixed32 is little-endian.
            buf.add((bits and 0xFF).toByte())
            buf.add(((bits ushr 8) and 0xFF).toByte())
            buf.add(((bits ushr 16) and 0xFF).toByte())
            buf.add(((bits ushr 24) and 0xFF).toByte())
        }

        fun uint32(fieldNumber: Int, value: Int) {
            tag(fieldNumber, 0) // varint
            // Masking to 32 unsigned bits keeps a negative Int at five bytes. For example, -1
            // becomes 0xFFFFFFFF instead of the ten-byte form.
            writeVarint(value.toLong() and 0xFFFFFFFFL)
        }

        fun bool(fieldNumber: Int, value: Boolean) {
            uint32(fieldNumber, if (value) 1 else 0)
        }

        /** Writes [builder]'s encoded bytes as a length-delimited submessage field. */
        fun message(fieldNumber: Int, builder: Writer.() -> Unit) {
            // The submessage is encoded first because its byte length must be written before its
            // bytes.
            val nested = Writer().apply(builder).toByteArray()
            tag(fieldNumber, 2)
            writeVarint(nested.size.toLong())
            buf.addAll(nested.asIterable())
        }

        fun toByteArray(): ByteArray = buf.toByteArray()
    }

    fun build(builder: Writer.() -> Unit): ByteArray = Writer().apply(builder).toByteArray()

    /** A single decoded field value. */
    sealed class Field {
        data class Varint(val value: Long) : Field()
        data class LenDelim(val bytes: ByteArray) : Field()
        data class Fixed32(val bits: Int) : Field()
    }

    fun Field.Fixed32.asFloat(): Float = java.lang.Float.intBitsToFloat(bits)

    /**
     * Decodes one message body into a map from field number to its values.
     * Repeated fields collect multiple entries in the same list.
     */
    fun fields(data: ByteArray): Map<Int, List<Field>> {
        val out = HashMap<Int, MutableList<Field>>()
        var i = 0

        fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                // Truncated input ends in an index exception rather than a partial result.
                val b = data[i++].toInt() and 0xFF
                result = result or ((b.toLong() and 0x7F) shl shift)
                if (b and 0x80 == 0) break
                shift += 7
            }
            return result
        }

        while (i < data.size) {
            val tag = readVarint()
            val fieldNumber = (tag ushr 3).toInt()
            val wireType = (tag and 0x7).toInt()
            val field: Field = when (wireType) {
                0 -> Field.Varint(readVarint())
                1 -> {
                    i += 8 // fixed64 -- not decoded, just skipped
                    continue
                }
                2 -> {
                    // A length past the end of data makes copyOfRange throw.
                    val len = readVarint().toInt()
                    val value = data.copyOfRange(i, i + len)
                    i += len
                    Field.LenDelim(value)
                }
                5 -> {
                    val bits = (data[i].toInt() and 0xFF) or
                        ((data[i + 1].toInt() and 0xFF) shl 8) or
                        ((data[i + 2].toInt() and 0xFF) shl 16) or
                        ((data[i + 3].toInt() and 0xFF) shl 24)
                    i += 4
                    Field.Fixed32(bits)
                }
                else -> continue // unknown wire type -- skip this field rather than crash
            }
            // Repeated occurrences keep their wire order within the list.
            out.getOrPut(fieldNumber) { ArrayList() }.add(field)
        }
        return out
    }
}
