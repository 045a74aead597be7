/*
 * Runs a foreground service that keeps a draggable floating button on screen as a system overlay,
 * with five tool buttons around it for red pen, black pen, erase, vote and close. A tap on the
 * button goes to changeCheck, which either starts SnapshotActivity or closes the tools. The
 * VoteManager listener classes then show the tools once a snapshot arrives, or open a vote overlay
 * from a bitmap. Every overlay uses Gravity.CENTER, so each LayoutParams x/y is an offset from the
 * screen centre and the screen edges lie at plus or minus half of SettingManager's resolution.
 * Dragging goes through updateAll, which moves the button and any open tools together, and
 * getOffset keeps the whole cluster on screen. onStartCommand must create the main view and the
 * button views before initControl, because initControl wires listeners onto those views.
 */
package com.obnerio.vote

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.ImageButton

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.SettingManager
import com.obnerio.vote.utilities.VoteManager
import com.obnerio.vote.viewmodel.VoteViewModel

import kotlin.math.abs

/**
 * Holds every overlay view and its LayoutParams in nullable fields, so most methods check for null
 * or use !! and expect onStartCommand to have filled them first.
 */
class FloatingService : Service() {
    /**
     * True while the tool buttons are meant to be shown. It is flipped only by changeCheck and
     * cleared by the snapshot cancel path.
     */
    private var isOpened = false
    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var floatView: View? = null
    private var mainImageButton: ImageButton? = null
    private var penRedView: View? = null
    private var penRedLayoutParams: WindowManager.LayoutParams? = null
    private var penBlackView: View? = null
    private var penBlackLayoutParams: WindowManager.LayoutParams? = null
    private var eraseView: View? = null
    private var eraseLayoutParams: WindowManager.LayoutParams? = null
    private var voteView: View? = null
    private var voteLayoutParams: WindowManager.LayoutParams? = null
    private var closeView: View? = null
    private var closeLayoutParams: WindowManager.LayoutParams? = null
    private var voteViewModel: VoteViewModel? = null
    /**
     * Raw screen coordinates of the previous touch event, used to turn each ACTION_MOVE into a
     * delta.
     */
    private var lastFloatX = 0F
    private var lastFloatY = 0F
    private var cacheFloatX = 0
    private var cacheFloatY = 0
    /**
     * Set once a move goes past the 2 px threshold, so the following ACTION_UP ends a drag instead
     * of counting as a tap.
     */
    private var isMoving = false
    /**
     * Held from the snapshot request until the snapshot listener answers, so taps that arrive in
     * between are ignored by changeCheck.
     */
    private var isLockSnapshot = false
    /**
     * Held while addButtonsView or removeButtonsView is attaching or detaching windows, and it
     * also blocks changeCheck.
     */
    private var isLockButton = false
    private var mainImageTimer: CountDownTimer? = null
    /**
     * NOT_FOCUSABLE keeps the overlays from taking key input. NOT_TOUCH_MODAL lets touches outside
     * an overlay's bounds reach the windows behind it.
     */
    private val windowFlag = LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCH_MODAL
    /**
     * Centre of each tool relative to the main button's centre, in pixels. Negative x is left and
     * negative y is up, so the pens sit above the button, vote and erase sit to its sides, and
     * close sits below it.
     */
    private val penRedXOffset = -45
    private val penRedYOffset = -50
    private val penBlackXOffset = 43
    private val penBlackYOffset = -50
    private val voteXOffset = -63
    private val voteYOffset = 22
    private val eraseXOffset = 62
    private val eraseYOffset = 22
    private val closeYOffset = 66
    private var closeXOffset = 0
    /**
     * Selected tool: -1 for none, 0 for the red pen, 1 for the black pen, 2 for erase.
     * switchButton and the drag clamp both read it to know which button is enlarged.
     */
    private var lastMode = -1

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Tells VoteManager's end listener, if one is set, that the current round has ended, and
     * clears the tool selection.
     */
    private fun resetPhase1() {
        VoteManager.endListener?.onEnded()
        lastMode = -1
    }

    /**
     * Handles a tap on the main button. When open, it ends the round. When closed and no vote is
     * running, it hides the overlays and launches SnapshotActivity. In both cases isOpened is
     * flipped at the end, so a tap while VoteManager.isVoting is true still marks the button as
     * open.
     */
    private fun changeCheck() {
        // Taps that arrive during a snapshot request or a button add or remove change nothing, not
        // even isOpened.
        if (isLockSnapshot || isLockButton) return
        if (isOpened) {
            lastMode = -1
            resetPhase1()
        } else if (!VoteManager.isVoting) {
            // Locked until VoteSnapshotAcquiredListener reports a result or a cancel, which both
            // clear the lock.
            isLockSnapshot = true
            removeFloatView()
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            // 1048576 is 1024 * 1024, so this value is in whole mebibytes. The percentage is taken
            // from the raw byte counts.
            val availableMegs = memoryInfo.availMem / 1048576L
            val percentAvail = memoryInfo.availMem.toDouble() / memoryInfo.totalMem * 100.0
            LogManager.logDebug("Screenshot activity requested.", this)
            LogManager.logDebug("Current memory usage: available:$availableMegs (" + 
                    percentAvail + " %)", this)
            Log.d("Float", "Screenshot activity requested.")
            Log.d("Float", "Current memory usage: available:$availableMegs ($percentAvail %)")
            val intent = Intent(this@FloatingService, SnapshotActivity::class.java)
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
            ContextCompat.startForegroundService(this@FloatingService, intent)
            startActivity(intent)
        }
        isOpened = !isOpened
    }

    private fun initControl() {
        // Fades the idle button to half alpha every 2.5 s while the tools are closed. The timer
        // never finishes in practice because its length is Long.MAX_VALUE.
        mainImageTimer = object : CountDownTimer(Long.MAX_VALUE, 2500) {
            override fun onFinish() {}
            override fun onTick(millisUntilFinished: Long) {
                // CountDownTimer ticks once right at start with millisUntilFinished close to
                // Long.MAX_VALUE. This check skips that tick, so the first fade comes 2.5 s after
                // start.
                if (millisUntilFinished < Long.MAX_VALUE - 2500 && !isOpened && 
                        mainImageButton != null) {
                    mainImageButton!!.animate().alpha(0.5f).setDuration(200).start()
                    Log.d("Main", "Timer Tickkkkk!!!")
                }
            }
        }

        val bt = floatView?.findViewById<ImageButton>(R.id.mainImageButton)
        mainImageButton = bt
        // Handles the main button's taps and drags entirely in this listener. It returns true for
        // every event, so the button never gets a click callback.
        bt?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastFloatX = motionEvent.rawX
                        lastFloatY = motionEvent.rawY
                        // Touching the button stops the fade timer and restores full alpha right
                        // away.
                        mainImageTimer?.cancel()
                        mainImageButton!!.animate().alpha(1f).setDuration(10).start()
                    }
                    MotionEvent.ACTION_UP -> {
                        // A drag ends by showing the tools again if open, or by restarting the
                        // fade timer if closed. A release without a drag counts as a tap.
                        if (isMoving) {
                            isMoving = false
                            if (isOpened) {
                                penRedView?.visibility = View.VISIBLE
                                penBlackView?.visibility = View.VISIBLE
                                closeView?.visibility = View.VISIBLE
                                eraseView?.visibility = View.VISIBLE
                                voteView?.visibility = View.VISIBLE
                            }
                            if (!isOpened && mainImageTimer != null)
                                mainImageTimer!!.start()
                        } else changeCheck()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        var deltaX = motionEvent.rawX - lastFloatX
                        var deltaY = motionEvent.rawY - lastFloatY
                        if (isOpened) {
                            // Don't let all buttons out of screen.
                            var maxX = layoutParams!!.x + deltaX.toInt()
                            var maxY = layoutParams!!.y + deltaY.toInt()
                            // With the 50 px default size, the extents are right 62+25=87, left
                            // -63-25=-88, down 66+25=91 and up -50-25=-75. The up extent uses the
                            // larger pen height, so an enlarged 60 px pen gives -80.
                            var rightTopX = (eraseXOffset + eraseLayoutParams!!.width / 2)
                            var rightTopY = (closeYOffset + closeLayoutParams!!.height / 2)
                            var leftBottomX = (voteXOffset - voteLayoutParams!!.width / 2)
                            var leftBottomY = (penRedYOffset - Math.max(penRedLayoutParams!!.height, 
                                    penBlackLayoutParams!!.height) / 2)
                            // Adds 5 px on the side where switchButton pushed the selected tool
                            // outward, so the clamp covers its moved position.
                            when (lastMode) {
                                0 -> {
                                    leftBottomY -= 5
                                    leftBottomX -= 5
                                }
                                1 -> {
                                    leftBottomY -= 5
                                    rightTopX += 5
                                }
                                2 -> {
                                    rightTopX += 5
                                }
                            }
                            // A move that would put either extent past a screen edge cancels the
                            // whole step on that axis. With a width of 1080 the edges are at
                            // +/-540, so x=450 with a delta of 10 gives 460+87=547>540 and deltaX
                            // becomes 0.
                            if (maxX + rightTopX > SettingManager.resolutionWidth / 2 
                                    || maxX + leftBottomX < SettingManager.resolutionWidth / -2
                            )
                                deltaX = 0f
                            if (maxY + rightTopY > SettingManager.resolutionHeight / 2 
                                    || maxY + leftBottomY < SettingManager.resolutionHeight / -2
                            )
                                deltaY = 0f
                        }
                        // Moves of 2 px or less still reposition the overlays but don't count as a
                        // drag, so a slightly shaky tap still toggles.
                        if (abs(deltaX) > 2f || abs(deltaY) > 2f) {
                            isMoving = true
                            if (isOpened) {
                                penRedView?.visibility = View.INVISIBLE
                                penBlackView?.visibility = View.INVISIBLE
                                closeView?.visibility = View.INVISIBLE
                                eraseView?.visibility = View.INVISIBLE
                                voteView?.visibility = View.INVISIBLE
                            }
                        }
                        updateAll(deltaX.toInt(), deltaY.toInt())
                        // The last position is updated even when a delta was zeroed, so the
                        // blocked movement is dropped rather than saved up for later.
                        lastFloatX = motionEvent.rawX
                        lastFloatY = motionEvent.rawY
                    }
                }
                return true
            }
        })
        // Starts the fade countdown for the first time once the button is wired.
        mainImageTimer?.start()

        // Each tool tap moves the enlarged highlight first and then asks VoteManager's request
        // listener for the matching mode number.
        if (penRedView != null) {
            penRedView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    switchButton(0)
                    VoteManager.requestListener?.onModeRequested(0)
                }
            })
        }
        if (penBlackView != null) {
            penBlackView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    switchButton(1)
                    VoteManager.requestListener?.onModeRequested(1)
                }
            })
        }
        if (eraseView != null) {
            eraseView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    switchButton(2)
                    VoteManager.requestListener?.onModeRequested(2)
                }
            })
        }
        if (voteView != null) {
            voteView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Mode 3 hides every overlay at once. The views stay attached, so they can be
                    // shown again later with readdFloatView.
                    VoteManager.requestListener?.onModeRequested(3)
                    removeFloatView()
                }
            })
        }
        if (closeView != null) {
            closeView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Ends the round and goes through changeCheck before stopping the timer and
                    // the service. stopSelf leads on to onDestroy, which removes all overlays.
                    resetPhase1()
                    changeCheck()
                    mainImageTimer?.cancel()
                    stopSelf()
                }
            })
        }
    }

    private fun releaseControl() {
        mainImageButton = null
    }

    /**
     * Detaches the main view, then the tool buttons and any vote overlay, and clears the
     * references. A failure to remove the main view is logged and teardown carries on.
     */
    private fun release() {
        try {
            windowManager?.removeView(floatView)
        } catch (ex: Exception) {
            LogManager.log("Failed to remove float view due to $ex", this)
            Log.e("Float", "Failed to remove float view due to $ex.")
        }
        removeButtonsView()
        releaseVote()
        releaseControl()
        floatView = null
    }

    /**
     * Removes the vote overlay window before releasing its view model. VoteManager.resetVote runs
     * whether or not an overlay existed.
     */
    private fun releaseVote() {
        if (voteViewModel != null) {
            windowManager?.removeView(voteViewModel!!.voteView)
            voteViewModel?.release()
            voteViewModel = null
        }
        VoteManager.resetVote()
    }

    /**
     * Inflates the main button and attaches it as an overlay window, using
     * TYPE_APPLICATION_OVERLAY on Android O and later and TYPE_PHONE before that. If the add
     * fails, it is logged and the service keeps running without the view.
     */
    private fun createFloatView() {
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                LayoutInflater
        if (SettingManager.isPortrait)
            floatView = inflater.inflate(R.layout.float_main, null)
        else
            floatView = inflater.inflate(R.layout.float_main, null)

        val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE

        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag, PixelFormat.TRANSLUCENT
        ).apply {
            // With CENTER gravity, x is measured from the screen centre, so half the resolution
            // width places the button toward the right edge.
            gravity = Gravity.CENTER
            x = SettingManager.resolutionWidth / 2 - floatView!!.width
        }

        // Add the view to the window manager.
        try {
            windowManager.addView(floatView, layoutParams)
        } catch (ex: Exception) {
            LogManager.log("Failed to add float view due to $ex", this)
            Log.e("Float", "Failed to add float view due to $ex.")
        }
    }

    /**
     * Only inflates the five tool views and builds their 50x50 window params. Nothing is attached
     * until addButtonsView, which places them around the main button.
     */
    private fun createButtonsView() {
        val normalWidth = 50
        val normalHeight = 50
        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                LayoutInflater
        penRedView = inflater.inflate(R.layout.pen_red_button_view, null)
        penBlackView = inflater.inflate(R.layout.pen_black_button_view, null)
        eraseView = inflater.inflate(R.layout.erase_button_view, null)
        voteView = inflater.inflate(R.layout.vote_button_view, null)
        closeView = inflater.inflate(R.layout.close_button_view, null)
        val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
        penRedLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.CENTER
            width = normalWidth
            height = normalHeight
        }
        penBlackLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.CENTER
            width = normalWidth
            height = normalHeight
        }
        eraseLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.CENTER
            width = normalWidth
            height = normalHeight
        }
        voteLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.CENTER
            width = normalWidth
            height = normalHeight
        }
        closeLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.CENTER
            width = normalWidth
            height = normalHeight
        }
    }

    /**
     * Places every tool at its fixed offset from the main button and then attaches it, or only
     * updates it if it is already attached. getOffset's correction is applied to the main button
     * as well, so the whole cluster moves inward together.
     */
    private fun addButtonsView() {
        isLockButton = true
        Log.d("Float", "Add buttons!!!!")
        try {
            val floatX = layoutParams!!.x
            val floatY = layoutParams!!.y

            // Example: with a width of 1080 and floatX=500, 500+87=587>540, so
            // bias.x=540-500-87=-47. The red pen then lands at x=-45+500-47=408 and the main
            // button at 453.
            val bias = getOffset(floatX, floatY, 0, 0)
            if (penRedLayoutParams != null) {
                penRedLayoutParams!!.x = penRedXOffset + floatX + bias.x
                penRedLayoutParams!!.y = penRedYOffset + floatY + bias.y
            }
            if (penBlackLayoutParams != null) {
                penBlackLayoutParams!!.x = penBlackXOffset + floatX + bias.x
                penBlackLayoutParams!!.y = penBlackYOffset + floatY + bias.y
            }
            if (voteLayoutParams != null) {
                voteLayoutParams!!.x = voteXOffset + floatX + bias.x
                voteLayoutParams!!.y = voteYOffset + floatY + bias.y
            }
            if (eraseLayoutParams != null) {
                eraseLayoutParams!!.x = eraseXOffset + floatX + bias.x
                eraseLayoutParams!!.y = eraseYOffset + floatY + bias.y
            }
            if (closeLayoutParams != null) {
                // closeXOffset is 0, so the close button sits straight below the main button.
                closeLayoutParams!!.x = closeXOffset + floatX + bias.x
                closeLayoutParams!!.y = closeYOffset + floatY + bias.y
            }
            if (layoutParams != null) {
                layoutParams!!.x = floatX + bias.x
                layoutParams!!.y = floatY + bias.y
            }

            // A null windowToken means the view is not attached to a window yet, so it needs
            // addView. Calling updateViewLayout on it would fail.
            if (penRedView?.windowToken == null) {
                windowManager?.addView(penRedView, penRedLayoutParams)
            } else windowManager?.updateViewLayout(penRedView, penRedLayoutParams)
            if (penBlackView?.windowToken == null) {
                windowManager?.addView(penBlackView, penBlackLayoutParams)
            } else windowManager?.updateViewLayout(penBlackView, penBlackLayoutParams)
            if (closeView?.windowToken == null) {
                windowManager?.addView(closeView, closeLayoutParams)
            } else windowManager?.updateViewLayout(closeView, closeLayoutParams)
            if (eraseView?.windowToken == null) {
                windowManager?.addView(eraseView, eraseLayoutParams)
            } else windowManager?.updateViewLayout(eraseView, eraseLayoutParams)
            if (voteView?.windowToken == null) {
                windowManager?.addView(voteView, voteLayoutParams)
            } else windowManager?.updateViewLayout(voteView, voteLayoutParams)
            windowManager?.updateViewLayout(floatView, layoutParams)
        } catch (ex: Exception) {
            LogManager.log("Failed to add buttons due to $ex", this)
            Log.e("Float", "Failed to add buttons due to $ex.")
        }
        isLockButton = false
    }

    /**
     * Detaches only the tool views that are attached, so calling it twice is harmless. If one
     * removal throws, the rest are skipped for this call and the error is logged.
     */
    private fun removeButtonsView() {
        isLockButton = true
        Log.d("Float", "Remove buttons!!!!")
        try {
            if (penRedView?.windowToken != null)
                windowManager?.removeView(penRedView)
            if (penBlackView?.windowToken != null)
                windowManager?.removeView(penBlackView)
            if (voteView?.windowToken != null)
                windowManager?.removeView(voteView)
            if (closeView?.windowToken != null)
                windowManager?.removeView(closeView)
            if (eraseView?.windowToken != null)
                windowManager?.removeView(eraseView)
        } catch (ex: Exception) {
            LogManager.log("Failed to remove buttons due to $ex", this)
            Log.e("Float", "Failed to remove buttons due to $ex.")
        }
        isLockButton = false
    }

    /**
     * Moves the existing tool positions by getOffset's correction instead of rebuilding them from
     * the offsets, which keeps the highlight shift from switchButton. extraX and extraY let the
     * clamp count the enlarged tool's extra size.
     */
    private fun shiftButtonsView(extraX: Int, extraY: Int) {
        try {
            val floatX = layoutParams!!.x
            val floatY = layoutParams!!.y

            val bias = getOffset(floatX, floatY, extraX, extraY)
            Log.d("Float", "Extra = ($extraX, $extraY), Offset = (${bias.x}, ${bias.y})")
            if (penRedLayoutParams != null) {
                penRedLayoutParams!!.x += bias.x
                penRedLayoutParams!!.y += bias.y
            }
            if (penBlackLayoutParams != null) {
                penBlackLayoutParams!!.x += bias.x
                penBlackLayoutParams!!.y += bias.y
            }
            if (voteLayoutParams != null) {
                voteLayoutParams!!.x += bias.x
                voteLayoutParams!!.y += bias.y
            }
            if (eraseLayoutParams != null) {
                eraseLayoutParams!!.x += bias.x
                eraseLayoutParams!!.y += bias.y
            }
            if (closeLayoutParams != null) {
                closeLayoutParams!!.x += bias.x
                closeLayoutParams!!.y += bias.y
            }
            if (layoutParams != null) {
                layoutParams!!.x = floatX + bias.x
                layoutParams!!.y = floatY + bias.y
            }

            windowManager?.updateViewLayout(penRedView, penRedLayoutParams)
            windowManager?.updateViewLayout(penBlackView, penBlackLayoutParams)
            windowManager?.updateViewLayout(closeView, closeLayoutParams)
            windowManager?.updateViewLayout(voteView, voteLayoutParams)
            windowManager?.updateViewLayout(eraseView, eraseLayoutParams)
            windowManager?.updateViewLayout(floatView, layoutParams)
        } catch (ex: Exception) {
            LogManager.log("Failed to shift buttons due to $ex", this)
            Log.e("Float", "Failed to shift buttons due to $ex.")
        }
    }

    /**
     * Applies a drag delta to the main button, and also to the tools when they are open. Only
     * attached tools get a layout update, while the main view is always updated.
     */
    private fun updateAll(offsetX: Int, offsetY: Int) {
        try {
            if (layoutParams != null) {
                layoutParams!!.x += offsetX
                layoutParams!!.y += offsetY
            }
            if (isOpened) {
                if (penRedLayoutParams != null) {
                    penRedLayoutParams!!.x += offsetX
                    penRedLayoutParams!!.y += offsetY
                }
                if (penBlackLayoutParams != null) {
                    penBlackLayoutParams!!.x += offsetX
                    penBlackLayoutParams!!.y += offsetY
                }
                if (voteLayoutParams != null) {
                    voteLayoutParams!!.x += offsetX
                    voteLayoutParams!!.y += offsetY
                }
                if (eraseLayoutParams != null) {
                    eraseLayoutParams!!.x += offsetX
                    eraseLayoutParams!!.y += offsetY
                }
                if (closeLayoutParams != null) {
                    closeLayoutParams!!.x += offsetX
                    closeLayoutParams!!.y += offsetY
                }

                if (penRedView?.windowToken != null) windowManager?.updateViewLayout(penRedView,
                        penRedLayoutParams)
                if (penBlackView?.windowToken != null)
                    windowManager?.updateViewLayout(penBlackView, penBlackLayoutParams)
                if (closeView?.windowToken != null)
                    windowManager?.updateViewLayout(closeView, closeLayoutParams)
                if (voteView?.windowToken != null)
                    windowManager?.updateViewLayout(voteView, voteLayoutParams)
                if (eraseView?.windowToken != null) windowManager?.updateViewLayout(eraseView,
                        eraseLayoutParams)
            }
            windowManager?.updateViewLayout(floatView, layoutParams)
        } catch (ex: Exception) {
            LogManager.log("Failed to update all buttons due to $ex", this)
            Log.e("Float", "Failed to update all buttons due to $ex.")
        }
    }

    /**
     * Moves the highlight to a new tool. Selecting the same tool again returns at once. Expects
     * createButtonsView to have run, because the three param fields are used with !!.
     */
    private fun switchButton(mode: Int) {
        if (lastMode == mode) return
        val normalWidth = 50
        val normalHeight = 50
        val delta = 10
        val expand = delta / 2
        // The pen and erase sizes go back to 50 first, so only the newly selected tool ends up
        // enlarged.
        penRedLayoutParams!!.width = normalWidth
        penRedLayoutParams!!.height = normalHeight
        penBlackLayoutParams!!.width = normalWidth
        penBlackLayoutParams!!.height = normalHeight
        eraseLayoutParams!!.width = normalWidth
        eraseLayoutParams!!.height = normalHeight
        val expandedWidth = normalWidth + delta
        val expandedHeight = normalHeight + delta
        var offsetX = 0
        var offsetY = 0
        // Reset
        when (lastMode) {
            0 -> {
                penRedLayoutParams!!.x += expand
                penRedLayoutParams!!.y += expand
            }
            1 -> {
                penBlackLayoutParams!!.x -= expand
                penBlackLayoutParams!!.y += expand
            }
            2 -> {
                eraseLayoutParams!!.x -= expand
            }
        }
        // Select the new mode
        when (mode) {
            // Grows the tool to 60x60 and moves it 5 px further along its own offset direction,
            // which is up-left for the red pen, up-right for the black pen and right for erase.
            0 -> {
                penRedLayoutParams!!.width = expandedWidth
                penRedLayoutParams!!.height = expandedHeight
                penRedLayoutParams!!.x -= expand
                penRedLayoutParams!!.y -= expand
                // (50-60)/2-5 = -10, so the clamp in shiftButtonsView allows 10 px more room at
                // the top for an enlarged pen.
                offsetY = (normalHeight - expandedHeight) / 2 - expand
            }
            1 -> {
                penBlackLayoutParams!!.width = expandedWidth
                penBlackLayoutParams!!.height = expandedHeight
                penBlackLayoutParams!!.x += expand
                penBlackLayoutParams!!.y -= expand
                offsetY = (normalHeight - expandedHeight) / 2 - expand
            }
            2 -> {
                eraseLayoutParams!!.width = expandedWidth
                eraseLayoutParams!!.height = expandedHeight
                eraseLayoutParams!!.x += expand
                // (60-50)/2+5 = 10, which gives an enlarged erase 10 px more room on the right.
                offsetX = (expandedWidth - normalWidth) / 2 + expand
            }
        }
        // lastMode is stored before the shift so that the next call reverses the right tool.
        lastMode = mode
        shiftButtonsView(offsetX, offsetY)
    }

    /**
     * Showing attaches the tools first and then fades them to full alpha over 500 ms. Hiding
     * starts the fade to zero and calls removeButtonsView in the same pass.
     */
    private fun animateButtons(isShow: Boolean) {
        val duration = 500L
        try {
            if (isShow) {
                addButtonsView()
                penRedView!!.animate().alpha(1f).setDuration(duration).start()
                penBlackView!!.animate().alpha(1f).setDuration(duration).start()
                closeView!!.animate().alpha(1f).setDuration(duration).start()
                voteView!!.animate().alpha(1f).setDuration(duration).start()
                eraseView!!.animate().alpha(1f).setDuration(duration).start()
            } else {
                penRedView!!.animate().alpha(0f).setDuration(duration).start()
                penBlackView!!.animate().alpha(0f).setDuration(duration).start()
                closeView!!.animate().alpha(0f).setDuration(duration).start()
                voteView!!.animate().alpha(0f).setDuration(duration).start()
                eraseView!!.animate().alpha(0f).setDuration(duration).start()

                removeButtonsView()
            }
        } catch (ex: Exception) {
            LogManager.log("Failed to amimate buttons due to $ex", this)
            Log.e("Float", "Failed to amimate buttons due to $ex.")
        }
    }

    /**
     * Returns the x/y correction that moves the main button and tools back inside the screen. It
     * uses a fixed 25 px half size, and extraX/extraY widen the box for an enlarged tool. A zero
     * on an axis means that axis already fits.
     */
    private fun getOffset(currentFloatX: Int, currentFloatY: Int, extraX: Int, extraY: Int): Point {
        var xOffset = 0
        var yOffset = 0
        val safeWidth = 25
        val safeHeight = 25
        val rightTopX = (eraseXOffset + safeWidth)
        val rightTopY = (closeYOffset + safeHeight)
        // The left and up extents are negated to positive distances, so these two checks subtract
        // them from the button position.
        val leftBottomX = (voteXOffset - safeWidth) * -1
        val leftBottomY = (penRedYOffset - safeHeight) * -1
        if (currentFloatX + rightTopX + extraX > SettingManager.resolutionWidth / 2)
            xOffset = SettingManager.resolutionWidth / 2 - currentFloatX - rightTopX - extraX
        if (currentFloatX - leftBottomX + extraX < SettingManager.resolutionWidth / -2)
            xOffset = SettingManager.resolutionWidth / -2 - (currentFloatX - leftBottomX + extraX)
        if (currentFloatY + rightTopY + extraY > SettingManager.resolutionHeight / 2)
            yOffset = SettingManager.resolutionHeight / 2 - currentFloatY - rightTopY - extraY
        // Example: with a height of 1920 the edges are at +/-960. floatY=-920 with extraY=-10
        // gives -920-75-10=-1005 < -960, so yOffset=-960+1005=45. Whichever check is true last
        // wins.
        if (currentFloatY - leftBottomY + extraY < SettingManager.resolutionHeight / -2)
            yOffset = SettingManager.resolutionHeight / -2 - (currentFloatY - leftBottomY + extraY)
        return Point(xOffset, yOffset)
    }

    /**
     * Builds the vote panel from the captured bitmap and attaches it as a full overlay. Its
     * controls are set up only after addView has succeeded. Closing the panel shows the floating
     * controls again and tears the panel down.
     */
    private fun createVoteView(bitmap: Bitmap) {
        try {
            voteViewModel = VoteViewModel(applicationContext, bitmap,
                    object : VoteViewModel.CloseListener {
                        override fun onClosed() {
                            readdFloatView()
                            releaseVote()
                        }
                    })
            val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
            // This local layoutParams is separate from the field that positions the main button.
            val layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, layoutFlag, windowFlag,
                    PixelFormat.TRANSLUCENT).apply { gravity = Gravity.CENTER }
            windowManager?.addView(voteViewModel!!.voteView, layoutParams)
            voteViewModel?.initVotePanelControl()
        } catch (ex: Exception) {
            LogManager.log("Failed to create voteview due to $ex", this)
            Log.e("Float", "Failed to create voteview due to $ex.")
        }
    }

    /**
     * Hides every overlay but leaves them attached, so their positions and layout params survive
     * until readdFloatView. Uses !!, so all six views must exist.
     */
    private fun removeFloatView() {
        Log.d("Float", "Remove float view!!!!")
        floatView!!.visibility = View.INVISIBLE
        penRedView!!.visibility = View.INVISIBLE
        penBlackView!!.visibility = View.INVISIBLE
        voteView!!.visibility = View.INVISIBLE
        closeView!!.visibility = View.INVISIBLE
        eraseView!!.visibility = View.INVISIBLE
    }

    /**
     * Undoes removeFloatView. The null-safe calls make it a no-op for any view that was never
     * created.
     */
    private fun readdFloatView() {
        Log.d("Float", "Re-add float view!!!!")
        floatView?.visibility = View.VISIBLE
        penRedView?.visibility = View.VISIBLE
        penBlackView?.visibility = View.VISIBLE
        voteView?.visibility = View.VISIBLE
        closeView?.visibility = View.VISIBLE
        eraseView?.visibility = View.VISIBLE
    }

    /**
     * VoteManager calls this when the vote image is ready or was cancelled.
     */
    private inner class VoteImageAcquiredListener : VoteManager.ImageAcquiredListener {
        override fun onImageAcquired(bitmap: Bitmap) {
            // Opens the vote panel, then toggles through changeCheck. When the tools were open,
            // that ends the round and marks them closed, unless a lock is held.
            createVoteView(bitmap)
            changeCheck()
        }

        override fun onCancelled() {
            readdFloatView()
        }
    }

    /**
     * Answers the snapshot request started in changeCheck. Both outcomes release isLockSnapshot as
     * their last step.
     */
    private inner class VoteSnapshotAcquiredListener : VoteManager.SnapshotAcquiredListener {
        override fun onSnapshotAcquired() {
            readdFloatView()
            animateButtons(true)
            // Clicking the red pen selects mode 0 through its listener, which also sends the mode
            // request to VoteManager.
            penRedView?.performClick() // Set default mode
            isLockSnapshot = false
        }

        override fun onScreenshotDestroyed() {
        }

        /**
         * Reverts the opening done by changeCheck: it hides the tools, marks them closed without
         * calling resetPhase1, and restarts the fade timer.
         */
        override fun onCancelled() {
            readdFloatView()
            animateButtons(false)
            isOpened = false
            mainImageTimer?.start()
            isLockSnapshot = false
        }
    }

    override fun onCreate() {
        super.onCreate()
        // SettingManager must be ready before any overlay uses its resolution values.
        if (!SettingManager.isInitialized) SettingManager.init(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // The time modulo 10000 plus 1 gives an id from 1 to 10000, which is never 0, and
        // startForeground does not accept 0.
        val NOTIFICATION_ID = (System.currentTimeMillis() % 10000).toInt() + 1
        val NOTIFICATION_CHANNEL_ID = "vote_float"
        // Notification channels exist only from Android O on. Earlier versions use the builder
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "VOTE_FLOAT"
            val chan =
                    NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager
                            .IMPORTANCE_DEFAULT)
            chan.lightColor = Color.BLUE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
        }
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = notificationBuilder.setOngoing(true)
                    .setContentTitle("App is running in background")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE).build()
        } else notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background").build()

        // Promotes the service to the foreground right away in onCreate, with an ongoing
        // notification.
        startForeground(NOTIFICATION_ID, notification)
        Log.d("FloatService:", "created")
    }

    /**
     * Builds the main button, builds the tools and wires their listeners, in that order. Any
     * failure is logged instead of thrown. The VoteManager listeners are registered on every start
     * command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogManager.logDebug("Float service started.", this)
        try {
            createFloatView()
            createButtonsView()
            initControl()
        } catch (ex: Exception) {
            LogManager.log("Failed to create float view due to $ex.", this)
        }
        VoteManager.setImageAcquiredListener(VoteImageAcquiredListener())
        VoteManager.setSnapshotAcquiredListener(VoteSnapshotAcquiredListener())
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // may then get a null intent, which this code does not read.
        return START_STICKY // Recoverable
    }

    /**
     * Removes all overlay windows before the base class finishes destruction.
     */
    override fun onDestroy() {
        release()
        super.onDestroy()
    }
}
