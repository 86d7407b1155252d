/*
 * Holds a test outcome as a list pairing each server with a probe.
 */
package app.galratec.ui

import app.galratec.Probe
import app.galratec.Server

data class TestResult(val ranked: List<Pair<Server, Probe>>)
