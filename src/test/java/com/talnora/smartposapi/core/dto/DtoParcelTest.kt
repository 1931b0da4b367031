/*
 * Checks that every device DTO, and every constant of the listed enums, survives a writeParcelable
 * and readParcelable round trip. The results are compared with a reflective deep equality rather
 * than equals. The print objects are also written as one typed list and read back through
 * PrintObject.CREATOR, which must rebuild each element's class from the written data. A second
 * test pins down equality and hashing of Apn and ImageSource.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable
import com.talnora.smartposapi.core.dto.cardreader.ApduResponse
import com.talnora.smartposapi.core.dto.cardreader.CardOpenResult
import com.talnora.smartposapi.core.dto.cardreader.CardReadResult
import com.talnora.smartposapi.core.dto.cardreader.CardReadResultMifareSector
import com.talnora.smartposapi.core.dto.cardreader.CardReadStatus
import com.talnora.smartposapi.core.dto.cardreader.EidAddress
import com.talnora.smartposapi.core.dto.cardreader.EidData
import com.talnora.smartposapi.core.dto.cardreader.MifareBlockData
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorData
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorRequest
import com.talnora.smartposapi.core.dto.cardreader.NfcCommandResponse
import com.talnora.smartposapi.core.dto.cardreader.ValidityDate
import java.lang.reflect.Modifier
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DtoParcelTest {
    /** Field by field, arrays by content, down through nested DTOs and lists. */
    private fun same(a: Any?, b: Any?): Boolean = when {
        // Kotlin arrays compare by identity under ==, so byte contents are compared explicitly.
        a is ByteArray && b is ByteArray -> a.contentEquals(b)
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
        // Enum constants fall through to ==, so the constant read back must be the same instance.
        // For other Parcelables, only the class's own declared non-static fields are compared;
        // inherited fields are not. Objects of different classes are compared with ==.
        a is Parcelable && a !is Enum<*> && a.javaClass == b?.javaClass -> a.javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) }.all { it.isAccessible = true; same(it.get(a), it.get(b)) }
        else -> a == b
    }

    @Test
    fun eachDeviceDtoCrossesAParcelIntact() {
        // The same line is reused inside the left-right, list and top-level prints, so nested
        // print objects are parcelled too.
        val line = PrintLineObject("Total", PrintLineProperties(24, "mono", "right", isBold = true))
        val prints = listOf(
            line, PrintEmptyLines(2, 10), PrintLeftRightObject(PrintLineObject("A"), line),
            PrintListOfLines(listOf(line, PrintLineObject("B"))),
            PrintBarcodeObject("123", "QR_CODE", PrintBarcodeProperties(barcodeWidth = 80)),
            PrintImageObject(ImageSource("/r.png", null, byteArrayOf(1, 2)), ImageProperties(imageWidth = 300)))
        val sector = MifareSectorData(3, "FFFF", null, listOf(MifareBlockData(12, "00AA")))
        val eid = EidData("A", "B", address = EidAddress("Street 1", "1000", "City"), picture = byteArrayOf(9, 8),
            validityDate = ValidityDate("2020", "2030"))
        // flatten appends every constant of each enum, so a newly added constant is covered
        // without changing this test.
        val dtos = prints + listOf(
            BatteryStatus(true, 42.5f), AdvertisingResult(AdvertisingStatus.CONNECTED, "up"), PrintResult(Status.FAILURE, "jam"),
            WIPAddress("wlan0", "10.0.0.2"), Sim("1", "3569", listOf(Apn("C", "internet", apnType = "default"))),
            ExtendedPrinterStatus(ExtendedStatus.OVERHEATED, 7), CPUStats(100, 12, 0.5f),
            MemoryStats(listOf(MemoryStats.Usage("Memory", 1f, 2f, 3f, unit = MemoryStats.MemoryStatsUnit.GB))),
            NetworkInfo(ActiveNetwork("net", "wlan0", "10.0.0.2", "255.255.255.0", "10.0.0.1", "aa:bb"),
                listOf(NetworkInterface("wlan0", "aa:bb", true, "10.0.0.2")), listOf(NetworkInterface("eth0", null, ipv4 = null))),
            CardReadResult("04A1", "nfc", eid, CardReadStatus.SUCCESS),
            CardReadResultMifareSector(listOf(sector), "04A1", CardReadStatus.AUTH_ERROR, "key"),
            MifareSectorRequest(listOf(sector), true), NfcCommandResponse(byteArrayOf(0x90.toByte(), 0), CardReadStatus.SUCCESS),
            ApduResponse(byteArrayOf(1), null), CardOpenResult(byteArrayOf(0x3B), CardReadStatus.CARD_READ_TIMEOUT),
        ) + listOf(Status.entries, PrinterStatus.entries, ExtendedStatus.entries, Modules.entries, Feature.entries, CardReadStatus.entries,
            ApnStatus.entries, AdvertisingStatus.entries, PrintErrorType.entries, DeviceMode.entries,
            MemoryStats.MemoryStatsUnit.entries, MemoryStats.DefaultStorageName.entries).flatten()
        for (dto in dtos) {
            val parcel = Parcel.obtain()
            // writeParcelable writes the class name ahead of the data, so readParcelable with this
            // class loader can rebuild the concrete type.
            parcel.writeParcelable(dto, 0)
            // The parcel must be rewound before reading; otherwise reading starts at the end of
            // the written data.
            parcel.setDataPosition(0)
            assertTrue("$dto", same(dto, parcel.readParcelable<Parcelable>(javaClass.classLoader)))
            parcel.recycle()
        }
        // The print API's mixed list comes back through PrintObject.CREATOR, by each object's type tag.
        val parcel = Parcel.obtain()
        // writeTypedList writes each element's own data but no class names, so the element type
        // has to come from what each print object writes itself.
        parcel.writeTypedList(prints)
        parcel.setDataPosition(0)
        assertTrue(same(prints, parcel.createTypedArrayList(PrintObject.CREATOR)))
    }

    /** Equal DTOs hash alike: APNs of one carrier are one entry of a set, and images from different paths are two. */
    @Test
    fun equalDtosHashAlike() {
        // These two Apns differ in the second argument and in apnType but count as one set entry,
        // so equals and hashCode ignore those values.
        assertTrue(setOf(Apn("C", "internet"), Apn("C", "wap", apnType = "mms")).size == 1)
        assertTrue(setOf(ImageSource("/a.png"), ImageSource("/b.png")).size == 2)
        // The two byte arrays are separate objects with the same content, so ImageSource equality
        // here does not depend on array identity.
        assertTrue(ImageSource("/r.png", null, byteArrayOf(1, 2)) == ImageSource("/r.png", null, byteArrayOf(1, 2)))
    }
}
