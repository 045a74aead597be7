/*
 * Inflates the logo_view layout into this frame and puts a drawable, decoded into a full-size
 * bitmap, into its logoImageView through Glide with centerInside scaling. All setup runs in the
 * three-argument constructor, which the two-argument one calls with style 0.
 */
package com.obnerio.vote.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.obnerio.vote.R

class LogoView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Must run first: logoImageView is looked up among the children this inflation adds.
        View.inflate(context, R.layout.logo_view, this)
        val bitmap = getBitmapFromResources(R.drawable.persona_logo_en)
        val imageView = findViewById<ImageView>(R.id.logoImageView)
        Glide.with(this).load(bitmap).centerInside().into(imageView)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    fun getBitmapFromResources(resImage: Int):Bitmap {
        // Decode at the resource's own size, without density scaling.
        val option = BitmapFactory.Options()
        option.inJustDecodeBounds = false
        option.inDither = false
        // A sample size of 1 decodes every pixel, with no downsampling.
        option.inSampleSize = 1
        option.inScaled = false
        // Each pixel takes four bytes and keeps its alpha channel.
        option.inPreferredConfig = Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeResource(resources, resImage, option)
    }
}
