/*
 * Builds the files for a vote from raw template resources. Each helper reads a whole template,
 * replaces its placeholders with the HTML-escaped vote name and image URL and, for the main page,
 * one input per option, then writes the text into the external cache directory. Single-choice
 * pages use radio inputs and multiple-choice pages use checkboxes; both are paired with the same
 * result page in a VoteHtmlData. The file names are fixed, so each call overwrites the previous
 * files. Failures go to Logcat and LogManager and come back as null.
 */
package com.obnerio.vote.utilities

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.obnerio.vote.R
import com.obnerio.vote.model.VoteHtmlData
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader

object HtmlMaker {
    /**
     * The main page is written first, then the result page. If either helper returns null the
     * method returns null, and a main page already written stays in the cache. The outer catch
     * covers any exception thrown outside the helpers' own handlers.
     */
    fun getVotePhpFile(voteName : String, imageUrl : String, optionArray: Array<String>, context: Context): VoteHtmlData? {
        try {
            val htmlMain = makeHtmlMain(voteName, imageUrl, optionArray, context)
            if (null == htmlMain) {
                Log.e("HtmlMaker", "Failed to make html main.")
                LogManager.log("Failed to make html main.", context)
                return null
            }

            val htmlResult = makeHtmlResult(voteName, imageUrl, context)
            if (null == htmlResult) {
                Log.e("HtmlMaker", "Failed to make html result.")
                LogManager.log("Failed to make html result.", context)
                return null
            }

            return VoteHtmlData(htmlMain, htmlResult)

        } catch (ex : Exception) {
            Log.e("HtmlMaker", "Failed to make html data due to $ex.")
            LogManager.log("Failed to make html data due to $ex.", context)
        }
        return null
    }

    /**
     * Writes the options joined by & to a text file and returns it, or null on failure.
     */
    fun getVoteAnswerFile(optionArray : Array<String>, context : Context) : File? {
        return makeCorrectAnswer(optionArray, context)
    }

    /**
     * replace substitutes every occurrence of a placeholder. htmlEncode turns &, <, >, and quotes
     * into entities, so a value cannot close the value attribute or add markup; for example, the
     * option A"B becomes A&quot;B.
     */
    private fun makeHtmlMain(voteName: String, imageUrl: String, optionArray : Array<String>, context: Context): File? {
        try {
            val voteTemplateInputStream = context.resources.openRawResource(R.raw.vote_template)
            val voteTemplateBufferedReader = BufferedReader(InputStreamReader(voteTemplateInputStream))
            var voteTxt = voteTemplateBufferedReader.use { it.readText() }
            voteTxt = voteTxt.replace("<!!!IMAGE_URL!!!>", TextUtils.htmlEncode(imageUrl))
            voteTxt = voteTxt.replace("<!!!VOTE_NAME!!!>", TextUtils.htmlEncode(voteName))

            val radioButtonTxtBuilder = StringBuilder()
            // Each option gives one radio input named "option" whose value and label are the same
            // escaped text, in array order, so the form submits only the chosen value. An empty
            // array replaces the placeholder with an empty string.
            for (optionLetter in optionArray) {
                val encodedOption = TextUtils.htmlEncode(optionLetter)
                radioButtonTxtBuilder.append("<h4 style=\"text-align: center;\"><input style=\"width: 30px; height: 30px;\" name=\"option\" type=\"radio\" value=\"" + encodedOption + "\"/><font style=\"margin: 10px;\" size=\"7\">" + encodedOption + "</font></h4>")
            }
            val radioButtonTxt = radioButtonTxtBuilder.toString()
            voteTxt = voteTxt.replace("<!!!RADIO_BUTTONS!!!>", radioButtonTxt)


            // cacheHtml.php is also the output of makeMultipleHtmlMain, so the latest main page of
            // either kind replaces the other.
            val phpFilePath = SettingManager.getExternalCachePath(context) + "/cacheHtml.php"
            val phpFile = File(phpFilePath)
            val phpFileOutputStream = FileOutputStream(phpFile)
            // use closes the stream even if the write throws. toByteArray encodes as UTF-8.
            phpFileOutputStream.use { it.write(voteTxt.toByteArray()) }
            return phpFile
        } catch (ex : Exception) {
            Log.e("HtmlMaker", "Failed to make html main due to $ex.")
            LogManager.log("Failed to make html main due to $ex.", context)
        }

        return null
    }

    /**
     * Uses the same loading and escaping as the main page, but this template gets no option
     * markup.
     */
    private fun makeHtmlResult(voteName: String, imageUrl: String, context: Context): File? {
        try {
            val voteTemplateInputStream = context.resources.openRawResource(R.raw.vote_result_template)
            val voteTemplateBufferedReader = BufferedReader(InputStreamReader(voteTemplateInputStream))
            var voteTxt = voteTemplateBufferedReader.use { it.readText() }
            voteTxt = voteTxt.replace("<!!!IMAGE_URL!!!>", TextUtils.htmlEncode(imageUrl))
            voteTxt = voteTxt.replace("<!!!VOTE_NAME!!!>", TextUtils.htmlEncode(voteName))

            val phpFilePath = SettingManager.getExternalCachePath(context) + "/cacheHtmlResult.php"
            val phpFile = File(phpFilePath)
            val phpFileOutputStream = FileOutputStream(phpFile)
            phpFileOutputStream.use { it.write(voteTxt.toByteArray()) }
            return phpFile
        } catch (ex : Exception) {
            Log.e("HtmlMaker", "Failed to make html result due to $ex.")
            LogManager.log("Failed to make html result due to $ex.", context)
        }

        return null
    }

    /**
     * The separator goes only between items, so ["A","C"] gives "A&C", one option gives "A", and
     * an empty array leaves an empty file. Options are written as they are, without escaping.
     */
    private fun makeCorrectAnswer(optionArray: Array<String>, context: Context): File? {
        try {
            val correctAnswerFilePath = SettingManager.getExternalCachePath(context) + "/cacheCorrectAnswer.txt"
            val correctAnswerFile = File(correctAnswerFilePath)
            // Opening without append mode truncates any earlier answer file before the new text is
            // built.
            val correctAnswerOutputStream = FileOutputStream(correctAnswerFile)
            val correctAnswerBuilder = StringBuilder()
            var index = 0
            for (option in optionArray) {
                if (index > 0) {
                    correctAnswerBuilder.append("&")
                }
                correctAnswerBuilder.append(option)
                index++
            }
            val correctAnswer = correctAnswerBuilder.toString()
            Log.d("HtmlMaker", "CorrectAnswer is $correctAnswer.")
            correctAnswerOutputStream.use { it.write(correctAnswer.toByteArray()) }
            return correctAnswerFile
        } catch (ex : Exception) {
            Log.e("HtmlMaker", "Failed to make html correct answer due to $ex.")
            LogManager.log("Failed to make html main correct answer due to $ex.", context)
        }

        return null
    }

    /**
     * Same flow as getVotePhpFile but with the checkbox page. The result page and its file are
     * shared with the single-choice vote.
     */
    fun getMultipleVotePhpFile(voteName : String, imageUrl : String, optionArray: Array<String>, context: Context): VoteHtmlData? {
        try {
            val htmlMain = makeMultipleHtmlMain(voteName, imageUrl, optionArray, context)
            if (null == htmlMain) {
                Log.e("HtmlMaker", "Failed to make html main.")
                LogManager.log("Failed to make html main.", context)
                return null
            }

            val htmlResult = makeHtmlResult(voteName, imageUrl, context)
            if (null == htmlResult) {
                Log.e("HtmlMaker", "Failed to make html result.")
                LogManager.log("Failed to make html result.", context)
                return null
            }

            return VoteHtmlData(htmlMain, htmlResult)

        } catch (ex : Exception) {
            Log.e("HtmlMaker", "Failed to make html data due to $ex.")
            LogManager.log("Failed to make html data due to $ex.", context)
        }
        return null
    }

    private fun makeMultipleHtmlMain(voteName: String, imageUrl: String, optionArray : Array<String>, context: Context): File? {
        try {
            val voteTemplateInputStream = context.resources.openRawResource(R.raw.vote_multiple_template)
            val voteTemplateBufferedReader = BufferedReader(InputStreamReader(voteTemplateInputStream))
            var voteTxt = voteTemplateBufferedReader.use { it.readText() }
            voteTxt = voteTxt.replace("<!!!IMAGE_URL!!!>", TextUtils.htmlEncode(imageUrl))
            voteTxt = voteTxt.replace("<!!!VOTE_NAME!!!>", TextUtils.htmlEncode(voteName))

            val radioButtonTxtBuilder = StringBuilder()
            for (optionLetter in optionArray) {
                val encodedOption = TextUtils.htmlEncode(optionLetter)
                // Every checkbox has the same name "option", so each ticked value is submitted
                // under that one name.
                radioButtonTxtBuilder.append("<h4 style=\"text-align: center;\"><input style=\"width: 30px; height: 30px;\" name=\"option\" type=\"checkbox\" value=\"" + encodedOption + "\"/><font style=\"margin: 10px;\" size=\"7\">" + encodedOption + "</font></h4>")
            }
            val radioButtonTxt = radioButtonTxtBuilder.toString()
            voteTxt = voteTxt.replace("<!!!RADIO_BUTTONS!!!>", radioButtonTxt)


            val phpFilePath = SettingManager.getExternalCachePath(context) + "/cacheHtml.php"
            val phpFile = File(phpFilePath)
            val phpFileOutputStream = FileOutputStream(phpFile)
            phpFileOutputStream.use { it.write(voteTxt.toByteArray()) }
            return phpFile
        } catch (ex : Exception) {
            Log.e("HtmlMaker", "Failed to make html main due to $ex.")
            LogManager.log("Failed to make html main due to $ex.", context)
        }

        return null
    }
}
