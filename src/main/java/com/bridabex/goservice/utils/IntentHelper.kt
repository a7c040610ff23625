package com.bridabex.goservice.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

fun goHomeFrom(context: Context, options: Bundle? = null)
{
    val startMain = Intent(Intent.ACTION_MAIN)
    with(startMain) {
        addCategory(Intent.CATEGORY_HOME)
        // This assignment replaces any existing flags. NEW_TASK lets a non-Activity context launch
        // the home screen, which sends the app to the background without finishing it.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    ContextCompat.startActivity(context, startMain, options)
}

/**
 * Clears all activities from the activity stack and starts the given intent in a new task.
 *
 * @param context The context from the activity that you are launching from.
 * @param intent The intent for the activity that you are launching to.
 */
fun clearAllActivitiesAndStart(context: Context, intent: Intent)
{
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // CLEAR_TASK only takes effect together with NEW_TASK, and it empties the whole task before
    // the launch.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    ContextCompat.startActivity(context, intent, null)
}

/**
 * Starts an activity by its class, clearing the activities above it.
 */
fun <T> startActivity(context: Context, activityClassToStart: Class<T>)
{
    val intent = Intent(context, activityClassToStart)
    // If the activity is already in the stack, the activities above it are finished.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    ContextCompat.startActivity(context, intent, null)
}
