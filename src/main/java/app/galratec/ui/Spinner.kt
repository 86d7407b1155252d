package app.galratec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A small busy indicator in [color]. */
@Composable
fun Spinner(color: Color) = CircularProgressIndicator(Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
