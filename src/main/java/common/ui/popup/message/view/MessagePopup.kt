/*
 * Does its work in the constructor, counting the event in a private preferences file and maybe
 * showing the dialog at once. One declined flag, shared by all events, ends prompting.
 */
package common.ui.popup.message.view

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quavavia.missinginformation.common.IntentLauncher
import com.quavavia.missinginformation.nysoh.R

/**
 * The in-app rating prompt. Each construction counts one occurrence of eventKey; when the user is
 * eligible and the count reaches PROMPT_AFTER, the prompt (the texts of model/RatingAlert) is shown.
 * "Rate now" opens the store page, "No, thanks" stops the prompt for good, "Later" starts the count
 * again.
 */
class MessagePopup(private val activity: AppCompatActivity, eligible: Boolean, private val eventKey: String) {

    private val store = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        // With PROMPT_AFTER 3 the first two constructions store 1 and 2; the third stores 3 and
        // shows the dialog if eligible and not declined.
        val count = store.getInt(eventKey, 0) + 1
        store.edit().putInt(eventKey, count).apply()
        // The count rises even when ineligible, so a user who becomes eligible may be prompted on
        // the next event.
        if (eligible && !store.getBoolean(DECLINED, false) && count >= PROMPT_AFTER) {
            show()
        }
    }

    private fun show() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.ratings_alert_title)
            .setMessage(R.string.ratings_alert_content_android)
            .setPositiveButton(R.string.ratings_alert_rate) { _, _ ->
                store.edit().putBoolean(DECLINED, true).apply()
                // Rate now has just set the declined flag, so the prompt does not return once the
                // store is opened.
                IntentLauncher.openStore(activity)
            }
            .setNeutralButton(R.string.ratings_alert_later) { _, _ ->
                store.edit().putInt(eventKey, 0).apply()
            }
            .setNegativeButton(R.string.ratings_alert_ignore) { _, _ ->
                store.edit().putBoolean(DECLINED, true).apply()
            }
            .show()
    }

    companion object {
        private const val PREFS = "message_popup"
        private const val DECLINED = "rating_declined"
        const val PROMPT_AFTER = 3
    }
}
