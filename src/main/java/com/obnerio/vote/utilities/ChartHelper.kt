/*
 * Fills MPAndroidChart bar and pie charts with how many answers chose each option, and highlights
 * the options listed as correct. Each init method counts matches by exact string equality, builds
 * one data set, styles the chart, applies the highlights, and then starts a background thread.
 * Every 800 ms that thread posts a toggle to the main looper, so the highlighted bars or slices
 * blink until stop() sets the flag that the thread captured. All charts share colorList and the
 * isStop flag. A thread's posted toggles only touch its own chart and data set.
 */
package com.obnerio.vote.utilities

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import java.util.concurrent.atomic.AtomicBoolean

object ChartHelper {
    /**
     * VORDIPLOM colours come first, then JOYFUL ones; the list is given to every data set as its
     * colour list.
     */
    var colorList = ArrayList<Int>()


    init {
        for (color in ColorTemplate.VORDIPLOM_COLORS) {
            colorList.add(color)
        }

        for (color in ColorTemplate.JOYFUL_COLORS) {
            colorList.add(color)
        }
    }


    /**
     * Shared by the blink threads started since the last stop(), which ends all of them. The next
     * init after a stop starts a new flag, so a thread stopped before it never resumes.
     */
    private var isStop = AtomicBoolean(true)

    fun stop() {
        isStop.set(true)
    }

    fun initBarChart(optionArray: Array<String>, answerArray: Array<String>, correctAnswerArray: Array<String>, barChart: BarChart) {
        // A running flag is kept, so inits made without a stop() in between share one flag and one
        // stop() ends them all.
        if (isStop.get()) isStop = AtomicBoolean(false)
        // Captured locally so the thread keeps polling the flag it started with, even after isStop
        // is replaced.
        val stopFlag = isStop
        val entries = ArrayList<BarEntry>()
        val correctIndexList = ArrayList<Int>()

        // Bar x is the option index and bar height is the number of answers equal to the option
        // text. For example, options [A,B,C] with answers [A,C,C] give heights 1, 0 and 2.
        optionArray.indices.forEach { index ->
            val entry = BarEntry(index.toFloat(), answerArray.count { it == optionArray[index] }.toFloat(), optionArray[index])
            entries.add(entry)

            if (correctAnswerArray.contains(optionArray[index]))
                correctIndexList.add(index)
        }

        val barDataSet = BarDataSet(entries, "Vote")
        barDataSet.colors = colorList
        barDataSet.valueTextSize = SettingManager.getDpValue(20).toFloat()
        barDataSet.setDrawIcons(false)
        barDataSet.setValueFormatter(IntegerValueFormatter())
        barDataSet.isHighlightEnabled = true
        barDataSet.highLightColor = Color.RED
        val barData = BarData(barDataSet)

        barChart.data = barData
        barChart.setDrawBarShadow(false)
        barChart.setDrawGridBackground(false)
        barChart.animateY(1000)

        val legend = barChart.legend
        legend?.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend?.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        legend?.orientation = Legend.LegendOrientation.HORIZONTAL
        legend?.direction = Legend.LegendDirection.LEFT_TO_RIGHT
        legend?.textColor = Color.BLACK
        legend?.textSize = SettingManager.getDpValue(25).toFloat()
        legend?.setDrawInside(false)
        legend?.form = Legend.LegendForm.SQUARE
        legend?.formSize = SettingManager.getDpValue(15).toFloat()
        legend?.xEntrySpace = 0f


        barChart.setScaleEnabled(false)
        barChart.setPinchZoom(false)

        val xAxis = barChart.xAxis
        xAxis?.valueFormatter = XValueFormatter(optionArray)
        xAxis?.setDrawGridLinesBehindData(false)
        xAxis?.setDrawGridLines(false)
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.setAvoidFirstLastClipping(true)
        xAxis?.textSize = SettingManager.getDpValue(18).toFloat()
        // Half a unit of padding on each side centres every bar on its index; three options give
        // an axis from -0.5 to 2.5.
        xAxis?.axisMinValue = -0.5f
        xAxis?.axisMaxValue = optionArray.size.toFloat() - 1 + 0.5f
        xAxis?.granularity = 1f


        barChart.description?.isEnabled = false

        val rightAxis = barChart.axisRight
        rightAxis?.isEnabled = false

        val leftAxis = barChart.axisLeft
        leftAxis?.textSize = SettingManager.getDpValue(25).toFloat()
        leftAxis?.axisMinValue = 0.0f
        leftAxis?.granularity = 5.0f
        leftAxis?.valueFormatter = IntegerValueFormatter()


        barChart.setFitBars(true) // make the x-axis fit exactly all bars


        // One highlight for each correct bar, at its x index in data set 0.
        val highlights = correctIndexList.map { index -> Highlight(index.toFloat(), 0, 0) }

        barChart.highlightValues(highlights.toTypedArray())
        barChart.invalidate()

        // Blink the highlight of the correct bars until stop() is called
        Thread(Runnable {
            var i = 0
            while (!stopFlag.get()) {

                // i is only read and incremented inside these posts, so it counts the toggles that
                // actually ran on the main thread. One post queued just before stop() can still
                // run afterwards.
                Handler(Looper.getMainLooper()).post(Runnable {
                    // Even toggles draw the highlight in white and odd ones in red, which makes
                    // the correct bars flash.
                    if (i % 2 == 0) {
                        barDataSet.highLightColor = Color.WHITE
                    } else {
                        barDataSet.highLightColor = Color.RED
                    }

                    // The highlight is cleared and then set again so that the new highlight colour
                    // is drawn.
                    barChart.highlightValue(0.0f, -1, false)
                    barChart.highlightValues(highlights.toTypedArray())
                    barChart.invalidate()


                    i++
                })
                Thread.sleep(800)

            }
        }).start()


    }



    fun initPieChart(optionArray: Array<String>, answerArray: Array<String>, correctAnswerArray: Array<String>, pieChart: PieChart) {
        if (isStop.get()) isStop = AtomicBoolean(false)
        val stopFlag = isStop
        val entries = ArrayList<PieEntry>()
        val correctIndexList = ArrayList<Int>()


        optionArray.indices.forEach { index ->
            val answerCount = answerArray.count { it == optionArray[index] }.toFloat()

            // Options with no answers get no slice. This shifts the positions of later entries.
            if (answerCount <= 0) return@forEach

            entries.add(PieEntry(answerCount, optionArray[index]))
            if (correctAnswerArray.contains(optionArray[index]))
                // The entry's position is stored, not the option index. For example, with options
                // [A,B,C], answers [A,C] and correct [C], B is skipped, so C becomes entry 1
                // instead of 2.
                correctIndexList.add(entries.size - 1)

        }


        // With no matching answers at all, every option gets a zero slice so the legend still
        // lists the options. Nothing is highlighted in this case.
        if (!entries.any()) {
            optionArray.forEach {
                entries.add(PieEntry(0.0f, it))
            }
        }


        val dataSet = PieDataSet(entries, "Vote")
        dataSet.colors = colorList
        dataSet.valueTextSize = SettingManager.getDpValue(15).toFloat()
        // The denominator is the total number of answers, including answers that match no option;
        // one answer out of four shows as "25.0%".
        dataSet.valueFormatter = PercentValueFormatter(answerArray.size)
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        dataSet.isHighlightEnabled = true


        val data = PieData(dataSet)


        pieChart.data = data
        pieChart.animateY(1000)

        val legend = pieChart.legend
        legend?.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend?.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend?.orientation = Legend.LegendOrientation.VERTICAL
        legend?.direction = Legend.LegendDirection.LEFT_TO_RIGHT
        legend?.textColor = Color.BLACK
        legend?.textSize = SettingManager.getDpValue(15).toFloat()
        legend?.setDrawInside(false)
        legend?.form = Legend.LegendForm.SQUARE
        legend?.formSize = SettingManager.getDpValue(15).toFloat()
        legend?.xEntrySpace = 5f

        pieChart.setCenterTextColor(Color.BLACK)
        pieChart.setCenterTextSize(SettingManager.getDpValue(25).toFloat())
        pieChart.setEntryLabelColor(Color.DKGRAY)
        pieChart.setEntryLabelTextSize(SettingManager.getDpValue(15).toFloat())
        pieChart.setDrawSliceText(true)

        pieChart.description?.isEnabled = false


        val highlights = correctIndexList.map { index -> Highlight(index.toFloat(), 0, 0) }

        pieChart.highlightValues(highlights.toTypedArray())
        pieChart.invalidate()

        // Toggle the highlight of the correct slices until stop() is called
        Thread(Runnable {
            var i = 0
            while (!stopFlag.get()) {
                Handler(Looper.getMainLooper()).post(Runnable {
                    if (i % 2 == 0) {
                        // Even toggles clear every highlight and odd toggles restore the correct
                        // slices, so those slices pulse outward by selectionShift.
                        pieChart.highlightValue(0.0f, -1, false)
                    } else {
                        pieChart.highlightValues(highlights.toTypedArray())
                    }

                    pieChart.invalidate()

                    i++
                })
                Thread.sleep(800)

            }
        }).start()

    }


    /**
     * Turns x-axis positions back into option labels for the bar chart.
     */
    private class XValueFormatter(private val answerList: Array<String>) : ValueFormatter() {


        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // Only whole-number positions inside the array get a label: 1.0 maps to answerList[1],
            // while 0.5 or the -0.5 padding maps to "".
            if (value >= 0 && answerList.size > value && value - value.toInt() == 0f)
                return answerList[value.toInt()]
            return ""
        }

        /**
         * The fractional part is dropped (truncated toward zero).
         */
        override fun getFormattedValue(value: Float): String {
            return "${value.toInt()}"
        }

    }


    /**
     * Shows bar counts and left-axis ticks as whole numbers by truncation, so 2.9 becomes "2".
     */
    private class IntegerValueFormatter : ValueFormatter() {


        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return "${value.toInt()}"
        }

        override fun getFormattedValue(value: Float): String {
            return "${value.toInt()}"
        }

    }


    /**
     * Labels each pie slice with its share of totalCount, to one decimal place.
     */
    private class PercentValueFormatter(private val totalCount: Int) : ValueFormatter() {


        override fun getFormattedValue(value: Float): String {
            // When totalCount is zero the label is "0.0%", which avoids dividing by zero.
            // String.format uses the default locale, so the decimal separator may be a comma.
            return "${String.format("%.1f", if (totalCount == 0) 0f else (value / totalCount) * 100)}%"
        }

    }


}
