/*
 * Shows one answer of a vote as a row with an index label and the answer text. The secondary
 * constructor fills both labels and wires up touches. A touch-down on the text or on the row calls
 * the CorrectListener and then fades the background to the checked drawable, unless isLocked or
 * isChecked is set. changeCorrectState can also be called from elsewhere in the module; it sets
 * isChecked and runs the fade forward or back.
 */
package com.obnerio.vote.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obnerio.vote.R
import com.obnerio.vote.utilities.SettingManager

@SuppressLint("ViewConstructor")
class VoteAnswerView(
        context: Context, attrs: AttributeSet?, defStyle: Int):
        RelativeLayout(context, attrs, defStyle) {
    var isLocked = false
    private val backgroundTransitionDrawable: TransitionDrawable

    init {
        val width =  if (SettingManager.isPortrait) {
            400
        } else {
            400
        }
        layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = 5
            bottomMargin = 5
        }
        // Layer 0 is the unchecked look and layer 1 the checked one; startTransition fades toward
        // layer 1 and reverseTransition fades back.
        backgroundTransitionDrawable = TransitionDrawable(arrayOf(
                ContextCompat.getDrawable(context, R.drawable.vote_answer),
                ContextCompat.getDrawable(context, R.drawable.vote_answer_checked)))
        background = backgroundTransitionDrawable

        // Init runs before the secondary constructor's body, so the inflated children already
        // exist when that body calls findViewById.
        inflate(context, R.layout.vote_answer_view, this)
    }

    private var correctListener: CorrectListener? = null

    var answer : String = ""

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * When isCorrect is true the row starts checked without calling the listener; an index of 3
     * shows as "3.".
     */
    constructor(context: Context, index: Int, answer: String, correctListener: CorrectListener, isCorrect: Boolean) : this(context, null) {
        val voteAnswerText: TextView = findViewById(R.id.voteAnswerText)
        voteAnswerText.text = answer
        this.answer = answer
        // Returning true consumes the touch on the text, so the row's own onTouchEvent does not
        // also run for the same gesture.
        voteAnswerText.setOnTouchListener { _ , event ->
            handleTouch(event)
            true
        }

        val indexText: TextView = findViewById(R.id.indexText)
        indexText.text = "$index."

        this.correctListener = correctListener
        if (isCorrect)
            changeCorrectState(isCorrect)
    }

    interface CorrectListener {
        fun onCorrectPressed(view: VoteAnswerView)
    }

    var isChecked: Boolean = false

    private fun handleTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isLocked)
                    return

                if (isChecked)
                    return

                // The listener runs before isChecked flips, so during the callback this view still
                // reads as unchecked.
                correctListener?.onCorrectPressed(this)
                isChecked = true
                changeCorrectState(true)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        handleTouch(event)
        return true
    }

    internal fun changeCorrectState(isCorrect: Boolean) {
        isChecked = isCorrect
        if (isCorrect)
            backgroundTransitionDrawable.startTransition(100)
        else
            backgroundTransitionDrawable.reverseTransition(100)
    }
}
