/*
 * Shared Compose building blocks for the app's screens: a press and focus feedback modifier,
 * themed text, cards, a toggle, a segmented pill, badges, a progress bar and setting rows. Every
 * component reads colours and the corner radius from LocalPalette, so all of them follow the
 * active palette. The pressable modifier is the click path that Card, Toggle, Segmented and
 * SettingRow attach, so their taps get its scale dip and focus ring instead of a ripple.
 * ServerBadge picks between a flag emoji and a CodeBadge through Flags and serverCode, and Toggle
 * reads the haptics setting from Store at click time.
 */
package app.galratec.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.galratec.Flags
import app.galratec.Probe
import app.galratec.Server
import app.galratec.Store

internal const val MARK = "M1015.05 151.56C1089.64 146.64 1192.04 164.59 1261.59 189.42C1443.29 254.3 1588.52 386.96 1669.52 562.12C1753.92 744.64 1763.17 961.35 1696.06 1150.12C1632.72 1330.25 1500.71 1478.01 1328.83 1561.19C1157.78 1642.99 961.24 1653.53 782.41 1590.51C629.03 1536.06 499.05 1430.48 414.33 1291.51C399.4 1267.01 387.01 1242.36 374.8 1216.47C411.63 1214.52 460.15 1216.13 497.93 1216.01C528.65 1215.91 576.67 1214.57 606.28 1216.55C616.46 1227.01 627.43 1243.73 637.78 1255.56C666.41 1287.67 698.87 1316.15 734.45 1340.34C735.93 1341.31 737.41 1342.28 738.9 1343.24C856.55 1419.78 1000.09 1445.64 1137.05 1414.98C1268.07 1385.22 1381.92 1304.69 1453.61 1191.06C1534.86 1062.07 1560.84 905.82 1525.72 757.48C1495.34 618.49 1410.46 497.5 1290.11 421.63C1180.12 353.05 1047.45 330.8 921.1 359.74C787.5 391.66 671.74 474.69 598.66 591L376.21 590.91C380.62 578.17 390.31 559.98 396.69 547.74C427.1 488.28 465.35 433.17 510.42 383.89C640.26 241.35 822.33 157.52 1015.05 151.56zM858.64 514.2C884.51 511.83 897.55 520.83 918.88 533.2C940.23 545.59 960.73 559.09 981.83 571.81C1041.05 607.11 1100.07 642.73 1158.89 678.69L1337.28 786.3C1369.22 805.47 1401.63 825.45 1433.44 844.87C1450.23 855.12 1460.92 869.04 1464.04 888.53C1468.24 914.84 1456.77 939.07 1433.79 952.64C1412.21 966.3 1390.47 978.7 1368.77 991.8C1298.12 1034.45 1226.99 1076.26 1156.09 1118.45L995.42 1214.09L933.93 1250.81C916.58 1261.3 890.24 1280.22 871.09 1283.54C831.98 1290.32 795.24 1260.94 790.32 1222.18C785.65 1185.3 801.5 1167.66 821.41 1139.53L853.22 1094.47C870.74 1069.82 891.89 1037.62 910.13 1014.13C915.69 1005.87 921.18 997.55 926.58 989.19C903.48 987.17 872.05 987.93 848.22 987.9L716.52 987.87L321.8 987.84L208.54 987.93C184.91 988.1 157.98 988.79 134.55 987.1C118.59 985.17 104.65 979.5 92.28 969.37C37.26 924.37 60.66 832.58 131.19 821.43C151.59 818.21 179.12 820.01 200.21 819.92L317.5 818.76L736.51 814.23L855.81 812.35C879.56 812.05 904.85 812.91 928.33 810.77C923.79 805.23 917.87 795.56 913.6 789.37L881.97 743.53L837.01 678.65C824.5 660.93 797.44 627.12 793.41 606.91C783.96 559.43 812.02 523.46 858.64 514.2zM291.71 1043.36C316.38 1042.5 343.63 1043.14 368.51 1043.1L523.5 1043.03L616.24 1043.08C640.22 1043.05 677.9 1039.68 697.82 1052.63C711.23 1061.22 720.55 1074.92 723.62 1090.55C731.04 1128.53 707.52 1155.59 671.14 1161.97C586.78 1163.09 499.97 1162.1 415.5 1162.11L330.45 1162.1C315.74 1162.1 300.81 1162.72 286.16 1161.57C238.24 1157.81 218.74 1098.51 248.34 1063.24C259.74 1049.66 274.71 1044.9 291.71 1043.36zM293.39 645.42C315.65 644.39 342.51 645.36 365.37 645.26L533.05 645.2L623.12 645.2C640.78 645.2 671.85 643.43 687.49 648.99C724.2 662.04 736.28 710.13 713.49 740.53C701.23 756.88 687.05 761.34 668.72 763.88C590.33 765.54 506.83 763.76 428 763.95L336.26 764.08C310.01 764.07 275.71 768.32 254.89 750.46C242.7 739.9 235.25 724.9 234.22 708.81C231.77 671.05 257.13 647.59 293.39 645.42z"

/** Default shape of the focus ring drawn by [pressable]. */
val FocusShape: Shape = RoundedCornerShape(8.dp)

/**
 * Press + keyboard-focus feedback for any clickable surface: a quick spring dip to 0.97 on touch, and -
 * for hardware-key navigation - a focus ring drawn over the content (no displaced layout).
 */
@Composable
fun Modifier.pressable(
    onLongClick: (() -> Unit)? = null,
    shape: Shape = FocusShape,
    onClick: () -> Unit
): Modifier {
    // The palette is read during composition and captured by the draw lambda below, so the ring
    // colours change when the palette changes and the modifier recomposes.
    val p = LocalPalette.current
    // Focus is held in a MutableState and read only inside drawWithContent, so a focus change
    // triggers a redraw rather than a recomposition.
    val focused = remember { mutableStateOf(false) }
    // The same source is handed to combinedClickable below, so press events from the clickable
    // feed collectIsPressedAsState; without sharing it the scale would never leave 1.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The target is 0.97 while a press is down and 1 after release, and the stiff spring makes
    // both the dip and the return quick.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = spring(stiffness = 900f),
        label = "press"
    )
    // Modifier order matters: graphicsLayer comes first so the scale applies to the ring and the
    // content alike, and onFocusChanged sits before combinedClickable so it observes the focus
    // target that the clickable adds.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .onFocusChanged { focused.value = it.isFocused }
        .drawWithContent {
            // Drawing the content first puts the fill and the stroke on top of it.
            drawContent()
            if (focused.value) {
                // The outline is rebuilt from the current draw size on each draw, so it tracks the
                // element's size; callers pass their own clip shape (Card passes its rounded
                // shape, Toggle a circle) so the ring matches the visible edge.
                val outline = shape.createOutline(size, layoutDirection, this)
                // A translucent accent wash at 18% alpha covers the whole shape; then a 3dp stroke
                // in the text colour is drawn, centred on the outline, so where an earlier clip
                // uses the same shape only its inner 1.5dp shows.
                drawOutline(outline, color = p.acc.copy(alpha = 0.18f))
                drawOutline(
                    outline,
                    color = p.text.copy(alpha = 0.9f),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }
        .combinedClickable(interactionSource = interaction, indication = null, onClick = onClick, onLongClick = onLongClick)
}

/** Draws a vector image tinted with the given colour. */
@Composable
fun Icon(v: ImageVector, tint: Color, size: Dp = 20.dp, modifier: Modifier = Modifier) {
    // The image has no content description, so accessibility services treat it as decorative; the
    // tint filter replaces the colour of every drawn pixel, and size is applied after the caller's
    // modifier.
    Image(rememberVectorPainter(v), contentDescription = null, modifier = modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

/**
 * Wraps Text with a TextStyle built from the separate parameters: the font family is sora unless
 * mono is set, and the colour defaults to the palette's text colour. A null weight leaves the
 * weight unset in the style.
 */
@Composable
fun T(
    text: String,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = FontWeight.Normal,
    color: Color = LocalPalette.current.text,
    mono: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
) = Text(
    text, modifier = modifier, maxLines = maxLines, style = TextStyle(
        color = color, fontSize = fontSize, fontWeight = fontWeight, lineHeight = lineHeight,
        fontFamily = if (mono) Mono else Sora, letterSpacing = letterSpacing
    )
)

/**
 * The positional arguments fill T's size, weight, color and mono, in that order, giving 11sp
 * medium muted monospace with wide letter spacing.
 */
@Composable
fun SectionLabel(text: String) = T(
    text, 11.sp, FontWeight.Medium, LocalPalette.current.muted, true,
    letterSpacing = 0.06.em, modifier = Modifier.padding(start = 4.dp, top = 6.dp)
)

/**
 * A null sub skips the second line entirely, so no top gap is left under the title.
 */
@Composable
fun PageTitle(title: String, sub: String? = null) = Column(Modifier.padding(start = 2.dp, top = 6.dp)) {
    T(title, 28.sp, FontWeight.Bold, letterSpacing = (-0.03).em)
    if (sub != null) T(sub, 13.sp, color = LocalPalette.current.muted, modifier = Modifier.padding(top = 4.dp))
}

/**
 * Full-width panel column with a 1dp border; its children are spaced by gap.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    radius: Dp = LocalPalette.current.r,
    border: Color = LocalPalette.current.line,
    padding: Dp = 16.dp,
    gap: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(radius)
    // clip comes before background and border so both follow the rounded shape; pressable is added
    // only when onClick is non-null and comes before padding, so the scale and the focus ring
    // cover the whole card including its padding.
    Column(
        modifier = modifier.fillMaxWidth().clip(shape).background(p.panel)
            .border(BorderStroke(1.dp, border), shape)
            .then(if (onClick != null) Modifier.pressable(shape = shape, onClick = onClick) else Modifier)
            .padding(padding), verticalArrangement = Arrangement.spacedBy(gap), content = content
    )
}

/** Switch whose track colour and knob position animate between off and on. */
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    val p = LocalPalette.current
    val haptic = LocalHapticFeedback.current
    // The track colour cross-fades between accent and toggleOff whenever on flips.
    val track by animateColorAsState(if (on) p.acc else p.toggleOff, label = "toggle")
    // The knob offset is 3dp when off and 21dp when on: a 46dp track minus a 22dp knob minus 3dp
    // leaves 21, so the margin is 3dp at either end, and a y of 3dp centres it in the 28dp height,
    // since (28 - 22) / 2 = 3.
    val knobX by animateDpAsState(if (on) 21.dp else 3.dp, label = "knob")
    Box(
        Modifier.size(width = 46.dp, height = 28.dp).clip(CircleShape).background(track).pressable(shape = CircleShape) {
            // The haptics setting is read from Store on each click; the feedback type names the
            // state being entered, so when on is true the click gets ToggleOff.
            if (Store.settings.value.haptics) {
                haptic.performHapticFeedback(if (on) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn)
            }
            // Toggle keeps no state of its own: it reports the inverted value, and the switch
            // moves only when the caller passes the new on back in.
            onChange(!on)
        }
    ) {
        Box(
            Modifier.offset(x = knobX, y = 3.dp).size(22.dp).shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
        )
    }
}

/** Pill segmented control - the active tab uses the accent fill with an accent-ink label. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, inner: Boolean = false) {
    // inner selects panel2 as the background, a smaller text size and less vertical padding.
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().clip(CircleShape).background(if (inner) p.panel2 else p.panel)
            .border(1.dp, p.line, CircleShape).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
    ) {
        // Each option gets weight 1, so all segments share the width equally; a selected index
        // outside the list, negative included, highlights none of them, and an empty list draws an
        // empty pill.
        options.forEachIndexed { i, o ->
            val sel = i == selected
            Box(
                Modifier.weight(1f).clip(CircleShape)
                    .background(if (sel) p.acc else Color.Transparent)
                    .pressable(shape = CircleShape) { onSelect(i) }
                    .padding(vertical = if (inner) 9.dp else 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The selected label uses accInk on the accent fill; the others use the muted
                // colour on a transparent background.
                T(o, if (inner) 12.5.sp else 13.sp, FontWeight.SemiBold, if (sel) p.accInk else p.muted)
            }
        }
    }
}

/** Small badge showing a short code in monospace, in the given colour. */
@Composable
fun CodeBadge(code: String, color: Color, size: Dp = 38.dp) {
    val p = LocalPalette.current
    // The corner radius is the palette radius minus 4dp, never below 4dp: for example r = 14dp
    // gives 10dp, and r = 6dp gives 4dp.
    val shape = RoundedCornerShape((p.r - 4.dp).coerceAtLeast(4.dp))
    Box(
        Modifier.size(size).clip(shape).background(p.panel2).border(1.dp, p.line, shape),
        contentAlignment = Alignment.Center
    ) { T(code, 12.sp, FontWeight.Bold, color, mono = true) }
}

/**
 * Server badge: the country flag emoji inside a badge frame when a country is known, otherwise a
 * [CodeBadge] with the server code. Both variants have the same size.
 */
@Composable
fun ServerBadge(server: Server?, probe: Probe?, color: Color, size: Dp = 38.dp) {
    // A null emoji result falls back to the code badge, so both variants keep the same size and
    // frame.
    val flag = Flags.emoji(Flags.countryOf(server, probe))
    if (flag == null) {
        CodeBadge(serverCode(server, probe), color, size)
    } else {
        val p = LocalPalette.current
        // Same radius formula as CodeBadge, so the two variants have matching corners.
        val shape = RoundedCornerShape((p.r - 4.dp).coerceAtLeast(4.dp))
        Box(
            Modifier.size(size).clip(shape)
                .background(p.panel2)
                .border(1.dp, if (color == p.acc) p.acc.copy(alpha = 0.55f) else p.line, shape),
            contentAlignment = Alignment.Center
        ) {
            // The emoji size is the badge's Dp number taken as sp times 0.52; the 38dp default
            // gives 19.76sp.
            Text(flag, fontSize = (size.value * 0.52f).sp)
        }
    }
}

/** Icon tinted with the given colour inside a framed badge. */
@Composable
fun IconBadge(v: ImageVector, color: Color, size: Dp = 30.dp, radius: Dp = 9.dp) {
    // Framed square with an icon centred inside it; radius is set apart from the palette radius.
    val p = LocalPalette.current
    val shape = RoundedCornerShape(radius)
    Box(
        Modifier.size(size).clip(shape).background(p.panel2).border(1.dp, p.line, shape),
        contentAlignment = Alignment.Center
    ) {
        // The icon stays at 16dp whatever badge size is requested.
        Icon(v, color, 16.dp)
    }
}

/**
 * Horizontal progress bar: a rounded panel2 track with a fill drawn at the given fraction of its
 * width.
 */
@Composable
fun Bar(fraction: Float, color: Color, height: Dp = 5.dp, brush: Brush? = null) {
    val p = LocalPalette.current
    // The fraction is clamped to 0..1 before it is animated, so 1.3 shows a full bar and -0.2 an
    // empty one, and changes glide rather than jump.
    val f by animateFloatAsState(fraction.coerceIn(0f, 1f), label = "bar")
    Box(Modifier.fillMaxWidth().height(height).clip(CircleShape).background(p.panel2)) {
        // fillMaxWidth(f) sizes the fill as a share of the track's width; a non-null brush takes
        // priority over color.
        Box(
            Modifier.fillMaxWidth(f).height(height).clip(CircleShape)
                .then(if (brush != null) Modifier.background(brush) else Modifier.background(color))
        )
    }
}

/** Row with a label, an optional sub line (clickable when [onSubClick] is set) and trailing content. */
@Composable
fun SettingRow(label: String, sub: String?, onSubClick: (() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit) {
    // Fixed 16dp by 13dp padding; the text column and the trailing content are 12dp apart and
    // centred vertically.
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all the width the trailing content doesn't take, so long
        // labels wrap instead of pushing the trailing content off the row.
        Column(Modifier.weight(1f)) {
            T(label, 14.sp, FontWeight.Medium)
            // The sub line is shown in the accent colour and becomes pressable only when
            // onSubClick is set; otherwise it is muted, static text.
            if (sub != null) T(
                sub, 11.5.sp, color = if (onSubClick != null) p.acc else p.muted,
                modifier = Modifier.padding(top = 2.dp).then(
                    if (onSubClick != null) Modifier.pressable(onClick = onSubClick) else Modifier
                ), lineHeight = 16.sp
            )
        }
        // The trailing content runs in the row's scope, so callers can use RowScope modifiers on
        // it.
        trailing()
    }
}

/**
 * Full-width 1dp rule in the palette's line colour.
 */
@Composable
fun Divider() = Box(Modifier.fillMaxWidth().height(1.dp).background(LocalPalette.current.line))
