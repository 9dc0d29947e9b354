package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.CustomScanRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The workbench's barcode rules: stability, command codes and rejections, per analysed frame. */
class BarcodeRulesTest {
    private val frames = NativeBarcodeFrameProcessor()
    private fun frame(now: Long, vararg codes: Pair<String, String?>, area: Long = 100) =
        frames.process(codes.mapIndexed { i, (value, format) -> BarcodeFrameCandidate(value, format, area + i) }, now)

    @Test
    fun aWaybillIsConfirmedOnceItIsStableAndOncePerAppearance() {
        assertEquals("", frame(0, "SF1234567890" to "code128").confirmedCode)
        assertEquals("SF1234567890", frame(100, "SF1234567890" to "code128").confirmedCode)
        // Held in view, or missed in one blurred frame, it is not confirmed again.
        assertEquals("", frame(200, "SF1234567890" to "code128").confirmedCode)
        assertEquals("", frame(300).confirmedCode)
        assertEquals("", frame(400, "SF1234567890" to "code128").confirmedCode)
        // Gone for over a second, then back: a new appearance.
        frame(1_500)
        assertEquals("", frame(1_600, "SF1234567890" to "code128").confirmedCode)
        assertEquals("SF1234567890", frame(1_700, "SF1234567890" to "code128").confirmedCode)
        // Of two valid codes the larger (nearer) one is taken; a reset forgets the appearance.
        frames.reset()
        frame(2_000, "YT1111111111" to "code128", "JT2222222222" to "code128")
        assertEquals("JT2222222222", frame(2_100, "YT1111111111" to "code128", "JT2222222222" to "code128").confirmedCode)
    }

    @Test
    fun commandCodesFireOncePerShowingAndNeverBecomeWaybills() {
        assertEquals(NativeBarcodeCandidatePolicy.Command.START_WORK, frame(0, "START" to "qr").command)
        val held = frame(100, "START" to "qr")
        assertNull(held.command)
        assertEquals("", held.confirmedCode)
        assertNull(held.notice)
        frame(200)
        assertEquals(NativeBarcodeCandidatePolicy.Command.START_WORK, frame(300, "start" to "qr").command)
        assertEquals(NativeBarcodeCandidatePolicy.Command.SWITCH_RETURN, frame(400, "退货" to "qr").command)
        assertEquals(NativeBarcodeCandidatePolicy.Command.SWITCH_SHIPPING, frame(500, "FAHUO" to "qr").command)
        assertEquals(NativeBarcodeCandidatePolicy.Command.STOP_WORK, frame(600, "停止工作" to "qr").command)
    }

    @Test
    fun rejectedCodesGiveAReasonAtMostEveryThreeSeconds() {
        assertEquals("条码长度不符：实际 9 位（需至少 11 位），已忽略", frame(0, "SF1234567" to "code128").notice)
        assertNull(frame(2_999, "SF1234567" to "code128").notice)
        assertEquals("条码长度不符：实际 9 位（需至少 11 位），已忽略", frame(3_000, "SF1234567" to "code128").notice)
        assertEquals("识别到非面单条码：6901234567892，已忽略", frame(3_100, "6901234567892" to "ean13").notice)
        // A QR code passes the domestic rule only as a courier number; a custom rule adds prefixes.
        assertEquals("识别到非面单条码：AB12345678901，已忽略", frame(3_200, "AB12345678901" to "qr").notice)
        val custom = CustomScanRules(excludedPrefixes = listOf("JD"))
        val prefixed = frames.process(listOf(BarcodeFrameCandidate("JD0012345678", "code128", 1)), 3_300, custom = custom)
        assertEquals("该单号命中过滤前缀，已忽略", prefixed.notice)
        // Not ready for a waybill: nothing is confirmed and nothing is noticed.
        val busy = frames.process(listOf(BarcodeFrameCandidate("SF1234567", "code128", 1)), 9_000, acceptTracking = false)
        assertNull(busy.notice)
    }
}
