/*
 * Holds the splash screen until the app container finishes its bootstrap or a short time limit
 * passes, then composes one of four branches from stored state: nothing while onboarding state
 * loads, the welcome or onboarding flow, the main navigation, or a subscription gate. Entitlement
 * is granted by any of a stored flag, the Superwall active state or a referral unlock, and several
 * effects push that value back into the container and can reset onboarding when access lapses.
 * Launch intents are tagged for open attribution, and each resume records an open and starts
 * restore, backup push and widget refresh. A top-level helper finishes welcome sign-in by
 * restoring backups and purchases.
 */
package com.galveno.pushclock

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.galveno.pushclock.analytics.AppOpenTracker
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.onboarding.OnboardingScreen
import com.galveno.pushclock.ui.AppNav
import com.galveno.pushclock.ui.account.AccountCreationSheet
import com.galveno.pushclock.ui.account.AccountSignInSheet
import com.galveno.pushclock.ui.screens.settings.applyLanguage
import com.galveno.pushclock.ui.theme.AppearancePreference
import com.galveno.pushclock.ui.theme.PushClockTheme
import com.galveno.pushclock.ui.welcome.SubscriptionGateScreen
import com.galveno.pushclock.ui.welcome.WelcomeScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : AppCompatActivity() {

    /**
     * Read by the splash-screen condition on each check and written once from the bootstrap
     * coroutine; once true it never goes back to false, so the splash is released only once.
     */
    @Volatile
    private var launchBootstrapSettled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the splash screen up until launch bootstrap finishes or times out.
        installSplashScreen().setKeepOnScreenCondition { !launchBootstrapSettled }
        // installSplashScreen is called before super.onCreate, as the AndroidX splash screen
        // library requires.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Runs alongside the rest of onCreate; withTimeoutOrNull returns null instead of throwing,
        // so the flag is set after at most LAUNCH_BOOTSTRAP_TIMEOUT_MS (1,500 ms), whether or not
        // bootstrap has finished.
        lifecycleScope.launch {
            val container = (application as PushClockApplication).container
            withTimeoutOrNull(LAUNCH_BOOTSTRAP_TIMEOUT_MS) {
                container.awaitBootstrap()
            }
            launchBootstrapSettled = true
        }

        // Handles the starting intent; intents delivered later to a running activity go through
        // onNewIntent.
        handleLaunchIntent(intent)

        val container = (application as PushClockApplication).container
        // The stored language is applied again at each start, before the first composition
        // (AppCompat keeps a per-app language only while the process lives below API 33).
        runBlocking { container.appPrefs.language.first() }?.let { applyLanguage(it) }

        setContent {
            // Until the flow emits, "system" is used, so the first frame follows the system
            // setting.
            val appearance by container.appPrefs.appearance
                .collectAsStateWithLifecycle("system")
            val preference = AppearancePreference.from(appearance)

            PushClockTheme(darkTheme = preference.resolveDark()) {
                val context = LocalContext.current
                // Starts as null (not yet loaded), which selects the empty branch below, so
                // nothing is drawn until the stored value arrives.
                val onboardingCompleted by container.appPrefs.onboardingCompleted
                    .collectAsStateWithLifecycle(null)
                val storedEntitled by container.appPrefs.entitled
                    .collectAsStateWithLifecycle(false)
                val superwallActive by SuperwallManager.isActive
                    .collectAsStateWithLifecycle(false)
                val referralUnlocked by container.appPrefs.referralUnlocked
                    .collectAsStateWithLifecycle(false)
                // Any one source is enough: stored false, Superwall false and referral true still
                // gives entitled true.
                val entitled = storedEntitled || superwallActive || referralUnlocked
                // remember keeps one flow instance across recompositions, so collection is not
                // restarted each time.
                val subscriptionStatus by remember { SuperwallManager.subscriptionStatus }
                    .collectAsStateWithLifecycle(SubscriptionStatus.Unknown)
                val scope = rememberCoroutineScope()

                // Runs again when onboarding completes, once its stored value has loaded.
                LaunchedEffect(entitled, onboardingCompleted) {
                    if (onboardingCompleted != null) container.syncEntitlement(entitled)
                }

                // Does nothing until onboarding state loads, then records the access grant on
                // every change. Only a completed onboarding without entitlement and with
                // subscriptionSourceFlipped true is reset: for example completed true, entitled
                // false, flipped true clears onboarding, logs out of Superwall and resets premium
                // state, which moves the screen to the welcome branch.
                LaunchedEffect(onboardingCompleted, entitled, subscriptionStatus) {
                    val completed = onboardingCompleted ?: return@LaunchedEffect
                    container.appPrefs.touchAccessGrant(entitled)
                    if (!completed || entitled) return@LaunchedEffect

                    val sourceFlipped = container.appPrefs.subscriptionSourceFlipped.first()
                    if (!sourceFlipped) return@LaunchedEffect

                    container.appPrefs.setOnboardingCompleted(false)
                    SuperwallManager.logout()

                    resetPremiumLocalState(container)
                }

                // Restarts whenever onboarding state or entitlement changes, including the first
                // run with onboarding still null.
                LaunchedEffect(onboardingCompleted, entitled) {
                    routeAfterSignIn(
                        context = context,
                        container = container,
                        onboardingCompleted = onboardingCompleted,
                        entitled = entitled,
                    )
                }

                // welcomeDismissed survives configuration changes and process recreation through
                // rememberSaveable, while the previous onboarding value is kept only for the life
                // of the composition.
                var welcomeDismissed by rememberSaveable { mutableStateOf(false) }
                var previousOnboardingCompleted by remember { mutableStateOf<Boolean?>(null) }
                LaunchedEffect(onboardingCompleted) {
                    // Show the welcome screen again when onboarding gets reset.
                    if (previousOnboardingCompleted == true && onboardingCompleted == false) {
                        welcomeDismissed = false
                    }
                    previousOnboardingCompleted = onboardingCompleted
                }

                // While onboarding is false the screens below are forced to the light theme, so
                // the bars are given a light appearance (dark icons) to match; with null or true
                // they follow the appearance preference, e.g. preference dark and onboarding false
                // gives false here.
                val chromeDarkTheme = if (onboardingCompleted != false) preference.resolveDark() else false
                val view = LocalView.current
                LaunchedEffect(chromeDarkTheme) {
                    WindowCompat.getInsetsController(window, view).apply {
                        isAppearanceLightStatusBars = !chromeDarkTheme
                        isAppearanceLightNavigationBars = !chromeDarkTheme
                    }
                }

                when {
                    // Draws nothing while onboarding state is unknown.
                    onboardingCompleted == null -> {
                    }

                    // The null case is taken by the branch above, so the non-null assertion cannot
                    // throw here.
                    !onboardingCompleted!! -> {
                        if (!welcomeDismissed) {
                            // These states are remembered inside this branch, so they start fresh
                            // each time the welcome screen re-enters composition.
                            val pendingSignIn = remember { mutableStateOf(false) }
                            val signingIn = remember { mutableStateOf(false) }
                            val bootstrapNote = remember { mutableStateOf<String?>(null) }
                            val noPurchaseNote = tr("Signed in. No active purchase found on this Google account. Tap above to get started.")
                            PushClockTheme(false) {
                            // onSignIn is passed as null when the account service is unavailable,
                            // so the screen receives no sign-in handler in that case.
                            WelcomeScreen(
                                onBuildPlan = { welcomeDismissed = true },
                                onSignInFolder = {
                                    scope.launch {
                                        container.backupSyncService.restoreAndSync()
                                    }
                                },
                                onTriggerPaywall = {
                                    SuperwallManager.presentPaywall()
                                },
                                onSignIn = if (container.accountService.isAvailable) {
                                    {
                                        scope.launch {
                                        welcomeSignInClick(container, bootstrapNote, signingIn, noPurchaseNote, pendingSignIn)
                                    }
                                    }
                                } else null,
                                isSigningIn = signingIn.value,
                                signInMessage = bootstrapNote.value,
                            )
                            }
                            // On dismissal the sheet flag is cleared first; the sign-in flow
                            // continues only if the account service reports an authenticated user,
                            // otherwise the sheet just closes.
                            if (pendingSignIn.value) {
                                PushClockTheme(false) {
                                    AccountSignInSheet(
                                        onDismiss = {
                                            pendingSignIn.value = false
                                            if (container.accountService.isAuthenticated.value) {
                                                scope.launch {
                                                    welcomeSignInFlow(signingIn, container, noPurchaseNote, bootstrapNote)
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        } else {
                            PushClockTheme(false) {
                                // Completing onboarding resets welcomeDismissed, so a later return
                                // to this branch starts at the welcome screen again.
                                OnboardingScreen(
                                    onCompleted = { welcomeDismissed = false },
                                )
                            }
                        }
                    }

                    entitled -> {
                        // Runs once each time this branch enters composition, not on every
                        // recomposition.
                        LaunchedEffect(Unit) { ensureDefaults(container) }
                        AppNav()

                        val pendingAccountCreation by container.appPrefs.pendingAccountCreation
                            .collectAsStateWithLifecycle(false)
                        // The creation sheet needs both the pending flag and an available account
                        // service; either being false hides it.
                        if (pendingAccountCreation && container.accountService.isAvailable) {
                            AccountCreationSheet(
                                onContinue = {
                                    scope.launch { container.trimPeriodStorageAfterAction() }
                                },
                            )
                        }
                    }

                    else -> {
                        // When Superwall reports an active subscription the stored entitled flag
                        // is set, which makes entitled true and switches this screen to the main
                        // navigation branch.
                        LaunchedEffect(subscriptionStatus) {
                            if (subscriptionStatus is SubscriptionStatus.Active) {
                                container.appPrefs.setEntitled(true)
                            }
                        }
                        // Switching account reopens the welcome screen before signing out, so a
                        // reset onboarding does not skip it.
                        SubscriptionGateScreen(
                            onViewPlans = { SuperwallManager.presentPaywall() },
                            onRestore = {
                                scope.launch { SuperwallManager.restore() }
                            },
                            onRestoreAccount = {
                                scope.launch {
                                    container.backupSyncService.restoreAndSync()
                                }
                            },
                            onSwitchAccount = {
                                welcomeDismissed = false
                                scope.launch { container.signOutAccount() }
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity intent return this one rather than the
        // launch intent.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * Every resume records an open and launches restore in the lifecycle scope; widgets are
     * published on the main thread and synced again on the IO dispatcher.
     */
    override fun onResume() {
        super.onResume()
        AppOpenTracker.recordOpen()
        val container = (application as PushClockApplication).container
        lifecycleScope.launch { container.withRestoreOnBackgroundResume() }
        container.backupSyncService.schedulePush()
        container.publishWidgets()
        lifecycleScope.launch(Dispatchers.IO) {
            container.syncWidgetsInBackground()
        }
    }

    private fun handleLaunchIntent(intent: Intent?) {
        if (intent == null) return
        // Only the first matching extra is attributed: an intent with trial nudge index 0 and the
        // evening flag counts as TRIAL_NUDGE only, and index 0 counts because the test is >= 0.
        // Each matched extra is removed so the same intent is not attributed twice.
        when {
            intent.getIntExtra("from_trial_nudge_index", -1) >= 0 -> {
                AppOpenTracker.attribute(AppOpenTracker.Source.TRIAL_NUDGE)
                intent.removeExtra("from_trial_nudge_index")
            }
            intent.getBooleanExtra("from_evening_reminder", false) -> {
                AppOpenTracker.attribute(AppOpenTracker.Source.EVENING_NOTIFICATION)
                intent.removeExtra("from_evening_reminder")
            }
            intent.getBooleanExtra("from_sleep_reminder", false) -> {
                AppOpenTracker.attribute(AppOpenTracker.Source.SLEEP_REMINDER)
                intent.removeExtra("from_sleep_reminder")
            }
        }
    }

    private companion object {
        /**
         * Upper bound on how long the splash screen waits for bootstrap.
         */
        const val LAUNCH_BOOTSTRAP_TIMEOUT_MS = 1_500L
    }
}

// Clears the notice when a purchase was restored, otherwise shows it if onboarding is still pending.
internal suspend fun completeWelcomeSignIn(
    container: AppContainer,
    noPurchaseNote: String,
    notice: MutableState<String?>,
) {
    // Backups are restored before purchases, and purchase state is checked only after the restore
    // call returns.
    container.backupSyncService.restoreAndSync()
    SuperwallManager.restore()
    // An active subscription adopts the restored onboarding and returns without touching the
    // notice.
    if (SuperwallManager.isActive.first()) {
        container.appPrefs.adoptRestoredOnboarding()
        return
    }
    // The notice is set only when onboarding is still not completed; if the backup restore marked
    // it completed, no notice is shown.
    if (!container.appPrefs.onboardingCompleted.first()) {
        notice.value = noPurchaseNote
    }
}
