/*
 * Request code that HomeFragment matches in onActivityResult to recognise barcode-capture results.
 */
@file:JvmName("HomeFragmentKt")

package com.bridabex.goservice.ui.home

const val RC_BARCODE_CAPTURE = 9001
