/*
 * Runs the startup sequence one step after another: it loads the app configuration, then the
 * localized reference data, then checks for an outage and the minimum version, and finally opens
 * onboarding. Each network call runs on an IO thread and delivers its result on the main thread. A
 * failed step shows an error dialog whose retry restarts only that step. The reference data
 * replaces the stored display texts, document types and FAQs in Realm, one table at a time, and
 * the localized strings are reloaded afterwards. All subscriptions are kept in one container,
 * which is disposed with the activity.
 */
package com.quavavia.missinginformation.ui.activities

import android.content.Intent
import android.os.Bundle
import com.quavavia.missinginformation.api.ApiClient
import com.quavavia.missinginformation.api.DisplayTextResponse
import com.quavavia.missinginformation.api.DocumentTypeResponse
import com.quavavia.missinginformation.api.ErrorDialogs
import com.quavavia.missinginformation.api.FaqsResponse
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.IntentLauncher
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.localization.KeyValueEntity
import com.quavavia.missinginformation.localization.LocalizedResources
import com.quavavia.missinginformation.model.CodeEntry
import com.quavavia.missinginformation.model.CodeGroup
import com.quavavia.missinginformation.model.FaqEntry
import com.quavavia.missinginformation.nysoh.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList
import timber.log.Timber

/**
 * @ClassName: SplashActivity
 * @PackageName: com.quavavia.missinginformation.ui.activities
 */
class SplashActivity : NavigationActivity() {

    /**
     * Every network subscription started here is added to this container, so that onDestroy can
     * cancel requests that are still running before their callbacks touch the finished activity.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.startUpScreen)
        fetchAppConfig()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() cancels the pending requests, and dispose() then stops the container from
        // holding any later subscription, because RxJava disposes anything added after that.
        disposables.clear()
        disposables.dispose()
    }

    private fun fetchAppConfig() {
        disposables.add(
            ApiClient.getApiService(this).configuration()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The messages request starts only after the config has been applied, so the
                    // startup steps never overlap.
                    AppPrefs.getInstance(this).applyConfig(it.properties)
                    fetchMessagesForLocale()
                }, {
                    // Retry calls this method again, and each attempt adds a new subscription to
                    // disposables.
                    ErrorDialogs.showError(this) {
                        fetchAppConfig()
                    }
                    Timber.d(it, "Failed to get App Configuration!")
                })
        )
    }

    private fun fetchMessagesForLocale() {
        val prefs = AppPrefs.getInstance(this)

        // Any language other than "es", including null, falls back to English, so "fr" gives "en".
        val language: String = if ("es" == prefs.currentLanguage) {
            "es"
        } else {
            "en"
        }
        fetchMessages(language)
    }

    private fun fetchMessages(language: String) {
        disposables.add(ApiClient.getApiService(this).reference(language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // These saves run on the main thread, because of observeOn, and the strings are
                // reloaded only after all three tables have been replaced.
                saveSettings(it.displayTexts)
                saveDocumentTypes(it.documentTypes)
                saveFaqs(it.faqs)
                LocalizedResources.loader.reloadStrings()

                checkUpcomingOutage()
            }, {
                Timber.d(it, "Failed to get messages!")
                ErrorDialogs.showError(this) {
                    // Retry repeats the messages step and reads the current language again; it
                    // does not fetch the configuration again.
                    fetchMessagesForLocale()
                }
            }))
    }

    private fun checkUpcomingOutage() {
        // userPrefs is asserted non-null here, while launchOnboarding uses a safe call on the
        // same value.
        if (userPrefs!!.outageActive) {
            // The dialog can't be cancelled, so the version check continues only after the user
            // confirms it.
            UiHelper.showMessageDialog(this, R.string.upcoming_outage_msg, {
                checkAppVersion()
            }, isCancelable = false)
        } else {
            checkAppVersion()
        }
    }

    private fun checkAppVersion() {
        // 23 is the version code of this build; a higher minimum asks for an update
        if (23 < AppPrefs.getInstance(this).minimumRequiredVersion) {
            // This branch never calls launchOnboarding. With a minimum of 24, the test 23 < 24
            // shows this dialog, while with a minimum of 23 the flow goes on to onboarding.
            UiHelper.showMessageDialog(this, R.string.app_download_instruction, {
                IntentLauncher.openStore(this)
            }, isCancelable = false, icon = R.drawable.ic_warning)
        } else {
            launchOnboarding()
        }
    }

    private fun launchOnboarding() {
        userPrefs?.setCurrentMode(AppPrefs.AppMode.StartMode)
        startActivity(Intent(this, OnboardUserActivity::class.java))
        // finish() removes the splash screen, so Back from onboarding does not come back here.
        finish()
    }

    private fun saveDocumentTypes(items: MutableList<DocumentTypeResponse>?) {
        // A null list keeps the stored document types, but an empty list deletes every CodeGroup
        // row and inserts none.
        if (items == null)
            return

        val tmp = mutableListOf<CodeGroup>()
        items.forEach { documentType ->
            val subtypes = RealmList<CodeEntry>()
            documentType.subTypes.forEach { subtype ->
                subtypes.add(CodeEntry(subtype.code, subtype.ordinal, subtype.value))
            }
            tmp.add(CodeGroup(documentType.code, documentType.ordinal, documentType.value, subtypes))
        }

        // The delete and the insert share one transaction, so the old rows are replaced in a
        // single step.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.delete(CodeGroup::class.java)
                realm.insert(tmp)
            }
        })
        // Closing here matches the getDefaultInstance call above, which opened this Realm
        // instance.
        realm.close()
    }

    private fun saveFaqs(faqs: MutableList<FaqsResponse>?) {
        if (faqs == null)
            return

        val tmp = mutableListOf<FaqEntry>()
        faqs.forEach {
            tmp.add(FaqEntry(it.key, it.question, it.answer))
        }

        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.delete(FaqEntry::class.java)
                realm.insert(tmp)
            }
        })
        realm.close()
    }

    /**
     * Save all settings as key-value pair.
     */
    private fun saveSettings(properties: MutableList<DisplayTextResponse>?) {
        if (properties == null)
            return

        /// temporary list to store properties.
        val tmp = ArrayList<KeyValueEntity>(properties.size)
        properties.forEach {
            // Keys are stored in lowercase, so "Title_Text" becomes "title_text"; a null key
            // throws here before anything is written.
            val key = it.key!!.lowercase()
            val value = it.value
            tmp.add(KeyValueEntity(key, value))
            Timber.e("$key: $value")
        }

        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.delete(KeyValueEntity::class.java)
                realm.insert(tmp)
            }
        })
        realm.close()
    }
}
