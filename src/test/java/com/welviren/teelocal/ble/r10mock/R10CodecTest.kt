/*
 * Checks the R10 byte-level codecs on their own: the CRC-16 added to frames, the COBS byte
 * stuffing that keeps zero bytes out of a frame body, and the protobuf writer and field reader
 * used for message payloads. Each test builds its input with R10Protocol.hex, compares exact
 * bytes, and then decodes the result to show that the round trip holds.
 */
package com.welviren.teelocal.ble.r10mock

import com.welviren.teelocal.ble.r10mock.R10Protobuf.asFloat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class R10CodecTest {
    private fun hex(s: String) = R10Protocol.hex(s)

    @Test
    fun crc16IsArcLowByteFirst() {
        // The string 123456789 is the usual CRC check input, and its CRC-16/ARC value 0xBB3D comes
        // back low byte first. An empty input gives zero.
        assertArrayEquals(hex("3dbb"), R10Crc16.compute("123456789".toByteArray()))
        assertArrayEquals(hex("0000"), R10Crc16.compute(ByteArray(0)))
    }

    @Test
    fun cobsRemovesEveryZeroAndDecodesBack() {
        // Trace: 11 followed by a zero becomes code 02 plus 11, and the trailing 22 becomes code
        // 02 plus 22. No zero delimiter is appended. A lone zero gives two empty blocks, 01 01.
        assertArrayEquals(hex("02110222"), R10Cobs.encode(hex("110022")))
        assertArrayEquals(hex("0101"), R10Cobs.encode(hex("00")))
        assertArrayEquals(ByteArray(0), R10Cobs.encode(ByteArray(0)))
        // The inputs cover a run of exactly 254 non-zero bytes, runs longer than one block, a zero
        // right after a full block (index 254), and a zero inside the first block.
        val inputs = listOf(
            hex("00112200330000"),
            ByteArray(254) { 7 },
            ByteArray(300) { (it % 255 + 1).toByte() }, // runs longer than one 254-byte block
            ByteArray(400) { if (it == 254 || it == 300) 0 else 9 },
            ByteArray(255) { if (it == 100) 0 else 9 },
        )
        for (input in inputs) {
            val encoded = R10Cobs.encode(input)
            // An indexOf(0) of -1 means the encoded bytes hold no zero at all.
            assertEquals(-1, encoded.indexOf(0))
            assertArrayEquals("${input.size} bytes", input, R10Cobs.decode(encoded))
        }
    }

    @Test
    fun cobsDecodeOfMalformedInputIsEmpty() {
        // Code 05 promises four more bytes but only one follows, and 021100 holds a zero that
        // encoded data cannot contain. Both decode to an empty array rather than throwing.
        assertArrayEquals(ByteArray(0), R10Cobs.decode(hex("0511")))
        assertArrayEquals(ByteArray(0), R10Cobs.decode(hex("021100")))
    }

    @Test
    fun protobufWritesAndReadsEachWireType() {
        val bytes = R10Protobuf.build {
            uint32(1, 300)
            uint32(2, -1)
            bool(3, true)
            float(4, 1.5f)
            message(5) { uint32(1, 8) }
            uint32(1, 7)
        }
        // Each tag byte is the field number shifted left three bits plus the wire type. 300 is the
        // varint ac02, and -1 is written as the unsigned 32-bit value ffffffff0f, five bytes. 1.5f
        // is little-endian 0000c03f under tag 25, and the nested message is length 02 followed by
        // 0808.
        assertArrayEquals(hex("08ac02" + "10ffffffff0f" + "1801" + "250000c03f" + "2a020808" + "0807"), bytes)

        // A fixed64 field (wire type 1) is skipped.
        val fields = R10Protobuf.fields(bytes + hex("310102030405060708"))
        // The repeated field 1 keeps both of its values in wire order.
        assertEquals(
            listOf(R10Protobuf.Field.Varint(300), R10Protobuf.Field.Varint(7)),
            fields[1],
        )
        // The -1 comes back as 0xFFFFFFFF, not as a negative number.
        assertEquals(R10Protobuf.Field.Varint(0xFFFFFFFFL), fields[2]!!.single())
        assertEquals(1.5f, (fields[4]!!.single() as R10Protobuf.Field.Fixed32).asFloat())
        val nested = (fields[5]!!.single() as R10Protobuf.Field.LenDelim).bytes
        assertEquals(R10Protobuf.Field.Varint(8), R10Protobuf.fields(nested)[1]!!.single())
        assertEquals(setOf(1, 2, 3, 4, 5), fields.keys)
    }
}
