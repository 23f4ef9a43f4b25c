/*
 * Renders three kinds of Start.io ads in Compose: a banner, a 300x250 medium rectangle and a
 * native sponsored card. Each composable first reads subscription, admin-session and ad-permission
 * state, and returns without drawing anything when any of these rules the ad out. If the ad is
 * allowed, it asks NeliAdManager to initialize. Banner and MREC wait for isSdkReady, build the SDK
 * view inside an AndroidView factory, and track load failure in a remembered flag that a delayed
 * effect clears to trigger a retry. The native card instead picks one entry from
 * NeliAdManager.nativeAdsList and draws its own layout, forwarding taps to a hidden view
 * registered with that ad.
 */
package com.example.ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.data.NeliAdminManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.ui.theme.NeliThemeManager
import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.ads.nativead.NativeAdDetails
import kotlinx.coroutines.delay

/**
 * Inline Start.io banner, hidden for subscribers, ad-free accounts, admin sessions and offline devices.
 */
@Composable
fun StartIoBannerAd(placementKey: String = "banner_default", modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val subscriptionState by NeliSubscriptionManager.subscriptionState.collectAsState()
    val isAdminSessionActive by NeliAdminManager.isAdminSessionActive.collectAsState()
    val isSdkReady by NeliAdManager.isSdkReady.collectAsState()

    // This gate runs before any remember or effect call. When it starts returning early,
    // everything after it leaves the composition, so isFailed and the holder are dropped and start
    // fresh when the ad is allowed again.
    if (subscriptionState.isActiveNow() ||
        NeliFreeForeverAccountsManager.isAdFreeVipEmail(subscriptionState.linkedUserEmail) ||
        isAdminSessionActive ||
        !NeliAdManager.isAdsAllowed(context) ||
        !NeliAdManager.isDeviceOnline(context) ||
        NeliAdManager.isRunningInRobolectricTest
    ) return

    // The flag is keyed by placementKey, so switching placements clears a previous failure. It is
    // set by the SDK listener or the catch block, and cleared only by the retry effect below.
    val isFailedDelegate = remember(placementKey) { mutableStateOf(false) }
    var isFailed by isFailedDelegate

    // Keyed on Unit, so this runs once each time the composable enters the composition past the
    // gate. It passes the application context rather than the Activity context.
    LaunchedEffect(Unit) {
        NeliAdManager.initialize(context.applicationContext)
    }

    // After a failed load, wait and retry if ads are still allowed and the device is online
    LaunchedEffect(isFailed, isSdkReady) {
        // The effect restarts whenever either key changes, so clearing isFailed restarts it and it
        // exits right away. If the check after the delay fails, isFailed stays true and nothing
        // retries again until a key changes or the composable re-enters.
        if (!isFailed || !isSdkReady) return@LaunchedEffect
        // Waits 35 seconds before any retry. Leaving the composition cancels this coroutine, so no
        // state is written after disposal.
        delay(35000L)
        if (NeliAdManager.isAdsAllowed(context) && NeliAdManager.isDeviceOnline(context)) {
            // Clearing the flag lets the check at the visibility guard pass again. The AndroidView
            // re-enters the composition, its factory runs again, and a new Banner is created and
            // loaded.
            isFailed = false
        }
    }

    // Skipping the AndroidView here discards its view. A retry therefore always builds a fresh
    // Banner instead of reusing the one that failed.
    if (!isSdkReady || isFailed) return

    // A one-slot array remembered per placementKey holds the current Banner. Writing into it does
    // not trigger recomposition. The factory fills it and onDispose empties it.
    val bannerHolder = remember(placementKey) { arrayOfNulls<Banner>(1) }

    // Because this is keyed on placementKey, the banner is hidden and the slot cleared both when
    // the key changes and when the composable leaves the composition.
    DisposableEffect(placementKey) { StartIoBannerDisposable(bannerHolder) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("startio_banner_$placementKey"),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs only when the AndroidView enters the composition. There is no update
        // lambda, so ordinary recompositions never create or reload the banner.
        AndroidView(
            factory = { ctx ->
                FrameLayout(ctx).apply {
                    // The container fills the width and wraps its height. The Box modifiers below
                    // cap it at 720dp wide and keep it at least 50dp tall while the ad loads.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    try {
                        // A failure reported by the SDK sets isFailed. The next recomposition
                        // then hides the view at the visibility guard and the retry effect
                        // starts its 35 second wait.
                        val banner = Banner(ctx, StartIoBannerListener(isFailedDelegate))
                        bannerHolder[0] = banner
                        // The banner keeps its own size and sits centred inside the full-width
                        // frame.
                        addView(
                            banner,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                        )
                        // Loading starts only after the banner is attached to the frame.
                        banner.loadAd()
                    } catch (e: Throwable) {
                        // Any Throwable from constructing or loading the banner takes the same
                        // path as a reported load failure: the ad is hidden and retried later.
                        isFailed = true
                    }
                }
            },
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .heightIn(min = 50.dp)
        )
    }
}

/**
 * Inline Start.io medium rectangle (300x250), hidden under the same conditions as the banner.
 */
@Composable
fun StartIoMrecAd(placementKey: String = "mrec_default", modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val subscriptionState by NeliSubscriptionManager.subscriptionState.collectAsState()
    val isAdminSessionActive by NeliAdminManager.isAdminSessionActive.collectAsState()
    val isSdkReady by NeliAdManager.isSdkReady.collectAsState()

    if (subscriptionState.isActiveNow() ||
        NeliFreeForeverAccountsManager.isAdFreeVipEmail(subscriptionState.linkedUserEmail) ||
        isAdminSessionActive ||
        !NeliAdManager.isAdsAllowed(context) ||
        !NeliAdManager.isDeviceOnline(context) ||
        NeliAdManager.isRunningInRobolectricTest
    ) return

    val isFailedDelegate = remember(placementKey) { mutableStateOf(false) }
    var isFailed by isFailedDelegate

    LaunchedEffect(Unit) {
        NeliAdManager.initialize(context.applicationContext)
    }

    // After a failed load, wait and retry if ads are still allowed and the device is online
    LaunchedEffect(isFailed, isSdkReady) {
        if (!isFailed || !isSdkReady) return@LaunchedEffect
        delay(35000L)
        if (NeliAdManager.isAdsAllowed(context) && NeliAdManager.isDeviceOnline(context)) {
            isFailed = false
        }
    }

    // The same visibility and retry flow as the banner applies, except each retry creates a new
    // Mrec.
    if (!isSdkReady || isFailed) return

    val mrecHolder = remember(placementKey) { arrayOfNulls<Mrec>(1) }

    DisposableEffect(placementKey) { StartIoMrecDisposable(mrecHolder) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("startio_mrec_$placementKey"),
        contentAlignment = Alignment.Center
    ) {
        AndroidView(
            factory = { ctx ->
                FrameLayout(ctx).apply {
                    // The frame fills the fixed 300x250dp AndroidView bounds, and the Mrec is
                    // centred inside it.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    try {
                        val mrec = Mrec(ctx, StartIoMrecListener(isFailedDelegate))
                        mrecHolder[0] = mrec
                        addView(
                            mrec,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                        )
                        // Loading starts after the Mrec is attached, and any exception falls into
                        // the catch block below.
                        mrec.loadAd()
                    } catch (e: Throwable) {
                        isFailed = true
                    }
                }
            },
            modifier = Modifier
                .width(300.dp)
                .height(250.dp)
        )
    }
}

/**
 * Native sponsored card built from a preloaded Start.io native ad.
 */
@Composable
fun StartIoNativeCardAd(placementKey: String = "native_default", adIndex: Int = 0, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val subscriptionState by NeliSubscriptionManager.subscriptionState.collectAsState()
    val isAdminSessionActive by NeliAdminManager.isAdminSessionActive.collectAsState()
    val nativeAds by NeliAdManager.nativeAdsList.collectAsState()
    val lightMode = NeliThemeManager.isLightMode()

    if (subscriptionState.isActiveNow() ||
        NeliFreeForeverAccountsManager.isAdFreeVipEmail(subscriptionState.linkedUserEmail) ||
        isAdminSessionActive ||
        !NeliAdManager.isAdsAllowed(context) ||
        !NeliAdManager.isDeviceOnline(context) ||
        NeliAdManager.isRunningInRobolectricTest
    ) return

    // This effect runs again when placementKey changes. Initialization is requested before
    // preloading, and both receive the application context.
    LaunchedEffect(placementKey) {
        NeliAdManager.initialize(context.applicationContext)
        NeliAdManager.preloadNativeAds(context.applicationContext)
    }

    // The index wraps around the list. With 3 ads, adIndex 5 gives 5 % 3 = 2, the third ad. With
    // an empty list the divisor is coerced to 1, getOrNull(0) returns null and nothing is drawn;
    // once the list fills, collectAsState recomposes and the card appears. A negative adIndex such
    // as -1 gives -1, which getOrNull also turns into null.
    val nativeAd: NativeAdDetails = nativeAds.getOrNull(adIndex % nativeAds.size.coerceAtLeast(1)) ?: return

    // Hidden view registered with the SDK so clicks on the card are reported as ad clicks
    val clickTarget = remember(nativeAd) { arrayOfNulls<View>(1) }

    // The card background switches between a light and a dark colour based on
    // NeliThemeManager.isLightMode. The border uses a fixed translucent tint in both themes.
    val cardBackground = Color(if (lightMode) 0xFFFDF2F6 else 0xFF14141D)
    val cardBorder = Color(0x44FF2E7E)

    // Clip comes before background and border so both follow the 14dp corners. Clickable comes
    // before padding so the padded edges are tappable too.
    Box(
        modifier = modifier
            .widthIn(max = 760.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
            .clickable {
                // A tap on the card is forwarded as a click on the registered hidden view. It does
                // nothing if the factory has not run yet, and runCatching swallows any exception.
                runCatching { clickTarget[0]?.performClick() }
            }
            .padding(12.dp)
            .testTag("startio_native_$placementKey")
    ) {
        // This 1dp view is the Box's first child, so the Row draws over it. The factory registers
        // the view with the ad. The update lambda writes it back into clickTarget whenever
        // remember hands out a new array for a different nativeAd.
        key(nativeAd) {
            AndroidView(
                factory = { ctx ->
                    val view = View(ctx)
                    clickTarget[0] = view
                    runCatching { nativeAd.registerViewForInteraction(view) }
                    view
                },
                modifier = Modifier.size(1.dp),
                update = { view -> clickTarget[0] = view }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The secondary image is preferred when it is non-blank, then imageUrl, then an empty
            // string. A blank result skips the image entirely.
            val imageUrl = nativeAd.secondaryImageUrl?.takeIf { it.isNotBlank() } ?: nativeAd.imageUrl ?: ""
            if (imageUrl.isNotBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(imageUrl).crossfade(true).build(),
                    contentDescription = nativeAd.title ?: "Sponsored",
                    modifier = Modifier
                        .size(50.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF1E1E28)),
                    contentScale = ContentScale.Crop
                )
            }

            // The weight gives the text column all the width left between the optional image and
            // the call-to-action button.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(neliMagenta)
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "Ad",
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // A null or blank title falls back to "Sponsored" and is cut to one line with
                    // an ellipsis.
                    Text(
                        text = nativeAd.title?.takeIf { it.isNotBlank() } ?: "Sponsored",
                        color = neliTextPrimary,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The description row is omitted when the description is null or blank, so the
                // card then shows only the title line.
                val description = nativeAd.description ?: ""
                if (description.isNotBlank()) {
                    Text(
                        text = description,
                        color = neliTextSecondary,
                        fontSize = 11.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // This button has its own clickable, which handles the tap itself so the card-level
            // handler does not also fire. Both forward to the same hidden view.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(neliLogoButtonBrush)
                    .clickable {
                        runCatching { clickTarget[0]?.performClick() }
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // A null or blank call-to-action label falls back to "Open".
                Text(
                    text = nativeAd.callToAction?.takeIf { it.isNotBlank() } ?: "Open",
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}
