/*
 * Starts a vote session without capturing anything: its mode listener ignores every mode, and its
 * end listener resets the vote and finishes the activity.
 */
package com.obnerio.vote

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.obnerio.vote.utilities.VoteManager

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        VoteManager.startVote(VoteModeRequestListener(), VoteEndListener())
        // After the session starts, the snapshot listener is sent onScreenshotDestroyed and then
        // onSnapshotAcquired directly, and onCancelled is sent when the activity is destroyed.
        VoteManager.getSnapshotAcquiredListener()?.onScreenshotDestroyed()
        VoteManager.getSnapshotAcquiredListener()?.onSnapshotAcquired()
    }

    private fun exit() {
        VoteManager.resetVote()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        VoteManager.getSnapshotAcquiredListener()?.onCancelled()
    }

    private inner class VoteEndListener : VoteManager.EndListener {
        override fun onEnded() {
            exit()
        }

    }

    private inner class VoteModeRequestListener : VoteManager.ModeRequestListener {

        override fun onModeRequested(mode: Int) {
        }
    }
}
