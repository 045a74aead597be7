/*
 * Holds a vote's name, its option texts and a multiple-choice flag.
 */
package com.obnerio.vote.model

class VoteInfo(
        val voteName: String,
        val optionArray: Array<String>,
        val isMultiple: Boolean)
