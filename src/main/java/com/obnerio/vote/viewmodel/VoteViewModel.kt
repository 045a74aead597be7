/*
 * Runs one vote screen through four stages: option setup, a QR code panel while answers are
 * collected, selection of the correct answer, and result charts. The stages are child panels of
 * one inflated view, and they are switched by changing visibility. Background threads upload the
 * question image and the generated php pages over FTP, then poll the FTP folder for response files
 * and parse them into voteAnswerMap. Work on those threads posts its UI changes back through a
 * main-looper Handler. The stop button sets isVoteStop, which ends polling and opens the answer
 * panel, and release() later deletes every remote path recorded in ftpList and ftpResponseList.
 * Callers construct the object, call initVotePanelControl, and call release when the host closes
 * the screen.
 */
package com.obnerio.vote.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGEncoder

import com.bumptech.glide.Glide
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.jaygoo.widget.RangeSeekBar
import com.obnerio.vote.R
import com.obnerio.vote.model.VoteData
import com.obnerio.vote.model.VoteHtmlData
import com.obnerio.vote.model.VoteInfo
import com.obnerio.vote.utilities.ChartHelper
import com.obnerio.vote.utilities.FTPManager
import com.obnerio.vote.utilities.HtmlMaker
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.SettingManager
import com.obnerio.vote.view.ProgressView

import java.io.File
import java.io.FileOutputStream

import kotlin.math.ceil

/**
 * voteBitmap is the question image, used both on screen and as the uploaded jpg. closeListener is
 * called by the cancel button on the setup panel and by the close button on the result panel. This
 * class never calls release itself.
 */
class VoteViewModel(private val applicationContext: Context, private val voteBitmap: Bitmap, private val closeListener: CloseListener) {
	//context
	private var layoutInflater: LayoutInflater? = null
	/**
	 * The only inflated view. Every panel is a child found by id and shown or hidden, so a panel's
	 * fields stay null until its init method has run.
	 */
	val voteView: View

	//control
	private var initVotePanel: LinearLayout? = null
	/**
	 * Loaded with Glide in initVotePanelControl, cleared when the setup panel hides, and reloaded
	 * by stopUploadVote. Any code using it with !! relies on initVotePanelControl having run
	 * first.
	 */
	private var voteImageView: ImageView? = null
	private var qrCodePanel: LinearLayout? = null
	private var qrCodeImageView: ImageView? = null
	private var votedCountTextView: TextView? = null
	private var selectAnswerPanel: LinearLayout? = null
	/**
	 * Holds the layout's predefined RadioA..RadioH buttons, which makeRadioButton finds by id.
	 * releaseSelectAnswerControl removes them from this area.
	 */
	private var answerRadioArea: ViewGroup? = null
	private var answerCheckArea: ViewGroup? = null
	private var progressView: ProgressView? = null
	private var tabHost: TabHost? = null
	/**
	 * Set only in initChartControl, so releaseChartControl does nothing before the results stage.
	 */
	private var resultChartPanel: LinearLayout? = null

	//files & data
	private val ftpList = ArrayList<String>()
	/**
	 * Remote "folder/name" paths of response files already downloaded. The polling loop uses it as
	 * its seen-set so each response is fetched once, and releaseFtpFiles deletes every entry.
	 */
	private val ftpResponseList = ArrayList<String>()
	/**
	 * Written on the upload worker thread as soon as the vote name exists, before any upload
	 * succeeds. Read on the main thread when the answer panel and charts are built, and set to
	 * null by release.
	 */
	private var lastVoteInfo: VoteInfo? = null
	/**
	 * Keyed by response file name, with the options parsed from that file as the value. The linked
	 * map keeps arrival order, and its size is the voted count shown on screen.
	 */
	private val voteAnswerMap = linkedMapOf<String, Array<String>>()

	//flag
	private var isVoteStop = false


	//general
	private val ftpManager = FTPManager()


	/**
	 * Inflates the vote layout without a parent and requests immersive sticky fullscreen, so
	 * swiping reveals the bars only briefly before they hide again.
	 */
	init {
		layoutInflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		if (SettingManager.isPortrait) {
			voteView = layoutInflater!!.inflate(R.layout.vote_view, null)
		}
		else {
			voteView = layoutInflater!!.inflate(R.layout.vote_view, null)
		}

		//hide soft bar
		val uiOptions =
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
					View.SYSTEM_UI_FLAG_FULLSCREEN or
					View.SYSTEM_UI_FLAG_LOW_PROFILE or
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		voteView.systemUiVisibility = uiOptions
		// The listener is empty, so the flags are applied only here and nothing reapplies them
		// after a change.
		voteView.setOnSystemUiVisibilityChangeListener { }
	}


	/**
	 * Wires two buttons that show and hide the contact overlay. No other state is touched.
	 */
	private fun initContactUsPanel() {
		val contactUsPanel = voteView.findViewById<FrameLayout>(R.id.contactUsView)

		//close
		val closeContactButton = voteView.findViewById<ImageButton>(R.id.closeContactButton)
		closeContactButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				contactUsPanel?.visibility = View.GONE
			}
		})

		//show
		val contactUsButton = voteView.findViewById<Button>(R.id.contactUsButton)
		contactUsButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				contactUsPanel?.visibility = View.VISIBLE
			}
		})

	}


	/**
	 * Hands control to the host through the listener. The host decides whether to call release.
	 */
	private fun close() {
		closeListener.onClosed()
	}


	/**
	 * Hides every panel that was set up and clears the Glide images. It then starts background
	 * deletion of remote files and local cache, and clears lastVoteInfo. Deletion runs on its own
	 * thread, so this returns before the remote files are gone. voteImageView must have been set
	 * by initVotePanelControl before this runs.
	 */
	internal fun release() {
		//control
		releaseVotePanelControl()
		releaseQrCodePanelControl()
		releaseSelectAnswerControl()
		releaseChartControl()

		//release
		releaseFtpFiles()
		ChartHelper.stop()

		//var
		lastVoteInfo = null
	}


	private fun releaseChartControl() {
		resultChartPanel?.visibility = View.GONE
	}


	/**
	 * Builds the results stage. Every received answer goes into one flat list, so a
	 * multiple-choice response of "A&C" counts once for A and once for C. For example, responses
	 * [A] and [A,C] give the list [A,A,C]. The correct answers are shown as text joined by commas,
	 * such as "A,C".
	 */
	private fun initChartControl(voteAnswerArray: Array<String>) {
		//correct answer
		val correctAnswerTextView = voteView.findViewById<TextView>(R.id.correctAnswerTextView)
		correctAnswerTextView?.text = voteAnswerArray.joinToString(",")

		//init tabhost
		tabHost = voteView.findViewById(R.id.tabHost)
		tabHost?.setup()
		// The bar chart tab is always added. Its indicator text comes from the bar_chart string
		// resource, and its content is the tab1 view.
		tabHost?.addTab(tabHost?.newTabSpec("tab1")?.setIndicator(applicationContext.getString(R.string.bar_chart))?.setContent(R.id.tab1))

		//chart
		val chosenOptionList = ArrayList<String>()
		for(voteAnswerEntry in voteAnswerMap.entries) {
			for(voteAnswer in voteAnswerEntry.value) {
				chosenOptionList.add(voteAnswer)
			}
		}
		val barChart = voteView.findViewById<BarChart>(R.id.barChart)
		barChart?.visibility = View.VISIBLE
		// lastVoteInfo!! needs the upload thread to have set it. The caller reaches this only
		// through the answer panel, which checks it first.
		ChartHelper.initBarChart(lastVoteInfo!!.optionArray, chosenOptionList.toTypedArray(), voteAnswerArray, barChart)

		// The pie chart tab is added only for single-choice votes. A multiple-choice vote shows
		// just the bar chart.
		if(!lastVoteInfo!!.isMultiple) {
			tabHost?.addTab(tabHost?.newTabSpec("tab2")?.setIndicator(applicationContext.getString(R.string.pie_chart))?.setContent(R.id.tab2))
			val pieChart = voteView.findViewById<PieChart>(R.id.pieChart)
			pieChart?.visibility = View.VISIBLE
			ChartHelper.initPieChart(lastVoteInfo!!.optionArray, chosenOptionList.toTypedArray(), voteAnswerArray, pieChart)
		}

		//tab title style
		val tabCount = tabHost?.tabWidget!!.childCount
		// Sets each tab title to black with a size from getDpValue(35). The ?. calls skip any
		// index that has no child view.
		for(i in 0..tabCount) {
			val tv = tabHost!!.tabWidget.getChildAt(i)?.findViewById<TextView>(android.R.id.title)
			tv?.setTextColor(Color.BLACK)
			tv?.textSize = SettingManager.getDpValue(35)
		}

		//close button
		val closeVoteButton = voteView.findViewById<Button>(R.id.closeVoteButton)
		closeVoteButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				close()
			}
		})

		// The panel is made visible last, after both charts and the close button are configured.
		resultChartPanel = voteView.findViewById(R.id.resultChartPanel)
		resultChartPanel?.visibility = View.VISIBLE
	}


	/**
	 * Lets the user mark the correct option or options once voting has stopped. The confirm button
	 * is shown only while at least one visible option is checked.
	 */
	private fun initSelectAnswerControl(voteName: String, optionArray: Array<String>, isMultiple: Boolean) {
		selectAnswerPanel = voteView.findViewById(R.id.selectAnswerPanel)
		answerRadioArea = voteView.findViewById(R.id.answerRadioArea)
		answerCheckArea = voteView.findViewById(R.id.answerCheckArea)

		//confirm answer
		val confirmAnswerButton = voteView.findViewById<Button>(R.id.confirmAnswerButton)
		confirmAnswerButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				// The answers must be read before releaseSelectAnswerControl below removes the
				// buttons they are read from.
				val answerArray = getAnswerArray(isMultiple)
				// Starts a background upload and returns at once, so the charts appear without
				// waiting for FTP.
				uploadCorrectAnswer(voteName, answerArray)
				releaseSelectAnswerControl()
				initChartControl(answerArray)
			}
		})

		// Multiple choice uses check boxes, and every check change recomputes whether the confirm
		// button is visible.
		if(isMultiple) {
			for(option in optionArray) {
				val checkBox = makeCheckBox(option)
				checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
					override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
						confirmAnswerButton?.visibility = if(isCheckBoxChecked(answerCheckArea!!)) View.VISIBLE else View.INVISIBLE
					}
				})
				checkBox.visibility = View.VISIBLE
			}
			answerCheckArea?.visibility = View.VISIBLE
		}
		else {
			// Single choice uses radio buttons that are kept exclusive by hand in the listener
			// below.
			for(option in optionArray) {
				val radioButton = makeRadioButton(option)
				radioButton.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
					override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
						//force one checked
						if(isChecked) {
							val childCount = answerRadioArea?.childCount
							if (childCount != null) {
								val radioArea = answerRadioArea
								for (i in 0 until childCount) {
									val rb = radioArea!!.getChildAt(i)
									// The buttons are unchecked by hand so only one stays checked.
									// buttonView is skipped so the new choice survives, and each
									// uncheck re-enters this listener with isChecked false, which
									// only updates the confirm button.
									if (rb is RadioButton && rb.isChecked && rb != buttonView) {
										rb.isChecked = false
									}
								}
							}
						}

						// Runs after any unchecking, so the button reflects the final state of the
						// radio buttons.
						confirmAnswerButton?.visibility = if(isRadioChecked(answerRadioArea!!)) View.VISIBLE else View.INVISIBLE
					}
				})
				radioButton.visibility = View.VISIBLE
			}
			answerRadioArea?.visibility = View.VISIBLE
		}

		// Hides the spinner that the stop button showed while polling was winding down.
		progressView?.visibility = View.GONE
		selectAnswerPanel?.visibility = View.VISIBLE
	}


	/**
	 * Removes the option buttons from both areas rather than only hiding them.
	 */
	private fun releaseSelectAnswerControl() {
		selectAnswerPanel?.visibility = View.GONE
		answerCheckArea?.removeAllViews()
		answerRadioArea?.removeAllViews()
	}


	/**
	 * Collects the text of the checked buttons in child order. makeCheckBox and makeRadioButton
	 * set that text to the option letter, so a result looks like ["A","C"]. An area that has not
	 * been set yields an empty array.
	 */
	private fun getAnswerArray(isMultiple: Boolean) : Array<String> {
		val resultArray = ArrayList<String>()
		if(isMultiple) {
			val childCount = answerCheckArea?.childCount
			if(childCount != null) {
				val checkArea = answerCheckArea
				for(i in 0 until childCount) {
					val c = checkArea!!.getChildAt(i)
					if(c is CheckBox && c.isChecked) {
						resultArray.add(c.text.toString())
					}
				}
			}
		}
		else {
			val childCount = answerRadioArea?.childCount
			if(childCount != null) {
				val radioArea = answerRadioArea
				for(i in 0 until childCount) {
					val rb = radioArea!!.getChildAt(i)
					if(rb is RadioButton && rb.isChecked) {
						resultArray.add(rb.text.toString())
					}
				}
			}
		}

		return resultArray.toTypedArray()
	}


	/**
	 * Runs on a new thread. HtmlMaker builds the local answer file, which is uploaded to the FTP
	 * folder as voteName + "Correct.txt", for example "vote_123Correct.txt". If the connection
	 * fails, it shows a toast, waits 5 s and calls itself, which starts a fresh thread, with no
	 * limit on attempts.
	 */
	private fun uploadCorrectAnswer(voteName: String, answerArray: Array<String>) {
		Thread(object : Runnable {
			override fun run() {
				try {
					val voteAnswerFile = HtmlMaker.getVoteAnswerFile(answerArray, applicationContext)
					// A file that cannot be built ends the attempt with a toast and a log entry,
					// and no retry.
					if(voteAnswerFile == null) {
						Handler(Looper.getMainLooper()).post(object : Runnable {
							override fun run() {
								Toast.makeText(applicationContext, R.string.fail_correct, Toast.LENGTH_SHORT).show()
							}
						})
						Log.e("Vote", "Failed to make vote correct answer.")
						LogManager.log("Failed to make correct answer.", applicationContext)
						return
					}

					//connect ftp
					if(ftpManager.connect(SettingManager.ftpServerIp, SettingManager.ftpUsername, SettingManager.ftpPassword)) {
						//path/vote_currenttimeCorrect.txt
						val finalVoteName = voteName + "Correct.txt"
						// The connection is closed right after the upload, whether or not it
						// succeeded. A failed upload is reported by toast and is not retried.
						val ftpSuccessful = ftpManager.uploadFile(voteAnswerFile.absolutePath, SettingManager.ftpFolderName, finalVoteName)
						ftpManager.closeFTP()
						if(!ftpSuccessful) {
							Handler(Looper.getMainLooper()).post(object : Runnable {
								override fun run() {
									Toast.makeText(applicationContext, R.string.fail_correct, Toast.LENGTH_SHORT).show()
								}
							})
						}
					}
					else {
						Handler(Looper.getMainLooper()).post(object : Runnable {
							override fun run() {
								Toast.makeText(applicationContext, R.string.fail_ftp, Toast.LENGTH_SHORT).show()
							}
						})
						Thread.sleep(5000)
						uploadCorrectAnswer(voteName, answerArray)
					}
				}
				catch (e: Exception) {
					Log.e("Vote", "Failed to ftp upload vote correct answer due to " + e)
					LogManager.log("Failed to ftp upload vote correct answer due to " + e, applicationContext)
				}
			}
		}).start()
	}


	/**
	 * Returns true only for a radio button that is both visible and checked. A null area returns
	 * false.
	 */
	private fun isRadioChecked(radioArea: ViewGroup?): Boolean {
		if(radioArea != null) {
			val count = radioArea.childCount
			for(i in 0 until count) {
				val child = radioArea.getChildAt(i)
				if(child is RadioButton && child.visibility == View.VISIBLE && child.isChecked) {
					return true
				}
			}
		}
		return false
	}


	/**
	 * Same test as isRadioChecked, applied to check boxes.
	 */
	private fun isCheckBoxChecked(checkArea: ViewGroup?): Boolean {
		if(checkArea != null) {
			val count = checkArea.childCount
			for(i in 0 until count) {
				val child = checkArea.getChildAt(i)
				if(child is CheckBox && child.visibility == View.VISIBLE && child.isChecked) {
					return true
				}
			}
		}
		return false
	}


	/**
	 * Creates nothing. It finds one of eight check boxes already in the layout by option letter
	 * A–H and sets its text to that letter. The letters come from fixedVoteList, which only holds
	 * A–H.
	 */
	private fun makeCheckBox(option: String): CheckBox {
		val id: Int = when (option) {
			"A" -> { R.id.CheckA }
			"B" -> { R.id.CheckB }
			"C" -> { R.id.CheckC }
			"D" -> { R.id.CheckD }
			"E" -> { R.id.CheckE }
			"F" -> { R.id.CheckF }
			"G" -> { R.id.CheckG }
			"H" -> { R.id.CheckH }
			else -> { -1 }
		}

		val newCheckBox: CheckBox = voteView.findViewById(id)
		newCheckBox.text = option
		return newCheckBox
	}


	/**
	 * Radio button counterpart of makeCheckBox, with the same A–H lookup by id.
	 */
	private fun makeRadioButton(option: String): RadioButton {
		val id: Int = when (option) {
			"A" -> { R.id.RadioA }
			"B" -> { R.id.RadioB }
			"C" -> { R.id.RadioC }
			"D" -> { R.id.RadioD }
			"E" -> { R.id.RadioE }
			"F" -> { R.id.RadioF }
			"G" -> { R.id.RadioG }
			"H" -> { R.id.RadioH }
			else -> { -1 }
		}

		val newRadioButton: RadioButton = voteView.findViewById(id)
		newRadioButton.text = option
		return newRadioButton
	}


	//vote panel
	internal fun initVotePanelControl() {
		// Entry point for the first stage, called after construction. It wires the contact
		// overlay, shows the question image, and sets up the option count, the multiple-choice
		// switch, and the start and cancel buttons.
		initContactUsPanel()

		//layout & bg
		initVotePanel = voteView.findViewById(R.id.initVotePanel)
		voteImageView = voteView.findViewById(R.id.voteImageView)
		// centerInside scales the bitmap down to fit the view without cropping it.
		Glide.with(applicationContext)
			.load(voteBitmap)
			.centerInside()
			.into(voteImageView!!)

		//option
		val multipleOptionSwitch = voteView.findViewById<Switch>(R.id.multipleOptionSwitch)
		val optionSeekbar = voteView.findViewById<RangeSeekBar>(R.id.optionSeekbar)
		val confirmOptionButton = voteView.findViewById<Button>(R.id.confirmOptionButton)

		//start vote
		confirmOptionButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				try {
					val fixedVoteList = arrayOf("A", "B", "C", "D", "E", "F", "G", "H")
					// The option count is the ceiling of the seek bar's left thumb progress.
					// Progress 3.2 gives 4, and take(4) gives [A,B,C,D]. A count above 8 still
					// yields only the eight letters.
					val cutVoteOptionCount = ceil(optionSeekbar?.leftSeekBar!!.progress.toDouble()).toInt()
					val cutVoteOptionArray = fixedVoteList.take(cutVoteOptionCount).toTypedArray()

					// VoteData keeps its own reference to voteBitmap, so clearing the image view
					// in releaseVotePanelControl does not affect the upload.
					val voteData = VoteData(voteBitmap, cutVoteOptionArray, multipleOptionSwitch!!.isChecked)
					releaseVotePanelControl()
					initQrCodePanelControl(voteData)
				}
				catch (e: Exception) {
					// Any exception is only logged. If it is thrown before the panel is released,
					// the setup panel stays on screen.
					Log.e("VoteViewModel", "Failed to start vote due to " + e)
				}
			}
		})

		//cancel
		val cancelOptionButton = voteView.findViewById<Button>(R.id.cancelOptionButton)
		cancelOptionButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				closeListener.onClosed()
			}
		})

		// Later stages only toggle progressView's visibility, so they depend on this lookup having
		// run.
		progressView = voteView.findViewById(R.id.progressView)
	}


	/**
	 * Clears the Glide image along with hiding the panel. stopUploadVote loads it again if the
	 * upload fails.
	 */
	private fun releaseVotePanelControl() {
		initVotePanel?.visibility = View.GONE
		Glide.with(applicationContext).clear(voteImageView!!)
	}


	/**
	 * Second stage. It wires the QR size choices and the stop button, then starts the upload. The
	 * QR panel itself becomes visible only after uploadVote has produced the code.
	 */
	private fun initQrCodePanelControl(voteData: VoteData) {
		qrCodePanel = voteView.findViewById(R.id.qrcodePanel)
		qrCodeImageView = voteView.findViewById(R.id.qrcodeImageView)

		//qrcode size
		val largeQrcodeRadioButton = voteView.findViewById<RadioButton>(R.id.largeQrcodeRadioButton)
		largeQrcodeRadioButton?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
			override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
				if(isChecked) {
					// FrameLayout.LayoutParams are in pixels, so the three choices give 700, 500
					// and 300 px squares centered in the frame.
					qrCodeImageView?.layoutParams = FrameLayout.LayoutParams(700, 700).apply {
						gravity = Gravity.CENTER
					}
				}
			}
		})

		val mediumQrcodeRadioButton = voteView.findViewById<RadioButton>(R.id.mediumQrcodeRadioButton)
		mediumQrcodeRadioButton?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
			override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
				if(isChecked) {
					qrCodeImageView?.layoutParams = FrameLayout.LayoutParams(500, 500).apply {
						gravity = Gravity.CENTER
					}
				}
			}
		})

		val smallQrcodeRadioButton = voteView.findViewById<RadioButton>(R.id.smallQrcodeRadioButton)
		smallQrcodeRadioButton?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
			override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
				if(isChecked) {
					qrCodeImageView?.layoutParams = FrameLayout.LayoutParams(300, 300).apply {
						gravity = Gravity.CENTER
					}
				}
			}
		})

		//stop vote
		val stopVoteButton = voteView.findViewById<Button>(R.id.stopVoteButton)
		stopVoteButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				// The polling thread checks this flag between passes, so polling ends up to one
				// pass plus 1.5 s later. The progress view stays visible until the answer panel
				// replaces it.
				isVoteStop = true
				releaseQrCodePanelControl()
				progressView?.visibility = View.VISIBLE
			}
		})

		votedCountTextView = voteView.findViewById(R.id.votedCountTextView)

		uploadVote(voteData)
	}


	/**
	 * Uses one background connection to delete every remote path in ftpList and ftpResponseList.
	 * Each delete has its own try, so one failure does not stop the rest. Afterwards it deletes
	 * every entry directly in the external cache folder, including cache.jpg and the downloaded
	 * responses, and this step runs even if the FTP connection failed.
	 */
	private fun releaseFtpFiles() {
		Thread(object : Runnable {
			override fun run() {
				try {
					//connect ftp
					if(ftpManager.connect(SettingManager.ftpServerIp, SettingManager.ftpUsername, SettingManager.ftpPassword)) {
						//delete
						for(file in ftpList) {
							try {
								ftpManager.deleteFile(file)
							}
							catch (e: Exception) {
								Log.e("Vote", "Failed to delete ftpfile-" + file + " due to " + e)
								LogManager.log("Failed to delete ftpfile-" + file + " due to " + e, applicationContext)
							}
						}
						for(file in ftpResponseList) {
							try {
								ftpManager.deleteFile(file)
							}
							catch (e: Exception) {
								Log.e("Vote", "Failed to delete ftpResponsefile-" + file + " due to " + e)
								LogManager.log("Failed to delete ftpResponsefile-" + file + " due to " + e, applicationContext)
							}
						}

						ftpManager.closeFTP()
					}
				}
				catch (e: Exception) {
					Log.e("Vote", "Failed to delete ftp file due to " + e)
					LogManager.log("Failed to delete ftp file due to " + e, applicationContext)
				}

				//delete cache
				try {
					val cacheFolder = File(SettingManager.getExternalCachePath(applicationContext))
					if (cacheFolder.isDirectory) {
						val list = cacheFolder.list()
						for (i in list.indices) {
							val file = File(cacheFolder, list[i])
							file.delete()
						}
					}
				}
				catch (e: Exception) {
					Log.e("Vote", "Failed to delete cache files due to " + e)
					LogManager.log("Failed to delete cache files due to " + e, applicationContext)
				}
			}
		}).start()
	}


	private fun releaseQrCodePanelControl() {
		// The null check lets release run before the QR panel has ever been set up.
		if(qrCodeImageView != null) {
			Glide.with(applicationContext).clear(qrCodeImageView!!)
		}

		qrCodePanel?.visibility = View.GONE
	}


	/**
	 * Returns to the setup panel after a failed upload. It reloads the question image, shows the
	 * panel again, and hides the progress view. It touches views, so callers post it to the main
	 * looper.
	 */
	private fun stopUploadVote() {
		Glide.with(applicationContext)
			.load(voteBitmap)
			.centerInside()
			.into(voteImageView!!)

		initVotePanel?.visibility = View.VISIBLE
		progressView?.visibility = View.GONE
	}


	/**
	 * Worker pipeline: check the network, name the vote "vote_" + current millis, upload the jpg,
	 * and build the php pair. HtmlMaker uses the single or multiple variant here. It then checks
	 * the network again, uploads the php pair, and encodes the php page's URL as a QR code. Name
	 * "vote_123" gives vote_123.jpg, vote_123.php and vote_123Result.php. Any failure posts
	 * stopUploadVote and returns.
	 */
	private fun uploadVote(voteData: VoteData) {
		//progress view
		progressView?.visibility = View.VISIBLE

		//upload data
		Thread(object : Runnable {
			override fun run() {
				//can set vote
				if(!isNetworkAvailable()) {
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							stopUploadVote()
							Toast.makeText(applicationContext, R.string.fail_generate_html, Toast.LENGTH_SHORT).show()
						}
					})
					return
				}

				//vote name
				val finalVoteName = "vote_" + System.currentTimeMillis()
				// Assigned on this worker thread and later read on the main thread by the answer
				// panel.
				lastVoteInfo = VoteInfo(finalVoteName, voteData.voteOptions, voteData.isMultiple)

				//upload photo
				val voteImageName = uploadImage(voteBitmap, finalVoteName)
				if(voteImageName == null) {
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							stopUploadVote()
						}
					})
					return
				}
				// The image URL is passed into the generated page, so the image must be uploaded
				// before the HTML is built.
				val imageUrl = SettingManager.getQrcodeUrl(voteImageName)

				//generate html
				var htmlData: VoteHtmlData? = null
				if(!voteData.isMultiple) {
					htmlData = HtmlMaker.getVotePhpFile(finalVoteName, imageUrl, voteData.voteOptions, applicationContext)
				}
				else {
					htmlData = HtmlMaker.getMultipleVotePhpFile(finalVoteName, imageUrl, voteData.voteOptions, applicationContext)
				}
				if(htmlData == null) {
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							stopUploadVote()
							Toast.makeText(applicationContext, R.string.fail_generate_html, Toast.LENGTH_SHORT).show()
						}
					})
					return
				}

				//can set vote
				if(!isNetworkAvailable()) {
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							stopUploadVote()
							Toast.makeText(applicationContext, R.string.fail_generate_html, Toast.LENGTH_SHORT).show()
						}
					})
					return
				}

				//upload html
				val voteHtmlName = uploadHtml(htmlData, finalVoteName)
				if(voteHtmlName == null) {
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							stopUploadVote()
						}
					})
					return
				}

				//generate qrcode
				val htmlUrl = SettingManager.getQrcodeUrl(voteHtmlName)
				// QR encoding runs here on the worker thread. Only the display is posted to the
				// main thread.
				val qrcodeBitmap = generateQrcode(htmlUrl)

				Handler(Looper.getMainLooper()).post(object : Runnable {
					override fun run() {
						qrCodePanel?.visibility = View.VISIBLE
						Glide.with(applicationContext)
							.load(qrcodeBitmap)
							.centerInside()
							.into(qrCodeImageView!!)
						progressView?.visibility = View.GONE

						//start check voted
						startCheckVoted(finalVoteName, voteData.isMultiple)
					}
				})
			}

		}).start()
	}


	//return finalImageName
	private fun uploadImage(voteBitmap: Bitmap, fileNamePre: String): String? {
		// Writes the bitmap as a quality-100 JPEG to cache.jpg, overwriting any earlier copy, and
		// uploads it as prefix + ".jpg". The remote path is recorded in ftpList only after a
		// successful upload. It returns the remote name, or null after a toast or a log entry. It
		// runs on the calling worker thread and opens its own FTP connection.
		try {
			//save
			val fullSavePath = SettingManager.getExternalCachePath(applicationContext) + "/cache.jpg"
			val file = File(fullSavePath)
			val outputStream = FileOutputStream(file)
			voteBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
			outputStream.close()

			//path/vote_currenttime.jpg
			val finalImageName = fileNamePre + ".jpg"

			//connect ftp
			var ftpSuccessful = false
			if(ftpManager.connect(SettingManager.ftpServerIp, SettingManager.ftpUsername, SettingManager.ftpPassword)) {
				ftpSuccessful = ftpManager.uploadFile(fullSavePath, SettingManager.ftpFolderName, finalImageName)
				ftpManager.closeFTP()
			}

			//upload failed
			if(!ftpSuccessful) {
				Handler(Looper.getMainLooper()).post(object : Runnable {
					override fun run() {
						Toast.makeText(applicationContext, R.string.fail_image, Toast.LENGTH_SHORT).show()
					}
				})
				return null
			}

			//starts with ftpFolderName/
			ftpList.add(SettingManager.ftpFolderName + "/" + finalImageName)

			return finalImageName
		}
		catch (e: Exception) {
			Log.e("Vote", "Failed to ftp upload vote image due to " + e)
			LogManager.log("Failed to ftp upload vote image due to " + e, applicationContext)
			return null
		}
	}


	//return finalName
	private fun uploadHtml(htmlFile: VoteHtmlData, fileNamePre: String) : String? {
		// Uploads prefix + ".php" and then prefix + "Result.php", trying the second only if the
		// first succeeded. It returns the php name, which is the page the QR code points to. It
		// returns null if either upload or the connection fails.
		try {
			//php name
			val phpName = fileNamePre + ".php"

			//php Result name
			val phpResultName = fileNamePre + "Result.php"

			//connect ftp
			var ftpSuccessful = false
			if(ftpManager.connect(SettingManager.ftpServerIp, SettingManager.ftpUsername, SettingManager.ftpPassword)) {
				ftpSuccessful = ftpManager.uploadFile(htmlFile.voteHtmlFile.absolutePath, SettingManager.ftpFolderName, phpName)

				if(ftpSuccessful) {
					// Recorded as soon as it is uploaded, so release deletes it even if the Result
					// upload then fails.
					ftpList.add(SettingManager.ftpFolderName + "/" + phpName)
					ftpSuccessful = ftpManager.uploadFile(htmlFile.voteHtmlResultFile.absolutePath, SettingManager.ftpFolderName, phpResultName)
				}
				ftpManager.closeFTP()
			}

			//upload failed
			if(!ftpSuccessful) {
				Handler(Looper.getMainLooper()).post(object : Runnable {
					override fun run() {
						Toast.makeText(applicationContext, R.string.fail_html, Toast.LENGTH_SHORT).show()
					}
				})
				return null
			}

			//starts with ftpFolderName/
			ftpList.add(SettingManager.ftpFolderName + "/" + phpResultName)

			return phpName
		}
		catch (e: Exception) {
			Log.e("Vote", "Failed to ftp upload vote html due to " + e)
			LogManager.log("Failed to ftp upload vote html due to " + e, applicationContext)
			return null
		}
	}


	private fun generateQrcode(url: String): Bitmap {
		// Encodes the URL as text at an 800 px dimension. QR generation is done entirely by
		// QRGEncoder.
		val qrgEncoder = QRGEncoder(url, null, "TEXT_TYPE", 800)
		return qrgEncoder.encodeAsBitmap()
	}


	/**
	 * Called on the main thread. A background thread keeps one FTP connection for the whole loop.
	 * Every 1.5 s it lists files starting with voteName + "_A", downloads the new ones to cache,
	 * and records their parsed options. Once the stop flag is seen it closes the connection and
	 * posts the answer panel.
	 */
	private fun startCheckVoted(voteName: String, isMultiple: Boolean) {
		// If stop was pressed before polling could connect, the answer panel is shown straight
		// away and no polling starts.
		if(isVoteStop) {
			if(lastVoteInfo == null) {
				Log.e("Vote", "No lastVoteInfo!!!")
				LogManager.log("No lastVoteInfo!!!", applicationContext)
				progressView?.visibility = View.GONE
				return
			}

			initSelectAnswerControl(lastVoteInfo!!.voteName, lastVoteInfo!!.optionArray, lastVoteInfo!!.isMultiple)
			return
		}

		Thread(object : Runnable {
			override fun run() {
				//connect ftp
				if(ftpManager.connect(SettingManager.ftpServerIp, SettingManager.ftpUsername, SettingManager.ftpPassword)) {
					while (!isVoteStop) {
						val responsePrefix = voteName + "_A"
						for(responseFileName in ftpManager.getFiles(responsePrefix, SettingManager.ftpFolderName)) {
							try {
								val ftpPath = SettingManager.ftpFolderName + "/" + responseFileName
								// Already-recorded paths are skipped, so each response is
								// downloaded and counted only once.
								if(!ftpResponseList.contains(ftpPath)) {
									val fullSavePath = SettingManager.getExternalCachePath(applicationContext) + "/" + responseFileName
									val ftpSuccessful = ftpManager.downloadFile(fullSavePath, ftpPath)
									if (ftpSuccessful) {
										val text = File(fullSavePath).readText()
										// Splitting on "&" turns "A&C" into [A, C], and a plain
										// "B" into [B].
										val responseOptions = text.split("&")
										voteAnswerMap[responseFileName] = responseOptions.toTypedArray()
										// Recorded only after a successful download and parse, so
										// a file that failed is tried again on the next pass.
										ftpResponseList.add(ftpPath)
									}
								}
							}
							catch (e: Exception) {
								Log.e("Vote", "Failed to download response file " + responseFileName + " due to " + e)
								LogManager.log("Failed to download response file " + responseFileName + " due to " + e, applicationContext)
							}
						}

						//set voted count
						Handler(Looper.getMainLooper()).post(object : Runnable {
							override fun run() {
								// The count is the number of distinct response files received so
								// far.
								votedCountTextView?.text = voteAnswerMap.size.toString()
							}
						})

						Thread.sleep(1500)
					}

					ftpManager.closeFTP()

					// Opening the answer panel is posted to the main thread because it builds
					// views. A missing lastVoteInfo only hides the progress view.
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							if(lastVoteInfo == null) {
								Log.e("Vote", "No lastVoteInfo!!!")
								LogManager.log("No lastVoteInfo!!!", applicationContext)
								progressView?.visibility = View.GONE
								return
							}

							initSelectAnswerControl(lastVoteInfo!!.voteName, lastVoteInfo!!.optionArray, lastVoteInfo!!.isMultiple)
						}
					})
				}
				else {
					//ftp connect error
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							Toast.makeText(applicationContext, R.string.fail_ftp, Toast.LENGTH_SHORT).show()
						}
					})

					//retry
					Thread.sleep(5000)
					// On connect failure this retries after 5 s from the main thread, with no limit
					// on attempts until stop is pressed.
					Handler(Looper.getMainLooper()).post(object : Runnable {
						override fun run() {
							startCheckVoted(voteName, isMultiple)
						}
					})
				}
			}
		}).start()
	}


	fun isNetworkAvailable(): Boolean {
		// Returns true only if an active network exists and reports itself connected. uploadVote
		// calls it from its worker thread.
		val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		if (cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected) {
			return true
		}
		return false
	}


	/**
	 * Implemented by the host to take down the vote screen.
	 */
	interface CloseListener {
		fun onClosed()
	}
}
