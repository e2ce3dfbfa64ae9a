/*
 * Checks isRecQuotaAlmostReached on quotas parsed with Gson from the RecQuotaMax and RecQuotaUsed
 * fields.
 */
package ch.talronor.tv.entities.remote

import com.google.gson.Gson
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuotasTest {
    private fun quotas(max: Int, used: Int): Quotas =
        Gson().fromJson("""{"RecQuotaMax": $max, "RecQuotaUsed": $used}""", Quotas::class.java)

    @Test
    fun recordingQuotaIsAlmostReachedOnlyPastNinetyPercentWithFewerThanTwentyLeft() {
        // 91 of 100 is past 90% with 9 left, so it counts as almost reached; 90 of 100 is not past
        // 90%.
        assertTrue(quotas(100, 91).isRecQuotaAlmostReached())
        assertFalse(quotas(100, 90).isRecQuotaAlmostReached())
        // 950 of 1000 is 95% but leaves 50, so it is not almost reached.
        assertFalse(quotas(1000, 950).isRecQuotaAlmostReached())
    }
}
