/*
 * Keeps the native chrome in step with a light or dark theme: window background, splash, offline
 * screen, retry button and system bars. On construction it restores the saved mode from activity
 * preferences, falling back to the device night mode, and applies it without saving. It then
 * exposes NativeThemeBridge to page script as "RenverioNativeTheme". JsResultCallback reads
 * bridgeReady, isDark and themeMode here, sets themeMode, and calls applyTheme with explicit =
 * true, which saves both values.
 */
package app.renverio.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.renverio.ir.BrandMarkView
import app.renverio.ir.LauncherActivity
import app.renverio.ir.LoadingSpinnerView
import app.renverio.ir.R

class ThemeController(
    val activity: LauncherActivity,
    val webView: WebView,
) {
    var isDark: Boolean = false
    var themeMode = "system"
    /**
     * JsResultCallback ignores page theme state while this is false; nothing in this file sets it.
     */
    var bridgeReady = false
    val handler = Handler(Looper.getMainLooper())
    val themePoll = ThemePoll(
        this,
    )

    init {
        // Masking uiMode isolates the night bits, so only UI_MODE_NIGHT_YES counts as dark.
        val systemDark = (
            activity.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
            ) == Configuration.UI_MODE_NIGHT_YES
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        // "dark" or "light" forces that theme; any other stored value, including the default
        // "system", follows the device night mode.
        themeMode = preferences.getString("last_web_theme_mode", "system")
            ?: "system"
        isDark = when (themeMode) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
        // explicit = false applies the restored theme without writing it back to preferences.
        applyTheme(dark = isDark, explicit = false)
        // An interface added this way is visible to pages loaded after the call, not to a page
        // already showing.
        webView.addJavascriptInterface(NativeThemeBridge(this), "RenverioNativeTheme")
    }

    fun applyTheme(
        dark: Boolean,
        explicit: Boolean,
    ) {
        isDark = dark
        // Callers must set themeMode before calling this, because the saved mode is read from the
        // field rather than passed in.
        if (explicit) {
            activity.getPreferences(Context.MODE_PRIVATE).edit {
                putBoolean("last_web_theme", isDark)
                putString("last_web_theme_mode", themeMode)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Failures when setting the splash theme are swallowed, so the rest of the restyling
            // still runs.
            try {
                activity.splashScreen.setSplashScreenTheme(
                    if (dark) {
                        R.style.Theme_Renverio_Splash_Dark
                    } else {
                        R.style.Theme_Renverio_Splash_Light
                    },
                )
            } catch (_: Exception) {
            }
        }

        val background = if (dark) DARK_BACKGROUND else LIGHT_BACKGROUND
        val surface = if (dark) DARK_SURFACE else LIGHT_SURFACE
        val textPrimary = if (dark) DARK_TEXT else LIGHT_TEXT
        val textSecondary = if (dark) DARK_TEXT_SECONDARY else LIGHT_TEXT_SECONDARY
        val textMuted = if (dark) DARK_MUTED else LIGHT_MUTED
        val border = if (dark) DARK_BORDER else LIGHT_BORDER
        val brand = if (dark) DARK_BRAND else LIGHT_BRAND
        val deep = if (dark) DARK_SURFACE_DEEP else WHITE

        // The window gets the glow drawable, and the content and root container backgrounds are
        // cleared so it shows through. The splash and offline screens each get a freshly built
        // drawable of their own.
        activity.window.setBackgroundDrawable(
            buildBackground(isDark),
        )
        activity.findViewById<View>(android.R.id.content)?.background = null
        activity.findViewById<View>(R.id.root_container)?.background = null
        activity.findViewById<View>(R.id.splash_content)?.background = buildBackground(isDark)
        activity.findViewById<View>(R.id.offline_view)?.background = buildBackground(isDark)

        webView.setBackgroundColor(background)

        activity.findViewById<TextView>(R.id.splash_brand)?.setTextColor(brand)
        activity.findViewById<TextView>(R.id.splash_version)?.setTextColor(textMuted)
        activity.findViewById<TextView>(R.id.splash_maker)?.setTextColor(textMuted)
        activity.findViewById<TextView>(R.id.splash_tagline)?.setTextColor(textSecondary)
        activity.findViewById<BrandMarkView>(R.id.logo_mark)?.setBrandColor(brand)
        activity.findViewById<LoadingSpinnerView>(R.id.splash_spinner)?.setColor(brand)
        activity.findViewById<TextView>(R.id.offline_status)?.setTextColor(brand)
        activity.findViewById<TextView>(R.id.offline_title)?.setTextColor(textPrimary)
        activity.findViewById<TextView>(R.id.offline_description)?.setTextColor(textSecondary)
        activity.findViewById<ImageView>(R.id.offline_icon)?.setColorFilter(brand)
        activity.findViewById<View>(R.id.offline_icon_container)?.background =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(surface)
                // The stroke is 1 dp truncated to whole pixels, with at least 1 px. A density of
                // 2.75 gives 2 px, and 0.75 truncates to 0 and is raised to 1.
                setStroke(
                    (1f * activity.resources.displayMetrics.density)
                        .toInt()
                        .coerceAtLeast(1),
                    border,
                )
                cornerRadius = 12f * activity.resources.displayMetrics.density
            }
        activity.findViewById<Button>(R.id.offline_retry)?.apply {
            this.background = StateListDrawable().apply {
                // A StateListDrawable uses the first matching entry, so the disabled state must
                // come before the empty catch-all. When disabled, the button shows the brand
                // colour at alpha 112 of 255, about 44 percent.
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    buildPillDrawable(
                        Color.argb(
                            112,
                            Color.red(brand),
                            Color.green(brand),
                            Color.blue(brand),
                        ),
                    ),
                )
                addState(intArrayOf(), buildPillDrawable(brand))
            }
            setTextColor(deep)
        }

        val window = activity.window
        // The status bar is transparent over the drawn background, and the navigation bar takes
        // the solid background colour.
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // WindowCompat picks the controller for the API level.
        val insetsController: WindowInsetsControllerCompat =
            WindowCompat.getInsetsController(window, window.decorView)
        // Light bar appearance means dark icons, which is needed on the light theme, so it is the
        // inverse of dark.
        insetsController.isAppearanceLightStatusBars = !dark
        insetsController.isAppearanceLightNavigationBars = !dark
    }

    /**
     * Each call returns a new drawable, so every view that receives one owns its own instance.
     */
    fun buildBackground(dark: Boolean): GlowDrawable =
        GlowDrawable(
            scale = activity.resources.displayMetrics.density,
            backgroundColor = if (dark) DARK_BACKGROUND else LIGHT_BACKGROUND,
            color1 = if (dark) DARK_ACCENT else LIGHT_ACCENT,
            color2 = if (dark) DARK_ACCENT_SOFT else LIGHT_ACCENT_SOFT,
            glowAlpha = if (dark) 0.26f else 0.2f,
        )

    fun buildPillDrawable(color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            // The radius is far larger than any button height, so the ends render as full
            // semicircles at any size.
            cornerRadius = 999f * activity.resources.displayMetrics.density
        }

    /**
     * ARGB colours in light and dark pairs, chosen by applyTheme and buildBackground. WHITE is the
     * light counterpart of DARK_SURFACE_DEEP for the retry button text.
     */
    companion object {
        const val LIGHT_BACKGROUND = 0xFFF8F8FD.toInt()
        const val LIGHT_ACCENT = 0xFF626AF8.toInt()
        const val LIGHT_ACCENT_SOFT = 0xFF8A90FF.toInt()
        const val LIGHT_SURFACE = 0xFFEFF0FB.toInt()
        const val LIGHT_TEXT = 0xFF1A1C1E.toInt()
        const val LIGHT_TEXT_SECONDARY = 0xFF4E4F5F.toInt()
        const val LIGHT_MUTED = 0xFF717284.toInt()
        const val LIGHT_BORDER = 0xFFD9DBEC.toInt()
        const val LIGHT_BRAND = 0xFF4B52DD.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()

        const val DARK_BACKGROUND = 0xFF0C0D17.toInt()
        const val DARK_ACCENT = 0xFF363FF2.toInt()
        const val DARK_ACCENT_SOFT = 0xFFADB1FF.toInt()
        const val DARK_SURFACE = 0xFF1D1E2F.toInt()
        const val DARK_TEXT = 0xFFEDEFF3.toInt()
        const val DARK_TEXT_SECONDARY = 0xFFB3B6C6.toInt()
        const val DARK_MUTED = 0xFF86899C.toInt()
        const val DARK_BORDER = 0xFF2A2B41.toInt()
        const val DARK_BRAND = 0xFF777DEE.toInt()
        const val DARK_SURFACE_DEEP = 0xFF0C0D1D.toInt()
    }
}
