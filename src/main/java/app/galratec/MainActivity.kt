package app.galratec

import app.galratec.ui.Icons
import app.galratec.ui.TvPlace

/** The five places of the TV's left rail. */
private val PLACES = listOf(
    TvPlace("home", "Home", Icons.Home),
    TvPlace("servers", "Servers", Icons.Servers),
    TvPlace("apps", "Apps", Icons.Apps),
    TvPlace("account", "Account", Icons.Account),
    TvPlace("settings", "Settings", Icons.Settings),
)
