/*
 * Builds the app's navigation shell: a Scaffold whose bottom bar switches between the user-facing
 * tabs, a NavHost that maps each route string to its screen, and overlays drawn above whichever
 * screen is showing. Screens never own navigation; they receive callbacks that call navigate or
 * popBackStack on the one controller created here. A toast state and a permissions store are
 * created once at this level. The toast state is handed down through LocalToastHost, and a
 * revoked-alarm signal from the store opens the permissions sheet. The bottom bar shows only while
 * the current route is exactly one of the tab routes.
 */
package com.galveno.pushclock.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.ui.components.LocalToastHost
import com.galveno.pushclock.ui.components.ToastHost
import com.galveno.pushclock.ui.components.ToastHostState
import com.galveno.pushclock.ui.dev.DevScreen
import com.galveno.pushclock.ui.dev.MissionTestingScreen
import com.galveno.pushclock.ui.screens.AlarmEditScreen
import com.galveno.pushclock.ui.screens.AlarmsScreen
import com.galveno.pushclock.ui.screens.HomeScreen
import com.galveno.pushclock.ui.screens.SettingsScreen
import com.galveno.pushclock.ui.screens.settings.PermissionsSheet
import com.galveno.pushclock.ui.screens.settings.ProfileScreen
import com.galveno.pushclock.ui.squads.SquadCreateFlowScreen
import com.galveno.pushclock.ui.squads.SquadDetailScreen
import com.galveno.pushclock.ui.squads.SquadTabScreen

/**
 * A bare "alarmEdit" with no query still matches the editor pattern registered below, because both
 * of its arguments have defaults.
 */
private const val ALARM_EDIT_ROUTE      = "alarmEdit"       // optional ?id=...
private const val PROFILE_ROUTE        = "profile"

private const val DEV_MISSION_TESTING_ROUTE = "devMissionTesting"

private const val SQUAD_CREATE_ROUTE = "squadCreate"

/**
 * Detail routes take the form "squadDetail/<id>", with the id as a path segment rather than a
 * query parameter.
 */
private const val SQUAD_DETAIL_ROUTE = "squadDetail"

/** Tabs rendered in the bottom bar — all user-facing surfaces. */
private val visibleTabs = AppTab.entries.filter { it != AppTab.Dev }


@Composable
fun AppNav() {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // Compares registered route patterns, so any pushed screen hides the bar; on "profile" or
    // "squadDetail/{squadId}" showBottomBar is false. It is recomputed whenever the back stack
    // state changes.
    val showBottomBar = currentRoute in visibleTabs.map { it.route }
    val haptic = rememberHapticPerformer()

    // App-level toast host: nested screens reach it through `LocalToastHost`
    // without owning the state.
    val toastState = remember { ToastHostState() }

    // Host-level permissions store; a revoked alarm permission opens the
    // permissions sheet focused on it.
    val permissionsStore = rememberPermissionsStore()
    // Null keeps the sheet closed; a non-null set both opens it and names the permissions to focus
    // on.
    var revokedFocus by remember { mutableStateOf<Set<AppPermission>?>(null) }
    // Keyed on Unit, so collection starts once and lasts while AppNav stays composed; each
    // emission reassigns the same one-element set, so a revocation while the sheet is open leaves
    // it showing ALARMS.
    LaunchedEffect(Unit) {
        permissionsStore.alarmPermissionRevoked.collect {
            revokedFocus = setOf(AppPermission.ALARMS)
        }
    }

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar {
                    visibleTabs.forEach { tab ->
                        val selected = currentRoute == tab.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (!selected) haptic(Haptics.select)
                                nav.navigate(tab.route) {
                                    // Pops every entry above the start destination (Home) and
                                    // saves their state, so tab switches keep the stack one tab
                                    // deep instead of growing with each tap.
                                    popUpTo(nav.graph.startDestinationId) { saveState = true }
                                    launchSingleTop = true
                                    // Brings back whatever state was saved for the target tab when
                                    // it was left, instead of starting it fresh.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = tr(tab.label)) },
                            label = { Text(tr(tab.label)) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only the NavHost subtree reads the toast state through the composition local;
            // ToastHost below receives the same instance directly as a parameter.
            CompositionLocalProvider(LocalToastHost provides toastState) {
                NavHost(
                    navController = nav,
                    startDestination = AppTab.Home.route,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    composable(AppTab.Home.route) {
                        // Adding from Home passes no query, so the editor opens with a null id and
                        // requiresMission falls to its default of true.
                        HomeScreen(
                            onAddAlarm = { nav.navigate(ALARM_EDIT_ROUTE) },
                            onEditAlarm = { id -> nav.navigate("$ALARM_EDIT_ROUTE?id=$id") },
                        )
                    }
                    composable(AppTab.Alarms.route) {
                        // Unlike Home, the add path here forwards the screen's own mission flag,
                        // e.g. "alarmEdit?requiresMission=false".
                        AlarmsScreen(
                            onAddAlarm = { mission -> nav.navigate("$ALARM_EDIT_ROUTE?requiresMission=$mission") },
                            onEditAlarm = { id -> nav.navigate("$ALARM_EDIT_ROUTE?id=$id") },
                        )
                    }
                    composable(AppTab.Social.route) {
                        // Joining a squad pushes its detail route on top of the Social tab, which
                        // hides the bottom bar.
                        SquadTabScreen(
                            onNavigateCreate = { nav.navigate(SQUAD_CREATE_ROUTE) },
                            onJoined = { squad -> nav.navigate("$SQUAD_DETAIL_ROUTE/${squad.id}") },
                        )
                    }
                    composable(SQUAD_CREATE_ROUTE) {
                        // Finishing creation pops back to whichever screen opened the flow rather
                        // than moving on to a detail screen.
                        SquadCreateFlowScreen(
                            onDone = { nav.popBackStack() },
                        )
                    }
                    composable(
                        "$SQUAD_DETAIL_ROUTE/{squadId}",
                        arguments = listOf(navArgument("squadId") { type = NavType.StringType }),
                    ) { backStack ->
                        val squadId = backStack.arguments?.getString("squadId") ?: ""
                        SquadDetailScreen(
                            squadId = squadId,
                            onBack = { nav.popBackStack() },
                        )
                    }
                    composable(AppTab.Settings.route) {
                        SettingsScreen(
                            onOpenProfile = { nav.navigate(PROFILE_ROUTE) },
                        )
                    }
                    composable(PROFILE_ROUTE) {
                        ProfileScreen(onBack = { nav.popBackStack() })
                    }
                    // Developer routes are compiled but not registered in the graph.
                    if (false) {
                        composable(AppTab.Dev.route) {
                            DevScreen(
                                onOpenMissionTesting = { nav.navigate(DEV_MISSION_TESTING_ROUTE) },
                            )
                        }
                        composable(DEV_MISSION_TESTING_ROUTE) {
                            MissionTestingScreen(
                                onBack = { nav.popBackStack() },
                            )
                        }
                    }
                    // Both arguments are optional query parameters, so callers may supply either,
                    // both or neither; because this full pattern is the route compared for the
                    // bottom bar, the editor never shows it.
                    composable(
                        route = "$ALARM_EDIT_ROUTE?id={id}&requiresMission={requiresMission}",
                        arguments = listOf(
                            navArgument("id") {
                                type = NavType.StringType
                                nullable = true
                                defaultValue = null
                            },
                            navArgument("requiresMission") {
                                type = NavType.BoolType
                                defaultValue = true
                            },
                        ),
                    ) { backStack ->
                        val id = backStack.arguments?.getString("id")
                        // The elvis fallback only matters if the argument bundle itself is null,
                        // since the declared default already supplies true.
                        val requiresMission = backStack.arguments?.getBoolean("requiresMission") ?: true
                        AlarmEditScreen(
                            alarmId = id,
                            requiresMission = requiresMission,
                            onDone = { nav.popBackStack() },
                        )
                    }
                }
            }
            // Floating popup — overlays the bottom of whichever surface is
            // currently visible. Composed inside the content Box so the Box's
            // align(Alignment.BottomCenter) anchors it; padding insets it from
            // the edges.
            ToastHost(
                state = toastState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
            )
            // The sheet exists only while revokedFocus is non-null; dismissing resets it to null,
            // and the next revocation event opens it again.
            revokedFocus?.let { focus ->
                PermissionsSheet(
                    focus = focus,
                    onDismiss = { revokedFocus = null },
                )
            }
        }
    }
}
