/*
 * Builds an HTML body for a support email. It opens with a bold prompt and placeholder text for
 * the user's problem, then a horizontal rule. A troubleshooting section follows, with one line
 * each for the store number, app name, version name and code, device name and model, OS name and
 * version, the push token saved in prefs, and the app instance id. technicalSupportEmailBody wraps
 * the lines that appendTechnicalInfo writes in html and body tags.
 */
package com.bridabex.goservice.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.text.StringBuilder

import com.bridabex.goservice.R

/**
 * Use this to generate a string that contains some information about the app state that you can send to
 * support in the feedback email.
 */
fun technicalSupportEmailBody(context: Context, prefs: SharedPreferences): String
{
    val feedback = StringBuilder()
    with(feedback) {
        append("<html><body>")
        // Writes into the same builder, so its text lands between the opening and closing tags.
        appendTechnicalInfo(this, context, prefs)
        append("</body></html>")
    }

    return feedback.toString()
}

private fun appendTechnicalInfo(info: StringBuilder, context: Context, prefs: SharedPreferences)
{
    var formattedString: String

    formattedString = String.format("<strong>%s</strong><br/><br/>%s<br/><br/>",
        getString(R.string.description_of_problem_or_feedback_),
        getString(R.string._insert_problem_description_here_))
    info.append(formattedString)

    info.append("<hr />")
    formattedString = String.format("<strong>%s</strong><br/><br/>", getString(R.string.troubleshooting_information_))
    info.append(formattedString)
    // If getStoreNumber returns null, %s prints the text null.
    val number = StoreListSingleton.getStoreNumber()
    formattedString = String.format("Store: %s<br/>", number)
    info.append(formattedString)
    formattedString = String.format("Name: %s<br/>", getString(R.string.app_name_inside))
    info.append(formattedString)
    formattedString = String.format("Version: %s<br/>", Utilities.getUtilities().getVersionName(context))
    info.append(formattedString)
    formattedString = String.format("Build: %s<br/>", Utilities.getUtilities().getVersionCode(context))
    info.append(formattedString)
    formattedString = String.format("Device Name: %s<br/>", Utilities.getUtilities().getDeviceName(false))
    info.append(formattedString)
    formattedString = String.format("Device Model: %s<br/>", Utilities.getUtilities().deviceModel())
    info.append(formattedString)
    formattedString = String.format("OS: %s<br/>", Utilities.getUtilities().deviceSystemName())
    info.append(formattedString)
    formattedString = String.format("Version: %s<br/>", Utilities.getUtilities().deviceSystemVersion())
    info.append(formattedString)
    // If no token is saved under FCMTOKEN, the default "" leaves this line as a bare label.
    formattedString = String.format("Device Token: %s<br/>", prefs.getString(FCMTOKEN, ""))
    info.append(formattedString)
    formattedString = String.format("App Id: %s<br/>", appInstanceId(context))
    info.append(formattedString)
}
