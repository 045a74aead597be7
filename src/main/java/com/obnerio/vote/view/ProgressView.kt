/*
 * Inflates the progress_view layout into this frame. setHint writes text into its progressHintText
 * and makes that view visible.
 */
package com.obnerio.vote.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.obnerio.vote.R

class ProgressView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.progress_view, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    fun setHint(hint: String) {
        val progressHintText = findViewById<TextView>(R.id.progressHintText)
        // The safe calls leave the view unchanged if the inflated layout has no progressHintText.
        progressHintText?.text = hint
        progressHintText?.visibility = View.VISIBLE
    }

}
