/*
 * Renders a TV home-screen hero carousel of live channel slides on a Compose HorizontalPager,
 * whose PagerState is the single record of the current page. The pager, an overlaid counter with
 * previous and next buttons, and a row of page dots all read that state. Every navigation path
 * (timer, button or dot) goes through animateScrollToPage, launched in one remembered coroutine
 * scope. Focus anywhere inside the carousel is held in a shared flag that pauses the timed
 * advance, and wrap-around arithmetic keeps every target page within 0 until slides.size.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.LiveChannel
import com.example.ui.theme.NeliLogoGradientBrush
import com.example.ui.tv.tvGeminiFocusable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── HERO CAROUSEL ─────────────────────────────────────────
// Auto-advancing live channel hero carousel for TV, with prev/next controls and page dots.
@Composable
private fun SmartTvLiveHeroSlider(
    slides: List<HomeHeroSlide>,
    channelLogoMap: Map<String, Int>,
    onPlayChannel: (LiveChannel) -> Unit
) {
    // Nothing is drawn for an empty list. Returning here also means every modulo by slides.size
    // below runs with a size of at least one.
    if (slides.isEmpty()) return

    // The pager state drives everything below: the visible page, the counter text, the selected
    // dot and the wrap-around targets.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // One scope tied to this composable launches all manual scrolls, so they are cancelled when
    // the carousel leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Written by the Column's onFocusChanged and read both as a LaunchedEffect key and inside the
    // auto-advance loop.
    val isSliderFocused = remember { mutableStateOf(false) }

    // Auto-slide while the slider isn't focused; restarts when the slide count or focus changes
    LaunchedEffect(slides.size, isSliderFocused.value) {
        // With one slide there is nothing to advance to, and while focused the effect ends here. A
        // later focus change restarts the effect because the flag is one of its keys.
        if (slides.size <= 1 || isSliderFocused.value) return@LaunchedEffect

        // Advance every 6500ms unless a scroll is in progress or the slider is focused
        while (true) {
            delay(6500)
            // A tick is skipped while a swipe or animated scroll is running so the two do not
            // compete. The flag is checked again here because it is read live on each pass.
            if (!pagerState.isScrollInProgress && !isSliderFocused.value) {
                // Example with 4 slides: page 3 gives (3 + 1) % 4 = 0, so the carousel wraps back
                // to the first slide.
                val nextPage = (pagerState.currentPage + 1) % slides.size
                pagerState.animateScrollToPage(nextPage)
            }
        }
    }

    // Remembered so the gradient object is built once and reused across recompositions rather than
    // recreated each time.
    val brandGlassBrush = remember {
        Brush.linearGradient(
            colors = listOf(
                Color(0x66FF0080), // Magenta edge
                Color(0x33FFFFFF), // Soft white
                Color(0x6600E5FF)  // Cyan edge
            )
        )
    }

    // hasFocus is true when this Column or any descendant, such as the previous or next button,
    // holds focus. Moving focus onto the controls therefore pauses auto-advance.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, top = 6.dp, bottom = 6.dp)
            .onFocusChanged { isSliderFocused.value = it.hasFocus }
            .testTag("smart_tv_live_hero_slider")
    ) {
        // ── Sleek Horizontal Banner Container ──
        val bannerShape = RoundedCornerShape(20.dp)

        // Clipping to bannerShape before the background and border keeps the pages and the
        // overlaid controls inside the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(262.dp)
                .clip(bannerShape)
                .background(Color(0xFF060913))
                .border(1.2.dp, brandGlassBrush, bannerShape)
        ) {
            // beyondViewportPageCount = 1 keeps one extra page composed on each side of the
            // visible one, so the neighbour is already laid out when a scroll begins.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1
            ) { index ->
                val slide = slides[index]
                // Each page gets its own index and the pager scope as pageState, along with the
                // shared logo map and play callback.
                HeroPageContent(
                    slide = slide,
                    channelLogoMap = channelLogoMap,
                    context = context,
                    onPlayChannel = onPlayChannel,
                    pageState = this,
                    index = index
                )
            }

            // Controls positioned over the slider in the TOP RIGHT corner for seamless overlay
            if (slides.size > 1) {
                // Shown only with two or more slides, since a single page has nowhere to go.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Channel Index Counter
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xB8060913))
                            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        // currentPage is zero-based, so the first slide reads 1 / N. For example,
                        // page 2 of 5 shows 3 / 5.
                        Text(
                            text = "${pagerState.currentPage + 1} / ${slides.size}",
                            color = Color(0xFFE2E8F0),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Previous Channel Carousel Button
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0xB8060913))
                            .border(1.dp, Color.White.copy(alpha = 0.26f), CircleShape)
                            .tvGeminiFocusable(
                                shape = CircleShape,
                                focusedScale = 1.06f,
                                onFocusedAction = { scrollPreviousOnFocus(scope, pagerState, slides) }
                            )
                            .clickable { scrollPreviousOnClick(scope, pagerState, slides) }
                            .testTag("tv_live_hero_prev_btn"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "Previous Live Channel",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }

                    // Next Channel Carousel Button
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0xB8060913))
                            .border(1.dp, Color.White.copy(alpha = 0.26f), CircleShape)
                            .tvGeminiFocusable(
                                shape = CircleShape,
                                focusedScale = 1.06f,
                                onFocusedAction = { scrollNextOnFocus(scope, pagerState, slides) }
                            )
                            .clickable { scrollNextOnClick(scope, pagerState, slides) }
                            .testTag("tv_live_hero_next_btn"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Next Live Channel",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // Page dots indicator below the slider
        if (slides.size > 1) {
            // The dot row is also limited to two or more slides, matching the overlay controls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (iteration in 0 until slides.size) {
                    // The dot matching currentPage is drawn wider (24dp versus 7dp) and filled
                    // with the gradient brush. Clicking any dot jumps straight to its page.
                    val isSelected = pagerState.currentPage == iteration
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .height(6.dp)
                            .width(if (isSelected) 24.dp else 7.dp)
                            .clip(CircleShape)
                            .then(
                                if (isSelected) Modifier.background(NeliLogoGradientBrush)
                                else Modifier.background(Color(0xFF475569))
                            )
                            .clickable { scrollToPage(scope, pagerState, iteration) }
                            .testTag("tv_live_hero_dot_$iteration")
                    )
                }
            }
        }
    }
}

/**
 * Passed as the previous button's onFocusedAction. Adding slides.size before the modulo keeps the
 * value non-negative: with 5 slides, page 0 gives (0 - 1 + 5) % 5 = 4. currentPage is read inside
 * the launched coroutine, at the moment it runs.
 */
private fun scrollPreviousOnFocus(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch {
        val prevPage = (pagerState.currentPage - 1 + slides.size) % slides.size
        pagerState.animateScrollToPage(prevPage)
    }
}

/**
 * Same wrap-around arithmetic as the focus variant, run when the previous button is clicked.
 */
private fun scrollPreviousOnClick(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch {
        val prevPage = (pagerState.currentPage - 1 + slides.size) % slides.size
        pagerState.animateScrollToPage(prevPage)
    }
}

/**
 * Passed as the next button's onFocusedAction. With 5 slides, page 4 gives (4 + 1) % 5 = 0,
 * wrapping to the start.
 */
private fun scrollNextOnFocus(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch {
        val nextPage = (pagerState.currentPage + 1) % slides.size
        pagerState.animateScrollToPage(nextPage)
    }
}

/**
 * Same forward wrap as the focus variant, run when the next button is clicked.
 */
private fun scrollNextOnClick(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch {
        val nextPage = (pagerState.currentPage + 1) % slides.size
        pagerState.animateScrollToPage(nextPage)
    }
}

/**
 * Called from a dot with its loop index, which lies in 0 until slides.size. The target is
 * therefore always a valid page and needs no wrap-around.
 */
private fun scrollToPage(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, index: Int) {
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}
