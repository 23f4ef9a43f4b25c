package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNumberTest {
    @Test
    fun localFormsNormaliseToOneNumberAndBadOnesAreRefused() {
        for (typed in listOf("0712345678", "712345678", "+255 712 345 678", "255712345678", "0712-345-678")) {
            val normalized = HarakaPayRepository.normalizeTzPhoneNumber(typed)
            assertEquals(typed, "255712345678", normalized)
            assertTrue(HarakaPayRepository.isValidTzPhoneNumber(normalized))
        }
        assertTrue(HarakaPayRepository.isValidTzPhoneNumber(HarakaPayRepository.normalizeTzPhoneNumber("0654321098")))
        for (bad in listOf("0812345678", "07123456", "07123456789", "", "+254712345678")) {
            assertFalse(bad, HarakaPayRepository.isValidTzPhoneNumber(HarakaPayRepository.normalizeTzPhoneNumber(bad)))
        }
    }
}
