/*
 * Builds the app's icons as vector images from SVG path strings, each drawn 24 dp square with a
 * solid black fill. The viewport sets the path's coordinate space. Plain icons use 0 to 24, while
 * the logo's MARK path uses 1800 units per side. The result scales down to the same 24 dp.
 */
package app.galratec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The app's icons: the logo mark, and one plain solid shape for each of the others. */
object Icons {
    /**
     * Coordinates are scaled by 24 dp / viewport, so a point at 900 in the logo lands at 12 dp.
     */
    private fun icon(name: String, path: String, viewport: Float = 24f) =
        ImageVector.Builder(name, 24.dp, 24.dp, viewport, viewport)
            .addPath(addPathNodes(path), fill = SolidColor(Color.Black)).build()

    val logo = icon("logo", MARK, 1800f)
    val Home = icon("home", "M12 3L21 11V21H3V11Z")
    val Servers = icon("servers", "M3 5H21V19H3Z")
    val Apps = icon("apps", "M4 4H20V20H4Z")
    val Account = icon("account", "M12 2A6 6 0 1 1 12 14A6 6 0 1 1 12 2ZM3 22A9 7 0 0 1 21 22Z")
    val Settings = icon("settings", "M8 2H16L22 8V16L16 22H8L2 16V8Z")
    val bell = icon("bell", "M8 4H16L20 18H4Z")
    val chevron = icon("chevron", "M8 4L17 12L8 20Z")
    val power = icon("power", "M12 2A10 10 0 1 1 12 22A10 10 0 1 1 12 2Z")
    val cell = icon("cell", "M21 3V21H3Z")
    val ethernet = icon("ethernet", "M6 3H18V17H6Z")
    val wifi = icon("wifi", "M12 21L2 8A14 14 0 0 1 22 8Z")
    val tests = icon("tests", "M12 2L22 12L12 22L2 12Z")
    val bolt = icon("bolt", "M14 2L4 14H11L10 22L20 10H13Z")
    val plus = icon("plus", "M10 3H14V10H21V14H14V21H10V14H3V10H10Z")
    val check = icon("check", "M9 16L20 5L22 7L9 20L2 13L4 11Z")
    val alert = icon("alert", "M12 2L23 21H1Z")
}
