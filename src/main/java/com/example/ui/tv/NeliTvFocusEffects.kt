/*
 * Makes a composable take focus, grow and decorate itself when a TV remote or keyboard reaches it,
 * and fire a click when the center or Enter key is released. growingInteractiveEffect holds all of
 * the behavior. Focus and press state pick a target scale, an animation eases toward it, and the
 * modifier chain then applies z-order, scale, focus tracking, decoration and key handling. The tv*
 * wrappers only fix presets for shape, scales and border width, always with enabled set to true.
 */
package com.example.ui.tv

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Compositional Local globale utilisé pour distribuer les réglages adaptatifs TV dans l'arbre Compose.
 */
val LocalTvConfiguration = compositionLocalOf { NeliTvConfiguration() }

/**
 * Gradient de transition premium pour les contours actifs.
 */
val GeminiFocusGradientColors = listOf(
    Color(0xFFFF8500), // Orange
    Color(0xFFFF007A), // Rose pétant
    Color(0xFF8B00FF), // Violet profond
    Color(0xFF0055FF), // Bleu électrique
    Color(0xFF00E5FF), // Cyan
    Color(0xFFFF8500)  // Retour de boucle
)

/**
 * Effet d'agrandissement au focus + état appui.
 */
@Composable
fun Modifier.growingInteractiveEffect(
    shape: Shape = RoundedCornerShape(14.dp),
    focusedScale: Float = 1.08f,
    pressedScale: Float = 1.04f,
    borderWidth: Dp = 2.dp,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onClick: (() -> Unit)? = null
): Modifier {
    // Written only by onFocusChanged below and starts false, so nothing grows before the first
    // focus callback.
    var isFocused by remember { mutableStateOf(false) }
    // True only while a PressInteraction is active in interactionSource; focusable emits only
    // focus interactions, so presses must come from another modifier sharing this source.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Focus wins over press: with the defaults, a focused item that is also pressed targets 1.08,
    // a pressed-only item 1.04, and any other item 1.0.
    val targetScale = when {
        isFocused -> focusedScale
        isPressed -> pressedScale
        else -> 1.0f
    }

    // Each change of target restarts a 140 ms eased tween from the current value, so quick focus
    // moves blend instead of jumping.
    val animScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing),
        label = "neli_growing_scale"
    )

    // Remembered without keys, so the brush is built once per call site and reused across
    // recompositions.
    val gradientBrush = remember {
        Brush.linearGradient(colors = GeminiFocusGradientColors)
    }

    // Order matters here. zIndex 12 draws the focused or pressed item above its siblings so its
    // enlarged drawing isn't covered. onFocusChanged sits before focusable so it observes that
    // node, and hasFocus also counts a focused child as focus.
    return this
        .zIndex(if (isFocused || isPressed) 12f else 0f)
        .graphicsLayer {
            // Scaling in the graphics layer changes only drawing, not measured size, so growing
            // never pushes neighboring layout.
            scaleX = animScale
            scaleY = animScale
        }
        .onFocusChanged { state -> isFocused = state.isFocused || state.hasFocus }
        .focusable(interactionSource = interactionSource)
        .then(
            if (isFocused && enabled) {
                // The shadow and gradient border appear only when the item is focused and enabled;
                // with enabled false, a focused item still scales and still fires onClick but gets
                // no decoration.
                Modifier
                    .shadow(
                        elevation = 8.dp,
                        shape = shape,
                        ambientColor = Color(0xFFE040FB),
                        spotColor = Color(0xFF00E5FF)
                    )
                    .border(
                        width = borderWidth,
                        brush = gradientBrush,
                        shape = shape
                    )
            } else if (isPressed) {
                // The press-only fallback uses a fixed 1.5 dp border at 80% alpha, independent of
                // borderWidth.
                Modifier.border(
                    width = 1.5.dp,
                    color = Color(0xFFFF007A).copy(alpha = 0.8f),
                    shape = shape
                )
            } else {
                // A plain Modifier makes then() a no-op when neither state applies.
                Modifier
            }
        )
        .onKeyEvent { event ->
            // Validation télécommande/clavier au relâchement de la touche
            if (event.type == KeyEventType.KeyUp &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
            ) {
                // Only KeyUp triggers, so holding the key down fires the click once, on release.
                onClick?.invoke()
                // The matching KeyUp is consumed even when onClick is null.
                true
            } else {
                // Unconsumed events, including the KeyDown of these same keys, keep propagating to
                // parents.
                false
            }
        }
}

/** Cartes. */
@Composable
fun Modifier.tvCardGrow(
    shape: Shape = RoundedCornerShape(16.dp),
    focusedScale: Float = 1.04f,
    onClick: (() -> Unit)? = null
) = growingInteractiveEffect(
    shape = shape,
    focusedScale = focusedScale,
    pressedScale = 1.02f,
    borderWidth = 2.dp,
    enabled = true,
    onClick = onClick
)

/** Boutons télécommande. */
@Composable
fun Modifier.tvButtonGrow(
    shape: Shape = RoundedCornerShape(12.dp),
    focusedScale: Float = 1.06f,
    onClick: (() -> Unit)? = null
) = growingInteractiveEffect(
    shape = shape,
    focusedScale = focusedScale,
    pressedScale = 1.02f,
    borderWidth = 2.dp,
    enabled = true,
    onClick = onClick
)

/** Boutons du player. */
@Composable
fun Modifier.tvPlayerControlFocus(
    shape: Shape = RoundedCornerShape(50),
    focusedScale: Float = 1.14f,
    borderWidth: Dp = 2.2.dp,
    onClick: (() -> Unit)? = null
) = growingInteractiveEffect(
    shape = shape,
    focusedScale = focusedScale,
    pressedScale = 1.05f,
    borderWidth = borderWidth,
    enabled = true,
    onClick = onClick
)

/** Tuiles et éléments plats. */
@Composable
fun Modifier.tvTileGrow(
    shape: Shape = RoundedCornerShape(14.dp),
    focusedScale: Float = 1.03f,
    onClick: (() -> Unit)? = null
) = growingInteractiveEffect(
    shape = shape,
    focusedScale = focusedScale,
    pressedScale = 1.01f,
    borderWidth = 1.5.dp,
    enabled = true,
    onClick = onClick
)

/** Compatibilité — variante de tvCardGrow avec largeur de bordure réglable. */
@Composable
fun Modifier.tvGeminiFocusable(
    shape: Shape = RoundedCornerShape(14.dp),
    focusedScale: Float = 1.04f,
    borderWidth: Dp = 2.dp,
    onClick: (() -> Unit)? = null
) = growingInteractiveEffect(
    shape = shape,
    focusedScale = focusedScale,
    pressedScale = 1.02f,
    borderWidth = borderWidth,
    enabled = true,
    onClick = onClick
)
