/*
 * Holds a vote's bitmap, its option texts and a multiple-choice flag.
 */
package com.obnerio.vote.model

import android.graphics.Bitmap

class VoteData(
        val voteBitmap: Bitmap,
        val voteOptions: Array<String>,
        val isMultiple: Boolean)
