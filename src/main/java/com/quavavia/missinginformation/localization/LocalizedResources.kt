/*
 * Overlays server-fetched display texts on top of the app's string resources, and loads those
 * texts, document types and FAQs from the API into Realm. fetchLocalizedMessages picks the
 * language. fetchMessages then calls the API off the main thread and, back on the main thread,
 * stores all three lists and restarts the app at OnboardUserActivity; if the call fails, an error
 * dialog restarts the current activity instead. The in-memory customStrings map is shared state:
 * storeStrings and loadStrings fill it, and getText and getCustomString read it. applyAttributes
 * takes an inflated view and its attribute set and re-sets the hint or text through
 * context.getString.
 */
package com.quavavia.missinginformation.localization

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.quavavia.missinginformation.api.ApiClient
import com.quavavia.missinginformation.api.DisplayTextResponse
import com.quavavia.missinginformation.api.DocumentTypeResponse
import com.quavavia.missinginformation.api.FaqsResponse
import com.quavavia.missinginformation.model.CodeEntry
import com.quavavia.missinginformation.model.CodeGroup
import com.quavavia.missinginformation.model.FaqEntry
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.NavigationActivity
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList
import timber.log.Timber
import java.util.UnknownFormatConversionException

class LocalizedResources(resources: Resources) : Resources(resources.assets, resources.displayMetrics, resources.configuration) {

    companion object loader {
        /**
         * doFinally calls clear() when any fetch ends, and clear() disposes every subscription in
         * this container, so it also cancels any other fetch still pending.
         */
        val disposables = CompositeDisposable()
        /**
         * Keys are lowercased display-text keys, and getText looks them up by resource entry name,
         * so only keys that equal an entry name override a bundled string.
         */
        val customStrings = mutableMapOf<String, String>()

        /**
         * Re-launches the same intent after finishing the activity, with transitions set to zero
         * on both sides so the restart is not animated.
         */
        private fun restartOnUiThread(activity: com.trello.rxlifecycle3.components.support.RxAppCompatActivity) {
            try {
                activity.runOnUiThread {
                    val intent = activity.intent
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                    ContextCompat.startActivity(activity, intent, null)
                    activity.overridePendingTransition(0, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun fetchMessages(context: Context, lang: String, activity: NavigationActivity?, appMode: AppPrefs.AppMode) {
            disposables.add(ApiClient.getApiService(context)
                    .reference(lang)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action { disposables.clear() })
                    .subscribe(Consumer {
                        storeStrings(it.displayTexts)
                        storeDocumentTypes(it.documentTypes)
                        storeFaqs(it.faqs)
                        applyAppMode(activity, appMode)
                    }, Consumer {
                        Timber.d(it, "Failed to get messages!")
                        // With a null activity a failure is only logged and nothing is restarted.
                        if (activity != null) showErrorDialog(activity)
                    })
            )
        }

        // Resource id referenced by the attribute: 0 if it is no reference, -1 if the attribute is missing.
        private fun getAttributeResourceId(attr: AttributeSet, attributeName: String): Int {
            for (i in 0 until attr.attributeCount) {
                if (attributeName == attr.getAttributeName(i)) {
                    val value = attr.getAttributeValue(i)
                    return if (value.startsWith("@")) {
                        // A compiled reference such as "@123" yields 123.
                        value.substring(1).toInt()
                    } else {
                        Timber.w("attr[%s] is not a reference (%s)", attributeName, value)
                        0
                    }
                }
            }
            return -1
        }

        private fun showErrorDialog(activity: com.trello.rxlifecycle3.components.support.RxAppCompatActivity) {
            UiHelper.showMessageDialog(activity, R.string.network_error, { restartOnUiThread(activity) }, title = R.string.error, isCancelable = false)
        }

        fun reloadStrings() = loadStrings()
        private fun loadStrings() {
            val realm = Realm.getDefaultInstance()
            val data = mutableListOf<KeyValueEntity>()
            // copyFromRealm detaches the entities so their fields can still be read after
            // realm.close below.
            realm.executeTransaction(Realm.Transaction { data.addAll(it.copyFromRealm(it.where(KeyValueEntity::class.java).findAll())) })
            realm.close()
            val list = mutableMapOf<String, String>()
            data.forEach { list[it.key] = it.value }
            // Entries are merged without clearing, so keys already in memory but absent from the
            // database survive.
            customStrings.putAll(list)
            Timber.e("LOADED STRINGS TO MEMORY")
        }

        private fun storeDocumentTypes(values: List<DocumentTypeResponse>?) {
            // A null list leaves the stored groups untouched.
            if (values == null) return
            val data = mutableListOf<CodeGroup>()
            values.forEach { gr ->
                val list = RealmList<CodeEntry>()
                gr.subTypes.forEach { t->
                    list.add(CodeEntry(t.code, t.ordinal, t.value))
                }
                data.add(CodeGroup(gr.code, gr.ordinal, gr.value, list))
            }
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(Realm.Transaction {
                // Deleting and inserting in one transaction replaces the whole table at once, so
                // readers never see a half-written set.
                it.delete(CodeGroup::class.java)
                it.insert(data)
            })
            realm.close()
        }

        private fun storeFaqs(values: List<FaqsResponse>?) {
            if (values == null) return
            val data = mutableListOf<FaqEntry>()
            values.forEach { data.add(FaqEntry(it.key, it.question, it.answer)) }
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(Realm.Transaction {
                it.delete(FaqEntry::class.java)
                it.insert(data)
            })
            realm.close()
        }

        private fun storeStrings(values: List<DisplayTextResponse>?) {
            if (values == null) return
            // Unlike loadStrings, a fresh server response replaces the whole map, so keys the
            // server dropped disappear.
            customStrings.clear()
            val list = mutableListOf<KeyValueEntity>()
            for (value in values) {
                // Lowercasing makes the key match resource entry names such as "app_name".
                val key = value.key!!.lowercase()
                val text = value.value
                customStrings[key] = text
                list.add(KeyValueEntity(key, text))
                Timber.e("$key: $text")
            }
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(Realm.Transaction {
                it.delete(KeyValueEntity::class.java)
                it.insert(list)
            })
            realm.close()
        }

        private fun applyAppMode(activity: NavigationActivity?, appMode: AppPrefs.AppMode) {
            // A null activity skips everything, including saving the new mode.
            activity?.runOnUiThread {
                activity.userPrefs?.setCurrentMode(appMode)
                val intent = Intent(activity, OnboardUserActivity::class.java)
                // CLEAR_TASK with NEW_TASK discards the existing back stack, so
                // OnboardUserActivity becomes the only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            }
        }

        private fun applyHint(view: View?, attrs: AttributeSet) {
            val context = view?.context
            val id = getAttributeResourceId(attrs, "hint")
            // Both a literal value (0) and a missing attribute (-1) leave the view as inflated.
            if (id <= 0) return
            val editText = when (view) {
                is EditText -> view
                is AppCompatEditText -> view
                else -> return
            }
            editText.hint = context?.getString(id)
        }

        private fun applyText(view: View, attrs: AttributeSet) {
            val context = view.context
            val id = getAttributeResourceId(attrs, "text")
            if (id <= 0) return
            // Newlines become <br>, which fromHtml turns back into line breaks, and toString then
            // drops any styling spans, so only line breaks and decoded entities survive.
            val text = context.getString(id).toHtml()
            when (view) {
                is TextView -> view.text = text.toString()
                is Button -> view.text = text.toString()
                is Switch -> view.text = text.toString()
                is CheckBox -> view.text = text.toString()
            }
        }

        /**
         * The newline replacement keeps line breaks, which HTML parsing would otherwise collapse
         * into spaces.
         */
        private fun String.toHtml() : CharSequence = Html.fromHtml(replace("\n", "<br>"))

        fun getCustomString(key: String?) : String? {
            if (key == null) return null
            return if (customStrings.containsKey(key))
                // Text containing markup or newlines is returned raw, and anything else goes
                // through HTML parsing to decode entities, so "A &amp; B" becomes "A & B".
                customStrings[key]?.let { if ((it.contains("<") && it.contains(">")) || it.contains("\n")) it else Html.fromHtml(it).toString() }
            else null
        }

        fun fetchLocalizedMessages(context: Context, activity: NavigationActivity?, appMode: AppPrefs.AppMode) {
            AppPrefs.getInstance(context).getCurrentLanguage().also {
                // Any language other than "es" falls back to English, so "fr" fetches "en".
                fetchMessages(context, if ("es" != it) "en" else "es", activity, appMode)
            }
        }

        fun applyAttributes(view: View?, className: String?, attrs: AttributeSet) {
            when {
                // The edit-text check comes first because EditText is itself a TextView and would
                // otherwise get its text rather than its hint replaced.
                view is EditText || view is AppCompatEditText || (className != null && className.contentEquals("com.quavavia.missinginformation.ui.views.NoMenuEditText")) -> {
                    applyHint(view, attrs)
                }
                view is TextView || view is Button || view is Switch || view is CheckBox -> {
                    applyText(view, attrs)
                }
            }
        }
    }

    /**
     * When the format arguments do not match the pattern, for example a translation containing a
     * stray "%", the raw unformatted string is returned instead of crashing.
     */
    override fun getString(id: Int, vararg formatArgs: Any): String {
        return try {
            super.getString(id, *formatArgs)
        } catch (e: UnknownFormatConversionException) {
            Timber.w("Formatting ERROR: %s", getResourceName(id))
            super.getString(id)
        }
    }

    // Server-provided strings take precedence over the ones bundled in the APK.
    override fun getText(id: Int): CharSequence {
        // The entry name, for example "app_name" for R.string.app_name, is the key into
        // customStrings.
        val name = getResourceEntryName(id)
        var result: String
        var source = "NOTFOUND: $name"
        try {
            result = super.getText(id).toString()
            source = "APK"
        } catch (e: Exception) {
            // If the bundled lookup throws, the result stays empty unless a custom string exists
            // for the name.
            result = ""
        }
        if (customStrings.containsKey(name)) {
            source = "CUSTOM"
            // This applies the same raw-or-decoded rule as getCustomString, and a null stored
            // value keeps the APK text.
            result = customStrings[name]?.let { if ((it.contains("<") && it.contains(">")) || it.contains("\n")) it else Html.fromHtml(it).toString() } ?: result
        }
        // Logs whether the text came from CUSTOM, APK or NOTFOUND.
        Timber.v("%s: %s = %s", source, name, result)
        return result
    }
}
