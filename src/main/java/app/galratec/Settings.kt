package app.galratec

/** User settings with their default values. */
data class Settings(
    val direction: String = "a",
    val dark: Boolean = true,
    val bond: Boolean = true,
    val autoPick: Boolean = false,
    val capOn: Boolean = true,
    val capMb: Int = 2048,
    val killSwitch: Boolean = false,
    val notify: Boolean = true,
    val haptics: Boolean = true,
    val selected: String? = null,
    val appMode: String = "all",
    val apps: Set<String> = emptySet(),
    val allGames: Boolean = true,
)
