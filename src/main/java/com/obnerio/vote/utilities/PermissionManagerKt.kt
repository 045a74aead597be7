/*
 * Request codes that callers match against permission and overlay results.
 */
@file:JvmName("PermissionManagerKt")

package com.obnerio.vote.utilities

const val PERMISSION_REQUEST_CODE = 2222

const val OVERLAY_REQUEST_CODE = 1001
