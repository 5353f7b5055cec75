/*
 * Sets the app's look. VodoTheme turns a theme name into a dark flag and a Material colour scheme,
 * publishes the flag through LocalVodoDark and maps DesignRadius tokens to Material shapes. The
 * cards, headings and icons below read MaterialTheme rather than fixed colours, so they change
 * with the chosen theme; Red is the exception, fixed to LightPalette. probeOnline and apiBaseUrl
 * sit outside the theme and only check whether the server answers.
 */
package com.dorvevex.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/** True while the app draws with a dark colour scheme (map styles and headers follow it). */
val LocalVodoDark = staticCompositionLocalOf { false }

/** Text colours on the water screens' cards: they follow the theme like the cards do. */
val FieldHubText: Color @Composable get() = MaterialTheme.colorScheme.onSurface
/**
 * Secondary text colour for the same cards, taken from onSurfaceVariant, which paletteScheme fills
 * with the palette's secondary text colour.
 */
val FieldHubMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val Red = LightPalette.error

/** "system" follows the phone (res/values and res/values-night); the others are fixed choices. */
@Composable
fun VodoTheme(theme: String, content: @Composable () -> Unit) {
    // Only "dark" forces a dark flag; "system" and any unlisted name follow the phone, so "green"
    // and "high-contrast" stay light at night.
    val dark = when (theme) {
        "dark" -> true
        "light", "green", "high-contrast" -> false
        else -> isSystemInDarkTheme()
    }
    // Names other than the five listed land in else here, taking LightPalette colours whatever the
    // flag above says.
    val colors = when (theme) {
        "system" -> resourceScheme(dark)
        "dark" -> with(DarkPalette) {
            // Arguments go by position and are all Color, so a swapped pair still compiles; the
            // order must match paletteScheme's parameters, with textPrimary going into text and
            // textSecondary into secondary.
            paletteScheme(true, primary, onPrimary, accent, background, surface, surfaceRaised, surfaceSelected, textPrimary, textSecondary, borderStrong, borderSubtle, error)
        }
        "green" -> lightColorScheme(
            primary = Color(0xFF1E6B3A), onPrimary = Color.White, secondary = Color(0xFF4F8A5B),
            background = Color(0xFFF2F6EF), onBackground = Color(0xFF17251B),
            surface = Color.White, onSurface = Color(0xFF17251B),
            surfaceVariant = Color(0xFFE3EDE0), onSurfaceVariant = Color(0xFF46574A),
            primaryContainer = Color(0xFFD6EAD7), onPrimaryContainer = Color(0xFF0F3A1E),
            outline = Color(0xFF7C8F80), outlineVariant = Color(0xFFD0DCCD), error = LightPalette.error,
        )
        "high-contrast" -> lightColorScheme(
            primary = Color(0xFF002E6B), onPrimary = Color.White, secondary = Color.Black,
            background = Color.White, onBackground = Color.Black,
            surface = Color.White, onSurface = Color.Black,
            surfaceVariant = Color.White, onSurfaceVariant = Color.Black,
            primaryContainer = Color(0xFFD9E6FF), onPrimaryContainer = Color.Black,
            outline = Color.Black, outlineVariant = Color.Black, error = Color(0xFF8C0009),
        )
        else -> with(LightPalette) {
            paletteScheme(false, primary, onPrimary, accent, background, surface, surfaceRaised, surfaceSelected, textPrimary, textSecondary, borderStrong, borderSubtle, error)
        }
    }
    // The flag is provided around MaterialTheme, so everything in content can read both the flag
    // and the scheme.
    CompositionLocalProvider(LocalVodoDark provides dark) {
        // Shape slots come from DesignRadius, so components asking for shapes.large get the panel
        // radius that VodoCard also uses directly.
        MaterialTheme(
            colorScheme = colors,
            shapes = Shapes(
                small = RoundedCornerShape(DesignRadius.control.dp),
                medium = RoundedCornerShape(DesignRadius.compact.dp),
                large = RoundedCornerShape(DesignRadius.panel.dp),
                extraLarge = RoundedCornerShape(DesignRadius.sheet.dp),
            ),
            content = content,
        )
    }
}

/**
 * colorResource resolves against the current configuration, so night resources switch these
 * colours; dark only picks between darkColorScheme and lightColorScheme for the roles
 * paletteScheme does not set.
 */
@Composable
private fun resourceScheme(dark: Boolean): ColorScheme = paletteScheme(
    dark, colorResource(R.color.vodo_primary), colorResource(R.color.vodo_on_primary), colorResource(R.color.vodo_accent),
    colorResource(R.color.vodo_background), colorResource(R.color.vodo_surface), colorResource(R.color.vodo_surface_raised),
    colorResource(R.color.vodo_surface_selected), colorResource(R.color.vodo_text_primary), colorResource(R.color.vodo_text_secondary),
    colorResource(R.color.vodo_border_strong), colorResource(R.color.vodo_border_subtle), colorResource(R.color.vodo_error),
)

/** The palettes' roles in Material's scheme: a raised surface under dark, the selected one under light. */
private fun paletteScheme(
    dark: Boolean, primary: Color, onPrimary: Color, accent: Color, background: Color, surface: Color, raised: Color,
    selected: Color, text: Color, secondary: Color, strong: Color, subtle: Color, error: Color,
): ColorScheme = if (dark) darkColorScheme(
    primary = primary, onPrimary = onPrimary, secondary = accent, background = background, onBackground = text,
    surface = surface, onSurface = text, surfaceVariant = raised, onSurfaceVariant = secondary,
    primaryContainer = selected, onPrimaryContainer = text, outline = strong, outlineVariant = subtle, error = error,
) else lightColorScheme(
    primary = primary, onPrimary = onPrimary, secondary = accent, background = background, onBackground = text,
    surface = surface, onSurface = text, surfaceVariant = selected, onSurfaceVariant = secondary,
    primaryContainer = selected, onPrimaryContainer = text, outline = strong, outlineVariant = subtle, error = error,
)

@Composable
fun ExperienceHeading(eyebrow: String, title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(eyebrow.uppercase(), color = MaterialTheme.colorScheme.primary, fontSize = DesignType.caption.sp, fontWeight = FontWeight.SemiBold)
        // Only the title is marked as a heading for screen readers; its line height is h1 plus 6,
        // so an h1 of 28 would give 34 sp.
        Text(title, Modifier.semantics { heading() }, fontSize = DesignType.h1.sp, lineHeight = (DesignType.h1 + 6).sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesignType.body.sp)
    }
}

@Composable
fun ExperienceEmpty(title: String, body: String) {
    // Uses the non-accent VodoCard, so the empty state sits on the surface colour.
    VodoCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontSize = DesignType.h3.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesignType.bodySmall.sp)
        }
    }
}

/** An accent card is filled with the primary colour; its text uses onPrimary. */
@Composable
fun VodoCard(modifier: Modifier = Modifier, accent: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // The shape is fixed to the panel radius rather than taken from MaterialTheme.shapes, though
    // under VodoTheme both resolve to the same token.
    Card(
        modifier,
        shape = RoundedCornerShape(DesignRadius.panel.dp),
        colors = if (accent) {
            CardDefaults.cardColors(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary)
        } else {
            CardDefaults.cardColors(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface)
        },
        content = content,
    )
}

@Composable
fun SectionTitle(text: String) {
    // Same heading semantics as ExperienceHeading's title, at h3 size.
    Text(text, Modifier.semantics { heading() }, fontSize = DesignType.h3.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun FormSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // spacedBy also applies between the children that content adds, so every child sits 8 dp from
    // the next, not only from the title.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        content()
    }
}

private val uiIcons = mapOf(
    "account" to R.drawable.ui_account, "bell" to R.drawable.ui_bell, "check" to R.drawable.ui_check,
    "chevron" to R.drawable.ui_chevron, "close" to R.drawable.ui_close, "fish" to R.drawable.ui_fish,
    "journal" to R.drawable.ui_journal, "map" to R.drawable.ui_map, "recommendations" to R.drawable.ui_recommendations,
    "routes" to R.drawable.ui_routes, "search" to R.drawable.ui_search, "statistics" to R.drawable.ui_statistics,
)

/** One of the app's ui_* icons by its short name; it takes the current content colour. */
@Composable
fun VodoIcon(name: String, modifier: Modifier = Modifier) {
    // getValue throws for a name missing from uiIcons; contentDescription is null, so screen
    // readers treat the icon as decorative.
    Icon(painterResource(uiIcons.getValue(name)), null, modifier)
}

@Composable
fun NotificationsIcon() = VodoIcon("bell")

/**
 * The "api.url" system property overrides the build value; it is joined to "me" with no separator,
 * so the base must end with a slash.
 */
internal fun apiBaseUrl(): String = System.getProperty("api.url") ?: BuildConfig.API_URL

/** Any HTTP answer from the app's server counts as reachable; a network failure does not. */
fun probeOnline(client: OkHttpClient): Boolean = try {
    // execute blocks the calling thread, so this must run off the main thread; use closes the
    // response, and any status, even an error code, returns true.
    client.newCall(Request.Builder().url(apiBaseUrl() + "me").build()).execute().use { true }
} catch (error: IOException) {
    // Only IOException maps to false; an IllegalArgumentException from a malformed base URL
    // escapes to the caller.
    false
}
