/*
 * Pairs a vote's HTML file with the HTML file for its result.
 */
package com.obnerio.vote.model

import java.io.File

class VoteHtmlData(val voteHtmlFile: File, val voteHtmlResultFile: File)
