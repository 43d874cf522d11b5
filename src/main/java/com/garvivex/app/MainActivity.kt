/*
 * Starts the app and draws its bottom navigation bar. onCreate reads the crash trace stored by an
 * earlier run and installs an uncaught-exception handler that saves each new trace before passing
 * the exception on. It then asks for notification permission where the platform requires it and
 * hands the old trace and the preferences to AppContent. NAV_ITEMS is the one list of tab routes:
 * CineBottomNav draws an item for each entry, and TABS, built from it, controls when
 * MainActivityBottomBar shows the bar. CineNavItem animates each tab between its selected and
 * unselected looks.
 */
package com.garvivex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.textLow

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crash logger
        val prefs = getSharedPreferences("crash_prefs", MODE_PRIVATE)
        // This is read before the new handler is installed, so it holds a trace left by an earlier
        // run, or null if none was stored.
        val lastCrash = prefs.getString("last_crash", null)
        // The previous handler is kept so that, after the trace is saved, the crash still reaches
        // the handling that was in place before.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val stacktrace = Log.getStackTraceString(throwable)
            // commit() writes synchronously, so the trace is on disk before the handler continues;
            // apply() would return before the write finished.
            prefs.edit().putString("last_crash", stacktrace).commit()
            // Passes the crash on only if a previous handler existed, and always after the trace
            // is stored.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
            // versions this block is skipped, and the request is made only while the permission is
            // not yet granted.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is asynchronous, so setContent below runs without waiting for the
                // user's answer.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001
                )
            }
        }

        // Content now draws behind the system bars, which is why CineBottomNav adds the
        // navigation-bar inset to its own padding.
        enableEdgeToEdge()
        setContent {
            // AppContent gets the startup snapshot of the trace, not anything written later in
            // this run, along with the same preferences object.
            AppContent(lastCrash, prefs)
        }
    }
}

/**
 * The list order is the left-to-right order of the bar. Each route string must match a navigation
 * destination. Downloads uses the same icon for both states.
 */
private val NAV_ITEMS = listOf(
    NavItem("home", "Home", Icons.Outlined.Home, Icons.Filled.Home),
    NavItem("search", "Search", Icons.Outlined.Search, Icons.Filled.Search),
    NavItem("downloads", "Downloads", Icons.Filled.Download, Icons.Filled.Download),
    NavItem("settings", "Settings", Icons.Outlined.Settings, Icons.Filled.Settings)
)

/**
 * Holds the four tab routes. A route outside this set, such as "detail/…", hides the bar.
 */
internal val TABS: Set<String> = NAV_ITEMS.map { it.route }.toSet()

/**
 * Draws a 1dp gradient line and a row of tab items. A click reports item.route, and an item is
 * selected only when currentRoute equals its route exactly.
 */
@Composable
fun CineBottomNav(
    currentRoute: String?,
    onItemClick: (String) -> Unit,
) {
    // The system navigation bar's height, added below the row's own 8dp so the items stay above
    // the system bar in edge-to-edge mode.
    val navPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Surface(
        modifier        = Modifier.fillMaxWidth(),
        color           = Color(0xFF0D1220),
        tonalElevation  = 0.dp,
        shadowElevation = 24.dp,
    ) {
        // Top highlight border
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            accentPrimary.copy(alpha = 0.60f),
                            Color.Transparent,
                        )
                    ),
                )
        )
        // Surface lays out its content in a Box, so this row sits over the 1dp line rather than
        // below it. The line falls inside the row's 8dp top padding.
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp)
                .padding(top = 8.dp, bottom = navPad + 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // remember is called at the same position on every pass over this constant list, so
            // each tab keeps its own interaction source. indication = null removes the click
            // ripple.
            NAV_ITEMS.forEach { item ->
                val interactionSource = remember { MutableInteractionSource() }
                val isSelected     = currentRoute == item.route

                // weight(1f) gives each of the four tabs a quarter of the width, so SpaceEvenly is
                // left with no spare space to share out.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = interactionSource,
                            indication        = null,
                            onClick           = { onItemClick(item.route) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    CineNavItem(
                        item       = item,
                        isSelected = isSelected,
                    )
                }
            }
        }
    }
}

/**
 * When isSelected changes, the icon springs between scale 1.0 and 1.15 with a slight bounce. Icon
 * and label opacity tween between 0.65 and 1 over 200 ms.
 */
@Composable
private fun CineNavItem(
    item: NavItem,
    isSelected: Boolean,
) {
    // Icon scale spring
    val iconScale by animateFloatAsState(
        targetValue   = if (isSelected) 1.15f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow),
        label         = "iconScale",
    )

    // Icon and label opacity
    val contentAlpha by animateFloatAsState(
        targetValue   = if (isSelected) 1f else 0.65f,
        animationSpec = tween(200),
        label         = "contentAlpha",
    )

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier            = Modifier
            .clip(RoundedCornerShape(12.dp))
            .padding(vertical = 6.dp),
    ) {
        // Icon + accent pill
        Box(contentAlignment = Alignment.Center) {
            // Pill behind icon
            androidx.compose.animation.AnimatedVisibility(
                visible = isSelected,
                enter   = fadeIn(tween(200)) + scaleIn(spring(dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessMediumLow), initialScale = 0.7f),
                exit    = fadeOut(tween(150)) + scaleOut(targetScale = 0.7f),
            ) {
                // Accent pill with rounded bottom corners
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .width(40.dp)
                        .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                        .background(accentPrimary.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.BottomCenter,
                ) {

                }
            }

            // The icon is drawn after the pill, so it sits on top. At 1.15 scale the 24dp icon is
            // drawn at about 27.6dp, which still fits inside the 40×32dp pill.
            Icon(
                imageVector        = if (isSelected) item.iconSelected else item.icon,
                contentDescription = item.label,
                modifier           = Modifier
                    .size(24.dp)
                    .scale(iconScale)
                    .alpha(contentAlpha),
                tint               = if (isSelected) accentPrimary else textLow,
            )
        }

        Spacer(Modifier.height(3.dp))

        // The label shares the icon's tint and alpha, so the two fade and change colour together.
        Text(
            text     = item.label,
            color    = if (isSelected) accentPrimary else textLow,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier.alpha(contentAlpha),
        )
    }
}
