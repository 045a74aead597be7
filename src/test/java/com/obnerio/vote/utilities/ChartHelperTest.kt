/*
 * Checks ChartHelper's pie: one slice per answered option, with the answer count as value, shown
 * as a percentage of all answers, including ones that match no option, and the correct option's
 * slice highlighted by its entry index, or every option at zero when nobody answered. The last
 * test checks that stop ends the bar chart's blinking even when a pie starts right after. tearDown
 * calls stop so no blinking carries over into the next test.
 */
package com.obnerio.vote.utilities

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.obnerio.vote.TestSupport.app
import com.obnerio.vote.TestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pie chart's rules: slices, their percentages and which slices the correct answers light. */
@RunWith(RobolectricTestRunner::class)
class ChartHelperTest {
    private val chart = PieChart(app)
    private val options = arrayOf("A", "B", "C")

    @After fun tearDown() = ChartHelper.stop()

    @Test fun pieGivesPercentOfAllAnswersAndHighlightsCorrectSliceByEntryIndex() {
        // Eight answers: B four times, C three times and X, which matches no option; A gets none
        // and so no slice.
        ChartHelper.initPieChart(options, arrayOf("B", "B", "B", "B", "C", "C", "C", "X"), arrayOf("C"), chart)
        val set = chart.data.dataSet
        assertEquals(listOf("B", "C"), set.entries.map { it.label })
        assertEquals(listOf(4f, 3f), set.entries.map { it.value })
        // C's 3 of all 8 answers gives 37.5%, so the unmatched X still counts in the total.
        assertEquals("37.5%", set.valueFormatter.getFormattedValue(3f))
        // C is entry 1 of the slices B and C, so the highlight's x is 1.
        assertEquals(listOf(1f), chart.highlighted.map { it.x })
    }

    @Test fun pieWithoutAnswersListsEveryOptionAtZeroPercent() {
        ChartHelper.initPieChart(options, arrayOf(), arrayOf("A"), chart)
        val set = chart.data.dataSet
        assertEquals(listOf("A", "B", "C"), set.entries.map { it.label })
        assertEquals(listOf(0f, 0f, 0f), set.entries.map { it.value })
        // With no answers the percentage is 0.0% rather than a division by zero.
        assertEquals("0.0%", set.valueFormatter.getFormattedValue(0f))
    }

    @Test fun stopEndsBlinkingEvenWhenTheNextChartStartsAtOnce() {
        val bar = BarChart(app)
        ChartHelper.initBarChart(options, arrayOf("A"), arrayOf("A"), bar)
        ChartHelper.stop()
        ChartHelper.initPieChart(options, arrayOf("A"), arrayOf("A"), chart)
        idleUntil(900) // a blink tick under way ends
        val highlighted = bar.highlighted
        idleUntil(1000)
        // The bar's highlight array is the same object a second later, so no tick of the stopped
        // blinking replaced it.
        assertSame(highlighted, bar.highlighted)
    }
}
